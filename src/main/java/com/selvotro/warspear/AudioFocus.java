/*
 * Listens for audio focus changes and maps them onto the native layer: every gain calls
 * Native.mdResume, and every loss, including a duckable one, calls Native.mdPause. Each call is
 * made while holding the monitor of the object returned by WeakActivityHolder.get(), and every
 * change is debug-logged first.
 */
package com.selvotro.warspear;

import android.media.AudioManager;
import android.util.Log;

import com.selvotro.mobiledragon.Native;

class AudioFocus implements AudioManager.OnAudioFocusChangeListener {
	private final static String TAG = "AudioFocus";

	public AudioFocus() {}

	@Override	
	public void onAudioFocusChange(int focusChange) {
		LogFocusChange(focusChange);
		switch (focusChange)
		{
			//focus gain, restore audio
			case AudioManager.AUDIOFOCUS_GAIN:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
				// Locking the object that WeakActivityHolder.get() returns serializes this native
				// call with any other code synchronized on that same object.
				synchronized(WeakActivityHolder.get())
				{
					Native.mdResume();
				}
				break;
			//tells us to reduce sound level
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// A duckable loss takes the same path as a full loss: mdPause is called, and no
				// volume is changed here.
				synchronized(WeakActivityHolder.get())
				{
					Native.mdPause();
				}
				break;
			//focus loss, pause game
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS:
				synchronized(WeakActivityHolder.get())
				{
					Native.mdPause();
				}
				break;
			// Other focus codes are ignored and cause no native call.
			default:
				break;
		}
		
	}

	/**
	 * Debug-logs the name of each of the six handled focus codes; any other code is not logged.
	 */
	static private void LogFocusChange(int focusChange)
	{
		switch(focusChange)
		{
			case AudioManager.AUDIOFOCUS_GAIN:
				Log.d(TAG, "AUDIOFOCUS_GAIN");
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				Log.d(TAG, "AUDIOFOCUS_LOSS");
				break;
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
				Log.d(TAG, "AUDIOFOCUS_GAIN_TRANSIENT");
				break;
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
				Log.d(TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
				break;
			default:
				break;
		}
	}
}
