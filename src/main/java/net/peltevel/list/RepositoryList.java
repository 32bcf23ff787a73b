/*
 * Builds a repository browser screen: a header with a back button, a search bar, a two-column list
 * and a status footer, all created in code and filled from one XML response. getView builds the
 * views, sets the display scale and starts an HttpFetch, which calls back into doFetchAction.
 * doFetchAction parses the response into allData and packs it into the rows of usedData. Each
 * usedData row is either a category title or a pair of entries. ListAdapter draws usedData, and
 * the search listeners rebuild it from allData. A tapped entry opens SubRepoActivity for type "1"
 * and RepoDetailActivity otherwise, passing its name and guid.
 */
package net.peltevel.list;

import android.app.Activity;
import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.R;
import net.peltevel.activity.repo.RepoDetailActivity;
import net.peltevel.activity.repo.SubRepoActivity;
import net.peltevel.common.CySearchBar;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.main.MainPageActivity;
import net.peltevel.tools.ViewSizeObserve;

public class RepositoryList implements HttpFetchAction {
    private String title = "";
    private String url = "1.xml?idx=2";
    private Activity activity;
    private TopNavigator header;
	private TextView statusBar;
    private View divPad;
    /**
     * Screen width and height in pixels, read in getView; all row and panel widths are computed
     * from w.
     */
    private int w = 0, h = 0;
    /**
     * allData holds every parsed item in response order and stays null until a response is parsed,
     * which makes it the parsed-once flag. usedData holds the rows the adapter shows, where an
     * item may carry a second item in its sibling field.
     */
    private ArrayList<DataItem> allData = null, usedData = new ArrayList<DataItem>();
    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private HttpFetch httpFetch = null;
    /**
     * Side margin of 15 dip in pixels, set in getView after scale is known.
     */
    private int leftMargin = 0;
    private String subTitle = "资料中心";

