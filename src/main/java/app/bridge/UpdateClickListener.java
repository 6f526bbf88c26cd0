/*
 * Handles a tap on an update download channel. When the tracker and the update details are all
 * present, it records an analytics event with the cleaned channel name and latest version code. It
 * then tries to open the channel's link in another app through an ACTION_VIEW intent.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.shuiyinya.app.MainActivity;

import app.analytics.AnalyticsTracker;
import app.remoteconfig.DownloadChannel;
import app.remoteconfig.UpdateDecision;

import java.util.LinkedHashMap;

public final class UpdateClickListener implements View.OnClickListener {
    public final MainActivity activity;
            public final DownloadChannel updateChannel;
            public final UpdateDecision updateInfo;
            
            public UpdateClickListener(MainActivity activity, DownloadChannel updateChannel, UpdateDecision updateInfo) {
                this.activity = activity;
                this.updateChannel = updateChannel;
                this.updateInfo = updateInfo;
            }
    @Override public void onClick(View ignored) {
            AnalyticsTracker analyticsTracker = activity.analyticsTracker;
            // Tracking needs the tracker, the channel, the decision and its config all present.
            // Without any of them the click still goes on to open the link.
            if (analyticsTracker != null && updateChannel != null && updateInfo != null && updateInfo.config != null) {
                LinkedHashMap<String, Object> params = new LinkedHashMap<>();
                params.put("channelName", AnalyticsTracker.clean(updateChannel.name));
                params.put("latestVersionCode", updateInfo.config.versionCode);
                analyticsTracker.track("update_channel_click", params);
            }
            // The link opened is updateChannel.url.
            String url = updateChannel.url;
            // startActivity throws when no installed app handles the link. The catch turns that,
            // or any other launch error, into a short toast.
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Exception e) { Toast.makeText(activity, "更新下载地址无效", Toast.LENGTH_SHORT).show(); }
        }
}
