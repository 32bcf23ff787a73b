/*
 * Shows a tree of departments and users in an expandable list, lets the user pick one or many
 * users, and returns the picks to the calling activity as a packed string. getView builds the
 * header and list and starts an HTTP fetch. doFetchAction parses the reply into a NodeTools tree,
 * and the tree's expanded nodes fill data, which ListAdapter renders row by row. Row taps expand
 * or collapse branches, the selector icon on a leaf toggles its Node's selected flag, and the
 * header's confirm button packs the selected leaves through doUserSelect or, in process mode,
 * doProcessSubmit. setProcess and setMultiSelected are read inside getView, and addSelectedUsers
 * only affects rows built after it, so these belong before getView.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.TrigonView;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.tools.ViewSizeObserve;

/**
 * Implements HttpFetchAction so the fetch started in getView reports back through doFetchAction;
 * one instance owns a single root view, built once and cached in main.
 */
public class UserDeptSelector implements HttpFetchAction {
    private Activity activity;
    private TopNavigator header;
    private String url = null;
    private String title = "";
    /**
     * Screen width and height in pixels, read in getView; w sets the list's width and h / 3 sizes
     * the multi-select panel.
     */
    private int w = 0, h = 0;
    private FrameLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private HttpFetch httpFetch = null;
    /**
     * 20 dp in pixels; 1.5 times this is the right margin of each row's selector icon and gray
     * check.
     */
    private int leftMargin = 0;
    /**
     * Row indent for level 1 and the left inset of the list divider, so dividers start where row
     * content does.
     */
    private int leftContentMargin = 0; // 新左边距离
    /**
     * Values of users already chosen elsewhere, stored as both key and value; such leaves show a
     * gray check and no selector, so they cannot be picked again. Null means none, and rows are
     * then built without the check image.
     */
    private HashMap<String, String> userMap = null;
    /**
     * Task id parsed from the reply header in process mode; stays -1 otherwise and is written at
     * the front of the process result.
     */
    private long taskId = -1;
    /**
     * Process mode: the reply starts with a header line and the confirm button goes through
     * doProcessSubmit.
     */
    private boolean isProcess = false;
    /**
     * Verb shown in the process confirm dialog; null falls back to a default when the dialog is
     * built.
     */
    private String actionName = null;
    /**
     * View ids that let recycled rows find their child views again; they must differ from each
     * other and from the text id 89.
     */
    private static final int UN_EXPAND_ID = 90;
    private static final int EXPAND_ID = 91;
    private static final int SELECTED_ID = 92;
    private static final int CHECK_IMAGE_ID = 93; // 已选中
    private static final int USER_IMAGE_ID = 100;
    private boolean isMultiSelected = false; // 是否多选
    private boolean isReturnMoreInfo = false; // 是否返回用户详细信息
    private Node selectedNode = null; // 单选时记录当前选择的节点
    /**
     * Selected-users panel, created only in multi-select mode; stays null otherwise, and each use
     * checks for that.
     */
    private UserSelectExt userSelectExt = null;
    private boolean isWebview = false; // 是否由Webview调用

    /**
     * url is fetched once getView runs; title is the header text until a process reply replaces
     * it.
     */
    public UserDeptSelector(String title, String url) {
        this.title = title;
        this.url = url;
    }

    /**
     * Must be called before getView, which skips initExtendView in process mode and leaves it to
     * doFetchAction.
     */
    public void setProcess(boolean isProcess, String actionName) {
        this.actionName = actionName;
        this.isProcess = isProcess;
    }

    public void addSelectedUsers(String[] tmpusr) {
        // A null array is ignored and duplicate values collapse into one entry; the map is created
        // on first use and never cleared, so repeated calls accumulate.
        if (tmpusr == null)
            return;
        if (userMap == null)
            userMap = new HashMap<String, String>();
        for (int i = 0; i < tmpusr.length; i++) {
            userMap.put(tmpusr[i], tmpusr[i]);
        }
    }

    public void setMultiSelected() {
        // Read by initExtendView to build the panel, so outside process mode it must be set before
        // getView; in process mode the reply header can also set it.
        this.isMultiSelected = true;
    }

