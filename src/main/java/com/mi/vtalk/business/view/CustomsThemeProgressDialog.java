/*
 * A ProgressDialog built with a given theme, plus a static helper that configures it and shows it
 * in one step.
 */
package com.mi.vtalk.business.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog in the given dialog theme (an AlertDialog.THEME_* value).
 */
public class CustomsThemeProgressDialog extends ProgressDialog {

    public CustomsThemeProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    /** Shows an indeterminate, non-cancelable-by-touch progress dialog. */
    public static CustomsThemeProgressDialog show(Context context, CharSequence title,
            CharSequence message, int theme) {
        CustomsThemeProgressDialog dialog = new CustomsThemeProgressDialog(context, theme);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // Only outside touches are blocked. setCancelable is not called, so the back key can still
        // cancel the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }
}
