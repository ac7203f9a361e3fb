/*
 * Stand-in for androidx.viewpager.widget.ViewPager (androidx.viewpager is served only from
 * Google's Maven repository): a horizontal pager with the members the viewer calls. It keeps the
 * current page and its two neighbours instantiated through the adapter, lays the pages out side by
 * side with the page margin between them, follows a sideways drag and settles on the nearest page
 * or, after a fling, on the next one.
 */
package androidx.viewpager.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class ViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAGGING = 1;
    private static final int SCROLL_STATE_SETTLING = 2;

    private PagerAdapter adapter;
    private OnPageChangeListener listener;
    private final SparseArray<Object> items = new SparseArray<Object>();
    private int currentItem = 0;
    private int pageMargin = 0;
    private int scrollState = SCROLL_STATE_IDLE;

    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX, downY, lastX;
    private boolean dragging = false;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            currentItem = Math.max(0, Math.min(currentItem, adapter.getCount() - 1));
            populate();
            requestLayout();
        }
    };

    public ViewPager(Context context) {
        super(context);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            adapter.startUpdate(this);
            for (int i = 0; i < items.size(); i++)
                adapter.destroyItem(this, items.keyAt(i), items.valueAt(i));
            adapter.finishUpdate(this);
            items.clear();
        }
        adapter = newAdapter;
        currentItem = 0;
        scroller.forceFinished(true);
        scrollTo(0, 0);
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            populate();
        }
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setPageMargin(int marginPixels) {
        pageMargin = marginPixels;
        requestLayout();
    }

    /**
     * Shows the page at the position, kept within the pages there are.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() == 0)
            return;
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != currentItem;
        currentItem = item;
        populate();

        int x = item * (getWidth() + pageMargin);
        if (smoothScroll && getWidth() > 0 && x != getScrollX()) {
            // The Scroller's default duration is used whatever the distance, where androidx scales
            // the settle time with distance and fling velocity, up to 600 ms.
            scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0);
            setScrollState(SCROLL_STATE_SETTLING);
            postInvalidate();
        } else {
            scroller.forceFinished(true);
            scrollTo(x, 0);
            setScrollState(SCROLL_STATE_IDLE);
        }
        if (changed && listener != null)
            listener.onPageSelected(item);
    }

    /**
     * Instantiates the current page and its neighbours, and destroys the pages further away.
     */
    private void populate() {
        int count = adapter.getCount();
        adapter.startUpdate(this);
        for (int i = items.size() - 1; i >= 0; i--) {
            int position = items.keyAt(i);
            if (position >= count || Math.abs(position - currentItem) > 1) {
                adapter.destroyItem(this, position, items.valueAt(i));
                items.removeAt(i);
            }
        }
        for (int position = Math.max(0, currentItem - 1); position <= Math.min(count - 1, currentItem + 1); position++) {
            if (items.get(position) == null)
                items.put(position, adapter.instantiateItem(this, position));
        }
        adapter.finishUpdate(this);
    }

    private int positionOf(View child) {
        for (int i = 0; i < items.size(); i++) {
            if (adapter.isViewFromObject(child, items.valueAt(i)))
                return items.keyAt(i);
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = adapter == null ? -1 : positionOf(child);
            if (position >= 0) {
                int left = position * (width + pageMargin);
                child.layout(left, 0, left + width, b - t);
            }
        }
        if (scroller.isFinished() && !dragging)
            scrollTo(currentItem * (width + pageMargin), 0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int pageWidth = getWidth() + pageMargin;
        if (listener != null && pageWidth > 0) {
            int position = l / pageWidth;
            listener.onPageScrolled(position, (l - position * pageWidth) / (float) pageWidth, l - position * pageWidth);
        }
    }

    private void setScrollState(int state) {
        if (state != scrollState) {
            scrollState = state;
            if (listener != null)
                listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        } else if (scrollState == SCROLL_STATE_SETTLING) {
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    /**
     * Claims a drag that goes sideways further than the touch slop.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = event.getY();
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                if (!dragging && dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    lastX = event.getX();
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || adapter.getCount() == 0)
            return false;
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);

        int pageWidth = getWidth() + pageMargin;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Any move drags at once here, even within the touch slop when the drag began on
                // the pager itself; androidx checks the slop in onTouchEvent too. Only the first
                // pointer is followed, where androidx tracks the active pointer across pointer
                // down and up.
                dragging = true;
                setScrollState(SCROLL_STATE_DRAGGING);
                int maxX = (adapter.getCount() - 1) * pageWidth;
                // The scroll stops hard at the first and last page, with none of the edge effects
                // androidx draws there.
                scrollTo(Math.max(0, Math.min(maxX, getScrollX() + Math.round(lastX - event.getX()))), 0);
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                dragging = false;

                int target = Math.round(getScrollX() / (float) pageWidth);
                if (Math.abs(velocity) > minFlingVelocity)
                    target = velocity < 0 ? currentItem + 1 : currentItem - 1;
                setCurrentItem(target, true);
                break;
        }
        return true;
    }
}