    /**
     * 返回更详细信息，包括：用户名称、机构名称、头像、在线状态及机构id
     */
    public void setReturnMoreInfo() {
        this.isReturnMoreInfo = true;
    }

    public void setFromWebview(boolean isWebview) {
        // When true, the online state in detailed results goes through chgOnline instead of being
        // returned as stored.
        this.isWebview = isWebview;
    }

    public View getView(Activity activity) {
        // Builds the view once and returns the cached main on later calls, ignoring the new
        // activity. Screen metrics and scale are read first because each getDip2Pix call below,
        // and the adapter's icon context, depend on scale.
        if (main != null) {
            return main;
        }
        this.activity = activity;
        w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        leftContentMargin = getDip2Pix(28);
        txtWidth = getDip2Pix(250);
        leftMargin = getDip2Pix(20);
        main = new FrameLayout(activity);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(fl);

        header = TopNavigator.getTopNavigator(activity);
        header.setBackName("关闭", true);
        header.setTitle(title);
        TextView okSubmit = new TextView(activity);
        okSubmit.setTextColor(Color.parseColor("#FFFFFF"));
        okSubmit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        okSubmit.setText("确定");
        okSubmit.setGravity(Gravity.CENTER);
        header.setRightView(okSubmit);
        // Dispatches to process submit or user select according to isProcess at click time.
        okSubmit.setOnClickListener(doSelect);
        main.addView(header.getView());
        header.setBackOnClickListener(backClick);
        header.getHeight();

        listView = new ListView(activity);
        // Id 9001 is the one initExtendView passes to ViewSizeObserve, so both must stay equal.
        listView.setId(9001);
        // An empty ColorDrawable is transparent, so tapped rows show no highlight.
        listView.setSelector(new ColorDrawable());
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        fl = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.MATCH_PARENT);
        // The list sits under the header inside the FrameLayout by being offset by the header
        // height.
        fl.topMargin = header.getHeight();
        listView.setLayoutParams(fl);
        ColorDrawable dividerColor = new ColorDrawable(Color.GRAY);
        // The divider is inset by the level-1 indent so lines start under the row content, not at
        // the screen edge.
        InsetDrawable divider = new InsetDrawable(dividerColor, leftContentMargin, 0, 0, 0);
        listView.setDivider(divider);
        listView.setDividerHeight(1);
        listView.setBackgroundColor(Parameter.mainColor);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores taps that arrive before data is loaded or beyond its end.
                if (data == null || position >= data.size())
                    return;
                Node node = data.get(position);
                if (node.isLeafNode()) // 是叶子节点不处理
                    return;
                // Toggle first; the branches below read the new state.
                node.chgExpand();
                // A branch with children changes the set of visible rows, so data is rebuilt from
                // the tree's expanded nodes and the whole list redrawn. An empty branch changes no
                // rows, so only the two arrows in the tapped row are swapped.
                if (node.length() > 0) { // 有子节点
                    data = tools.getExpandNodes();
                    try {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                    }
                } else { // 无子节点
                    TrigonView unExpand = (TrigonView) view.findViewById(UN_EXPAND_ID);
                    TrigonView expand = (TrigonView) view.findViewById(EXPAND_ID);
                    if (node.isExpand()) {
                        unExpand.setVisibility(View.GONE);
                        expand.setVisibility(View.VISIBLE);
                    } else {
                        unExpand.setVisibility(View.VISIBLE);
                        expand.setVisibility(View.GONE);
                    }
                }
            }
        });
        // The reply comes back through doFetchAction; until then data is null and the list shows
        // nothing.
        httpFetch = new HttpFetch(url, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();
        main.addView(listView);
        // In process mode the reply header may turn on multi-select, so building the panel waits
        // for doFetchAction.
        if (!isProcess) {
            initExtendView();
        }
        return main;
    }

    /**
     * 初始化扩展视图
     */
    private void initExtendView() {
        // Space kept free beside the list is the header height plus, in multi-select mode, the
        // panel height (the panel is created at a third of the screen height); ViewSizeObserve
        // gets main, the list id 9001 and that total.
        int resizeHeight = header.getHeight();
        if (isMultiSelected) {
            userSelectExt = new UserSelectExt(activity, this, h / 3);
        }
        if (userSelectExt != null) {
            resizeHeight += userSelectExt.getViewHeight();
        }
        if (userSelectExt != null)
            userSelectExt.addSelectPanel(main);
        ViewSizeObserve.createViewSizeObserve(main, 9001, resizeHeight);
    }

    /**
     * 调整listview大小
     */
    protected void resizeListView(int size) {
        // List height is main's height minus the header and the given size, e.g. main 1920 px,
        // header 144 px, size 300 px gives 1476 px; the top margin set in getView stays.
        int title_height = header.getHeight();
        int lheight = main.getHeight() - title_height - size;
        FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) listView.getLayoutParams();
        fl.height = lheight;
        listView.setLayoutParams(fl);
    }

    private void doUserSelect() {
        // Result format: entries joined by ";;", each value/name, with
        // /parentName/icon/online/parentId appended when detailed info is on; a leaf with no
        // parent reports 无 and an empty parent id.
        StringBuilder sb = new StringBuilder();
        if (isMultiSelected) {
            // Walks every leaf of the tree, not just visible rows, so selections under collapsed
            // branches still count.
            ArrayList<Node> nodes = tools.getAllLeafNodes();
            for (int i = 0; i < nodes.size(); i++) {
                Node tNode = nodes.get(i);
                if (tNode.isLeafNode() && tNode.isSelected()) {
                    if (sb.length() > 0)
                        sb.append(";;");
                    sb.append(tNode.getValue()).append("/");
                    sb.append(tNode.getName());
                    if (isReturnMoreInfo) {
                        Node parentNode = tNode.getParent();
                        String parentName = (parentNode != null) ? parentNode.getName() : "无";
                        sb.append("/").append(parentName);
                        sb.append("/").append(tNode.getIcon());
                        String onlineState = isWebview ? chgOnline(tNode.getTag()) : tNode.getTag();
                        sb.append("/").append(onlineState); // 在线状态
                        String parentId = (parentNode != null) ? parentNode.getId() : "";
                        sb.append("/").append(parentId);
                    }
                }
            }
        } else {
            // selectedNode may hold a node the user toggled off again, hence the isSelected check.
            if (selectedNode != null && selectedNode.isSelected()) {
                sb.append(selectedNode.getValue()).append("/");
                sb.append(selectedNode.getName());
                if (isReturnMoreInfo) {
                    Node parentNode = selectedNode.getParent();
                    String parentName = (parentNode != null) ? parentNode.getName() : "无";
                    sb.append("/").append(parentName);
                    sb.append("/").append(selectedNode.getIcon());
                    String onlineState = isWebview ? chgOnline(selectedNode.getTag()) : selectedNode.getTag();
                    sb.append("/").append(onlineState); // 在线状态
                    String parentId = (parentNode != null) ? parentNode.getId() : "";
                    sb.append("/").append(parentId);
                }
            }
        }
        // Nothing selected: show a hint and keep the screen open.
        if (sb.length() == 0) {
            Toast.makeText(activity, "请选择用户", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("return", sb.toString());
        // Result code 2018 marks a plain user pick, with the packed string under the extra key
        // return; the fetch is ended before the activity closes.
        activity.setResult(2018, intent);
        endTask();
        activity.finish();
    }

    /**
     * 转换在线状态值：末位为x转为0，为1转为2，其余转为1
     *
     * @param state 状态值
     */
    private String chgOnline(String state) {
        // Only the first character is kept and the code from the last one appended, so middle
        // characters are dropped: "abx" gives "a0", "a5" gives "a1". Null or a string under two
        // characters gives an empty string.
        if (state == null || state.length() < 2) {
            return "";
        }
        if (state.endsWith("x")) {
            return state.substring(0, 1) + "0";
        }
        if (state.endsWith("1")) {
            return state.substring(0, 1) + "2";
        }
        return state.substring(0, 1) + "1";
    }

    private void doProcessSubmit() {
        // Process result: "[taskId];" followed by value,name entries joined by ";", e.g.
        // [12];a,A;b,B.
        StringBuilder sb = new StringBuilder();
        if (isMultiSelected) {
            ArrayList<Node> nodes = tools.getAllLeafNodes();
            for (int i = 0; i < nodes.size(); i++) {
                Node tNode = nodes.get(i);
                if (tNode.isLeafNode() && tNode.isSelected()) {
                    if (sb.length() > 0)
                        sb.append(";");
                    sb.append(tNode.getValue()).append(",");
                    sb.append(tNode.getName());
                }
            }
        } else {
            if (selectedNode != null && selectedNode.isSelected()) {
                sb.append(selectedNode.getValue()).append(",");
                sb.append(selectedNode.getName());
            }
        }
        if (sb.length() == 0) {
            Toast.makeText(activity, "请选择用户", Toast.LENGTH_SHORT).show();
            return;
        }
        // The task id is prefixed only after the empty check, so an empty selection never reaches
        // the dialog.
        sb.insert(0, "[" + taskId + "];");
        // Kept in a field so the dialog's confirm listener can read it after this method returns.
        tmpStr = sb.toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The default verb is stored back into actionName, so later dialogs reuse it.
        if (actionName == null)
            actionName = "发送";
        builder.setTitle("确定" + actionName + "吗？");
        // The dialog closes only through its two buttons; cancel leaves the selection untouched
        // and sets no result.
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.putExtra("return", tmpStr);
                // Result code 2019 marks a process submit.
                activity.setResult(2019, intent);
                endTask();
                activity.finish();
            }
        });
        builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog d = builder.create();
        d.show();
    }

    private View.OnClickListener doSelect = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isProcess)
                doProcessSubmit();
            else
                doUserSelect();
        }
    };
    /**
     * Process result waiting for dialog confirmation; overwritten on each confirm tap.
     */
    private String tmpStr = null;

    /**
     * Hides the soft keyboard, ends the fetch and finishes with a close animation; no result is
     * set.
     */
    private View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(v.getWindowToken(), 0);
            endTask();
            activity.finish();
            activity.overridePendingTransition(R.anim.activity_show, R.anim.activity_close);
        }
    };

    public void doResume() {
        // Switches the fetch to CONTINUE_AFTER_FETCH and resumes it; doPause switches back to
        // WAIT_AFTER_FETCH, the mode getView starts it in.
        if (httpFetch != null) {
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    public void endTask() {
        // Does nothing before getView, while httpFetch is still null.
        if (httpFetch != null) {
            httpFetch.endTask();
        }
    }

    public void doPause() {
        if (httpFetch != null) {
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }
    }

    /**
     * Renders data as rows; getCount is 0 until a reply is parsed. Each row is a FrameLayout with
     * two arrows, an icon, the name, a selector and, when preselected users exist, a gray check,
     * all found again by id when recycled.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private UserIconManage.IconContext iContext = null;

        public ListAdapter(Context context) {
            this.context = context;
            // Uses scale, so the adapter must be built after getView reads the display metrics;
            // also registers the listener that redraws rows when icons finish downloading.
            iContext = uim.newIconContext(this.context, scale, UserIconManage.IconContext.ICON_TYPE_BIG);
            uim.setOnDownloadListener(onDownloadListener);
        }

        @Override
        public int getCount() {
            if (data == null) {
                return 0;
            }
            return data.size();
        }

        @Override
        public Node getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Node node = getItem(position);
            // Sizes in pixels; at scale 1.5 padding is 12, imgPadding 18 and userImgXL 60.
            int padding = getDip2Pix(8);
            int imgPadding = getDip2Pix(12);
            int userImgXL = getDip2Pix(40);

            FrameLayout fl;
            if (convertView == null) {
                fl = new FrameLayout(context);
                TrigonView unExpand = new TrigonView(context, Color.parseColor("#B0B0B0"));
                unExpand.setId(UN_EXPAND_ID);
                // The collapsed arrow is padding wide and imgPadding tall; the expanded arrow
                // below swaps the two, matching its downward direction.
                FrameLayout.LayoutParams fl1 = new FrameLayout.LayoutParams(padding, imgPadding);
                fl1.rightMargin = imgPadding - padding;
                fl1.gravity = Gravity.CENTER_VERTICAL;
                unExpand.setLayoutParams(fl1);
                fl.addView(unExpand);
                TrigonView expand = new TrigonView(context, Color.GRAY);
                expand.setDirection(TrigonView.DIRECTION_BOTTOM);
                expand.setId(EXPAND_ID);
                fl1 = new FrameLayout.LayoutParams(imgPadding, padding);
                fl1.gravity = Gravity.CENTER_VERTICAL;
                expand.setLayoutParams(fl1);
                expand.setVisibility(View.GONE);
                fl.addView(expand);

                // A new row passes null as the view; recycled rows pass their existing icon view
                // instead.
                View image = uim.getIconViewById(iContext, null, node.getIcon(), node.getTag());
                image.setId(USER_IMAGE_ID);
                fl1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                fl1.gravity = Gravity.CENTER_VERTICAL;
                fl1.rightMargin = (imgPadding / 2);
                image.setLayoutParams(fl1);
                fl.addView(image);

                // Leaf rows show the icon and no arrows; branch rows hide the icon and show one
                // arrow for the current expand state.
                if (node.isLeafNode()) {
                    unExpand.setVisibility(View.GONE);
                    expand.setVisibility(View.GONE);
                } else {
                    image.setVisibility(View.GONE);
                    if (node.isExpand()) {
                        unExpand.setVisibility(View.GONE);
                        expand.setVisibility(View.VISIBLE);
                    } else {
                        unExpand.setVisibility(View.VISIBLE);
                        expand.setVisibility(View.GONE);
                    }
                }
                // Indent grows by two paddings per level beyond 1: at scale 1.5 level 3 gives 42 +
                // 2 * 24 = 90 px, while level 1 or lower stays at 42.
                if (node.getLevel() > 1)
                    fl.setPadding(leftContentMargin + (node.getLevel() - 1) * (padding * 2), imgPadding, 0, imgPadding);
                else
                    fl.setPadding(leftContentMargin, imgPadding, 0, imgPadding);
                TextView tmpv = new TextView(context);
                tmpv.setId(89);
                tmpv.setSingleLine();
                tmpv.setTextColor(Color.parseColor("#303030"));
                tmpv.setLineSpacing(0, 1.2f); // 设置间距
                tmpv.setGravity(Gravity.CENTER_VERTICAL);
                tmpv.setEllipsize(TextUtils.TruncateAt.END);
                // The txtWidth width is replaced by MATCH_PARENT below; the left margin clears the
                // icon on leaves and the arrow on branches.
                fl1 = new FrameLayout.LayoutParams(txtWidth, getDip2Pix(40));
                if (node.isLeafNode()) {
                    fl1.leftMargin = userImgXL + 2 * padding;
                } else {
                    fl1.leftMargin = imgPadding + padding;
                }
                fl1.gravity = Gravity.CENTER_VERTICAL;
                fl1.rightMargin = getDip2Pix(5);
                fl1.width = FrameLayout.LayoutParams.MATCH_PARENT;
                tmpv.setLayoutParams(fl1);
                tmpv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                if (node.isLeafNode()) {
                    tmpv.setText(node.getName());
                } else {
                    // Branches show their leaf count in brackets.
                    tmpv.setText(node.getName() + "(" + node.getLeafCount() + ")");
                }
                fl.addView(tmpv);

                int sipadding = getDip2Pix(9);
                ImageView imgv = new ImageView(activity);
                imgv.setPadding(sipadding, sipadding, sipadding, sipadding);
                imgv.setId(SELECTED_ID);
                imgv.setImageResource(R.drawable.unselected);
                fl1 = new FrameLayout.LayoutParams(getDip2Pix(40), getDip2Pix(40));
                fl1.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                fl1.rightMargin = (int) (leftMargin * 1.5);
                imgv.setLayoutParams(fl1);
                // The gray check exists only if userMap was set before this row was built;
                // recycled rows look it up and allow null.
                ImageView chk = null;
                if (userMap != null) {
                    chk = new ImageView(context);
                    chk.setScaleType(ImageView.ScaleType.FIT_XY);
                    chk.setId(CHECK_IMAGE_ID);
                    chk.setImageResource(R.drawable.selgray);
                    fl1 = new FrameLayout.LayoutParams(getDip2Pix(22), getDip2Pix(22));
                    fl1.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    fl1.rightMargin = (int) (leftMargin * 1.5) + sipadding;
                    chk.setLayoutParams(fl1);
                    fl.addView(chk);
                }
                // Branches keep the selector invisible rather than gone so the layout stays the
                // same; a preselected leaf shows the gray check in place of the selector.
                if (!node.isLeafNode()) {
                    imgv.setVisibility(View.INVISIBLE);
                    if (chk != null)
                        chk.setVisibility(View.INVISIBLE);
                } else {
                    if (userMap != null && userMap.get(node.getValue()) != null) {
                        imgv.setVisibility(View.INVISIBLE);
                        if (chk != null)
                            chk.setVisibility(View.VISIBLE);
                    } else {
                        if (node.isSelected())
                            imgv.setImageResource(R.drawable.selected);
                        else
                            imgv.setImageResource(R.drawable.unselected);
                        if (chk != null)
                            chk.setVisibility(View.INVISIBLE);
                    }
                }
                fl.addView(imgv);
                // The listener is attached once per row view and finds its node through the tag
                // 1000 + position, which is refreshed each time the row is rebound, so a recycled
                // row acts on its current node.
                imgv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageView iv = (ImageView) v;
                        int pos = (Integer) iv.getTag() - 1000;
                        Node currNode = data.get(pos);
                        currNode.setSelected(!currNode.isSelected());
                        if (currNode.isSelected()) {
                            iv.setImageResource(R.drawable.selected);
                        } else {
                            iv.setImageResource(R.drawable.unselected);
                        }
                        // The panel is told of each toggle, on or off.
                        if (isMultiSelected && userSelectExt != null) {
                            userSelectExt.doCheck(currNode);
                        }
                        // 单选时取消之前选中的节点
                        if (currNode.isSelected() && !isMultiSelected && selectedNode != null && selectedNode != currNode) {
                            // The old node's row may be on screen, so the list is redrawn to clear
                            // its icon.
                            selectedNode.setSelected(false);
                            try {
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                            }
                        }
                        // Set even when the tap deselected, so selectedNode can hold an unselected
                        // node; readers check isSelected.
                        selectedNode = currNode;
                    }
                });
                imgv.setTag(1000 + position);
            } else {
                // Recycled row: rebind text, indent, margins, icon, arrows and selector from the
                // new node, finding the children by the ids set above.
                fl = (FrameLayout) convertView;
                TextView tmpv = (TextView) fl.findViewById(89);
                if (node.isLeafNode()) {
                    tmpv.setText(node.getName());
                } else {
                    tmpv.setText(node.getName() + "(" + node.getLeafCount() + ")");
                }
                TrigonView unExpand = (TrigonView) fl.findViewById(UN_EXPAND_ID);
                TrigonView expand = (TrigonView) fl.findViewById(EXPAND_ID);
                // The icon view made by the icon manager is cast to FrameLayout here.
                FrameLayout image = (FrameLayout) fl.findViewById(USER_IMAGE_ID);
                if (node.getLevel() > 1)
                    fl.setPadding(leftContentMargin + (node.getLevel() - 1) * (padding * 2), imgPadding, 0, imgPadding);
                else
                    fl.setPadding(leftContentMargin, imgPadding, 0, imgPadding);
                FrameLayout.LayoutParams fl1 = (FrameLayout.LayoutParams) tmpv.getLayoutParams();
                if (node.isLeafNode()) {
                    fl1.leftMargin = userImgXL + (2 * padding);
                    fl1.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    tmpv.setLayoutParams(fl1);
                    uim.getIconViewById(iContext, image, node.getIcon(), node.getTag());
                    image.setVisibility(View.VISIBLE);
                    unExpand.setVisibility(View.GONE);
                    expand.setVisibility(View.GONE);
                } else {
                    fl1.leftMargin = imgPadding + padding;
                    fl1.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    tmpv.setLayoutParams(fl1);
                    image.setVisibility(View.GONE);
                    if (node.isExpand()) {
                        unExpand.setVisibility(View.GONE);
                        expand.setVisibility(View.VISIBLE);
                    } else {
                        unExpand.setVisibility(View.VISIBLE);
                        expand.setVisibility(View.GONE);
                    }
                }
                ImageView chk = (ImageView) fl.findViewById(SELECTED_ID);
                ImageView chkImage = (ImageView) fl.findViewById(CHECK_IMAGE_ID);
                if (!node.isLeafNode()) {
                    chk.setVisibility(View.INVISIBLE);
                    if (chkImage != null)
                        chkImage.setVisibility(View.INVISIBLE);
                } else {
                    // Unlike the new-row path, the selector is made visible explicitly, since the
                    // recycled view may come from a branch or preselected row.
                    if (userMap != null && userMap.get(node.getValue()) != null) {
                        chk.setVisibility(View.INVISIBLE);
                        if (chkImage != null)
                            chkImage.setVisibility(View.VISIBLE);
                    } else {
                        chk.setVisibility(View.VISIBLE);
                        if (node.isSelected())
                            chk.setImageResource(R.drawable.selected);
                        else
                            chk.setImageResource(R.drawable.unselected);
                        if (chkImage != null)
                            chkImage.setVisibility(View.INVISIBLE);
                    }
                }
                // Refresh the tag so the listener attached at creation acts on this position's
                // node.
                chk.setTag(1000 + position);
            }
            return fl;
        }
    }

    protected void unCheck(String val) {
        // The leaf list is read from tools on the first call and cached for later calls; a value
        // with no matching leaf changes nothing.
        if (allLeafNodes == null) {
            allLeafNodes = tools.getAllLeafNodes();
        }
        Node node = null;
        for (int i = 0; i < allLeafNodes.size(); i++) {
            if (val.equals(allLeafNodes.get(i).getValue())) {
                node = allLeafNodes.get(i);
                break;
            }
        }
        if (node != null) {
            node.setSelected(false);
            // Drop the single-select pointer when it was this node.
            if (selectedNode == node)
                selectedNode = null;
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
        }
    }

    private NodeTools tools = new NodeTools();
    private ArrayList<Node> data = null;
    private UserIconManage uim = new UserIconManage();
    /**
     * Redraws rows once icons finish downloading so the downloaded icons appear.
     */
    private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int iconType, String[] path) {
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * Leaf cache used only by unCheck.
     */
    private ArrayList<Node> allLeafNodes = null;
    private int txtWidth = 0;
    /**
     * Display density, 0 until getView runs, so getDip2Pix returns 0 for each input until then.
     */
    private float scale = 0.0f;

    public int getDip2Pix(double dip) {
        // Converts dp to pixels, rounding half up for positive values: 9 dp at scale 1.5 gives
        // 13.5 + 0.5 = 14.
        return (int) ((dip * scale) + 0.5);
    }

    @Override
    public void doFetchAction(int requestId, int httpCode, String returnStr) {
        // Only httpCode 0 is treated as a reply; any other code leaves the list as it was.
        if (httpCode != 0) {
            return;
        }
        String dataStr;
        try {
            // In process mode the first line is a header of three comma fields: "1" in the first
            // turns on multi-select, the second is parsed as the task id and the third replaces
            // the header title; the rest is the tree data.
            if (isProcess) {
                int ypos = returnStr.indexOf("\n");
                // Without a newline the whole reply is the header; appending one makes
                // substring(ypos + 1) yield an empty data part instead of failing.
                if (ypos == -1) {
                    ypos = returnStr.length();
                    returnStr = returnStr + "\n";
                }
                String[] hd = returnStr.substring(0, ypos).split(",");
                header.getTitleView().setText(hd[2]);
                taskId = Long.parseLong(hd[1]);
                if ("1".equals(hd[0]))
                    isMultiSelected = true;
                dataStr = returnStr.substring(ypos + 1);
                returnStr = dataStr;
            }
            // Empty data shows a dialog whose button closes the activity without setting a result.
            if (returnStr.length() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("当前任务发送无可选择用户");
                builder.setCancelable(false);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                });
                builder.create().show();
            } else {
                // Build the tree, then take its currently expanded rows as the list data.
                tools.createNodeTreeFromString(returnStr);
                data = tools.getExpandNodes();
            }
            // Done here in process mode because the header has now decided multi-select.
            if (isProcess)
                initExtendView();
        } catch (Exception e) {
            // Any parse failure, such as a header with fewer than three fields or a non-numeric
            // task id, is logged and dropped; the list is still refreshed below.
            Log.e("test1", String.valueOf(e.getMessage()));
        }
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

}
