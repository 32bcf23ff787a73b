/*
 * Shows a searchable, paged list of files fetched over HTTP and lets the user tick up to five of
 * them to send back to the calling screen. getView builds the whole screen once and starts the
 * first fetch, and each reply arrives in doFetchAction, which parses XML rows into the shared
 * DataSearch store and refreshes the adapter. Scrolling to the bottom, searching and refresh all
 * re-point the same HttpFetch and resume it, so all loading goes through one fetch object. The
 * tick count in selectedCount and the flag at index 4 of each row are kept in step by the checkbox
 * listener and read by the send button.
 */
package net.peltevel.chat;

import android.app.Activity;
import android.content.Context;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.peltevel.Parameter;
import net.peltevel.common.CySearchBar;
import net.peltevel.common.DataSearch;
import net.peltevel.common.FileOpen;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.tools.ViewSizeObserve;

public class ExhFileList implements HttpFetchAction {
    private String title = "";
    private String url = "1.xml?idx=2";
    private TopNavigator header;
    private int w = 0;
    private int h = 0;
    /**
     * Holds every loaded row; the adapter, the click handlers and the fetch callback all read this
     * one list, and the index kept in each row view's tag points into it.
     */
    private DataSearch dataSearch = new DataSearch(0, new int[]{1});
    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private TextView statusBar;
    private HttpFetch httpFetch = null;
    private int leftMargin = 0;
    private View divPad;
    private String subTitle = "文件选择";

    private FileOpen fileOpen = null;

    private Activity activity;

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Header and footer views carry no tag, so taps on the search bar or the status area
            // stop here.
            if(view.getTag()==null)
                return;
            int rowIndex = (int)view.getTag();
            ArrayList list = dataSearch.getData();
            // Guards against a stale tag that points past the current data.
            if(rowIndex>=list.size())
                return;

