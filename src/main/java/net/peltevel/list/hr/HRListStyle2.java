/*
 * Builds a scrollable, searchable list screen whose rows come from XML pages fetched over HTTP,
 * and opens a web page when a row or the add button is tapped. getView builds the whole view tree
 * once and starts the first fetch. doFetchAction receives each response, parses it into String[]
 * rows, appends them to the list shared through dataSearch, and refreshes the adapter. The scroll
 * listener, the search-bar listeners and refresh then change the fetch URL or parameters and
 * resume the same HttpFetch. Every one of them dereferences httpFetch, statusBar or addButton, so
 * getView must run before any of them.
 */
package net.peltevel.list.hr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.common.CySearchBar;
import net.peltevel.common.DataSearch;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.tools.ViewSizeObserve;
import net.peltevel.view.LetterSpacingTextView;

public class HRListStyle2 implements HttpFetchAction, I_HRListStyle {
    private Activity activity;

    private TopNavigator header;

    private TextView statusBar;

    /**
     * Only a default: the constructor always replaces it with the definition's data URL, and every
     * page request is built from this base.
     */
    private String url = "1.xml?idx=2";
    private int w = 0;
    private int h = 0;

    /**
     * Holds the single row list read by the adapter, the item-click handler, the fetch callback
     * and every listener, together with the end, clear-mark, filter and method flags they
     * exchange.
     */
    private DataSearch dataSearch = new DataSearch(0, new int[]{1, 8});

    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;

    private HttpFetch httpFetch = null;

    /**
     * Set in getView to 15dp; rows use it both as the left inset and as the top margin of their
     * first text line.
     */
    private int leftMargin = 0;

    private HRDefinition hrDefinition = null;

    private WebParameter webParameter = null;

    public HRListStyle2(HRDefinition hrDefinition) {
        this.hrDefinition = hrDefinition;
        this.url = hrDefinition.getDataUrl();
    }

    /**
     * Returns the cached root on later calls, so the views, the adapter and the HttpFetch are
     * created only once per instance.
     */
    public View getView(Activity activity) {
        if (main != null)
            return main;

        this.activity = activity;
        // Raw screen pixels; the root and the list are given fixed pixel sizes from these values
        // rather than match_parent.
        w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // 获得屏幕密度比
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        // 内容文字的宽度
        txtWidth = w - getDip2Pix(85);
        // Runs after scale is assigned just above; getDip2Pix multiplies by scale, so any earlier
        // call would give (int)(dip * 0 + 0.5) = 0 for every input.
        leftMargin = getDip2Pix(15);

        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);

        // The root fills the whole screen; the list below it gets h minus the header height.
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(w, h);
        main.setLayoutParams(mainParams);

        header = TopNavigator.getTopNavigator(activity);
        header.setTitle(hrDefinition.getTitle());

        TextView txBtnAdd = new TextView(activity);
        addButton = txBtnAdd;
        txBtnAdd.setTextColor(Color.parseColor("#FFFFFF"));
        txBtnAdd.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        txBtnAdd.setText("新增");
        txBtnAdd.setGravity(Gravity.CENTER);
        header.setRightView(txBtnAdd);
        txBtnAdd.setOnClickListener(showAdd);
        // An empty add-template id leaves nothing to open, so the button is hidden; INVISIBLE
        // still keeps its space in the header.
        if ("".equals(hrDefinition.getAddTempId()))
            txBtnAdd.setVisibility(View.INVISIBLE);

        main.addView(header.getView());

        header.setBackOnClickListener(backClick);
        // Read once here and reused both for the list height and for ViewSizeObserve.
        int headHeight = header.getHeight();
        listView = new ListView(activity);
        // ViewSizeObserve finds the list by this id at the end of getView.
        listView.setId(9001);

