package com.dratavel.edu;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.ScalingUtilities;

/**
 * Image button for a menu. It draws a bitmap, optional borders and an optional caption
 * centred near the bottom of the button, wrapped onto at most 2 lines where possible.
 */
public class MoButtonView extends AppCompatImageButton {
    private static final String mClass = "MoButtonView";
    /**
     * Stays null until setSize is called; setImageBitmap then treats the button as non-Double and
     * caps the image at 320.
     */
    private ButType mButType;
    public enum ButType
    {
         BUT_DOUBLE,
         BUT_LEFT,
         BUT_RIGHT

    }


    private String mCaption;
    int mTextColour;
    int mBorderColour;
    private int mCaptionFontSize;
    private float mTextWidth;
    private float mTextHeight;
    private int mHeight;
    private int mMoWidth;
    private TextPaint mTextPaint;

    // Borderwidth and half of it (used between left and right buttons)
    private int mBorderWidth;
    /**
     * Integer division happens before the float store, so a border of 5 gives 2.0, not 2.5.
     */
    private float mHalfMiddleBorderWidth;
    // Paddings used to place the image and the caption
    int mPaddingLeft, mPaddingRight, mPaddingTop, mPaddingBottom;

    // Note the naming : This determines where the border is drawn
    private boolean showBottomBorder = false;
    private boolean showTopBorder = false;
    private boolean showRightBorder = false;
    // If Fill Button is true then the image fills the button inside the border
    private boolean mFillButton=false;

    public MoButtonView(Context context)
    {
        super(context);
        init(null, 0);
    }

