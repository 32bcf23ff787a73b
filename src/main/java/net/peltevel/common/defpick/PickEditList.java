/*
 * Builds an overlay panel that lists the picked rows, drawn through the List section of the pick
 * config, with an edit icon on each row. initView must run first: it builds the hidden view tree
 * and the adapter. setItemsData then fills the list with the beans whose count is above zero.
 * Tapping a row's icon opens ItemPickEdit or PickNumEdit, depending on the pick method, and their
 * finish callback goes through alterItemData. That method drops rows whose count fell to zero,
 * closes the panel when it empties and tells the OnItemChangeListener.
 */
package net.peltevel.common.defpick;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.common.UITools;
import net.peltevel.common.def.ElementContext;
import net.peltevel.common.def.ListConfig;
import net.peltevel.image.UserIconManage;

public class PickEditList {

    /**
     * Called after an editor finishes with a bean that reports a change, once the list has been
     * updated.
     */
    public static interface OnItemChangeListener {
        public void onItemChange(PickDataBean item);
    }

    /**
     * The adapter reads the outer class's fields directly (data list, configs, screen width,
     * shared ElementContext). It must therefore be created after pickListConfig and scale are set,
     * which initView does.
     */
    class ListAdapter  extends BaseAdapter {
        private Context context = null;
        private UserIconManage.IconContext iContext = null;
        private int cellPadding = 0;

        /**
         * The outer download listener is registered on uim so that finished icon downloads refresh
         * the list.
         */
        public ListAdapter(Context context) {
            this.context = context;
            this.iContext = uim.newIconContext(this.context, scale, pickListConfig.getIconType());    // 创建IconContext
            this.cellPadding = getDip2Pix(12);

            uim.setOnDownloadListener(onDownloadListener);
        }

        public int getCount() {
            return _dataList.size();
        }

        public PickDataBean getItem(int position) {
            return _dataList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row gets a container for the List config to build into, plus a fixed-id edit icon.
         * The view index of the built elements is stored in the row's tag, so a recycled row can
         * point the shared ElementContext back at its own elements before values are set.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            PickDataBean item = getItem(position);

            FrameLayout layout = null;
            FrameLayout cellLayout = null;
            int cellWidth = 0;
            int cellHeight = 0;
            if (convertView == null) {
                layout = new FrameLayout(context);
                // Style 0 draws straight into the row frame at full screen width and the
                // configured cell height.
                if (pickListConfig.getListStyle() == 0) {
                    cellLayout = layout;
                    cellWidth = screenWidth;
                    cellHeight = pickListConfig.getCellHeight();

                    FrameLayout.LayoutParams _param = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

                    layout.setLayoutParams(_param);
                    layout.setPadding(0, 0, 0, cellPadding);
                    layout.setBackgroundColor(Color.parseColor("#FAFAFA"));
                } else if (pickListConfig.getListStyle() == 1) {
                    layout.setBackgroundColor(Color.parseColor("#F0F0F0"));
                    // Style 1 nests a rounded white card, inset by the padding on the left, right
                    // and top. For example, a 1080 px screen at density 3 gives a padding of 36 px
                    // and a card width of 1080 - 72 = 1008.
                    cellWidth = screenWidth - cellPadding * 2;
                    cellHeight = pickListConfig.getCellHeight() - cellPadding;

                    GradientDrawable drawable = UITools.createShape(getDip2Pix(5), "#FFFFFF");

                    FrameLayout cl = new FrameLayout(context);
                    cl.setBackground(drawable);
                    cl.setPadding(0, 0, 0, cellPadding);
                    FrameLayout.LayoutParams _param = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                    _param.topMargin = cellPadding;
                    _param.rightMargin = cellPadding;
                    _param.leftMargin = cellPadding;
                    cl.setLayoutParams(_param);

                    layout.addView(cl);
                    cellLayout = cl;
                }

                // A single ElementContext is shared by every row; it is created when the first row
                // is built.
                if (elementContext == null)
                    elementContext = new ElementContext(activity, uim, iContext);
                elementContext.setWidth(cellWidth);
                elementContext.setHeight(cellHeight);
                elementContext.setContentView(cellLayout);
                // The context is set to this cell's size and container before the config builds
                // into it.
                pickListConfig.builderView(elementContext);

                int pad = getDip2Pix(12);
                ImageView iv = new ImageView(context);
                // The fixed id 999 lets a recycled row find its icon again.
                iv.setId(999);
                iv.setPadding(pad, pad, pad, pad);
                iv.setImageResource(R.drawable.editx);
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(getDip2Pix(44), getDip2Pix(44));
                // The icon is pinned 75 dip in from the right edge, and its top comes from the
                // listEditY setting.
                param.leftMargin = screenWidth - getDip2Pix(75);
                param.topMargin = getDip2Pix(pickConfig.listEditY);
                iv.setLayoutParams(param);
                if (cellLayout != null) {
                    cellLayout.addView(iv);
                }
                iv.setOnClickListener(editItemListener);

                // The view index is stored with a 1000 offset, and the offset is subtracted again
                // before rebinding.
                layout.setTag(elementContext.getViewIndex() + 1000);
            } else {
                if (pickListConfig.getListStyle() == 0) {
                    cellLayout = layout = (FrameLayout) convertView;
                } else if (pickListConfig.getListStyle() == 1) {
                    layout = (FrameLayout) convertView;
                    cellLayout = (FrameLayout) layout.getChildAt(0);
                }
            }
            ImageView iv = (ImageView) cellLayout.findViewById(999);
            // The position is refreshed on every bind because a recycled row may now show another
            // position, and the click listener reads it from here.
            iv.setTag(position);

            int index = (Integer)layout.getTag();

            // The shared context must point at this row's container and view index before
            // setValue, or the values would land in another row's elements.
            elementContext.setContentView(cellLayout);

            elementContext.setViewIndex(index - 1000); // 根据视图序号复用已建立的元素
            pickListConfig.setValue(elementContext, item.getData());

            return layout;
        }
    }

