/*
 * Runs one of three callbacks chosen by mode, casting target to the type that mode expects. Mode 0
 * finishes startup after the main page is drawn, unless the activity is destroyed, and shows a
 * pending update when updateMode is 1. Mode 1 either records a session or marks app-open as sent
 * and applies the tracker's config. Any other mode runs target as a Runnable.
 */
package app.bridge;

import app.analytics.AnalyticsTracker;

public final class ReportRunnable implements Runnable {
    public final int mode;
    /**
     * target must match the type its mode expects, or the cast in run throws ClassCastException.
     */
    public final Object target;

    public ReportRunnable(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                PageClient visualOwner = ((VisualStateListener) target).owner;
                if (!visualOwner.activity.destroyed.get()) {
                    visualOwner.activity.startupDone = true;
                    if (visualOwner.activity.updateMode == 1) {
                        visualOwner.activity.canShowUpdate = true;
                        visualOwner.activity.maybeShowUpdate();
                    }
                }
                break;
            case 1:
                AnalyticsTracker sessionTracker = (AnalyticsTracker) target;
                if (sessionTracker.trackingPaused) {
                    sessionTracker.trackSession();
                } else {
                    sessionTracker.appOpenSent = true;
                    sessionTracker.dispatcher.applyConfig(sessionTracker.config, "");
                }
                break;
            default:
                Runnable command = (Runnable) target;
                try {
                    command.run();
                } catch (RuntimeException ignored) {
                    // 任务抛出的运行时异常被忽略。
                }
        }
    }
}
