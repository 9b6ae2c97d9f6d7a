/*
 * Modal dialog that collects a new email and a password typed twice, checks them on Submit and
 * reports the result to native code. The constructor inflates the layout, fills in the caller's
 * texts, attaches listeners and shows the dialog at once. On Submit the checks run in order, and
 * the first failure shows a toast and leaves the dialog open; Cancel, Back and a touch outside
 * skip the checks. Whenever the dialog closes, the native close call is posted to the render
 * thread with all three field texts and whether Submit was chosen.
 */
package com.selvotro.warspear;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvotro.client.Native;

class ChangeEmailDialog implements View.OnClickListener {
    private Dialog mDialog = null;

    private EditText mEmail = null;
    private EditText mPassword = null;
    private EditText mRepeatPassword = null;

    /**
     * Caller-supplied messages, shown as toasts when a check fails.
     */
    private final String mBadEmail;
    private final String mPasswordTooShort;
    private final String mPasswordsNotEqual;
    private final String mPasswordNotLatin;

    ChangeEmailDialog(final String submitText, final String cancelText,
                      final String messageText, final String emailLabel,
                      final String passwordLabel, final String confirmPasswordLabel,
                      final String badEmailText, final String passwordNotLatinText,
                      final String passwordTooShortText, final String passwordsNotEqualText, final int maxInputFieldLen)
    {
        LayoutInflater inflater = LayoutInflater.from(WeakActivityHolder.get());
        View dialog_body = inflater.inflate(R.layout.change_email_layout, null);
        mDialog = new Dialog(WeakActivityHolder.get());
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(dialog_body);

        TextView message = (TextView)dialog_body.findViewById(R.id.message_text);
        message.setText(messageText);

        TextView email_label = (TextView)dialog_body.findViewById(R.id.email_label);
        email_label.setText(emailLabel);

        // One length filter is shared by both password fields; the email field gets no length cap
        // here.
        InputFilter[] fieldFilter = new InputFilter[1];
        fieldFilter[0] = new InputFilter.LengthFilter(maxInputFieldLen);

        mEmail = (EditText)dialog_body.findViewById(R.id.email_edit);
        // Clears any text the layout supplies, so input starts empty.
        mEmail.getText().clear();

        TextView pwd_label = (TextView)dialog_body.findViewById(R.id.password_label);
        pwd_label.setText(passwordLabel);
        mPassword = (EditText)dialog_body.findViewById(R.id.password_edit);
        mPassword.getText().clear();

        mPassword.setFilters(fieldFilter);

        TextView password_label = (TextView)dialog_body.findViewById(R.id.repeat_password_label);
        password_label.setText(confirmPasswordLabel);

        mRepeatPassword = (EditText)dialog_body.findViewById(R.id.repeat_password_edit);
        mRepeatPassword.getText().clear();

        mRepeatPassword.setFilters(fieldFilter);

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

        mBadEmail = badEmailText;
        mPasswordTooShort = passwordTooShortText;
        mPasswordsNotEqual = passwordsNotEqualText;
        mPasswordNotLatin = passwordNotLatinText;

        mDialog.show();
    }

    @Override
    public void onClick(View v)
    {
        final String email = mEmail.getText().toString();

        final String password = mPassword.getText().toString();
        final String repeat_password = mRepeatPassword.getText().toString();

        // Any view other than Submit counts as Cancel, including the cancel button that the cancel
        // listener passes in.
        boolean is_ok = v.getId() == R.id.btn_submit;

        // Let's validate email and password here
        if (is_ok) {
            // Email is checked first. A failure returns before dismiss, so the user can correct
            // the input.
            if (!Native.mdValidateEmail(email)) {
                Toast toast = Toast.makeText(WeakActivityHolder.get().getApplicationContext(), mBadEmail, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            // Matching is checked before the native call, so the native check only ever sees a
            // confirmed value.
            if (!password.equals(repeat_password)) {
                Toast toast = Toast.makeText(WeakActivityHolder.get().getApplicationContext(), mPasswordsNotEqual, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            // One native call classifies the password; any result other than the two handled
            // values lets Submit proceed.
            Native.CltMessages msg = Native.ValidatePassword(password);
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
        }

        // Copied into a final local so the anonymous Runnable can capture it.
        final boolean _is_ok = is_ok;
        WeakActivityHolder.get().runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                // On Cancel the typed texts are still passed, with the flag false.
                Native.mdCloseChangeEmailDialog(email, password, repeat_password, _is_ok);
            }
        });
        // Dismissing right after posting closes the dialog on the UI thread without waiting for
        // the native call.
        mDialog.dismiss();
    }
}
