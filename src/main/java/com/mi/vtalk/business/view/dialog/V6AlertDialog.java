/*
 * Collects dialog settings in a Builder, and create applies them to a new V6AlertDialog, which
 * show then displays. create sets only what was supplied: a title or message when non-null, an
 * item list or else a custom view, and each button whose text is set. An item list takes the place
 * of any custom view. Tapping a row calls the items listener with the dialog and the row index,
 * then dismisses the dialog unless auto-dismiss was turned off.
 */
package com.mi.vtalk.business.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

/**
 * The app's alert dialog: title, message or item list, custom view and up to two buttons,
 * built through its Builder.
 */
public class V6AlertDialog extends AlertDialog {

    /**
     * Only the item list's click handler reads this; button listeners go to setButton unchanged.
     */
    private boolean mAutoDismiss = true;

    /**
     * Instances are made through Builder.create or by subclasses.
     */
    protected V6AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mView;
        /**
         * Kept so callers can read the typed text through getInputView once the dialog is shown.
         */
        private EditText mInputView;
        private int[] mViewSpacing;
        private CharSequence[] mItems;
        private DialogInterface.OnClickListener mItemsListener;
        private CharSequence mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mNegativeListener;
        private boolean mCancelable = true;
        private boolean mAutoDismiss = true;
        private DialogInterface.OnKeyListener mOnKeyListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int titleId) {
            return setTitle(mContext.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(mContext.getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        /** An input box holding text, shown as the dialog's view. */
        public Builder setInputView(String text) {
            // Each call makes a new EditText, replacing any earlier input box or custom view.
            mInputView = new EditText(mContext);
            mInputView.setSingleLine(true);
            mInputView.setText(text);
            mInputView.setSelection(mInputView.getText().length());
            // This gives 20 dp on both sides, 10 dp above and none below; at density 3 that is 60,
            // 30, 60 and 0 px.
            int pad = (int) (20 * mContext.getResources().getDisplayMetrics().density);
            return setView(mInputView, pad, pad / 2, pad, 0);
        }

        /** The box of setInputView, or null. */
        public EditText getInputView() {
            return mInputView;
        }

        /** The view with the given spacing (px) round it. */
        public Builder setView(View view, int left, int top, int right, int bottom) {
            mView = view;
            // The spacing is set only here, together with mView, so create can index it whenever
            // mView is non-null.
            mViewSpacing = new int[] {left, top, right, bottom};
            return this;
        }

        public Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
            return setItems(mContext.getResources().getTextArray(itemsId), listener);
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            mItems = items;
            // With a null listener, a row tap does only the auto-dismiss.
            mItemsListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(mContext.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(mContext.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setAudoDismiss(boolean autoDismiss) {
            mAutoDismiss = autoDismiss;
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            mOnKeyListener = listener;
            return this;
        }

        public V6AlertDialog create() {
            final V6AlertDialog dialog = new V6AlertDialog(mContext);
            // Copied onto the dialog because the row click handler reads it from the dialog, not
            // from the builder.
            dialog.mAutoDismiss = mAutoDismiss;
            if (mTitle != null) {
                dialog.setTitle(mTitle);
            }
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            // When items are set, the list wins and any view from setView or setInputView is not
            // used.
            if (mItems != null) {
                ListView list = new ListView(mContext);
                list.setAdapter(new ArrayAdapter<CharSequence>(mContext,
                        android.R.layout.simple_list_item_1, mItems));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mItemsListener != null) {
                            // Passes the dialog and the row position, for example 2 for the third
                            // row.
                            mItemsListener.onClick(dialog, position);
                        }
                        if (dialog.mAutoDismiss) {
                            dialog.dismiss();
                        }
                    }
                });
                dialog.setView(list);
            } else if (mView != null) {
                dialog.setView(mView, mViewSpacing[0], mViewSpacing[1], mViewSpacing[2], mViewSpacing[3]);
            }
            if (mPositiveText != null) {
                // As with any AlertDialog button, pressing it also closes the dialog, even when
                // the listener is null.
                dialog.setButton(BUTTON_POSITIVE, mPositiveText, mPositiveListener);
            }
            if (mNegativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, mNegativeText, mNegativeListener);
            }
            // Always applied, so a builder left at its default gives a dialog the back key can
            // cancel.
            dialog.setCancelable(mCancelable);
            if (mOnKeyListener != null) {
                dialog.setOnKeyListener(mOnKeyListener);
            }
            return dialog;
        }

        public V6AlertDialog show() {
            // Each call builds and shows a new dialog.
            V6AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
