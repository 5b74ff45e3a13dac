/*
 * A two-part sliding switch bound to a ViewPager: the first two page titles label a left and a
 * right text half, and an image layer slides under the chosen half. Page selections, taps and the
 * public switching calls all end in sliding. At once, sliding records mNowType, moves the pager to
 * page 0 or 1 and swaps the text colours. It then posts a runnable that moves the layer's offset
 * and requests layout. onMeasure sizes the layer a little over half the width, and onLayout places
 * it at mOffsetX. setViewPager must come before setCurrentItem, notifyDataSetChanged or any
 * sliding, since each of these uses the bound pager.
 */
package com.lorririx.widget.tab;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorririx.log.Log;
import com.lorririx.magiceye.R;

/**
 * A custom compound view to take the position of an ViewPager and its
 * PagerAdapter and create a visual sliding switch indicator that implements the
 * {@link PageIndicator} interface that provides methods to bind this view to a
 * ViewPager and improve support without having to replace the standard Views.
 */
public class SwitchViewIndicator extends FrameLayout implements PageIndicator {
    public static final String TAG = SwitchViewIndicator.class.getSimpleName();
    private static final int FRAMES = 5;
    private static final int MAX_WIDTH = 500;
    private static final int MAX_HEIGHT = 65;
    /**
     * Pixels that shake adds to or takes from mOffsetX each time the layer is pushed past an end.
     */
    private static final int ARGUMENT_SHAKE = 2;

    private LinearLayout mSwitchParent;
    private TextView mLeftSwitch;
    private TextView mRightSwitch;
    private ImageView mFloatingLayer;
    private ViewPager mViewPager;
    private OnPageChangeListener mListener;
    /**
     * Set in onMeasure from getFlowWidth, so it stays 0 until the first measure and
     * getX(TYPE_RIGHT) returns 0 until then.
     */
    private int mFloatingLayerWidth;
    private int mSelectedIndex;
    /**
     * Holds the posted move while it is pending and is set back to null once it has run.
     */
    private Runnable mIconSelector;
    /**
     * Left edge of the floating layer in pixels; getType reads 0 as left and any other value as
     * right.
     */
    private int mOffsetX = 0;
    /**
     * Type last passed to sliding that moved the layer or changed the side; the first
     * sliding(TYPE_LEFT) at offset 0 leaves it unchanged.
     */
    private int mNowType = 0;
    private GestureDetector mDetector = null;
    /**
     * Gates the taps that toggle the switch; closeClickEvent and openClickEvent flip it.
     */
    private boolean isOpenClick = true;
    private Context context;

    public static final int TYPE_LEFT = 0;
    public static final int TYPE_RIGHT = 1;
    /**
     * Measured width, used by getX, the touch half-split and the drag limits.
     */
    private int mTotalWidth;

    public SwitchViewIndicator(Context context) {
        super(context);
        // Stored before init because init builds every child view with this context.
        this.context = context;
        init();
    }

    public SwitchViewIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public interface OnSwitchListener {
        // if isOff false = turn on
        public void onCheck(SwitchViewIndicator switchButton, boolean isOff, boolean isAnimation);
    }

    /**
     * 监听器
     * **/

