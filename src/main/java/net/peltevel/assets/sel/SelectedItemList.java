/*
 * Builds a full-screen overlay that lists selected asset items, each shown as a card with an icon,
 * name, count, category, model, an optional return date and a memo. initView builds the view tree
 * once, returns it hidden for the caller to place, and show/hide toggle it. setItemsData keeps the
 * items with a positive quantity in _dataList, which the inner adapter reads directly. Tapping a
 * card's edit icon opens a SelectEdit that is created on first use and filled from that item. When
 * editing ends, alterItemData writes the values back, drops zero-quantity rows, refreshes the list
 * and reports the item to the OnItemChangeListener.
 */
package net.peltevel.assets.sel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.assets.I_AssetsConstant;
import net.peltevel.common.UITools;
import net.peltevel.view.LetterSpacingTextView;

public class SelectedItemList implements I_AssetsConstant {
    /**
     * Stays -1 until initView sets it; the value 2 adds a return-date row to every card, and the
     * value is also passed to SelectEdit.
     */
    private int selectType = -1;

    private View mView = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private ViewGroup rootView = null;
    private ArrayList<ItemBean> _dataList = null;
    private Activity activity = null;

    /**
     * Created on the first edit and reused for every later edit, so its view is added to rootView
     * only once.
     */
    private SelectEdit selectEdit = null;

    /**
     * Position in _dataList of the row being edited, or -1 when none is; editItem sets it and
     * alterItemData clears it after a change.
     */
    private int selectedIdx = -1;
    /**
     * Screen width in pixels, captured in initView before the adapter is built, because the
     * adapter's column widths and x positions are derived from it.
     */
    private int w = -1;

