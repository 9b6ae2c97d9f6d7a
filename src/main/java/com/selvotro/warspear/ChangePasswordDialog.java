/*
 * Modal dialog for changing the password. It collects the old password, a new one typed twice and
 * a save-password choice, checks them on Submit and reports the result to native code. The
 * constructor inflates the layout, sets the caller's texts and the checkbox's initial state,
 * attaches listeners and shows the dialog. On Submit the checks run in a fixed order, and the
 * first failure shows a toast and keeps the dialog open; Cancel, Back and a touch outside skip
 * them. On closing, all three texts, the checkbox state and the Submit flag are posted to the
 * render thread.
 */
package com.selvotro.warspear;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvotro.client.Native;

class ChangePasswordDialog implements View.OnClickListener
{
    private Dialog mDialog = null;

    private EditText mOldPassword = null;
    private EditText mNewPassword = null;
    private EditText mRepeatPassword = null;
    private CheckBox mSavePassword = null;

    /**
     * Caller-supplied toast messages, one for each check that can fail.
     */
    private final String mWrongOldPasswordText;
    private final String mPasswordTooShort;
    private final String mPasswordsNotEqual;
    private final String mPasswordNotLatin;

    ChangePasswordDialog(final String submitText, final String cancelText,
                         final String messageText, final String oldPasswordText,
                         final String passwordLabel, final String confirmPasswordLabel,
                         final String savePasswordText, final boolean isSetupPwdSave,
                         final String passwordsNotEqual, final String passwordTooShort,
                         final String passwordNotLatin, final String wrongOldPasswordText,
                         final int field_len)
    {
        LayoutInflater inflater = LayoutInflater.from(WeakActivityHolder.get());
        View dialog_body = inflater.inflate(R.layout.change_password_layout, null);
        mDialog = new Dialog(WeakActivityHolder.get());
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(dialog_body);
        TextView old_password_label = (TextView)dialog_body.findViewById(R.id.old_password_label);
        old_password_label.setText(oldPasswordText);

        InputFilter[] fieldFilter = new InputFilter[1];
        // One filter array caps both new-password fields at field_len characters.
        fieldFilter[0] = new InputFilter.LengthFilter(field_len);

        // The old-password field gets no length filter, so it accepts text longer than field_len.
        mOldPassword = (EditText)dialog_body.findViewById(R.id.old_password_edit);
        mOldPassword.getText().clear();

        TextView password_label = (TextView)dialog_body.findViewById(R.id.password_label);
        password_label.setText(passwordLabel);
        mNewPassword = (EditText)dialog_body.findViewById(R.id.password_edit);
        mNewPassword.getText().clear();

        mNewPassword.setFilters(fieldFilter);

        TextView confirm_password_label = (TextView)dialog_body.findViewById(R.id.confirm_password_label);
        confirm_password_label.setText(confirmPasswordLabel);

        mRepeatPassword = (EditText)dialog_body.findViewById(R.id.confirm_password_edit);
        mRepeatPassword.getText().clear();

        mRepeatPassword.setFilters(fieldFilter);

        mSavePassword = (CheckBox)dialog_body.findViewById(R.id.save_password);
        mSavePassword.setText(savePasswordText);
        // The checkbox starts from the caller's saved setting.
        mSavePassword.setChecked(isSetupPwdSave);

        mWrongOldPasswordText = wrongOldPasswordText;
        mPasswordTooShort = passwordTooShort;
        mPasswordsNotEqual = passwordsNotEqual;
        mPasswordNotLatin = passwordNotLatin;

        Button submit_button = (Button) dialog_body.findViewById(R.id.btn_submit);
        submit_button.setText(submitText);
        submit_button.setOnClickListener(this);
        Button cancel_button = (Button) dialog_body.findViewById(R.id.btn_cancel);
        cancel_button.setText(cancelText);
        cancel_button.setOnClickListener(this);
        // Back and a touch outside cancel the dialog; the native side hears of it as of Cancel.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onClick(cancel_button);
            }
        });

        mDialog.show();
    }

    @Override
    public void onClick(View v)
    {
        final String old_password = mOldPassword.getText().toString();
        final String new_password = mNewPassword.getText().toString();
        final String repeat_password = mRepeatPassword.getText().toString();
        // Any view other than Submit counts as Cancel, including the cancel button that the cancel
        // listener passes in.
        boolean is_ok = v.getId() == R.id.btn_submit;
        // The checkbox state is read on every close, Cancel included.
        final boolean save_password = mSavePassword.isChecked();

        // Let's validate password here
        if (is_ok) {
            // Checks run in this order: the entries match, the native format check passes, then
            // the native old-password check passes. Each failure returns before dismiss.
            if (!new_password.equals(repeat_password)) {
                Toast toast = Toast.makeText(WeakActivityHolder.get().getApplicationContext(), mPasswordsNotEqual, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            // Any result of the format check other than the two handled values lets Submit
            // proceed.
            Native.CltMessages msg = Native.ValidatePassword(new_password);
            if (msg == Native.CltMessages.PasswordTooShort) {
                Toast toast = Toast.makeText(WeakActivityHolder.get().getApplicationContext(), mPasswordTooShort, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            if (msg == Native.CltMessages.PasswordNotLatin) {
                Toast toast = Toast.makeText(WeakActivityHolder.get().getApplicationContext(), mPasswordNotLatin, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            // The old password is checked last, only after the new one has passed every other
            // check.
            if (!Native.mdCheckOldPassword(old_password)) {
                Toast toast = Toast.makeText(WeakActivityHolder.get().getApplicationContext(), mWrongOldPasswordText, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
        }

        // Copied into a final local so the anonymous Runnable can capture it.
        final boolean _is_ok = is_ok;
        WeakActivityHolder.get().runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                Native.mdCloseChangePasswordDialog(old_password, new_password, repeat_password, save_password, _is_ok);
            }
        });
        // The dialog closes at once on the UI thread while the native call waits for the render
        // thread.
        mDialog.dismiss();
    }
}