            String[] data1 = (String[])list.get(rowIndex);
            String title = data1[1];
            // Column 0 holds the guid, and its first comma becomes the index parameter, so "abc,3"
            // yields guid=abc&index=3.
            String url = "/dconsole/membermg/showfile.jsp?guid="+data1[0].replaceFirst(",", "&index=");
            // One FileOpen is created on the first tap and reused for later ones.
            if(fileOpen==null)
                fileOpen = new FileOpen();
            fileOpen.showFile(url, title, activity);
        }
    };

    private final View.OnClickListener doSend = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With nothing ticked, the user is warned and the screen stays open.
            if(selectedCount==0) {
                Toast.makeText(activity, "请选择要发送的文件", Toast.LENGTH_LONG).show();
                return;
            }
            ArrayList list = dataSearch.getData();
            // Every row whose flag at index 4 is "1" is handed to AddMoreView, in list order.
            for(int i=0; i<list.size(); i++) {
                String[] item = (String[])list.get(i);
                if("1".equals(item[4])) {
                    AddMoreView.addFileInfo(item);
                }
            }
            // The result code 2021 is set before finishing, so the caller can tell this exit apart
            // from a plain close.
            activity.setResult(2021);
            activity.finish();
        }
    };

    private final View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The keyboard may be up from the search bar, so it is hidden before the screen
            // closes.
            InputMethodManager imm = (InputMethodManager)activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // 强制隐藏键盘

            activity.finish();
        }
    };

    public ExhFileList(String title,String url)
    {
        this.title = title;
        this.url = url;
    }

    public View getView(Activity activity)
    {
        // Built once: later calls return the cached layout and ignore the activity passed in.
        if(main!=null) return main;

        this.activity = activity;

        w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // scale must be set before any getDip2Pix call, including the ListAdapter field
        // initialisers that run when the adapter is constructed below.
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        txtWidth = w - getDip2Pix(85.0D);
        leftMargin = getDip2Pix(15.0D);
        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(w, h);
        main.setLayoutParams(param);

        header = TopNavigator.getTopNavigator(activity);
        header.setTitle(title);
        TextView tv1 = new TextView(activity);
        tv1.setTextColor(Color.parseColor("#FFFFFF"));
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        tv1.setText("发送");
        tv1.setGravity(Gravity.CENTER);
        header.setRightView(tv1);
        tv1.setOnClickListener(doSend);
        header.setBackName("关闭", true);
        main.addView(header.getView());
        header.setBackOnClickListener(backClick);

        int headHeight = header.getHeight();

        listView = new ListView(activity);
        // The id 9001 is what ViewSizeObserve is given at the end to find this list inside main.
        listView.setId(9001);
        LinearLayout lineLinearLayout = new LinearLayout(activity);

        CySearchBar search = new CySearchBar(activity, header, listView);
        search.setOnSearchListener(searchListener);
        search.setOnTextchangeListener(textchangeListener);
        search.setOnCancelListener(cancelListener);
        lineLinearLayout.addView(search.getHeadView());
        lineLinearLayout.setBackgroundColor(Color.parseColor("#E7E7E7"));
        // The search bar sits inside the list as a header row, so it scrolls with the rows and
        // takes list position 0.
        listView.addHeaderView(lineLinearLayout);
        listView.setHeaderDividersEnabled(false);
        // An empty ColorDrawable selector removes the tap highlight.
        listView.setSelector(new ColorDrawable());
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        // The list fills the screen height left below the header.
        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(w,h - headHeight);
        listView.setLayoutParams(param1);

        ColorDrawable color = new ColorDrawable(Color.parseColor("#E7E7E7"));
        InsetDrawable drawable = new InsetDrawable(color, 0,0,0,0);
        listView.setDivider(drawable);
        // There are 21 pixels of grey between rows; header and footer dividers are turned off
        // separately below.
        listView.setDividerHeight(21);

        FrameLayout flayout = new FrameLayout(activity);
        FrameLayout.LayoutParams fparam = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        fparam.height = getDip2Pix(50D);

        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP,13f);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(fparam);
        flayout.addView(statusBar);

        // divPad is a one-pixel grey line above the status text, indented by leftMargin, which
        // showStatusBarTopLine shows or hides.
        divPad = new View(activity);
        fparam = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        fparam.width = w;
        fparam.height = 1;
        fparam.leftMargin = leftMargin;
        divPad.setBackgroundColor(Color.GRAY);
        divPad.setLayoutParams(fparam);
        flayout.addView(divPad);

        listView.setBackgroundColor(Parameter.mainColor);
        listView.addFooterView(flayout);
        listView.setFooterDividersEnabled(false);
        listView.setOnItemClickListener(itemClickListener);

        httpFetch = new HttpFetch(url, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        // The page size of 10 matches the check in doFetchAction that detects the last page.
        httpFetch.addHeader("pageSize", "10");
        httpFetch.startTask();
        main.addView(listView);

        ViewSizeObserve.createViewSizeObserve(main, 9001, headHeight);

        return main;
    }


    public void doResume() {
        if(httpFetch!=null) {
            // Switches the fetch to its continue mode and resumes it; doPause puts it back into
            // the wait mode set in getView.
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    public void endTask()
    {
        // Calls made before getView are ignored, since httpFetch is still null then.
        if(this.httpFetch!=null) {
            httpFetch.endTask();
        }
    }

    public void doPause() {
        if(httpFetch==null)
            return;
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
    }

    private void showStatusBarTopLine(boolean used) {
        if(used)
            divPad.setVisibility(View.VISIBLE);
        else
            divPad.setVisibility(View.GONE);
    }

    @Override
    public void doFetchAction(int fetchId, int status, String message) {
        // The divider shows as soon as rows exist, even when this reply has failed.
        if(dataSearch.getData().size()>0)
            showStatusBarTopLine(true);
        // A failed reply leaves the loaded rows untouched; only the status text changes.
        if(status!= 0) {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        }

        try {
            ArrayList list = XmlParser.readXmlData(message);
            ArrayList data = dataSearch.getData();
            // A pending clear mark from refresh means this reply replaces the list, so the ticks
            // and the title count are reset to 0.
            if(dataSearch.hasClearMark()) {
                data.clear();
                selectedCount = 0;
                header.getTitleView().setText("文件选择"+"(" + selectedCount + "/5)");
            }
            for(int i=0;i<list.size();i++) {
                String[] pars = (String[])list.get(i);
                //递补2列，第1列为选中状态
                String[] item = new String[pars.length+2];
                // The first added slot, at pars.length, starts as "0"; it is the tick flag read at
                // index 4 when a parsed row has four columns.
                System.arraycopy(pars, 0, item, 0, pars.length);
                item[pars.length] = "0";
                data.add(item);
            }

            // The scroll listener is attached once, after the first non-empty reply, so paging
            // never starts on an empty list.
            if(data.size()>0 && !isAddList) {
                listView.setOnScrollListener(listScroll);
                isAddList = true;
            }

            //不足一页，说明数据已全部加载
            if(list.size()<10) {
                // A reply shorter than the page size of 10 is taken as the last page: 23 files
                // arrive as 10, 10 and 3, and the third reply sets the end flag and reports a
                // total of 23.
                if(data.size()>0)
                    showStatusBarTopLine(true);
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("已经加载所有数据，共"+data.size()+"条。");
                dataSearch.setEnd(true);
            }
            // The clear mark is dropped only after a successful parse, so if a reply fails, the
            // next reply still does the clear.
            if(dataSearch.hasClearMark())
                dataSearch.setClearMark(false);
        }catch (Exception ex) {
            statusBar.setText("数据加载失败");
            statusBar.setTextColor(Color.RED);
            if(adapter!=null)
                adapter.notifyDataSetChanged();
            Log.e("test1", "parse failed", ex);
            return;
        }

        try {
            if(adapter!=null)
                adapter.notifyDataSetChanged();
        }catch (Exception ex) {
        }
        // The status is blank while more pages remain; the loading text returns when the next page
        // is requested.
        if(dataSearch.isEnd()==false)
            statusBar.setText("");
    }

    /**
     * Renders rows straight from dataSearch, so notifyDataSetChanged is all that is needed after
     * the store changes.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private UserIconManage.IconContext iContext = null;
        private int iconWidth = getDip2Pix(45D);
        private int iconHeight = getDip2Pix(52D);
        private int cLeftMargin = getDip2Pix(30D);

        public ListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return dataSearch.getData().size();
        }

        @Override
        public String[] getItem(int i) {
            return dataSearch.getData().get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int pos, View view, ViewGroup viewGroup) {
            FrameLayout layout = null;
            String[] datas = getItem(pos);
            // The icon is chosen from the file name in column 1.
            int ii = ChatTool.getFileImage(datas[1]);
            //循环使用convertView
            if(view==null) {
                // A row view is built only when none is recycled; later binds find its parts again
                // by the fixed ids 1001 to 1005.
                layout = new FrameLayout(context);
                ImageView iv = new ImageView(context);
                iv.setId(1001);
                iv.setImageResource(ii);
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(iconWidth, iconHeight);
                param.gravity = Gravity.CENTER_VERTICAL;
                param.leftMargin = cLeftMargin;
                iv.setLayoutParams(param);
                layout.addView(iv);

                // Text starts past the icon plus 40% of its width: at density 2.0, an icon width
                // of 90 and a margin of 60 put it at 60+126=186 pixels.
                int leftPersent = (int)(iconWidth*1.4D);
                int rightWidth = getDip2Pix(15D);
                int vleftMargin = cLeftMargin + leftPersent;
                TextView tvTitle = new TextView(context);
                tvTitle.setGravity(Gravity.CENTER_VERTICAL);
                tvTitle.setId(1002);
                tvTitle.setSingleLine();
                tvTitle.setTextColor(Color.parseColor("#303030"));
                tvTitle.setEllipsize(TextUtils.TruncateAt.END);
                FrameLayout.LayoutParams param1 = new FrameLayout.LayoutParams(w - vleftMargin - rightWidth, getDip2Pix(30D));
                param1.topMargin = leftMargin;
                param1.leftMargin = vleftMargin;
                tvTitle.setLayoutParams(param1);
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,17f);
                tvTitle.setText(datas[1]);
                layout.addView(tvTitle);

                tvTitle = new TextView(context);
                tvTitle.setGravity(Gravity.CENTER_VERTICAL);
                tvTitle.setId(1003);
                tvTitle.setSingleLine();
                tvTitle.setTextColor(Color.parseColor("#909090"));
                param1 = new FrameLayout.LayoutParams(getDip2Pix(50D),getDip2Pix(20D));
                param1.topMargin = leftMargin +getDip2Pix(36D);
                param1.leftMargin = vleftMargin;
                tvTitle.setLayoutParams(param1);
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,14f);
                tvTitle.setText(datas[2]);
                layout.addView(tvTitle);

                TextView tvPost = new TextView(context);
                tvPost.setId(1004);
                tvPost.setTextColor(Color.parseColor("#909090"));
                tvPost.setTextSize(TypedValue.COMPLEX_UNIT_SP,14f);
                tvPost.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
                tvPost.setText(datas[3]);
                param = new FrameLayout.LayoutParams(getDip2Pix(80D),getDip2Pix(20D));
                param.topMargin = leftMargin +getDip2Pix(36D);
                param.leftMargin = vleftMargin +getDip2Pix(60D);
                param.bottomMargin = leftMargin;
                tvPost.setLayoutParams(param);
                layout.addView(tvPost);

                CheckBox chbx = new CheckBox(context);
                chbx.setId(1005);
                chbx.setChecked("1".equals(datas[4]));
                param = new FrameLayout.LayoutParams(getDip2Pix(40D),getDip2Pix(40D));
                // A focusable checkbox would take the row's clicks, so it is made unfocusable to
                // keep onItemClick working.
                chbx.setFocusable(false);
                param.gravity = Gravity.END|Gravity.CENTER_VERTICAL;
                param.topMargin = (int)(leftMargin*0.6D)+0;
                param.rightMargin = leftMargin;
                chbx.setLayoutParams(param);
                chbx.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CheckBox cb = (CheckBox)view;
                        View vv = (View)view.getParent();
                        // The position is read from the row's tag, not the captured pos, since the
                        // view is reused for other rows and its tag is reset on each bind.
                        int pos = (Integer)(vv.getTag());
                        if(cb.isChecked()) {
                            // A sixth tick is undone at once, and the count stays at 5.
                            if(selectedCount>=5) {
                                cb.setChecked(false);
                                return;
                            }
                            else {
                                selectedCount++;
                                dataSearch.updateData(pos, 4, "1");
                            }
                        }
                        else {
                            selectedCount--;
                            dataSearch.updateData(pos, 4, "0");
                        }
                        header.getTitleView().setText("文件选择"+"(" + selectedCount + "/5)");
                    }
                });
                layout.addView(chbx);
                // The tag ties the view to its data index for the item click and checkbox
                // handlers.
                layout.setTag(pos);

            }
            else {
                layout = (FrameLayout)view;
                ImageView ivv = (ImageView)layout.findViewById(1001);
                ivv.setImageResource(ii);
                TextView tvv = (TextView)layout.findViewById(1002);
                tvv.setText(datas[1]);
                TextView tvv2 = (TextView)layout.findViewById(1003);
                tvv2.setText(datas[2]);
                tvv2 = (TextView)layout.findViewById(1004);
                tvv2.setText(datas[3]);

                CheckBox chbx = (CheckBox)layout.findViewById(1005);
                // The checkbox is reset from the row data on each reuse, so a recycled view does
                // not carry another row's tick.
                chbx.setChecked("1".equals(datas[4]));

                layout.setTag(pos);
            }

            return layout;
        }
    }

    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        boolean flag = false;

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            //数据已全部加载时，直接返回。
            if(dataSearch.isEnd())
                return;

            // The next page loads only when scrolling stops with the footer shown: getCount
            // includes the header and footer, so with 20 rows it is 22 and position 21 must be
            // visible.
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    int last = listView.getLastVisiblePosition();
                    int first = listView.getFirstVisiblePosition();
                    if (last == (listView.getCount() - 1)) {
                        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                        statusBar.setText("数据加载中...");
                        // The offset is the number of rows already loaded, e.g. url&index=20 for
                        // the third page.
                        httpFetch.changeFetchUrl(url + "&index=" + dataSearch.getData().size());
                        httpFetch.doResume();
                    }
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            if (i + i1 == i2 && flag == false) {
                flag = true;
            } else {
                flag = false;
            }
        }
    };

    private int txtWidth = 0;
    private float scale = 0f;

    public int getDip2Pix(double dipValue)
    {
        // Converts dp to pixels, rounding to the nearest: 15 dp at density 2.0 gives 30.5 and then
        // 30; before getView sets scale, it returns 0.
        return (int) (dipValue * scale + 0.5D);
    }

    public void refresh() {
        // The next reply rebuilds the list from the base url with no index; this needs getView to
        // have run, since httpFetch is created there.
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);
        httpFetch.changeFetchUrl(url);
        httpFetch.doResume();
    }

    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Filtering is local: the store applies the text and the adapter redraws without a new
            // fetch.
            dataSearch.setFilter(charSequence.toString());
            try {
                if(adapter!=null)
                    adapter.notifyDataSetChanged();
            }catch (Exception ex) {
            }

            // Once all pages are loaded, the total is shown again, with the divider only if rows
            // remain.
            if(dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
                showStatusBarTopLine(dataSearch.getData().size()>0?true:false);
            }
            else {
                statusBar.setText("");
                showStatusBarTopLine(false);
            }
        }
    };

    private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
        @Override
        public void doSearch(String content) {
            // Blank queries are ignored and leave the current list as it is.
            if(content.trim().equals(""))
                return;
            // Method 1 switches the store to search results; the query goes as the key parameter
            // on the base url, without an index.
            dataSearch.setMethod(1);
            statusBar.setText("数据加载中...");
            httpFetch.clearParams();
            httpFetch.addParamAndValue("key", content);
            httpFetch.changeFetchUrl(url);
            httpFetch.doResume();
        }
    };

    private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        @Override
        public void cancel() {
            // Method 0 returns to the plain list, and removing the parameters makes later page
            // fetches go without the key.
            dataSearch.setMethod(0);
            try {
                if(adapter!=null)
                    adapter.notifyDataSetChanged();
            }catch (Exception ex) {
            }
            httpFetch.removeParams();
            if(dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
            }
        }
    };

    /**
     * Set once the scroll listener is attached, so it is never attached twice.
     */
    private boolean isAddList = false;
    /**
     * This is the count of ticked rows, between 0 and 5. The checkbox listener changes it, and a
     * reply that replaces the list resets it to 0.
     */
    private int selectedCount = 0;
}
