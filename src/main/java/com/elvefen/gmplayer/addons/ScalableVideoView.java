package com.elvefen.gmplayer.addons;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

/**
 * This class implements TextureView and its UI element can be scale or pan. 
 **/
public class ScalableVideoView extends TextureView implements View.OnTouchListener {
    /**
     * The view is pannable and pinch-zoomable. Scale stays between 1 and 8, and the offsets are
     * kept so the scaled content always covers the view.
     */
    private static final String TAG = "ScalableVideoView";

    private static final float ZOOM_MAX_SCALE = 8.0f;

    /**
     * These are touch-gesture states. CLICK is a touch that has not yet moved DIST_PAN pixels.
     * NONE ignores moves until the next down event.
     */
    private static final int NONE = 3;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final int CLICK = 0;

    private static final int DIST_PAN = 5;
    /**
     * Below 10 px between two fingers, the ratio used for zooming would jump too much, so the
     * pinch is ignored.
     */
    private static final int DIST_ZOOM = 10;

    private int mode = NONE;

    private Point mPanStartPoint = new Point(); // finger start touch point
    private Point mZoomMidPoint = new Point();

    private PointF mZoomMidPointRate = new PointF();
    /**
     * This starts at 1, not 0, so the division in ACTION_MOVE cannot divide by zero before a pinch
     * starts.
     */
    private int mZoomStartDist = 1;
    private float mZoomStartScale = 1.0f;
    private float mScale = 1.0f;

    private int mPanStartXOffset = 0;
    private int mPanStartYOffset = 0;
    private int mXOffset = 0;
    private int mYOffset = 0;

    // for OnTouch detection
    private OnSingleClickListener mListner;

