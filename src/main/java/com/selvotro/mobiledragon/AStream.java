package com.selvotro.mobiledragon;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class AStream {

	private static final String TAG = "AStream";

	// attributes
	private InputStream mStream = null;
	private int mSize = 0;
	private int mPos = 0;
	
	/**
	 * Constructor for AStream.
	 * @param context: Context to access assets.
	 * @param uri: URI of asset to open.
	 * @throws IOException if there is a problem accessing the asset.  
	 */
	public AStream(Context context, String uri) throws IOException {
		Log.i(TAG, "AStream constructor");
		try {
			// obtain assets
			AssetManager assetManager = context.getResources().getAssets();
			// available() is taken as the whole asset size. Marking that many bytes lets seek()
			// reset to the start.
			mStream = assetManager.open(uri, AssetManager.ACCESS_BUFFER);
			mSize = mStream.available();
			mStream.mark(mSize);
			mPos = 0;
		}
		catch (IOException e) {
			Log.e(TAG, "IOException: "+ e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Close the stream.
	 */
	public void close() {
		Log.i(TAG, "AStream close");
		try {
			if (mStream != null)
				mStream.close();
		}
		catch (IOException e) {
			Log.e(TAG, "IOException: "+ e.getMessage());
		}
	}

	@Override
	public void finalize() {
		Log.i(TAG, "AStream finalize");
	}
	
	/**
	 * Get the stream size. 
	 * @return Stream size in bytes.
	 */
	public int size() {
		return mSize;
	}
	
	/**
	 * Reads the data to the given buffer.
	 * @param buf: Destination buffer.
	 * @return number of bytes read, -1 if some error occurred. 
	 */
	public int read(byte[] buf) {
		// -1 means a null buffer or an IOException, and 0 means no open stream. End of stream also
		// returns -1 without moving mPos.
		int ret = -1;
		try {
			if (buf != null) {
				ret = 0;
				if (mStream != null)
					ret = mStream.read(buf);
			}
			if (ret >= 0)
				mPos += ret;
		} 
		catch (IOException e) {
			Log.e(TAG, "IOException: "+ e.getMessage());
			ret = -1;
		}
		return ret;
	}
	
	/**
	 * Seek to the given offset.
	 * @param offset: Position to seek.
	 */
	public int seek(int offset) {
		try {
			if (mStream != null) {
				// Seeking always rewinds to the mark and skips forward. mPos records the requested
				// offset, not the count skip() returns.
				mStream.reset();
				mStream.skip(offset);
			}
			mPos = offset;
		} catch (IOException e) {
			Log.e(TAG, "Cannot seek offset=" + offset + ", IOException: "+ e.getMessage());
			return -1;
		}
		return mPos;
	}
	
	/**
	 * Returns the current position to seek.
	 * @return Current position to seek in bytes.
	 */
	public int tell() {
		return mPos;
	}
}
