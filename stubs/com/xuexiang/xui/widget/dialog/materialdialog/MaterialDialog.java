// Stand-in for XUI's MaterialDialog (outside code not available here): an AlertDialog with a title,
// content, an optional input field and positive/negative buttons. With an input, the positive
// button is enabled only while the input length is within inputRange (and non-empty unless
// allowed); on positive, the input callback runs, then onPositive.
package com.xuexiang.xui.widget.dialog.materialdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class MaterialDialog extends AlertDialog {
    private EditText mInputEditText;

    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, int which);
    }

    MaterialDialog(Context context) {
        super(context);
    }

    public EditText getInputEditText() {
        return mInputEditText;
    }

    public static class Builder {
        private final Context mContext;
        private final MaterialDialog mDialog;
        private int mInputType;
        private CharSequence mHint;
        private CharSequence mPrefill;
        private boolean mAllowEmptyInput;
        private InputCallback mInputCallback;
        private int mMinLength;
        private int mMaxLength = Integer.MAX_VALUE;
        private CharSequence mPositiveText;
        private CharSequence mNegativeText;
        private SingleButtonCallback mOnPositive;

        public Builder(Context context) {
            mContext = context;
            mDialog = new MaterialDialog(context);
        }

        public Builder iconRes(int iconRes) {
            mDialog.setIcon(iconRes);
            return this;
        }

        public Builder title(int titleRes) {
            return title(mContext.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            mDialog.setTitle(title);
            return this;
        }

        public Builder content(int contentRes) {
            return content(mContext.getText(contentRes));
        }

        public Builder content(CharSequence content) {
            mDialog.setMessage(content);
            return this;
        }

        public Builder inputType(int inputType) {
            mInputType = inputType;
            return this;
        }

        public Builder input(CharSequence hint, CharSequence prefill, boolean allowEmptyInput, InputCallback callback) {
            mHint = hint;
            mPrefill = prefill;
            mAllowEmptyInput = allowEmptyInput;
            mInputCallback = callback;
            return this;
        }

        public Builder inputRange(int minLength, int maxLength) {
            mMinLength = minLength;
            mMaxLength = maxLength;
            return this;
        }

        public Builder positiveText(int textRes) {
            mPositiveText = mContext.getText(textRes);
            return this;
        }

        public Builder negativeText(int textRes) {
            mNegativeText = mContext.getText(textRes);
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            mOnPositive = callback;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            mDialog.setCancelable(cancelable);
            return this;
        }

        public MaterialDialog show() {
            if (mInputCallback != null) {
                mDialog.mInputEditText = new EditText(mContext);
                mDialog.mInputEditText.setInputType(mInputType);
                mDialog.mInputEditText.setHint(mHint);
                mDialog.mInputEditText.setText(mPrefill);
                mDialog.setView(mDialog.mInputEditText);
            }
            if (mPositiveText != null) {
                mDialog.setButton(BUTTON_POSITIVE, mPositiveText, (dialog, which) -> {
                    if (mInputCallback != null) {
                        mInputCallback.onInput(mDialog, mDialog.mInputEditText.getText());
                    }
                    if (mOnPositive != null) {
                        // The stub passes the AlertDialog constant BUTTON_POSITIVE (-1) as which,
                        // while XUI's callback receives a DialogAction value.
                        mOnPositive.onClick(mDialog, which);
                    }
                });
            }
            if (mNegativeText != null) {
                mDialog.setButton(BUTTON_NEGATIVE, mNegativeText, (DialogInterface.OnClickListener) null);
            }
            mDialog.show();
            if (mInputCallback != null) {
                updatePositiveButton();
                mDialog.mInputEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        updatePositiveButton();
                    }
                });
            }
            return mDialog;
        }

        /**
         * The range only enables or disables the button here; MaterialDialog also shows a
         * current/maximum length counter under the input, which this stub leaves out.
         */
        private void updatePositiveButton() {
            int length = mDialog.mInputEditText.length();
            mDialog.getButton(BUTTON_POSITIVE).setEnabled((mAllowEmptyInput || length > 0)
                    && length >= mMinLength && length <= mMaxLength);
        }
    }
}
