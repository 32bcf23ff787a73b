/*
 * Builds a scrolling screen that lists location records fetched page by page from a server, with a
 * search bar as the list header, a status text as the list footer and an add button in the top
 * bar. getView creates the views and one HttpFetch; each response reaches doFetchAction, which
 * parses XML rows into the String arrays held by DataSearch, and ListAdapter draws those rows.
 * Scrolling to the footer, searching, cancelling a search and refresh each adjust the fetch URL or
 * parameters and call doResume on the fetcher. getView must run first, because the listeners and
 * refresh use the views, sizes and fetcher it sets up.
 */
package net.peltevel.attend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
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
import android.widget.Toast;

import java.util.ArrayList;

import net.peltevel.R;
import net.peltevel.common.CySearchBar;
import net.peltevel.common.DataSearch;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.main.MainPageActivity;
import net.peltevel.tools.ViewSizeObserve;
import net.peltevel.view.LetterSpacingTextView;

public class OuterAttendList implements HttpFetchAction {
    private Activity activity;
    private TopNavigator header;
    private TextView statusBar;
    private String title = "";
    /**
     * The constructor replaces this default with the URL it is given; paging appends "&index=" to
     * that URL.
     */
    private String url = "1.xml?idx=2";
    private int w = 0;
    private int h = 0;

    // 搜索框类
    // 本地匹配的字段设置
    private DataSearch dataSearch = new DataSearch(0, new int[]{2 , 6 , 7});
    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private HttpFetch httpFetch = null;
    /**
     * Set to 15 dp in getView; the cells use it both as a left margin and as a top margin.
     */
    private int leftMargin = 0;
    // 新增按钮事件
    private final View.OnClickListener showAdd = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            // Either the GPS or the network provider being enabled is enough to go on.
            if (!(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                showExceptionDialog("考勤功能需要开启定位服务");
                return;
            }

            // 检查权限及是否已经被禁止询问
            OuterAttendListActivity activity = (OuterAttendListActivity) OuterAttendList.this.activity;
            activity.locationPermitClick();
            if (!UITools.isGrantLocation(OuterAttendList.this.activity)) {
                return;
            }

            Intent intent = new Intent();
            intent.setClass(OuterAttendList.this.activity.getBaseContext(),
                    OuterAttendActivity.class);
            // Request code 3354 is the one the host activity checks in onActivityResult before
            // reloading the list.
            OuterAttendList.this.activity.startActivityForResult(intent, 3354);
            OuterAttendList.this.activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    };

