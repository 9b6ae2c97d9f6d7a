/*
 * Keeps a local Editable copy of a game's single-line text field, answers an input method's text
 * and cursor queries from it, and turns each edit into a series of input events for the native
 * editor. Most entry points wrap their work in beginBatchEdit/endBatchEdit on a reentrant lock and
 * only set the textChanged/selectionChanged flags. The outermost endBatchEdit reads those flags,
 * refreshes the input method's selection and extracted text, and sends the native editor the
 * difference against the last known native value. Each value pushed that way is queued so that its
 * echo through setText is recognised and skipped. While editing is suppressed, the text is left
 * untouched and only the last entered symbol is tracked, reported to the input method and sent to
 * the native side.
 */
package com.selvotro.mobiledragon.input;

import android.text.Editable;
import android.text.InputType;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.MetaKeyKeyListener;
import android.view.View;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.selvotro.utils.ErrorReporter;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class Editor extends ImmUpdater {

    /**
     * A single marker span whose range is the composing region; getSpanStart/getSpanEnd on it
     * return -1 when there is no composing text.
     */
    private static final Object COMPOSING_SPAN = new ComposingSpan();
    /**
     * Flags passed each time COMPOSING_SPAN is attached in setComposingSpans.
     */
    private static final int COMPOSING_SPAN_FLAGS = 0x121;

    private final Editable text;
    private final InputEvents inputEvents;
    /**
     * Sentinel returned by findIndexBackward/findIndexForward for an out-of-range start or a
     * broken surrogate pair, and used as the partial offsets of published extracted text.
     */
    private static int INVALID_INDEX = -1;

    /**
     * Last character entered while editing is suppressed; '\b' records a deletion.
     */
    private char lastSymbol = ' ';
    /**
     * Set by edits and cleared only by the outermost endBatchEdit, which then publishes the state.
     */
    private boolean textChanged = false;
    /**
     * When set at the outermost endBatchEdit, updateImmData also sends the selection to the input
     * method.
     */
    private boolean selectionChanged = false;
    /**
     * The lock's hold count gives the nesting depth of batch edits.
     */
    private final ReentrantLock batchEdit = new ReentrantLock();

    private boolean suppressEditing = false;
    /**
     * Makes the next updateNativeEditor in suppressed mode return without pushing lastSymbol, for
     * symbols that were taken from text the native side already has.
     */
    private boolean skipPushLastSymbol = false;

    /**
     * Last text and cursor believed to be in the native editor; updateNativeEditor diffs the
     * current text against it.
     */
    private NativeEditorValue nativeValue = new NativeEditorValue("", 0);
    /**
     * Values already sent to the native editor whose echo through setText is expected, oldest
     * first: add appends and pop takes the head.
     */
    private final LinkedList<NativeEditorValue> suppressedNativeUpdates =
        new LinkedList<NativeEditorValue>();



    /**
     * Starts empty with the cursor at 0, matching the initial nativeValue, so the first publish
     * diffs against an empty text.
     */
    public Editor(View view, InputEvents events) {
        super( view );
        
        inputEvents = events;
        text = Editable.Factory.getInstance().newEditable("");
        Selection.setSelection(text, 0);
    }

    /**
     * Selection start is -1 when the text has no selection, which this clamps to 0.
     */
    public int getCursorPos() {
        beginBatchEdit();
        final int pos = Selection.getSelectionStart(text);
        endBatchEdit();
        return Math.max(0, pos);
    }

    /**
     * Applies the game's text and cursor unless it is the echo of a value this editor sent.
     * Example: after updateNativeEditor queues <ab>/2, setText("ab", 2) pops and matches it, so
     * nothing is replaced; a setText("x", 1) instead clears the whole queue and replaces the text.
     */
    public void setText(String gameText, int gameSelection) {
        dbgLog("+setText( <%s>, %d )", gameText, gameSelection);

        beginBatchEdit();
        NativeEditorValue nev = new NativeEditorValue(gameText, gameSelection);

        if (! suppressedNativeUpdates.isEmpty()) {
            NativeEditorValue e = suppressedNativeUpdates.pop();
            if (e.isEqual(nev)) {
                dbgLog(" setText(): match, suppressed");
                nev = null;
            } else {
                dbgLog(" setText(): not match, clearing");
                suppressedNativeUpdates.clear();
            }
        }

        if (nev != null) {
            nativeValue = nev;

            // Compared before the text is cleared so that re-applying identical text does not mark
            // it as changed.
            textChanged = textChanged || text.toString().compareTo(gameText) != 0;
            text.clear();
            // Clearing spans also drops the selection and the composing span, so replaceCursor
            // below sets the cursor again.
            text.clearSpans();
            text.append(gameText);
            replaceCursor(gameSelection);
        }

        // In suppressed mode the last character of the game's text becomes lastSymbol;
        // skipPushLastSymbol keeps that symbol from being sent back to the native side it came
        // from.
        if (suppressEditing && (textChanged || selectionChanged)) {
            setLastSymbolFromText(gameText);
            skipPushLastSymbol = suppressEditing;
        }
        endBatchEdit();
        dbgLog("-setText( <%s>, %d )", gameText, gameSelection);
    }

    /**
     * Restores the constructor's state inside a batch; the flags are reset before endBatchEdit, so
     * only updateImm runs and no native events are sent.
     */
    public void cleanup() {
        dbgLog("cleanup()");
        beginBatchEdit();

        text.clear();
        text.clearSpans();
        Selection.setSelection(text, 0);
        lastSymbol = ' ';
        textChanged = false;
        selectionChanged = false;
        suppressEditing = false;
        skipPushLastSymbol = false;
            
        nativeValue = new NativeEditorValue("", 0);
        suppressedNativeUpdates.clear();

        endBatchEdit();
    }

    /**
     * Repeating the current mode does nothing. A real switch takes lastSymbol from the current
     * text and sets both flags, so the outermost endBatchEdit republishes; when enabling, the skip
     * flag stops that symbol from being pushed to the native editor.
     */
    public void suppressEditing(boolean enabled) {
        dbgLog("suppressEditing( %s )",
            enabled ?
            "true" :
            "false");
        beginBatchEdit();

        if (suppressEditing == enabled) {
            endBatchEdit();
            return;
        }

        suppressEditing = enabled;
        setLastSymbolFromText(text);
        skipPushLastSymbol = suppressEditing;
        endBatchEdit();
    }

    /**
     * textChanged is set only when the replaced content differs, and selectionChanged when the
     * length differs, since the cursor may shift. If the replace leaves the text without a
     * selection, the cursor is put after the inserted text.
     */
    private void replaceText(int start, int end, CharSequence tb) {
        String replaceable = TextUtils.substring(text, start, end);
        textChanged = textChanged || !replaceable.contentEquals(tb);

        text.replace(start, end, tb);

        if (Selection.getSelectionStart(text) == -1) {
            replaceCursor(start + tb.length());
        }

        if (replaceable.length() != tb.length()) {
            selectionChanged = true;
        }
    }

    /**
     * Clamps into [0, length]: with length 4, position 10 gives 4 and -2 gives 0.
     */
    private void replaceCursor(int position) {
        position = Math.min(Math.max(position, 0), text.length());
        selectionChanged = selectionChanged
            || Selection.getSelectionStart(text) != position;

        Selection.setSelection(text, position);
    }

    /**
     * A recorded deletion ('\b') is reported to the input method as a space.
     */
    private CharSequence getLastSymbol() {
        char last = lastSymbol;
        if (last == '\b') {
            last = ' ';
        }
        return String.valueOf(last);
    }

    /**
     * Empty input gives a space. Both flags are always set, so the batch publishes even when the
     * symbol is unchanged.
     */
    private void setLastSymbolFromText(CharSequence charSeq) {
        if (charSeq.length() > 0) {
            lastSymbol = charSeq.charAt( charSeq.length() - 1 );
        }
        else {
            lastSymbol = ' ';
        }
        textChanged = true;
        selectionChanged = true;
    }

    /**
     * Removes COMPOSING_SPAN and any other span with the SPAN_COMPOSING flag, walking the array
     * backwards.
     */
    private void removeComposingSpans() {
        text.removeSpan(COMPOSING_SPAN);

        Object[] sps = text.getSpans(0, text.length(), Object.class);
        if (sps == null)
            return;

        for (int i = sps.length - 1; i >= 0; i--) {
            Object sp = sps[i];
            
            int flags = text.getSpanFlags(sp);
            if ((flags & Spanned.SPAN_COMPOSING) != 0) {
                text.removeSpan(sp);
            }
        }
    }

    /**
     * Other non-selection spans in the range are made composing and exclusive-exclusive, keeping
     * their other flag bits, unless they already are; empty ones are removed instead. A previous
     * COMPOSING_SPAN in the range is removed before it is attached over [start, end].
     */
    private void setComposingSpans(int start, int end) {
        Object[] spans = text.getSpans(start, end, Object.class);
        if (spans != null) {
            for (int i = spans.length - 1; i >= 0; i--) {
                Object o = spans[i];
                if (o == COMPOSING_SPAN) {
                    text.removeSpan(o);
                } else if (o != Selection.SELECTION_START
                           && o != Selection.SELECTION_END) {
                    int fl = text.getSpanFlags(o);
                    if ((fl & (Spanned.SPAN_COMPOSING | Spanned.SPAN_POINT_MARK_MASK))
                        != (Spanned.SPAN_COMPOSING | Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)) {
                        int st = text.getSpanStart(o);
                        int en = text.getSpanEnd(o);
                        if (st == en) {
                            text.removeSpan(o);
                        } else {
                            fl = (fl & ~Spanned.SPAN_POINT_MARK_MASK)
                                | (Spanned.SPAN_COMPOSING | Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            text.setSpan(o, st, en, fl);
                        }
                    }
                }
            }
        }
        text.setSpan(COMPOSING_SPAN, start, end, COMPOSING_SPAN_FLAGS);
    }

    /**
     * In suppressed mode the input method sees the one-character last symbol with the cursor after
     * it and no composing region. Otherwise selection and composing bounds are put in ascending
     * order. Extracted text is always sent; the selection only when sendSelection is true.
     */
    private void updateImmData(boolean sendSelection) {
        ImSelection selection = new ImSelection();

        if (suppressEditing) {
            selection.start = 1;
            selection.end = 1;

            selection.composingStart = -1;
            selection.composingEnd = -1;
        } else {
            selection.start = Selection.getSelectionStart(text);
            selection.end = Selection.getSelectionEnd(text);

            if (selection.start > selection.end) {
                int temp = selection.start;
                selection.start = selection.end;
                selection.end = temp;
            }

            selection.composingStart = text.getSpanStart(COMPOSING_SPAN);
            selection.composingEnd = text.getSpanEnd(COMPOSING_SPAN);

            if (selection.composingStart > selection.composingEnd) {
                int temp = selection.composingStart;
                selection.composingStart = selection.composingEnd;
                selection.composingEnd = temp;
            }
        }

        if (sendSelection) {
            setImSelection(selection);
        }

        CharSequence value = suppressEditing ? getLastSymbol() : text;

        ExtractedText extractedText = new ExtractedText();
        extractedText.flags = ExtractedText.FLAG_SINGLE_LINE;
        extractedText.startOffset = 0;
        extractedText.partialStartOffset = INVALID_INDEX;
        extractedText.partialEndOffset = INVALID_INDEX;
        extractedText.selectionStart = selection.start;
        extractedText.selectionEnd = selection.end;
        extractedText.text = value;
        setExtractedText(extractedText);
    }

    /**
     * Blocks until this thread holds the lock; nested calls on the same thread just raise the hold
     * count.
     */
    private boolean beginBatchEdit() {
        final long tid = Thread.currentThread().getId();
        dbgLog("+beginBatchEdit(): tid = %X", tid);
        batchEdit.lock();
        dbgLog("-beginBatchEdit(): tid = %X", tid);
        return true;
    }

    /**
     * A hold count of 0 means no matching beginBatchEdit, which is reported and otherwise ignored.
     * Only the outermost call (hold count 1) publishes, clearing the flags first. IMM data and
     * native events are built while still locked, and updateImm runs after unlocking. Returns
     * whether this call closed the batch.
     */
    private boolean endBatchEdit() {
        final long tid = Thread.currentThread().getId();
        dbgLog("+endBatchEdit(): tid = %X", tid);
        int holdCount = batchEdit.getHoldCount();

        if (holdCount == 0) {
            ErrorReporter.report(("Already closed"));
            dbgLog("-endBatchEdit(): already closed");
            return true;
        }

        final boolean closed = holdCount == 1;
        if (closed && (selectionChanged || textChanged)) {
            boolean sendSelection = selectionChanged;
            selectionChanged = false;
            textChanged = false;

            updateImmData(sendSelection);
            updateNativeEditor();
        }

        batchEdit.unlock();
        if (closed) {
            updateImm();
        }

        dbgLog("-endBatchEdit(): tid = %X", tid);
        return closed;
    }

    /**
     * Example: text <hello> with the cursor at 3 and chars 5 clamps chars to 3 and returns <hel>.
     * With GET_TEXT_WITH_STYLES the subsequence keeps spans; otherwise a plain String is returned.
     */
    CharSequence icGetTextBeforeCursor(int chars, int flags) {
        beginBatchEdit();
        if (suppressEditing) {
            endBatchEdit();
            return "";
        }

        int a = Selection.getSelectionStart(text);
        chars = Math.min(chars, a);
        a -= chars;

        CharSequence subtext = (flags & InputConnection.GET_TEXT_WITH_STYLES) != 0
            ? text.subSequence(a, a + chars)
            : TextUtils.substring(text, a, a + chars);
        
        endBatchEdit();
        dbgLog("icGetTextBeforeCursor( %d, 0x%X ) -> <%s>",
            chars, flags, subtext.toString());
        return subtext;
    }

    /**
     * Example: text <hello> with the cursor at 3 and chars 5 gives min(5, 2) = 2 and returns <lo>.
     */
    CharSequence icGetTextAfterCursor(int chars, int flags) {
        beginBatchEdit();
        if (suppressEditing) {
            endBatchEdit();
            return "";
        }

        int a = Selection.getSelectionStart(text);

        chars = Math.min(chars, text.length() - a);

        CharSequence subtext = (flags & InputConnection.GET_TEXT_WITH_STYLES) != 0
            ? text.subSequence(a, a + chars)
            : TextUtils.substring(text, a, a + chars);
        
        endBatchEdit();
        dbgLog("icGetTextAfterCursor( %d, 0x%X ) -> <%s>",
            chars, flags, subtext.toString());
        return subtext;
    }

    /**
     * Always returns null, without taking the lock.
     */
    CharSequence icGetSelectedText(int flags) {
        dbgLog("[NI]icGetSelectedText(%d)", flags);
        return null;
    }

    /**
     * Caps mode is computed at the cursor; suppressed mode returns TYPE_NULL.
     */
    int icGetCursorCapsMode(int reqModes) {
        beginBatchEdit();
        if (suppressEditing) {
            endBatchEdit();
            return InputType.TYPE_NULL;
        }

        int off = Selection.getSelectionStart(text);

        final int result = TextUtils.getCapsMode(text, off, reqModes);

        endBatchEdit();
        dbgLog("icGetCursorCapsMode( 0x%X ) -> 0x%X",
            reqModes,
            result);
        return result;
    }

    /**
     * Returns at most the last hintMaxChars characters, with the cursor relative to startOffset.
     * Example: length 10, hintMaxChars 4 and cursor 8 give startOffset 6 and selectionStart 2. The
     * selection is always collapsed, and styles follow request.flags rather than the flags
     * argument.
     */
    ExtractedText icGetExtractedText(ExtractedTextRequest request, int flags) {
        beginBatchEdit();

        ExtractedText et = new ExtractedText();
        et.flags = 1;
        et.startOffset = 0;

        if (suppressEditing) {
            et.partialStartOffset = -1;
            et.partialEndOffset = -1;
            et.selectionStart = 1;
            et.selectionEnd = 1;

            et.text = getLastSymbol();
        } else {
            if (request.hintMaxChars > 0) {
                et.startOffset = Math.max(0, text.length() - request.hintMaxChars);
            }

            // -1: the text below is the whole (tail) text, not a change of one part of it.
            et.partialStartOffset = -1;
            et.partialEndOffset = -1;
            et.selectionStart = Selection.getSelectionStart(text) - et.startOffset;
            et.selectionEnd = et.selectionStart;

            if ((request.flags & InputConnection.GET_TEXT_WITH_STYLES) != 0)
                et.text = text.subSequence(et.startOffset, text.length());
            else
                et.text = TextUtils.substring(text, et.startOffset, text.length());
        }

        endBatchEdit();
        dbgLog("icGetExtractedText(\n"
            +"\treq.flags = 0x%X\n"
            +"\treq.chars = %d\n"
            +"\treq.lines = %d\n"
            +"\treq.token = %d\n"
            +"\tflags     = 0x%X ) -> <%s>",
            request.flags,
            request.hintMaxChars,
            request.hintMaxLines,
            request.token,
            flags,
            et.text);
        return et;
    }

    /**
     * Deletes around the range that covers both the cursor and any composing region. Example:
     * <abcdef>, cursor 4, left 2, right 1 removes [2,4) to give <abef>, moves selEnd to 2, then
     * removes [2,3) to give <abf>. In suppressed mode a deletion is recorded as '\b'.
     */
    boolean icDeleteSurroundingText(int left, int right) {
        dbgLog("icDeleteSurroundingText( %d, %d )", left, right);

        if (left == 0 && right == 0)
            return true;

        beginBatchEdit();

        if (suppressEditing) {
            setLastSymbolFromText("\b");
            endBatchEdit();
            return true;
        }

        int selStart = Selection.getSelectionStart(text);
        int selEnd = selStart;
        int composingStart = text.getSpanStart(COMPOSING_SPAN);
        int composingEnd = text.getSpanEnd(COMPOSING_SPAN);

        if (composingStart > composingEnd) {
            int temp = composingStart;
            composingStart = composingEnd;
            composingEnd = temp;
        }

        if (composingStart != -1 && composingEnd != -1) {
            selStart = Math.min(composingStart, selStart);
            selEnd = Math.max(composingEnd, selEnd);
        }

        if (left > 0) {
            int st = Math.max(0, selStart - left);
            replaceText(st, selStart, "");
            // The text before selEnd shrank by selStart - st, so selEnd moves left by that much.
            selEnd -= selStart - st;
        }

        if (right > 0) {
            int en = Math.min(text.length(), selEnd + right);
            replaceText(selEnd, en, "");
        }

        if (left == 0 && right == 0) {
            if (selStart != selEnd) {
                replaceText(selStart, selEnd, "");
            } else if (selStart > 0) {
                replaceText(selStart - 1, selEnd, "");
            }
        }
        
        endBatchEdit();
        return true;
    }

    /**
     * Same deletion as icDeleteSurroundingText, but left and right count code points, so a
     * surrogate pair counts as one. An unknown position or a broken pair leaves the text unchanged
     * and still returns true.
     */
    boolean icDeleteSurroundingTextInCodePoints(int left, int right) {
        dbgLog("icDeleteSurroundingTextInCodePoints( %d, %d )",
            left, right);
        beginBatchEdit();

        if (suppressEditing) {
            setLastSymbolFromText("\b");
            endBatchEdit();
            return true;
        }

        int selStart = Selection.getSelectionStart(text);
        int selEnd = selStart;
        int composingStart = text.getSpanStart(COMPOSING_SPAN);
        int composingEnd = text.getSpanEnd(COMPOSING_SPAN);

        if (composingStart > composingEnd) {
            int temp = composingStart;
            composingStart = composingEnd;
            composingEnd = temp;
        }

        if (composingStart != -1 && composingEnd != -1) {
            selStart = Math.min(composingStart, selStart);
            selEnd = Math.max(composingEnd, selEnd);
        }

        if (selStart < 0 || selEnd < 0) { // unknown position
            endBatchEdit();
            return true;
        }

        // Example: <a> + a surrogate pair + <b>, selStart 3, left 1: index 2 is the low half,
        // index 1 the high half, so left becomes 1 and [1,3) is removed.
        left = findIndexBackward(text, selStart, Math.max(left, 0));
        if (left == INVALID_INDEX) {
            endBatchEdit();
            return true;
        }

        right = findIndexForward(text, selEnd, Math.max(right, 0));
        if (right == INVALID_INDEX) {
            endBatchEdit();
            return true;
        }

        int lenLeft = selStart - left;
        int lenRight = right - selEnd;

        if (lenLeft > 0) {
            replaceText(left, selStart, "");
        }

        if (lenRight > 0) {
            // The left deletion already ran, so the right range is shifted left by lenLeft.
            replaceText(selEnd - lenLeft, right - lenLeft, "");
        }
        
        endBatchEdit();
        return true;
    }

    /**
     * Replaces the composing region, or inserts at the cursor when there is none, and marks the
     * inserted text as composing. A positive newCursorPosition counts from the end minus one,
     * otherwise from the start. Example: start 2, <ab>, end 4: 1 gives 4, 0 gives 2, -1 gives 1.
     */
    boolean icSetComposingText(CharSequence tb, int newCursorPosition) {
        dbgLog("icSetComposingText( <%s>, %d )", tb.toString(), newCursorPosition);
        beginBatchEdit();

        if (suppressEditing) {
            setLastSymbolFromText(tb);
            endBatchEdit();
            return true;
        }

        int start = text.getSpanStart(COMPOSING_SPAN);
        int end = text.getSpanEnd(COMPOSING_SPAN);
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }

        if (start != -1 && end != -1) {
            removeComposingSpans();
        } else {
            start = Selection.getSelectionStart(text);
            end = start;
        }

        replaceText(start, end, tb);
        CharSequence insertedText = tb;
        end = start + insertedText.length();
        setComposingSpans(start, end);

        start = newCursorPosition > 0
            ? end + newCursorPosition - 1
            : start + newCursorPosition;
        start = Math.max(start, 0);
        start = Math.min(start, text.length());
        replaceCursor(start);

        endBatchEdit();
        return true;
    }

    /**
     * Bounds are ordered and clamped to [0, length] before marking; equal bounds give an empty
     * composing span.
     */
    boolean icSetComposingRegion(int a, int b) {
        dbgLog("icSetComposingRegion( %d, %d )", a, b);
        beginBatchEdit();

        if (suppressEditing) {
            endBatchEdit();
            return true;
        }

        removeComposingSpans();
        if (a > b) {
            int temp = a;
            a = b;
            b = temp;
        }
        final int textLength = text.length();
        a = Math.max(a, 0);
        b = Math.max(b, 0);
        a = Math.min(a, textLength);
        b = Math.min(b, textLength);
        setComposingSpans(a, b);
        endBatchEdit();
        return true;
    }

    /**
     * Keeps the composed text and drops only the composing marks.
     */
    boolean icFinishComposingText() {
        dbgLog("icFinishComposingText()");
        beginBatchEdit();

        if (suppressEditing) {
            endBatchEdit();
            return true;
        }

        removeComposingSpans();
        endBatchEdit();
        return true;
    }

    /**
     * Replaces the composing region, or inserts at the cursor when there is none or the text is a
     * single space; in that case the composing text stays as committed and the space goes at the
     * cursor. The cursor rule matches icSetComposingText: start 2, <hi>, 1 gives 4.
     */
    boolean icCommitText(CharSequence tb, int newCursorPosition) {
        dbgLog("icCommitText( <%s>, %d )", tb.toString(), newCursorPosition);
        beginBatchEdit();

        if (suppressEditing) {
            setLastSymbolFromText(tb);
            endBatchEdit();
            return true;
        }

        int start = text.getSpanStart(COMPOSING_SPAN);
        int end = text.getSpanEnd(COMPOSING_SPAN);

        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }

        removeComposingSpans();
        if (start == -1 || end == -1 || " ".contentEquals(tb)) {
            start = Selection.getSelectionStart(text);
            end = start;
        }

        replaceText(start, end, tb);

        final CharSequence insertedText = tb;
        end = start + insertedText.length();

        start = newCursorPosition > 0
            ? end + newCursorPosition - 1
            : start + newCursorPosition;

        final int len = text.length();
        start = Math.max(start, 0);
        start = Math.min(start, len);
        replaceCursor(start);
        endBatchEdit();
        return true;
    }

    /**
     * Only a collapsed selection is accepted; a range returns false without taking the lock.
     */
    boolean icSetSelection(int a, int b) {
        dbgLog("icSetSelection( %d, %d )", a, b);
        if (a != b) {
            return false;
        }

        beginBatchEdit();

        if (suppressEditing) {
            endBatchEdit();
            return true;
        }

        replaceCursor(b);
        endBatchEdit();
        return true;
    }

    boolean icClearMetaKeyStates(int states) {
        dbgLog("icClearMetaKeyStates( 0x%X )", states);
        beginBatchEdit();
        if (suppressEditing) {
            endBatchEdit();
            return true;
        }

        MetaKeyKeyListener.clearMetaKeyState(text, states);
        endBatchEdit();
        return true;
    }

    /**
     * Always returns false, without taking the lock.
     */
    boolean icRequestCursorUpdates(int cursorUpdateMode) {
        dbgLog("[NI]icRequestCursorUpdates( 0x%X )", cursorUpdateMode);
        return false;
    }

    /**
     * Steps back numChars code points from `from`, treating a low-high surrogate pair as one.
     * Reaching the start without a pending half returns 0: <ab> from 2 with numChars 5 gives 0. A
     * bad start, a negative count or an unpaired surrogate gives INVALID_INDEX.
     */
    private static int findIndexBackward(CharSequence cs, int from, int numChars) {
        int currentIndex = from;
        boolean waitingHighSurrogate = false;
        int length = cs.length();

        if (currentIndex < 0 || length < currentIndex) {
            return INVALID_INDEX; // The starting point is out of range.
        }

        if (numChars < 0) {
            return INVALID_INDEX;
        }

        while (numChars > 0) {
            --currentIndex;

            if (currentIndex < 0) {
                if (waitingHighSurrogate) {
                    return INVALID_INDEX;
                }
                return 0;
            }

            char c = cs.charAt(currentIndex);

            if (waitingHighSurrogate) {
                if (!Character.isHighSurrogate(c)) {
                    return INVALID_INDEX; // An unpaired low surrogate is found.
                }
                waitingHighSurrogate = false;
                --numChars;
                continue;
            }

            if (!Character.isSurrogate(c)) {
                --numChars;
                continue;
            }

            if (Character.isHighSurrogate(c)) {
                return INVALID_INDEX; // An unpaired high surrogate is found.
            }
            waitingHighSurrogate = true;
        }

        return currentIndex;
    }

    /**
     * Forward counterpart of findIndexBackward: a high surrogate must be followed by a low one,
     * and reaching the end cleanly returns length.
     */
    private static int findIndexForward(CharSequence cs, int from, int numChars) {
        int currentIndex = from;
        boolean waitingLowSurrogate = false;
        int length = cs.length();

        if (currentIndex < 0 || length < currentIndex) {
            return INVALID_INDEX; // The starting point is out of range.
        }

        if (numChars < 0) {
            return INVALID_INDEX;
        }

        while (numChars > 0) {
            if (currentIndex >= length) {
                if (waitingLowSurrogate) {
                    return INVALID_INDEX; // A surrogate pair is incomplete.
                }
                return length;
            }

            char c = cs.charAt(currentIndex);

            if (waitingLowSurrogate) {
                if (!Character.isLowSurrogate(c)) {
                    return INVALID_INDEX; // An unpaired high surrogate is found.
                }
                --numChars;
                ++currentIndex;
                waitingLowSurrogate = false;
                continue;
            }

            if (!Character.isSurrogate(c)) {
                --numChars;
                ++currentIndex;
                continue;
            }

            if (Character.isLowSurrogate(c)) {
                return INVALID_INDEX; // An unpaired low surrogate is found.
            }

            ++currentIndex;
            waitingLowSurrogate = true;
        }

        return currentIndex;
    }

    /**
     * In suppressed mode this sends lastSymbol unless the skip flag is set, which it clears.
     * Otherwise the current text and cursor are diffed against nativeValue, and the new value is
     * queued for echo detection. A cursor-only change becomes a cursor move; other changes become
     * a replace made around the changed middle.
     */
    private void updateNativeEditor() {
        if (suppressEditing) {
            if (skipPushLastSymbol) {
                skipPushLastSymbol = false;
                return;
            }

            nativeEditorPushLastSymbol();
            return;
        }

        NativeEditorValue nevOld = nativeValue;
        nativeValue = new NativeEditorValue(text.toString(), Selection.getSelectionStart(text));
        
        if (nevOld.isEqual(nativeValue))
            return;

        dbgLog("+updateNativeEditor( <%s>[%d], <%s>[%d] )",
            nevOld.text, nevOld.cursorPos,
            nativeValue.text, nativeValue.cursorPos);

        suppressedNativeUpdates.add(nativeValue);

        
        final String oldText = nevOld.text;
        final String newText = nativeValue.text;
        final int oldSize = oldText.length();
        final int newSize = newText.length();
        final int textSize = Math.min(oldSize, newSize);

        int left;
        int rightOld, rightNew;

        // length of the common prefix
        for (left = 0; left < textSize; left++) {
            if (oldText.charAt(left) != newText.charAt(left))
                break;
        }

        // start of the common suffix in both texts, not overlapping the prefix
        rightOld = rightNew = 0;
        // Trims a common suffix without overlapping the prefix. Example: old <abcd>, new <abXd>,
        // left 2: at i=0 'd' matches; at i=1 'c' differs from 'X', so rightOld = rightNew = 3,
        // giving delete 1 and insert <X>.
        for (int i = 0; i <= textSize; i++) {
            rightOld = oldSize - i;
            rightNew = newSize - i;
            if (rightOld == left || rightNew == left
                || oldText.charAt(rightOld - 1) != newText.charAt(rightNew - 1)) {
                break;
            }
        }

        // When one text is empty, the changed region covers the whole of each non-empty text.
        if (textSize == 0) {
            rightOld = oldSize <= 0
                ? rightOld
                : oldSize;
            rightNew = newSize <= 0
                ? rightNew
                : newSize;
        }

        final int delCount = left < rightOld
            ? rightOld - left
            : 0;
        final int insCount = left < rightNew
            ? rightNew - left
            : 0;
        final String insStr = newText.substring(left, rightNew);

        if (delCount == 0 && insCount == 0) {
            nativeEditorCursorMove(nevOld.cursorPos, nativeValue.cursorPos);
        } else {
            // The cursor is first moved from the old cursor to the end of the removed range and,
            // after the edit, from the end of the inserted text to the new cursor. Example: old
            // cursor 4, rightOld 3 gives -1; new cursor 3, rightNew 3 gives 0.
            final int curLeft = rightOld - nevOld.cursorPos;
            final int curRight = nativeValue.cursorPos - rightNew;

            // A single char deleted right before a cursor that stays there is sent without any
            // cursor moves.
            if ( delCount == 1 && insStr.length() == 0 && curLeft == 0 && curRight == 0) {
                nativeEditorTextReplace(0, delCount, insStr, 0);
            } else {
                nativeEditorTextReplace(curLeft, delCount, insStr, curRight);
            }
        }

        dbgLog("-updateNativeEditor()");
    }

    /**
     * Sends the moves and edits between batch start and end events, in this order: move, delete,
     * insert, move; each move is relative to the current native cursor.
     */
    private void nativeEditorTextReplace(
        int left,
        int delCount,
        String insStr,
        int right
    ) {
        inputEvents.pushEvent(new InputEvents.EventBatch(true));

        if (left != 0)
            nativeEditorCursorMove(0, left);

        if (delCount != 0)
            inputEvents.pushEvent(new InputEvents.EventSymbol(8, delCount));

        if (insStr.length() > 0)
            inputEvents.pushEvent(new InputEvents.EventSymbols(insStr));
        
        if (right != 0)
            nativeEditorCursorMove(0, right);

        inputEvents.pushEvent(new InputEvents.EventBatch(false));
    }

    /**
     * One key-down with Math.abs(diff) as its count and one key-up; diff -3 gives direction 1001
     * with count 3.
     */
    private void nativeEditorCursorMove(int posOld, int posNew) {
        if (posOld == posNew)
            return;

        final int diff = posNew - posOld;
        final int direction = diff > 0
            ? 1002 /* right */
            : 1001; /* left */

        inputEvents.pushEvent(new InputEvents.EventKeyDown(direction, Math.abs(diff)));
        inputEvents.pushEvent(new InputEvents.EventKeyUp(direction));
    }

    /**
     * Sends the raw lastSymbol, so '\b' is not turned into a space here, unlike getLastSymbol.
     */
    private void nativeEditorPushLastSymbol() {
        inputEvents.pushEvent(new InputEvents.EventSymbol(lastSymbol, 1));
    }

    /**
     * Snapshot of the native editor's text and cursor; isEqual requires both to match.
     */
    private final class NativeEditorValue {

        final String text;
        final int cursorPos;

        NativeEditorValue(String uText, int uCursorPos) {
            text = uText;
            cursorPos = uCursorPos;
        }

        boolean isEqual(NativeEditorValue nev) {
            return text.compareTo(nev.text) == 0
                && cursorPos == nev.cursorPos;
        }
    }

    /**
     * Marker type for COMPOSING_SPAN; as a NoCopySpan it is not carried into copies of the text.
     */
    private static class ComposingSpan implements NoCopySpan {}

    /**
     * Has an empty body, so nothing is logged, although callers still evaluate the arguments they
     * pass.
     */
    private void dbgLog(String pattern, Object... args) {
    }

}