    /**
     * Hides the soft keyboard before finishing the activity, so the keyboard opened by the search
     * bar does not stay on screen after the header's back button is pressed.
     */
    private final View.OnClickListener backClick = new View.OnClickListener() {
        public void onClick(View v) {
            //关闭软键盘
            ((InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(v.getWindowToken(), 0);
            activity.finish();
        }
    };

    public RepositoryList(String title, String url) {
        this.title = title;
        this.url = url;
    }

    /**
     * Last row-starting item seen while pairing; an entry that is not a title joins it as its
     * sibling only when it is also not a title and has no sibling yet.
     */
    private DataItem previous = null;
    private boolean isAddList = false;

    /**
     * Builds the view only once; later calls return the same root and keep the first activity.
     * scale must be set before any getDip2Pix call, including the one made when ListAdapter is
     * created.
     */
    public View getView(Activity activity) {
        if(main!=null) {
            return main;
        }
        this.activity = activity;
        w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        leftMargin = this.getDip2Pix(15);

        this.main = new LinearLayout(activity);
        this.main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
        this.main.setLayoutParams(params);

        header = TopNavigator.getTopNavigator(activity);
        header.setTitle(title);
        main.addView(header.getView());
        header.setBackOnClickListener(backClick);

        // Header height, read before the list is added, is later given to ViewSizeObserve together
        // with the list's id 9001.
        int top = header.getHeight();

        this.listView = new ListView(activity);
        listView.setId(9001);
        LinearLayout layout = new LinearLayout(activity);
        CySearchBar searchBar = new CySearchBar(activity, header, listView);
        searchBar.setOnSearchListener(searchListener);
        searchBar.setOnTextchangeListener(textchangeListener);
        searchBar.setOnCancelListener(cancelListener);
        layout.addView(searchBar.getHeadView());
        layout.setBackgroundColor(Color.parseColor("#E7E7E7"));
        listView.addHeaderView(layout);
        listView.setHeaderDividersEnabled(false);

        // A plain ColorDrawable stands in for the default selector, so rows get no press
        // highlight.
        listView.setSelector(new ColorDrawable());

        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);

        LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(this.w, ViewGroup.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(lParam);

        ColorDrawable drawable = new ColorDrawable(Color.WHITE);
        InsetDrawable insetDrawable = new InsetDrawable(drawable, 0, 0, 0, 0);
        listView.setDivider(insetDrawable);
        listView.setDividerHeight(1);

        FrameLayout layDown = new FrameLayout(activity);
        FrameLayout.LayoutParams midParams = new FrameLayout.LayoutParams(this.w, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Footer height is the main page's bottom navigator height plus 70 dip, so the status text
        // sits above the bottom navigator.
        midParams.height = getDip2Pix(MainPageActivity.bottomNavigator + 70);
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(midParams);
        layDown.addView(statusBar);
        listView.setBackgroundColor(Color.WHITE);
        listView.addFooterView(layDown);
        listView.setFooterDividersEnabled(false);

        // The fetch starts here, and its result arrives in doFetchAction. httpFetch is null until
        // getView runs, which refresh and the cancel listener rely on.
        httpFetch = new HttpFetch(this.url, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        main.addView(listView);

        ViewSizeObserve.createViewSizeObserve(main, 9001, top);

        return this.main;
    }

    /**
     * Switches the fetcher to CONTINUE_AFTER_FETCH and resumes it; doPause sets it back to
     * WAIT_AFTER_FETCH.
     */
    public void doResume() {
        if (httpFetch != null) {
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    public void endTask() {
        if(httpFetch!=null)
            httpFetch.endTask();
    }

    public void doPause() {
        if (httpFetch != null) {
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }
    }

    /**
     * Handles the fetch result in order: a nonzero retCode shows a retry notice and keeps the
     * list, an empty body hides the list and shows a notice panel, and a response that arrives
     * after data exists is ignored.
     */
    public void doFetchAction(int method, int retCode, String retval) {
        if(retCode!=0) {
            this.statusBar.setText("数据加载失败，系统自动重试");
            this.statusBar.setTextColor(Color.RED);

            return;
        }else if("".equals(retval)) {
            this.listView.setVisibility(View.GONE);

            this.showNoMessage("服务器没有部署资料中心应用");
            return;
        }

        // Only the first parsed response fills the list, because allData stays non-null after that
        // and later resumes or refreshes return here.
        if(allData!=null) {
            return;
        }

        boolean parsed = true;
        try {
            // Each parsed entry is read as guid, type and name at indexes 0, 1 and 2.
            ArrayList<String[]> list = XmlParser.readXmlData(retval);

            if(this.allData==null)
                this.allData = new ArrayList<DataItem>();
            for(int i=0;i<list.size();i++) {
                String[] arr = list.get(i);
                DataItem item = new DataItem();
                item.guid = arr[0];
                item.type = arr[1];
                item.name = arr[2];

                allData.add(item);

                // Packs entries two per row. For example, types 0,2,2,2,0,1 give these rows:
                // title, a pair of the first two 2s, the third 2 alone because the previous row is
                // full, title, and the 1 alone because a title cannot take a sibling.
                if(!"0".equals(item.type) && previous!=null && !"0".equals(previous.type)&& previous.sibling == null) {
                    previous.sibling = item;//组合起来
                }else {
                    usedData.add(item);
                    previous = item;
                }
            }

            this.statusBar.setTextColor(Color.parseColor("#a0a0a0"));
            statusBar.setText("");
        }catch(Exception e) {
        	Log.e("test1", "parse failed", e);
            parsed = false;
            this.statusBar.setTextColor(Color.RED);
            statusBar.setText("数据加载失败");
        }

        try {
            if(adapter!=null) {
                adapter.notifyDataSetChanged();
            }
        }catch(Exception e) {}

        // After a failure the empty check is skipped. After success, a response with no entries
        // hides the list and shows the no-data panel.
        if(!parsed) return;
        statusBar.setText("");

        if(allData==null || allData.size()==0) {
            this.listView.setVisibility(View.GONE);
            this.showNoMessage("您当前没有任何可显示的资料");
        }
    }

    private LinearLayout noMessagePanel = null;
    /**
     * Creates the centered image-and-text panel on the first call and only shows it again on later
     * calls, so a second message text is never shown. For example, at w=1080 and density 3 the
     * panel is 690 px wide with a 195 px left margin, and its top margin is h/4.
     */
    private void showNoMessage(String noMsg) {
        this.listView.setVisibility(View.GONE);

        if(noMessagePanel==null) {
            this.noMessagePanel = new LinearLayout(this.activity);
            this.noMessagePanel.setOrientation(LinearLayout.VERTICAL);

            int norWidth = getDip2Pix(230);
            int imageWidth = getDip2Pix(150);
            int txtHeight = getDip2Pix(20);

            LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(norWidth, imageWidth+txtHeight);
            layParam.leftMargin = (this.w-norWidth)/2;
            layParam.topMargin = this.h/4;
            this.noMessagePanel.setLayoutParams(layParam);

            ImageView imageview = new ImageView(activity);
            LinearLayout.LayoutParams imgParam = new LinearLayout.LayoutParams(norWidth, imageWidth);
            imgParam.gravity = Gravity.CENTER_HORIZONTAL;
            imageview.setLayoutParams(imgParam);
            imageview.setImageResource(R.drawable.nochatmsg);
            this.noMessagePanel.addView(imageview);

            TextView txtShow = new TextView(activity);
            LinearLayout.LayoutParams txtParam = new LinearLayout.LayoutParams(norWidth, txtHeight);
            txtShow.setGravity(Gravity.CENTER);
            txtShow.setLayoutParams(txtParam);
            txtShow.setTextColor(Color.parseColor("#ABABAB"));
            txtShow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            txtShow.setText(noMsg);
            this.noMessagePanel.addView(txtShow);

            this.main.addView(noMessagePanel);
        }else{
            this.noMessagePanel.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Display density, 0 until getView sets it, so getDip2Pix returns 0 before then.
     */
    private float scale = 0.0f;
    /**
     * 将dip值转换为像素值
     */
    public int getDip2Pix(double dip) {
        // Rounds to the nearest pixel by adding 0.5 before truncating; for example 15 dip at
        // density 2 gives 30.5, which becomes 30.
        return (int)(dip*scale + 0.5);
    }

    /**
     * Resumes the fetcher with the same url. It needs getView to have run first, and a new
     * response does not rebuild the list once allData is set.
     */
    public void refresh() {
        this.httpFetch.changeFetchUrl(this.url);
        this.httpFetch.doResume();
    }

    /**
     * sibling is the right-hand entry shown in the same row as this one; title items (type "0")
     * never get one.
     */
    static class DataItem {
        private String guid = null, type = null, name = null;
        DataItem sibling=null;
    }

    class ListAdapter extends BaseAdapter {
        private Context context = null;
        /**
         * Computed when the adapter is built, which happens in getView after scale is set.
         */
        private int itemMargin = getDip2Pix(12);

        public ListAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {return usedData.size();}
        public DataItem getItem(int pos) {
            return usedData.get(pos);
        }

        public long getItemId(int id) {
            return id;
        }

        /**
         * Builds one row layout for both title and entry rows, then shows one part and hides the
         * other. Recycled views are found again by the fixed ids 999, 1000–1003 and 2000–2003, so
         * those ids must stay unique within a row.
         */
        public View getView(int pos, View convertView, ViewGroup parent) {
            FrameLayout lay = null;
            final DataItem item = this.getItem(pos);

            if (convertView == null) {
                FrameLayout mainLayout = new FrameLayout(context);
                mainLayout.setBackgroundColor(Color.WHITE);

                LinearLayout layTitle = new LinearLayout(context);
                layTitle.setId(1000);
                FrameLayout.LayoutParams layParam = new FrameLayout.LayoutParams(w, getDip2Pix(30));
                layParam.topMargin = leftMargin;
                layParam.bottomMargin = getDip2Pix(15);
                layTitle.setLayoutParams(layParam);
                mainLayout.addView(layTitle);

                TextView txtLeft = new TextView(context);
                txtLeft.setBackgroundColor(Color.parseColor("#505050"));
                LinearLayout.LayoutParams txtParam = new LinearLayout.LayoutParams(getDip2Pix(4), getDip2Pix(4));
                txtParam.leftMargin = leftMargin / 2;
                txtParam.topMargin = getDip2Pix(8);
                txtLeft.setLayoutParams(txtParam);
                layTitle.addView(txtLeft);

                TextView title = new TextView(context);
                title.setId(999);
                title.setGravity(Gravity.CENTER_VERTICAL);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                title.getPaint().setFakeBoldText(true);
                LinearLayout.LayoutParams paramTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        getDip2Pix(30));
                paramTitle.leftMargin = getDip2Pix(6);
                title.setLayoutParams(paramTitle);
                title.setText(item.name);
                layTitle.addView(title);

                int itemHeight = getDip2Pix(50);
                LinearLayout layUp = new LinearLayout(context);
                layUp.setId(1001);
                FrameLayout.LayoutParams layUpParams = new FrameLayout.LayoutParams(w-leftMargin*2, itemHeight);
                layUpParams.bottomMargin = getDip2Pix(20);
                layUpParams.leftMargin = leftMargin;
                layUp.setLayoutParams(layUpParams);
                mainLayout.addView(layUp);

                LinearLayout layLeft = new LinearLayout(context);
                layLeft.setId(1002);
                LinearLayout.LayoutParams leftParam = new LinearLayout.LayoutParams(
                        w / 2 - leftMargin, itemHeight);
                layLeft.setLayoutParams(leftParam);
                layUp.addView(layLeft);
                layLeft.setOnClickListener(itemClick);

                ImageView imgLeft = new ImageView(context);
                imgLeft.setId(2000);
                LinearLayout.LayoutParams imgLeftParam = new LinearLayout.LayoutParams(itemHeight, itemHeight);
                imgLeft.setLayoutParams(imgLeftParam);
                layLeft.addView(imgLeft);

                TextView txtLeftMsg = new TextView(context);
                txtLeftMsg.setMaxLines(2);
                txtLeftMsg.setEllipsize(TextUtils.TruncateAt.END);
                txtLeftMsg.setTextColor(Color.parseColor("#303030"));
                txtLeftMsg.setId(2001);
                txtLeftMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                // Text width is half the screen minus the side margin, the icon and itemMargin.
                // For example, at w=1080 and density 3 this is 495−150−36 = 309 px.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w/2-leftMargin-itemHeight-itemMargin, itemHeight-itemMargin/2);
                layoutParams.leftMargin = itemMargin/2;
                layoutParams.topMargin = itemMargin/2;
                txtLeftMsg.setLayoutParams(layoutParams);
                layLeft.addView(txtLeftMsg);

                LinearLayout layRight = new LinearLayout(context);
                layRight.setId(1003);
                LinearLayout.LayoutParams rightParam = new LinearLayout.LayoutParams(
                        w / 2 - leftMargin, itemHeight);
                layRight.setLayoutParams(rightParam);
                layUp.addView(layRight);
                layRight.setOnClickListener(itemClick);

                ImageView imgRight = new ImageView(context);
                imgRight.setId(2002);
                LinearLayout.LayoutParams imgRightParam = new LinearLayout.LayoutParams(itemHeight, itemHeight);
                imgRightParam.leftMargin = itemMargin/3;
                imgRight.setLayoutParams(imgRightParam);
                layRight.addView(imgRight);

                TextView txtRightMsg = new TextView(context);
                txtRightMsg.setMaxLines(2);
                txtRightMsg.setEllipsize(TextUtils.TruncateAt.END);
                txtRightMsg.setTextColor(Color.parseColor("#303030"));
                txtRightMsg.setId(2003);
                txtRightMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                LinearLayout.LayoutParams layoutRightParams = new LinearLayout.LayoutParams(w/2-itemMargin-leftMargin-itemHeight, itemHeight-itemMargin/2);
                layoutRightParams.leftMargin = itemMargin/2;
                layoutRightParams.topMargin = itemMargin/2;
                txtRightMsg.setLayoutParams(layoutRightParams);
                layRight.addView(txtRightMsg);

                lay = mainLayout;
            }else {
                lay = (FrameLayout)convertView;
            }

            if("0".equals(item.type)) {//分类标题
                LinearLayout layTitle = (LinearLayout)lay.findViewById(1000);
                LinearLayout layUp = (LinearLayout)lay.findViewById(1001);
                layTitle.setVisibility(View.VISIBLE);
                layUp.setVisibility(View.GONE);

                TextView title = (TextView)lay.findViewById(999);
                title.setText(item.name);
            } else {
                LinearLayout layTitle = (LinearLayout)lay.findViewById(1000);
                LinearLayout layUp = (LinearLayout)lay.findViewById(1001);
                layTitle.setVisibility(View.GONE);
                layUp.setVisibility(View.VISIBLE);

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)layUp.getLayoutParams();
                // A first row that is an entry gets a 20 dip top gap, because there is no title
                // row above it to add spacing; every other entry row resets the gap to 0, since
                // recycled views keep the old margin.
                if(pos==0 && !"0".equals(item.type)) {//第一项不是分类标题
                    layoutParams.topMargin = getDip2Pix(20);
                }else {
                    layoutParams.topMargin = 0;
                }

                ImageView v = (ImageView)lay.findViewById(2000);
                // Type "1" shows the folder icon, and any other entry type shows the repository
                // icon.
                if("1".equals(item.type)) {
                    v.setImageResource(R.drawable.folder);
                }else
                    v.setImageResource(R.drawable.h_repo);

                TextView msg = (TextView)lay.findViewById(2001);
                msg.setText(item.name);

                LinearLayout leftLayout = (LinearLayout)lay.findViewById(1002);
                LinearLayout rightLayout = (LinearLayout)lay.findViewById(1003);
                if(item.sibling!=null) {
                    rightLayout.setVisibility(View.VISIBLE);
                    ImageView img = (ImageView)lay.findViewById(2002);

                    if("1".equals(item.sibling.type)) {
                        img.setImageResource(R.drawable.folder);
                    }else
                        img.setImageResource(R.drawable.h_repo);

                    TextView txt = (TextView)lay.findViewById(2003);
                    txt.setText(item.sibling.name);
                }else {
                    // INVISIBLE keeps the empty right half taking up space, so a lone entry keeps
                    // its half-width left column.
                    rightLayout.setVisibility(View.INVISIBLE);
                }

                // The tags carry the row position for itemClick, and the N prefix marks the
                // right-hand entry of the row.
                leftLayout.setTag(""+pos);
                rightLayout.setTag("N"+pos);
            }

            return lay;
        }
    }

    /**
     * Reads the position from the tapped half's tag and opens the left item or its sibling. Type
     * "1" opens SubRepoActivity and other types open RepoDetailActivity, with the name and guid
     * passed as extras.
     */
    private View.OnClickListener itemClick = new View.OnClickListener() {
        public void onClick(View v) {
            String posString = (String)v.getTag();
            boolean isLeft = true;
            if(posString.charAt(0)=='N') {
                isLeft = false;
                posString = posString.substring(1);
            }

            int pos = Integer.parseInt(posString),
                    all = usedData.size();

            // Guards against a tag whose position is no longer within usedData after a search
            // rebuilt the rows.
            if(pos>=all) {
                return;
            }

            DataItem data = usedData.get(pos);

            // A right-hand tag on a row with no sibling falls back to the left item.
            if(!isLeft && data.sibling!=null) {
                data = data.sibling;
            }

            String title = data.name;
            String guid = data.guid;

            Intent intent = new Intent();
            if("1".equals(data.type)) {
                intent.setClass(activity.getBaseContext(), SubRepoActivity.class);
            }else {
                intent.setClass(activity.getBaseContext(), RepoDetailActivity.class);
            }

            intent.putExtra("subTitleName", title);
            intent.putExtra("guid", guid);

            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    };

    private UserIconManage uim = new UserIconManage();
    private DataItem prevoiusFilter=null;
    /**
     * Rebuilds usedData from allData on every text change, keeping only type "2" entries whose
     * name contains the text as a case-sensitive substring; empty text keeps every type "2" entry.
     * Titles and folders are dropped, so matches pair up regardless of category: matches x, y and
     * z give the rows x|y and z. The entries are new copies, so the sibling links in allData are
     * not changed.
     */
    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String k = s.toString();

            usedData.clear();
            prevoiusFilter = null;

            for(int i=0;allData!=null && i<allData.size();i++) {
                DataItem node = allData.get(i),
                        newNode = null;
                if(!"2".equals(node.type)) {
                    continue;
                }

                if("".equals(k) || node.name.indexOf(k)!=-1) {
                    newNode = new DataItem();
                    newNode.guid = node.guid;
                    newNode.type = node.type;
                    newNode.name = node.name;

                    if(prevoiusFilter!=null && prevoiusFilter.sibling==null) {
                        prevoiusFilter.sibling = newNode;//组合起来
                    }else {
                        usedData.add(newNode);
                        prevoiusFilter = newNode;
                    }
                }
            }

            try {
                if(adapter!=null)
                    adapter.notifyDataSetChanged();
            }catch(Exception e) {}
        }
    };

    private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
        public void doSearch(String keyword) {
            if("".equals(keyword.trim())) {

            }
        }
    };

    /**
     * Restores the unfiltered rows with the same pairing rule as doFetchAction, built from fresh
     * copies so that sibling links left over from the filter do not carry over. It resets previous
     * first, and it calls httpFetch, which is only set once getView has run.
     */
    private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        public void cancel() {
            usedData.clear();
            previous = null;

            for(int i=0;allData!=null && i<allData.size();i++) {
                DataItem node = allData.get(i),
                        newNode = new DataItem();
                newNode.guid = node.guid;
                newNode.type = node.type;
                newNode.name = node.name;

                if(!"0".equals(newNode.type) && previous!=null && !"0".equals(previous.type)&& previous.sibling == null) {
                    previous.sibling = newNode;//组合起来
                }else {
                    usedData.add(newNode);
                    previous = newNode;
                }
            }
            try {
                if(adapter!=null)
                    adapter.notifyDataSetChanged();
            }catch(Exception e) {}

            httpFetch.removeParams();
        }
    };
}