    private final View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The keyboard is hidden first because the search bar may have opened it; the view's
            // window token identifies the window to hide it from.
            InputMethodManager imm = (InputMethodManager) activity.getBaseContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            activity.finish();
        }
    };

    public OuterAttendList(String title , String url) {
        this.title = title;
        this.url = url;
    }

    /**
     * Set once doFetchAction attaches the scroll listener, which happens on the first response
     * that leaves at least one row.
     */
    private boolean isAddList = false; // 是否已经添加滚动事件，防止重复添加

    private UserIconManage uim = new UserIconManage();
    /**
     * Redraws the list whenever an icon finishes downloading so visible cells pick it up; any
     * exception from the redraw is ignored.
     */
    private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int index, String[] iconDatas) {
            try {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } catch (Exception ex) {}
        }
    };

    // 当前是否到了底部事件
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        boolean flag = false;
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Once the end flag is set no more pages are requested, until refresh clears it.
            if (dataSearch.isEnd())
                return;

            if (scrollState == SCROLL_STATE_IDLE) {
                //加载更多功能的代码
                if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");
                    httpFetch.changeFetchUrl(url + "&index=" + dataSearch.getData().size());
                    httpFetch.doResume();
                }
                listView.getFirstVisiblePosition();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if(firstVisibleItem+visibleItemCount==totalItemCount && !flag){
                flag = true;
            }else{
                flag = false;
            }
        }
    };

    /**
     * txtWidth and scale are set in getView before ListAdapter is built, because the adapter's
     * field initializers read both.
     */
    private int txtWidth = 0;
    private float scale = 0;
    // 搜索框的文字改变监听器
    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            dataSearch.setFilter(s.toString());
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {}

            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
            } else {
                statusBar.setText("");
            }
        }
    };

    // 搜索框搜索按钮监听
    private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
        // Blank or whitespace-only keys do nothing. Otherwise DataSearch switches to method 1 and
        // the base URL is fetched again with only the key parameter and no index offset.
        @Override
        public void doSearch(String key) {
            if (key.trim().equals(""))
                return;

            dataSearch.setMethod(1);

            statusBar.setText("数据加载中...");
            httpFetch.clearParams();
            httpFetch.addParamAndValue("key" , key);
            httpFetch.changeFetchUrl(url);
            httpFetch.doResume();
        }
    };

    // 搜索框取消监听
    private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        @Override
        public void cancel() {
            dataSearch.setMethod(0);

            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {}

            httpFetch.removeParams();
            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
            }
        }
    };

    /**
     * Builds the screen once; any later call returns the same layout and ignores its argument.
     */
    public View getView(Activity activity){
        if (main != null)
            return main;

        this.activity = activity;
        // 获取设备的宽度，单位是px
        w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        // 获取设备的高度，单位是px
        h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // Display density feeds getDip2Pix, so it must be read before the sizes below. With
        // density 3 and a 1080 px wide screen, 50 dp is 150 px and txtWidth becomes 930.
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        txtWidth = w - getDip2Pix(50);
        leftMargin = getDip2Pix(15);

        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w , LinearLayout.LayoutParams.FILL_PARENT);
        main.setLayoutParams(layoutParams);

        // 顶部标题栏
        header = TopNavigator.getTopNavigator(activity);
        header.setTitle(this.title);
        TextView addT = new TextView(activity);
        addT.setTextColor(Color.parseColor("#FFFFFF"));
        addT.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        addT.setText("新增");
        addT.setGravity(Gravity.CENTER);
        header.setRightView(addT);
        addT.setOnClickListener(showAdd);
        main.addView(header.getView());
        header.setBackOnClickListener(backClick);

        // 高度监听，防止软键盘打开，屏幕未调整好
        int btnId = 9001; // 列表的id，便于监听
        int headerHeight = header.getHeight();

        // 内容列表
        listView = new ListView(activity);
        listView.setId(btnId);
        LinearLayout searchLayout = new LinearLayout(activity) ;
        // 创建搜索框
        CySearchBar searchBar = new CySearchBar(activity , header , listView);
        searchBar.setOnSearchListener(searchListener);
        searchBar.setOnTextchangeListener(textchangeListener);
        searchBar.setOnCancelListener(cancelListener);
        searchLayout.addView(searchBar.getHeadView());
        searchLayout.setBackgroundColor(Color.parseColor("#E7E7E7"));
        listView.addHeaderView(searchLayout);
        listView.setHeaderDividersEnabled(false);
        // An empty ColorDrawable as selector hides the press highlight on rows.
        listView.setSelector(new ColorDrawable());
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(w , LinearLayout.LayoutParams.FILL_PARENT);
        listView.setLayoutParams(layoutParams1);
        listView.setDivider(null);

        // 添加状态显示栏
        FrameLayout statusLayout = new FrameLayout(activity);
        FrameLayout.LayoutParams fLp = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
        fLp.height = getDip2Pix(MainPageActivity.bottomNavigator + 70);
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(fLp);
        statusBar.setBackground(UITools.createShape(0 , "#FFFFFF" , "#F0F0F0" , getDip2Pix(12)));
        statusLayout.addView(statusBar);
        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        // The status footer is the list's last position, which is what the scroll listener watches
        // for to load more.
        listView.addFooterView(statusLayout);
        listView.setFooterDividersEnabled(false);

        // 选中的操作
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter tags each cell with its row index, which avoids the offset the
                // header adds to position; the header and footer carry no tag, so taps on them are
                // ignored.
                Integer position2 = (Integer) view.getTag();
                if (position2 == null)
                    return;

                String[] site = dataSearch.getData().get(position2);
                OuterAttendList.this.showMapSite(site);

            }
        });

        // 读取服务器数据
        httpFetch = new HttpFetch(url, this , 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        // 加载子页面到主页面中
        main.addView(listView);
        // 监听软键盘的打开
        ViewSizeObserve.createViewSizeObserve(main , btnId , headerHeight);

        return main;
    }

    // 点击位置时，显示地图
    private void showMapSite(String[] site) {
        Intent intent = new Intent();
        intent.putExtra("guid", site[0]);
        intent.putExtra("latitude", site[4]);
        intent.putExtra("longitude", site[5]);
        intent.setClass(activity.getBaseContext(), OuterSiteActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    private void showExceptionDialog(String msg) {
        // A dialog cannot be shown for a finishing activity, so the message goes to a long Toast
        // on the application context instead; otherwise a non-cancelable dialog appears whose only
        // button just closes it.
        if (activity.isFinishing()) {
            Toast.makeText(activity.getApplicationContext() , "\n" + msg + "\n" ,
                    Toast.LENGTH_LONG).show();
        } else {
            // 提示框的显示
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setCancelable(false);
            dialog.setTitle(msg);
            dialog.setNegativeButton("确 定" , new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.create().show();
        }
    }

    // 激活HttpFetch
    public void doResume() {
        if(httpFetch!=null) {
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    // 在 onDestroy方法中调用，结束HttpFetch任务
    public void endTask() {
        if (httpFetch != null)
            httpFetch.endTask();
    }

    /**
     * Only switches the fetcher back to wait mode.
     */
    public void doPause() {
        if(httpFetch!=null) {
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }
    }

    @Override
    public void doFetchAction(int what, int fetchState, String data) {
        if (fetchState != 0) { // 特殊情况时
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
        } else if (data == null || "".equals(data)) {
            statusBar.setTextColor(Color.parseColor("#D00000"));
            statusBar.setText("服务器端不支持当前功能的使用");
        } else {
            boolean parseFailed = false;
            try {
                ArrayList list = XmlParser.readXmlData(data);
                ArrayList items = dataSearch.getData();

                // The clear mark, set by refresh, makes this response replace the rows instead of
                // appending to them. It is cleared only after a successful parse, so if parsing
                // throws, the next good response still replaces the list.
                if (dataSearch.hasClearMark()) items.clear();
                for (int i = 0 ; i < list.size() ; i ++ ) {
                    items.add((String[]) list.get(i));
                }

                // 添加滚动事件
                if (items.size() > 0 && !isAddList) {
                    listView.setOnScrollListener(listScroll);
                    isAddList = true ;
                }

                // A page shorter than 8 rows is taken as the last: 5 new rows set the end flag,
                // while 8 new rows leave paging on and the next page, even if empty, ends it.
                if (list.size() < 8) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("已经加载所有数据，共" + items.size() + "条。");
                    dataSearch.setEnd(true);
                }

                if (dataSearch.hasClearMark()) dataSearch.setClearMark(false);
            } catch (Exception e) {
                Log.e("test1", "readXmlData", e);
                parseFailed = true;
                statusBar.setTextColor(Color.RED);
                statusBar.setText("数据加载失败");
            }

            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {}

            // The status text is cleared unless the end message or a parse failure was just set.
            if (!dataSearch.isEnd() && !parseFailed) {
                statusBar.setText("");
            }
        }
    }

    /**
     * Draws one card per row in DataSearch. A cell's view tree is built only when convertView is
     * null, with fixed ids 1001 to 1006; the texts are then filled in by id on every call, so
     * recycled cells show their current row.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private UserIconManage.IconContext iContext = null;
        private int cellPadding = 0;
        private int mh = getDip2Pix(70 + 11); // 单条高度
        /**
         * Address width is the text width minus the 75 dp label placed in front of it.
         */
        private int addrWidth = txtWidth - getDip2Pix(75); // 考勤地址的宽度
        private int cLeftMargin = getDip2Pix(70); // 内容部分的左边距

        public ListAdapter(Context context) {
            this.context = context;
            // The icon context and the download listener are tied to the shared UserIconManage,
            // whose listener redraws the list when an icon arrives.
            iContext = uim.newIconContext(this.context , scale ,
                    UserIconManage.IconContext.ICON_TYPE_BIG);
            cellPadding = getDip2Pix(12);
            uim.setOnDownloadListener(onDownloadListener);
        }

        @Override
        public int getCount() {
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
            String[] items = getItem(position);
            // The row is edited in place, so the change stays in the DataSearch list; each call
            // replaces the first remaining 至, for example turning 08:00至18:00 into 08:00 - 18:00.
            // Rows need at least 11 columns, since index 10 is read below.
            items[8] = items[8].replaceFirst("至" , " - ");

            LinearLayout cell;
            if (convertView == null) {
                cell = new LinearLayout(context);
                cell.setBackgroundColor(Color.parseColor("#F0F0F0"));

                // With density 3 and a 1080 px screen, cellPadding is 36 px and cellWidth 1008 px;
                // the right-hand field's left margin below is then 1008 - 45 - 240 = 723 px,
                // ending it 15 dp short of the card's right edge.
                int cellWidth = w - (cellPadding * 2); // 减去左右内边距

                // 内容内边距及边框
                GradientDrawable shape = UITools.createShape(getDip2Pix(5) , "#FFFFFF");

                LinearLayout cellContent = new LinearLayout(context);
                cellContent.setOrientation(LinearLayout.VERTICAL);
                cellContent.setBackground(shape);
                LinearLayout.LayoutParams llLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                llLp.topMargin = cellPadding;
                llLp.rightMargin = cellPadding;
                llLp.leftMargin = cellPadding;
                cellContent.setLayoutParams(llLp);

                cell.addView(cellContent);

                FrameLayout head = new FrameLayout(context);
                LinearLayout.LayoutParams hLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                head.setLayoutParams(hLp);

                cellContent.addView(head);

                // A new icon view is created from row columns 9 and 8; the update below passes it
                // back so the same view is reused when the cell shows later rows.
                FrameLayout headImg = uim.getIconViewById(iContext ,
                        null, items[9] , items[8]);
                headImg.setId(1001);
                FrameLayout.LayoutParams iLp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                iLp.topMargin = getDip2Pix(17);
                iLp.leftMargin = leftMargin;
                headImg.setLayoutParams(iLp);

                head.addView(headImg);

                TextView fName = new TextView(context);
                fName.setGravity(Gravity.CENTER_VERTICAL);
                fName.setId(1002);
                fName.setSingleLine();
                fName.setTextColor(Color.parseColor("#454545"));
                FrameLayout.LayoutParams fLp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        getDip2Pix(20));
                fLp.topMargin = leftMargin;
                fLp.leftMargin = cLeftMargin;
                fName.setLayoutParams(fLp);
                fName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                head.addView(fName);

                TextView fInformation = new TextView(context);
                fInformation.setGravity(Gravity.CENTER_VERTICAL);
                fInformation.setId(1003);
                fInformation.setSingleLine();
                fInformation.setTextColor(Color.parseColor("#717171"));
                FrameLayout.LayoutParams fLp2 = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        getDip2Pix(20));
                fLp2.topMargin = leftMargin + getDip2Pix(23);
                fLp2.leftMargin = cLeftMargin;
                fInformation.setLayoutParams(fLp2);
                fInformation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                head.addView(fInformation);

                TextView information1Field = new TextView(context);
                information1Field.setId(1004);
                information1Field.setTextColor(Color.parseColor("#717171"));
                information1Field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                information1Field.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                information1Field.setText(items[2]);
                FrameLayout.LayoutParams i1fLp = new FrameLayout.LayoutParams(
                        getDip2Pix(80),
                        getDip2Pix(20));
                i1fLp.topMargin = leftMargin;
                i1fLp.leftMargin = cellWidth - leftMargin - getDip2Pix(80);
                information1Field.setLayoutParams(i1fLp);
                head.addView(information1Field);

                LinearLayout cardInfo = new LinearLayout(context);
                LinearLayout.LayoutParams ciLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                ciLp.topMargin = leftMargin;
                cardInfo.setLayoutParams(ciLp);
                cellContent.addView(cardInfo);

                TextView label = new TextView(context);
                LinearLayout.LayoutParams lbLp = new LinearLayout.LayoutParams(getDip2Pix(75),
                        getDip2Pix(20));
                lbLp.leftMargin = leftMargin;
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                label.setTextColor(Color.parseColor("#909090"));
                label.setLayoutParams(lbLp);
                cardInfo.addView(label);
                label.setText("签到地址：");

                LetterSpacingTextView information2Field = new LetterSpacingTextView(context);
                information2Field.setMaxLines(2);
                information2Field.setLetterSpacing(1.1f);
                information2Field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                information2Field.setId(1005);
                information2Field.setLayoutParams(new LinearLayout.LayoutParams(
                        addrWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                information2Field.setTextColor(Color.parseColor("#505050"));
                cardInfo.addView(information2Field);

                LetterSpacingTextView verifyMsg = new LetterSpacingTextView(context); // 验证方式
                verifyMsg.setLetterSpacing(1.5f);
                verifyMsg.setId(1006);
                verifyMsg.setMaxLines(3);
                verifyMsg.setEllipsize(TextUtils.TruncateAt.END);
                verifyMsg.setTextColor(Color.parseColor("#505050"));
                verifyMsg.setLineSpacing(0F , 1.2f);
                getDip2Pix(115);
                LinearLayout.LayoutParams lLp = new LinearLayout.LayoutParams(txtWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lLp.leftMargin = leftMargin;
                lLp.topMargin = getDip2Pix(10);
                lLp.bottomMargin = getDip2Pix(12);
                verifyMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                verifyMsg.setLayoutParams(lLp);
                cellContent.addView(verifyMsg);

            } else {
                cell = (LinearLayout) convertView;
            }

            // Child 0 of the cell is the card; its views are looked up by id so new and recycled
            // cells are filled the same way.
            LinearLayout li = (LinearLayout) cell.getChildAt(0); // 读取内容部分
            FrameLayout headImg = li.findViewById(1001);
            uim.getIconViewById(iContext , headImg , items[9] , items[8]);
            TextView fName = li.findViewById(1002);
            fName.setText(items[2]);
            TextView fInformation = li.findViewById(1003);
            fInformation.setText(items[10]);
            TextView fInformation1 = li.findViewById(1004);
            fInformation1.setText(items[3]);
            TextView fInformation2 = li.findViewById(1005);
            fInformation2.setText(items[6]);
            TextView verifyMsg = li.findViewById(1006);
            verifyMsg.setText(items[7]);

            // The tag holds the row index that the item click handler reads.
            cell.setTag(position);

            return cell;
        }
    }
    /**
     * Converts dp to pixels, rounding to nearest: 12 dp at density 2.75 gives 33.5, which
     * truncates to 33. It returns 0 until getView sets scale.
     */
    public  int getDip2Pix(double dip) {
        return (int) (dip * scale + 0.5);
    }

    // 新建或者修改返回后调用此方法
    public void refresh() {
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);
        httpFetch.changeFetchUrl(url);
        httpFetch.doResume();
    }
}
