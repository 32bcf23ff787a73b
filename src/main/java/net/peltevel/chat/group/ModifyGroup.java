/*
 * Builds a group-editing screen once and caches it: a header with cancel and done actions, then a
 * scrolling panel with a member grid, a name field and a description field. The caller fills
 * groupId, strGroupName, strGroupDesc and the member list through addData before the edits are
 * submitted. Tapping a member other than the logged-in user removes it from _dataList and queues
 * its id in bufIds. Done validates the input, posts only what changed, and hides the screen. The
 * HTTP result comes back through doPostAction, which reports to the optional ModifyGroupAction
 * listener.
 */
package net.peltevel.chat.group;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.peltevel.common.SepratorLine;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpPostAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.main.LoginAction;
import net.peltevel.tools.ViewSizeObserve;

/**
 * Acts as its own HTTP callback, so the request started in submitClick reports back into
 * doPostAction on this same instance.
 */
public class ModifyGroup implements HttpPostAction {
    private LinearLayout main = null;//布局
    private TopNavigator header;//头部
    private ScrollView scrollView = null;
    private LinearLayout scrollPanel = null;
    private TextView groupInfo;//组信息
    /**
     * Created inside getView, after header, screenWidth and leftMargin are set, because
     * GridAdapter's field initializers read all three.
     */
    private GridAdapter adapter = null;//群内人员
    private int leftMargin = 0;
    private int columnCount = 5;//每行人数
    private int screenWidth = 0;
    private int screenHeight = 0;
    private Activity activity;
    private int lineBgColor;
    private int lineColor;
    private String groupDesc = null;
    private String myId = null;
    /**
     * Set by the caller before submitting; it is sent as the groupId parameter on every request.
     */
    protected String groupId = null;//组id
    /**
     * Baseline values for change detection in submitClick; they are also the initial text of the
     * two edit fields.
     */
    protected String strGroupName = null;//组名称
    protected String strGroupDesc = null;//组描述

    public View getView(Activity activity) {
        if (this.main != null) {//不为空的话,说明已经创建过View.
            return this.main;
        }
        this.activity = activity;
        screenWidth = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        screenHeight = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        main = new LinearLayout(activity);
        main.setBackgroundColor(Color.WHITE);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mainParam = new LinearLayout.LayoutParams(screenWidth, screenHeight);
        this.main.setLayoutParams(mainParam);

        header = TopNavigator.getTopNavigator(activity);
        header.setTitle("");
        // Cancel only hides the screen; edits and queued removals stay in the fields until addData
        // resets them.
        header.setBackOnClickListener(cancelAction);
        header.setBackName("取消", true);
        TextView tv = new TextView(activity);//右侧操作
        tv.setTextColor(Color.parseColor("#FFFFFF"));
        tv.setGravity(Gravity.CENTER);
        tv.setText("完成");
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        header.setRightView(tv);
        tv.setOnClickListener(submitClick);
        this.main.addView(header.getView());

        int headerHeight = header.getHeight();
        // Status bar height counts only when the navigator shows it; it is added to the header
        // height as the offset passed to ViewSizeObserve.
        int statusHeight = TopNavigator.isHideStatusBar()?0:UITools.getStatusHeight(activity);
        lineBgColor = Color.parseColor("#F1F1F1");
        lineColor = Color.parseColor("#EFEFEF");
        scrollView = new ScrollView(activity);
        scrollView.setBackgroundColor(Color.WHITE);
        // Starts at the full screen height minus the header; onLayoutListener later shrinks it to
        // the visible window height.
        LinearLayout.LayoutParams scrollLP = new LinearLayout.LayoutParams(screenWidth, screenHeight-header.getHeight());
        scrollView.setLayoutParams(scrollLP);
        this.main.addView(scrollView);

        LinearLayout panel = new LinearLayout(activity);
        panel.setBackgroundColor(Color.WHITE);
        panel.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams panelLP = new LinearLayout.LayoutParams(screenWidth, screenHeight-header.getHeight());
        panel.setLayoutParams(panelLP);
        this.scrollView.addView(panel);
        this.scrollPanel = panel;

        // One 15dp unit reused as the side and top margin throughout, and halved or divided by
        // three for smaller gaps.
        leftMargin = header.getDip2Pix(15);
        groupInfo = new TextView(activity);
        groupInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);//以sp为单位
        groupInfo.setTextColor(Color.parseColor("#292b2b"));
        groupInfo.setText("群组人数");
        LinearLayout.LayoutParams tvParam = new LinearLayout.LayoutParams(header.getDip2Pix(150), header.getDip2Pix(30));
        tvParam.topMargin = leftMargin;
        tvParam.leftMargin = leftMargin;
        groupInfo.setLayoutParams(tvParam);
        panel.addView(groupInfo);