    public ScalableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnTouchListener(this);
    }

    /**
     * <dl>
     * <dd>Description: Set the event listener for OnTouch detection.</dd>
     * <dd>
     * Example Usage 
     *    <blockquote>
     *        <pre>
     *        mVdpTexture.setOnSingleClickListener(this);
     *        </pre>
     *    </blockquote>
     * </dd>
     * </dl>
     * @param listener listener notified on a single click
     */
    public void setOnSingleClickListener(OnSingleClickListener listener) {
        mListner = listener;
    }

    /**
     * <dl>
     * <dd>Description: Reset to initial state of scale.</dd>
     * <dd>
     * Example Usage 
     *    <blockquote>
     *        <pre>
     *        mVdpTexture.resetScale();
     *        </pre>
     *    </blockquote>
     * </dd>
     * </dl>
     */
    public void resetScale() {
        mZoomStartScale = 1.0f;
        mScale = 1.0f;
        mPanStartXOffset = 0;
        mPanStartYOffset = 0;
        mXOffset = 0;
        mYOffset = 0;

        transform();
    }

    /**
     * <dl>
     * <dd>Description: Do a scaling and panning transform on this TextureView.</dd>
     * <dd>
     * Example Usage 
     *    <blockquote>
     *        <pre>
     *        transform();
     *        </pre>
     *    </blockquote>
     * </dd>
     * </dl>
     */
    private void transform() {
        Matrix matrix = new Matrix();

        // The offsets are subtracted, so a positive offset shifts the content left or up. For
        // example, scale 2 and mXOffset 100 shows content x 100 at view x 0.
        matrix.setValues(new float[] { mScale, 0, -mXOffset, 0, mScale,
                -mYOffset, 0, 0, 1 });

        setTransform(matrix);

        invalidate();
    }

    /**
     * Implementation of OnTouchListener to receive touch notification. 
     **/
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            initPanInfo(view, event);

            mode = CLICK;

            break;

        case MotionEvent.ACTION_UP:
            if (mode == CLICK) {
                Log.i(TAG, "mode = onTouchDetect");
                if (mListner != null) {
                    mListner.onSingleClick();
                }
            }
            mode = NONE;

            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            // The starting distance between the two fingers is the baseline. Later scales are the
            // current distance divided by this one.
            mZoomStartDist = distance(event.getX(0), event.getY(0),
                                      event.getX(1), event.getY(1));

            if (mZoomStartDist < DIST_ZOOM) {
                mode = NONE;
            } else {
                mode = ZOOM;

                initZoomInfo(view, event);
            }

            break;

        case MotionEvent.ACTION_POINTER_UP:
            // Lifting any finger ends the gesture. Panning does not resume until the next
            // ACTION_DOWN.
            mode = NONE;

            break;
        case MotionEvent.ACTION_MOVE:
            if (mode == CLICK) {
                // Raw screen coordinates are used here, so the pan does not feed back through the
                // view's own transform.
                if (distance(mPanStartPoint.x, mPanStartPoint.y,
                             event.getRawX(), event.getRawY()) < DIST_PAN) {
                    break;
                } else {
                    mode = DRAG;
                }
            }

            if (mode == DRAG) {
                // The delta is measured from where the touch started, not from the previous event,
                // so rounding errors do not build up.
                doPan((int) event.getRawX() - mPanStartPoint.x,
                      (int) event.getRawY() - mPanStartPoint.y);
            } else if (mode == ZOOM) {
                final int dist = distance(event.getX(0), event.getY(0),
                                          event.getX(1), event.getY(1));

                if (dist >= DIST_ZOOM) {
                    // For example, a 100 px start distance and a 150 px current distance give a
                    // scale of 1.5 times mZoomStartScale.
                    final float scale = (float) dist / mZoomStartDist;

                    doZoom(scale);
                }
            }
            break;
            
        default:
            break;
        }

        return true;
    }

    /**
     * <dl>
     * <dd>Description: Calculate the distance of two points.</dd>
     * <dd>
     * Example Usage 
     *    <blockquote>
     *        <pre>
     *        final int dist = distance(sx,sy,ex,ey);
     *        </pre>
     *    </blockquote>
     * </dd>
     * </dl>
     * @param sx start point X axis
     * @param sy start point Y axis
     * @param ex latest point X axis
     * @param ey latest point Y axis
     * @return distance between (sx,sy) and (ex,ey)
     */
    private int distance(float sx, float sy, float ex, float ey) {
        final float xs = sx - ex;
        final float ys = sy - ey;

        return (int) Math.sqrt(xs * xs + ys * ys);
    }

    /**
     * <dl>
     * <dd>Description: Initial the info required for Zooming (pinch in/out).</dd>
     * <dd>
     * Example Usage 
     *    <blockquote>
     *        <pre>
     *        initZoomInfo(view,event);
     *        </pre>
     *    </blockquote>
     * </dd>
     * </dl>
     * @param view
     * @param event
     */
    private void initZoomInfo(View view, MotionEvent event) {
        mZoomMidPoint.set((int) ((event.getX(0) + event.getX(1)) / 2),
                         (int) ((event.getY(0) + event.getY(1)) / 2));

        // This records the fraction of the scaled content that lies under the pinch midpoint.
        // doZoom keeps that fraction under the same point.
        mZoomMidPointRate.set((mZoomMidPoint.x + mXOffset)
                / (getWidth() * mScale),
                (mZoomMidPoint.y + mYOffset) / (getHeight() * mScale));

        // The zoom is relative to the scale at the moment the pinch started, so repeated pinches
        // multiply.
        mZoomStartScale = mScale;
    }

    /**
     * <dl>
     * <dd>Description: Initial the info required for Panning (sliding).</dd>
     * <dd>
     * Example Usage 
     *    <blockquote>
     *        <pre>
     *        initPanInfo(view,event);
     *        </pre>
     *    </blockquote>
     * </dd>
     * </dl>
     * @param view
     * @param event
     */
    private void initPanInfo(View view, MotionEvent event) {
        mPanStartPoint.set((int) event.getRawX(), (int) event.getRawY());
        mPanStartXOffset = mXOffset;
        mPanStartYOffset = mYOffset;
    }

    /**
     * <dl>
     * <dd>Description: Do the Zooming (pinch in/out).</dd>
     * <dd>
     * Example Usage 
     *    <blockquote>
     *        <pre>
     *        doZoom(scale);
     *        </pre>
     *    </blockquote>
     * </dd>
     * </dl>
     * @param scale zooming scale
     */
    private void doZoom(float scale) {
        mScale = mZoomStartScale * scale;

        // The scale is clamped to the range 1 to 8 before the offsets are computed, because the
        // offset limits depend on it.
        if (mScale < 1.0f) {
            mScale = 1.0f;
        } else if (mScale > ZOOM_MAX_SCALE) {
            mScale = ZOOM_MAX_SCALE;
        }

        // This solves for the offset that puts the saved content fraction back under the midpoint.
        // For example, with rate 0.5, scale 2, width 400 and midpoint 200, the offset is 200.
        mXOffset =(int) (mZoomMidPointRate.x * mScale * getWidth() - mZoomMidPoint.x);
        mYOffset =(int) (mZoomMidPointRate.y * mScale * getHeight() - mZoomMidPoint.y);

        if (mXOffset < 0) {
            mXOffset = 0;
        } else if (mXOffset > (mScale - 1) * getWidth()) {
            mXOffset = (int) ((mScale - 1) * getWidth());
        }

        if (mYOffset < 0) {
            mYOffset = 0;
        } else if (mYOffset > (mScale - 1) * getHeight()) {
            mYOffset = (int) ((mScale - 1) * getHeight());
        }

        transform();
    }

    /**
     * <dl>
     * <dd>Description: Do the Panning (sliding).</dd>
     * <dd>
     * Example Usage 
     *    <blockquote>
     *        <pre>
     *        doPan(pointX,pointY);
     *        </pre>
     *    </blockquote>
     * </dd>
     * </dl>
     * @param pointX horizontal distance moved since the touch started
     * @param pointY vertical distance moved since the touch started
     */
    private void doPan(int pointX, int pointY) {
        // A finger moving right gives a positive pointX, which lowers the offset, so the content
        // follows the finger.
        mXOffset = mPanStartXOffset - pointX;
        mYOffset = mPanStartYOffset - pointY;

        if (mXOffset < 0) {
            mXOffset = 0;
        } else if (mXOffset > (mScale - 1) * getWidth()) {
            mXOffset = (int) ((mScale - 1) * getWidth());
        }

        if (mYOffset < 0) {
            mYOffset = 0;
        } else if (mYOffset > (mScale - 1) * getHeight()) {
            mYOffset = (int) ((mScale - 1) * getHeight());
        }

        transform();
    }

    /**
     * <dl>
     * <dd>Description: This interface is implemented by receivers of single click events.</dd>
     * <dd>
     * Example Usage <br>
     *    <blockquote>
     *        <pre>
     *        public interface OnSingleClickListener {
     *          void onSingleClick();
     *          ...
     *        }
     *        </pre>
     *    </blockquote>
     * </dd>
     * </dl>
     */
    public interface OnSingleClickListener {
        /** Do something when a single click is detected */
        void onSingleClick();
    }
}
