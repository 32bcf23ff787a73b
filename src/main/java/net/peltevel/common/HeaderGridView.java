/*
 * Extends GridView so header views come before the data, each one spanning a full row. setAdapter
 * wraps the caller's adapter in a HeaderAdapter that shifts data positions past the header slots,
 * and onMeasure passes the measured column count to it so each header fills exactly one row.
 * HeaderContainer stretches each header to the grid's content width.
 */
package net.peltevel.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * 可以加表头的GridView。每个表头单独占一整行(宽度为整个GridView)，排在数据之前。
 * 表头所在位置的getItemId为-1，数据项的id仍是原Adapter的id。
 */
public class HeaderGridView extends GridView {
    /**
     * Headers live in their containers so they can be measured to the full grid width regardless
     * of column width.
     */
    private final ArrayList<HeaderContainer> headers = new ArrayList<HeaderContainer>();
    private HeaderAdapter headerAdapter = null;

    public HeaderGridView(Context context) {
        super(context);
    }

    /**
     * 加一个占满整行的表头
     */
    public void addHeaderView(View view) {
        HeaderContainer container = new HeaderContainer(getContext());
        container.addView(view);
        headers.add(container);
        // A header added after setAdapter needs a data change notice so the grid adds its row.
        if (headerAdapter != null) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (headerAdapter != null) {
            // Unregisters the old wrapper's observer so changes in the previous adapter no longer
            // refresh this grid.
            headerAdapter.release();
        }
        headerAdapter = adapter == null ? null : new HeaderAdapter(adapter);
        super.setAdapter(headerAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 列数在测量后才确定，表头行要占满这一行的所有列
        if (headerAdapter != null) {
            // The column count is only known after measuring; setNumColumns notifies only when it
            // changes, so repeated measures do not keep triggering new layouts.
            headerAdapter.setNumColumns(getNumColumns());
        }
    }

    /**
     * 表头外层，宽度取GridView的整个内容宽度
     */
    private class HeaderContainer extends FrameLayout {
        HeaderContainer(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The target width is the grid's measured width minus its left and right padding;
            // before the grid is measured this is not positive and the given spec is kept.
            int targetWidth = HeaderGridView.this.getMeasuredWidth()
                    - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            if (targetWidth > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * 在原Adapter前加上表头行：每个表头占numColumns个位置，第一个位置放表头，其余为不可见的占位
     */
    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter adapter;
        /**
         * Starts at 1 so positions can be worked out before the first measure.
         */
        private int numColumns = 1;
        /**
         * Forwards the wrapped adapter's change and invalidation events, so data updates reach the
         * grid through this wrapper.
         */
        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(observer);
        }

        void release() {
            adapter.unregisterDataSetObserver(observer);
        }

        void setNumColumns(int n) {
            // Values below 1 are raised to 1, so the division and remainder in getView never
            // divide by zero.
            if (n < 1) n = 1;
            if (n != numColumns) {
                numColumns = n;
                notifyDataSetChanged();
            }
        }

        private int getHeaderCount() {
            // Each header takes a whole row of slots: 2 headers in 3 columns take positions 0 to
            // 5, and data position 6 maps to item 0.
            return headers.size() * numColumns;
        }

        @Override
        public int getCount() {
            return getHeaderCount() + adapter.getCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Header slots are never enabled, so with any header present not all items are
            // enabled.
            return headers.size() == 0 && adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            int hc = getHeaderCount();
            return position >= hc && adapter.isEnabled(position - hc);
        }

        @Override
        public Object getItem(int position) {
            int hc = getHeaderCount();
            return position < hc ? null : adapter.getItem(position - hc);
        }

        @Override
        public long getItemId(int position) {
            int hc = getHeaderCount();
            // Header slots report id -1 so they cannot be mistaken for a data item's id.
            return position < hc ? -1 : adapter.getItemId(position - hc);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            // Headers use the header-or-footer type, which needs no type of its own here, so the
            // wrapped adapter's count is enough.
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            int hc = getHeaderCount();
            // That type keeps the grid from recycling header slots as convertView for data items.
            return position < hc ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER : adapter.getItemViewType(position - hc);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int hc = getHeaderCount();
            if (position >= hc) {
                return adapter.getView(position - hc, convertView, parent);
            }
            // With 3 columns, position 4 is header 1 and column 1, so it gets a spacer; position 3
            // returns the container itself.
            HeaderContainer container = headers.get(position / numColumns);
            if (position % numColumns == 0) {
                return container;
            }
            // 同一行其余列：不可见的占位，高度与表头相同
            View space = new View(parent.getContext());
            space.setVisibility(View.INVISIBLE);
            // The container's height is 0 before its first layout, so spacers only match it after
            // the grid lays out again.
            space.setMinimumHeight(container.getHeight());
            return space;
        }
    }
}