        // Uses GroupDetail's non-scrolling grid so it can sit inside the ScrollView with the
        // fields below it.
        GroupDetail.NoScrollGridView grid = new GroupDetail.NoScrollGridView(activity);
        grid.setBackgroundColor(Color.WHITE);
        grid.setSelector(new ColorDrawable(0));
        LinearLayout.LayoutParams gridLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gridLP.topMargin = leftMargin/2;
        gridLP.leftMargin = leftMargin;
        gridLP.rightMargin = leftMargin;
        grid.setLayoutParams(gridLP);
        grid.setNumColumns(columnCount);
        grid.setAdapter(adapter = new GridAdapter());
        panel.addView(grid);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                closeKeyboard(view);
                String loginId = LoginAction.getInstance().getLoginId();
                // Positions match _dataList directly, because the adapter shows the list in order,
                // without its last entry.
                GroupDetail.DataItem selectItem = _dataList.get(position);
                // Neither the logged-in user nor the "+" entry can be removed; the adapter also
                // hides the remove marker on the user's own cell.
                if (selectItem != null && selectItem.id.equals(loginId) == false
                        && "+".equals(selectItem.id) == false) {
                    // The last list entry is not shown, so size 3 means only two visible members.
                    // For example, size 3 leaves 2 visible members and the removal is refused, so
                    // the group keeps at least two.
                    if (_dataList.size() <= 3) {
                        Toast.makeText(activity, "群组人数不能少于2人", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Builds a comma-separated id list: removing a and then b gives "a,b", which
                    // is sent as userIds on submit.
                    if (bufIds.length() > 0) {
                        bufIds.append(",");
                    }
                    bufIds.append(selectItem.id);
                    _dataList.remove(position);
                    refresh();
                }
            }
        });

        SepratorLine line = new SepratorLine(this.activity.getBaseContext());
        line.setBackgroundColor(lineBgColor);
        line.setBorderColor(lineColor);
        panel.addView(line);
        LinearLayout.LayoutParams lineLP = (LinearLayout.LayoutParams)line.getLayoutParams();
        // The separator's height is changed to 15dp after it has been added to the panel.
        lineLP.height = header.getDip2Pix(15);

        LinearLayout nameBox = new LinearLayout(activity);
        LinearLayout.LayoutParams nameBoxLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, header.getDip2Pix(30));
        nameBoxLP.topMargin = leftMargin;
        nameBoxLP.leftMargin = leftMargin;
        nameBoxLP.rightMargin = leftMargin;
        nameBox.setLayoutParams(nameBoxLP);
        panel.addView(nameBox);
        //群名称
        int tvLeftWidth = header.getDip2Pix(60);
        TextView tvGroupNameLabel = new TextView(activity);
        tvGroupNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);//以sp为单位
        tvGroupNameLabel.setTextColor(Color.parseColor("#292b2b"));
        tvGroupNameLabel.setText("群名称");
        LinearLayout.LayoutParams tvGroupNameLabelLP = new LinearLayout.LayoutParams(tvLeftWidth, header.getDip2Pix(30));
        tvGroupNameLabel.setLayoutParams(tvGroupNameLabelLP);
        nameBox.addView(tvGroupNameLabel);

        EditText groupName = new EditText(activity);
        groupName.setText(strGroupName);
        groupName.setSingleLine();
        groupName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);//以sp为单位
        groupName.setBackground(null);
        groupName.setHint("请输入群组名称");
        groupName.setTextColor(Color.parseColor("#a9a9a9"));
        groupName.setHintTextColor(Color.parseColor("#C0C0C0"));
        groupName.setPadding(0, 0, 0, 0);
        // Fills the rest of the row: the screen width minus the 60dp label and the two side
        // margins.
        LinearLayout.LayoutParams groupNameLP = new LinearLayout.LayoutParams(screenWidth-tvLeftWidth-leftMargin*2, header.getDip2Pix(30));
        groupName.setLayoutParams(groupNameLP);
        nameBox.addView(groupName);
        // Kept so submitClick and doPostAction can read the edited name later.
        this._groupName = groupName;

        View line2 = new View(activity);
        line2.setBackgroundColor(Color.parseColor("#E5E5E5"));
        LinearLayout.LayoutParams line2LP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, header.getDip2Pix(0.5));
        line2LP.topMargin = leftMargin/2;
        line2.setLayoutParams(line2LP);
        panel.addView(line2);
        //群组描述
        TextView groupDescTxt = new TextView(activity);
        groupDescTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);//以sp为单位
        groupDescTxt.setTextColor(Color.parseColor("#292b2b"));
        groupDescTxt.setText("群组描述");
        LinearLayout.LayoutParams descTxtLP = new LinearLayout.LayoutParams(header.getDip2Pix(100), header.getDip2Pix(30));
        descTxtLP.topMargin = leftMargin;
        descTxtLP.leftMargin = leftMargin;
        groupDescTxt.setLayoutParams(descTxtLP);
        panel.addView(groupDescTxt);

        EditText groupDescEdit = new EditText(activity);
        groupDescEdit.setGravity(Gravity.TOP);
        groupDescEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);//以sp为单位
        groupDescEdit.setBackground(null);
        groupDescEdit.setHint("请输入群组描述");
        groupDescEdit.setText(strGroupDesc);
        groupDescEdit.setTextColor(Color.parseColor("#a9a9a9"));
        groupDescEdit.setHintTextColor(Color.parseColor("#C0C0C0"));
        groupDescEdit.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams groupDescEditLP = new LinearLayout.LayoutParams(screenWidth-leftMargin*2, header.getDip2Pix(60));
        groupDescEditLP.leftMargin = leftMargin;
        groupDescEdit.setLayoutParams(groupDescEditLP);
        panel.addView(groupDescEdit);
        _groupDesc = groupDescEdit;

        // Compared with each item id in GridAdapter.getView to hide the remove marker on the
        // user's own cell.
        myId = LoginAction.getInstance().getLoginId();
        main.setFocusable(true);
        main.setFocusableInTouchMode(true);
        main.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeKeyboard(v);
                // Returning false lets the touch continue to the views underneath; the listener
                // only closes the keyboard.
                return false;
            }
        });
        // The id given to the scroll view is the one passed to ViewSizeObserve.
        scrollView.setId(9001);
        // Each layout change of main calls onLayoutListener, which resizes the scroll view when
        // the visible window changes, for example when the keyboard opens.
        ViewSizeObserve.createViewSizeObserve(main, 9001, headerHeight+statusHeight).setOnLayoutListener(onLayoutListener);
        return this.main;
    }

    private ViewSizeObserve.OnLayoutListener onLayoutListener = new ViewSizeObserve.OnLayoutListener() {
        // Set while the object is being constructed, before getView assigns screenHeight. It
        // therefore starts at 0, so the first callback with a non-zero frame bottom always
        // resizes.
        private int lastHeight = screenHeight;
        @Override
        public void action() {
            Rect windowFrame = new Rect();
            main.getWindowVisibleDisplayFrame(windowFrame);
            // Resizes only when the visible bottom edge moves. For example, a bottom of 1800 with
            // a 150px header gives a scroll height of 1800 - 150 - 10 = 1640.
            if (this.lastHeight != windowFrame.bottom) {
                this.lastHeight = windowFrame.bottom;
                scrollView.getLayoutParams().height = this.lastHeight - header.getHeight()-10;
                scrollView.requestLayout();
            }
        }
    };

    protected void refresh() {
        try {
            this.adapter.notifyDataSetChanged();
        } catch (Exception err) {
        }
        // The count leaves out the last list entry, matching GridAdapter.getCount.
        this.groupInfo.setText("群组人数(" + (this._dataList.size()-1) + ")");
    }


    /**
     * Lays out one cell per member: an avatar, a small remove badge at its upper right, and the
     * name underneath.
     */
    class GridAdapter extends BaseAdapter {
        private UserIconManage.IconContext iContext = null;
        private int padding = header.getDip2Pix(18);
        /**
         * The cell width is the grid width divided by five. For example, a 1080px screen with 45px
         * margins gives (1080 - 90) / 5 = 198px.
         */
        private int itemWidth = (ModifyGroup.this.screenWidth-leftMargin*2)/ModifyGroup.this.columnCount;

        public GridAdapter() {
            float density = activity.getBaseContext().getResources().getDisplayMetrics().density;
            // Registers the download listener on the shared uim, so finished avatar downloads
            // refresh the whole grid.
            this.iContext = uim.newIconContext(activity, density, UserIconManage.IconContext.ICON_TYPE_BIG);
            uim.setOnDownloadListener(onDownloadListener);
        }

        @Override
        public int getCount() {
            // The last entry of _dataList is never displayed. An empty list would give -1 here.
            return ModifyGroup.this._dataList.size()-1;
        }

        @Override
        public Object getItem(int pos) {
            return ModifyGroup.this._dataList.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            GroupDetail.DataItem item = (GroupDetail.DataItem)this.getItem(pos);
            FrameLayout fLayout = null;
            FrameLayout iconView = null;//头像部分
            LinearLayout fl = null;
            TextView textView = null;
            boolean create = false;
            if (convertView == null) {
                create = true;
                fLayout = new FrameLayout(activity);
                // ---------------填充图标-----------------------------------
                iconView = uim.getIconViewById(this.iContext, null, item.icon, item.online);
                // The fixed ids 1000, 1001 and 1002 let a recycled cell find its icon, badge and
                // label again in the else branch.
                iconView.setId(1000);
                FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Centres the avatar: half the cell width minus half the icon radius value.
                iconParams.leftMargin = itemWidth / 2 - iContext.getRadius()/2;
                iconView.setLayoutParams(iconParams);
                fLayout.addView(iconView);
                //------------------------------ 移除标记 --------------------------------------
                final int round = header.getDip2Pix(14);//圆圈范围
                final int flsize = header.getDip2Pix(3);
                fl = new LinearLayout(activity);
                fl.setId(1001);
                FrameLayout.LayoutParams parlp = new FrameLayout.LayoutParams(round, round);
                fl.setBackground(UITools.createShape(round, "#E5E5E5"));
                //---------------------------------------圆圈的x ax右侧-------------------------------
                parlp.leftMargin = itemWidth / 2 + iContext.getRadius()/2 - round/5;
                fl.setLayoutParams(parlp);
                fLayout.addView(fl);

                TextView childbg = new TextView(activity);
                childbg.setBackgroundColor(Color.parseColor("#F5F5F5"));
                // A thin horizontal bar, 2dp shorter than the circle and offset by 1dp, is drawn
                // inside the grey circle as the remove mark.
                LinearLayout.LayoutParams flLpa = new LinearLayout.LayoutParams(round - header.getDip2Pix(2), flsize);
                flLpa.leftMargin = header.getDip2Pix(1);
                flLpa.gravity = Gravity.CENTER_VERTICAL;
                childbg.setLayoutParams(flLpa);
                fl.addView(childbg);
                //------------------------ 文本描述---------------------------
                textView = new TextView(activity);
                textView.setId(1002);
                textView.setSingleLine();
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);//以sp为单位
                textView.setTextColor(Color.parseColor("#202020"));
                FrameLayout.LayoutParams textlp = new FrameLayout.LayoutParams((int) ((double) itemWidth * 0.95), ViewGroup.LayoutParams.WRAP_CONTENT);
                textlp.gravity = Gravity.CENTER_HORIZONTAL;
                // Pushes the name below the avatar by the icon radius plus a third of the margin.
                textlp.topMargin = iContext.getRadius()+leftMargin/3;
                textlp.bottomMargin = padding;
                textView.setLayoutParams(textlp);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                fLayout.addView(textView);
            } else {
                //convertView管理fLayout
                fLayout = (FrameLayout) convertView;
                iconView = (FrameLayout) fLayout.findViewById(1000);
                fl = (LinearLayout) fLayout.findViewById(1001);
                textView = (TextView) fLayout.findViewById(1002);
            }
            // Visibility is set on every call, because a recycled cell may have shown or hidden
            // the badge for a different member.
            if (item.id.equals(myId)) {
                fl.setVisibility(View.INVISIBLE);
            } else {
                fl.setVisibility(View.VISIBLE);
            }
            textView.setText(item.name);
            // New cells got their icon when created; recycled cells must be refilled, or they
            // would show the previous member's avatar.
            if (create == false) {
                //复用的视图需要重新填充图标
                uim.getIconViewById(this.iContext, iconView, item.icon, item.online);
            }
            return fLayout;
        }
    }

    private ArrayList<GroupDetail.DataItem> _dataList = new ArrayList<GroupDetail.DataItem>();
    /**
     * Replaces the whole member list and clears any queued removals, so removals from an earlier
     * session are not submitted.
     */
    protected void addData(ArrayList<GroupDetail.DataItem> dataList) {
        if (this._dataList.size() > 0) {
            this._dataList.clear();
        }
        this._dataList.addAll(dataList);
        if (bufIds.length() > 0) {
            bufIds.delete(0, bufIds.length());
        }
    }

    private UserIconManage uim = new UserIconManage();
    private View.OnClickListener cancelAction = new View.OnClickListener() {
        public void onClick(View v) {
            ModifyGroup.this.main.setVisibility(View.GONE);
        }
    };

    private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int count, String[] userIds) {
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception err) {
            }
        }
    };

    /**
     * 隐藏键盘
     */
    private void closeKeyboard(View v) {
        if (v instanceof EditText) {
            return;
        }
        // Taps on an EditText return above, so the keyboard stays open while the user is typing in
        // a field.
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private boolean isSubmit = false;
    private EditText _groupName = null,_groupDesc=null;
    // ----------------------------- 提交 ------------------------------
    private StringBuilder bufIds = new StringBuilder();
    /**
     * Runs its checks in order: unchanged input, empty name, a ';' in the name, then a request
     * already in flight. Only after all of these does it hide the screen and post.
     */
    View.OnClickListener submitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String name = _groupName.getText().toString();//群名称
            String desc = _groupDesc.getText().toString();//群简介
            // Nothing was edited and no one was removed, so the screen is closed without a
            // request.
            if (strGroupName.equals(name) && strGroupDesc.equals(desc) && bufIds.length() == 0) {//如果用户什么都没做，点击完成的话
                main.setVisibility(View.GONE);//此时什么都不做
                return;
            }
            if (name.equals("")) {//用户没有添加群名称
                Toast.makeText(activity, "请输入群组名称", Toast.LENGTH_SHORT).show();
                return;
            }
            if (name.indexOf(";") != -1) {//不能包含有;的特殊字符
                Toast.makeText(activity, "群组名称不能包含;特殊字符", Toast.LENGTH_SHORT).show();
                return;
            }
            // Blocks a second post while one is pending; isSubmit is cleared again in
            // doPostAction.
            if (isSubmit) {
                return;
            }
            // The screen is hidden before the request finishes. The listener's startAction and
            // endAction bracket the wait.
            main.setVisibility(View.GONE);//隐藏修改界面
            if (modifyGroupAction != null) {
                modifyGroupAction.startAction();
            }
            closeKeyboard(v);
            HttpDataPost post = new HttpDataPost("fetch/mpost.jsp?idx=ima03", ModifyGroup.this, 1);
            post.addParamAndValue("groupId", groupId);//群id
            if (bufIds.length() > 0) {//移除的成员id
                // Sent only when members were removed; the value is the comma-separated list built
                // in the grid click listener.
                post.addParamAndValue("userIds", bufIds.toString());
            }
            // Name and description are always sent together, even if only one of them changed.
            if (!strGroupName.equals(name) || !strGroupDesc.equals(desc)) {
                post.addParamAndValue("groupName", name);//群名称
                post.addParamAndValue("groupDesc", desc);//群简介
            }
            post.startTask();
            // Set after startTask; a second tap on done before the reply arrives is then ignored.
            isSubmit = true;
        }
    };

    @Override
    public void doPostAction(int actionType, int result, String message) {
        // endAction is called for every reply, so whatever the listener started in startAction is
        // always closed, whether the request succeeded or failed.
        if (modifyGroupAction != null) {
            modifyGroupAction.endAction();
        }
        this.isSubmit = false;
        // Zero is treated as success. The values reported are the current field contents.
        if (result == 0) {
            String name = this._groupName.getText().toString();//群名称
            String desc = this._groupDesc.getText().toString();//群简介
            if (modifyGroupAction != null) {
                // Passes the trimmed member list only when removals were sent, otherwise null, so
                // the listener can tell whether membership changed.
                modifyGroupAction.setValue(bufIds.length()>0?this._dataList:null, name, desc);
            }
        } else {
            Toast.makeText(activity, "操作失败", Toast.LENGTH_SHORT).show();
        }
    }

    protected ModifyGroupAction modifyGroupAction = null;
    /**
     * Optional callback set by the owner: startAction when the request starts, endAction when it
     * returns, and setValue with the applied changes on success.
     */
    interface ModifyGroupAction {
        void startAction();
        void endAction();
        void setValue(ArrayList<GroupDetail.DataItem> userBufList, String name, String desc);
    }
}
