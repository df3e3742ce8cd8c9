// Stand-in for androidx RecyclerView: a ViewGroup with one child per adapter item in rows (or columns), D-pad focus, plain scrolling.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Unlike androidx RecyclerView, which needs a LayoutManager and creates views only for items on
 * screen, this stub has no layout manager, lays items out in a single vertical column unless
 * setGrid changes that, and keeps one child view per adapter item.
 */
public class RecyclerView extends ViewGroup {

    private final ArrayList<ViewHolder> mHolders = new ArrayList<>();
    private Adapter mAdapter;
    private boolean mVertical = true;
    private int mSpan = 1;
    private int mSelected;
    private int mMaxScroll;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setFocusableInTouchMode(true);
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter adapter) {
        boolean hadFocus = hasFocus();
        if (hadFocus) {
            // Park focus on the grid itself, so removing the focused item does not send it elsewhere.
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            requestFocus();
            setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        }
        if (mAdapter != null) mAdapter.mViews.remove(this);
        mAdapter = adapter;
        if (adapter != null) adapter.mViews.add(this);
        removeAllViews();
        mHolders.clear();
        mSelected = 0;
        // Scrolling here is the View's own scroll offset; androidx RecyclerView ignores scrollTo
        // and moves its children instead, so its getScrollX and getScrollY stay 0.
        scrollTo(0, 0);
        sync();
        if (hadFocus) requestFocus();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    /** Grid shape for the leanback grids: items fill lines of {@code span} along the cross axis. */
    protected void setGrid(boolean vertical, int span) {
        mVertical = vertical;
        mSpan = Math.max(1, span);
        requestLayout();
    }

    /** Selects an item: keeps it in view and moves focus to it when the grid has focus. */
    protected void select(int position) {
        boolean hadFocus = hasFocus();
        mSelected = position;
        show(position);
        View child = getChildAt(position);
        if (hadFocus && child != null) child.requestFocus();
    }

    // Makes the children match the adapter, reusing each position's view when its type is unchanged.
    @SuppressWarnings("unchecked")
    private void sync() {
        boolean hadFocus = hasFocus();
        int count = mAdapter == null ? 0 : mAdapter.getItemCount();
        for (int i = 0; i < count; i++) {
            int type = mAdapter.getItemViewType(i);
            ViewHolder holder = i < mHolders.size() ? mHolders.get(i) : null;
            if (holder == null || holder.mViewType != type) {
                if (holder != null) {
                    mHolders.remove(i);
                    removeViewAt(i);
                }
                holder = mAdapter.onCreateViewHolder(this, type);
                holder.mViewType = type;
                mHolders.add(i, holder);
                addView(holder.itemView, i);
            }
            holder.mPosition = i;
            mAdapter.onBindViewHolder(holder, i);
        }
        while (mHolders.size() > count) {
            mHolders.remove(count).mPosition = -1;
            removeViewAt(count);
        }
        mSelected = Math.max(0, Math.min(mSelected, count - 1));
        if (hadFocus && !hasFocus()) requestFocus();
        requestLayout();
    }

    @SuppressWarnings("unchecked")
    private void rebind(int start, int count) {
        for (int i = start; i < start + count && i < mHolders.size() && i < mAdapter.getItemCount(); i++) {
            if (mHolders.get(i).mViewType != mAdapter.getItemViewType(i)) {
                sync();
                return;
            }
            mAdapter.onBindViewHolder(mHolders.get(i), i);
        }
    }

    // Scrolls just enough to show the item at position (and keeps the scroll inside the content).
    private void show(int position) {
        View child = getChildAt(position);
        int scroll = mVertical ? getScrollY() : getScrollX();
        if (child != null) {
            int start = mVertical ? child.getTop() - getPaddingTop() : child.getLeft() - getPaddingLeft();
            int end = mVertical ? child.getBottom() + getPaddingBottom() - getHeight()
                    : child.getRight() + getPaddingRight() - getWidth();
            if (start < scroll) scroll = start;
            else if (end > scroll) scroll = end;
        }
        scroll = Math.max(0, Math.min(scroll, mMaxScroll));
        scrollTo(mVertical ? 0 : scroll, mVertical ? scroll : 0);
    }

    private static MarginLayoutParams params(View child) {
        LayoutParams lp = child.getLayoutParams();
        return lp instanceof MarginLayoutParams ? (MarginLayoutParams) lp : new MarginLayoutParams(lp);
    }

    // Size of a child with its margins along the scroll axis (main) or across it.
    private int size(View child, boolean main) {
        if (child.getVisibility() == GONE) return 0;
        MarginLayoutParams lp = params(child);
        return main == mVertical ? child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin
                : child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int crossSpec = mVertical ? widthSpec : heightSpec;
        int crossPad = mVertical ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        int mainPad = mVertical ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        int cellSpec = MeasureSpec.getMode(crossSpec) == MeasureSpec.UNSPECIFIED ? crossSpec
                : MeasureSpec.makeMeasureSpec(Math.max(0, (MeasureSpec.getSize(crossSpec) - crossPad) / mSpan), MeasureSpec.EXACTLY);
        int mainSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int main = 0, cross = 0, line = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = params(child);
            child.measure(getChildMeasureSpec(mVertical ? cellSpec : mainSpec, lp.leftMargin + lp.rightMargin, lp.width),
                    getChildMeasureSpec(mVertical ? mainSpec : cellSpec, lp.topMargin + lp.bottomMargin, lp.height));
            line = Math.max(line, size(child, true));
            cross = Math.max(cross, size(child, false));
            if (i % mSpan == mSpan - 1 || i == getChildCount() - 1) {
                main += line;
                line = 0;
            }
        }
        main += mainPad;
        cross = cross * mSpan + crossPad;
        setMeasuredDimension(resolveSize(mVertical ? cross : main, widthSpec), resolveSize(mVertical ? main : cross, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int n = getChildCount();
        int cell = (mVertical ? r - l - getPaddingLeft() - getPaddingRight() : b - t - getPaddingTop() - getPaddingBottom()) / mSpan;
        int pos = mVertical ? getPaddingTop() : getPaddingLeft();
        for (int i = 0; i < n; i += mSpan) {
            int line = 0;
            for (int j = i; j < Math.min(n, i + mSpan); j++) {
                View child = getChildAt(j);
                MarginLayoutParams lp = params(child);
                int x = (mVertical ? getPaddingLeft() + (j - i) * cell : pos) + lp.leftMargin;
                int y = (mVertical ? pos : getPaddingTop() + (j - i) * cell) + lp.topMargin;
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                line = Math.max(line, size(child, true));
            }
            pos += line;
        }
        mMaxScroll = Math.max(0, mVertical ? pos + getPaddingBottom() - (b - t) : pos + getPaddingRight() - (r - l));
        show(mSelected);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        int position = indexOfChild(child);
        if (position >= 0) {
            mSelected = position;
            show(position);
        }
    }

    // Focus enters the grid on the selected item.
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        View child = getChildAt(mSelected);
        return (child != null && child.requestFocus(direction, previouslyFocusedRect))
                || super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        View child = getChildAt(mSelected);
        int before = views.size();
        if (!hasFocus() && child != null) child.addFocusables(views, direction, focusableMode);
        if (views.size() == before) super.addFocusables(views, direction, focusableMode);
    }

    // D-pad moves by one item across a line and by one line along the scroll axis; as in leanback, focus
    // stays on the first or last line instead of leaving the grid along the scroll axis.
    @Override
    public View focusSearch(View focused, int direction) {
        View child = focused;
        while (child != null && child.getParent() != this) {
            child = child.getParent() instanceof View ? (View) child.getParent() : null;
        }
        if (child == null) return super.focusSearch(focused, direction);
        if (child != focused && child instanceof ViewGroup) {
            View inner = FocusFinder.getInstance().findNextFocus((ViewGroup) child, focused, direction);
            if (inner != null) return inner;
        }
        int p = indexOfChild(child), n = getChildCount();
        int along = direction == (mVertical ? FOCUS_DOWN : FOCUS_RIGHT) ? 1 : direction == (mVertical ? FOCUS_UP : FOCUS_LEFT) ? -1 : 0;
        int across = direction == (mVertical ? FOCUS_RIGHT : FOCUS_DOWN) ? 1 : direction == (mVertical ? FOCUS_LEFT : FOCUS_UP) ? -1 : 0;
        if (along != 0) {
            int target = p + along * mSpan;
            if (target >= n && p / mSpan < (n - 1) / mSpan) target = n - 1;
            return target >= 0 && target < n ? getChildAt(target) : focused;
        }
        int target = p + across;
        if (across != 0 && target >= 0 && target < n && target / mSpan == p / mSpan) return getChildAt(target);
        return super.focusSearch(focused, direction);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams lp) {
        return lp instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) lp) : new MarginLayoutParams(lp);
    }

    /**
     * Any MarginLayoutParams is accepted here, while androidx RecyclerView requires its own
     * RecyclerView.LayoutParams.
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams lp) {
        return lp instanceof MarginLayoutParams;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final ArrayList<RecyclerView> mViews = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Changes apply at once here, creating and binding views on the spot; androidx
         * RecyclerView defers adapter updates to its next layout pass.
         */
        public final void notifyDataSetChanged() {
            for (RecyclerView view : new ArrayList<>(mViews)) view.sync();
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            for (RecyclerView view : new ArrayList<>(mViews)) view.rebind(positionStart, itemCount);
        }

        /**
         * Handled as a full data-set change here: every remaining item is rebound and no removal
         * animation runs, unlike androidx.
         */
        public final void notifyItemRemoved(int position) {
            notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = -1;
        int mViewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return mPosition;
        }
    }
}
