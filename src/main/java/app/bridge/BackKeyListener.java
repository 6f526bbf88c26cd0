/*
 * Handles the back key on a dialog: on key release it either ends the whole activity task or asks
 * the activity to dismiss the given dialog, and it consumes the event in both cases.
 */
package app.bridge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.shuiyinya.app.MainActivity;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
                public final MainActivity activity;
                public final boolean exitOnBack;
                public final AlertDialog dialog;

                public BackKeyListener(MainActivity activity, boolean exitOnBack, AlertDialog dialog) {
                    this.activity = activity;
                    this.exitOnBack = exitOnBack;
                    this.dialog = dialog;
                }

                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    // Only the release of back is handled; the press and every other key return
                    // false, so the dialog's default handling still runs for them.
                    if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) return false;
                    if (exitOnBack) {
                        // Once the activity is marked destroyed, the key is swallowed without
                        // trying to finish the task again.
                        if (activity.destroyed.get()) return true;
                        if (activity.updateDialog != null && activity.updateDialog.isShowing()) activity.updateDialog.dismiss();
                        activity.finishAndRemoveTask();
                        return true;
                    }
                    activity.dismissUpdateDialog(dialog);
                    return true;
                }

}
