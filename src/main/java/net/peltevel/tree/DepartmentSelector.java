/*
 * Builds a full-screen picker for a department tree inside an Activity. getView creates the header
 * and list once, then starts an HttpFetch on the given url; its text reply arrives in
 * doFetchAction and NodeTools parses it into a tree. The list shows the flat list data, which is
 * rebuilt from the tree's expanded nodes whenever the tree loads or a branch with children is
 * toggled. Checkboxes mark nodes as selected, and the confirm text packs the chosen nodes into a
 * string, returns it with result code 2028 and finishes the Activity.
 */
package net.peltevel.tree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.TrigonView;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.tools.ViewSizeObserve;

public class DepartmentSelector implements HttpFetchAction {
    private TopNavigator header;
    private Activity activity;
    private String url=null;
    private String title="";
    /**
     * Screen size in pixels, filled in getView; w sizes both the root layout and the list.
     */
    private int w=0, h=0;
    private LinearLayout main =null;
    private ListView listView=null;
    private ListAdapter adapter=null;
    private HttpFetch httpFetch=null;
    // 左边距
    private int leftMargin=0,leftContentMargin=0;
    /**
     * View ids used to find the two arrow views and the checkbox again inside a recycled row, so
     * they must differ from each other and from the text id 1000.
     */
    private final static int UN_EXPAND_ID = 1100;
    private final static int EXPAND_ID = 1101;
    private final static int SELECTED_ID = 1102;
    private final static int USER_IMAGE_ID=1200;
    private long taskId = -1;
    private boolean isProcess= false;
    private String actionName = null;
    // 允许多选取
    private boolean isMultiSelected = false;
    private Node selectedNode = null;    // 只选择一个node
    private String tmpStr = null;

    /**
     * Only stores the arguments; nothing is built or fetched until getView is called.
     */
    public DepartmentSelector(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public void setProcess(boolean process, String actionName) {
        this.actionName = actionName;
        this.isProcess = process;
    }

    /**
     * Read each time a checkbox or the confirm text is clicked, so it should be set before the
     * user starts choosing; nothing switches it back to single choice.
     */
    public void setMultiSelected() {
        this.isMultiSelected = true;
    }

    /**
     * Later calls return the layout already built, so the fetch starts only once per instance.
     */
    public View getView(Activity activity) {
        if(this.main!=null)
            return (View)this.main;

        this.activity = activity;
        this.w = this.activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        this.h = this.activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // scale must be set before the getDip2Pix calls below and before ListAdapter is created,
        // which passes it to the icon context; while it is 0 every dip size becomes 0 pixels.
        this.scale = this.activity.getBaseContext().getResources().getDisplayMetrics().density;

        this.leftContentMargin = this.getDip2Pix(28);
        this.txtWidth = this.getDip2Pix(250);

        this.leftMargin = this.getDip2Pix(20);

        this.main = new LinearLayout(activity);
        this.main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mainParams=new LinearLayout.LayoutParams(this.w, LinearLayout.LayoutParams.MATCH_PARENT);
        this.main.setLayoutParams(mainParams);

        this.header = TopNavigator.getTopNavigator(activity);
        this.header.setBackName("关闭", true);
        this.header.setTitle(this.title);
        TextView rightText = new TextView(activity);
        rightText.setTextColor(Color.parseColor("#FFFFFF"));
        rightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        rightText.setText("确定");
        rightText.setGravity(Gravity.CENTER);
        this.header.setRightView(rightText);
        rightText.setOnClickListener(this.doSelect);
        this.main.addView(this.header.getView());

        this.header.setBackOnClickListener(backClick);

        int viewId=9001;
        // Header height in a local that hides the field h; it is passed to ViewSizeObserve
        // together with the list's id.
        int h = this.header.getHeight();
        this.listView = new ListView(activity);
        this.listView.setId(viewId);
        // An empty ColorDrawable as selector, so pressed rows show no highlight.
        this.listView.setSelector(new ColorDrawable());
        this.adapter = new ListAdapter(activity);
        this.listView.setAdapter(this.adapter);
        LinearLayout.LayoutParams listParams=new LinearLayout.LayoutParams(this.w, LinearLayout.LayoutParams.MATCH_PARENT);
        this.listView.setLayoutParams(listParams);
        ColorDrawable color = new ColorDrawable(Color.GRAY);
        int dividerHeight = 1;
        // The divider is inset by leftContentMargin, so the 1-pixel gray line starts under the row
        // content instead of at the screen edge.
        InsetDrawable dividerDrawble = new InsetDrawable(color, this.leftContentMargin, 0, 0, 0);
        this.listView.setDivider(dividerDrawble);
        this.listView.setDividerHeight(dividerHeight);
        this.listView.setBackgroundColor(Parameter.mainColor);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                //position: 点击ListItem的下标(0~x)
                if(data==null)
                    return;

                if(position<data.size()) {
                    Node node = data.get(position);
                    // Leaves have no expand action; their selection changes only through the
                    // checkbox.
                    if(node.isLeafNode())
                        return;
                    node.chgExpand();
                    // A node with children changes which rows are visible, so data is recomputed
                    // from the tree and the adapter is notified. A group with no children only
                    // swaps its two arrows in the clicked row, because the row list stays the
                    // same.
                    if(node.length()>0) {
                        // 重置data
                        data = tools.getExpandNodes();
                        try {
                            if(adapter!=null)
                                adapter.notifyDataSetChanged();
                        } catch(Exception e) {}
                    } else {
                        TrigonView unExExtendImg = (TrigonView)itemView.findViewById(UN_EXPAND_ID);
                        TrigonView extendImg = (TrigonView)itemView.findViewById(EXPAND_ID);
                        if(node.isExpand()) {
                            unExExtendImg.setVisibility(View.GONE);
                            extendImg.setVisibility(View.VISIBLE);
                        } else {
                            unExExtendImg.setVisibility(View.VISIBLE);
                            extendImg.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });

        // Request id 1 is handed back to doFetchAction, which does not look at it; the reply is
        // handled there.
        this.httpFetch = new HttpFetch(url, this, 1);
        this.httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        this.httpFetch.startTask();

        this.main.addView(this.listView);

        ViewSizeObserve.createViewSizeObserve(this.main, viewId, h);

        return this.main;
    }

    private View.OnClickListener doSelect = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doDepartmentSelect();
        }
    };

