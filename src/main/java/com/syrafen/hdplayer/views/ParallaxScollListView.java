package com.syrafen.hdplayer.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * ListView whose header picture grows while the list is pulled down past its top, up to the zoom
 * ratio times its own height, and springs back when the finger is lifted. When the picture sits in
 * a ViewPager header, the pager grows with it.
 */
public class ParallaxScollListView extends ListView {

    private double mZoomRatio = 1;
    private View[] mViews = new View[0];
    private int[] mHeights;
    private int mGrow;
    private ValueAnimator mSpringBack;

    public ParallaxScollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setZoomRatio(double zoomRatio) {
        mZoomRatio = zoomRatio;
    }

    public void setParallaxImageView(ImageView imageView) {
        setViews(new View[] { imageView });
    }

    public void setParallaxImageView(ImageView imageView, ViewPager viewPager) {
        setViews(new View[] { imageView, viewPager });
    }

    private void setViews(View[] views) {
        setGrow(0);
        mViews = views;
        // Heights are taken at the first pull, once the views have been laid out.
        mHeights = null;
    }

    /**
     * Sets each view's height to its own height plus grow pixels.
     */
    private void setGrow(int grow) {
        if (mHeights == null)
            return;
        mGrow = grow;
        for (int i = 0; i < mViews.length; i++) {
            mViews[i].getLayoutParams().height = mHeights[i] + grow;
            mViews[i].requestLayout();
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY, int maxOverScrollX,
                                   int maxOverScrollY, boolean isTouchEvent) {
        // A negative deltaY from a touch is the finger pulling down at the top.
        if (isTouchEvent && deltaY < 0 && mViews.length > 0) {
            if (mHeights == null && mViews[0].getHeight() > 0) {
                mHeights = new int[mViews.length];
                for (int i = 0; i < mViews.length; i++)
                    mHeights[i] = mViews[i].getHeight();
            }
            if (mHeights != null) {
                int max = (int) (mHeights[0] * (mZoomRatio - 1));
                setGrow(Math.min(max, mGrow - deltaY / 2));
                return true;
            }
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && mSpringBack != null)
            mSpringBack.cancel();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mGrow > 0) {
            mSpringBack = ValueAnimator.ofInt(mGrow, 0);
            mSpringBack.setDuration(300);
            mSpringBack.setInterpolator(new DecelerateInterpolator());
            mSpringBack.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setGrow((Integer) animation.getAnimatedValue());
                }
            });
            mSpringBack.start();
        }
        return super.onTouchEvent(ev);
    }
}
