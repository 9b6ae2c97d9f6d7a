package com.selvotro.warspear;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Renders one line of text into an ARGB_4444 bitmap and returns its pixels. All sizes are
 * multiples of mMulX, which must not be zero because roundUp divides by it.
 */
public class RenderHelper {
	// Internal Bitmap and Canvas, both created in the constructor
	private Bitmap mBitmap;
	private Canvas mCanvas;
	// Internal paint object
	private Paint mPaint;
	// Internal font metrics info
	private Paint.FontMetricsInt mFontMetrics;
	// Internal multiplier for x values
	private int mMulX;
	// Internal pixel cache array
	private int[] mPixels;

	// Constructor for the chosen text formatting options
	public RenderHelper(int aTextHeight, int aRenderWidth, int aMulX, boolean aBold, boolean aItalic, boolean antialiasing) {
		mMulX = aMulX;
		// Scale the text height by the pixel multiplier
		aTextHeight *= mMulX;

		mPaint = new Paint();
		mPaint.setAntiAlias( antialiasing );
		mPaint.setDither( false );
		mPaint.setARGB( 255, 255, 255, 255 );
		mPaint.setTextSize( aTextHeight );
		mPaint.setTextAlign( Paint.Align.LEFT );
		
		if (aBold) {
      if (aItalic) {
        mPaint.setTypeface( Typeface.defaultFromStyle( Typeface.BOLD_ITALIC ) );
      } else {
        mPaint.setTypeface( Typeface.DEFAULT_BOLD );
      }
    } else {
      if (aItalic) {
        mPaint.setTypeface( Typeface.defaultFromStyle( Typeface.ITALIC ) );
      } else {
        mPaint.setTypeface( Typeface.DEFAULT );
      }
    }

		mFontMetrics = mPaint.getFontMetricsInt();

		try {
			// The bitmap is one text leading tall, so every renderText call fits in height.
			mBitmap = Bitmap.createBitmap( aRenderWidth, getTextLeading(), Bitmap.Config.ARGB_4444 );
		} catch ( OutOfMemoryError e ) {
		  // Prevent app crash if we're out of memory!
			mBitmap = null;
			// mBitmap and mCanvas stay null here. Callers check isInitialized() before rendering
			// or measuring, because those methods use mBitmap.
			return;
		}

		mBitmap.eraseColor( Color.TRANSPARENT );
		mCanvas = new Canvas( mBitmap );
	}

	// Rounds the value up to the nearest 'mMulX' boundary (so that each
	// source pixel is rendered in chunks of 'mMulX' pixels at a time).
	private int roundUp( int x ) {
		// For example, with mMulX 3, x 7 gives (7+2)/3*3 = 9, and x 9 stays 9.
		return ( ( x + mMulX - 1 ) / mMulX ) * mMulX;
	}

	// This renders the text to the bitmap, stores the rendered width and
	// height in 'size' and returns the rendered pixels
	public int[] renderText( String text, int size[] ) {
		int w = getTextWidth( text );
		int h = Math.min( getTextLeading(), mBitmap.getHeight() );

		// Ensure that text's width and height are adjusted to the backbuffer's
		// pixel size boundaries
		w = roundUp( w );
		h = roundUp( h );

		// Erase on each update with a solid no-alpha color. Don't erase the
		// whole bitmap, only the area that is used
		mPaint.setARGB( 255, 0, 0, 0 );
		mPaint.setStyle( Paint.Style.FILL );
		//   Add 'mMulX' to width to get also an extra pixel for the italic 
		//   characters to get drawn properly
		mCanvas.drawRect( 0, 0, w + mMulX + 1, h + 1, mPaint );
		mPaint.setColor( Color.WHITE );
		// Drawing at y = -top puts the top of the tallest glyphs on row 0.
		mCanvas.drawText( text, 0, -mFontMetrics.top, mPaint );

		// Return bitmap width and height
		size[0] = w;
		size[1] = h;
		// A new array is made on each call, packed with stride w. size must hold at least two
		// entries.
		mPixels = new int[w * h];
		mBitmap.getPixels( mPixels, 0, w, 0, 0, w, h );
		return mPixels;
	}

  // Return the DIV-resolution of text width. This value can be used to test
	// how many display pixels the chosen text and height take.
	public int getTextWidth( String text ) {
		int w = Math.round( mPaint.measureText( text ) );
		// Ensure that text's width is adjusted to WarSpear's pixel size
		// boundaries (minimum what can be drawn is one WarSpear source pixel), within the
		// bitmap's width rounded down to those boundaries
		w = roundUp( Math.max( Math.min( w, mBitmap.getWidth() / mMulX * mMulX ), mMulX ) );
		return w;
	}

	// Return the DIV-resolution of text height including ascent and descent.
	public int getTextLeading() {
		return roundUp( mFontMetrics.bottom - mFontMetrics.top );
	}
	
	// Return the DIV-resolution of text's ascent.
	public int getTextHeight() {
		return roundUp( -mFontMetrics.top );
	}

	// Return status, are we initialized or not?
	public boolean isInitialized() {
		return mBitmap != null;
	}
}