    /**
     * Each entry has the form id,value/name. In multi mode it walks every node of the tree, not
     * just visible rows, so checked nodes inside collapsed branches count, and entries are joined
     * with ;; — nodes (d1, 10, HQ) and (u2, 20, Ann) give d1,10/HQ;;u2,20/Ann. In single mode only
     * selectedNode is used, and only while it is still checked.
     */
    private void doDepartmentSelect() {
        StringBuilder rtn = new StringBuilder();
        if (this.isMultiSelected) {
            ArrayList<Node> nodes = this.tools.getAllNodes();
            Node node;
            for (int i=0;i<nodes.size();i++) {
                node = nodes.get(i);
                if (node.isSelected()) {
                    if (rtn.length()>0)
                        rtn.append(";;");
                    rtn.append(node.getId()).append(",").append(node.getValue()).append("/").append(node.getName());
                }
            }
        } else {
            if (this.selectedNode != null && this.selectedNode.isSelected()) {
                rtn.append(this.selectedNode.getId()).append(",").append(this.selectedNode.getValue()).append("/").append(this.selectedNode.getName());
            }
        }

        // With nothing selected the screen stays open and a toast asks the user to pick a
        // department.
        if (rtn.length()==0) {
            Toast.makeText(this.activity, "请选择部门", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("return",rtn.toString());
        // The string goes back under the extra key return with result code 2028; the fetch is
        // ended before the Activity finishes.
        this.activity.setResult(2028, intent);
        endTask();
        this.activity.finish();
    }

    /**
     * Switches the fetch to CONTINUE_AFTER_FETCH and resumes it; doPause puts back
     * WAIT_AFTER_FETCH, the mode getView starts with. Neither does anything before getView has
     * created the fetch.
     */
    public void doResume() {
        if (this.httpFetch!=null) {
            this.httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            this.httpFetch.doResume();
        }
    }

    /**
     * Does nothing before getView has created the fetch; both the confirm path and the close path
     * call it.
     */
    public void endTask() {
        if (this.httpFetch!=null) {
            this.httpFetch.endTask();
        }
    }

    public void doPause() {
        if (this.httpFetch!=null) {
            this.httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }
    }

    /**
     * Close handler: hides the soft keyboard for this view's window, ends the fetch, finishes
     * without setting a result and plays the close animation.
     */
    private final View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 隐藏软键盘
            InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            endTask();
            activity.finish();
            activity.overridePendingTransition(R.anim.activity_show, R.anim.activity_close);
        }
    };

