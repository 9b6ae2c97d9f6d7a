/*
 * pushEvent marks activity for EventTimer and queues a Runnable on the GLSurfaceView, whose run
 * calls one static native method. Events therefore reach native code one at a time, in queue
 * order. pushKeyDownEvent maps Android key codes onto these events. Each Event subclass carries
 * the arguments for one native call.
 */
package com.selvotro.mobiledragon.input;

import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.View;

/**
 * Hands input to the engine in the order it was pushed, on the render thread (the GL view's event
 * queue). Symbol 8 is backspace; key codes 1001 and 1002 move the cursor left and right.
 */
public class InputEvents
{
    public static final int SYMBOL_BACKSPACE = 8;
    public static final int SYMBOL_ENTER = 13;
    public static final int SYMBOL_ESCAPE = 27;
    public static final int KEY_LEFT = 1001;
    public static final int KEY_RIGHT = 1002;

    private final GLSurfaceView view;

    public InputEvents(View view)
    {
        // The cast throws ClassCastException at construction if the view is not a GLSurfaceView.
        this.view = (GLSurfaceView) view;
    }

    public void pushEvent(Event event)
    {
        // Every pushed event counts as activity, which keeps the render loop from idling.
        EventTimer.update();
        view.queueEvent(event);
    }

    /**
     * Turns a key press into the engine's events. Returns false for keys the engine does not take,
     * which are then left to the default handling. Only key-downs are sent; any other action of a
     * key (its key-up) is consumed and sends nothing.
     */
    public boolean pushKeyDownEvent(int keyCode, KeyEvent event)
    {
        // Returning true here even for keys the switch ignores means their key-ups are reported as
        // handled too.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return true;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DEL:
                pushEvent(new EventSymbol(SYMBOL_BACKSPACE, 1));
                return true;
            case KeyEvent.KEYCODE_ENTER:
                pushEvent(new EventSymbol(SYMBOL_ENTER, 1));
                return true;
            // Back becomes Escape and is reported as handled.
            case KeyEvent.KEYCODE_BACK:
                pushEvent(new EventSymbol(SYMBOL_ESCAPE, 1));
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Arrows are sent as a full press, a key-down with repeat 1 followed at once by
                // its key-up, because the key-up Android delivers later is swallowed above without
                // an event.
                int key = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? KEY_LEFT : KEY_RIGHT;
                pushEvent(new EventKeyDown(key, 1));
                pushEvent(new EventKeyUp(key));
                return true;
        }
        // getUnicodeChar applies the event's meta state, so Shift with A gives 65; 0 means the key
        // has no character and the event goes back to default handling.
        int symbol = event.getUnicodeChar();
        if (symbol == 0)
            return false;
        pushEvent(new EventSymbol(symbol, 1));
        return true;
    }

    /**
     * Each event is a Runnable so it can go straight onto the GL queue; subclasses hold their
     * arguments in final fields set before queuing.
     */
    public abstract static class Event implements Runnable
    {
    }

    /** Opens (true) or closes (false) a group of events that make one edit. */
    public static class EventBatch extends Event
    {
        private final boolean begin;

        public EventBatch(boolean begin)
        {
            this.begin = begin;
        }

        @Override
        public void run()
        {
            NativeOnBatch(begin);
        }
    }

    public static class EventSymbol extends Event
    {
        private final int symbol;
        /**
         * How many times the symbol is applied; every push in this class uses 1.
         */
        private final int count;

        public EventSymbol(int symbol, int count)
        {
            this.symbol = symbol;
            this.count = count;
        }

        @Override
        public void run()
        {
            NativeOnSymbol(symbol, count);
        }
    }

    public static class EventSymbols extends Event
    {
        /**
         * A whole string goes to native code in one call, unlike EventSymbol's single code.
         */
        private final String symbols;

        public EventSymbols(String symbols)
        {
            this.symbols = symbols;
        }

        @Override
        public void run()
        {
            NativeOnSymbols(symbols);
        }
    }

    public static class EventKeyDown extends Event
    {
        private final int key;
        /**
         * Passed straight to native code; the arrow keys send 1.
         */
        private final int repeat;

        public EventKeyDown(int key, int repeat)
        {
            this.key = key;
            this.repeat = repeat;
        }

        @Override
        public void run()
        {
            NativeOnKeyDown(key, repeat);
        }
    }

    public static class EventKeyUp extends Event
    {
        private final int key;

        public EventKeyUp(int key)
        {
            this.key = key;
        }

        @Override
        public void run()
        {
            NativeOnKeyUp(key);
        }
    }

    /**
     * Implemented in the native library; only Event.run calls them, so they run on the GL thread.
     */
    private static native void NativeOnBatch(boolean begin);
    private static native void NativeOnSymbol(int symbol, int count);
    private static native void NativeOnSymbols(String symbols);
    private static native void NativeOnKeyDown(int key, int repeat);
    private static native void NativeOnKeyUp(int key);
}
