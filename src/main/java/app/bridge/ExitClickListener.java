/*
 * Handles a click tied to the activity's update dialog. With exitApp set, it closes the dialog if
 * showing and ends the task, unless the activity is already marked destroyed. Otherwise it hands
 * the dialog to the activity to dismiss.
 */
package app.bridge;

import android.app.Dialog;
import android.view.View;

import com.shuiyinya.app.MainActivity;

public final class ExitClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean exitApp;

    public ExitClickListener(MainActivity activity, boolean exitApp) {
        this.activity = activity;
        this.exitApp = exitApp;
    }

    @Override
    public void onClick(View v) {
        if (exitApp) {
            if (!activity.destroyed.get()) {
                Dialog updateDialog = activity.updateDialog;
                if (updateDialog != null && updateDialog.isShowing()) {
                    activity.updateDialog.dismiss();
                }
                activity.finishAndRemoveTask();
            }
        } else {
            activity.dismissUpdateDialog(activity.updateDialog);
        }
    }
}