    @Override
    public void doFetchAction(int requestId, int status, String content) {
        if (status!=0)
            return;

        try {
            if (content.length()==0) {
                AlertDialog.Builder build=new AlertDialog.Builder(this.activity);
                build.setMessage("当前无可选择部门");
                build.setCancelable(false);
                build.setPositiveButton("确定", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                });
                AlertDialog ad = build.create();
                ad.show();
            } else {
                // 将结果解析为节点树
                this.tools.createNodeTreeFromString(content);
                // data is replaced only after the whole string has parsed; if parsing throws
                // partway, the tree may already hold some nodes while data keeps its previous
                // value.
                this.data = this.tools.getExpandNodes();
            }
        } catch(Exception e) {
            Log.e("test1", "parse department list", e);
            Toast.makeText(this.activity, "数据加载失败", Toast.LENGTH_SHORT).show();
        }

        try {
            if(this.adapter!=null)
                this.adapter.notifyDataSetChanged();
        } catch(Exception e) {}
    }

    /**
     * tools holds the tree for the whole screen; data is the flat list of currently visible rows
     * in tree order, indexed by position in the adapter and the click handlers, and it stays null
     * until the first successful parse.
     */
    private NodeTools tools = new NodeTools();
    private ArrayList<Node> data = null;

    private UserIconManage uim = new UserIconManage();
    /**
     * Refreshes the list when an icon download finishes; it is registered on uim in the
     * ListAdapter constructor.
     */
    private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener(){
        @Override
        public void finishDownload(int requestCode, String[] key) {

            try {
                if(adapter!=null)
                    adapter.notifyDataSetChanged();
            } catch(Exception e) {}
        }
    };

    /**
     * Rows are FrameLayouts holding two arrow views, a text view with id 1000 and a checkbox. New
     * rows are built in full, while recycled rows are found by these ids and refreshed, so any new
     * child must be handled in both branches.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private UserIconManage.IconContext iContext = null;

        public ListAdapter(Context context)
        {
            this.context = context;
            this.iContext = uim.newIconContext(this.context, scale, UserIconManage.IconContext.ICON_TYPE_BIG);
            uim.setOnDownloadListener(onDownloadListener);
        }

        @Override
        public int getCount()
        {
            // Null before the first successful parse, which shows an empty list.
            if (data==null)
                return 0;

            return data.size();
        }

        @Override
        public Node getItem(int position)
        {
            return data.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, android.view.ViewGroup parent)
        {
            Node node = getItem(position);
            FrameLayout convert = null;
            FrameLayout.LayoutParams ps = null;

            // Arrow sizes derive from 8 dip: 8 dip wide and 12 dip tall, for example 16 by 24
            // pixels at density 2.0.
            int textSize=8;
            // 手动画一个Img（伸展功能图标）
            int imgWidth = getDip2Pix(textSize);
            int imgHeight = getDip2Pix(textSize+4);

            if (convertView==null) {
                convert = new FrameLayout(this.context);

                TrigonView unExpandExtendImg = new TrigonView(this.context, Color.parseColor("#B0B0B0"));
                unExpandExtendImg.setId(UN_EXPAND_ID);
                FrameLayout.LayoutParams imgPs = new FrameLayout.LayoutParams(imgWidth, imgHeight);
                // The collapsed arrow is imgWidth wide and imgHeight tall; the expanded one below
                // swaps the two sizes.
                imgPs.rightMargin = imgHeight-imgWidth;
                imgPs.gravity = Gravity.CENTER_VERTICAL;
                unExpandExtendImg.setLayoutParams(imgPs);
                convert.addView(unExpandExtendImg);
                TrigonView expandExtendImg = new TrigonView(this.context, Color.GRAY);
                expandExtendImg.setDirection(TrigonView.DIRECTION_BOTTOM);
                expandExtendImg.setId(EXPAND_ID);
                imgPs = new FrameLayout.LayoutParams(imgHeight, imgWidth);
                imgPs.gravity = Gravity.CENTER_VERTICAL;
                expandExtendImg.setLayoutParams(imgPs);
                expandExtendImg.setVisibility(View.GONE);
                convert.addView(expandExtendImg);
                if (node.isExpand()) {
                    unExpandExtendImg.setVisibility(View.GONE);
                    expandExtendImg.setVisibility(View.VISIBLE);
                } else {
                    unExpandExtendImg.setVisibility(View.VISIBLE);
                    expandExtendImg.setVisibility(View.GONE);
                }

                // 根据level计算缩进边距
                if(node.getLevel()>1) {
                    // Each level past the first adds twice the arrow width: at density 2.0
                    // leftContentMargin is 56 and imgWidth 16, so level 3 starts at 56 + 16*2*2 =
                    // 120 pixels. Top and bottom padding equal imgHeight.
                    convert.setPadding(leftContentMargin+(imgWidth*2*(node.getLevel()-1)), imgHeight, 0, imgHeight);
                } else {
                    convert.setPadding(leftContentMargin, imgHeight, 0, imgHeight);
                }

                TextView text1 = new TextView(this.context);
                text1.setId(1000);
                text1.setSingleLine();
                text1.setTextColor(Color.parseColor("#303030"));
                text1.setLineSpacing(0, (float) 1.2);
                text1.setGravity(Gravity.CENTER_VERTICAL);
                text1.setEllipsize(TextUtils.TruncateAt.END);
                ps = new FrameLayout.LayoutParams(txtWidth, getDip2Pix(40));
                // The text starts after the arrow area, imgHeight + imgWidth from the padded edge.
                ps.leftMargin=imgHeight+imgWidth;
                ps.gravity = Gravity.CENTER_VERTICAL;
                text1.setLayoutParams(ps);
                text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                text1.setText(node.getName());
                convert.addView(text1);

                CheckBox cb = new CheckBox(this.context);
                cb.setId(SELECTED_ID);
                // Not focusable, so the row still receives the list item clicks that expand and
                // collapse the node.
                cb.setFocusable(false);
                ps = new FrameLayout.LayoutParams(getDip2Pix(40), getDip2Pix(40));
                ps.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                // The right margin is 1.4 times the 20-dip leftMargin, for example 40 * 1.4 = 56
                // pixels at density 2.0.
                ps.rightMargin = (int)(leftMargin*1.4);
                cb.setLayoutParams(ps);
                cb.setChecked(node.isSelected());
                convert.addView(cb);
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox)v;
                        // The position comes from the tag and not from the one captured when the
                        // row was built, because recycled rows get a new tag in each getView; tag
                        // 10003 means data index 3.
                        int index = (Integer)cb.getTag()-10000;
                        Node node = data.get(index);
                        node.setSelected(cb.isChecked());
                        // In single mode, checking a different node clears the previous node's
                        // flag and redraws the list so its checkbox shows unchecked; in multi mode
                        // each node keeps its own flag.
                        if (node.isSelected() && !isMultiSelected) {
                            if (selectedNode!=null && selectedNode!=node) {
                                selectedNode.setSelected(false);
                                try {
                                    if (adapter!=null)
                                        adapter.notifyDataSetChanged();
                                } catch(Exception e) {}
                            }
                        }
                        // Set on an uncheck too, which is why confirm tests isSelected before
                        // using it.
                        selectedNode = node;
                    }
                });
                // The tag is the position offset by 10000, read back by the click handler above.
                cb.setTag(10000+position);
            } else {
                // A recycled row may have shown another node at another level, so text, padding,
                // arrows, checked state and tag are all reset to the new node.
                convert = (FrameLayout)convertView;
                TextView text1 = (TextView)convert.findViewById(1000);
                text1.setText(node.getName());
                TrigonView unExpandExtendImg = (TrigonView)convert.findViewById(UN_EXPAND_ID);
                TrigonView expandExtendImg = (TrigonView)convert.findViewById(EXPAND_ID);

                // 根据level计算缩进边距
                if(node.getLevel()>1) {
                    convert.setPadding(leftContentMargin+(imgWidth*2*(node.getLevel()-1)), imgHeight, 0, imgHeight);
                } else {
                    convert.setPadding(leftContentMargin, imgHeight, 0, imgHeight);
                }
                ps = (FrameLayout.LayoutParams)text1.getLayoutParams();
                ps.leftMargin = imgHeight+imgWidth;
                text1.setLayoutParams(ps);

                if (node.isExpand()) {
                    unExpandExtendImg.setVisibility(View.GONE);
                    expandExtendImg.setVisibility(View.VISIBLE);
                } else {
                    unExpandExtendImg.setVisibility(View.VISIBLE);
                    expandExtendImg.setVisibility(View.GONE);
                }

                CheckBox cb = (CheckBox)convert.findViewById(SELECTED_ID);
                cb.setVisibility(View.VISIBLE);
                cb.setChecked(node.isSelected());
                cb.setTag(10000+position);
            }

            return convert;
        }
    }

    private float scale = 0;

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 25 dip at density 1.5 is 37.5
     * and becomes 38.
     */
    public int getDip2Pix(double dipValue)
    {
        return (int) (dipValue * this.scale + 0.5f);
    }

    /**
     * Fixed text width of 250 dip, set in getView; longer names are cut with an ellipsis.
     */
    private int txtWidth = 0;
}
