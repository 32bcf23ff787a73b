/*
 * Builds the organization contact list: a vertical LinearLayout holding a ListView whose rows show
 * the nodes in OrgDataManage as indented entries. Branch rows show a collapsed or expanded
 * triangle and the name with a leaf count; leaf rows show a user icon, the name and a chat button.
 * The first getView call sets activity, scale and txtWidth and caches the layout, so later calls
 * return the same instance and the adapter's getDip2Pix sizes depend on that first call. Tapping a
 * branch flips its expand flag and either reloads the visible node list or only swaps its arrows.
 * A leaf's chat button starts ChatActivity, and a finished icon download calls refresh, which
 * redraws the list.
 */
package net.peltevel.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.common.TrigonView;
import net.peltevel.image.UserIconManage;
import net.peltevel.main.LoginAction;
import net.peltevel.tree.Node;
import net.peltevel.tree.NodeTools;

public class OrganizeList {
    /**
     * View ids given to each row's arrows and icon, so that recycled rows and the click handler
     * can find them again with findViewById.
     */
    private static final int EXPAND_ID = 91;
    private static final int UN_EXPAND_ID = 90;
    private static final int USER_IMAGE_ID = 100;
    private Activity activity = null;
    private int w = 0;
    private int h = 0;
    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    /**
     * Base left indent of every row, in pixels (28dp). The divider is inset by the same amount so
     * that lines start where the content starts.
     */
    private int leftContentMargin = 0;
    /**
     * Taken from OrgDataManage when the object is built; the item click replaces data with
     * tools.getExpandNodes(), so the list can then differ from OrgDataManage.data.
     */
    private NodeTools tools = OrgDataManage.tools;
    private ArrayList<Node> data = OrgDataManage.data;

