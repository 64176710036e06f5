/*
 * Keeps one AlertDialog slot per key supplied by a subclass, builds each dialog through
 * createDialog, and carries which dialogs were open across a Bundle. saveDialogs writes true for
 * each showing dialog's key, and restoreDialogs reshows those with track false so onDialogShown is
 * not called again.
 */
package app.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DialogHostContext extends ContextWrapper {

    /**
     * Every key from dialogKeys is present from construction on; a null value means that dialog
     * has not been created yet.
     */
    public final Map<String, AlertDialog> dialogs;

    public abstract List<String> dialogKeys();

    public abstract AlertDialog createDialog(String key);

    public DialogHostContext(Context base) {
        super(base);

        List<String> keys = dialogKeys();
        dialogs = new HashMap<>(keys.size());
        for (String key : keys) {
            dialogs.put(key, null);
        }
    }

    public void saveDialogs(Bundle outState) {
        for (Map.Entry<String, AlertDialog> entry : dialogs.entrySet()) {
            if (entry.getValue() != null && entry.getValue().isShowing()) {
                outState.putBoolean(entry.getKey(), true);
            }
        }
    }

    public void restoreDialogs(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        for (Map.Entry<String, AlertDialog> entry : dialogs.entrySet()) {
            // getBoolean returns false for keys absent from the bundle, so only dialogs saved as
            // showing are recreated.
            if (savedInstanceState.getBoolean(entry.getKey())) {
                showDialog(entry.getKey(), false);
            }
        }
    }

    public void dismissAll() {
        for (Map.Entry<String, AlertDialog> entry : dialogs.entrySet()) {
            if (entry.getValue() != null && entry.getValue().isShowing()) {
                entry.getValue().setOnDismissListener(null);
                entry.getValue().dismiss();
            }
        }
    }

    public void showDialog(String key, boolean track) {
        AlertDialog dialog = dialogs.get(key);
        // The dismiss listener is cleared first so that replacing a showing dialog does not fire
        // its dismiss callback.
        if (dialog != null && dialog.isShowing()) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }

        dialog = createDialog(key);
        dialogs.put(key, dialog);
        dialog.show();

        if (track) {
            onDialogShown(key);
        }
    }

    public abstract void onDialogShown(String key);
}