        LinearLayout headLayout = new LinearLayout(activity);
        // The search bar is given both the header and the list so it can act on them; its three
        // listeners drive the search, filter and cancel paths below.
        _CySearchBar = new CySearchBar(activity, header, listView);
        _CySearchBar.setOnSearchListener(searchListener);
        _CySearchBar.setOnTextchangeListener(textchangeListener);
        _CySearchBar.setOnCancelListener(cancelListener);

        View searchView = _CySearchBar.getHeadView();
        headLayout.addView(searchView);
        headLayout.setBackgroundColor(Color.parseColor("#E7E7E7"));

        // The search bar becomes list position 0, so adapter positions and list positions differ
        // by one; the click handler relies on each row's tag for that reason.
        listView.addHeaderView(headLayout);
        // 取消分割线
        listView.setHeaderDividersEnabled(false);
        // 取消点击项时的背景
        listView.setSelector(new ColorDrawable());

        // Must be created after scale is set, because its field initialisers and constructor call
        // getDip2Pix and pass scale to the icon manager.
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);

        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(w, h - headHeight);
        listView.setLayoutParams(listParams);
        listView.setDivider(null);

        FrameLayout fLayout = new FrameLayout(activity);
        FrameLayout.LayoutParams footParam = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The footer status text sits in a fixed 70dp band at the bottom of the list.
        footParam.height =  getDip2Pix(70);
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(footParam);

        GradientDrawable drawable = UITools.createShape(0, "#FFFFFF", "#F0F0F0", getDip2Pix(12));
        statusBar.setBackground(drawable);

        fLayout.addView(statusBar);
        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        // The footer is always the last list item, which is what the scroll listener tests against
        // to detect the bottom.
        listView.addFooterView(fLayout);
        // 取消分割线
        listView.setFooterDividersEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Row views carry their adapter position as an Integer tag; the header and footer
                // layouts are never tagged, so taps on them stop here.
                Integer val = (Integer) view.getTag();
                if (val == null)
                    return;

                Integer idx = val.intValue();
                // Indexes the shared row list by that adapter position.
                String[] dataArray = dataSearch.getData().get(idx);
                String viewTempId = hrDefinition.getViewTempId();
                String guid = dataArray[0];
                // Column 0 is the record key and column 7 becomes tagData; a non-empty column 7
                // makes toWebPage open the read-only view mode, while null or empty would fall
                // into add mode.
                toWebPage("gettemplate.jsp?temp_Id=" + viewTempId + "&guid=" + guid, dataArray[7]);
            }

        });
        // Uses tag 1 and starts in WAIT_AFTER_FETCH mode; doResume switches to
        // CONTINUE_AFTER_FETCH and doPause switches back.
        httpFetch = new HttpFetch(url, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        // Added after the header view, so the vertical root places the list directly below it.
        main.addView(listView);

        ViewSizeObserve.createViewSizeObserve(main, 9001, headHeight);
        return main;
    }

    /**
     * 跳转到web页面
     */
    private void toWebPage(String url, String tagData) {
        // One WebParameter object is reused for every navigation, so both branches below reset
        // every field the other branch sets.
        if (webParameter == null) {
            webParameter = new WebParameter();
        }

        webParameter.setRemainWebHead(false);
        // Null or empty tagData selects the add form, with a send button that runs sendNew in the
        // page; otherwise it selects view mode with the ProcTraceButton class and the row's tag
        // data.
        if (tagData == null || "".equals(tagData)) {
            webParameter.setTitle(hrDefinition.getAddTitle());
            webParameter.setRightButtonName("发送");
            webParameter.setNativeAlert(true);
            webParameter.setRightViewClass(null);
            webParameter.setTagData(null);
            webParameter.setRightButtonJs("try{sendNew();}catch(e){}");
            webParameter.setWfProcess(true);
        } else {
            webParameter.setRightButtonName(null);
            webParameter.setNativeAlert(false);
            webParameter.setRightButtonJs(null);
            webParameter.setTitle(hrDefinition.getViewTitle());
            webParameter.setWfProcess(false);
            webParameter.setRightViewClass("net.peltevel.proc.ProcTraceButton");
            webParameter.setTagData(tagData);
        }
        webParameter.setUrl(url);

        Intent intent = new Intent();
        intent.setClass(activity.getBaseContext(), MainWebActivity.class);
        // The intent carries no extras; the parameters are handed over through the static
        // TempSaveObject.webParameter field, which the next navigation overwrites.
        TempSaveObject.webParameter = webParameter;
        // Started with request code 1000, sliding in from the right.
        activity.startActivityForResult(intent, 1000);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Like endTask and doPause, it checks httpFetch for null, so it can be called before getView.
     */
    public void doResume() {
        if (httpFetch != null) {
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    public void endTask() {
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
     * Called with the fetch result; a non-zero status only changes the footer text, and the row
     * list is left as it was.
     */
    public void doFetchAction(int tag, int status, String resp) {
        if (status != 0) {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        }

        // An empty body disables the add button and the search bar and shows the
        // unsupported-feature message; addButton is assumed set by getView.
        if (resp == null || "".equals(resp)) {
            addButton.setEnabled(false);
            addButton.setTextColor(Parameter.disableColor);

            statusBar.setTextColor(Color.parseColor("#D00000"));
            statusBar.setText("服务器端不支持当前功能的使用");
            if (_CySearchBar != null)
                _CySearchBar.setDisable(true);
            return;
        }

        try {
            // Each parsed element is cast to String[]; an element of another type throws and ends
            // in the failure branch below.
            ArrayList arrayList = XmlParser.readXmlData(resp);
            ArrayList curList = dataSearch.getData();

            // refresh sets the clear mark, so the first page after a refresh replaces the old rows
            // instead of being appended, and the end flag is reset.
            if (dataSearch.hasClearMark()) {
                curList.clear();
                dataSearch.setEnd(false);
            }

            for (int i = 0; i < arrayList.size(); i++) {
                curList.add((String[]) arrayList.get(i));
            }

            // The paging scroll listener is attached only once, after the first non-empty page, so
            // scrolling cannot request page two before any rows exist.
            if (curList.size() > 0) {
                if (!isAddList) {
                    listView.setOnScrollListener(listScroll);
                    isAddList = true;
                }
            }

            // 如果加载的数据小于8的话，设置已经加载所有数据的标志位
            if (arrayList.size() < 8) {
                // A page holds at most 8 rows, so a shorter page is the last one. Example: 20
                // records arrive as 8, 8 and 4 rows, and the third page ends paging with a total
                // of 20; with exactly 16, a fourth empty page ends it.
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("已经加载所有数据，共" + curList.size() + "条。");
                dataSearch.setEnd(true);
            }

            // Cleared only after a successful parse; when parsing throws, the mark stays set and
            // the next response still clears the list.
            if (dataSearch.hasClearMark())
                dataSearch.setClearMark(false);
        } catch (Exception e) {
            // The adapter is still notified here because rows from a cleared or partly filled list
            // may already differ from what is on screen.
            Log.e("test1", "readXmlData", e);
            statusBar.setTextColor(Color.RED);
            statusBar.setText("数据加载失败");
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        try {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }

        // While more pages remain, the footer text is blanked until the next load message.
        if (!dataSearch.isEnd()) {
            statusBar.setText("");
        }
    }

    private final View.OnClickListener showAdd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes null tagData, which makes toWebPage take the add-form branch.
            toWebPage("gettemplate.jsp?temp_Id=" + hrDefinition.getAddTempId(), null);
        }
    };

    /**
     * 后退
     */
    private final View.OnClickListener backClick = new View.OnClickListener() {
        // Hides the soft keyboard using the tapped view's window token before closing the
        // activity.
        public void onClick(View view) {
            InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            activity.finish();
        }
    };

    /**
     * Assigned in getView and disabled by doFetchAction when the server returns an empty body.
     */
    private TextView addButton = null;

    private CySearchBar _CySearchBar = null;

    /**
     * Guards the single attachment of listScroll in doFetchAction.
     */
    private boolean isAddList = false;

    /**
     * 列表内容的Adapter
     *
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;

        /**
         * Created in the adapter constructor and passed to every icon lookup so icons are sized as
         * big icons at the screen's scale.
         */
        private UserIconManage.IconContext iContext = null;

        private int cellPadding = 0;

        // 行高
        private int mh = getDip2Pix(81);

        // 文字开始的公共坐标
        private int cLeftMargin = getDip2Pix(70);

        /**
         * Registers the outer onDownloadListener on the shared icon manager, so each finished icon
         * download redraws the list.
         */
        public ListAdapter(Context context) {
            this.context = context;
            iContext = uim.newIconContext(this.context, scale, UserIconManage.IconContext.ICON_TYPE_BIG);
            cellPadding = getDip2Pix(12);

            uim.setOnDownloadListener(onDownloadListener);
        }

        @Override
        public int getCount() {
            // The count and getItem both read the shared list directly, so a notifyDataSetChanged
            // call is needed after any change to it.
            return dataSearch.getData().size();
        }

        @Override
        public String[] getItem(int position) {
            return dataSearch.getData().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String[] dataArray = getItem(position);

            LinearLayout main = null;
            if (convertView == null) {
                main = new LinearLayout(context);
                main.setBackgroundColor(Color.parseColor("#F0F0F0"));

                // Card width inside the side padding. Example: w = 1080 and scale = 3 give
                // cellPadding = 36, so 1080 - 72 = 1008.
                int baseContentWidth = w - cellPadding * 2;

                GradientDrawable myGrad = UITools.createShape(getDip2Pix(5), "#FFFFFF");

                FrameLayout cLayout = new FrameLayout(context);
                LinearLayout.LayoutParams cParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                cParam.topMargin = cellPadding;
                cParam.rightMargin = cellPadding;
                cParam.leftMargin = cellPadding;

                cLayout.setBackground(myGrad);
                cLayout.setLayoutParams(cParam);
                main.addView(cLayout);

                // On creation the icon manager builds a new container; later binds pass the
                // existing container at id 1001 to be refilled.
                FrameLayout iconlayout = uim.getIconViewById(iContext, null, dataArray[3], dataArray[2]);
                iconlayout.setId(1001);
                FrameLayout.LayoutParams iParam = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                iParam.topMargin = getDip2Pix(16);
                iParam.leftMargin = leftMargin;
                iconlayout.setLayoutParams(iParam);

                cLayout.addView(iconlayout);

                TextView connectNameView = new TextView(context);
                connectNameView.setGravity(Gravity.CENTER_VERTICAL);
                connectNameView.setId(1002);
                connectNameView.setSingleLine();
                connectNameView.setTextColor(Color.parseColor("#454545"));

                FrameLayout.LayoutParams connectNameViewLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                connectNameViewLP.topMargin = leftMargin;
                connectNameViewLP.leftMargin = cLeftMargin;
                connectNameView.setLayoutParams(connectNameViewLP);
                connectNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                cLayout.addView(connectNameView);

                TextView dutyView = new TextView(context);
                dutyView.setGravity(Gravity.CENTER_VERTICAL);
                dutyView.setId(1003);
                dutyView.setSingleLine();
                dutyView.setTextColor(Color.parseColor("#717171"));

                FrameLayout.LayoutParams dutyViewLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                dutyViewLP.topMargin = leftMargin + getDip2Pix(23);
                dutyViewLP.leftMargin = cLeftMargin;
                dutyView.setLayoutParams(dutyViewLP);
                dutyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                cLayout.addView(dutyView);

                TextView timeView = new TextView(context);
                timeView.setId(1004);
                timeView.setTextColor(Color.parseColor("#717171"));
                timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                timeView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

                FrameLayout.LayoutParams timeViewLP = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                timeViewLP.topMargin = leftMargin;
                // Right-aligns the 80dp time box inside the card. With the numbers above: 1008 -
                // 45 - 240 = 723 px.
                timeViewLP.leftMargin = baseContentWidth - leftMargin - getDip2Pix(80);
                timeView.setLayoutParams(timeViewLP);
                cLayout.addView(timeView);

                TextView checkView = new TextView(context);
                // The negative top padding is in raw pixels, not dp, so its visual size varies
                // with density.
                checkView.setPadding(0, -4, 0, 0);
                checkView.setId(1005);
                checkView.setTextColor(Color.WHITE);
                checkView.setGravity(Gravity.CENTER);
                checkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

                FrameLayout.LayoutParams checkViewLP = new FrameLayout.LayoutParams(getDip2Pix(16), getDip2Pix(16));
                checkView.setLayoutParams(checkViewLP);
                // These margins are set on the LayoutParams object already attached to checkView,
                // so they still apply at layout.
                checkViewLP.leftMargin = baseContentWidth - leftMargin - getDip2Pix(16);
                checkViewLP.topMargin = getDip2Pix(56);

                cLayout.addView(checkView);

                TextView label1 = new TextView(context);
                FrameLayout.LayoutParams label1LP = new FrameLayout.LayoutParams(getDip2Pix(75), getDip2Pix(20));
                label1LP.leftMargin = leftMargin;
                label1LP.topMargin = getDip2Pix(71);

                label1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                label1.setTextColor(Color.parseColor("#909090"));
                label1.setLayoutParams(label1LP);
                cLayout.addView(label1);

                // label1 shows a fixed caption from the definition, so it is set only at creation
                // and is not rebound with the row data.
                label1.setText(hrDefinition.getLabelName1());

                LetterSpacingTextView label2 = new LetterSpacingTextView(context);
                label2.setLetterSpacing(1.1f);
                label2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                label2.setId(1006);
                FrameLayout.LayoutParams label2LP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                label2LP.leftMargin = getDip2Pix(93);
                label2LP.topMargin = getDip2Pix(71);

                label2.setLayoutParams(label2LP);
                label2.setTextColor(Color.parseColor("#505050"));

                cLayout.addView(label2);

                LetterSpacingTextView contentView = new LetterSpacingTextView(context);
                contentView.setLetterSpacing(1.5f);
                contentView.setId(1007);
                contentView.setMaxLines(2);
                contentView.setEllipsize(TextUtils.TruncateAt.END);
                contentView.setTextColor(Color.parseColor("#505050"));

                // 设置行间距为1.2倍
                contentView.setLineSpacing(0, (float) 1.2);

                // Content width is w minus 85dp, computed in getView, and the text is capped at
                // two lines ending in an ellipsis.
                FrameLayout.LayoutParams contentViewLP = new FrameLayout.LayoutParams(txtWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                contentViewLP.leftMargin = leftMargin;
                contentViewLP.topMargin = getDip2Pix(98);
                contentViewLP.bottomMargin = getDip2Pix(12);

                contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                contentView.setLayoutParams(contentViewLP);

                cLayout.addView(contentView);
            } else {
                main = (LinearLayout) convertView;
            }

            // The card FrameLayout is always the root's first and only child, both for new and for
            // recycled rows.
            FrameLayout cLayout = (FrameLayout) main.getChildAt(0);
            FrameLayout iconlayout = (FrameLayout) cLayout.findViewById(1001);
            uim.getIconViewById(iContext, iconlayout, dataArray[3], dataArray[2]);

            TextView connectNameView = (TextView) cLayout.findViewById(1002);
            connectNameView.setText(dataArray[1]);
            TextView dutyView = (TextView) cLayout.findViewById(1003);
            dutyView.setText(dataArray[6]);
            TextView timeView = (TextView) cLayout.findViewById(1004);
            timeView.setText(dataArray[4]);

            TextView checkView = (TextView) cLayout.findViewById(1005);
            UITools.setCheckStatus(checkView, dataArray[5]);

            TextView label2 = (TextView) cLayout.findViewById(1006);
            // Columns 8 and 9 are optional; the length checks avoid an index error, and the else
            // branches clear text left over from a recycled row.
            if (dataArray.length > 8) {
                label2.setText(dataArray[8]);
            } else
                label2.setText("");

            TextView contentView = (TextView) cLayout.findViewById(1007);
            // 内容，数组的长度大于9才有，否则清空
            if (dataArray.length > 9) {
                contentView.setText(dataArray[9]);
            } else
                contentView.setText("");

            // The position tag is what onItemClick reads to find the tapped row.
            main.setTag(position);
            return main;
        }
    }

    /**
     * Shared by the adapter for icon lookup and download callbacks; it is created with the
     * instance, before getView builds the adapter.
     */
    private UserIconManage uim = new UserIconManage();

    private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        // Redraws all rows, so the downloaded icon is bound by the next getView pass.
        public void finishDownload(int idx, String[] data) {
            try {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
    };

    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {

        boolean flag = false;

        // Requests the next page only when scrolling stops with the footer, the last list item,
        // visible and paging is not finished. Example: with 16 rows loaded the URL becomes the
        // base URL plus "&index=16".
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // 如果全部数据已经加载完毕，就不再加载
            if (dataSearch.isEnd())
                return;

            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if ((listView.getLastVisiblePosition() == listView.getCount() - 1)) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");
                    httpFetch.changeFetchUrl(url + "&index=" + dataSearch.getData().size());
                    // The URL is swapped before doResume, so the resumed fetch goes to the new
                    // offset; the response is appended by doFetchAction.
                    httpFetch.doResume();
                }

                listView.getFirstVisiblePosition();
            }
        }

        // Sets flag to true only on a callback where the bottom is reached while flag is false,
        // and otherwise resets it to false.
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem + visibleItemCount == totalItemCount && !flag) {
                // 表示滚动到了最下方
                flag = true;
            } else {
                flag = false;
            }
        }
    };

    // 行宽
    private int txtWidth = 0;

    // 逻辑像素
    private float scale = 0;

    /**
     * 转换pix像素数值，根据逻辑像素进行判断
     */
    public int getDip2Pix(double dip) {
        // Converts dp to pixels with rounding. Example: 15dp at scale 2.75 gives 41.25 + 0.5 =
        // 41.75, which truncates to 41.
        return (int) (dip * scale + 0.5);
    }

    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            // Filtering is local: the filter text goes to dataSearch and the adapter is redrawn,
            // with no request sent.
            dataSearch.setFilter(text.toString());
            try {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }

            // The count shown is the size of getData after the filter is set, so it reflects what
            // the list now exposes.
            if (dataSearch.isEnd())
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
            else
                statusBar.setText("");
        }
    };

    private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
        @Override
        public void doSearch(String txt) {
            // Blank or whitespace-only searches are ignored and do not change the method or the
            // parameters.
            if (txt.trim().equals(""))
                return;

            // Method 1 is set before the fetch; the key parameter replaces all previous
            // parameters, and the URL is reset to the base without an index, so results start from
            // the first page.
            dataSearch.setMethod(1);

            statusBar.setText("数据加载中...");
            httpFetch.clearParams();
            httpFetch.addParamAndValue("key", txt);
            httpFetch.changeFetchUrl(url);
            httpFetch.doResume();
        }
    };

    private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        @Override
        public void cancel() {
            // Switches dataSearch back to method 0 and drops the request parameters, so later page
            // requests no longer carry the search key.
            dataSearch.setMethod(0);
            try {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }

            httpFetch.removeParams();

            // When paging is not finished, the footer text is left as it was.
            if (dataSearch.isEnd())
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
        }
    };

    /**
     * Reloads from the first page: the clear mark makes doFetchAction empty the list before
     * appending. It does not clear the request parameters, and it needs httpFetch from getView.
     */
    public void refresh() {
        dataSearch.setClearMark(true);

        httpFetch.changeFetchUrl(url);
        httpFetch.doResume();
    }
}
