/*
 * Builds a note-detail screen entirely in code and fills it from one HTTP request. getView lays
 * out a header, a scroll view and the author row from the static fields, then starts the fetch.
 * doFetchAction parses the XML reply into rows: the first row becomes label/value detail lines,
 * and the remaining rows become reply entries under a counted separator. A response header value
 * of "0" adds a header button that opens NoteReplyAction, and inserReply later puts new replies at
 * the top. getView must run first because it creates main and sets scale, and addSeprator must run
 * before addPsDetail or inserReply because it creates psMain and txtXgps.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.R;
import net.peltevel.activity.view.NoteReplyAction;
import net.peltevel.common.SepratorLine;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.list.NoteList;
import net.peltevel.tools.ViewSizeObserve;
import net.peltevel.view.LetterSpacingTextView;

public class NoteDetailActivity extends Activity implements HttpFetchAction {
    /**
     * These static values are read only while getView builds the header and the request URL.
     * Values changed after onCreate do not update views that already exist.
     */
    public static String guid = "1111";
    public static String userImageId = "3";
    public static String onlineStatus = "1";
    public static String sex = "2";
    public static String name = "李明";
    public static String deptName = "总经理办公室";
    public static String noteDate = "2018-02-01 (星期四)";
    public static String submitDate = "2018-02-01 17:45";

    private TopNavigator header;  //标题栏
    private LinearLayout mainPanel;

    /**
     * getView appends "&guid=" and guid to this path. With guid "1111" the request becomes
     * "fetch/loaddata.jsp?idx=10.1&guid=1111".
     */
    private String url = "fetch/loaddata.jsp?idx=10.1";
    private int screenWidth = 0, screenHeight = 0;
    private FrameLayout main = null;
    private ScrollView scrollView = null;
    private HttpFetch httpFetch = null;
    /**
     * Holds 12dp in pixels once getView runs. It is reused as the left inset of rows, the
     * separator's top gap and, times three, the bottom gap under the replies.
     */
    private int leftMargin = 0;

    private ProgressBar progressBar = null;
    private UserIconManage iconManager = new UserIconManage();
    private HttpFetch.ResponseHeader responseHeader = null;
    private NoteReplyAction replyAction = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // getView caches main, so a second call returns the same FrameLayout instead of building
        // it again.
        setContentView(getView());
    }

    @Override
    protected void onDestroy() {
        // Ends the fetch task started in getView before the activity is torn down.
        endTask();
        super.onDestroy();
    }

    /**
     * Creates the bar on first use and adds it to main, so this must not be called before getView
     * has run.
     */
    public void showProgressBar() {
        if (progressBar == null) {
            createProgressBar();
        }

        progressBar.setVisibility(ProgressBar.VISIBLE);
    }

    public void addView(View view) {
        main.addView(view);
    }

    private void createProgressBar() {
        FrameLayout.LayoutParams pms = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        progressBar = new ProgressBar(this,null,android.R.attr.progressBarStyleInverse);
        progressBar.setLayoutParams(pms);

        // Setting gravity after setLayoutParams still takes effect: the view keeps this same
        // params object and reads it at layout time.
        pms.gravity = Gravity.CENTER;

        main.addView(progressBar);
    }

    public void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(ProgressBar.INVISIBLE);
        }
    }

    private float scale = 0;
    /**
     * Builds the whole view tree once and starts the data request. Later parts are appended to
     * mainPanel when the response arrives.
     */
    private View getView() {
        if (this.main != null) {
            return this.main;
        }

        screenWidth = this.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        screenHeight = this.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // scale must be set before the first getDip2Pix call, which is why it comes ahead of all
        // size calculations.
        scale = this.getBaseContext().getResources().getDisplayMetrics().density;

        leftMargin = getDip2Pix(12f);

        FrameLayout.LayoutParams pms = null;

        // With pan mode the window is shifted rather than resized when the keyboard opens. The
        // layout listener below reacts to the resulting change in the visible frame.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        this.main = new FrameLayout(this);
        this.main.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(screenWidth, screenHeight);
        this.main.setLayoutParams(p);

        //标题栏
        header = TopNavigator.getTopNavigator(this);
        header.setTitle("日记明细");
        this.main.addView(header.getView());
        header.setBackOnClickListener(backClick);
        int t = header.getHeight();
        // top is the status bar height unless the navigator hides the bar. The scroll view then
        // starts below the header and bar, and its height is the screen height minus both.
        int top = (TopNavigator.isHideStatusBar()) ? 0 : UITools.getStatusHeight(this);

        scrollView = new ScrollView(this);
        // The fixed id lets ViewSizeObserve find the scroll view inside main.
        scrollView.setId(9001);
        pms = new FrameLayout.LayoutParams(screenWidth, screenHeight-header.getHeight()-top);
        pms.topMargin = t+top;
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setLayoutParams(pms);
        this.main.addView(scrollView);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(screenWidth, screenHeight-header.getHeight()-top);
        layout.setLayoutParams(p2);
        mainPanel = layout;
        scrollView.addView(layout);

        // t2 is the base vertical offset. At density 2, t2 is 30, the name row sits 27px down
        // ((int)(30*0.9)) and the department row sits 75px down.
        int t2 = getDip2Pix(15f);

        FrameLayout frame = new FrameLayout(this);
        LinearLayout.LayoutParams p2_1 = new LinearLayout.LayoutParams(screenWidth, getDip2Pix(75f));
        frame.setLayoutParams(p2_1);
        mainPanel.addView(frame);

        UserIconManage.IconContext iContext = iconManager.newIconContext(this, scale, UserIconManage.IconContext.ICON_TYPE_BIG);
        FrameLayout icon = iconManager.getIconViewById(iContext, null, userImageId, onlineStatus, sex);

        pms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pms.leftMargin = leftMargin;
        pms.topMargin = t2;
        pms.bottomMargin = top;
        icon.setLayoutParams(pms);
        frame.addView(icon);

        int t3 = getDip2Pix(62f);
        TextView tv = new TextView(this);
        tv.setMaxLines(1);
        tv.setTextColor(Color.parseColor("#303030"));
        pms = new FrameLayout.LayoutParams(getDip2Pix(100f), getDip2Pix(20f));
        pms.leftMargin = t3;
        pms.topMargin = (int)(t2*0.9);
        int top2 = pms.topMargin;
        tv.setLayoutParams(pms);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        tv.setText(name);
        frame.addView(tv);

        tv = new TextView(this);
        tv.setMaxLines(1);
        tv.setTextColor(Color.parseColor("#909090"));
        pms = new FrameLayout.LayoutParams(getDip2Pix(100f), getDip2Pix(20f));
        pms.leftMargin = t3;
        pms.topMargin = (int)(t2*2.5);
        tv.setLayoutParams(pms);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        tv.setText(deptName);
        frame.addView(tv);

        tv = new TextView(this);
        tv.setGravity(Gravity.END);
        tv.setTextColor(Color.parseColor("#909090"));
        pms = new FrameLayout.LayoutParams(getDip2Pix(150f), getDip2Pix(20f));
        // A 150dp-wide box placed at screenWidth minus 165dp leaves a 15dp right gap. At 1080px
        // width and density 3, it spans 585 to 1035.
        pms.leftMargin = screenWidth - getDip2Pix(165f);
        pms.topMargin = top2;
        tv.setLayoutParams(pms);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        tv.setText(noteDate);
        frame.addView(tv);

        // The response header must be registered before startTask so that its value can be read in
        // doFetchAction.
        httpFetch = new HttpFetch(url+"&guid="+guid, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        responseHeader = httpFetch.addResponseHeader("isCurrentUser");
        httpFetch.addHeader("version", "1.0");
        httpFetch.startTask();

        ViewSizeObserve observe = ViewSizeObserve.createViewSizeObserve(this.main, scrollView.getId(), t+top);
        observe.setOnLayoutListener(new ViewSizeObserve.OnLayoutListener() {
            // Keeps the last visible-frame bottom, so doLayout runs only when that bottom actually
            // changes, for example when the keyboard opens or closes.
            private int lastBottom = 0;

            @Override
            public void action() {
                // Nothing is relaid out until the first button click has created the reply panel.
                if (replyAction == null) {
                    return;
                }

                Rect rect = new Rect();
                main.getWindowVisibleDisplayFrame(rect);
                if (lastBottom == rect.bottom) {
                    return;
                }

                lastBottom = rect.bottom;

                // Passes the currently visible window height to the reply panel.
                replyAction.doLayout(rect.bottom-rect.top);
            }
        });

        return this.main;
    }

    /**
     * Creates the reply panel on the first click and reuses it afterwards. Every click adds the
     * submit view and plays the upward animation again.
     */
    private View.OnClickListener showSign = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (replyAction == null) {
                replyAction = new NoteReplyAction(guid, NoteDetailActivity.this);
            }

            replyAction.addSubmitView();

            replyAction.doUpAnimation();
        }
    };

    /**
     * Called only when the "isCurrentUser" response header equals "0".
     */
    private void addRightSignButton() {
        TextView pf = new TextView(this);
        pf.setTextColor(Color.parseColor("#FFFFFF"));
        pf.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        pf.setText("批示");
        pf.setGravity(Gravity.CENTER);
        header.addRightButton(pf);
        pf.setOnClickListener(showSign);
    }

    /**
     * Each entry is split at its first colon: the label keeps the colon and the value is the rest.
     * For "Title:Hello", the label is "Title:" and the value is "Hello". Entries without a colon
     * are skipped. Whenever the array is not null, the submit date is appended after the loop.
     */
    private void addDetail(String[] contents) {
        if (contents == null) {
            return;
        }

        for (int i=0; i < contents.length; i++) {
            int index = contents[i].indexOf(":");
            if (index == -1) {
                continue;
            }

            LinearLayout layout = new LinearLayout(this);
            LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The 5dp gap depends on the array index, not on how many rows were drawn. A skipped
            // first entry therefore still leaves a gap on the second row.
            if (i > 0) {
                p2.topMargin = getDip2Pix(5f);
            }

            layout.setLayoutParams(p2);

            TextView t = new TextView(this);
            t.setLines(2);
            LinearLayout.LayoutParams pms = new LinearLayout.LayoutParams(getDip2Pix(60f), LinearLayout.LayoutParams.WRAP_CONTENT);
            pms.leftMargin = leftMargin;
            t.setLayoutParams(pms);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            t.setText(contents[i].substring(0, index+1));
            layout.addView(t);

            LetterSpacingTextView ltv = new LetterSpacingTextView(this);
            ltv.setLineSpacing(0f, 1.5f);
            ltv.setLetterSpacing(1.5f);
            // The value column takes the width left after the 12dp inset, the 60dp label and a
            // further 10dp.
            p2 = new LinearLayout.LayoutParams(screenWidth-getDip2Pix(82f), LinearLayout.LayoutParams.WRAP_CONTENT);
            ltv.setLayoutParams(p2);
            ltv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            ltv.setText(contents[i].substring(index+1));
            layout.addView(ltv);

            mainPanel.addView(layout);
        }

        TextView tv = new TextView(this);
        tv.setGravity(Gravity.END);
        LinearLayout.LayoutParams pms = new LinearLayout.LayoutParams(getDip2Pix(200f), LinearLayout.LayoutParams.WRAP_CONTENT);
        pms.topMargin = getDip2Pix(20f);
        // A 200dp-wide box placed at screenWidth minus 217dp leaves 17dp on the right.
        pms.leftMargin = screenWidth - getDip2Pix(217f);
        tv.setLayoutParams(pms);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        tv.setTextColor(Color.parseColor("#909090"));
        tv.setText(submitDate);
        mainPanel.addView(tv);
    }

    private int psCount = 0;
    private TextView txtXgps = null;
    /**
     * Adds the grey separator, the count line and the empty reply container psMain, and sets
     * psCount to the given count. inserReply later adds to this count and rewrites the same text.
     */
    private void addSeprator(int xgpsCount) {
        int bgColor = Color.parseColor("#F5F5F5");
        int borderColor = Color.parseColor("#E3E3E3");

        SepratorLine s = new SepratorLine(this);
        s.setBackgroundColor(bgColor);
        s.setBorderColor(borderColor);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(screenWidth, getDip2Pix(10f));
        p.topMargin = leftMargin;
        s.setLayoutParams(p);
        mainPanel.addView(s);

        psCount = xgpsCount;
        txtXgps = new TextView(this);
        txtXgps.setGravity(Gravity.CENTER_VERTICAL);
        txtXgps.setText("  相关批示("+psCount+")");
        txtXgps.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        txtXgps.setBackgroundColor(Color.parseColor("#F7F7F7"));
        txtXgps.setTextColor(Color.parseColor("#4774B8"));
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(screenWidth, getDip2Pix(30f));
        txtXgps.setLayoutParams(p2);
        mainPanel.addView(txtXgps);

        psMain = new LinearLayout(this);
        psMain.setBackgroundColor(Color.WHITE);
        psMain.setOrientation(LinearLayout.VERTICAL);
        p2 = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        p2.bottomMargin = leftMargin*3;
        psMain.setLayoutParams(p2);
        mainPanel.addView(psMain);
    }

    private LinearLayout psMain = null;
    /**
     * Renders one reply row and inserts it into psMain: index -1 appends it and 0 puts it at the
     * top. The row uses columns 0 to 4 as its five texts, and passes 7, 6 and 5 to the icon in the
     * same argument order the author icon uses. A row with fewer than eight entries throws, which
     * the callers catch.
     */
    private FrameLayout addPsDetail(String[] contents, int index) {
        int t2 = getDip2Pix(15f);
        FrameLayout frame = new FrameLayout(this);
        LinearLayout.LayoutParams p2_1 = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        frame.setLayoutParams(p2_1);
        if (index != -1) {
            psMain.addView(frame, index);
        } else {
            psMain.addView(frame);
        }

        // The medium icon context is created once and shared with onDownloadListener.
        if (iContext == null) {
            iContext = iconManager.newIconContext(this, scale, UserIconManage.IconContext.ICON_TYPE_MEDIUM);
        }

        iconManager.setOnDownloadListener(onDownloadListener);
        FrameLayout icon = iconManager.getIconViewById(iContext, null, contents[7], contents[6], contents[5]);

        FrameLayout.LayoutParams pms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pms.leftMargin = leftMargin;
        pms.topMargin = t2;
        icon.setLayoutParams(pms);
        frame.addView(icon);

        // Remembers the icon frame with its ids so that finishDownload can redraw it when the
        // image arrives.
        temp.add(new Object[]{icon, contents[7], contents[6], contents[5]});

        int t3 = getDip2Pix(60f);
        TextView tv = new TextView(this);
        tv.setMaxLines(1);
        tv.setTextColor(Color.parseColor("#303030"));
        pms = new FrameLayout.LayoutParams(getDip2Pix(100f), getDip2Pix(20f));
        pms.leftMargin = t3;
        pms.topMargin = (int) (t2 * 0.9);
        int top2 = pms.topMargin;
        tv.setLayoutParams(pms);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        tv.setText(contents[0]);
        frame.addView(tv);

        tv = new TextView(this);
        tv.setMaxLines(1);
        tv.setTextColor(Color.parseColor("#909090"));
        pms = new FrameLayout.LayoutParams(getDip2Pix(100f), getDip2Pix(20f));
        pms.leftMargin = t3;
        pms.topMargin = (int) (t2 * 2.1);
        tv.setLayoutParams(pms);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        tv.setText(contents[1]);
        frame.addView(tv);

        tv = new TextView(this);
        tv.setGravity(Gravity.END);
        tv.setTextColor(Color.parseColor("#909090"));
        pms = new FrameLayout.LayoutParams(getDip2Pix(150f), getDip2Pix(20f));
        pms.leftMargin = screenWidth - getDip2Pix(167f);
        pms.topMargin = top2;
        tv.setLayoutParams(pms);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        tv.setText(contents[2]);
        frame.addView(tv);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pms = new FrameLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The body block starts 50dp down, below the name and second line placed above.
        pms.topMargin = getDip2Pix(50f);
        layout.setLayoutParams(pms);
        frame.addView(layout);

        LetterSpacingTextView ltv = new LetterSpacingTextView(this);
        ltv.setBackgroundColor(Color.WHITE);
        ltv.setLineSpacing(0f, 1.3f);
        ltv.setLetterSpacing(1.5f);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(screenWidth - getDip2Pix(72f), LinearLayout.LayoutParams.WRAP_CONTENT);
        p.leftMargin = t3;
        p.topMargin = (int)(t2 * 1.5);
        ltv.setLayoutParams(p);
        ltv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        ltv.setText(contents[3]);
        layout.addView(ltv);

        tv = new TextView(this);
        tv.setGravity(Gravity.END);
        tv.setTextColor(Color.parseColor("#909090"));
        LinearLayout.LayoutParams pms2 = new LinearLayout.LayoutParams(getDip2Pix(150f), getDip2Pix(20f));
        pms2.leftMargin = screenWidth - getDip2Pix(167f);
        pms2.topMargin = (int)(t2*1.2);
        tv.setLayoutParams(pms2);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        tv.setText(contents[4]);
        layout.addView(tv);

        View view = new View(this);
        view.setBackgroundColor(Color.parseColor("#D0D0D0"));
        // A 1px divider starting at the text column closes each reply.
        p = new LinearLayout.LayoutParams(screenWidth-t3, 1);
        p.topMargin = leftMargin;
        p.leftMargin = t3;
        view.setLayoutParams(p);
        layout.addView(view);

        return frame;
    }

    /**
     * doResume switches the fetch to CONTINUE_AFTER_FETCH and resumes it, and doPause switches it
     * back to WAIT_AFTER_FETCH.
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

    @Override
    public void doFetchAction(int msgId, int httpResponseCode, String httpData) {
        if (httpResponseCode != 0) {
            showMessage("数据加载失败，系统自动重试");
        } else {
            if (msgView != null) {
                msgView.setVisibility(View.INVISIBLE);
            }

            try {
                //数据请求正确，则读取数据
                ArrayList<String[]> result = XmlParser.readXmlData(httpData);
                //处理返回头数据
                if (responseHeader != null) {
                    String value = responseHeader.getValue();
                    // A null or any other value adds no button.
                    if ("0".equals(value)) {
                        //显示批示按钮
                        addRightSignButton();
                    }
                }

                if (result != null && result.size() > 0) {
                    //加载日记明细信息
                    addDetail(result.get(0));
                    result.remove(0);
                }

                //添加"相关批示"分隔栏
                addSeprator((result != null) ? result.size() : 0);

                //添加"相关批示"
                if (result != null && result.size() > 0) {
                    for (int i=0; i < result.size(); i++) {
                        addPsDetail(result.get(i), -1);
                    }
                }
            } catch (Exception e) {
                Log.e("test1", "doFetchAction", e);
                showMessage("数据加载失败");
                // msgView cannot be null here, because showMessage has just created it if needed.
                msgView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Creates one centred message view the first time and reuses it on later calls, changing only
     * the text. At a screen height of 1920 it sits 822px down (5760/7 truncated).
     */
    private void showMessage(String text) {
        if (msgView == null) {
            msgView = new TextView(this);
            msgView.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(screenWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
            p.topMargin = screenHeight*3/7;
            msgView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16f);
            msgView.setLayoutParams(p);
            main.addView(msgView);
        }

        msgView.setText(text);
        msgView.setTextColor(Color.RED);
    }

    /**
     * Each parsed row is inserted at index 0, so the last row ends on top, and frame is left
     * pointing at that top row. Any failure, including parse errors, is only logged.
     */
    public void inserReply(String httpData) {
        try {
            ArrayList<String[]> result = XmlParser.readXmlData(httpData);
            FrameLayout frame = null;

            if (result != null && result.size() > 0) {
                for (int i=0; i < result.size(); i++) {
                    frame = addPsDetail(result.get(i), 0);
                }
            }

            psCount += result.size();
            txtXgps.setText("  相关批示("+psCount+")");
            // Sets a static flag on NoteList to record that a reply was added.
            NoteList.isAddReply = true;

            if (psMain != null) {
                // For the first reply psMain has no laid-out position yet, so the code waits for
                // that frame's first layout and then scrolls to the bottom. The listener removes
                // itself so that it fires once.
                if (psCount == 1) {
                    if (frame != null) {
                        frame.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                v.removeOnLayoutChangeListener(this);
                                scrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }
                } else {
                    int t = psMain.getTop();
                    // Otherwise it scrolls to psMain's top, or to 80% of it when there are more
                    // than 3 replies; a top of 900 gives 720.
                    if (psCount > 3) {
                        t = (int)(t*0.8);
                    }
                    scrollView.scrollTo(0, t);
                }
            }
        } catch (Exception e) {
            Log.e("test1", "inserReply", e);
        }
    }

    private final View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Hides the keyboard before finishing, then applies the custom close transition.
            InputMethodManager imm = (InputMethodManager)getBaseContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            finish();
            overridePendingTransition(R.anim.activity_show, R.anim.activity_close);
        }
    };

    private TextView msgView = null;
    /**
     * For each remembered icon whose image id is among the downloaded ids, the image is redrawn
     * into its existing frame. The inner break stops after the first match, and a null ids array
     * is ignored.
     */
    private final UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int result, String[] ids) {
            if (ids == null) {
                return;
            }

            for (int i=0; i < temp.size(); i++) {
                Object[] objects = temp.get(i);

                for (int k=0; k < ids.length; k++) {
                    if (ids[k].equals(objects[1])) {
                        iconManager.getIconViewById(iContext, (FrameLayout)objects[0], (String)objects[1], (String)objects[2], (String)objects[3]);
                        break;
                    }
                }
            }
        }
    };

    UserIconManage.IconContext iContext = null;
    private ArrayList<Object[]> temp = new ArrayList<Object[]>();

    /**
     * Rounds to the nearest pixel: 15dp at density 1.5 gives (int)(22.5+0.5) = 23, and 12dp at
     * density 2.75 gives 33.
     */
    public int getDip2Pix(double dipValue){
        return (int)(dipValue * scale + 0.5);
    }
}
