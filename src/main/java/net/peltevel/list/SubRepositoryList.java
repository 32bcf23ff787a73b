/*
 * Builds a screen that shows items fetched over HTTP as a scrolling list, pairing two items side
 * by side per row under bold category headings. getView builds the layout once and starts the
 * fetch. The fetch reports back through doFetchAction, which parses the XML rows into allData and
 * usedData and refreshes the adapter. ListAdapter draws each usedData entry either as a heading or
 * as one or two tappable cells, and itemClick opens a detail or sub-list activity for the tapped
 * cell. doResume, doPause, endTask and refresh only act on the fetch created in getView, so
 * getView must run before fetch results or refresh calls arrive.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.R;
import net.peltevel.activity.repo.RepoDetailActivity;
import net.peltevel.activity.repo.SubRepoActivity;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.main.MainPageActivity;
import net.peltevel.tools.ViewSizeObserve;

/**
 * Registered as the callback of its own HttpFetch, so every response, successful or not, arrives
 * in doFetchAction on this instance.
 */
public class SubRepositoryList implements HttpFetchAction {
    private String title = "";
    private String url = "2.xml?idx=2";
    /**
     * Screen width and height in pixels, read once in getView. All row and panel widths are
     * computed from them.
     */
    private int w = 0, h = 0;
    /**
     * Every parsed row in response order. Stays null until the first successful parse, and its
     * size decides whether the empty-state panel is shown.
     */
    private ArrayList<DataItem> allData = null;
    /**
     * Rows the adapter displays, indexed directly by list position. A row may carry a second item
     * in its sibling field, so this list can be shorter than allData.
     */
    private ArrayList<DataItem> usedData = new ArrayList<DataItem>();
    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private HttpFetch httpFetch = null;
    private int leftMargin = 0;
    private String subTitle = "";
    private Activity activity = null;
    private TopNavigator header = null;
    /**
     * Hides the soft keyboard using the tapped view's window token before finishing the host
     * activity, so the keyboard does not stay open over the previous screen.
     */
    private final View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //隐藏软键盘
            ((InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);

            activity.finish();
        }
    };
    /**
     * Last row added to usedData. It is reset at the start of each successful response.
     */
    private DataItem previous = null;
    private boolean isAddList = false;
    private TextView statusBar;
    private View divPad;
    private LinearLayout noMessagePanel = null;

    public SubRepositoryList(String title, String url) {
        this.title = title;
        this.url = url;
    }

    /**
     * Shared by the left and right cells of every data row. The adapter tags a left cell with its
     * position ("3") and a right cell with an N prefix ("N3"). Both decode to the same usedData
     * row, and the prefix selects the sibling.
     */
    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            boolean second = false;
            if (tag.charAt(0) == 'N') {
                second = true;
            }
            // For tag "N3", second is true and the substring gives index 3. For tag "3", the whole
            // tag is parsed.
            int index = Integer.parseInt(second ? tag.substring(1) : tag);
            // Tags come from the last bind, so a row index can outlive a response that shortened
            // usedData. Such taps are ignored.
            if (index >= usedData.size()) {
                return;
            }
            DataItem obj = usedData.get(index);
            // If the row has no sibling, the right cell falls back to the row's own item.
            if (second) {
                if (obj.sibling != null) {
                    obj = obj.sibling;
                }
            }
            String title = obj.name;
            String guid = obj.guid;

            Intent intent = new Intent();
            // Type "1" items open another sub-list screen. Every other type opens the detail
            // screen. Both receive the item's name and guid as extras.
            if ("1".equals(obj.type)) {
                intent.setClass(activity.getBaseContext(), SubRepoActivity.class);
            } else {
                intent.setClass(activity.getBaseContext(), RepoDetailActivity.class);
            }
			intent.putExtra("subTitleName", title);
            intent.putExtra("guid", guid);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    };

    /**
     * Screen density, zero until getView sets it. Every getDip2Pix call made before that returns
     * 0.
     */
    private float scale = 0f;

    /**
     * Builds the view tree only on the first call and returns the cached tree afterwards, ignoring
     * the new activity argument. Only the first call starts the HTTP fetch.
     */
    public View getView(Activity activity) {
        if(main != null) {
            return main;
        }
        this.activity = activity;
        w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        // Side padding used by rows and headings. For example, 15dp at density 2.0 gives (int)(30
        // + 0.5) = 30 px.
        leftMargin = getDip2Pix(15);

        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, -1);
        main.setLayoutParams(params);

        header = TopNavigator.getTopNavigator(activity);
        header.setBackName("");
        header.setTitle(title);
        main.addView(header.getView());
        // Titles longer than 15 characters are ellipsized at the end and moved from centred to
        // right-aligned, with a width of screen width minus 50dp so they do not run over the back
        // button.
        if (title.length() > 15) {
            TextView _title = header.getTitleView();
            _title.setEllipsize(TextUtils.TruncateAt.END);
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) _title.getLayoutParams();
            p.removeRule(RelativeLayout.CENTER_IN_PARENT);
            p.addRule(RelativeLayout.CENTER_VERTICAL);
            p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            p.width = w - getDip2Pix(50);
        }
        header.setBackOnClickListener(backClick);

        int headerHeight = header.getHeight();

        listView = new ListView(activity);
        // This fixed id is how ViewSizeObserve finds the list inside main at the end of this
        // method.
        listView.setId(9001);
        listView.setHeaderDividersEnabled(false);

        View headerDiv = new View(activity);
        // An empty header view sits above the first row, and its divider is turned off by the call
        // above.
        listView.addHeaderView(headerDiv);
        // An empty ColorDrawable as selector removes the pressed and focused highlight from rows.
        listView.setSelector(new ColorDrawable());

        // The adapter must be constructed after scale is set, because its itemMargin field is
        // computed from getDip2Pix when the adapter is created.
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(params2);
        ColorDrawable color = new ColorDrawable(Color.WHITE);
        InsetDrawable colorDrawable = new InsetDrawable(color, 0, 0, 0, 0);
        listView.setDivider(colorDrawable);
        listView.setDividerHeight(1);

        FrameLayout footer = new FrameLayout(activity);
        FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(
                w, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The footer is 70dp plus the bottom navigator's size, so the status text is not hidden
        // behind the bottom bar of the main page.
        footerParams.height = getDip2Pix(70 + MainPageActivity.bottomNavigator);
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(footerParams);
        footer.addView(statusBar);

        listView.setBackgroundColor(Color.WHITE);
        listView.addFooterView(footer);
        listView.setFooterDividersEnabled(false);

        // Request code 1 is passed back as doFetchAction's code. The fetch method is set to
        // WAIT_AFTER_FETCH before starting. doResume switches it to CONTINUE_AFTER_FETCH and
        // doPause switches it back.
        httpFetch = new HttpFetch(url, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();
        main.addView(listView);
        // The header height is passed along with the list's id 9001, so the list can be sized to
        // the space left under the top navigator.
        ViewSizeObserve.createViewSizeObserve(main, 9001, headerHeight);

        return main;
    }

    /**
     * Does nothing until getView has created the fetch. Afterwards it changes the fetch method and
     * resumes the existing task.
     */
    public void doResume() {
        if (null != httpFetch) {
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    /**
     * Stops the fetch task if getView has created one. Otherwise it does nothing.
     */
    public void endTask()
	{
		if (null != httpFetch) {
            httpFetch.endTask();
        }
	}

    /**
     * Only changes the fetch method and does not stop the task.
     */
    public void doPause() {
        if (null != httpFetch) {
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }
    }

    /**
     * Builds one FrameLayout per usedData row. Category rows show a dot and a bold title. Other
     * rows show two fixed-width cells, each holding an icon and up to two lines of name.
     */
    class ListAdapter extends BaseAdapter {

        private Context context = null;
        /**
         * Evaluated when the adapter is constructed, so it uses whatever scale held at that
         * moment.
         */
        private final int itemMargin = getDip2Pix(12);

        public ListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return usedData.size();
        }

        @Override
        public DataItem getItem(int position) {
            return usedData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DataItem obj = getItem(position);
            FrameLayout item = null;
            // The full view tree is created only for fresh views. It contains both the heading
            // layout and the data layout, with fixed ids that the binding code below looks up, so
            // a recycled view can be reused for either row kind.
            if (convertView == null) {
                item = new FrameLayout(context);
                item.setBackgroundColor(Color.WHITE);

                LinearLayout titleLayout = new LinearLayout(context);
                titleLayout.setId(1000);
                FrameLayout.LayoutParams titleLayoutParams = new FrameLayout.LayoutParams(w, getDip2Pix(30));
                titleLayoutParams.topMargin = leftMargin;
                titleLayoutParams.bottomMargin = getDip2Pix(15);
                titleLayout.setLayoutParams(titleLayoutParams);
                item.addView(titleLayout);

                TextView dot = new TextView(context);
                dot.setBackgroundColor(Color.parseColor("#505050"));
                LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(getDip2Pix(4), getDip2Pix(4));
                dotParams.leftMargin = leftMargin / 2;
                dotParams.topMargin = getDip2Pix(8);
                dot.setLayoutParams(dotParams);
                titleLayout.addView(dot);

                TextView title = new TextView(context);
                title.setId(999);
                title.setGravity(Gravity.CENTER_VERTICAL);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                title.getPaint().setFakeBoldText(true);
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(30));
                titleParams.leftMargin = getDip2Pix(6);
                title.setLayoutParams(titleParams);
                title.setText(obj.name);
                titleLayout.addView(title);

                // This local h is the cell height (50dp) and hides the screen-height field inside
                // this block.
                int h = getDip2Pix(50);
                LinearLayout data = new LinearLayout(context);
                data.setId(1001);
                FrameLayout.LayoutParams dataParams = new FrameLayout.LayoutParams(w - leftMargin * 2, h);
                dataParams.bottomMargin = getDip2Pix(20);
                dataParams.leftMargin = leftMargin;
                data.setLayoutParams(dataParams);
                item.addView(data);

                LinearLayout first = new LinearLayout(context);
                first.setId(1002);
                // Each cell takes half the usable width. At width 1080 and density 3: leftMargin
                // 45, h 150, itemMargin 36. Each cell is 540 - 45 = 495 px, the two cells fill the
                // 990 px data layout, and each text area is 495 - 150 - 36 = 309 px.
                LinearLayout.LayoutParams firstParams = new LinearLayout.LayoutParams(w / 2 - leftMargin, h);
                first.setLayoutParams(firstParams);
                data.addView(first);
                first.setOnClickListener(itemClick);

                ImageView icon = new ImageView(context);
                icon.setId(2000);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(h, h);
                icon.setLayoutParams(iconParams);
                first.addView(icon);

                TextView file = new TextView(context);
                file.setMaxLines(2);
                file.setEllipsize(TextUtils.TruncateAt.END);
                file.setTextColor(Color.parseColor("#303030"));
                file.setId(2001);
                file.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                LinearLayout.LayoutParams fileParams = new LinearLayout.LayoutParams(
                        w / 2 - leftMargin - h - itemMargin, h - itemMargin / 2);
                fileParams.leftMargin = itemMargin / 2;
                fileParams.topMargin = itemMargin / 2;
                file.setLayoutParams(fileParams);
                first.addView(file);

                LinearLayout second = new LinearLayout(context);
                second.setId(1003);
                LinearLayout.LayoutParams secondParams = new LinearLayout.LayoutParams(w / 2 - leftMargin, h);
                second.setLayoutParams(secondParams);
                data.addView(second);
                second.setOnClickListener(itemClick);

                ImageView icon1 = new ImageView(context);
                icon1.setId(2002);
                LinearLayout.LayoutParams icon1Params = new LinearLayout.LayoutParams(h, h);
                icon1Params.leftMargin = itemMargin / 3;
                icon1.setLayoutParams(icon1Params);
                second.addView(icon1);

                TextView file1 = new TextView(context);
                file1.setMaxLines(2);
                file1.setEllipsize(TextUtils.TruncateAt.END);
                file1.setTextColor(Color.parseColor("#303030"));
                file1.setId(2003);
                file1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                LinearLayout.LayoutParams file1Params = new LinearLayout.LayoutParams(
                        w / 2 - itemMargin - leftMargin - h, h - itemMargin / 2);
                file1Params.leftMargin = itemMargin / 2;
                file1Params.topMargin = itemMargin / 2;
                file1.setLayoutParams(file1Params);
                second.addView(file1);


            } else {
                item = (FrameLayout) convertView;
            }

            // Type "0" marks a category heading. Only the title layout is shown, and the data
            // layout is removed from layout with GONE.
            if ("0".equals(obj.type)) {
                LinearLayout titleLayout = (LinearLayout) item.findViewById(1000);
                LinearLayout dataLayout = (LinearLayout) item.findViewById(1001);
                titleLayout.setVisibility(View.VISIBLE);
                dataLayout.setVisibility(View.GONE);

                TextView title = (TextView) item.findViewById(999);
                title.setText(obj.name);
            } else {
                LinearLayout titleLayout = (LinearLayout) item.findViewById(1000);
                LinearLayout dataLayout = (LinearLayout) item.findViewById(1001);

                FrameLayout.LayoutParams dataLayoutParams = (FrameLayout.LayoutParams) dataLayout.getLayoutParams();
                // Only a data row in the first position gets a 20dp gap above it. The reset to 0
                // matters because a recycled view may still carry the margin from position 0.
                if (position == 0 && !"0".equals(obj.type)) {
                    dataLayoutParams.topMargin = getDip2Pix(20);
                } else {
                    dataLayoutParams.topMargin = 0;
                }
                titleLayout.setVisibility(View.GONE);
                dataLayout.setVisibility(View.VISIBLE);

                ImageView icon = (ImageView) item.findViewById(2000);
                // Type "1" items show the folder icon, and every other type shows the repository
                // icon. The sibling's icon below follows the same rule.
                if ("1".equals(obj.type)) {
                    icon.setImageResource(R.drawable.folder);
                } else {
                    icon.setImageResource(R.drawable.h_repo);
                }
                TextView file = (TextView) item.findViewById(2001);
                file.setText(obj.name);

                LinearLayout firstLayout = (LinearLayout) item.findViewById(1002);
                LinearLayout secondLayout = (LinearLayout) item.findViewById(1003);
                // Without a sibling, the right cell is made INVISIBLE rather than GONE, so it
                // keeps its space and the left cell keeps its width.
                if (obj.sibling != null) {
                    secondLayout.setVisibility(View.VISIBLE);
                    ImageView icon1 = (ImageView) item.findViewById(2002);
                    if ("1".equals(obj.sibling.type)) {
                        icon1.setImageResource(R.drawable.folder);
                    } else {
                        icon1.setImageResource(R.drawable.h_repo);
                    }
                    TextView file1 = (TextView) item.findViewById(2003);
                    file1.setText(obj.sibling.name);
                    
                } else {
                    secondLayout.setVisibility(View.INVISIBLE);
                }
                // Tags are set on every bind, not only on creation, so a recycled row always
                // reports its current position to itemClick.
                firstLayout.setTag(position + "");
                secondLayout.setTag("N" + position);
            }

            return item;
        }

    }

    /**
     * A non-zero stateCode only changes the footer text and colour. The rows already shown stay
     * untouched, and the adapter is not notified.
     */
    @Override
    public void doFetchAction(int code, int stateCode, String data) {
        if (stateCode != 0) {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        }

        try {
            // Each parsed row is read by position: element 0 is the guid, 1 is the type, 2 is the
            // name.
            ArrayList<String[]> itemDatas = XmlParser.readXmlData(data);
            // Each successful response replaces the rows in allData and usedData.
            if (allData == null) {
                allData = new ArrayList<DataItem>();
            }
            allData.clear();
            usedData.clear();
            previous = null;
            // Pairing example for types 2,2,2,0,1 (A,B,C,cat,D). B becomes A's sibling and
            // previous stays A. C finds A already paired and starts a new row. The heading starts
            // its own row. D follows a heading and starts a row. The result is four rows: [A+B],
            // [C], [cat], [D].
            for (int i = 0; i < itemDatas.size(); i++) {
                String[] dataItem = itemDatas.get(i);
                DataItem obj = new DataItem();
                obj.guid = dataItem[0];
                obj.type = dataItem[1];
                obj.name = dataItem[2];
                allData.add(obj);

                // a non-category item fills the empty right slot of the previous non-category row
                if (!"0".equals(obj.type) && previous != null) {
                    if (!"0".equals(previous.type)
                            && previous.sibling == null) {
                        previous.sibling = obj;
                        continue;
                    }
                }
                usedData.add(obj);
                previous = obj;
            }

            statusBar.setTextColor(Color.parseColor("#a0a0a0"));
            // The status text is cleared after a response that parsed without error.
            statusBar.setText("");
        } catch (Exception e) {
            // If the parser throws, the old rows remain. If the loop throws partway, the rows
            // added before the failure remain in both lists.
            Log.e("test1", "parse failed", e);
            statusBar.setText("数据加载失败");
            statusBar.setTextColor(Color.RED);
        }
        // The adapter is notified even after a parse failure, so the list matches whatever
        // usedData now holds.
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }

        // Empty is judged by allData. A failure before any successful response leaves it null, so
        // the empty-state panel is shown in that case too.
        if (allData == null || allData.size() == 0) {
            showNoMessage();
        } else {
            listView.setVisibility(View.VISIBLE);
            if (noMessagePanel != null) {
                noMessagePanel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One parsed item. sibling holds the non-category item shown in the right cell of this item's
     * row and is set only while doFetchAction pairs items.
     */
    static class DataItem {
        private String guid = null;
        private String type = null;
        private String name = null;
        DataItem sibling = null;
    }

    /**
     * Hides the list and shows an image with a notice, 230 by 150dp plus a 20dp text line. It is
     * centred horizontally by a left margin of (width - 230dp) / 2 and placed a quarter of the
     * screen height down. The panel is created and appended to main only once, and later calls
     * just make it visible again.
     */
    private void showNoMessage() {
        listView.setVisibility(View.GONE);
        if (noMessagePanel == null) {
            noMessagePanel = new LinearLayout(activity);
            noMessagePanel.setOrientation(LinearLayout.VERTICAL);
            int panelWidth = getDip2Pix(230);
            int panelHeight = getDip2Pix(150);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    panelWidth, panelHeight + getDip2Pix(20));
            params.leftMargin = (w - panelWidth) / 2;
            params.topMargin = h / 4;
            noMessagePanel.setLayoutParams(params);

            ImageView icon = new ImageView(activity);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(panelWidth, panelHeight);
            iconParams.gravity = Gravity.CENTER_HORIZONTAL;
            icon.setLayoutParams(iconParams);
            icon.setImageResource(R.drawable.nochatmsg);
            noMessagePanel.addView(icon);

            TextView text = new TextView(activity);
            LinearLayout.LayoutParams tipsParams = new LinearLayout.LayoutParams(panelWidth, getDip2Pix(20));
            text.setGravity(Gravity.CENTER);
            text.setLayoutParams(tipsParams);
            text.setTextColor(Color.parseColor("#ABABAB"));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            text.setText("当前分类下没有任何资料");
            noMessagePanel.addView(text);

            main.addView(noMessagePanel);
        } else {
            noMessagePanel.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before truncating. For example,
     * 15dp at density 2.75 gives (int)(41.25 + 0.5) = 41.
     */
    public int getDip2Pix(double dip) {
        return (int) (dip * scale + 0.5f);
    }

    /**
     * Points the existing fetch at the same url and resumes it. httpFetch is dereferenced without
     * a check, so getView must have run first.
     */
    public void refresh()
	{
		httpFetch.changeFetchUrl(url);
		httpFetch.doResume();
	}

}
