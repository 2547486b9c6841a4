package com.lanrono.vnchid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * The app's message dialogs. They are also called from the connection's thread, so the dialog is
 * always posted to the UI thread.
 */
public class Utils {

    public static void showErrorMessage(Context context, String message) {
        showMessage(context, "Error", message, android.R.drawable.ic_dialog_alert, null);
    }

    public static void showMessage(final Context context, final String title,
            final String message, final int iconId, final DialogInterface.OnClickListener ok) {
        // Dialogs must be built and shown on the UI thread. A null ok gives an OK button that only
        // dismisses the dialog.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                        .setIcon(iconId).setPositiveButton("OK", ok).show();
            }
        });
    }
}
