package com.selvotro.warspear;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Reads from either an InputStream or a RandomAccessFile, whichever constructor was used, and the
 * other field stays null. Bytes land in one shared buffer returned by buffer(). The read position
 * is tracked here rather than asked of the source.
 */
class RStream {
  
  private static final String TAG = "RStream"; 
  // "MDPK" sign in integer form
  private static int MDPACK_SIGN = 0x4d44504b;
  // Current version of pack in short form
  private static short MDPACK_VERSION = 3;
  // Data source stream
  private InputStream mStream;
 	// Data source file
 	private RandomAccessFile mFile;
 	// Size
 	private int mSize;
 	// Position from the file which is currently being read (absolute)
 	private int mPos;
 	// Data redirect buffer
 	private byte[] mBuffer;
 	// Constructor
 	public RStream( InputStream stream )
 	{
 		Log.i( TAG, "RStream constructor" );
 		try
 		{
 		  mStream = stream;
 		  mFile = null;
 		  // How much data is in file/stream?
 		  mSize = mStream.available();
 		  // Mark the stream start so that seek() can reset back to it
 		  mStream.mark( mSize );
 		  mPos = 0;
 		  // Init buffer (must initialize before we can read bytes)
 		  mBuffer = new byte[1024];
 		}
 		catch( IOException e )
 		{
 			Log.e( TAG, "IOException: " + e.getMessage() );
 		}
 	}
  public RStream( RandomAccessFile file )
 	{
 		Log.i( TAG, "RStream constructor" );
 		try
 		{
 		  mStream = null;
 		  // The file length is narrowed to int below, since size() and all positions are ints.
 		  mFile = file;
 		  // How much data is in file/stream?
 		  mSize = (int)mFile.length();
 		  mPos = 0;
 		  // Init buffer
 		  mBuffer = new byte[1024];
 		}
 		catch( IOException e )
 		{
 			Log.e( TAG, "IOException: " + e.getMessage() );
 		}
 	}
 	// Close stream
 	public void close()
 	{
 		Log.i( TAG, "RStream close" );
 		try
 		{
 			if( mStream!=null )
 			{
 				mStream.close();
 			}
 			if( mFile!=null )
 			{
 				mFile.close();
 			}
 			// After close, buffer() returns null and read() can no longer be used.
 			mBuffer = null;
 		}
 		catch( IOException e )
 		{
 			Log.e( TAG, "IOException: " + e.getMessage() );
 		}
 	}

 	// Finalizer
 	public void finalize()
 	{
 		Log.i( TAG, "RStream finalize" );
 	}
 	// Return stream size
 	public int size()
 	{
 		return mSize;
 	}
 	// Read provided amount of byte into the buffer
 	public int read( int length )
 	{
 		int size = 0;
 		// The buffer only grows, so an array of at least length bytes is reused. An array got
 		// earlier from buffer() goes stale once it grows.
 		if ( mBuffer.length < length )
 	    mBuffer = new byte[length];

 		try
 		{
 			if( mStream!=null )
 				size = mStream.read( mBuffer, 0, length );
 			else if( mFile!=null )
 				size = mFile.read( mBuffer, 0, length );
 		}
 		catch( IOException e )
 		{
 			Log.e( TAG, "IOException: " + e.getMessage() );
 		}

 		// End of data (a negative count) and a failed read both give 0. The position moves only by
 		// the bytes actually read, which may be fewer than length.
 		if( size >= 0 )
 		{
 			mPos += size;
 		} else
 		{
 			size = 0;
 		}
 		return size;
 	}

 	// Return stream's data buffer
 	public byte[] buffer()
 	{
 		return mBuffer;
 	}
 	// Seek position
 	public int seek( int pos )
 	{
 		try
 		{
 			if( mStream!=null )
 			{
 				// reset() returns to the mark set in the constructor at the stream start, so pos
 				// is absolute.
 				mStream.reset();
 				mStream.skip( pos );
 			}
 			else if( mFile!=null )
 			{
 				mFile.seek( pos );
 			}
 			mPos = pos;
 			// 1 means success and 0 an IOException. On failure the position is left as it was.
 			return 1;
 		}
 		catch( IOException e )
 		{
 			Log.e( TAG, "Cannot seek offset=" + pos + ", IOException: " + e.getMessage() );
 		}
 		return 0;
 	}
 	// Read position
 	public int tell()
 	{
 		return mPos;
 	}
 	
 	/**
 	 * True only when external storage is mounted and the file starts with the pack signature
 	 * followed by the expected version. A missing file gives false. Other I/O errors go to the
 	 * caller after the stream is closed.
 	 */
 	public static boolean checkPakFile(String path) throws IOException
    {
      if ( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) ) {
        File file = new File(path);
        FileInputStream dis = null;
        try {
          dis = new FileInputStream(file);            
          byte[] buffer = new byte[4];
          int readLen = dis.read( buffer );
          if( readLen != buffer.length )
            return false;
          
          // ByteBuffer reads big-endian by default. The signature is compared in that order, while
          // the version alone goes through ByteSwapper.swap first.
          ByteBuffer b = ByteBuffer.wrap( buffer );
          int signature = b.getInt();
          
          if( signature != MDPACK_SIGN )
            return false;

          buffer = new byte[2];
          readLen = dis.read( buffer );
          if( readLen != buffer.length )
            return false;
          
          short version = ByteBuffer.wrap( buffer ).getShort();
          version = ByteSwapper.swap( version );
          
          if( version != MDPACK_VERSION )
            return false;          
          
        } catch ( FileNotFoundException e ) {
    			e.printStackTrace();
    			return false;
    		} finally {
    		  if( dis!=null )
            dis.close();
    		}
        return true;
      }
      return false;
    }
 }