    public MoButtonView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(attrs, 0);
    }
    public MoButtonView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public void showTopBorder()
    {   showTopBorder = true; }
    public void showRightBorder()
    {   showRightBorder = true; }
    public void showBottomBorder()
    {
        showBottomBorder = true;
    }
    public void fillButton()
    {
        mFillButton = true;
    }
    public void setTextColour(int pTextColour)
    {
        mTextColour = pTextColour;
    }
    public void setBorderColour(int pBorderColour)
    {
        mBorderColour = pBorderColour;
    }

    /**
     * Sets the button dimensions and type.
     * @param pHeight Passed in Height in pixels
     * @param pWidth Width of option being drawn
     * @param pBorderWidth Width of border in pixels
     * @param pButType - There are 3 possible button types,
     * Double - full width button
      * Left
      * Right
     */
    public void setSize(int pHeight, int pWidth, int pBorderWidth, ButType pButType) {
        Logger logger = new Logger(mClass,"setSize (W,H,B)");
        mHeight = pHeight;
        mMoWidth = pWidth;
        super.setMinimumWidth(pWidth);
        super.setMaxHeight(pHeight);
        mBorderWidth = pBorderWidth;
        // Left and right buttons use this as the inner padding, so two adjacent buttons together
        // show about one full border between them.
        mHalfMiddleBorderWidth = mBorderWidth / 2;
        mButType = pButType;
        super.setMaxWidth(pWidth);
        invalidateTextPaintAndMeasurements();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Logger logger = new Logger(mClass, "onMeasure");
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = super.getMeasuredWidth();
        int height = super.getMeasuredHeight();
        int left = super.getPaddingLeft();
        int right = super.getPaddingRight();
        // The size measured by the superclass is discarded; the view is always exactly the size
        // given to setSize, or 0 by 0 if setSize was never called.
        super.setMeasuredDimension(mMoWidth, mHeight);
    }


    private void init(AttributeSet attrs, int defStyle) {
        Logger logger = new Logger(mClass,"init");
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs,  R.styleable.MoButtonView, defStyle, 0);

        // These are captured once at construction; later setPadding calls do not change them, and
        // the caption position and image box still use these values.
        mPaddingLeft = super.getPaddingLeft();
        mPaddingTop = super.getPaddingTop();
        mPaddingRight = super.getPaddingRight();
        mPaddingBottom = super.getPaddingBottom();
        // mFillButton is always false at this point because init runs from the constructor, so
        // this branch only runs if the field's initial value changes.
        if (mFillButton)
        {
            int lPadding = StartActivity.gMenuBorderWidth;
            mPaddingTop = lPadding;
            super.setPadding(0,0,0,0);}

        mCaption = a.getString(
                R.styleable.MoButtonView_moButtonCaption);

        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        mTextColour = 0xff000000;
        // Font scales with the screen width in whole steps of 480 pixels, never below 1-1
        float lScale = dm.widthPixels / 480;
        if (lScale < 1) lScale =1;
        // A font size set in XML replaces the screen-scaled default.
        mCaptionFontSize = a.getInt(
                R.styleable.MoButtonView_moButtonCaptionFontSize, (int) (36 * lScale));
        a.recycle();

        // Set up a default Text Paint object
        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.LEFT);

        // Update TextPaint and text measurements from attributes
        invalidateTextPaintAndMeasurements();
    }


    // ******************************************************************************
    // invalidateTextPaintAndMeasurements
    // Establishes how wide the caption is
    // using the button width and the paddings
    // ******************************************************************************
    private void invalidateTextPaintAndMeasurements() {
        mTextPaint.setTextSize(mCaptionFontSize);
        mTextPaint.setColor(mTextColour);
        if (mCaption != null) {
            // This is only the wrap width for the caption; it is 0 when there is no caption, or
            // when setSize has not been called yet.
            mTextWidth = mMoWidth - (mPaddingLeft + mPaddingRight);
        }
        else
        {
            mTextWidth = 0;
        }
        // Only the descent below the baseline is stored, not the full line height.
        mTextHeight = mTextPaint.getFontMetrics().bottom;
    }

    // ****************************************************************
    // setImageBitmap
    //
    // Overrides Imageview setImageBitmap accepting a bitmap object
    //
    // The max image width and height are
    //      device width if the button is Double
    //      else a fixed 320
     // ****************************************************************
    @Override
    public void setImageBitmap(Bitmap pBitmap) {
        Logger logger = new Logger(mClass, "setImageBitmap");
        Bitmap scaledBitmap = null;

        if (mFillButton)
        {
            // This overwrites the paddings captured in init, so a fill button drawn later centres
            // its caption as if it had no padding.
            mPaddingBottom = 0;
            mPaddingRight = 0;
            mPaddingLeft = 0;
            mPaddingTop = 0;}

        int lBwidth = (mMoWidth - (mPaddingLeft + mPaddingRight));
        int lBheight = (mHeight - (mPaddingTop + mPaddingBottom));

         DisplayMetrics lmetrics = getResources().getDisplayMetrics();

        // device width for Double is ok but
        // for other sizes limit to 320
        int lScreenWidth =lmetrics.widthPixels;
        int lMaxImageSize = 320;
        if(mButType == ButType.BUT_DOUBLE)
            { lMaxImageSize = lScreenWidth;}
        // The height is capped with the width limit, so a Double button on a 1080-pixel-wide
        // screen can take an image up to 1080 high.
        if (lBwidth > lMaxImageSize)
            lBwidth = lMaxImageSize;
        if (lBheight > lMaxImageSize)
            lBheight = lMaxImageSize;

        // The null check comes after the size work so that the paddings are still cleared for fill
        // buttons, even when there is no bitmap.
        if(pBitmap ==null)
        {
            logger.error("BM is null");
            return;
        }

        if(mFillButton)
        {


            int bL;
            int bR;
            if (StartActivity.gMenuBorderWidth > 0)
            {
            // Only the horizontal padding depends on the type; the top padding is a full border
            // whenever borders are on, and the bottom is always 0.
            if(mButType != ButType.BUT_DOUBLE) {
                // Padding Top is always mBorderWidth
                // But padding Left or Right is mHalfMiddleBorderWidth
                if(mButType == ButType.BUT_RIGHT)
                {
                    bL = (int)mHalfMiddleBorderWidth;
                    bR = mBorderWidth ;
                }else
                { // Must be BUT_LEFT
                    bL = mBorderWidth ;
                    bR = (int)mHalfMiddleBorderWidth;
                }
            }else // Its a doublebutton
            {
                logger.info(mCaption+" Is double Button");
                bL = mBorderWidth ;
                bR = mBorderWidth ;
            }
            }else // No border at all
            {
                bL = 0; bR =0;
            }
            // For fill buttons the bitmap is not scaled; padding plus FIT_START lets the ImageView
            // scale the image inside the border.
            super.setPadding(bL, StartActivity.gMenuBorderWidth > 0 ? mBorderWidth : 0, bR, 0);
           super.setScaleType(ImageView.ScaleType.FIT_START);
            scaledBitmap = pBitmap;
        }else if (lBwidth > 0 && lBheight > 0) {
            scaledBitmap = ScalingUtilities.createScaledBitmap(pBitmap, lBwidth, lBheight, ScalingUtilities.ScalingLogic.FIT);
        }
        if (scaledBitmap == null) {
            logger.error("Failed to rescale BM ");
            scaledBitmap = pBitmap;
        }

        super.setImageBitmap(scaledBitmap);
    }



    public static int dpToPx(int dp)
    {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Draws the image, the requested borders and the caption.
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
         super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setColor(mBorderColour);
        paint.setStrokeWidth(4);
        paint.setStyle(Paint.Style.STROKE);
        Logger logger = new Logger(mClass,"onDraw");


      int   lButtonBottom = getHeight();

        if (showTopBorder)
            canvas.drawLine(0, 0, getWidth(), 0, paint);
        if(  showRightBorder && !mFillButton)
        {float lBump= StartActivity.gMenuBorderVertMargin*2;
            canvas.drawLine(getWidth(), lBump, getWidth(), getHeight()-lBump, paint);
        }
        if (showBottomBorder)
            canvas.drawLine(0, getHeight(), getWidth(), getHeight(), paint);
        int lCaptionX =  getWidth();

        // Fill buttons never draw a caption, even when one is set.
        if (mCaption != null && mCaption.length() > 0 && !mFillButton) {
            int fontSize = mCaptionFontSize;
            // Populate TextPaint object - inefficient to do every time but ...
            TextPaint ltp = new TextPaint();
            ltp.setColor(mTextColour);
            ltp.setStyle(Paint.Style.FILL_AND_STROKE); // Make sure we are not drawing a HOLLOW l caption

            // Keep making text smaller until it fits on 2 lines or reaches size 12
            StaticLayout.Builder builder = null;
            while (true) {
                ltp.setTextSize(fontSize);
                builder = StaticLayout.Builder.obtain(mCaption, 0, mCaption.length(), ltp, (int)mTextWidth)
                        .setAlignment(Layout.Alignment.ALIGN_CENTER);
                final StaticLayout layout = builder.build();
                int numLines = layout.getLineCount();
                // Font size 12 is the lower limit: at 12 the text is drawn even if it still needs
                // more than 2 lines.
                if (numLines > 2) fontSize--;
                if ((numLines > 2) && (fontSize > 12)) continue;
                // Change the y position factor by changing the amount that height is multiplied by
                int lY = (int) (lButtonBottom - layout.getHeight() * 1.1);
                // The canvas is not restored afterwards, so anything drawn after this point in
                // onDraw is offset too.
                canvas.translate(mPaddingLeft, lY);
                layout.draw(canvas);
                break;
            }
        }

        paint.setColor(mTextColour);
    }

    /**
     * Gets the caption to draw.
     * @return The caption attribute value.
     */
    public String getCaption() {
        return mCaption;
    }

    /**
     * Sets the view's Caption.
     * @param pCaption The caption to use.
     */
    public void setCaption(String pCaption) {
        mCaption = pCaption;
        // This recomputes the wrap width and paint but does not call invalidate, so the view shows
        // the new caption only on its next redraw.
        invalidateTextPaintAndMeasurements();
    }

    /**
     * Gets the caption font size.
     * @return The fontsize attribute value.
     */
   public int getCaptionFontSize()
    {return mCaptionFontSize; }

    /**
     * Sets the caption font size.
     * @param pCaptionFontSize The fontsize
     */
    public void setCaptionFontSize(int pCaptionFontSize){
        mCaptionFontSize = pCaptionFontSize;
        // As with setCaption, the new size shows only on the next redraw.
        invalidateTextPaintAndMeasurements();
    }
}
