/*
 * Builds, once per process, the home screen in code: a title bar, a three-column grid of nine
 * shortcut tiles and a three-entry bottom menu. Every size is derived from the usable screen
 * height and width. Tapping a tile or menu entry looks up its URL by index in NAMES or BOTTOM_MENU
 * and passes it to the activity's toUrl; a null URL makes the tap do nothing. getMainView must
 * have run, and the grid must have built tiles 0 and 1, before setAlert is called, because those
 * tiles create the two count badges that setAlert updates.
 */
package net.peltevel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainPage {

    /**
     * Each row holds a label, a target URL and a file name. A row's index must match the drawable
     * at the same index in ICONS, and a null URL, as in the last row, makes that tile inert.
     */
    private static String[][] NAMES = {
            {"短消息",Parameter.SERVER_URL+"shutmsg.jsp","dxx.png"},
            {"审批流程",Parameter.SERVER_URL+"proclist.jsp","dsdq.png"},
            {"通知公告",Parameter.SERVER_URL+"notice.jsp?pid=44","tzgg.png"},
            {"信息资讯",Parameter.SERVER_URL+"inform.jsp?hie=0001O0001S0001S0002S0001S","xxfb.png"},
            {"工作日记",Parameter.SERVER_URL+"notes.jsp","gzrj.png"},
            {"日程安排",Parameter.SERVER_URL+"schedule.jsp","rcap.png"},
            {"通讯录",Parameter.SERVER_URL+"addressbook.jsp","txl.png"},
            {"个人考勤",Parameter.SERVER_URL+"attendance.jsp","grkq.png"},
            {"客户管理",null,"khgl.png"  }
    };
    /**
     * Single shared instance with a private constructor, so the cached layout and activity
     * reference below are shared by every caller of getInstance.
     */
    private static MainPage instance = new MainPage();
    /**
     * Label and URL for each bottom entry, indexed in parallel with BOTTOM_ICON; the first entry's
     * null URL makes its tap do nothing.
     */
    private static String[][] BOTTOM_MENU = {
            {"首页",null," sy.png"},
            {"在线用户",Parameter.SERVER_URL+"onlineusers.jsp","zxyh.png"},
            {"重新登录",Parameter.SERVER_URL+"logout1.jsp"," cxdl.png"}
    };
    /**
     * GridAdapter.getView uses ICONS[n] for position n, so this array must have at least
     * NAMES.length entries; both have nine.
     */
    private int[] ICONS={
            R.drawable.dxx, R.drawable.dsdq, R.drawable.tzgg, R.drawable.xxfb,R.drawable.gzrj,
            R.drawable.rcap, R.drawable.txl, R.drawable.grkq, R.drawable.khgl
    };
    private int[] BOTTOM_ICON={R.drawable.home, R.drawable.horg, R.drawable.me};

    /**
     * Count badges created by GridAdapter.getView for positions 0 and 1; they stay null until
     * those tiles are built.
     */
    private TextView shutMsgCount = null;
    private TextView processCount = null;

    public static MainPage getInstance(){
        return instance;
    }
    protected LinearLayout layout = null;
    private MainActivity activity = null;

    private MainPage(){
    }
    /**
     * Looks up the system status_bar_height dimension by name so getMainView can subtract it from
     * the display height.
     */
    private int getStatusBarHeight(){
        //获取status_bar_height资源的ID
        Resources res = activity.getResources();
        int resourceId =  res.getIdentifier("status_bar_height", "dimen", "android");
        return res.getDimensionPixelSize(resourceId);
    }
    private int getNavigationBarHeight(){
        Resources res = activity.getResources();
        int resourceId =  res.getIdentifier("navigation_bar_height", "dimen", "android");
        return res.getDimensionPixelSize(resourceId);
    }
    /**
     * After the first call this returns the cached root, so any activity passed later is ignored
     * and the sizes stay those of the first measurement.
     */
    public LinearLayout getMainView(MainActivity activity1){
        if (layout!=null){
            return layout;
        }
        activity = activity1;
        int screenWidth = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels; // 屏幕宽（像素，如：480px）
        // Subtracting the status bar makes every proportion below a share of the usable height;
        // for example, 1920 minus a 120 px bar gives 1800.
        int screenHeight = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels -getStatusBarHeight();// 屏幕高（像素，如：800p）

        // The title takes one ninth and the bottom menu ten ninety-fifths of the usable height; at
        // 1800 px that is 200 and 189 (18000/95, truncated).
        int TOP_SIZE = screenHeight / 9;
        int BOTTOM_SIZE = screenHeight * 10 / 95;

        // 手机主界面
        LinearLayout layout = new LinearLayout(activity);
        // -1 is MATCH_PARENT, so the root fills the width and is exactly the usable height.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(-1, screenHeight);
        params1.topMargin = 0;
        params1.bottomMargin = 0;
        layout.setPadding(0, 0, 0, 0);
        layout.setLayoutParams(params1);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.parseColor("#F0EFF5"));

        // 上面标题 9份中的1份
        LinearLayout titleLayout = new LinearLayout(activity);
        titleLayout.setBackgroundColor(Color.parseColor("#4774B8"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,TOP_SIZE);
        params.topMargin = 0;
        params.bottomMargin = 0;
        titleLayout.setLayoutParams(params);
        layout.addView(titleLayout);
        TextView titleText = new TextView(activity);
        titleLayout.addView(titleText);
        titleText.setText("星桥协同办公系统");
        titleText.setTextScaleX(1.1f);
        titleText.setTextColor(Color.parseColor("#FFFFFF"));
        titleText.getPaint().setFakeBoldText(true);
        LinearLayout.LayoutParams tiTextParams = new LinearLayout.LayoutParams(-1, -2);
        titleText.setGravity(Gravity.CENTER_HORIZONTAL);
        // tiTextParams.height is still -2 (WRAP_CONTENT) here, so this computes
        // ((TOP_SIZE+2)/2)*4/5 and puts the text a little above centre; a TOP_SIZE of 200 gives
        // 101*4/5 = 80 px.
        int top = ((TOP_SIZE-tiTextParams.height)/2)*4/5;
        tiTextParams.topMargin = top;
        titleText.setLayoutParams(tiTextParams);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,21);
        // 上面代码完成

        int GAP_SIZE = screenHeight / 58; // 间隔宽度
        // The grid area is what remains between title and menu after one gap above and one below:
        // with GAP_SIZE = 1800/58 = 31, that is 1800 - 200 - 189 - 62 = 1349 px.
        int itemHeight = screenHeight - TOP_SIZE - BOTTOM_SIZE - GAP_SIZE*2;
        LinearLayout itemsLayout = new LinearLayout(activity);
        LinearLayout.LayoutParams itemsParam = new LinearLayout.LayoutParams(-1,itemHeight);
        itemsLayout.setLayoutParams(itemsParam);
        // The margins go onto the same params object that was already set, so they still apply
        // when the view is laid out after addView.
        itemsParam.topMargin = GAP_SIZE;
        itemsParam.bottomMargin = GAP_SIZE;

        layout.addView(itemsLayout);
        GridView itemGdView = new GridView(activity);
        itemsLayout.addView(itemGdView);
        int GAP_SP_SIZE = activity.getDip2Pix(8);

        // Each tile is 0.3381 of the grid height after about three and a half spacings are
        // removed, so three rows fit. If the 8 dp spacing is 24 px, (1349 - 84) * 3381 / 10000 =
        // 427 px.
        int GV_ITEM_HEIGHT = (itemHeight - (int)(GAP_SP_SIZE*3.5))*3381/10000;
        LinearLayout.LayoutParams gvParams = new LinearLayout.LayoutParams(-1, itemHeight);
        int GAP_SIZE_LEFT = activity.getDip2Pix(12);
        gvParams.topMargin = GAP_SP_SIZE/2;
        gvParams.leftMargin = GAP_SIZE_LEFT;
        gvParams.rightMargin = GAP_SIZE_LEFT;
        itemGdView.setLayoutParams(gvParams);
        itemGdView.setNumColumns(3); // 3列

        // The image width keeps a 332:486 ratio to the tile height, so a 427 px tile gives a 291
        // px image.
        int IMG_WIDTH = GV_ITEM_HEIGHT*332/486;
        // The screen width, minus both side margins and the two inner spacings of a three-column
        // grid, is split three ways; at 1080 px with 36 px margins and 24 px spacing, (1080 - 72 -
        // 48) / 3 = 320.
        int GV_ITEM_WIDTH = (screenWidth - GAP_SIZE_LEFT*2 - GAP_SP_SIZE*2)/3;
        GridAdapter gridAdapter = new GridAdapter(activity, GV_ITEM_WIDTH, GV_ITEM_HEIGHT);
        gridAdapter.setImgWidth(IMG_WIDTH);
        itemGdView.setAdapter(gridAdapter);
        itemGdView.setVerticalSpacing(GAP_SP_SIZE);
        itemGdView.setHorizontalSpacing(GAP_SP_SIZE);
        itemGdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the table are ignored, and a null URL, as on the last tile,
                // leaves the tap without effect.
                if(position >= NAMES.length)return;
                String url=NAMES[position][1];
                if(url==null)return;
                activity.toUrl(url);
            }
        });

        LinearLayout bottomLayout = new LinearLayout(activity);
        LinearLayout.LayoutParams params_bottom = new LinearLayout.LayoutParams(-1,BOTTOM_SIZE);
        params_bottom.topMargin = 0;
        params_bottom.bottomMargin = 0;
        bottomLayout.setLayoutParams(params_bottom);
        layout.addView(bottomLayout);
        bottomLayout.setOrientation(LinearLayout.VERTICAL);
        bottomLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));

        View line = new View(activity);
        line.setLayoutParams(new LinearLayout.LayoutParams(-1, 1));
        line.setBackgroundColor(Color.parseColor("#E6E6E6"));
        bottomLayout.addView(line);

        LinearLayout bottomMenuLy = new LinearLayout(activity);
        LinearLayout.LayoutParams params_bottom_menu = new LinearLayout.LayoutParams(-2,-2);
        params_bottom_menu.topMargin = 0;
        params_bottom_menu.bottomMargin = 0;
        bottomMenuLy.setOrientation(LinearLayout.HORIZONTAL);
        bottomLayout.addView(bottomMenuLy);

        int BOTTOM_ICON_SIZE = activity.getDip2Pix(21);
        int BOTTOM_ICON_MIN_SIZE = activity.getDip2Pix(21);
        int BOTTOM_GAP = (BOTTOM_SIZE)/20;
        // Reserves a second icon-sized height below the icon and centres both: with a 189 px bar
        // and 63 px per 21 dp, (189 - 126) / 2 = 31 px top margin, and BOTTOM_GAP = 189/20 = 9 px
        // separates icon and label.
        int BOTTOM_GAP_TOP = (BOTTOM_SIZE - BOTTOM_ICON_SIZE - BOTTOM_ICON_MIN_SIZE)/2;

        // Half the width is spread as margins. Each of the three cells is a sixth wide with a
        // twelfth on either side, so at 1080 px a cell takes 180 + 2 * 90 and the three cells fill
        // the full width.
        int gap = (screenWidth - screenWidth/2)/6;
        for (int i=0;i<BOTTOM_MENU.length;i++){
            LinearLayout ly = new LinearLayout(activity);
            LinearLayout.LayoutParams txtParam = new LinearLayout.LayoutParams(screenWidth/6,BOTTOM_SIZE);
            txtParam.leftMargin = gap;
            txtParam.rightMargin = gap;
            ly.setLayoutParams(txtParam);
            ly.setOrientation(LinearLayout.VERTICAL);
            ImageView imageView = new ImageView(this.activity);
            LinearLayout.LayoutParams imgPrm = new LinearLayout.LayoutParams(BOTTOM_ICON_SIZE,BOTTOM_ICON_SIZE);
            imgPrm.topMargin = BOTTOM_GAP_TOP;
            imgPrm.bottomMargin = BOTTOM_GAP;
            imgPrm.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            imageView.setLayoutParams(imgPrm);
            imageView.setBackgroundResource(BOTTOM_ICON[i]);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY); // 充满
            ly.addView(imageView);

            TextView textView = new TextView(this.activity);
            textView.setText(BOTTOM_MENU[i][0]);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            textView.setTextColor(Color.parseColor("#8A8A8A"));
            ly.addView(textView);
            bottomMenuLy.addView(ly);
            // The index travels as a string tag that bottomClickEvent parses back, so the tag must
            // remain a decimal integer string.
            ly.setTag(""+i);
            ly.setOnClickListener(bottomClickEvent);
        }

        // The local variable of the same name shadows this field until here; storing it makes
        // later calls return this same view tree.
        this.layout=layout;
        return layout;
    }
    /**
     * Shared by all three bottom cells. It resolves the entry from the tag set in getMainView and
     * ignores entries without a URL.
     */
    View.OnClickListener bottomClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index=Integer.parseInt((String)view.getTag());
            if(index >= BOTTOM_MENU.length)return;
            String url=BOTTOM_MENU[index][1];
            if(url==null)return;
            activity.toUrl(url);
        }
    };

    /**
     * Supplies the nine grid tiles and builds each one at most once, keeping it in items.
     * convertView is never reused, so every position keeps its own view, and the badge views held
     * by MainPage are not replaced.
     */
    class GridAdapter extends BaseAdapter {
        private Context mContext;
        LinearLayout.LayoutParams params;
        private int itemHeight = 0;
        private int itemWidth = 0;
        private int imgWidth = 0;
        private FrameLayout[] items = null;
        /**
         * Width and height are the tile size computed in getMainView. items is sized to NAMES so
         * that positions index it directly.
         */
        public GridAdapter(Context context, int width, int height){
            itemWidth = width;
            itemHeight = height;
            mContext = context;
            inflater = LayoutInflater.from(context);
            params = new LinearLayout.LayoutParams(-2, -2);
            params.gravity = Gravity.CENTER;
            items = new FrameLayout[NAMES.length];
        }
        /**
         * Must be called before the grid first asks for views, because getView reads imgWidth when
         * it builds a tile.
         */
        public void setImgWidth(int width){
            imgWidth = width;
        }
        public int getCount() {
            return NAMES.length;
        }

        public Object getItem(int position) {
            return NAMES[position][0];
        }

        public long getItemId(int position) {
            return position;
        }
        private LayoutInflater inflater;

        /**
         * Returns the cached tile when one exists. Otherwise it builds a white FrameLayout holding
         * the image, a label pushed down to 79% of the tile height and, for positions 0 and 1, a
         * hidden count badge.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if(items[position]!=null){
                return items[position];
            }
            FrameLayout ll = new FrameLayout(activity); // 单项的容器
            ll.setBackgroundColor(Color.parseColor("#FFFFFF"));
            ImageView imageView = new ImageView(activity);

            ll.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
            FrameLayout.LayoutParams ll_params1 = new FrameLayout.LayoutParams(imgWidth, itemHeight);
            ll_params1.gravity = Gravity.CENTER_HORIZONTAL;
            imageView.setLayoutParams(ll_params1);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY); // 充满

            imageView.setBackgroundResource(ICONS[position]);
            ll.addView(imageView);

            TextView tv = new TextView(activity);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.parseColor("#8A8A8A"));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            tv.setText(NAMES[position][0]);
            ll.addView(tv);
            FrameLayout.LayoutParams tv_params = new FrameLayout.LayoutParams(-1, -2);
            tv.setLayoutParams(tv_params);
            tv_params.topMargin = itemHeight*79/100;

            // Records the default badge geometry in MainPage fields that setAlert later uses to
            // widen and shift a badge; at three pixels per dp these would be 60 and 24 px.
            int size = activity.getDip2Pix(20);
            _msgWidth = size;
            _procWidth = size;
            addLen = activity.getDip2Pix(8);
            if (position == 0) {
                FrameLayout.LayoutParams msgPm = new FrameLayout.LayoutParams(size, size);
                shutMsgCount = new TextView(activity); // 消息数
                shutMsgCount.setBackgroundResource(R.layout.digit);
                shutMsgCount.setText("");
                shutMsgCount.setLayoutParams(msgPm);
                shutMsgCount.setGravity(Gravity.CENTER);
                shutMsgCount.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
                shutMsgCount.setTextColor(Color.parseColor("#FFFFFF"));
                shutMsgCount.getPaint().setFakeBoldText(true);
                // The message badge sits 64% across and one eighth down the tile; for a 320 x 427
                // tile that is 204 and 53 px.
                _msgLeft = itemWidth * 64 / 100;
                msgPm.leftMargin = _msgLeft;
                msgPm.topMargin = itemHeight/8;
                // Starts hidden and empty; only setAlert shows it.
                shutMsgCount.setVisibility(View.INVISIBLE);
                ll.addView(shutMsgCount);
            } else if (position == 1) {
                FrameLayout.LayoutParams procPm = new FrameLayout.LayoutParams(size, size);
                processCount = new TextView(activity); // 审批流程
                processCount.setBackgroundResource(R.layout.digit);
                processCount.setText("");
                processCount.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
                processCount.setLayoutParams(procPm);
                processCount.setGravity(Gravity.CENTER);
                processCount.setTextColor(Color.parseColor("#FFFFFF"));
                processCount.getPaint().setFakeBoldText(true);
                // The process badge sits a little further left, at 60%, which is 192 px on a 320
                // px tile.
                _procLeft = itemWidth * 60 / 100;
                procPm.leftMargin = _procLeft;
                procPm.topMargin = itemHeight/8;
                processCount.setVisibility(View.INVISIBLE);
                ll.addView(processCount);
            }

            // Cached so that later calls for this position return the same view and processCount
            // or shutMsgCount is not replaced.
            items[position]=ll;
            return ll;
        }
    }

    /**
     * Badge geometry filled in by GridAdapter.getView; each stays -1 until the first tile is
     * built.
     */
    private int _msgWidth = -1;
    private int _procWidth = -1;
    private int _msgLeft = -1;
    private int _procLeft = -1;
    private int addLen = -1;

    /**
     * Expects "messages,processes" split at the first comma; a null, empty or comma-free string
     * hides both badges. An empty part hides its badge, and a part of three or more characters
     * widens the badge by addLen and moves it 4 px left. For "5,120" the message badge shows 5 at
     * normal size and the process badge shows 120 widened. Tiles 0 and 1 must already be built.
     */
    public void setAlert(String msgCount){
        if(msgCount==null || msgCount.equals("") || msgCount.indexOf(",")==-1){
            shutMsgCount.setVisibility(View.INVISIBLE);
            processCount.setVisibility(View.INVISIBLE);
            return;
        }
        int index = msgCount.indexOf(",");
        String _msg = msgCount.substring(0, index);
        // Everything after the first comma goes to the process count, so "1,2,3" shows "2,3".
        String _proc = msgCount.substring(index+1);
        if(_msg.equals("")){
            shutMsgCount.setVisibility(View.INVISIBLE);
        }else{
            shutMsgCount.setVisibility(View.VISIBLE);
            shutMsgCount.setText(_msg);
        }
        // Width and margin are reset even when the badge is hidden, so a short count that follows
        // a long one brings the badge back to its default size.
        FrameLayout.LayoutParams prams = (FrameLayout.LayoutParams) shutMsgCount.getLayoutParams();
        if(_msg.length()>=3){
            prams.width = _msgWidth + addLen;
            prams.leftMargin = _msgLeft - 4;
        }else{
            prams.width = _msgWidth;
            prams.leftMargin = _msgLeft;
        }
        shutMsgCount.setLayoutParams(prams);

        if(_proc.equals("")){
            processCount.setVisibility(View.INVISIBLE);
        }else{
            processCount.setVisibility(View.VISIBLE);
            processCount.setText(_proc);
        }
        FrameLayout.LayoutParams prams2 = (FrameLayout.LayoutParams) processCount.getLayoutParams();
        if(_proc.length()>=3){
            prams2.width = _procWidth + addLen;
            prams2.leftMargin = _procLeft - 4;
        }else{
            prams2.width = _procWidth;
            prams2.leftMargin = _procLeft;
        }
        processCount.setLayoutParams(prams2);
    }
}
