/*
 * Plays the game's music on its own thread until setExit is called. It pulls 16-bit mono PCM at
 * 22050 Hz from native code in tenth-second chunks and streams it to an AudioTrack. Each pass
 * pauses or resumes the track to follow the activity's pause state, and mutes output while the
 * ringer is not in normal mode. When the game is paused or no data is ready, it sleeps 50 ms
 * instead of writing.
 */
package com.selvotro.warspear;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.selvotro.mobiledragon.Native;

class MusicRunnable implements Runnable {
	
	private static final String TAG = "MusicRunnable";
	
  private static final int FREQ = 22050;
  private static final int MIN_SIZE = 8192;
  
  /**
   * Marked volatile so a setExit call from another thread is seen by the loop.
   */
  private volatile boolean _mustExit     = false;
  private MDActivity _mdActivity         = null;

  MusicRunnable(MDActivity mdActivity) {
      _mdActivity = mdActivity;
  }

  @Override
  public void run() 
  {
	Log.d(TAG, "MusicRunnable begin");
    int minSize = AudioTrack.getMinBufferSize(
      FREQ, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT
    );

    Log.i(TAG, "MusicRunnable minSize=" + minSize);
    // getMinBufferSize returns bytes; the track gets at least 8192 bytes even when the device
    // minimum is smaller.
    if (minSize < MIN_SIZE) {
      minSize = MIN_SIZE;
    }

    AudioTrack at = new AudioTrack(
       AudioManager.STREAM_MUSIC, FREQ, AudioFormat.CHANNEL_CONFIGURATION_MONO,
       AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
    // 2205 samples, which is 0.1 s of mono audio at 22050 Hz.
    short buf[] = new short [FREQ / 10];
    int state = at.getState();
	Log.i(TAG, "MusicRunnable state=" + state);

    // 0 is AudioTrack.STATE_UNINITIALIZED; such a track is released without playing.
    if (0 != state) 
    {
      boolean  bLastPause = false;
      boolean  bSilent = false;
      AudioManager audioManager = (AudioManager)_mdActivity.getSystemService(Context.AUDIO_SERVICE);

      at.play();

      while (!_mustExit) 
      {
        boolean bIsPause = _mdActivity.isPause();

        if (bLastPause) 
        {
          if (!bIsPause) 
          {
            bLastPause = bIsPause;
            at.play();
          }
        } 
        else if (bIsPause) 
        {
          bLastPause = bIsPause;
          at.pause();
        }

        if (bIsPause || 0 == Native.mdMusicRead(buf)) 
        {
          try 
          {
           Thread.sleep(50);
          }
          catch  (InterruptedException t) { 
	          Log.d(TAG, "InterruptedException: " + t.getMessage());
          }
        } 
        else 
        {
          // The ringer is checked only before a write, so a change takes effect on the next chunk,
          // and the volume is set only when the mode flips.
          boolean bNewSilent = AudioManager.RINGER_MODE_NORMAL != audioManager.getRingerMode();
        
          if (bSilent != bNewSilent) 
          {
            float volume;
            if (bNewSilent) 
            {
              volume = AudioTrack.getMinVolume();
            } 
            else 
            {
              volume = AudioTrack.getMaxVolume();
            }
            bSilent = bNewSilent;
            at.setStereoVolume(volume, volume);
          }

          // In stream mode, write blocks until the chunk is queued, which paces this loop to
          // playback speed.
          at.write(buf, 0, buf.length);
        }
      }

      at.stop();
      at.release();

      _mdActivity = null;
    }
    else
    {
      at.release();
    }
  }

  public void setExit() {
    _mustExit = true;
  }
}
