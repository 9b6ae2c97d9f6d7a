/*
 * Modal dialog that asks for the password again, with a save-password checkbox, and hands the
 * answer to native code. The constructor inflates the layout, caps the password field at
 * passwordLength characters, sets the checkbox from the caller and shows the dialog at once. No
 * input is checked here. Submit, Cancel, Back and a touch outside all close the dialog and post
 * the password, the checkbox state and whether Submit was chosen to the render thread.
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

import com.selvotro.client.Native;

public class ConfirmLoginDialog implements View.OnClickListener
{
    private Dialog mDialog = null;

    private TextView mMessage = null;
    private EditText mPassword = null;
    private CheckBox mSavePassword = null;

    public ConfirmLoginDialog(final String submitText, final String cancelText, final String message,
                              final String savePasswordText, final boolean isSavePwdSetup,
                              final int passwordLength)
    {
        LayoutInflater inflater = LayoutInflater.from(WeakActivityHolder.get());
        View dialog_body = inflater.inflate(R.layout.confirm_login_layout, null);
        mDialog = new Dialog(WeakActivityHolder.get());
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(dialog_body);
        mMessage = (TextView)dialog_body.findViewById(R.id.message_text);
        mMessage.setText(message);

        InputFilter[] fieldFilter = new InputFilter[1];
        // Limits typing to passwordLength characters; with 16, for example, a 17th character is
        // rejected.
        fieldFilter[0] = new InputFilter.LengthFilter(passwordLength);

        mPassword = (EditText)dialog_body.findViewById(R.id.password_edit);
        mPassword.getText().clear();

        mPassword.setFilters(fieldFilter);

        mSavePassword = (CheckBox)dialog_body.findViewById(R.id.save_password);
        mSavePassword.setText(savePasswordText);
        mSavePassword.setChecked(isSavePwdSetup);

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
        // Only the submit button yields true. The cancel button, which the cancel listener also
        // passes in, yields false.
        boolean is_ok = v.getId() == R.id.btn_submit;
        final String password = mPassword.getText().toString();
        final boolean save_password = mSavePassword.isChecked();

        // Copied into a final local so the anonymous Runnable can capture it.
        final boolean _is_ok = is_ok;
        WeakActivityHolder.get().runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                Native.mdCloseLoginConfirmDialog(_is_ok, password, save_password);
            }
        });
        // Closes on the UI thread without waiting for the render thread to run the native call.
        mDialog.dismiss();
    }
}
