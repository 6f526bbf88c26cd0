package app.bridge;

import app.remoteconfig.UpdateDecision;

import com.shuiyinya.app.MainActivity;

public final class UpdateResultTask implements Runnable {
    public final MainActivity activity;
    public final boolean forceRefresh;
    public final String callbackName;

    public UpdateResultTask(MainActivity activity, boolean forceRefresh, String callbackName) {
        this.activity = activity;
        this.forceRefresh = forceRefresh;
        this.callbackName = callbackName;
    }

    @Override
    public final void run() {
        // Loads with the caller's forceRefresh at the current time and applies the result. The
        // same decision is then sent as JSON through the onUpdateResult event to the named
        // callback.
        final UpdateDecision decision = activity.updateManager.load(this.forceRefresh, System.currentTimeMillis());
        activity.applyRemoteUpdate(decision);
        activity.emitEvent("onUpdateResult", this.callbackName, decision.toJson());
    }
}