    /**
     * The overlay root; once it is built, later initView calls return it unchanged.
     */
    private View mView = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private ViewGroup rootView = null;
    private ElementContext elementContext = null;
    private PickConfig pickConfig = null;
    private ListConfig pickListConfig = null;
    private ArrayList<PickDataBean> _dataList = null;
    private Activity activity = null;
    /**
     * Index of the row currently open in an editor, or -1 when no row is open.
     */
    private int selectedIdx = -1;
    private int screenWidth = -1;

    /**
     * Only hides the overlay; the data list is kept.
     */
    private final View.OnClickListener closeViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mView.setVisibility(View.GONE);
        }
    };

    /**
     * The row position comes from the icon's tag, which is set in getView.
     */
    private final View.OnClickListener editItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer)v.getTag();

            if (pickConfig.selectMethod == PickConfig.PickMethod.Select) {
                editItem(position);
            } else {
                numberEdit(position);
            }

        }
    };

    /**
     * Only beans with num > 0 are kept, so counts of [2,0,1] give two rows. The same bean objects
     * are held, so edits change the caller's beans. The adapter is only notified once initView has
     * created it.
     */
    public void setItemsData(ArrayList<PickDataBean> dataList) {
        if (_dataList == null) {
            _dataList = new ArrayList<>();
        } else
            _dataList.clear();

        for (int i=0;i<dataList.size();i++) {
            PickDataBean item = dataList.get(i);
            if (item.num > 0) _dataList.add(item);
        }

        try {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } catch (Exception e) { }
    }
    /**
     * scale is refreshed on every call, even when the cached view is returned. Everything else
     * runs only once, so later calls with another rootView or pickConfig have no effect.
     */
    public View initView(Activity activity, ViewGroup rootView, PickConfig pickConfig) {
        this.activity = activity;
        scale = this.activity.getBaseContext().getResources().getDisplayMetrics().density;

        if (mView != null) return mView;

        this.rootView = rootView;
        selectedIdx = -1;
        this.pickConfig = pickConfig;
        this.pickListConfig = pickConfig.getPickListConfig();

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();//获取屏幕尺寸。
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        int statusHeight = UITools.getStatusHeight(activity);
        // The header is 10 dip plus the status bar. The white content panel starts below it and
        // fills the rest of the screen height.
        int headerHeight = getDip2Pix(10) + statusHeight;
        this.screenWidth = screenWidth;

        FrameLayout rootLayout = new FrameLayout(activity);
        rootLayout.setLayoutParams( new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        // A translucent dark backdrop covers the whole root.
        rootLayout.setBackground(UITools.createShape(0, "#40000000"));

        FrameLayout contentLayout = new FrameLayout(activity);
        contentLayout.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams  contentParam = new FrameLayout.LayoutParams(screenWidth, screenHeight - headerHeight);
        contentParam.leftMargin = 0;
        contentParam.topMargin = headerHeight;
        contentLayout.setLayoutParams( contentParam );
        rootLayout.addView(contentLayout);

        FrameLayout titleLayout = new FrameLayout(activity);
        titleLayout.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, getDip2Pix(44)));
        contentLayout.addView(titleLayout);

        TextView nameView = new TextView(activity);
        titleLayout.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, getDip2Pix(44)));
        nameView.setGravity(Gravity.CENTER);
        nameView.setText("已选择列表");
        nameView.getPaint().setFakeBoldText(true);
        nameView.setTextColor(Color.WHITE);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        nameView.setBackgroundColor(Parameter.titleColor);
        titleLayout.addView(nameView);
        // Returning true consumes touches on the title bar, so they don't fall through to views
        // beneath the overlay.
        nameView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        int padding = getDip2Pix(11);
        ImageView backIcon = new ImageView(activity);
        backIcon.setPadding(getDip2Pix(12), padding, getDip2Pix(14), padding);
        backIcon.setLayoutParams(new FrameLayout.LayoutParams(getDip2Pix(48), getDip2Pix(44)));
        backIcon.setImageResource(R.drawable.back);
        titleLayout.addView(backIcon);
        backIcon.setOnClickListener(closeViewListener);

        listView = new ListView(activity);
        // An empty ColorDrawable removes the visible press highlight on rows.
        listView.setSelector(new ColorDrawable());
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        FrameLayout.LayoutParams listParam = new FrameLayout.LayoutParams(screenWidth, LayoutParams.FILL_PARENT);
        // The list starts below the 44 dip title bar.
        listParam.topMargin = getDip2Pix(44);
        listView.setLayoutParams(listParam);

        // A 20 dip footer leaves blank space after the last row.
        FrameLayout footerView = new FrameLayout(activity);
        AbsListView.LayoutParams param =
                new AbsListView.LayoutParams(screenWidth, LayoutParams.WRAP_CONTENT);
        param.height = getDip2Pix(20);
        footerView.setLayoutParams(param);

        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        listView.addFooterView(footerView);
        listView.setFooterDividersEnabled(false);
        listView.setDivider(null);
        contentLayout.addView(listView);

        // The panel starts hidden, and show() reveals it.
        rootLayout.setVisibility(View.GONE);

        mView = rootLayout;
        return mView;
    }

    /**
     * Does nothing before initView.
     */
    public void show() {
        if (mView == null) return;
        mView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (mView == null) return;
        mView.setVisibility(View.GONE);
    }

    /**
     * Unlike show and hide, this dereferences mView directly, so initView must already have run.
     */
    public boolean isVisible() {
        return mView.getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing when no row is selected or the index is out of range, and only acts if the bean
     * reports a change. A row whose num is now 0 is removed, and selectedIdx is reset either way.
     */
    private void alterItemData(PickDataBean item) {
        if (selectedIdx == -1 | selectedIdx >= _dataList.size())
            return;

        if (item.isChange()) {
            if (item.num == 0)
                _dataList.remove(selectedIdx);
            selectedIdx = -1;

            // The panel closes itself once the last row is gone.
            if (_dataList.size() == 0) mView.setVisibility(View.GONE); // 当已选列表没有数据时，自动关闭

            try {
                if (adapter != null) adapter.notifyDataSetChanged();
            } catch (Exception e) { }

            if (mOnItemChangeListener != null) {
                mOnItemChangeListener.onItemChange(item);
            }
        }
    }

    /**
     * The editor is created on first use, added to rootView and reused for every later row; its
     * initView only ever sees the first bean. selectedIdx is set before show so that the finish
     * callback knows which row to update.
     */
    private void editItem(int pos) {
        PickDataBean dataBean = _dataList.get(pos);

        if (itemPickEdit == null) {
            itemPickEdit = new ItemPickEdit();
            itemPickEdit.initView(activity, dataBean);
            rootView.addView(itemPickEdit.getView());
            itemPickEdit.setOnFinishEditListener(new ItemPickEdit.OnFinishEditListener() {
                public void finishEdit(PickDataBean item) {
                    alterItemData(item);
                }
            });
        }

        this.selectedIdx = pos;
        itemPickEdit.show(dataBean);
    }

    /**
     * The lazy creation, reuse and selectedIdx order are the same as in editItem, but with the
     * quantity editor used in Count mode.
     */
    private void numberEdit(int pos) {
        PickDataBean dataBean = _dataList.get(pos);

        if (pickNumEdit == null) {
            pickNumEdit = new PickNumEdit();
            pickNumEdit.initView(activity, dataBean);
            rootView.addView(pickNumEdit.getView());
            pickNumEdit.setOnFinishEditListener(new PickNumEdit.OnFinishEditListener() {
                public void finishEdit(PickDataBean item) {
                    alterItemData(item);
                }
            });
        }

        this.selectedIdx = pos;
        pickNumEdit.show(dataBean);
    }

    private ItemPickEdit itemPickEdit = null;
    private PickNumEdit pickNumEdit = null;

    // 获取页面显示头像文件或显示下载
    private final UserIconManage uim = new UserIconManage();
    /**
     * The list is redrawn after any icon download finishes, so new images appear in visible rows.
     */
    private final UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int handle, String[] filePaths) {
            try {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } catch (Exception e) { }
        }
    };

    /**
     * Stays 0 until initView, and getDip2Pix returns 0 until then. With a density of 2.625, 12 dip
     * gives 31.5 + 0.5 = 32 px after truncation.
     */
    private float scale = 0;
    public int getDip2Pix(double dipValue) {
        return (int) (dipValue * scale + 0.5);
    }

    /**
     * Only one listener is held; setting another replaces it.
     */
    private OnItemChangeListener mOnItemChangeListener = null;
    public void setOnItemChangeListener(OnItemChangeListener listener) {
        mOnItemChangeListener = listener;
    }

}