    private UserIconManage uim = new UserIconManage();
    /**
     * Any finished icon download redraws the whole list so the new picture appears.
     */
    private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int flag, String[] messageObj) {
            refresh();
        }
    };

    /**
     * 取得视图
     */
    public View getView(Activity activity, int topMargin, int type) {
        // Returns the cached layout, so the activity and sizes from the first call are kept and
        // later arguments are ignored.
        if (this.main != null) return this.main;

        this.activity = activity;
        w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        // Example at density 2.0: 28 * 2.0 + 0.5 = 56.5, which truncates to 56 px.
        leftContentMargin = getDip2Pix(28);
        txtWidth = getDip2Pix(250);

        int totalWidth = w;

        this.main = new LinearLayout(activity);
        this.main.setOrientation(LinearLayout.VERTICAL);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.topMargin = topMargin;
        this.main.setLayoutParams(lp);

        // 添加数据显示区
        listView = new ListView(activity);
        listView.setId(9001);
        // A ColorDrawable with no color draws nothing, so pressed rows get no highlight.
        listView.setSelector(new ColorDrawable());
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        listView.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(totalWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(listParams);
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#D0D0D0"));
        InsetDrawable inset = new InsetDrawable(colorDrawable, leftContentMargin, 0, 0, 0);
        listView.setDivider(inset);
        listView.setDividerHeight(1);
        listView.setBackgroundColor(Parameter.mainColor);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a tap on a position that no longer exists after data was swapped
                // for a shorter list.
                if (data == null || position >= data.size()) return;
                Node node = data.get(position);
                if (node.isLeafNode()) {
                    return;
                } else {
                    node.chgExpand();
                    // Otherwise the list stays as it is, and only the arrows in the tapped row are
                    // swapped to match the new expand state.
                    if (node.length() > 0) { // 重新取展开的节点并刷新
                        data = tools.getExpandNodes();
                        refresh();
                    } else {
                        // The row is the FrameLayout built by ListAdapter.getView, which always
                        // adds both arrows under these ids.
                        TrigonView unExpandView = view.findViewById(UN_EXPAND_ID);
                        TrigonView expandView = view.findViewById(EXPAND_ID);

                        if (node.isExpand()) {
                            unExpandView.setVisibility(View.GONE);
                            expandView.setVisibility(View.VISIBLE);
                        } else {
                            unExpandView.setVisibility(View.VISIBLE);
                            expandView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
        this.main.addView(listView);

        return this.main;
    }

    /**
     * Starts a chat with a leaf node's user; the node's value is used as the user id, and tapping
     * your own entry does nothing.
     */
    private void toChatActivity(Node node) {
        // 当前登陆用户，不需要去联系自己
        if (node.getValue().equals(LoginAction.getInstance().getLoginId())) return;
        // The unread count is cleared before the launch, so it is zeroed even if the launch below
        // fails.
        ChatMessageList.clearUnReadCount(node.getValue());

        try {
            Intent mIntent = new Intent( activity.getBaseContext(), Class.forName("net.peltevel.chat.ChatActivity"));
            // Starting from the base context rather than from the activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mIntent.putExtra("chatUserId", node.getValue());
            mIntent.putExtra("chatUserName", node.getName());
            mIntent.putExtra("chatUserIcon", node.getIcon());
            // The first character of the tag is used as the sex code, but only when the tag is
            // longer than one character; otherwise "1" is sent.
            mIntent.putExtra("chatUserSex", (node.getTag() != null && node.getTag().length()> 1)?node.getTag().substring(0, 1):"1");
            activity.getBaseContext().startActivity(mIntent);
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        } catch (Exception e){
        }
    }

    /**
     * Redraws the list from the current data; it is called by the download listener as well as
     * from outside.
     */
    public void refresh() {
        // A list opened before the tree's fetch ended takes the tree when it arrives.
        if (data == null) data = OrgDataManage.data;
        // Called on every refresh, even when no adapter exists yet.
        OrgDataManage.clearStatus(1);
        try {
            if (adapter!=null) adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Stays 0 until getView runs; until then getDip2Pix returns 0 for any normal size.
     */
    private float scale = 0;
    private int txtWidth = 0;
    /**
     * Rounds dp to pixels by adding 0.5 before truncating; for example, 8dp at density 3.0 gives
     * 24.5, which becomes 24.
     */
    public int getDip2Pix(double dip) {
        return (int)(dip * this.scale + 0.5);
    }

    /**
     * 列数据，Adapter
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private UserIconManage.IconContext iContext = null;
        /**
         * Read once when the adapter is created; rows matching it get no chat button.
         */
        private String loginId = LoginAction.getInstance().getLoginId();

        public ListAdapter(Context context) {
            this.context = context;
            // Built after getView has set scale, so the icon context gets the real density.
            this.iContext = uim.newIconContext( this.context, scale, UserIconManage.IconContext.ICON_TYPE_BIG);
            uim.setOnDownloadListener(onDownloadListener);
        }

        @Override
        public int getCount() {
            if (data == null) return 0;
            return data.size();
        }

        @Override
        public Node getItem(int position) {
            // No bounds check; the callers check the position against getCount first.
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * 发起聊天
         */
        private void toChat(View v) {
            // The button tag holds position + 10000; for example, tag 10003 gives row 3. A row
            // that has gone since the tap returns without action.
            Integer pos = (Integer) v.getTag();
            pos = pos - 10000;
            Node node = (pos < getCount() ? getItem(pos) : null);
            if (node == null) return;
            toChatActivity(node);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            final Node node = getItem(position);
            // 联系人单元格
            int padding = getDip2Pix(8);
            int padding1 = getDip2Pix(12);
            int iconSize = getDip2Pix(40);
            int btnWidth = getDip2Pix(70);
            int btnHeight = iconSize;
            // Defaults kept for branch rows, which have no status or sex.
            String loginStatus = "0";
            String sex = "1";

            if (node.isLeafNode()) { // 取图标
                // When the online cache has entries, the status comes from it by user id, and "x"
                // marks users not in it. Otherwise it comes from the node tag after its first
                // character, so a tag of "12" gives status "2" and sex "1", while a one-character
                // tag gives status "" and the default sex "1".
                if (OnlineUserList.cache_users.size() > 0) {
                    loginStatus = OnlineUserList.cache_users.get(node.getValue());
                    if (loginStatus == null) loginStatus = "x";
                } else if (node.getTag() != null && node.getTag().length() > 0) {
                    loginStatus = node.getTag().substring(1);
                }
                sex = (node.getTag() != null && node.getTag().length()> 1)?node.getTag().substring(0, 1):"1";
            }

            // A new row is a FrameLayout whose children are laid over each other: collapsed arrow,
            // expanded arrow, icon, name and chat button, each placed by margins and gravity.
            if (convertView == null) {
                view = new FrameLayout(context);

                // The collapsed arrow is 8dp wide and 12dp high; the expanded one below is 12dp by
                // 8dp and points down.
                TrigonView unExpand = new TrigonView(context, Color.parseColor("#B0B0B0"));
                unExpand.setId(UN_EXPAND_ID);
                FrameLayout.LayoutParams unExpandParam = new FrameLayout.LayoutParams(padding, padding1);
                unExpandParam.rightMargin = padding1 - padding;
                unExpandParam.gravity = Gravity.CENTER_VERTICAL;
                unExpand.setLayoutParams(unExpandParam);
                ((FrameLayout)view).addView(unExpand);

                TrigonView expand = new TrigonView(context, Color.GRAY);
                expand.setDirection(TrigonView.DIRECTION_BOTTOM);
                expand.setId(EXPAND_ID);
                FrameLayout.LayoutParams expandParam = new FrameLayout.LayoutParams(padding1, padding);
                expandParam.gravity = Gravity.CENTER_VERTICAL;
                expand.setLayoutParams(expandParam);
                expand.setVisibility(View.GONE);
                ((FrameLayout)view).addView(expand);

                // Passing null asks for a new icon frame; the recycled path passes the existing
                // frame instead.
                FrameLayout userIconView = uim.getIconViewById(iContext, null, node.getIcon(), loginStatus, sex);
                userIconView.setId(USER_IMAGE_ID);
                FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize, iconSize);
                iconParams.gravity = Gravity.CENTER_VERTICAL;
                iconParams.rightMargin = padding1/2;
                userIconView.setLayoutParams(iconParams);
                ((FrameLayout)view).addView(userIconView);

                // 定义箭头显示隐藏
                if (node.isLeafNode()) {
                    unExpand.setVisibility(View.GONE);
                    expand.setVisibility(View.GONE);
                } else {
                    // Branch rows hide the icon and show only the arrow that matches their expand
                    // state.
                    userIconView.setVisibility(View.GONE);
                    if (node.isExpand()) {
                        unExpand.setVisibility(View.GONE);
                        expand.setVisibility(View.VISIBLE);
                    } else {
                        unExpand.setVisibility(View.VISIBLE);
                        expand.setVisibility(View.GONE);
                    }
                }

                // 按照所在的层级来缩进
                if (node.getLevel() > 1) {
                    ((FrameLayout)view).setPadding(leftContentMargin + padding * 2 * (node.getLevel() - 1), padding1, 0, padding1);
                } else {
                    ((FrameLayout)view).setPadding(leftContentMargin, padding1, 0, padding1);
                }

                // 显示名字属性
                TextView name = new TextView(context);
                // The name and chat button ids are used to find these views again on recycled
                // rows.
                name.setId(89);
                name.setSingleLine();
                name.setTextColor(Color.parseColor("#303030"));
                name.setLineSpacing(0, 1.2f);
                name.setGravity(Gravity.CENTER_VERTICAL);
                name.setEllipsize(TextUtils.TruncateAt.END);
                // The txtWidth width set here is replaced by MATCH_PARENT further down.
                FrameLayout.LayoutParams nameParam = new FrameLayout.LayoutParams(txtWidth, getDip2Pix(40));
                if (node.isLeafNode()) {
                    // Leaf names start after the icon (8 + 8 + 40 = 56dp); branch names start
                    // after the arrow (12 + 8 = 20dp).
                    nameParam.leftMargin = padding * 2 + iconSize;
                } else {
                    nameParam.leftMargin = padding1 + padding;
                }
                nameParam.gravity = Gravity.CENTER_VERTICAL;
                nameParam.rightMargin = getDip2Pix(5);
                nameParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                name.setLayoutParams(nameParam);
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                if (node.isLeafNode()) {
                    name.setText(node.getName());
                } else {
                    // Branches show their leaf count in brackets, as in "Sales(5)".
                    name.setText(node.getName() + "(" + node.getLeafCount()+ ")");
                }
                ((FrameLayout)view).addView(name);

                // 添加消息按钮
                ImageView imageView = new ImageView(context);
                imageView.setId(105);
                FrameLayout.LayoutParams IVParams = new FrameLayout.LayoutParams(btnWidth, btnHeight);
                IVParams.rightMargin = getDip2Pix(10);
                IVParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
                imageView.setScaleType(ScaleType.CENTER_INSIDE);
                imageView.setImageResource(R.drawable.chatx);
                imageView.setLayoutParams(IVParams);
                imageView.setTag(position + 10000); // tag标识消息响应的位置
                // A focusable child in a ListView row would stop the row's item click from firing.
                imageView.setFocusable(false);
                ((FrameLayout)view).addView(imageView);

                // 跟自己的关系不做任何操作
                if (!node.isLeafNode() || loginId.equals(node.getValue())) {
                    imageView.setVisibility(View.INVISIBLE);
                }
                // The listener is set once per row view and reads the tag at click time, so it
                // follows whatever position the recycled row now shows.
                imageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        toChat(v);
                    }
                });
            } else {
                // A recycled row may have been built for a leaf or a branch, so everything that
                // differs between the two kinds is reset here.
                view = convertView;

                TextView name = view.findViewById(89);
                if (node.isLeafNode()) {
                    name.setText(node.getName());
                } else {
                    name.setText(node.getName() + "(" + node.getLeafCount()+ ")");
                }

                TrigonView unExpand = view.findViewById(UN_EXPAND_ID);
                TrigonView expand = view.findViewById(EXPAND_ID);
                FrameLayout userIconView = (FrameLayout) view.findViewById(USER_IMAGE_ID);

                if (node.getLevel() > 1) {
                    ((FrameLayout)view).setPadding(leftContentMargin + padding * 2 * (node.getLevel() - 1), padding1, 0, padding1);
                } else {
                    ((FrameLayout)view).setPadding(leftContentMargin, padding1, 0, padding1);
                }

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)name.getLayoutParams();
                if (node.isLeafNode()) {
                    params.leftMargin = padding*2 + iconSize;
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    name.setLayoutParams(params);
                    // The return value is ignored; the existing frame is the one the row keeps
                    // showing.
                    uim.getIconViewById(iContext, userIconView, node.getIcon(), loginStatus, sex);
                    userIconView.setVisibility(View.VISIBLE);
                    unExpand.setVisibility(View.GONE);
                    expand.setVisibility(View.GONE);
                } else {
                    params.leftMargin = padding1 + padding;
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    name.setLayoutParams(params);
                    userIconView.setVisibility(View.GONE);

                    if (node.isExpand()) {
                        unExpand.setVisibility(View.GONE);
                        expand.setVisibility(View.VISIBLE);
                    } else {
                        unExpand.setVisibility(View.VISIBLE);
                        expand.setVisibility(View.GONE);
                    }
                }

                ImageView imageView = (ImageView) view.findViewById(105);
                // The tag is rewritten only for visible buttons; a hidden button keeps an old tag
                // but cannot be tapped.
                if (!node.isLeafNode() || loginId.equals(node.getValue())) {
                    imageView.setVisibility(View.INVISIBLE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setTag(position + 10000);
                }

            }
            return view;
        }
    }
}
