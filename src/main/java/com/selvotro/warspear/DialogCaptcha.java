/*
 * Shows a modal captcha prompt built from the captcha layout: the caller's labels fill the title,
 * the prompt and two buttons, and the pixel array becomes the image. The constructor shows the
 * dialog at once. onClick is the single exit, reached from both buttons and from the cancel
 * listener. It hands the typed text and a submitted flag to Native.mdCloseDialogCaptcha on the
 * render thread, then dismisses the dialog.
 */
package com.selvotro.warspear;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvotro.client.Native;

/*
 * Dialog-captcha.
 * --------------------------------------------------------------
 * After creation this dialog requests user to type captcha-text from captcha-image,
 * Then user's response is sent to Native-code by calling "Native.mdCloseDialogCaptcha()".
 *
 */

public class DialogCaptcha implements View.OnClickListener {

  private Dialog mDialog = null;

  public DialogCaptcha(String ok_label,
                       String cancel_label,
                       String title_label,
                       String captcha_label,
                       int[] bitmap,
                       int width,
                       int height) {

    View layout = LayoutInflater.from(WeakActivityHolder.get()).inflate(R.layout.captcha, null);

    mDialog = new Dialog(WeakActivityHolder.get());
    mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    mDialog.setContentView(layout);

    TextView label_title = (TextView)layout.findViewById(R.id.lbl_title);
    label_title.setText(title_label);

    TextView lbl_captcha_text = (TextView)layout.findViewById(R.id.captcha_text);
    lbl_captcha_text.setText(captcha_label);

    Button btn_submit = (Button)layout.findViewById(R.id.btn_submit);
    btn_submit.setText(ok_label);
    btn_submit.setOnClickListener(this);

    Button btn_cancel = (Button)layout.findViewById(R.id.btn_cancel);
    btn_cancel.setText(cancel_label);
    btn_cancel.setOnClickListener(this);
    // Back and a touch outside cancel the dialog; the native side hears of it as of Cancel.
    mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // Routing through onClick with the cancel button makes is_ok false and still posts
        // whatever text was typed.
        onClick(btn_cancel);
      }
    });

    // Restore captcha-bitmap.
    Bitmap bmp = Bitmap.createBitmap(bitmap, width, height, Bitmap.Config.ARGB_8888);
    // The pixel array above must hold at least width*height ARGB values, e.g. 4000 for a 100x40
    // image, or Bitmap.createBitmap throws before the dialog is shown.
    ImageView img_captcha = (ImageView)layout.findViewById(R.id.captcha_image);
    img_captcha.setImageBitmap(bmp);

    mDialog.show();
  }

  /**
   * Runs on the UI thread for button clicks and for cancellation. The text and the flag are read
   * into final locals here so that the render-thread task touches no views.
   */
  @Override
  public void onClick(View view) {

    // Get the value.
    final String captcha = ((EditText)mDialog.getWindow().findViewById(R.id.captcha_edit)).getText().toString();
    // Only the submit button's id counts as confirmation; the cancel button and the
    // cancel-listener path both give false.
    final boolean is_ok  = (view.getId() == R.id.btn_submit);

    // Process button pressed.
    WeakActivityHolder.get().runOnRenderThread(new Runnable()
    {
      @Override
      public void run()
      {
        Native.mdCloseDialogCaptcha(captcha, is_ok);
      }
    });

    // Dismissed after posting, so the native call still gets the values read above whenever the
    // task runs.
    mDialog.dismiss();
  }

}
