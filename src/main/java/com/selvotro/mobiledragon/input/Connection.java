/*
 * Adapts the input method's InputConnection calls onto an Editor. Most text queries and edits are
 * forwarded to the matching editor ic* method, while completions, context-menu actions, private
 * commands and rich content are logged and answered with fixed results. The input method gets the
 * InputConnectionWrapper from getConnection() rather than this object. That lets closeConnection()
 * detach from the ImmUpdater and point the wrapper at a DummyConnection. A Connection can only be
 * built after checkTargetApiVersion() has set the static flag. Batch edits and the extracted-text
 * monitor token go through the inherited ImmUpdater.Listener methods.
 */
package com.selvotro.mobiledragon.input;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;
import android.view.inputmethod.InputMethodManager;

import com.selvotro.utils.LogEx;
import com.selvotro.utils.SysServiceHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class Connection
extends ImmUpdater.Listener
implements InputConnection
{
    /**
     * Shared by all instances; each constructor takes the next value as its instanceId, so ids
     * start at 1.
     */
    private static AtomicInteger instancesCount = new AtomicInteger();



    /**
     * Handed to the DummyConnection that replaces this object as the wrapper's target on close.
     */
    private final int instanceId;
    private final View view;
    private final Editor editor;
    /**
     * Given out instead of this object so its target can be swapped later, which is why it is
     * created mutable.
     */
    private final InputConnectionWrapper connectionWrapper;


    /**
     * Sets the static flag that the constructor checks. With checkVal true, the flag becomes true
     * only when the app's targetSdkVersion is 36 or lower. If reading the package info throws, the
     * message is logged and the flag keeps its previous value, which is false until first set.
     * With checkVal false the check is skipped and the flag is set to true.
     */
    public static void checkTargetApiVersion(Context context, boolean checkVal)
    {
        if (checkVal)
        {
            try
            {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), 0);

                // Only target SDK versions up to 36 are accepted.
                isTargetSdkVersionOk = appInfo.targetSdkVersion <= 36;

            }
            catch (Exception e)
            {
                LogEx.d(TAG, e.getMessage());
            }
        }
        else
        {
            isTargetSdkVersionOk = true;
        }
    }

    /**
     * Throws RuntimeException while the flag is false, so no Connection can be created until
     * checkTargetApiVersion() has passed.
     */
    private static void ensureTargetApiVersion()
    {
        if(!isTargetSdkVersionOk)
            throw new RuntimeException(
                "Target SDK version was changed or checkTargetApiVersion() call was removed! " +
                "Please, check comment around this exception to apply required fixes.");
    }

    // Set by checkTargetApiVersion(); a Connection can only be created once it is true.
    private static boolean isTargetSdkVersionOk;


    public Connection(View view, Editor editor)
    {
        super(editor);

        // The id and wrapper are set before the check, so a construction that then fails still
        // consumes an id.
        instanceId = instancesCount.incrementAndGet();
        connectionWrapper = createConnectionWrapper();

        ensureTargetApiVersion();

        dbgLog("Connection(): cid = %X; tid = %X", System.identityHashCode(this), Thread.currentThread().getId());

        this.view = view;
        this.editor = editor;

        // From here the wrapper forwards to this instance until closeConnection() replaces the
        // target.
        connectionWrapper.setTarget(this);
    }

    public InputConnection getConnection()
    {
        return connectionWrapper;
    }

    @Override
    public CharSequence getTextBeforeCursor( int n, int flg )
    {
        dbgLog("gTBC");

        return editor.icGetTextBeforeCursor( n, flg );
    }

    @Override
    public CharSequence getTextAfterCursor( int n, int flg )
    {
        dbgLog("gTAC");

        return editor.icGetTextAfterCursor( n, flg );
    }

    @Override
    public CharSequence getSelectedText( int flg )
    {
        dbgLog("gST");

        return editor.icGetSelectedText( flg );
    }

    @Override
    public int getCursorCapsMode( int reqModes )
    {
        dbgLog("gCCM");

        return editor.icGetCursorCapsMode( reqModes );
    }

    @Override
    public ExtractedText getExtractedText( ExtractedTextRequest req, int flg )
    {
        dbgLog("gET");

        // With GET_EXTRACTED_TEXT_MONITOR the request's token is stored through the inherited
        // setter; any other call resets it to null, ending monitoring.
        if((flg & InputConnection.GET_EXTRACTED_TEXT_MONITOR) != 0)
            setExtractedTextUpdateToken( req.token );
        else
            setExtractedTextUpdateToken( null );

        return editor.icGetExtractedText( req, flg );
    }

    @Override
    public boolean deleteSurroundingText( int before, int after )
    {
        dbgLog("dST");

        return editor.icDeleteSurroundingText( before, after );
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints( int before, int after )
    {
        dbgLog("dSTICP");

        return editor.icDeleteSurroundingTextInCodePoints( before, after );
    }

    @Override
    public boolean setComposingText( CharSequence txt, int nCursor )
    {
        dbgLog("sCT");

        return editor.icSetComposingText( txt, nCursor );
    }

    @Override
    public boolean setComposingRegion( int start, int end )
    {
        dbgLog("sCR");

        return editor.icSetComposingRegion( start, end );
    }

    @Override
    public boolean finishComposingText()
    {
        dbgLog("fCT");

        return editor.icFinishComposingText();
    }

    @Override
    public boolean commitText(CharSequence txt, int nCursor )
    {
        dbgLog("cT");

        return editor.icCommitText(txt, nCursor);
    }

    /**
     * Completions are only logged; success is reported without touching the text.
     */
    @Override
    public boolean commitCompletion( CompletionInfo completion )
    {
        dbgLog("?commitCompletion(\n" +
               "\tid       = %d\n" +
               "\tlabel    = <%s>\n" +
               "\tposition = %d\n" +
               "\ttext     = <%s> )",
                completion.getId(),
                completion.getLabel(),
                completion.getPosition(),
                completion.getText() );

        return true;
    }

    @Override
    public boolean commitCorrection( CorrectionInfo correction )
    {
        dbgLog("?commitCorrection(\n" +
               "\toffset = %d\n" +
               "\told    = <%s>\n" +
               "\tnew    = <%s> )",
                correction.getOffset(),
                correction.getOldText(),
                correction.getNewText() );

        // Corrections are ignored; they are reported as handled only before API 24.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    @Override
    public boolean setSelection( int start, int end )
    {
        dbgLog("sS");

        return editor.icSetSelection( start, end );
    }

    /**
     * Builds an ACTION_DOWN KeyEvent whose key code is the action code, flags it
     * FLAG_EDITOR_ACTION, and sends it through sendKeyEvent(); the result is always true.
     */
    @Override
    public boolean performEditorAction( int actionCode )
    {
        dbgLog("performEditorAction( %d )", actionCode);

        sendKeyEvent( KeyEvent.changeFlags( new KeyEvent( KeyEvent.ACTION_DOWN, actionCode ),
                KeyEvent.FLAG_EDITOR_ACTION ) );

        return true;
    }

    /**
     * Context menu actions are not handled, so false is returned.
     */
    @Override
    public boolean performContextMenuAction( int id )
    {
        dbgLog("?performContextMenuAction( %d )", id);

        return false;
    }

    @Override
    public boolean beginBatchEdit()
    {
        dbgLog("bBE");

        // Must be paired with endBatchEdit(); the inherited batch state decides what
        // endBatchEdit() reports.
        batchBegin();
        return true;
    }

    @Override
    public boolean endBatchEdit()
    {
        dbgLog("eBE");

        return batchEnd();
    }

    /**
     * From API 24 the event is dispatched through
     * InputMethodManager.dispatchKeyEventFromInputMethod for this view, and is dropped when no
     * manager is available. Earlier versions dispatch it to the root view. True is returned in
     * every case.
     */
    @Override
    public boolean sendKeyEvent( KeyEvent event )
    {
        dbgLog("sendKeyEvent()");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
        {
            View view = this.view;
            InputMethodManager imm = SysServiceHelper.getInputMethodManager(view.getContext());
            if (imm != null)
            {
                imm.dispatchKeyEventFromInputMethod(this.view, event);
            }
        }
        else
        {
            view.getRootView().dispatchKeyEvent(event);
        }

        return true;
    }

    @Override
    public boolean clearMetaKeyStates( int flg )
    {
        dbgLog("cMKS");

        return editor.icClearMetaKeyStates( flg );
    }

    /**
     * Accepted and only logged.
     */
    @Override
    public boolean reportFullscreenMode( boolean isEnabled )
    {
        dbgLog("?reportFullscreenMode( %b )", isEnabled);

        return true;
    }

    /**
     * Accepted and only logged; the bundle is not read.
     */
    @Override
    public boolean performPrivateCommand( String action, Bundle data )
    {
        dbgLog("?performPrivateCommand( <%s> )", action);

        return true;
    }

    @Override
    public boolean requestCursorUpdates(int cursorUpdateMode)
    {
        dbgLog("rCU");

        return editor.icRequestCursorUpdates(cursorUpdateMode);
    }

    /**
     * Returns null, so no specific Handler is named for calls on this connection.
     */
    @Override
    public Handler getHandler()
    {
        dbgLog("?getHandler()");

        return null;
    }

    /**
     * Detaches from the ImmUpdater and swaps the wrapper's target to a DummyConnection. Calls that
     * still arrive through the wrapper from getConnection() then no longer reach the editor.
     */
    @Override
    public void closeConnection()
    {
        dbgLog("closeConnection()");

        detachFromImmUpdater();
        connectionWrapper.setTarget(new DummyConnection(instanceId));
    }

    /**
     * Returning false tells the input method that the content was not accepted.
     */
    @Override
    public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts)
    {
        // At the moment media input is disabled

        dbgLog("?commitContent()");

        return false;
    }



    /**
     * Starts with a null target; the constructor sets it after the version check passes.
     */
    private InputConnectionWrapper createConnectionWrapper()
    {
        return new InputConnectionWrapper(null, true /* mutable */);
    }

    /**
     * Empty, so logging does nothing, though callers still build the argument array.
     */
    private void dbgLog( String fmt, Object... args )
    {
    }



    private static final String TAG = "md.input.Connection";
}
