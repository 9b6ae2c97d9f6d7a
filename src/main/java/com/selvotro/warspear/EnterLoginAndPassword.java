/*
 * Runs the login dialog: a user name and password with a save-password box, optional Facebook,
 * Vkontakte and Yandex buttons, buttons that open restore pages, and a list of saved snapshots
 * supplied by an ISaveGame implementation. The caller builds it once, fills in captions and
 * availability flags, then calls show(), which resets the view and asks ISaveGame for the snapshot
 * list. This class is also the ISaveGame listener, and those callbacks drive a loading dialog, a
 * retry dialog and the SnapshotBlock rows. Each closing action posts
 * Native.mdCloseDialogEnterLoginAndPassword with one RESULT_ code on the render thread, then
 * dismisses the dialog.
 */
package com.selvotro.warspear;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvotro.client.Native;
import com.selvotro.interfaces.ISaveGame;

import java.util.ArrayList;

public class EnterLoginAndPassword implements
                                  View.OnClickListener,
                                  CompoundButton.OnCheckedChangeListener,
                                  ISaveGame.Listener
{
  private static final String TAG = "EnterLoginAndPassword";
 
  /// Dialog results
  private static final int RESULT_CANCEL_LOGIN = 0;
  /**
   * The RESULT_ codes are passed unchanged as the last argument of
   * Native.mdCloseDialogEnterLoginAndPassword; RESULT_LOAD_SNAPSHOT is sent only from
   * SnapshotBlock, with the snapshot name in the user-name slot.
   */
  private static final int RESULT_APPLY_LOGIN = 1;
  private static final int RESULT_LOGIN_WITH_FACEBOOK = 2;
  private static final int RESULT_LOAD_SNAPSHOT = 3;
  
  private static final int RESULT_LOGIN_WITH_VKONTAKTE = 4;
  private static final int RESULT_LOGIN_WITH_YANDEX = 5;
  
  // URI types.
  private static final int URI_TYPE_RESTORE_PASSWORD = 12;
  /**
   * Both URI types go straight to Native.mdOpenURIByType from the click handler, without the
   * render-thread hop and without closing the dialog.
   */
  private static final int URI_TYPE_RESTORE_ACCOUNT = 13;

  // Default-login-dialog.
  private Dialog mDialog;

  // Scroll layout.
  private ScrollView mScrollView;
  
  // Main label.
  private TextView mTitle;

  // Login fields.
  private TextView mLoginLabel;
  private EditText mLogin;
  private TextView mPasswordLabel;
  private EditText mPassword;
  private CheckBox mSavePassCheckbox;
  private Button mSubmitButton;

  private TextView mOrLabel;
  private Button mFacebookButton;
  private Button mVkontakteButton;
  private Button mYandexButton;
  
  // Social snapshots.
  private CheckBox mSaveSnapshotsCheckbox;
  private TextView mSavedSnapshotsLabel;
  
  // Help system button.
  private Button mSaveSnapshotsHelpButton;
  
  private Button mRestorePasswordButton;
  private Button mRestoreAccountButton;

  // Social saved-dialogs array list;
  private ArrayList<SnapshotBlock> mSnapshotBlocks = new ArrayList<SnapshotBlock>();

  // Flags.
  private boolean isFacebookAvailable = false;
  /**
   * The availability flags are read only in show(), so a change takes effect the next time the
   * dialog is shown.
   */
  private boolean isVkontakteAvailable = false;
  private boolean isYandexAvailable = false;

  // Helper dialogs.
  private SaveSnapshotsHelpDialog mSaveSnapshotsHelpDialog;
  /**
   * The helper dialogs are built once in the constructor and reused across shows, so their stored
   * captions persist.
   */
  private SnapshotsListLoadingDialog mSnapshotsListLoadingDialog;
  private RetrySnapshotsListLoadingDialog mRetrySnapshotsListLoadingDialog;

  // Social save-game implementation.
  private ISaveGame mSaveGameImp;

  /**
   * Registers itself as the ISaveGame listener before building views. With a null implementation,
   * the snapshot checkbox and help button are hidden later and no list request is made. Every view
   * field is looked up once here, and the setters and show() depend on these lookups having
   * succeeded.
   */
  public EnterLoginAndPassword(ISaveGame savegame_imp)
  {
    mSaveGameImp = savegame_imp;
    if (mSaveGameImp != null)
    {
      mSaveGameImp.setListener(this);
    }
    
    // Create dialog.
    mDialog = new Dialog(WeakActivityHolder.get());
    mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    mDialog.setContentView(R.layout.enter_login_and_password);

    // Get views.
    mScrollView = (ScrollView)mDialog.findViewById(R.id.enter_login_and_password);
    mTitle = (TextView)mDialog.findViewById(R.id.lbl_title);
    
    mLoginLabel = (TextView)mDialog.findViewById(R.id.username_view);
    mLogin = (EditText)mDialog.findViewById(R.id.username_edit);
    mPasswordLabel = (TextView)mDialog.findViewById(R.id.password_view);
    mPassword = (EditText)mDialog.findViewById(R.id.password_edit);
    mSavePassCheckbox = (CheckBox)mDialog.findViewById(R.id.save_password);
    mSubmitButton = (Button)mDialog.findViewById(R.id.btn_submit);
    mSubmitButton.setOnClickListener(this);

    mOrLabel = (TextView)mDialog.findViewById(R.id.lbl_or);
    mFacebookButton = (Button)mDialog.findViewById(R.id.btn_facebook);
    mFacebookButton.setOnClickListener(this);
    mVkontakteButton = (Button)mDialog.findViewById(R.id.btn_vkontakte);
    mVkontakteButton.setOnClickListener(this);
    mYandexButton = (Button)mDialog.findViewById(R.id.btn_yandex);
    mYandexButton.setOnClickListener(this);
    
    mSaveSnapshotsCheckbox = (CheckBox)mDialog.findViewById(R.id.chk_save_snapshots);
    mSaveSnapshotsCheckbox.setOnCheckedChangeListener(this);
    mSavedSnapshotsLabel = (TextView)mDialog.findViewById(R.id.saved_snapshots);
    
    mSaveSnapshotsHelpButton = (Button)mDialog.findViewById(R.id.btn_help);
    mSaveSnapshotsHelpButton.setOnClickListener(this);

    mRestorePasswordButton = (Button)mDialog.findViewById(R.id.btn_restore_password);
    mRestorePasswordButton.setOnClickListener(this);

    mRestoreAccountButton = (Button)mDialog.findViewById(R.id.btn_restore_account);
    mRestoreAccountButton.setOnClickListener(this);

    // Create helper dialogs.
    mSaveSnapshotsHelpDialog = new SaveSnapshotsHelpDialog(WeakActivityHolder.get());
    // All three helpers share the activity from WeakActivityHolder; their own views are created
    // only when each is first shown.
    mSnapshotsListLoadingDialog = new SnapshotsListLoadingDialog(WeakActivityHolder.get());
    mRetrySnapshotsListLoadingDialog = new RetrySnapshotsListLoadingDialog(WeakActivityHolder.get());
  }

  public void setMaxPasswordLength(int ch_count)
  {
    // A count of zero or less leaves the current filters alone. Otherwise all existing filters are
    // replaced by one LengthFilter, so a value of 16 truncates typed or pasted text to 16
    // characters.
    if (mPassword != null && ch_count > 0)
    {
      InputFilter[] filters = new InputFilter[1];
      filters[0] = new InputFilter.LengthFilter(ch_count);
      mPassword.setFilters(filters);
    }
  }

  public void setLoginValue(String user_name)
  {
    // The login survives show() calls, unlike the password, which show() clears each time.
    if (mLogin != null)
      mLogin.setText(user_name);
  }

  public void setSavePasswordValue(boolean check_it)
  {
    if (mSavePassCheckbox != null)
      mSavePassCheckbox.setChecked(check_it);
  }

  // Update dialog's text.
  public void resetCaptions(String title_label,
                            String submit_label,
                            String username_label,
                            String password_label,
                            String savepass_label,
                            String lbl_or,
                            String facebook_label,
                            String save_snapshots_label,
                            String saved_snapshots_label,
                            String restore_password_label,
                            String restore_account_label,
                            String vkontakte_label,
                            String yandex_label)
  {
    // There are no null checks here, so the constructor must have found every view. Captions
    // persist across show() calls, which never change any text.
    mTitle.setText(title_label);
    mLoginLabel.setText(username_label);
    mPasswordLabel.setText(password_label);
    mSavePassCheckbox.setText(savepass_label);
    mSubmitButton.setText(submit_label);
    
    mOrLabel.setText(lbl_or);
    mFacebookButton.setText(facebook_label);
    mVkontakteButton.setText(vkontakte_label);
    mYandexButton.setText(yandex_label);

    mSaveSnapshotsCheckbox.setText(save_snapshots_label);
    mSavedSnapshotsLabel.setText(saved_snapshots_label);
    
    mRestorePasswordButton.setText(restore_password_label);
    mRestoreAccountButton.setText(restore_account_label);
  }

  // Change captions of the Help-dialog.
  public void resetSaveSnapshotsHelpDialog(String title, String message)
  {
    mSaveSnapshotsHelpDialog.resetCaptions(title, message);
  }
  
  // Change captions of the Loading-dialog.
  public void resetLoadingDialogCaptions(String title_label, String cancel_label)
  {
    mSnapshotsListLoadingDialog.resetCaptions(title_label, cancel_label);
  }

  // Change captions of the Retry-dialog.
  public void resetRetryDialogCaptions(String title, String retry_label, String cancel_label)
  {
    mRetrySnapshotsListLoadingDialog.resetCaptions(title, retry_label, cancel_label);
  }

  // Update enabled/disabled state of Facebook-button.
  public void setFacebookAvailable(boolean enabled)
  {
    isFacebookAvailable = enabled;
  }
  
  // Update enabled/disabled state of Vkontakte button.
  public void setVkontakteAvailable(boolean enabled)
  {
    isVkontakteAvailable = enabled;
  }

  // Update enabled/disabled state of Yandex button.
  public void setYandexAvailable(boolean enabled)
  {
    isYandexAvailable = enabled;
  }
  
  // Update dialog and show it on the screen.
  public void show()
  {
    if (mDialog != null)
    {
      // Position at the top.
      mScrollView.fullScroll(ScrollView.FOCUS_UP);

      // Clear password.
      mPassword.setText("");

      // The or label appears when at least one social button does. For example, with only Yandex
      // available, the label and the Yandex button show and the other two are hidden.
      boolean is_social_available = isFacebookAvailable || isVkontakteAvailable || isYandexAvailable;
      
      mOrLabel.setVisibility(is_social_available ? View.VISIBLE : View.GONE);
      mFacebookButton.setVisibility(isFacebookAvailable ? View.VISIBLE : View.GONE);
      mVkontakteButton.setVisibility(isVkontakteAvailable ? View.VISIBLE : View.GONE);
      mYandexButton.setVisibility(isYandexAvailable ? View.VISIBLE : View.GONE);

      // Rows from the previous show are removed before the new list request can add fresh ones, so
      // rows do not pile up across shows.
      clearSnapshotBlocks();
      resetSaveSnapshots();

      // Show dialog.
      mDialog.show();

      // Move cursor to the end position.
      setCursorPosAtEnd(mLogin);

      // Request snapshots list.
      if (mSaveGameImp != null)
      {
        // Requested last, after the dialog is visible and the cursor is placed; results come back
        // through the listener methods below.
        mSaveGameImp.requestSnapshotsList();
      }
    }
  }

  /**
   * The loading dialog stays up until onSnapshotsListRequestResult dismisses it or the user
   * cancels it.
   */
  @Override
  public void onSnapshotsListRequested()
  {
    // Show loading dialog.
    mSnapshotsListLoadingDialog.show();
  }

  @Override
  public void onSnapshotsListRequestResult(int error_code)
  {
    mSnapshotsListLoadingDialog.dismiss();
    
    // The loading dialog is closed first in every case. Only error code 15 opens the retry dialog;
    // any other code ends the request with nothing more shown.
    switch (error_code)
    {
      case 15:
        mRetrySnapshotsListLoadingDialog.show();
      break;
    }
  }

  @Override
  public void onSnapshotsListReceived(ArrayList<ISaveGame.SnapshotInfo> snapshots)
  {
    // The saved-snapshots header is hidden first so that a null or empty list leaves it hidden.
    mSavedSnapshotsLabel.setVisibility(View.GONE);
    
    if (snapshots == null || snapshots.isEmpty())
    {
      return;
    }
    
    mSavedSnapshotsLabel.setVisibility(View.VISIBLE);

    // Each SnapshotBlock attaches its own row to the dialog layout in its constructor, so rows
    // appear in list order. The list is only appended to here and is emptied in
    // clearSnapshotBlocks.
    for (ISaveGame.SnapshotInfo snapshot_info : snapshots)
    {
      SnapshotBlock snapshot_block = new SnapshotBlock(snapshot_info);
      mSnapshotBlocks.add(snapshot_block);
    }
  }

  // Remove all saved-dialogs.
  private void clearSnapshotBlocks()
  {
    mSavedSnapshotsLabel.setVisibility(View.GONE);

    // Views are detached before the list is cleared, because the list holds the only references to
    // the rows.
    for (SnapshotBlock snapshot_block : mSnapshotBlocks)
    {
      snapshot_block.removeFromParent();
    }

    mSnapshotBlocks.clear();
  }

  // Prepare dialog for save-game system.
  private void resetSaveSnapshots()
  {
    if (mSaveGameImp == null)
    {
      mSaveSnapshotsCheckbox.setVisibility(View.GONE);
      mSaveSnapshotsHelpButton.setVisibility(View.GONE);
    }
    else
    {
      // The checkbox shows only when the implementation reports itself available, and the help
      // button copies the checkbox's visibility.
      mSaveSnapshotsCheckbox.setVisibility(
        mSaveGameImp.isAvailable() ? View.VISIBLE : View.GONE);

      // setChecked fires onCheckedChanged when the state changes, which writes the same isEnabled
      // value back through setEnabled.
      mSaveSnapshotsCheckbox.setChecked(mSaveGameImp.isEnabled());
      mSaveSnapshotsHelpButton.setVisibility(mSaveSnapshotsCheckbox.getVisibility());
    }
  }
  
  @Override
  public void onClick(View view)
  {
    // These are read on the UI thread before the switch so the render-thread tasks get plain
    // values; the social and cancel results also carry whatever was typed.
    final String username = mLogin.getText().toString();
    final String password = mPassword.getText().toString();
    final boolean savepass = mSavePassCheckbox.isChecked();
    
    // Check button ID.
    switch (view.getId())
    {
      case R.id.btn_facebook:
        WeakActivityHolder.get().runOnRenderThread(new Runnable()
        {
          @Override
          public void run()
          {
            // Pressed Facebook button.
            Native.mdCloseDialogEnterLoginAndPassword(username, password, savepass, RESULT_LOGIN_WITH_FACEBOOK);
          }
        });

        // Close Login-and-password dialog.
        mDialog.dismiss();
        break;

      // Help and the two restore buttons leave the login dialog open.
      case R.id.btn_help:
        mSaveSnapshotsHelpDialog.show();
        break;
      
      case R.id.btn_restore_password:
        Native.mdOpenURIByType(URI_TYPE_RESTORE_PASSWORD);
        break;
        
      case R.id.btn_restore_account:
        Native.mdOpenURIByType(URI_TYPE_RESTORE_ACCOUNT);
        break;

      case R.id.btn_submit:
        WeakActivityHolder.get().runOnRenderThread(new Runnable()
        {
          @Override
          public void run()
          {
            Native.mdCloseDialogEnterLoginAndPassword(username, password, savepass, RESULT_APPLY_LOGIN);
          }
        });
        
        // Close Login-and-password dialog.
        mDialog.dismiss();
        break;

      case R.id.btn_vkontakte:
        WeakActivityHolder.get().runOnRenderThread(new Runnable()
        {
          @Override
          public void run()
          {
            // Pressed Vkontakte button.
            Native.mdCloseDialogEnterLoginAndPassword(username, password, savepass, RESULT_LOGIN_WITH_VKONTAKTE);
          }
        });
            
        // Close Login-and-password dialog.
        mDialog.dismiss();
      break;
      
      case R.id.btn_yandex:
        WeakActivityHolder.get().runOnRenderThread(new Runnable()
        {
          @Override
          public void run()
          {
            // Pressed Yandex button.
            Native.mdCloseDialogEnterLoginAndPassword(username, password, savepass, RESULT_LOGIN_WITH_YANDEX);
          }
        });
            
        // Close Login-and-password dialog.
        mDialog.dismiss();
      break;
        
      // Every view this class registers as a click listener has its own case above, so this branch
      // runs only for some other view passed to onClick, and it reports a cancelled login.
      default:
        WeakActivityHolder.get().runOnRenderThread(new Runnable()
        {
          @Override
          public void run()
          {
            // Close Login-and-password by canceling it.
            Native.mdCloseDialogEnterLoginAndPassword(username, password, savepass, RESULT_CANCEL_LOGIN);
          }
        });
        
        // Close Login-and-password dialog.
        mDialog.dismiss();
      break;

    }

  }

  @Override
  public void onCheckedChanged(CompoundButton checkbox, boolean switched_on)
  {
    // Forwards the user's choice to ISaveGame; with no implementation the box is hidden and
    // nothing is stored.
    if (checkbox == mSaveSnapshotsCheckbox && mSaveGameImp != null)
    {
      mSaveGameImp.setEnabled(switched_on);
    }
  }

  // change cursor position
  private static void setCursorPosAtEnd(EditText tv)
  {
    // For example, a saved login "hero" gives a length of 4, which puts the cursor after the last
    // letter so typing continues the name.
    int len = tv.length();
    Selection.setSelection(tv.getText(), len);
  }
  
  // Helper dialog.
  private class SnapshotsListLoadingDialog extends ProgressDialog implements
                                                  DialogInterface.OnCancelListener, 
                                                  View.OnClickListener
  {
    /**
     * Captions are kept in fields because the views exist only after onCreate, which runs on first
     * show. Captions reset before that are applied in onCreate; after that, resetCaptions writes
     * straight to the views.
     */
    private String mTitleLabel;
    private String mCancelButtonLabel;
    
    private TextView mLblTitle = null;
    private Button mBtnCancel = null;
    
    public SnapshotsListLoadingDialog(Context context)
    {
      super(context);   
      requestWindowFeature(Window.FEATURE_NO_TITLE); 
    }
    
    public void resetCaptions(String title, String cancel_label)
    {
      mTitleLabel = title;
      if (mLblTitle != null)
      {
        mLblTitle.setText(mTitleLabel);
      }
      mCancelButtonLabel = cancel_label;
      if (mBtnCancel != null)
      {
        mBtnCancel.setText(mCancelButtonLabel);
      }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.loading_progress_dialog);
      // The Cancel button and the back key both go through cancel(), so the list request is
      // cancelled either way; the dismiss() in onSnapshotsListRequestResult does not fire this
      // listener.
      setOnCancelListener(this);

      mLblTitle = (TextView)findViewById(R.id.lbl_title);
      mLblTitle.setText(mTitleLabel);
      
      mBtnCancel = (Button)findViewById(R.id.btn_cancel);
      mBtnCancel.setOnClickListener(this);
      mBtnCancel.setText(mCancelButtonLabel);
    }
    
    @Override
    public void onClick(View view)
    {
      switch (view.getId())
      {
        case R.id.btn_cancel:
          cancel();
          break;
      }   
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
      if (mSaveGameImp != null)
      {
        mSaveGameImp.cancelSnapshotsListRequest();
      }
    }
    
    
  }

  // Retry loading dialog.
  private class RetrySnapshotsListLoadingDialog extends AlertDialog
                                                implements View.OnClickListener
  {
    /**
     * These follow the same deferred-caption scheme as the loading dialog: the fields feed
     * onCreate, and resetCaptions writes to the views only once they exist.
     */
    private String mMessageLabel;
    private String mSubmitButtonLabel;
    private String mCancelButtonLabel;
    
    private TextView mLblMessage = null;
    private Button mBtnSubmit = null;
    private Button mBtnCancel = null;
    
    protected RetrySnapshotsListLoadingDialog(Context context)
    {
      super(context);
      requestWindowFeature(Window.FEATURE_NO_TITLE); 
    }
    
    public void resetCaptions(String message, String submit_label, String cancel_label)
    {
      mMessageLabel = message;
      if (mLblMessage != null)
      {
        mLblMessage.setText(mMessageLabel);  
      }
      
      mSubmitButtonLabel = submit_label;
      if (mBtnSubmit != null)
      {
        mBtnSubmit.setText(mSubmitButtonLabel);
      }

      mCancelButtonLabel = cancel_label;
      if (mBtnCancel != null)
      {
        mBtnCancel.setText(mCancelButtonLabel);
      }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.retry_loading_dialog);
           
      mLblMessage = (TextView)findViewById(R.id.lbl_message);
      mLblMessage.setText(mMessageLabel);
      
      mBtnSubmit = (Button)findViewById(R.id.btn_submit);
      mBtnSubmit.setOnClickListener(this);
      mBtnSubmit.setText(mSubmitButtonLabel);
      
      mBtnCancel = (Button)findViewById(R.id.btn_cancel);
      mBtnCancel.setOnClickListener(this);
      mBtnCancel.setText(mCancelButtonLabel);
    }
    
    @Override
    public void onClick(View view)
    {
      // Submit repeats the same list request that show() makes; any click, including cancel,
      // closes this dialog.
      switch(view.getId())
      {
        case R.id.btn_submit:
          if (mSaveGameImp != null)
          {
            mSaveGameImp.requestSnapshotsList();
          }
          break;
      }
      dismiss();
    }
    
  }

  // Display saved game.
  private class SnapshotBlock implements View.OnClickListener
  {
    /**
     * The parent is the dialog's linear layout that the row is added to, and removeFromParent
     * detaches the row from it.
     */
    private LinearLayout mParentView = null;
    private LinearLayout mBlockView = null;
    private String mSnapshotName;

    public SnapshotBlock(ISaveGame.SnapshotInfo snapshot_info)
    {
      // Only for inflate function.
      LayoutInflater inflater = LayoutInflater.from(WeakActivityHolder.get());
      mParentView = (LinearLayout)mDialog.findViewById(R.id.enter_login_and_password_linear_layout);

      // Inflated without a root, so the root element's layout_ attributes are not applied, and
      // addView below gives the row the parent's default params.
      mBlockView = (LinearLayout)inflater.inflate(R.layout.snapshot_block, null);
      mBlockView.setOnClickListener(this);

      TextView desc_view = (TextView)mBlockView.findViewById(R.id.savegame_block_profile);
      desc_view.setText(snapshot_info.description);
      
      TextView timestamp_view = (TextView)mBlockView.findViewById(R.id.savegame_block_date);
      timestamp_view.setText(snapshot_info.timestamp);

      // Only the name is kept for the click; the description and timestamp live only in the views.
      mSnapshotName = snapshot_info.snapshotName;

      mParentView.addView(mBlockView);
    }

    public  void removeFromParent()
    {
      if (mParentView != null)
      {
        mParentView.removeView(mBlockView);
      }
    }

    @Override
    public void onClick(View view)
    {
      WeakActivityHolder.get().runOnRenderThread(new Runnable()
      {
        @Override
        public void run()
        {
          // The snapshot name travels in the user-name slot, with an empty password and
          // save-password off, marked by RESULT_LOAD_SNAPSHOT.
          Native.mdCloseDialogEnterLoginAndPassword(mSnapshotName, "", false, RESULT_LOAD_SNAPSHOT);
        }
      });

      // Close Login-and-password dialog.
      mDialog.dismiss();
    }

  }
  
  private class SaveSnapshotsHelpDialog extends AlertDialog
                                        implements View.OnClickListener
  {
    /**
     * resetCaptions only stores these, and they reach the views in onCreate, which Dialog runs
     * once; they must therefore be set before the first show to be seen.
     */
    private String mTitleLabel;
    private String mMessageLabel;
    
    protected SaveSnapshotsHelpDialog(Context context)
    {
      super(context);
      requestWindowFeature(Window.FEATURE_NO_TITLE); 
    }
    
    public void resetCaptions(String title, String message)
    {
       mTitleLabel = title;
       mMessageLabel =  message;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.help_dialog);
      
      TextView title_lbl = (TextView)findViewById(R.id.lbl_title);
      title_lbl.setText(mTitleLabel);
      
      TextView message_lbl = (TextView)findViewById(R.id.lbl_message);
      message_lbl.setText(mMessageLabel);
      
      Button ok_button = (Button)findViewById(R.id.btn_ok);
      ok_button.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View view)
    {
      // The OK button is the only view wired here, so any click closes the dialog.
      dismiss();
    }
  }
  
}
