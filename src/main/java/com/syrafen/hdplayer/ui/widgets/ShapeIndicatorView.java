package com.syrafen.hdplayer.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.syrafen.hdplayer.R;

/**
 * Draws the selected-tab indicator of a TabLayout as a rounded bar along this view's bottom edge,
 * following the pager while it scrolls. It also keeps tab and page in step: tapping a tab moves
 * the pager, and a page change selects its tab.
 */
public class ShapeIndicatorView extends View implements TabLayout.OnTabSelectedListener,
        ViewPager.OnPageChangeListener {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float mBarHeight;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private int mPosition;
    private float mOffset;
    private int mScrollState;

    public ShapeIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(ContextCompat.getColor(context, R.color.orange));
        mBarHeight = 3 * getResources().getDisplayMetrics().density;
    }

    public void setupWithTabLayout(TabLayout tabLayout) {
        mTabLayout = tabLayout;
        // This view draws the indicator in place of the TabLayout's own.
        tabLayout.setSelectedTabIndicatorHeight(0);
        tabLayout.addOnTabSelectedListener(this);
        mPosition = Math.max(tabLayout.getSelectedTabPosition(), 0);
        // A scrollable tab row moves its tabs under the bar.
        tabLayout.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        invalidate();
                    }
                });
    }

    public void setupWithViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        mPosition = viewPager.getCurrentItem();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // With a pager the bar follows the pager's own scroll callbacks.
        if (mViewPager != null) {
            if (mViewPager.getCurrentItem() != tab.getPosition())
                mViewPager.setCurrentItem(tab.getPosition());
        } else
            moveTo(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mPosition = position;
        mOffset = positionOffset;
        mTabLayout.setScrollPosition(position, positionOffset, false);
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // A pager that is not scrolling (not laid out yet, or a jump) sends no scroll offsets.
        if (mScrollState == ViewPager.SCROLL_STATE_IDLE)
            moveTo(position);
        if (mTabLayout.getSelectedTabPosition() != position)
            mTabLayout.getTabAt(position).select();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        mScrollState = state;
    }

    private void moveTo(int position) {
        mPosition = position;
        mOffset = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTabLayout == null || mTabLayout.getChildCount() == 0)
            return;
        ViewGroup strip = (ViewGroup) mTabLayout.getChildAt(0);
        View tab = strip.getChildAt(mPosition);
        if (tab == null)
            return;
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = strip.getChildAt(mPosition + 1);
        if (next != null && mOffset > 0) {
            left += (next.getLeft() - left) * mOffset;
            right += (next.getRight() - right) * mOffset;
        }
        // Tab positions are in the TabLayout's scrolled frame; move them into this view's.
        int[] tabsAt = new int[2];
        int[] selfAt = new int[2];
        mTabLayout.getLocationInWindow(tabsAt);
        getLocationInWindow(selfAt);
        float dx = tabsAt[0] - selfAt[0] - mTabLayout.getScrollX();
        float bar = Math.min(mBarHeight, getHeight());
        mRect.set(left + dx, getHeight() - bar, right + dx, getHeight());
        canvas.drawRoundRect(mRect, bar / 2, bar / 2, mPaint);
    }
}
