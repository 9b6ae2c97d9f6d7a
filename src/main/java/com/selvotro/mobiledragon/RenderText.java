/*
 * Draws one line of white text on black into a reusable ARGB bitmap and returns its pixels, with
 * sizes rounded up to multiples of mMulX. The constructor fixes the font size (scaled by mulX),
 * the style, and a bitmap one text leading high. renderText() redraws that bitmap and copies the
 * used rectangle into a pixel array that is reused and grows only when needed. Callers should
 * check isInitialized(), because a failed bitmap allocation leaves both the bitmap and the canvas
 * unset.
 */
package com.selvotro.mobiledragon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class RenderText
{
    private Canvas                  mCanvas;
    private Bitmap                  mBitmap;
    private Paint                   mPaint;
    private Paint.FontMetricsInt    mFontMetrics;

    /**
     * Scales the font size and sets the step that every returned dimension is rounded to. It must
     * be positive, since roundUp divides by it.
     */
    private int                     mMulX;
    private int[]                   mPixels;
    private int                     mPixelsWidth;
    private int                     mPixelsHeight;

    private int roundUp(int num)
    {
        // Rounds up to the next multiple of mMulX. With mMulX 4, an input of 9 gives (9+3)/4*4 =
        // 12, while 8 stays 8.
        return (
                (
                    (num+mMulX-1)
                    /mMulX
                )
                *mMulX
               );
    }
    public RenderText(int font_size, int texture_width, int mulX, boolean bold, boolean italic, boolean antialiased_fonts)
    {
        mMulX = mulX;

        mPaint = new Paint();
        mPaint.setAntiAlias(antialiased_fonts);
        mPaint.setDither(false);
        mPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        mPaint.setTextSize(font_size*mulX);
        mPaint.setTextAlign(Paint.Align.LEFT);

        if(bold)
        {
            if(italic)
                mPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            else
                mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }
        else
        {
            if(italic)
                mPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
            else
                mPaint.setTypeface(Typeface.DEFAULT);
        }

        mFontMetrics = mPaint.getFontMetricsInt();

        try
        {
            // The height comes from getTextLeading(), so mFontMetrics must already be set at this
            // point.
            mBitmap = Bitmap.createBitmap(texture_width, getTextLeading(), Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError e)
        {
            mBitmap = null;
            return;
        }
        mBitmap.eraseColor(Color.TRANSPARENT);
        mCanvas = new Canvas(mBitmap);
    }

    public int getTextWidth(String text)
    {
        if(text ==null) return 0;

        // Clamps to between mMulX and the bitmap width rounded down to a multiple of mMulX, then
        // rounds up, so empty text still gives mMulX and no text is wider than the bitmap.
        return roundUp(
                        Math.max(
                                    Math.min(Math.round(mPaint.measureText(text)), mBitmap.getWidth() / mMulX * mMulX),
                                    mMulX
                                )
                      );
    }
    public int getTextLeading()
    {
        // Full line height from top to bottom. For example, top -30 and bottom 8 with mMulX 4 give
        // roundUp(38) = 40.
        return roundUp(mFontMetrics.bottom - mFontMetrics.top);
    }
    public int getTextHeight()
    {
        return roundUp(-mFontMetrics.top);
    }
    public int getTextDescent()
    {
        return roundUp(mFontMetrics.descent);
    }

    public int[] renderText(String text, int[] tex_size)
    {
        int textWidth  = getTextWidth(text);
        // Clamps to the bitmap height, which the constructor set to this same leading.
        int textHeight = Math.min(getTextLeading(), mBitmap.getHeight());

        textWidth  = roundUp(textWidth);
        textHeight = roundUp(textHeight);

        mPaint.setARGB(0xFF, 0x00, 0x00, 0x00);
        mPaint.setStyle(Paint.Style.FILL);
        // Paints opaque black slightly beyond the copied area, so leftovers from a longer earlier
        // text do not show. The colour is switched back to white before drawing the text.
        mCanvas.drawRect(0, 0, textWidth+mMulX+1, textHeight+1, mPaint);

        mPaint.setColor(Color.WHITE);
        // Places the baseline at -top, so the tallest glyphs start at row 0 of the bitmap.
        mCanvas.drawText(text, 0, -mFontMetrics.top, mPaint);

        // tex_size must have room for at least two ints; it receives the width and height actually
        // copied.
        tex_size[0] = textWidth;
        tex_size[1] = textHeight;

        // The pixel buffer only grows, to the largest width and height seen so far. The returned
        // array is the same one each time and is overwritten by the next call.
        if( textWidth > mPixelsWidth ||
            textHeight > mPixelsHeight )
        {
            mPixelsWidth  = Math.max(textWidth,  mPixelsWidth);
            mPixelsHeight = Math.max(textHeight, mPixelsHeight);
            mPixels = new int[mPixelsWidth * mPixelsHeight];
        }

        // Uses textWidth as the row stride, so only the first textWidth*textHeight ints hold the
        // current text, packed row by row.
        mBitmap.getPixels(mPixels, 0, textWidth, 0, 0, textWidth, textHeight);

        return mPixels;
    }

    public boolean isInitialized()
    {
        return mBitmap != null;
    }
}