    public void onPageScrollStateChanged(int state) {
        Log.i(TAG, "onPageScrollStateChanged " + state);
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.i(TAG, "onPageScrolled " + position);
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    public void onPageSelected(int position) {
        Log.i(TAG, "onPageSelected " + position);
        // The switch is updated before the outer listener is told, so the listener sees the
        // indicator already on the new side.
        setCurrentItem(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    /*******************************************************
     * PageIndicator
     * 
     *******************************************************/
    @Override
    public void setViewPager(ViewPager view) {
        Log.i(TAG, "setViewPager ");
        // Binding the same pager again returns here, so notifyDataSetChanged does not rerun.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            // Detaches from the old pager so it stops calling back into this view.
            mViewPager.setOnPageChangeListener(null);
        }
        final PagerAdapter adapter = view.getAdapter();
        // An adapter is required because notifyDataSetChanged reads page titles from it straight
        // away.
        if (adapter == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = view;
        // This view takes the pager's single listener slot; other code gets page events by way of
        // setOnPageChangeListener.
        view.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        // setViewPager has already selected mSelectedIndex through notifyDataSetChanged; this call
        // then overrides it with the caller's position.
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        Log.i(TAG, "setCurrentItem item = " + item);
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mSelectedIndex = item;
        mViewPager.setCurrentItem(item);
        // Every item other than 0 maps to the right side; for example item 3 sets the pager to 3
        // first, then sliding(TYPE_RIGHT) moves it to page 1 if the switch was not already on the
        // right.
        if (item == 0) {
            switching(TYPE_LEFT);
        } else {
            switching(TYPE_RIGHT);
        }
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        Log.i(TAG, "setOnPageChangeListener");
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        Log.i(TAG, "notifyDataSetChanged");
        final PagerAdapter adapter = mViewPager.getAdapter();
        // Only pages 0 and 1 are read, and a null title becomes empty text.
        CharSequence title = adapter.getPageTitle(0);
        if (title == null) {
            title = "";
        }
        CharSequence titles = adapter.getPageTitle(1);
        if (titles == null) {
            titles = "";
        }
        mLeftSwitch.setText(title);
        mRightSwitch.setText(titles);

        // Values 0 to 2 are kept and anything higher falls back to 1; since setCurrentItem treats
        // every non-zero index as right, both 2 and 5 end on the right side.
        if (mSelectedIndex > 2) {
            mSelectedIndex = 1;
        }
        setCurrentItem(mSelectedIndex);
        requestLayout();
    }

    /************************** 滑动开关 ******************************/

    private void init() {
        Log.i(TAG, "init");
        mSwitchParent = new LinearLayout(context);
        Resources r = this.getContext().getResources();
        int _padding_top = (int) r.getDimension(R.dimen.sliding_button_padding_top);
        int _padding_left = (int) r.getDimension(R.dimen.sliding_button_padding_left);
        mSwitchParent.setPadding(_padding_left, _padding_top, _padding_left, _padding_top);
        mSwitchParent.setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundResource(R.drawable.switch_button_bg);
        // The layer is added before the text row, so FrameLayout draws the labels on top of it.
        mFloatingLayer = new ImageView(context);
        mFloatingLayer.setBackgroundResource(R.drawable.switch_button);
        android.widget.FrameLayout.LayoutParams _fl_param = new android.widget.FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        addView(mFloatingLayer, _fl_param);
        mLeftSwitch = new TextView(context);
        mRightSwitch = new TextView(context);
        setSwitchTextColor(true);
        mLeftSwitch.setBackgroundColor(Color.TRANSPARENT);
        mRightSwitch.setBackgroundColor(Color.TRANSPARENT);
        mLeftSwitch.setGravity(Gravity.CENTER);
        mRightSwitch.setGravity(Gravity.CENTER);
        // getDimension returns pixels; dividing by density and applying it as sp gives back the
        // resource size at a font scale of 1, e.g. 24 px at density 2 becomes 12 sp.
        float textSize = r.getDimension(R.dimen.text_size_medium);
        float density = getResources().getDisplayMetrics().density;
        mLeftSwitch.setTextSize(TypedValue.COMPLEX_UNIT_SP, (textSize / density));
        mRightSwitch.setTextSize(TypedValue.COMPLEX_UNIT_SP, (textSize / density));

        LinearLayout.LayoutParams _l_param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // Both labels share this one params object, and weight 1 on each splits the row's width
        // equally.
        _l_param.weight = 1;
        mLeftSwitch.setLayoutParams(_l_param);
        mRightSwitch.setLayoutParams(_l_param);
        mSwitchParent.addView(mLeftSwitch);
        mSwitchParent.addView(mRightSwitch);
        addView(mSwitchParent, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        mDetector = new GestureDetector(context, new FlowGesture());
    }

    // click switch
    public void switching() {
        Log.i(TAG, "switching");
        // The side comes from the layer's position, not from mNowType. While a posted move is
        // still pending the two disagree, so a second tap in that gap is ignored.
        int type = getType();
        if (mNowType == type) {
            if (type == TYPE_LEFT) {
                sliding(TYPE_RIGHT);
            } else {
                sliding(TYPE_LEFT);
            }
        }
    }

    public void switching(int type) {
        Log.i(TAG, "switching type = " + type);
        sliding(type);
    }

    public void switching(boolean isCheckedLeft) {
        Log.i(TAG, "switching isCheckedLeft :" + isCheckedLeft);
        sliding(isCheckedLeft ? TYPE_LEFT : TYPE_RIGHT);
    }

    // get key type
    private int getType() {
        Log.i(TAG, "getType ");
        return mOffsetX == 0 ? TYPE_LEFT : TYPE_RIGHT;
    }

    /**
     * 宽度计算
     **/

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int wmode = MeasureSpec.getMode(widthMeasureSpec);

        int height = MeasureSpec.getSize(heightMeasureSpec);
        int hmode = MeasureSpec.getMode(heightMeasureSpec);

        // The best-size helpers return their input, so the view keeps the size the parent offered.
        width = getBestWidth(width);
        height = getBestHeight(height);
        mTotalWidth = width;
        int wSpec = MeasureSpec.makeMeasureSpec(width, wmode);
        int hSpec = MeasureSpec.makeMeasureSpec(height, hmode);

        // For example, a 300 px width gives 150 + 20 = 170 px for the layer, so the right-hand
        // target offset is 300 − 170 = 130.
        mFloatingLayerWidth = getFlowWidth(width);
        mFloatingLayer.measure(MeasureSpec.makeMeasureSpec(mFloatingLayerWidth, wmode), hSpec);

        mSwitchParent.measure(wSpec, hSpec);

        setMeasuredDimension(wSpec, hSpec);
    }

    private int getBestWidth(int width) {
        return width;
    }

    private int getBestHeight(int height) {
        return height;
    }

    private int getFlowWidth(int total) {
        return total / 2 + (total / 15);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after FrameLayout has placed its children, so it replaces the parent's placement of
        // the layer with one at mOffsetX.
        setup(mFloatingLayer, mOffsetX);
    }

    private void setup(View child, int offset) {
        // Keeps the layer's measured size and pins its top to 0; only the horizontal offset
        // changes.
        child.layout(offset, 0, child.getMeasuredWidth() + offset, child.getMeasuredHeight());
    }

    public void closeClickEvent() {
        this.isOpenClick = false;
    }

    public void openClickEvent() {
        this.isOpenClick = true;
    }

    private void sliding(int type) {

        int nowPosX = mOffsetX;
        final int targetX = getX(type);
        // Before the first measure both ends are 0, so the type decides too.
        if (nowPosX != targetX || type != mNowType) {
            // The offset is applied in a posted runnable, so the layer moves on the next frame,
            // once measured, while mNowType and the pager change at once.
            mIconSelector = new Runnable() {
                public void run() {
                    mOffsetX = getX(type);
                    requestLayout();
                    mIconSelector = null;
                }
            };
            post(mIconSelector);
            mNowType = type;
            // The pager and the text colours change now, before the posted offset has been
            // applied.
            performOnCheck(mNowType);
        }

    }

    /**
     * TYPE_LEFT and unknown types give 0; TYPE_RIGHT gives the room left after the layer, e.g. 130
     * for a 300 px width with a 170 px layer.
     */
    private int getX(int type) {
        Log.i(TAG, "getX type = " + type);
        if (type == TYPE_LEFT) {
            return 0;
        } else if (type == TYPE_RIGHT) {
            return mTotalWidth - mFloatingLayerWidth;
        } else {
            return 0;
        }
    }

    /**
     * The type constants double as page indexes, so TYPE_LEFT selects page 0 and TYPE_RIGHT page
     * 1, each with a smooth scroll.
     */
    private void performOnCheck(int type) {
        Log.i(TAG, "performOnCheck type = " + type + "mListener is null:" + (mListener == null));
        if (type == TYPE_LEFT) {
            mViewPager.setCurrentItem(TYPE_LEFT, true);
            setSwitchTextColor(true);
        } else if (type == TYPE_RIGHT) {
            mViewPager.setCurrentItem(TYPE_RIGHT, true);
            setSwitchTextColor(false);
        } else {
            mViewPager.setCurrentItem(TYPE_LEFT, true);
            setSwitchTextColor(true);
        }
    }

    private void setSwitchTextColor(boolean isleft) {
        // White marks the selected half, and the other half takes the normal button colour.
        if (isleft) {
            mLeftSwitch.setTextColor(getResources().getColor(R.color.white));
            mRightSwitch.setTextColor(getResources().getColor(R.color.connect_btn_color_normal));
        } else {
            mLeftSwitch.setTextColor(getResources().getColor(R.color.connect_btn_color_normal));
            mRightSwitch.setTextColor(getResources().getColor(R.color.white));
        }
    }

    public TextView getLeftView() {
        return mLeftSwitch;
    }

    public TextView getRightView() {
        return mRightSwitch;
    }

    /** 滚动处理 **/

    private int getFlowXWithLimit(double nowX, double flowX) {
        // A position below 0 nudges the layer and returns 0. A position past the right end nudges
        // it back and clamps. For a 300 px width and a 170 px layer, nowX 140 returns 130, and
        // nowX 80 returns flowX truncated to an int.
        int result = 0;
        if (nowX < 0) {
            shake(TYPE_LEFT);
        } else if (nowX > mTotalWidth - mFloatingLayerWidth) {
            shake(TYPE_RIGHT);
            result = mTotalWidth - mFloatingLayerWidth;
        } else {
            result = (int) flowX;
        }
        return result;
    }

    private void shake(int type) {
        int amplitude = 0;
        // The nudge always points inward: +2 at the left end and −2 at the right end.
        if (type == TYPE_LEFT) {
            amplitude = ARGUMENT_SHAKE;
        } else if (type == TYPE_RIGHT) {
            amplitude = -ARGUMENT_SHAKE;
        }
        mOffsetX += amplitude;
        requestLayout();
    }

    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        int x = (int) event.getX();

        if (event.getAction() == MotionEvent.ACTION_UP) {

            // Releases at or left of the midpoint count as left, e.g. x 150 in a 300 px view is
            // left.
            int type = x <= mTotalWidth / 2 ? TYPE_LEFT : TYPE_RIGHT;
            // 与当前type一致则sliding
            if (type == mNowType) {
                sliding(type);
            }

        }

        // On ACTION_DOWN this returns onDown's result; when that is false, Android sends this view
        // no further events for the gesture, so the ACTION_UP branch above only runs for presses
        // that began on the layer.
        return mDetector.onTouchEvent(event);
    }

    class FlowGesture extends GestureDetector.SimpleOnGestureListener {

        public FlowGesture() {
            super();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            boolean isDown = false;
            int x = (int) e.getX();
            int y = (int) e.getY();
            Rect hitRect = new Rect();
            mFloatingLayer.getHitRect(hitRect);
            if (hitRect.contains(x, y)) {
                isDown = true;
            } else {
                if (isOpenClick) {
                    switching();
                }
            }
            return isDown;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (isOpenClick) {
                switching();
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            return true;
        }
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel, e.g. 3 dp at density 1.5 gives 4.5
     * + 0.5 = 5 px.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The same rounding in reverse, e.g. 5 px at density 1.5 gives 3.33 + 0.5, which truncates to
     * 3 dp.
     */
    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

}
