package com.taltetro.cloud.pos.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;

import com.taltetro.cloud.pos.util.UIUtils;

/**
 * Four translucent sine layers that scroll sideways by redrawing themselves on every frame.
 */
public class DynamicWave extends View {

    private static final int WAVE_PAINT_COLOR1 = 0x33FFFFFF;//wave paint color for Paint 1
    private static final int WAVE_PAINT_COLOR2  = 0x72FFFFFF;//wave paint color for paint 2
    private static final int WAVE_PAINT_COLOR3 = 0xE5FFFFFF;//wave paint color for paint 3
    private static final int WAVE_PAINT_COLOR4 = 0xE5FFFFFF;//wave paint color for paint 4
    private static final float STRETCH_FACTOR_A1 = 12;//the range of y-axis coordinate
    private static final float STRETCH_FACTOR_A2 = 9;
    private static final float STRETCH_FACTOR_A3 = 5;
    private static final float STRETCH_FACTOR_A4 = 5;
    private static final int OFFSET_Y = 0 ;//the resting position of wave on y-axis
    /**
     * Layers one and two move left and layers three and four move right; the wrap checks in onDraw
     * depend on these signs.
     */
    private static final int TRANSLATE_X_SPEED_ONE = -12;//the speed of x coordinate
    private static final int TRANSLATE_X_SPEED_TWO = -8;
    private static final int TRANSLATE_X_SPEED_THREE = 6;
    private static final int TRANSLATE_X_SPEED_FOUT = 6;

    private float[] mYPositions1;//wave cache for y-axis coordinate
    private float[] mYPositions2;
    private float[] mYPositions3;
    private float[] mYPositions4;
    private float[] mResetOneYPositions;//wave copy cache for y-axis coordinate while offset
    private float[] mResetTwoYPositions;
    private float[] mResetThreeYPositions;
    private float[] mResetFourYPositions;
    private int mXOneOffset;//offset of x axis
    private int mXTwoOffset;
    private int mXThreeOffset;
    private int mXFourOffset;
    private int mXOffsetSpeedOne;//the speed of x axis offset
    private int mXOffsetSpeedTwo;
    private int mXOffsetSpeedThree;
    private int mXOffsetSpeedFour;
    private int mTotalWidth,mTotalHeight;//the control height and width
    private float mCycleFactorW1;//the default factor of cycle
    private Paint mWavePaint1;//the color rendering operation
    private Paint mWavePaint2;
    private Paint mWavePaint3;
    private Paint mWavePaint4;
    private Context mContext;

