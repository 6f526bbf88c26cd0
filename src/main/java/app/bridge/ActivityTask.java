package app.bridge;

import app.remoteconfig.Flag;
import app.remoteconfig.UpdateDecision;

import com.shuiyinya.app.MainActivity;

/**
 * Action 0 loads the update decision and hands it to DownloadTask action 1 through mainHandler.
 * Action 1 completes startup once config is loaded. Any other value loads the decision and applies
 * it directly.
 */
public final class ActivityTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public ActivityTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int i = this.action;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0: {
                UpdateDecision d = mainActivity.updateManager.load(true, System.currentTimeMillis());
                mainActivity.mainHandler.post(new DownloadTask(mainActivity, d, 1));
                break;
            }
            case 1: {
                if (!mainActivity.destroyed.get()) {
                    mainActivity.configLoaded = true;
                    WatermarkView view = mainActivity.overlayView;
                    if (view != null) {
                        // The same stop as stopAnimation, except progress is set to 1, so the
                        // overlay stays fully drawn instead of going blank.
                        Flag flag = view.attachState;
                        if (flag.enabled) {
                            flag.enabled = false;
                        }
                        if (view.animator != null) {
                            view.animator.cancel();
                        }

                        view.progress = 1.0f;
                        view.postInvalidateOnAnimation();
                    }
                    // A decision stored earlier is handled now. Otherwise compareAndSet makes sure
                    // the update request is made at most once, and never after teardown or once
                    // the dialog has shown.
                    UpdateDecision d = mainActivity.pendingUpdate;
                    if (d != null) {
                        mainActivity.handleUpdateInfo(d);
                    } else if (mainActivity.updateRequested.compareAndSet(false, true) && !mainActivity.destroyed.get() && !mainActivity.updateDialogShown.get()) {
                        mainActivity.updateMode = 1;
                        mainActivity.canShowUpdate = mainActivity.startupDone;
                        mainActivity.maybeShowUpdate();
                    }

                }
                break;
            }
            default: {
                UpdateDecision d = mainActivity.updateManager.load(true, System.currentTimeMillis());
                mainActivity.applyRemoteUpdate(d);
                break;
            }
        }
    }
}
