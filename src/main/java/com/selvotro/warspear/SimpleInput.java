/*
 * A borderless dialog pinned to the top of the screen holds one text box and serves as a
 * text-entry overlay. The constructor builds the dialog once. Each call to show resets the box's
 * text, length limit and input type, stores the caller's user data, and displays the dialog.
 * Pressing Enter hands the typed text and that stored user data to the listener. Back or hide
 * reports a cancel instead. Both paths close the soft keyboard and the dialog, and the listener
 * and input manager are each checked for null before use.
 */
package com.selvotro.warspear;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class SimpleInput 
{
	private Dialog mDialog               = null;
	private EditText mEditText           = null;
	private KeyboardEventListener mKeyboardListener = null;
	private InputMethodManager mInputMethodMgr = null;
	/**
	 * Set by show and read back only when Enter is pressed, so the caller can match the entered
	 * text to the request that opened the box.
	 */
	private String mUserData             = null;
	private static final String TAG      = "SimpleInput";
	
	public SimpleInput(Context ctx, 
					   InputMethodManager inputMethodMgr, 
					   KeyboardEventListener keyboardListener)
	{
		init(ctx, inputMethodMgr, keyboardListener);
	}
	
	private void init(Context ctx,
					InputMethodManager inputMethodMgr, 
				   KeyboardEventListener keyboardListener)
	{
		mKeyboardListener = keyboardListener;
		mInputMethodMgr = inputMethodMgr;
		final Dialog dialog = new Dialog(ctx, R.style.ThemeNoBorder);
        dialog.setContentView(R.layout.keyboard);
        mEditText = new EditText(ctx);
        mEditText.setBackgroundColor(Consts.INPUT_BOX_BACKGROUND_COLOR);
        mEditText.setTextColor(Consts.INPUT_BOX_TEXT_COLOR);
        mEditText.setImeOptions(
                EditorInfo.IME_ACTION_SEND
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        //Make Dialog Keyboard always visible
		mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			// Reapplies the always-visible keyboard mode whenever the box regains focus. The null
			// check covers focus events that arrive before mDialog is assigned at the end of init.
			public void onFocusChange(View v, boolean hasFocus)
			{				
				if (hasFocus)
					if (mDialog != null)
					{
						mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
								WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );	
					}
			}
		});

		dialog.addContentView(mEditText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
														  ViewGroup.LayoutParams.FILL_PARENT));
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener (){
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{
				boolean processed = false;
				// Enter only acts on key-down, so the matching key-up does not submit the text a
				// second time.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
				{
					if(mKeyboardListener != null)
					{
						// The text is read before the keyboard is hidden and the dialog dismissed,
						// and the listener hears the text first and the close second.
						mKeyboardListener.onEnterText(mEditText.getText().toString(), 
													  getUserData());
						mKeyboardListener.onCloseKeyboard();
					}
					if (mInputMethodMgr != null)
					{
						mInputMethodMgr.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
					}
					dialog.dismiss();
				
					processed = true;
				}
				else if(keyCode == KeyEvent.KEYCODE_BACK)
				{
					if(mKeyboardListener != null)
					{
						mKeyboardListener.onCancelInput();
						mKeyboardListener.onCloseKeyboard();
					}
					if (mInputMethodMgr != null)
					{
						mInputMethodMgr.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
					}
					dialog.dismiss();
					
					processed = true;
				}
				// Returning true consumes Enter and Back so the dialog's own key handling does not
				// also run; other keys return false and reach the text box.
				return processed;
			}
		});
		mDialog = dialog;
		//Make Dialog Keyboard always visible
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
					   WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );

		//Place the dialog at the top of the screen and stretch it to the full width
		
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.gravity = Gravity.TOP;
		lp.y = 0;
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		
		// Clears only the dim flag so the content behind the overlay stays at full brightness,
		// leaving the other window flags untouched.
		lp.flags = lp.flags & (~WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    
		dialog.getWindow().setAttributes(lp);

		//Let touches outside the dialog pass to the windows behind it
		mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
	}
	
	public void show(String text, Consts.NativeInputType type, int maxSymbols, String user_data)
	{	
		// A null text leaves whatever the box already holds.
		if (text != null)
		{
			// The limit of an earlier show must not cut the new text; this show's limit is set below.
			mEditText.setFilters(new InputFilter[0]);
			mEditText.setText(text);
			try
			{
				mEditText.setSelection(text.length(), text.length());
			} catch (IndexOutOfBoundsException e)
			{
				Log.e(TAG, e.getMessage());
			}
		}
		// A zero or negative limit means no limit. The length filter only restricts new input, so
		// show("abcdefgh", type, 5, data) keeps all 8 characters but blocks further typing.
		if (maxSymbols > 0)
		{
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(maxSymbols);
			mEditText.setFilters(FilterArray);
		}
		else
		{
			mEditText.setFilters(new InputFilter[0] );
		}

		// Resets to plain text first, so a type that matches no branch below does not inherit the
		// previous show's input type.
		mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		if (type == Consts.NativeInputType.INPUT_PASSWORD)
		{
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		else if (type == Consts.NativeInputType.INPUT_NUMBERS)
		{
			mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		else if (type == Consts.NativeInputType.INPUT_EMAIL)
		{
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
		else if (type == Consts.NativeInputType.INPUT_URI)
		{
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		}
		else if (type == Consts.NativeInputType.INPUT_PHONE)
		{
			mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		mUserData = user_data;
		cursorToEnd();
		mDialog.show();
	}
	
	public void hide()
	{
		// Clears the text and then follows the same cancel-and-close sequence as the Back key.
		mEditText.setText("");
		if (mKeyboardListener != null)
		{
			mKeyboardListener.onCancelInput();
			mKeyboardListener.onCloseKeyboard();
		}
		if (mInputMethodMgr != null )
		{
			mInputMethodMgr.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
		mDialog.cancel();
		mDialog.dismiss();
	}
	
	protected void cursorToEnd() 
    {
        // Uses the character count as the offset, so for "abc" the cursor lands at 3, after the
        // last character.
        int position = mEditText.length();
        mEditText.setSelection(position);
    }
	
	public String getUserData() {
		return mUserData;
	}
}