    private DrawFilter mDrawFilter;
    /**
     * Only the XML constructor exists, so this view is meant to be placed from a layout file.
     */
    public DynamicWave(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mXOffsetSpeedOne = TRANSLATE_X_SPEED_ONE;//the speed of wave for paint 1
        mXOffsetSpeedTwo = TRANSLATE_X_SPEED_TWO;
        mXOffsetSpeedThree = TRANSLATE_X_SPEED_THREE;
        mXOffsetSpeedFour = TRANSLATE_X_SPEED_FOUT;
        mWavePaint1 = new Paint();//initialize the paint
        mWavePaint2 = new Paint();
        mWavePaint3 = new Paint();
        mWavePaint4 = new Paint();
        mWavePaint1.setAntiAlias(true);//set the anti-aliasing effect
        mWavePaint2.setAntiAlias(true);
        mWavePaint3.setAntiAlias(true);
        mWavePaint4.setAntiAlias(true);
        mWavePaint1.setStyle(Paint.Style.FILL);//set the fill mode of the paint
        mWavePaint2.setStyle(Paint.Style.FILL);
        mWavePaint3.setStyle(Paint.Style.FILL);
        mWavePaint4.setStyle(Paint.Style.FILL);
        mWavePaint1.setColor(WAVE_PAINT_COLOR1);// set the color
        mWavePaint2.setColor(WAVE_PAINT_COLOR2);
        mWavePaint3.setColor(WAVE_PAINT_COLOR3);
        mWavePaint4.setColor(WAVE_PAINT_COLOR4);

        // Adds anti-aliasing and bitmap filtering to every paint drawn on the canvas while the
        // filter is set.
        mDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * onSizeChanged must have run first, because the position arrays are created there and are
     * null until then.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(mDrawFilter);
        resetPositionY();//reset the cache for y-axis
        //raise the wave level by 30dp
        int decreaseHeight=30;
        decreaseHeight = UIUtils.dipToPx(mContext,decreaseHeight);
        // Layers are drawn in order one to four in each column, so the more opaque later layers
        // cover the earlier ones.
        for (int i = 0; i < mTotalWidth; i++) {
            //draw a vertical line from the wave down to the bottom
            canvas.drawLine(i, mTotalHeight - mResetOneYPositions[i ]-decreaseHeight, i,
                    mTotalHeight, mWavePaint1);
            canvas.drawLine(i, mTotalHeight - mResetTwoYPositions[i ]-decreaseHeight, i,
                    mTotalHeight, mWavePaint2);
            canvas.drawLine(i, mTotalHeight - mResetThreeYPositions[i ]-decreaseHeight, i,
                    mTotalHeight, mWavePaint3);
            canvas.drawLine(i, mTotalHeight - mResetFourYPositions[i ]-decreaseHeight, i,
                    mTotalHeight, mWavePaint4);
        }
        //The wave dynamic
        mXOneOffset += mXOffsetSpeedOne;
        mXTwoOffset += mXOffsetSpeedTwo;
        mXThreeOffset += mXOffsetSpeedThree;
        mXFourOffset += mXOffsetSpeedFour;
        //wrap the offset around when the wave moves past either end
        if (mXOneOffset < 0) {
            mXOneOffset = mTotalWidth;
        }
        if (mXTwoOffset < 0) {
            mXTwoOffset = mTotalWidth;
        }
        // With a speed of 6 and a width of 721, an offset of 720 becomes 726 and wraps to 0.
        if (mXThreeOffset > mTotalWidth ) {
            mXThreeOffset = 0;
        }
        if (mXFourOffset > mTotalWidth ) {
            mXFourOffset = 0;
        }
        //redraw the view  In order to show dynamic
        postInvalidate();
    }
    /**
     * reset y-axis cache for the movement of x axis
     *
     */
    private void resetPositionY() {
        //Length of right-hand wave
        int yOneInterval = mYPositions1.length - mXOneOffset;
        //Copy to reset it
        System.arraycopy(mYPositions1, mXOneOffset, mResetOneYPositions, 0, yOneInterval);
        //here change to the left hand wave
        System.arraycopy(mYPositions1, 0, mResetOneYPositions, yOneInterval, mXOneOffset);
        int yTwoInterval = mYPositions2.length - mXTwoOffset;
        System.arraycopy(mYPositions2, mXTwoOffset, mResetTwoYPositions, 0, yTwoInterval);
        System.arraycopy(mYPositions2, 0, mResetTwoYPositions, yTwoInterval, mXTwoOffset);
        int yThreeInterval = mYPositions3.length - mXThreeOffset;
        System.arraycopy(mYPositions3, mXThreeOffset, mResetThreeYPositions, 0, yThreeInterval);
        System.arraycopy(mYPositions3, 0, mResetThreeYPositions, yThreeInterval, mXThreeOffset);
        int yFourInterval = mYPositions4.length - mXFourOffset;
        System.arraycopy(mYPositions4, mXFourOffset, mResetFourYPositions, 0, yFourInterval);
        System.arraycopy(mYPositions4, 0, mResetFourYPositions, yFourInterval, mXFourOffset);
    }

    /**
     * Reallocates every cache at the new size; a width of 0 leaves empty arrays and the loop below
     * does nothing.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //init width and height
        mTotalWidth = w;
        mTotalHeight = h;
        // keep the running offsets inside the new width
        mXOneOffset = Math.min(mXOneOffset, mTotalWidth);
        mXTwoOffset = Math.min(mXTwoOffset, mTotalWidth);
        mXThreeOffset = Math.min(mXThreeOffset, mTotalWidth);
        mXFourOffset = Math.min(mXFourOffset, mTotalWidth);
        // initial the length of cache
        mYPositions1 = new float[mTotalWidth];
        mYPositions2 = new float[mTotalWidth];
        mYPositions3 = new float[mTotalWidth];
        mYPositions4 = new float[mTotalWidth];
        mResetOneYPositions = new float[mTotalWidth];
        mResetTwoYPositions = new float[mTotalWidth];
        mResetThreeYPositions = new float[mTotalWidth];
        mResetFourYPositions = new float[mTotalWidth];
        // the default period
        mCycleFactorW1 = (float) (2 * Math.PI / mTotalWidth );
        // fetch the coordinate x and y of the wave
        for (int i = 0; i < mTotalWidth; i++) {
            // The stretch factor is the amplitude before UIUtils.dipToPx, the same conversion used
            // for the 30dp lift in onDraw.
            mYPositions1[i] = (float) (OFFSET_Y + STRETCH_FACTOR_A1 * Math.sin(mCycleFactorW1 * i));
            mYPositions1[i]=UIUtils.dipToPx(mContext,mYPositions1[i]);
            mYPositions2[i] = (float) (OFFSET_Y + STRETCH_FACTOR_A2 * Math.sin(mCycleFactorW1 * i));
            mYPositions2[i]=UIUtils.dipToPx(mContext,mYPositions2[i]);
            mYPositions3[i] = (float) (OFFSET_Y + STRETCH_FACTOR_A3 * Math.sin(mCycleFactorW1 * i));
            mYPositions3[i]=UIUtils.dipToPx(mContext,mYPositions3[i]);
            mYPositions4[i] = (float) (OFFSET_Y + STRETCH_FACTOR_A4 * Math.sin(mCycleFactorW1 * i));
            mYPositions4[i]=UIUtils.dipToPx(mContext,mYPositions4[i]);
        }
    }
}
