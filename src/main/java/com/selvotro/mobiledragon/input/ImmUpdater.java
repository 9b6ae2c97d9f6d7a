/*
 * Producers store the newest selection and extracted text under the updater's lock, each
 * overwriting any unsent value, and updateImm takes both out and sends them to InputMethodManager.
 * Listeners register themselves in their constructor and count their own nested batch edits. A
 * flush goes ahead only when no listener has a batch open, and a listener's final batchEnd starts
 * one. The input method is called outside the lock.
 */
package com.selvotro.mobiledragon.input;

import android.view.View;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.InputMethodManager;

import com.selvotro.utils.SysServiceHelper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the selection and extracted text that the input method has still to be told of, and
 * tells it in updateImm(). While a connection listening here is inside a batch edit, the update
 * waits until the batch ends.
 */
public class ImmUpdater
{
    private final View view;
    /**
     * Copy-on-write, so updateImm can iterate while listeners attach or detach from other threads
     * without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    /**
     * Null means nothing new to send; a second set before a flush replaces the first, so only the
     * latest state reaches the input method.
     */
    private ImSelection pendingSelection;
    private ExtractedText pendingExtractedText;

    public ImmUpdater(View view)
    {
        this.view = view;
    }

    protected synchronized void setImSelection(ImSelection selection)
    {
        pendingSelection = selection;
    }

    protected synchronized void setExtractedText(ExtractedText extractedText)
    {
        pendingExtractedText = extractedText;
    }

    protected void updateImm()
    {
        final ImSelection selection;
        final ExtractedText extractedText;
        synchronized (this)
        {
            // Checked under the same lock that batchBegin and batchEnd take, so no batch can open
            // between this check and taking the values; on return the values stay pending for a
            // later batchEnd.
            for (Listener listener : listeners)
                if (listener.batchDepth > 0)
                    return;
            selection = pendingSelection;
            extractedText = pendingExtractedText;
            pendingSelection = null;
            pendingExtractedText = null;
        }
        // If the service is unavailable the values already taken out are dropped, not put back.
        InputMethodManager imm = SysServiceHelper.getInputMethodManager(view.getContext());
        if (imm == null)
            return;
        if (selection != null)
            imm.updateSelection(view, selection.start, selection.end, selection.composingStart, selection.composingEnd);
        // Extracted text goes only to listeners holding a token; with no such listener it is
        // discarded.
        if (extractedText != null)
            for (Listener listener : listeners)
                if (listener.extractedTextToken != null)
                    imm.updateExtractedText(view, listener.extractedTextToken, extractedText);
    }

    /**
     * A connection's view of the updater: its extracted-text token and its batch-edit nesting.
     */
    public static class Listener
    {
        private final ImmUpdater updater;
        /**
         * Null until a token is set; boxed so that null can mean no token.
         */
        private volatile Integer extractedTextToken;
        private volatile int batchDepth;

        public Listener(ImmUpdater updater)
        {
            this.updater = updater;
            updater.listeners.add(this);
        }

        protected void setExtractedTextUpdateToken(Integer token)
        {
            extractedTextToken = token;
        }

        protected void batchBegin()
        {
            synchronized (updater)
            {
                batchDepth++;
            }
        }

        /**
         * Returns true while a batch edit is still open after closing this one.
         */
        protected boolean batchEnd()
        {
            final boolean open;
            synchronized (updater)
            {
                // The guard keeps an unmatched end from driving the depth negative; an extra end
                // at 0 still reports closed and flushes.
                if (batchDepth > 0)
                    batchDepth--;
                open = batchDepth > 0;
            }
            // The flush runs after the lock is released, because updateImm takes the same lock and
            // then calls the input method manager.
            if (!open)
                updater.updateImm();
            return open;
        }

        protected void detachFromImmUpdater()
        {
            updater.listeners.remove(this);
            // Reset without the updater's lock; the listener has just left the list, so updateImm
            // no longer reads its depth.
            batchDepth = 0;
        }
    }
}
