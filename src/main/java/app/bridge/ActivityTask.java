/*
 * Runs one of three update-related jobs on a MainActivity, picked by action. Action 0 loads an
 * update decision with forced refresh at the current time and posts it through mainHandler as
 * DownloadTask action 1. Action 1 runs once configuration has loaded, and any other action loads
 * and applies the decision directly. Action 1 and DownloadTask action 1 meet through configLoaded
 * and pendingUpdate, so whichever of them runs second handles the decision.
 */
package app.bridge;

import app.remoteconfig.Flag;
import app.remoteconfig.UpdateDecision;

import com.shuiyinya.app.MainActivity;

public final class ActivityTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public ActivityTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                UpdateDecision d = activity.updateManager.load(true, System.currentTimeMillis());
                activity.mainHandler.post(new DownloadTask(activity, d, 1));
                break;
            }
            case 1: {
                // This is skipped after destruction. Setting progress to 1 after cancelling the
                // animator leaves the overlay on its fully drawn frame, because no further update
                // callback overwrites it.
                if (!activity.destroyed.get()) {
                    activity.configLoaded = true;
                    WatermarkView view = activity.overlayView;
                    if (view != null) {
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
                    UpdateDecision d = activity.pendingUpdate;
                    if (d != null) {
                        activity.handleUpdateInfo(d);
                    } else if (activity.updateRequested.compareAndSet(false, true) && !activity.destroyed.get() && !activity.updateDialogShown.get()) {
                        activity.updateMode = 1;
                        activity.canShowUpdate = activity.startupDone;
                        activity.maybeShowUpdate();
                    }

                }
                break;
            }
            default: {
                UpdateDecision d = activity.updateManager.load(true, System.currentTimeMillis());
                activity.applyRemoteUpdate(d);
                break;
            }
        }
    }
}
