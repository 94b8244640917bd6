/*
 * Shows alert dialogs built with V6AlertDialog.Builder. The resource-id overloads resolve their
 * strings and pass them on to the string overload. That overload posts the building to the UI
 * thread and wraps each button callback so the dialog is dismissed before the callback runs.
 */
package com.mi.vtalk.business.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.mi.vtalk.business.view.dialog.V6AlertDialog;

/**
 * Plain alert dialogs with up to two buttons. A title or button id of 0 (or an empty title)
 * leaves that part out; a null callback only closes the dialog.
 */
public class DialogUtils {

    public interface IDialogCallback {
        void process(DialogInterface dialogInterface, int whichButton);
    }

    public static void showNormalDialog(Activity act, int titleId, int messageId, int positiveId, int negativeId,
                                        IDialogCallback positive, IDialogCallback negative) {
        if (act == null) {
            return;
        }
        // messageId is resolved without a check, so it must name a real string; only titleId
        // treats 0 as absent.
        showNormalDialog(act, titleId == 0 ? null : act.getString(titleId), act.getString(messageId),
                positiveId, negativeId, positive, negative);
    }

    public static void showNormalDialog(Activity act, int titleId, String message, int positiveId, int negativeId,
                                        IDialogCallback positive, IDialogCallback negative) {
        if (act == null) {
            return;
        }
        showNormalDialog(act, titleId == 0 ? null : act.getString(titleId), message,
                positiveId, negativeId, positive, negative);
    }

    public static void showNormalDialog(final Activity act, final String title, final String message,
                                        final int positiveId, final int negativeId,
                                        final IDialogCallback positive, final IDialogCallback negative) {
        if (act == null) {
            return;
        }
        // runOnUiThread runs at once when already on the UI thread and posts otherwise, so this
        // method can be called from any thread.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the Runnable because the activity may start finishing between the
                // post and the run.
                if (act.isFinishing()) {
                    return;
                }
                V6AlertDialog.Builder builder = new V6AlertDialog.Builder(act);
                if (!TextUtils.isEmpty(title)) {
                    builder.setTitle(title);
                }
                builder.setMessage(message);
                if (positiveId != 0) {
                    builder.setPositiveButton(positiveId, wrap(positive));
                }
                if (negativeId != 0) {
                    builder.setNegativeButton(negativeId, wrap(negative));
                }
                builder.show();
            }
        });
    }

    private static DialogInterface.OnClickListener wrap(final IDialogCallback callback) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissed before the callback runs, so the dialog closes even when the callback
                // throws.
                dialog.dismiss();
                if (callback != null) {
                    callback.process(dialog, which);
                }
            }
        };
    }
}
