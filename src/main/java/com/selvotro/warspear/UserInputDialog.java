/*
 * Shows a text-entry dialog with a title, a label, a text box and Submit and Cancel buttons, built
 * once and refilled on each show(). Submit first asks native code to validate the text; on failure
 * an error toast may appear and the dialog stays open. Otherwise, and on Cancel, the text and an
 * ok flag go to native code on the render thread and the dialog is dismissed.
 */
package com.selvotro.warspear;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.method.TextKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvotro.client.Native;

class UserInputDialog implements View.OnClickListener {

	/**
	 * An activity must already be held by WeakActivityHolder, as the inflater and the dialog are
	 * both built from it.
	 */
	UserInputDialog() {

		MDActivity activity = WeakActivityHolder.get();

		LayoutInflater inflater = LayoutInflater.from(activity);
		final View dialogView = inflater.inflate(R.layout.user_input_layout, null);

		mDialog = new Dialog(WeakActivityHolder.get());
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(dialogView);

		titleView = dialogView.findViewById(R.id.lbl_title);
		labelView = dialogView.findViewById(R.id.input_label);
		mTextbox = dialogView.findViewById(R.id.input_box);

		btn_submit = dialogView.findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);

		btn_cancel = dialogView.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
		// Back and a touch outside cancel the dialog; the native side hears of it as of Cancel.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onClick(btn_cancel);
			}
		});
	}

	public void show(final String submitText, final String cancelText, final String title,
					 final String label, final int maxLength, final String defValue) {

		if (mDialog == null) {
			return;
		}

		titleView.setText(title);
		labelView.setText(label);

		// Resets any shift or other meta state left in the box's text from an earlier use.
		TextKeyListener.clear(mTextbox.getText());
		// A maxLength of 0 means no limit, so a filter from an earlier show() is removed.
		if (maxLength != 0) {
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(maxLength);
			mTextbox.setFilters(FilterArray);
		} else {
			mTextbox.setFilters(new InputFilter[0]);
		}
		// The default value is set after the filter, so it is cut to the limit: maxLength 4 and
		// "abcdef" leave "abcd".
		mTextbox.setText(defValue);

		btn_submit.setText(submitText);
		btn_cancel.setText(cancelText);

		mDialog.show();

	}

	@Override
	public void onClick(final View v) {

		boolean is_ok = false;

		// The text is read before checking the button, so Cancel reports the current text too.
		final String str = mTextbox.getText().toString();

		if (v.getId() == R.id.btn_submit) {
			is_ok = true;

			if (!Native.mdValidateStringValue(str)) {

				final String errorString = Native.mdGetValidationResult();
				// An empty error string leaves no toast, but the dialog still stays open.
				if (!errorString.isEmpty()) {
					Context context = WeakActivityHolder.get().getApplicationContext();
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(context, errorString, duration);
					toast.show();
				}

				return;
			}
		}

		final boolean ok = is_ok;

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Native.mdCloseUserInputDialog(str, ok);
			}
		};
		// The native call is queued for the render thread while the dismissal happens at once on
		// this thread.
		WeakActivityHolder.get().runOnRenderThread(runnable);

		mDialog.dismiss();
	}

	/**
	 * dismiss() does not fire the cancel listener, so closing here tells native code nothing.
	 */
	public void close() {

		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}


	private Dialog mDialog = null;
	private EditText mTextbox = null;
	private TextView titleView = null;
	private TextView labelView = null;
	private Button btn_submit = null;
	private Button btn_cancel = null;
}
