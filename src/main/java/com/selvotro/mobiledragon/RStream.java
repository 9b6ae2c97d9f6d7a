package com.selvotro.mobiledragon;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Wraps either a RandomAccessFile or an InputStream; only one of them is set, depending on the
 * constructor. read() fills a reusable buffer that buffer() exposes.
 */
public class RStream
{
    private static final String TAG = "RStream";

    private InputStream mStream = null;
    private RandomAccessFile mFile = null;
    private int mSize = 0;
    private int mPos = 0;
    private byte [] mBuffer = null;
    private static short MDPACK_VERSION = 3;
    /**
     * Packs four ASCII chars into one int, 'M' in the top byte and 'K' in the lowest: 0x4D44504B.
     */
    private static int MDPACK_SIGN = 'M'<<24 | 'D'<<16 | 'P'<<8 | 'K';

    public RStream(RandomAccessFile file)
    {
        super();
        Log.i(TAG,"RStream constructor");
        try
        {
            mFile = file;
            mSize = (int)mFile.length();
            mPos = 0;
            mBuffer = new byte[1024];
        }
        catch(IOException e)
        {
            Log.e(TAG,"IOException: "+e.getMessage());
        }
    }
    public RStream(InputStream stream)
    {
        super();
        try
        {
            mStream = stream;
            //Marks the current position in this input stream. A subsequent call to the reset method repositions this stream at the last marked position so that subsequent reads re-read the same bytes.
            mStream.mark(mSize = mStream.available());  //Returns an estimated number of bytes that can be read or skipped without blocking for more input.
            mPos = 0;
            mBuffer = new byte[1024];
        }
        catch (IOException e)
        {
            Log.e(TAG,"IOException: "+e.getMessage());
        }
    }
    public void close()
    {
        Log.i(TAG,"RStream close");
        try
        {
            if(mStream!=null) mStream.close();
            if(mFile!=null) mFile.close();
            // After close, read() fails on the null buffer.
            mBuffer = null;
        }
        catch (IOException e)
        {
            Log.e(TAG,"IOException: "+e.getMessage());
        }
    }
    @Override
    public void finalize() throws Throwable
    {
        Log.i(TAG,"RStream finalize");
        super.finalize();
    }
    public int size()
    {
        return mSize;
    }
    /**
     * Reads up to required_size bytes into buffer() from index 0, growing it when too small; the
     * buffer never shrinks. Returns the count read, 0 at end of stream or on error, and advances
     * tell() by that count.
     */
    public int read(int required_size)
    {
        if(mBuffer.length<required_size)
        {
            mBuffer = new byte[required_size];
        }
        int len = 0;

        try
        {
            if (mStream != null)
            {
                len = mStream.read(mBuffer, 0, required_size);
            }
            else if (mFile != null)
            {
                len = mFile.read(mBuffer, 0, required_size);
            }
        }
        catch(IOException e)
        {
            Log.e(TAG,"IOException: "+e.getMessage());
            return 0;
        }
        if(len>=0)
        {
            mPos += len;
            return len;
        }
        return 0;
    }
    public byte[] buffer()
    {
        return mBuffer;
    }
    public int seek(int offset)
    {
        // Offset is absolute: streams reset to the start and skip forward. Returns 1 on success, 0
        // on IOException.
        try
        {
            if(mStream != null)
            {
                mStream.reset();
                /*skip(long) skips over and discards n bytes of data from this input stream.
                The skip method may, for a variety of reasons, end up skipping over some smaller number of bytes*/
                mStream.skip(offset);
            }
            else if (mFile != null)
            {
                mFile.seek(offset);
            }
            mPos = offset;
            return 1;
        }
        catch (IOException e)
        {
            Log.e(TAG, "Cannot seek offset=" + offset + ", IOException: " + e.getMessage());
            return 0;
        }
    }
    public int tell()
    {
        return mPos;
    }
}