    /**
     * Hides the overlay without discarding it, so a later show() reuses the same views.
     */
    private final View.OnClickListener closeViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mView.setVisibility(View.GONE);
        }
    };

    private final View.OnClickListener editItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The click comes from the edit ImageView; its parent is the card FrameLayout and that
            // card's parent is the row LinearLayout that getView tags with the position, so this
            // depends on that nesting.
            View cellView = (View)v.getParent().getParent();
            Integer index = (Integer) cellView.getTag();
            editItem(index);
        }
    };

    /**
     * Display density; until initView sets it, getDip2Pix returns 0 for any input, since (int)(dip
     * * 0 + 0.5) is 0.
     */
    private float scale = 0;

    public SelectedItemList() {
    }

    /**
     * 更新数据
     *
     * @param dataList .
     */
    public void setItemsData(ArrayList<ItemBean> dataList) {
        // The existing list is cleared and refilled rather than replaced, so the adapter keeps
        // reading the same object.
        if (_dataList == null) {
            _dataList = new ArrayList<>();
        } else {
            _dataList.clear();
        }
        // Only references are stored, so later edits in alterItemData change the caller's ItemBean
        // objects; for quantities [3, 0, 1] the list ends with two rows.
        for (int i = 0; i < dataList.size(); i++) {
            ItemBean b = dataList.get(i);
            if (b.num > 0) {        // 只有数量大于 0 的情况列入这个列表进行后续的数据操作，否则就不用了
                _dataList.add(b);
            }
        }
        // Before initView there is no adapter, so the new data is simply held until the list is
        // built.
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {}
    }

    /**
     * activity and scale are refreshed on every call, even when the view already exists, but
     * rootView and selectType keep the values from the first call.
     */
    public View initView(Activity activity, ViewGroup rootView, int selectType) {
        this.activity = activity;
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;

        if (mView != null) {        // 界面已经加载好了
            return mView;
        }
        this.rootView = rootView;
        this.selectedIdx = -1;
        this.selectType = selectType;

        // The panel spans the full width and starts below the status bar plus 10dp; e.g. height
        // 1920, status bar 72, density 3 gives wh = 72 + 30 = 102 and ly = 1920 - 102 = 1818.
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        int statusHeight = UITools.getStatusHeight(activity);
        int wv = 0;
        int wh = statusHeight + this.getDip2Pix(10);

        final int lx = screenWidth + wv;
        final int ly = screenHeight - wh;

        w = screenWidth;
        
        FrameLayout layout = new FrameLayout(activity);
        layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The outer layer fills the parent with a translucent black backdrop behind the white
        // panel.
        layout.setBackground(UITools.createShape(0, "#40000000"));

        // 主界面
        final FrameLayout mainView = new FrameLayout(activity);
        mainView.setBackgroundColor(Color.WHITE);
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(lx, ly);
        ((FrameLayout.LayoutParams)lp).leftMargin = 0;
        ((FrameLayout.LayoutParams)lp).topMargin = wh;
        mainView.setLayoutParams(lp);
        
        layout.addView(mainView);
        
        // title bar
        FrameLayout titleBar = new FrameLayout(activity);
        // The title bar is 44dp high; the list below gets a 44dp top margin so it starts beneath
        // the bar.
        ViewGroup.LayoutParams titleLp = new FrameLayout.LayoutParams(lx, this.getDip2Pix(44));
        titleBar.setLayoutParams(titleLp);
        mainView.addView(titleBar);

        // Title
        TextView title = new TextView(activity);
        titleLp = new FrameLayout.LayoutParams(lx, this.getDip2Pix(44));
        titleBar.setLayoutParams(titleLp);
        title.setGravity(Gravity.CENTER);
        title.setText("已选择列表");
        title.getPaint().setFakeBoldText(true);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        title.setBackgroundColor(Parameter.titleColor);
        titleBar.addView(title);

        // 不让点穿到下面的图层
        title.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        
        int backBtnPadding = this.getDip2Pix(11);
        // padding is in dp and converted when used; the back button gets 12dp on the left, 14dp on
        // the right and 11dp top and bottom inside a 48x44dp box.
        int padding = 12;
        
        ImageView backBtn = new ImageView(activity);
        backBtn.setPadding(this.getDip2Pix(padding), backBtnPadding, this.getDip2Pix(14), backBtnPadding);
        backBtn.setLayoutParams(new FrameLayout.LayoutParams(this.getDip2Pix(48), this.getDip2Pix(44)));
        backBtn.setImageResource(R.drawable.back);
        titleBar.addView(backBtn);
        backBtn.setOnClickListener(closeViewListener);

        listView = new ListView(activity);
        // An empty ColorDrawable as selector removes the pressed highlight on rows.
        listView.setSelector(new ColorDrawable());
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));

        lp = new FrameLayout.LayoutParams(lx, ViewGroup.LayoutParams.MATCH_PARENT);
        ((FrameLayout.LayoutParams)lp).topMargin = this.getDip2Pix(44);
        listView.setLayoutParams(lp);

        // A 20dp blank footer leaves space below the last card; it uses AbsListView.LayoutParams
        // because it is a child of the ListView.
        FrameLayout footLayout = new FrameLayout(activity);
        ViewGroup.LayoutParams footLayoutLp = new AbsListView.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        footLayoutLp.height = this.getDip2Pix(20);
        footLayout.setLayoutParams(footLayoutLp);
        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        listView.addFooterView(footLayout);
        listView.setFooterDividersEnabled(false);
        listView.setDivider(null);  // 去掉线
        mainView.addView(listView);

        // The overlay starts hidden, so show() is needed to display it.
        layout.setVisibility(View.GONE);
        mView = layout;

        return mView;
    }
    
    /**
     * Does nothing before initView has created the view.
     */
    public void show() {
        if (mView == null) {
            return;
        }
        mView.setVisibility(View.VISIBLE);
    }
    
    public void hide() {
        if (mView == null) {
            return;
        }
        mView.setVisibility(View.GONE);
    }

    /**
     * Reads mView directly, so it is meant to be called only after initView.
     */
    public boolean isVisible() {
        return mView.getVisibility() == View.VISIBLE;
    }

    // 将编辑结果写回选中的数据项
    private void alterItemData(SelectEdit selectEdit) {
        // Returns when no row is selected or the stored position is beyond the current list.
        if (selectedIdx == -1 | selectedIdx >= _dataList.size()) {
            return;
        }
        ItemBean item = _dataList.get(selectedIdx);
        if (selectEdit.isChange()) {
            item.num = selectEdit.num;
            item.fieldValue = selectEdit.fieldValue;
            item.memo = selectEdit.memo;
            item.isChange = true;
            if (item.num == 0) {
                _dataList.remove(selectedIdx);
            }
            // Clearing the selection means a second finish callback without a new editItem returns
            // at the guard above.
            selectedIdx = -1;
            if (_dataList.size() == 0) {
                // The overlay closes itself once the last item has been removed.
                mView.setVisibility(View.GONE);
            }
            // 刷新数据
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {}

            if (mOnItemChangeListener != null) {
                mOnItemChangeListener.onItemChange(item);
            }
        }
    }

    /**
     * index is the adapter position read from the row tag. The editor, its view in rootView and
     * its finish listener are set up once; later calls only refill the fields. selectedIdx is set
     * before show() so the finish callback writes back to this row.
     */
    private void editItem(int index) {
        if (selectEdit == null) {
            selectEdit = new SelectEdit();
            selectEdit.initView(activity, selectType);
            rootView.addView(selectEdit.getView());
            selectEdit.setOnFinishEditListener(new SelectEdit.OnFinishEditListener() {
                @Override
                public void finishEdit(SelectEdit selectEdit) {
                    alterItemData(selectEdit);
                }
            });
        }
        ItemBean item = _dataList.get(index);
        selectEdit.setZclx(item.zclx);
        selectEdit.setZcmc(item.zcmc);
        selectEdit.setKcsl(item.kcsl);
        selectEdit.num = item.num;
        selectEdit.fieldValue = item.fieldValue;
        selectEdit.memo = item.memo;

        selectedIdx = index;
        selectEdit.show();
    }

    /**
     * Rounds to the nearest pixel; e.g. 44dp at density 2.75 gives 121.5 and then 121, and 0.5dp
     * at density 1.5 gives 1.25 and then 1.
     */
    public int getDip2Pix(double dip) {
        return (int)(dip * scale + 0.5);
    }

    /**
     * Optional; while it is null, changes are applied without any notification.
     */
    private OnItemChangeListener mOnItemChangeListener = null;

    public void setOnItemChangeListener(OnItemChangeListener listener) {
        mOnItemChangeListener = listener;
    }

    public interface OnItemChangeListener {
        void onItemChange(ItemBean item);
    }

    /**
     * Reads the outer _dataList directly and builds every card in code, positioning children
     * inside a FrameLayout with pixel margins.
     */
    class ListAdapter extends BaseAdapter {

        private Context context = null;

        /**
         * Field initializers call getDip2Pix when the adapter is constructed, so scale must
         * already be set; initView sets it before creating the adapter.
         */
        private final int leftMargin = getDip2Pix(15);   // 第一列 (icon) 的左边界
        private int cellPadding = 0;
        private int lx = 0;
        private int wx = 0;
        private int cLeftMargin = getDip2Pix(70);

        public ListAdapter(Context ctx) {
            context = ctx;
            cellPadding = getDip2Pix(12);

            // lx is the x position of the value column and wx its width; e.g. density 3 and w 1080
            // give leftMargin 45, lx = 45 + 222 = 267, cellPadding 36 and wx = 1080 - 267 - 45 -
            // 36 = 732.
            lx = leftMargin + getDip2Pix(74);
            wx = w - lx - leftMargin - cellPadding;            // 第二列的宽度
        }

        @Override
        public int getCount() {
            return _dataList.size();
        }

        @Override
        public ItemBean getItem(int i) {
            return _dataList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * A new card is built only when no view is recycled; every field is then rebound whatever
         * the case, because a recycled card still shows the previous item's text.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ItemBean item = getItem(i);

            LinearLayout layout;
            if (view == null) {
                layout = new LinearLayout(context);
                layout.setBackgroundColor(Color.parseColor("#F0F0F0"));

                GradientDrawable shape = UITools.createShape(getDip2Pix(5), "#FFFFFF");

                FrameLayout layout1 = new FrameLayout(context);
                layout1.setBackground(shape);
                LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                cellLp.topMargin = cellPadding;
                cellLp.rightMargin = cellPadding;
                cellLp.leftMargin = cellPadding;
                layout1.setLayoutParams(cellLp);
                layout.addView(layout1);

                int iy = getDip2Pix(15);
                ImageView icon = new ImageView(context);
                // The fixed ids let the bind step below find these children with findViewById on
                // recycled cards.
                icon.setId(1001);
                ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(getDip2Pix(20), getDip2Pix(20));
                ((FrameLayout.LayoutParams)lp).leftMargin = leftMargin;
                ((FrameLayout.LayoutParams)lp).topMargin = iy;
                ((FrameLayout.LayoutParams)lp).bottomMargin = iy;
                icon.setLayoutParams(lp);
                layout1.addView(icon);

                int ly = getDip2Pix(15);
                TextView textName = new TextView(context);
                textName.setId(1002);
                textName.setMaxLines(1);
                textName.setTextColor(Color.parseColor("#303030"));
                lp = new FrameLayout.LayoutParams(getDip2Pix(220), getDip2Pix(20));
                ((FrameLayout.LayoutParams)lp).leftMargin = leftMargin + getDip2Pix(29);
                ((FrameLayout.LayoutParams)lp).topMargin = ly - getDip2Pix(1);      // -1 是为了适应文字的高度，微调文字位置
                textName.setLayoutParams(lp);
                textName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                layout1.addView(textName);

                TextView textCount = new TextView(context);
                textCount.setId(1003);
                textCount.setGravity(Gravity.END);
                textCount.setTextColor(Color.parseColor("#0000B0"));
                lp = new FrameLayout.LayoutParams(getDip2Pix(120), getDip2Pix(20));
                ((FrameLayout.LayoutParams)lp).leftMargin = w - leftMargin - getDip2Pix(145);
                ((FrameLayout.LayoutParams)lp).topMargin = ly;
                textCount.setLayoutParams(lp);
                textCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                layout1.addView(textCount);

                // A thin separator 43dp below the card top divides the name line from the detail
                // lines.
                View line = new View(context);
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDip2Pix(0.5));
                ((FrameLayout.LayoutParams)lp).leftMargin = 0;
                ((FrameLayout.LayoutParams)lp).topMargin = ly + getDip2Pix(28);
                line.setLayoutParams(lp);
                line.setBackgroundColor(Color.parseColor("#F0F0F0"));
                layout1.addView(line);

                TextView statusName = new TextView(context);
                statusName.setMaxLines(1);
                statusName.setTextColor(Color.parseColor("#909090"));
                lp = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                ((FrameLayout.LayoutParams) lp).leftMargin = leftMargin;
                ((FrameLayout.LayoutParams) lp).topMargin = ly + getDip2Pix(38);
                statusName.setLayoutParams(lp);
                statusName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                statusName.setText("资产分类：");
                layout1.addView(statusName);

                LetterSpacingTextView statusText = new LetterSpacingTextView(context);
                statusText.setLetterSpacing(1.5f);
                statusText.setId(1004);
                statusText.setMaxLines(1);
                statusText.setTextColor(Color.parseColor("#505050"));
                lp = new FrameLayout.LayoutParams(wx, getDip2Pix(20));
                ((FrameLayout.LayoutParams)lp).leftMargin = lx;
                ((FrameLayout.LayoutParams)lp).topMargin = ly + getDip2Pix(38);
                statusText.setLayoutParams(lp);
                statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                layout1.addView(statusText);

                TextView ggxhName = new TextView(context);
                ggxhName.setMaxLines(1);
                ggxhName.setTextColor(Color.parseColor("#909090"));
                lp = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                ((FrameLayout.LayoutParams)lp).leftMargin = leftMargin;
                ((FrameLayout.LayoutParams)lp).topMargin = getDip2Pix(81);
                ggxhName.setLayoutParams(lp);
                ggxhName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                ggxhName.setText("资产型号：");
                layout1.addView(ggxhName);

                LetterSpacingTextView ggxhText = new LetterSpacingTextView(context);
                ggxhText.setLetterSpacing(1.5f);
                ggxhText.setId(1005);
                ggxhText.setMaxLines(1);
                ggxhText.setTextColor(Color.parseColor("#505050"));
                lp = new FrameLayout.LayoutParams(wx, getDip2Pix(20));
                ((FrameLayout.LayoutParams)lp).leftMargin = lx;
                ((FrameLayout.LayoutParams)lp).topMargin = getDip2Pix(81);
                ggxhText.setLayoutParams(lp);
                ggxhText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                layout1.addView(ggxhText);

                int topj = 0;
                // Only type 2 adds a return-date row at 109dp and sets topj to 27dp, which moves
                // the memo down by one line.
                if (selectType == 2) {
                    TextView returnDateName = new TextView(context);
                    returnDateName.setMaxLines(1);
                    returnDateName.setTextColor(Color.parseColor("#909090"));
                    lp = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                    ((FrameLayout.LayoutParams) lp).leftMargin = leftMargin;
                    ((FrameLayout.LayoutParams) lp).topMargin = getDip2Pix(81 + 28);
                    returnDateName.setLayoutParams(lp);
                    returnDateName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                    returnDateName.setText("归还日期：");
                    layout1.addView(returnDateName);

                    LetterSpacingTextView returnDateText = new LetterSpacingTextView(context);
                    returnDateText.setLetterSpacing(1.5f);
                    returnDateText.setId(1500);
                    returnDateText.setMaxLines(1);
                    returnDateText.setTextColor(Color.parseColor("#0000B0"));
                    lp = new FrameLayout.LayoutParams(wx, getDip2Pix(20));
                    ((FrameLayout.LayoutParams)lp).leftMargin = lx;
                    ((FrameLayout.LayoutParams)lp).topMargin = getDip2Pix(81 + 28);
                    returnDateText.setLayoutParams(lp);
                    returnDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                    layout1.addView(returnDateText);

                    topj = getDip2Pix(27);
                }

                LetterSpacingTextView remarkText = new LetterSpacingTextView(context);
                remarkText.setLetterSpacing(1.5f);
                remarkText.setId(1006);
                remarkText.setMaxLines(3);
                remarkText.setEllipsize(TextUtils.TruncateAt.END);
                remarkText.setTextColor(Color.parseColor("#0000B0"));
                remarkText.setLineSpacing(0, 1.2f);
                // The memo is w - 55dp wide, shows at most three lines ending in an ellipsis, and
                // uses WRAP_CONTENT plus a 15dp bottom margin, so the card height follows the memo
                // length.
                lp = new FrameLayout.LayoutParams(w - getDip2Pix(55), ViewGroup.LayoutParams.WRAP_CONTENT);
                ((FrameLayout.LayoutParams)lp).leftMargin = leftMargin;
                ((FrameLayout.LayoutParams)lp).topMargin = topj + getDip2Pix(81 + 28);
                ((FrameLayout.LayoutParams)lp).bottomMargin = getDip2Pix(15);
                remarkText.setLayoutParams(lp);
                remarkText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                layout1.addView(remarkText);

                // 编辑按钮

                int padding2 = getDip2Pix(12);

                // Its click handler finds the row by walking two parents up, so this icon must
                // stay a direct child of the card inside the row.
                ImageView editIcon = new ImageView(context);
                editIcon.setPadding(padding2, padding2, padding2, padding2);
                editIcon.setImageResource(R.drawable.editx);
                lp = new FrameLayout.LayoutParams(getDip2Pix(44), getDip2Pix(44));
                ((FrameLayout.LayoutParams) lp).leftMargin = w - getDip2Pix(75);
                ((FrameLayout.LayoutParams) lp).topMargin = getDip2Pix(80 - 16);
                editIcon.setLayoutParams(lp);
                layout1.addView(editIcon);
                editIcon.setOnClickListener(editItemListener);
            } else {
                layout = (LinearLayout)view;
            }

            FrameLayout layout1 = (FrameLayout)layout.getChildAt(0);
            // The tag is rewritten on every bind because a recycled row may now show a different
            // position; editItemListener reads it.
            layout.setTag(i);

            ImageView iconView = (ImageView) layout1.findViewById(1001);
            // A zclx of "1" selects the zc icon; any other value, including null, selects xhp.
            if ("1".equals(item.zclx)) {
                iconView.setImageResource(R.drawable.zc);
            } else {
                iconView.setImageResource(R.drawable.xhp);
            }

            TextView textNameView = (TextView) layout1.findViewById(1002);
            if (item.zcmc != null) {
                textNameView.setText(item.zcmc);
            } else {
                textNameView.setText("");
            }

            // The span colours only characters 0 and 1, the label, grey; the colon and the number
            // keep the view's blue, e.g. num 5 shows "数量：5" with just the first two characters
            // grey.
            String countStr = "数量：" + item.num;
            TextView textCountView = (TextView) layout1.findViewById(1003);
            SpannableString ss = new SpannableString(countStr);
            ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#909090"));
            ss.setSpan(span, 0, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            textCountView.setText(ss);

            TextView statusView = (TextView) layout1.findViewById(1004);
            if (item.zcfl != null) {
                statusView.setText(item.zcfl);
            } else {
                statusView.setText("");
            }

            TextView ggxhView = (TextView) layout1.findViewById(1005);
            if (item.zcxh != null) {
                ggxhView.setText(item.zcxh);
            } else {
                ggxhView.setText("");
            }

            // The id 1500 view exists only in cards built while selectType was 2, hence the null
            // check.
            if (selectType == 2) {
                LetterSpacingTextView fieldView = (LetterSpacingTextView) layout1.findViewById(1500);
                if (fieldView != null) {
                    if (item.fieldValue != null) {
                        fieldView.setText(item.fieldValue);
                    } else {
                        fieldView.setText("");
                    }
                }
            }

            // The memo falls back to an empty string, so a recycled card never keeps the previous
            // item's memo.
            TextView remarkView = (TextView) layout1.findViewById(1006);
            if (item.memo != null) {
                remarkView.setText(item.memo);
            } else {
                remarkView.setText("");
            }

            return layout;
        }

    }
}
