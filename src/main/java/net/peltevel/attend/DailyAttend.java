/*
 * Drives a daily attendance sign-in screen. It builds the screen in code, fetches today's sign
 * points, duty rows and server time, checks whether the user may sign, and posts the sign. The
 * server reply is parsed into either one sign point or a linked list of candidate points, plus
 * duty rows that go to MultiSignInOut, SignForSingle or local rows. A TimerThread keeps a copy of
 * the server clock and hands each new minute to a main-looper Handler, which rechecks the sign
 * window. Location updates, WiFi changes and IP check results update three status codes;
 * validSubmit and the show*ValidOk methods turn those codes into the submit button's enabled
 * state. AttendLocation is created only at the end of parseData, so position callbacks always
 * arrive after the sign points are known.
 */
package net.peltevel.attend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.attend.view.MultiSignInOut;
import net.peltevel.attend.view.SignForSingle;
import net.peltevel.common.SepratorLine;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.http.HttpPostAction;
import net.peltevel.main.LoginAction;
import net.peltevel.my.MyInfoActivity;
import net.peltevel.tools.ViewSizeObserve;

/**
 * 日常签到控制器
 *
 */
public class DailyAttend implements HttpFetchAction, HttpPostAction {
    /**
     * Shared by TodayDataMaker, which formats the device time, and parseData, which parses the
     * server time. The date part ends at the first space, and both callers split the text there.
     */
    private static final SimpleDateFormat pDate = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
    /**
     * Used from both the TimerThread and the main thread, so every format call on it is wrapped in
     * synchronized (pMinute), which also guards serverDate.
     */
    private static final SimpleDateFormat pMinute = new SimpleDateFormat("HH:mm");
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0.
     */
    private static final String[] WEEKNAME = new String[]{"日","一","二","三","四","五","六"};

    /**
     * Relative endpoints; the fetch uses action id 1 and the post uses action id 2.
     */
    private static final String ATTEND_FETCH_URL="fetch/loaddata.jsp?idx=50";
    private static final String ATTEND_POST_URL="fetch/mpost.jsp?idx=20";

    private AttendLocation attendLocation=null;
    private FrameLayout mainLay=null;
    private LinearLayout itemsLay=null;
    private TextView messagePanel=null;
    private Button submitBtn=null;
    private Activity activity=null;
    private int sWidth=0,mHeight=0;
    private float scale=0;
    private TextView timeText=null;
    private TextView dutyNameText=null;
    private LinearLayout topPart,msgPart;
    private TextView signAddressText=null;
    private ProgressBar progressBar=null;

    /**
     * Codes for the location, WiFi and IP checks: 9 means not applicable or not started, 0 means
     * pending, 1 means passed and -1 means failed.
     */
    private int lbValidStatus=9,wfValidStatus=9,ipValidStatus=9;

    /**
     * wifiMac is the connected BSSID in upper case with the colons removed. md5WifiMac is its
     * upper-case hex MD5, which is compared with the hashes sent by the server.
     */
    private String wifiMac=null,md5WifiMac=null;

    private LinearLayout dutyPart=null;
    private SignForSingle signForSingle=null;
    private MultiSignInOut multiSignInOut=null;

    private HttpFetch httpFetch=null;

    View.OnClickListener backClick=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doBack();
        }
    };
    /**
     * hitSigntime is created lazily by showNotInSigntime. isInSubmit blocks repeat taps from the
     * click until a failed response or a later minute tick clears it. isPosting is true only while
     * the HTTP post is in flight.
     */
    private TextView hitSigntime=null;
    private boolean isInSubmit=false;
    private boolean isPosting=false;
    View.OnClickListener submitClick=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops a second post while one is still pending or just succeeded.
            if (isInSubmit) return;
            showProgressBar();
            isInSubmit=true;
            isPosting=true;
            HttpDataPost httpData=new HttpDataPost(ATTEND_POST_URL, DailyAttend.this, 2);
            // Coordinates are sent only when currentLong is positive, so the initial -1 (no fix
            // yet) sends none.
            if (currentLong>0) {
                httpData.addParamAndValue("lo", "" + currentLong);
                httpData.addParamAndValue("la", "" + currentLat);
            }
            // The "ver" parameter marks a multi sign-in/out post.
            if (multiSignInOut!=null) {
                httpData.addParamAndValue("ver", "3");
            }
            // With an unrestricted point (distance -1), the raw MAC is sent. Otherwise, a passed
            // WiFi check is reported as wifi=1.
            if (distance==-1 && wifiMac!=null) {
                httpData.addParamAndValue("mac", wifiMac);
            }else if (wfValidStatus==1) {
                httpData.addParamAndValue("wifi", "1");
            }
            httpData.startTask();
        }
    };

    /**
     * Allowed radius from the server, compared with UITools.getDistance. -2 means not yet parsed,
     * -1 means no address limit, 0 means mobile signing is disabled, and a positive value is a
     * real radius.
     */
    protected double distance=-2;

    /**
     * The device position starts at -1 until AttendLocation reports one. signLat and signLong hold
     * the single sign point when no point list is used.
     */
    private double currentLat=-1;
    private double currentLong=-1;
    private double signLat=-1;
    private double signLong=-1;
    private String signMd5WifiMac=null;
    private String address=null;
    private String validIndex=null;

    /**
     * Row 0 is the location header, row 1 holds the date, duty name and server time, and each
     * later row is one duty entry.
     */
    private ArrayList<String[]> attendData=null;
    private final ArrayList<TextView> signList=new ArrayList<>();
    /**
     * Copy of the server clock. parseData sets it, then TimerThread moves it forward by the
     * elapsed device seconds.
     */
    private Calendar serverDate=Calendar.getInstance();
    /**
     * Device time of the last clock step; TimerThread uses it to measure how many seconds passed.
     */
    private long currentMillis=-1;
    private boolean isValidSignTime=true;
    private TextView calText;
    /**
     * lastSignIndex is the zero-based index of the first local duty row showing "--", or -1 if no
     * such row was found. retry counts failed fetches.
     */
    private int lastSignIndex=-1,retry=0;
    /**
     * Guards against re-entering validByLocation and validWifiMac while one of them is running;
     * validWifiMac can call validByLocation.
     */
    private boolean isInLbValid=false,isInWifiMacValid=false;
    /**
     * Set after a successful post; doBack then returns result code 1000 to the caller.
     */
    private boolean isPostData=false;

    /**
     * Runs on the main looper, so UI changes requested from the TimerThread or from IP check
     * callbacks happen on the UI thread. what 100 means the IP check passed, 101 means it failed,
     * and anything else (obtainMessage defaults to 0) is a minute tick carrying "HH:mm".
     */
    protected Handler handler=new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==100) {
                // A passed WiFi check wins over a passed location check when both are set.
                if (wfValidStatus==1) showWifiValidOk();
                else if (lbValidStatus==1) showLocationValidOk();
            }else if (msg.what==101) {
                String strMsg="手机IP地址范围验证未通过";
                // obj is null when validAction got a message of five characters or fewer, so the
                // default IP failure text is shown instead.
                if (msg.obj!=null) strMsg=(String)msg.obj;
                showMessage(strMsg,Color.parseColor("#D00000"));
            }else {
                String str=(String)msg.obj;
                timeText.setText(str);
                if (multiSignInOut!=null) {
                    // A return of -1 means the current minute is outside every sign window; this
                    // also shows or hides the warning below.
                    int ix=multiSignInOut.setSignIndex(str);
                    isValidSignTime=ix!=-1;
                    // Rechecks the button each minute unless a post is in flight. Clearing
                    // isInSubmit after a post finishes allows the next sign.
                    if (!isPosting) validSubmit();
                    if (isInSubmit && !isPosting) isInSubmit=false;
                    showNotInSigntime(isValidSignTime?false:true);
                }else {
                    // In single mode, the button is rechecked only on the first tick after a post
                    // has finished, so a successful sign stays disabled until then.
                    if (isInSubmit && !isPosting) {
                        validSubmit();
                        isInSubmit=false;
                    }
                }
            }
        }
    };

    /**
     * Head of the linked list of candidate sign points. It is null when there is a single point,
     * and it is cleared when any point is unrestricted.
     */
    private AttendInfo multiAttend=null;

    private DailyAttend() {

    }

    /**
     * Order matters: itemsLay must exist before createBaseInterface adds to it, and
     * createBaseInterface must run before the fetch reply or showMessage use msgPart. The display
     * size is read from the base context's metrics.
     */
    public static DailyAttend getInstance(Activity activity) {
        DailyAttend dailyAttend=new DailyAttend();
        dailyAttend.scale=activity.getBaseContext().getResources().getDisplayMetrics().density;
        dailyAttend.activity=activity;
        int sWidth =activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        int mHeight=activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        dailyAttend.sWidth=sWidth;
        dailyAttend.mHeight=mHeight;

        int mainLayHeight=mHeight;

        LinearLayout itemsLay=new LinearLayout(activity);
        // ViewSizeObserve below looks up this layout by the id 9001.
        itemsLay.setId(9001);
        LinearLayout.LayoutParams itemsLayParam=new LinearLayout.LayoutParams(sWidth , mainLayHeight);
        itemsLayParam.topMargin=0;
        itemsLayParam.bottomMargin=0;
        itemsLay.setPadding(0, 0, 0, 0);
        itemsLay.setLayoutParams(itemsLayParam);
        itemsLay.setOrientation(LinearLayout.VERTICAL);
        itemsLay.setBackgroundColor(Parameter.mainColor);
        dailyAttend.itemsLay=itemsLay;

        TopNavigator topNavigator=TopNavigator.getTopNavigator(activity);
        topNavigator.setTitle("日常签到");
        dailyAttend.itemsLay.addView(topNavigator.getView());
        topNavigator.setBackOnClickListener(dailyAttend.backClick);
        int sHeight= UITools.getStatusHeight(activity);
        // mHeight becomes the space left below the navigator and the status bar. mainLayHeight
        // keeps the full height for the outer layouts.
        dailyAttend.mHeight=dailyAttend.mHeight-topNavigator.getHeight()-sHeight;

        dailyAttend.createBaseInterface();

        dailyAttend.httpFetch = new HttpFetch(ATTEND_FETCH_URL, dailyAttend, 1);
        dailyAttend.httpFetch.addHeader("ver", "4");
        dailyAttend.httpFetch.setTitle("考勤");
        // The reply arrives through doFetchAction with action id 1.
        dailyAttend.httpFetch.startTask();


        FrameLayout frameLayout=new FrameLayout(activity);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(sWidth, mainLayHeight));
        frameLayout.addView(dailyAttend.itemsLay);
        dailyAttend.mainLay=frameLayout;

        dailyAttend.showMessage("数据读取中...", Color.parseColor("#A0A0A0"));
        ViewSizeObserve.createViewSizeObserve(dailyAttend.mainLay, 9001,0);

        // Reads the BSSID once at start so it is cached before any WiFi check.
        dailyAttend.getWifiMac();
        return dailyAttend;
    }

    /**
     * Returns at once when a hash is already cached; notifyWifiStatus clears the cache on
     * disconnect. For example, a BSSID of 0a:1b:2c:3d:4e:5f becomes 0A1B2C3D4E5F before hashing.
     * If WiFi is on but the BSSID is null, the cached fields stay as they were.
     */
    private void getWifiMac() {
        if (md5WifiMac!=null) return;
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            String bssid = wifiManager.getConnectionInfo().getBSSID();
            if (bssid!=null) {
                wifiMac = bssid.replaceAll("\\:", "").toUpperCase();
                md5WifiMac = MD5Tool.md5(wifiMac);
            }
        }else {
            md5WifiMac=null;
            wifiMac=null;
        }
    }

    public View getView() {
        return mainLay;
    }

    /**
     * Stops both location sources and the fetch. Setting isTimeThreadEnd lets TimerThread leave
     * its loop after its current 5-second sleep.
     */
    public void doBack() {
        if (attendLocation!=null) attendLocation.stop();
        if (isPostData) activity.setResult(1000,null);
        if (attendLocation!=null) attendLocation.stopAmpLocation();
        if (httpFetch!=null) httpFetch.endTask();
        isTimeThreadEnd=true;
        activity.finish();
    }

    /**
     * The bar is created on first use and centred over mainLay; later calls only show it again.
     * The gravity is set on the same params object after setLayoutParams, so it still applies.
     */
    private void showProgressBar() {
        if (progressBar==null) {
            FrameLayout.LayoutParams fParams=new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ProgressBar progressBar=new ProgressBar(activity,null,android.R.attr.progressBarStyleInverse);
            progressBar.setLayoutParams(fParams);
            fParams.gravity= Gravity.CENTER;
            mainLay.addView(progressBar);
            this.progressBar=progressBar;
        }else progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        if (progressBar!=null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The panel is created lazily inside msgPart, so createBaseInterface must have run first. The
     * margins are set on params from addView, which this code treats as LinearLayout params.
     */
    protected void showMessage(String msg, int color) {
        if (messagePanel==null) {
            TextView tv=new TextView(activity);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP , 14);
            tv.setGravity(Gravity.BOTTOM);
            msgPart.addView(tv);
            LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)tv.getLayoutParams();
            params.leftMargin=getDip2Pix(24d);
            params.bottomMargin=getDip2Pix(2d);
            messagePanel=tv;
        }else messagePanel.setVisibility(View.VISIBLE);
        messagePanel.setTextColor(color);
        messagePanel.setText(msg);
    }

    private void hideMessage() {
        if (messagePanel!=null) {
            messagePanel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The warning is built on first use and placed right-aligned in the user row found by id 8001.
     * Hiding it uses GONE.
     */
    protected void showNotInSigntime(boolean isShow) {
        if (!isShow) {
            if (hitSigntime!=null) hitSigntime.setVisibility(View.GONE);
        } else {
            if (hitSigntime == null) {
                TextView tv = new TextView(activity);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                tv.setGravity(Gravity.BOTTOM);
                FrameLayout userLayout=(FrameLayout)topPart.findViewById(8001);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDip2Pix(168d), getDip2Pix(20d));
                params.gravity=Gravity.END|Gravity.CENTER_VERTICAL;
                tv.setLayoutParams(params);
                userLayout.addView(tv);
                hitSigntime = tv;
                hitSigntime.setTextColor(Color.RED);
                hitSigntime.setText("当前时间不在考勤时限内");
            } else {
                hitSigntime.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the top block: large time, duty name, date, and the address label and value. Below it
     * come the message strip, a separator, the user row, and dutyPart, whose height is guessed
     * from the attend type cached at the last visit. A bottom button starts disabled until a check
     * passes.
     */
    private void createBaseInterface() {
        int iSpace=getDip2Pix(24d);
        LinearLayout.LayoutParams params;

        topPart=new LinearLayout(activity);
        topPart.setOrientation(LinearLayout.VERTICAL);
        int hd=getDip2Pix(20d);
        params=new LinearLayout.LayoutParams(sWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        topPart.setLayoutParams(params);
        itemsLay.addView(topPart);

        // Fills the time and date from the device clock until the server reply replaces them.
        TodayDataMaker maker=new TodayDataMaker();

        FrameLayout frameLayout=new FrameLayout(activity);
        params=new LinearLayout.LayoutParams(sWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin=getDip2Pix(29d);
        frameLayout.setLayoutParams(params);
        topPart.addView(frameLayout);

        FrameLayout.LayoutParams fParams;
        TextView tv=new TextView(activity);
        fParams=new FrameLayout.LayoutParams(sWidth/2-iSpace,
                getDip2Pix(50d));
        fParams.leftMargin=iSpace;
        tv.setLayoutParams(fParams);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP , 50);
        frameLayout.addView(tv);
        tv.setPadding(0,-20,0,0);
        tv.setTextColor(Color.parseColor("#282828"));
        timeText =tv;
        timeText.setText(maker.time);

        tv=new TextView(activity);
        fParams=new FrameLayout.LayoutParams((sWidth/2) ,
                getDip2Pix(27d));
        fParams.topMargin=getDip2Pix(2d);
        fParams.leftMargin=sWidth/2;
        tv.setLayoutParams(fParams);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP , 15);
        tv.getPaint().setFakeBoldText(true);
        frameLayout.addView(tv);
        tv.setTextColor(Color.parseColor("#282828"));
        dutyNameText=tv;
        dutyNameText.setText("读取班次...");

        calText=new TextView(activity);
        fParams=new FrameLayout.LayoutParams(sWidth/2 , getDip2Pix(20d));
        fParams.topMargin=getDip2Pix(29d);
        fParams.leftMargin=sWidth/2;
        calText.setLayoutParams(fParams);
        calText.setGravity(Gravity.CENTER_VERTICAL);
        calText.setTextSize(TypedValue.COMPLEX_UNIT_SP , 13);
        calText.setTextColor(Color.parseColor("#7C7C7C"));
        calText.setText(maker.dateStr);
        frameLayout.addView(calText);

        tv=new TextView(activity);
        fParams=new FrameLayout.LayoutParams(getDip2Pix(70d),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        fParams.topMargin=getDip2Pix(75d);
        fParams.leftMargin=iSpace;
        tv.setLayoutParams(fParams);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP , 13);
        tv.setTextColor(Color.parseColor("#7C7C7C"));
        frameLayout.addView(tv);
        tv.setText("签到地址：");

        tv=new TextView(activity);
        fParams=new FrameLayout.LayoutParams( sWidth-getDip2Pix(110d),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        fParams.topMargin=getDip2Pix(75d);
        fParams.leftMargin=getDip2Pix(88d);
        tv.setLayoutParams(fParams);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP , 13);
        tv.setTextColor(Color.parseColor("#7C7C7C"));
        frameLayout.addView(tv);
        tv.setLineSpacing(0, 1.2f);
        signAddressText=tv;
        signAddressText.setText("考勤签到地址读取中...");
        msgPart=new LinearLayout(activity);
        params=new LinearLayout.LayoutParams(sWidth, hd);
        params.topMargin=getDip2Pix(35d);
        params.bottomMargin=getDip2Pix(21d);
        msgPart.setLayoutParams(params);
        itemsLay.addView(msgPart);

        int sepColor=Color.parseColor("#E8E8E8");
        SepratorLine sepratorLine = new SepratorLine(activity.getBaseContext());
        sepratorLine.setBackgroundColor(Color.parseColor("#EAEAEA"));
        sepratorLine.setBorderColor(sepColor);
        topPart.addView(sepratorLine);
        params=(LinearLayout.LayoutParams)sepratorLine.getLayoutParams();
        params.topMargin=getDip2Pix(29d);
        params.height=getDip2Pix(10d);

        FrameLayout userLayout=new FrameLayout(activity);
        // showNotInSigntime finds this row by the id 8001.
        userLayout.setId(8001);
        params=new LinearLayout.LayoutParams(sWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin=getDip2Pix(13d);
        params.bottomMargin=getDip2Pix(5d);
        userLayout.setLayoutParams(params);
        topPart.addView(userLayout);

        ImageView imageView=new ImageView(activity);
        // Falls back to the app logo when no user icon can be set.
        if (!MyInfoActivity.setMyUserIcon(imageView, activity)) {
            imageView.setImageResource(R.drawable.logo);
        }
        fParams=new FrameLayout.LayoutParams(getDip2Pix(40d),
                getDip2Pix(40d));
        fParams.leftMargin=iSpace;
        imageView.setLayoutParams(fParams);
        userLayout.addView(imageView);

        TextView userText=new TextView(activity);
        fParams=new FrameLayout.LayoutParams(getDip2Pix(100d), getDip2Pix(20d));
        fParams.leftMargin=iSpace+getDip2Pix(58d);
        fParams.gravity=Gravity.CENTER_VERTICAL;
        userText.setLayoutParams(fParams);
        userText.setText(LoginAction.getInstance().getUserCnName());
        userText.setTextColor(Color.parseColor("#282828"));
        userText.setTextSize(TypedValue.COMPLEX_UNIT_SP , 16);
        userLayout.addView(userText);

        // Sizes the duty area from the attend type saved by a previous parseData, so the layout is
        // close before data arrives.
        int partHeight=calDutyPartHeight();
        dutyPart=new LinearLayout(activity);
        params=new LinearLayout.LayoutParams(sWidth, partHeight);
        dutyPart.setLayoutParams(params);
        dutyPart.setOrientation(LinearLayout.VERTICAL);
        topPart.addView(dutyPart);

        RelativeLayout relativeLayout=new RelativeLayout(activity);
        RelativeLayout.LayoutParams rl=new RelativeLayout.LayoutParams(sWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeLayout.setLayoutParams(rl);
        itemsLay.addView(relativeLayout);

        Button button=new Button(activity);
        relativeLayout.addView(button);
        rl=(RelativeLayout.LayoutParams)button.getLayoutParams();
        button.setBackground(UITools.createShape(getDip2Pix(5d),"#1E8DDB"));
        button.setTextColor(Parameter.disableColor);
        rl.leftMargin=getDip2Pix(15d);
        rl.width=sWidth-getDip2Pix(30d);
        rl.height=getDip2Pix(48d);
        button.setLayoutParams(rl);
        button.setText("签 到");
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP , 19);
        // Stays disabled until a location, WiFi or unrestricted check enables it.
        button.setEnabled(false);
        submitBtn=button;
        button.setOnClickListener(submitClick);

        // Shows the current coordinates after three quick taps. The first press more than 300 ms
        // after the last one resets count to 0, each quicker press adds one, and the third quick
        // press (count 2) opens the dialog. Returns false so the touch is not consumed.
        relativeLayout.setOnTouchListener(new View.OnTouchListener() {
            long lastClickTime=0;
            int count=0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (System.currentTimeMillis()-lastClickTime>300) {
                        count=0;
                    }else {
                        count++;
                        if (count>=2) {
                            count=0;
                            if (attendLocation!=null) {
                                String str="纬度:"+currentLat+"\n经度:"+currentLong;
                                showExceptionDialog(str);
                            }
                        }
                    }
                    lastClickTime=System.currentTimeMillis();
                }
                return false;
            }
        });
    }

    /**
     * The type's first character is the duty count and its last character is 1 for multi sign
     * mode. For example, "21" gives 152 dp, "31" gives 200 dp, "30" gives 150 dp, and "20", null
     * or "10" keep 90 dp.
     */
    private int calDutyPartHeight() {
        String type=LoginAction.getInstance().getAttendType();
        int partHeight=getDip2Pix(90d);
        if (type!=null && !"20".equals(type)) {
            int count=Integer.parseInt(type.substring(0,1));
            if (type.endsWith("1")) {
                if (count>=2) {
                    if (count==2) partHeight=getDip2Pix(152d);
                    else partHeight=getDip2Pix(200d);
                }
            }else {
                if (count>=3) partHeight=getDip2Pix(150d);
            }
        }
        return partHeight;
    }

    /**
     * Uses a Toast while the activity is finishing, since a dialog cannot be shown then; otherwise
     * it shows a modal dialog with only an OK button.
     */
    private void showExceptionDialog(String str) {
        if (activity.isFinishing()) Toast.makeText(activity.getApplicationContext(),"\n"+str+"\n",Toast.LENGTH_LONG).show();
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setTitle(str);
            builder.setNegativeButton("确 定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.create().show();
        }
    }

    /**
     * Row 0 holds distance, latitude, longitude and address. More than four fields means
     * multi-point mode, and field 4 onward adds points written as
     * "dist,lat,lon[,md5];address[;validIndex]". The header's "mac" and "v" give the first point's
     * WiFi hash and its IP check index.
     */
    private void parseData(String xmlData) {
        String mainMsg=null;
        try {
            HashMap<String , String> headerMap=new HashMap<>();
            attendData = XmlParser.readXmlData(xmlData, headerMap);
            String[] tmp;
            if (attendData.size() > 0) {
                String md5=headerMap.get("mac");
                String vidx=headerMap.get("v");
                tmp=attendData.get(0);
                if (tmp.length > 4) {
                    multiAttend = new AttendInfo();
                    multiAttend.distance = Integer.parseInt(tmp[0]);
                    multiAttend.latitude = Double.parseDouble(tmp[1]);
                    multiAttend.longitude = Double.parseDouble(tmp[2]);
                    multiAttend.md5WifiMac=md5;
                    multiAttend.address = tmp[3];
                    if (vidx!=null) multiAttend.validIndex=vidx;
                    // Any restricted point that has a WiFi hash turns the WiFi check on by moving
                    // wfValidStatus from 9 to 0.
                    if (multiAttend.distance>0 && md5!=null) wfValidStatus=0;
                    // An unrestricted first point makes the whole screen unrestricted and drops
                    // the point list.
                    if (multiAttend.distance == -1) {
                        distance = multiAttend.distance;
                        signLat=multiAttend.latitude;
                        signLong=multiAttend.longitude;
                        address = multiAttend.address;
                        signAddressText.setText(address);
                        multiAttend=null;
                        mainMsg = address;
                    }
                } else {
                    distance = Integer.parseInt(tmp[0]);
                    signLat=Double.parseDouble(tmp[1]);
                    signLong=Double.parseDouble(tmp[2]);
                    signMd5WifiMac=md5;
                    address = tmp[3];
                    signAddressText.setText(address);
                    if (vidx!=null) validIndex=vidx;
                    // A distance of 0 replaces the address with the "mobile sign disabled" notice
                    // in the message strip.
                    mainMsg = distance == 0 ? "当前考勤点禁用移动考勤" : tmp[3];
                    if (distance>0 && md5!=null) wfValidStatus=0;
                }

                if (multiAttend!=null) {
                    AttendInfo lastInfo = multiAttend;
                    // Appends each extra point to the list. For example,
                    // "500,30.1,120.2,ABC;Gate;7" gives distance 500, lat 30.1, lon 120.2, hash
                    // ABC, address Gate and index 7.
                    for (int i = 4; i < tmp.length; i++) {
                        String str = tmp[i];
                        // Entries without ';' carry no address and are skipped.
                        if (str.indexOf(";") == -1) continue;
                        String[] strs=str.split(";");
                        AttendInfo attendInfo = new AttendInfo();
                        String[] subStrs = strs[0].split(",");
                        attendInfo.distance = Integer.parseInt(subStrs[0]);
                        attendInfo.latitude = Double.parseDouble(subStrs[1]);
                        attendInfo.longitude = Double.parseDouble(subStrs[2]);
                        if (subStrs.length>3 && !"".equals(subStrs[3])) attendInfo.md5WifiMac=subStrs[3];
                        attendInfo.address = strs[1];
                        if (strs.length>2) attendInfo.validIndex=strs[2];
                        lastInfo.nextAttend = attendInfo;
                        if (attendInfo.distance>0 && attendInfo.md5WifiMac!=null) wfValidStatus=0;
                        lastInfo = attendInfo;
                        // The first unrestricted extra point ends the scan and switches to
                        // unrestricted mode, as for the first point.
                        if (attendInfo.distance == -1) {
                            distance = attendInfo.distance;
                            signLat=attendInfo.latitude;
                            signLong=attendInfo.longitude;
                            address = attendInfo.address;
                            mainMsg = address;
                            multiAttend = null;
                            break;
                        }
                    }
                }
                // only the multi-point header replaces the address text here
                if (tmp.length > 4) {
                    if (mainMsg == null) mainMsg = "正在获取考勤地点...";
                    signAddressText.setText(mainMsg);
                }
            }
            // Row 1 holds the date text, duty name and time. The server time is built from the
            // date text up to and including its first space, plus the time field, then parsed with
            // pDate. From then on TimerThread keeps it moving.
            for (int i = 1; i < attendData.size(); i++) {
                tmp = attendData.get(i);
                if (i == 1) {
                    calText.setText(tmp[0]);
                    if (tmp.length >= 3) {
                        dutyNameText.setText(tmp[1]);
                        strTime=tmp[2].substring(0,5);
                        timeText.setText(strTime);
                        currentMillis=System.currentTimeMillis();
                        String strServerDate=tmp[0].substring(0,tmp[0].indexOf(" ") +1)+tmp[2];
                        serverDate.setTimeInMillis(pDate.parse(strServerDate).getTime());
                        new TimerThread().start();
                    }else dutyNameText.setText("考勤班次");
                } else {
                    // A ';' in field 1 marks a multi sign-in/out row. Otherwise, exactly three
                    // rows (one duty row) use SignForSingle, and more rows are drawn locally by
                    // createDutyInfo.
                    if (tmp[1].indexOf(";")!=-1) {
                        if (multiSignInOut==null) {
                            multiSignInOut=new MultiSignInOut(activity,dutyPart,submitBtn);
                            multiSignInOut.setDutyCount(attendData.size()-2);
                        }
                        multiSignInOut.createDutyInfo(tmp,i);
                    }else {
                        if (attendData.size()==3) {
                            if (multiSignInOut==null) signForSingle=new SignForSingle(activity ,dutyPart,submitBtn);
                            signForSingle.createDutyInfo(tmp,i);
                        }else createDutyInfo(tmp, i);
                    }
                }
            }
            // Local rows only: with no "--" row left the button reads re-sign, and with a later
            // "--" row it reads sign out. If the first row is still unsigned, the button keeps its
            // sign-in text.
            if (multiSignInOut==null && signForSingle==null) {
                if (signList.size() > 0) {
                    String btnText=null;
                    if (lastSignIndex ==-1) btnText="重 签";
                    else if (lastSignIndex >0) btnText="签 退";
                    if (btnText!=null) submitBtn.setText(btnText);
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        int textColor=Color.parseColor("#A0A0A0");
        // With no duty rows in any mode, distance 0 keeps the button disabled.
        if (signList.size() == 0 && multiSignInOut==null && signForSingle==null) {
            distance=0;
            mainMsg = "今日无排班信息，不能签到";
        }
        // The duty count is the number of rows minus two. Fewer than two rows falls back to 2; for
        // example, one row gives -1, which becomes 2.
        int count=attendData.size()-2;
        if (count<0) count=2;
        // For example, four rows in multi mode give "21". It is cached for calDutyPartHeight on
        // the next visit.
        String type=count+(multiSignInOut!=null?"1":"0");
        String oldType=LoginAction.getInstance().getAttendType();
        LoginAction.getInstance().setAttendType(type);
        // Resizes dutyPart to match the real duty count when it differs from the guess made in
        // createBaseInterface.
        if (multiSignInOut==null) {
            if (attendData.size()-2 >= 3) {
                LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)dutyPart.getLayoutParams();
                params.height=getDip2Pix(150d);
                dutyPart.setLayoutParams(params);
            }else if (!type.equals(oldType)){
                int partHeight=calDutyPartHeight();
                LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)dutyPart.getLayoutParams();
                params.height=partHeight;
                dutyPart.setLayoutParams(params);
            }
        }else {
            int dutyCount=multiSignInOut.getDutyCount();
            if (dutyCount>=2) {
                LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)dutyPart.getLayoutParams();
                if (dutyCount==2) params.height=getDip2Pix(152d);
                else params.height=getDip2Pix(200d);
                dutyPart.setLayoutParams(params);
            }
            // Checks the sign window once at the server time just parsed, before the first minute
            // tick.
            String time;
            synchronized (pMinute) {
                time=pMinute.format(serverDate.getTime());
            }
            int ix=multiSignInOut.setSignIndex(time);
            if (ix==-1) isValidSignTime=false;
            if (!isValidSignTime) showNotInSigntime(true);
        }
        // Red text for disabled signing. Unrestricted mode enables the button at once if the time
        // is valid. Otherwise it waits for a position or WiFi result.
        if (distance == 0) {
            textColor = Color.parseColor("#E00000");
        }
        else if (distance == -1) {
            if (isValidSignTime) {
                submitBtn.setTextColor(Color.WHITE);
                submitBtn.setEnabled(true);
            }
            mainMsg = "不限制签到地址 ";
        }else {
            // Registers with the activity for network notices only when a WiFi check is pending.
            if (wfValidStatus==0) ((DialyAttendActivity)activity).regNetworkNotice();
            mainMsg = "获取当前位置并校验中...";
        }
        showMessage(mainMsg, textColor);
        // Location starts only now, so its callbacks always see the parsed sign points.
        attendLocation=new AttendLocation(this);
        attendLocation.init(activity);
    }

    /**
     * Adds one row with the date and the sign text. "--" marks an unsigned entry. id is the row
     * index in attendData, so id-2 is the zero-based duty index. No separator is added after the
     * last row.
     */
    private void createDutyInfo(String[] duty, int id) {
        LinearLayout partLay=new LinearLayout(activity);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(sWidth , getDip2Pix(35d));
        params.topMargin=getDip2Pix(10d);
        params.leftMargin=getDip2Pix(24d);
        partLay.setLayoutParams(params);

        int imgLen=getDip2Pix(10d);
        ImageView imageView=new ImageView(activity);
        params=new LinearLayout.LayoutParams(imgLen,imgLen);
        params.gravity=Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(params);
        imageView.setImageResource(R.drawable.pdate);
        partLay.addView(imageView);

        TextView tv=new TextView(activity);
        tv.setTextColor(Color.parseColor("#505050"));
        int dateWidth=(sWidth / 2) -10-imgLen;
        params=new LinearLayout.LayoutParams(dateWidth ,getDip2Pix(23d));
        params.leftMargin=getDip2Pix(3d);
        params.gravity=Gravity.CENTER_VERTICAL;
        tv.setLayoutParams(params);
        tv.setText(duty[0]);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP , 15);
        partLay.addView(tv);

        tv=new TextView(activity);
        tv.setTextColor(Color.parseColor("#505050"));
        int tvWidth=(sWidth / 2) -10;
        params=new LinearLayout.LayoutParams(tvWidth ,getDip2Pix(23d));
        params.leftMargin=getDip2Pix(3d);
        params.gravity=Gravity.CENTER_VERTICAL;
        tv.setLayoutParams(params);
        tv.setGravity(Gravity.CENTER);
        tv.setText(duty[1]);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP ,15);
        partLay.addView(tv);

        dutyPart.addView(partLay);
        // signList keeps the status views in order; doPostAction writes the result into the first
        // one still showing "--".
        signList.add(tv);
        if (lastSignIndex==-1 && tv.getText().equals("--"))  {
            lastSignIndex=id-2;
        }
        if (id >= attendData.size()-1) {
            return;
        }
        int padding=getDip2Pix(24d);
        View view=new View(activity);
        params=new LinearLayout.LayoutParams(sWidth- padding ,getDip2Pix(0.5d));
        params.topMargin=getDip2Pix(8d);
        params.leftMargin=padding;
        view.setLayoutParams(params);
        view.setBackgroundColor(Color.parseColor("#F0F0F0"));
        dutyPart.addView(view);
    }

    /**
     * Passes the call to AttendLocation once it exists, so a call before parseData does nothing.
     */
    protected void initNetLocation() {
        if (attendLocation!=null) attendLocation.initNetLocation();
    }

    public void disAttend() {
        doBack();
    }

    /**
     * Converts dp to pixels, rounding half up. For example, at scale 2.0, 24 dp gives 48.5, which
     * is cast to 48; at scale 1.5, 0.5 dp gives 1.25, which becomes 1.
     */
    private int getDip2Pix(double fdip) {
        return (int) (fdip * scale + 0.5f);
    }

    /**
     * Always stores the new fix, but runs the check only when there is a point list or a positive
     * radius. Unlike ampLocationUpdate, it does not reset lbValidStatus.
     */
    @Deprecated
    public void locationUpdate(Location location) {
        if (currentLat!= location.getLatitude() || currentLong!= location.getLongitude()) {
            currentLat=location.getLatitude();
            currentLong=location.getLongitude();
        }
        if (multiAttend==null && distance<=0) return;
        validByLocation();
    }

    /**
     * Ignores repeats of the same coordinates. It sets lbValidStatus to 0 so validByLocation will
     * run, and tries WiFi first while that check is pending (0).
     */
    public void ampLocationUpdate(double latitude, double longitude) {
        if (currentLat==latitude && currentLong==longitude) return;
        currentLat=latitude;
        currentLong=longitude;
        lbValidStatus=0;
        if (multiAttend==null && distance<=0) return;
        if (wfValidStatus==9 || wfValidStatus==-1) {
            validByLocation();
        }else if (wfValidStatus==0) validWifiMac();
    }


    /**
     * In list mode, the first point whose positive radius contains the user wins; otherwise the
     * nearest point is kept. For example, with A (radius 200, 350 away) and B (radius 100, 150
     * away), B is nearest but 150 > 100, so the check fails.
     */
    private void validByLocation() {
        if (isInLbValid) return;
        if (lbValidStatus!=0) return;
        isInLbValid=true;
        double maxDis=-1;
        double tmpDis=-1;
        AttendInfo info=null;
        String valIdx=null;
        if (multiAttend!=null) {
            AttendInfo tmpMulAttend = multiAttend;
            while (tmpMulAttend != null) {
                tmpDis = UITools.getDistance(currentLong,currentLat,tmpMulAttend.longitude,tmpMulAttend.latitude);
                if (tmpDis<=tmpMulAttend.distance && tmpMulAttend.distance>0) {
                    info=tmpMulAttend;
                    maxDis=tmpDis;
                    valIdx=tmpMulAttend.validIndex;
                    break;
                }
                if (tmpDis<maxDis || maxDis==-1) {
                    maxDis = tmpDis;
                    info=tmpMulAttend;
                }
                tmpMulAttend = tmpMulAttend.nextAttend;
            }
            if (info!=null) {
                distance = info.distance;
                signAddressText.setText(info.address);
            }
        }else {
            maxDis = UITools.getDistance(currentLong,currentLat,signLong,signLat);
            valIdx=validIndex;
        }
        // With no index the IP check is skipped (9), which validSubmit counts as passed.
        ipValidStatus= valIdx==null ? 9 : 0;
        // The nearest point disables mobile signing.
        if (info!=null && info.distance==0) {
            lbValidStatus=-1;
            submitBtn.setEnabled(false);
            submitBtn.setTextColor(Parameter.disableColor);
            showMessage("当前考勤点禁用移动考勤", Color.parseColor("#E00000"));
            isInLbValid = false;
        }else {
            // The nearest distance must not exceed the allowed radius.
            if (maxDis > distance) {
                lbValidStatus = -1;
                submitBtn.setEnabled(false);
                submitBtn.setTextColor(Parameter.disableColor);
                showMessage("当前不在签到地址范围", Color.parseColor("#E00000"));
            } else {
                lbValidStatus = 1;
                if (ipValidStatus == 9) {
                    showLocationValidOk();
                } else {
                    // Passing the location check still leaves the final OK to the IP check for
                    // this point's index.
                    new AttendValid(this).validIp(valIdx);
                }
            }
            isInLbValid = false;
        }
    }

    /**
     * Both passes show the success text but enable the button only inside the sign window.
     */
    private void showLocationValidOk() {
        if (isValidSignTime) {
            submitBtn.setTextColor(Color.WHITE);
            submitBtn.setEnabled(true);
        }else {
            submitBtn.setTextColor(Parameter.disableColor);
            submitBtn.setEnabled(false);
        }
        showMessage("当前已在签到地址范围" , Color.parseColor("#00A000"));
    }

    /**
     * Compares the current BSSID hash with each point's hash, or with the single point's hash. A
     * match sets status 1 and takes that point's radius and address. No match sets -1 and falls
     * back to the location check.
     */
    private void validWifiMac() {
        if (isInWifiMacValid) return;
        if (wfValidStatus!=0) return;
        isInWifiMacValid=true;
        getWifiMac();
        AttendInfo info=null;
        String valIdx=null;
        if (md5WifiMac!=null) {
            if (multiAttend!=null) {
                AttendInfo tmpMulAttend = multiAttend;
                while (tmpMulAttend != null) {
                    if (md5WifiMac.equals(tmpMulAttend.md5WifiMac)) {
                        wfValidStatus=1;
                        valIdx=tmpMulAttend.validIndex;
                        info=tmpMulAttend;
                        break;
                    }
                    tmpMulAttend = tmpMulAttend.nextAttend;
                }
                if (info!=null) {
                    distance = info.distance;
                    signAddressText.setText(info.address);
                }
            }else {
                if (md5WifiMac.equals(signMd5WifiMac)) {
                    wfValidStatus = 1;
                    valIdx=validIndex;
                }
            }
        }
        ipValidStatus= valIdx==null ? 9 : 0;
        if (wfValidStatus==1) {
            if (ipValidStatus == 9) {
                showWifiValidOk();
            } else {
                new AttendValid(this).validIp(valIdx);
            }
        }else {
            wfValidStatus=-1;
            validByLocation();
        }
        isInWifiMacValid=false;
    }

    private void showWifiValidOk() {
        if (isValidSignTime) {
            submitBtn.setEnabled(true);
            submitBtn.setTextColor(Color.WHITE);
        }else {
            submitBtn.setTextColor(Parameter.disableColor);
            submitBtn.setEnabled(false);
        }
        showMessage("WiFi网络连接验证通过" , Color.parseColor("#00A000"));
    }

    /**
     * A null or empty message means the IP check passed. Results go through the handler so the UI
     * changes run on the main looper whatever thread calls this.
     */
    protected void validAction(int status, String msg) {
        if (msg==null || "".equals(msg)) {
            ipValidStatus = 1;
            Message ms=handler.obtainMessage();
            ms.what=100;
            handler.sendMessage(ms);
        }else {
            ipValidStatus = -1;
            Message ms=handler.obtainMessage();
            ms.what=101;
            if (msg.length()>5) ms.obj=msg;
            handler.sendMessage(ms);
        }
    }

    /**
     * Ignored while the WiFi check was never turned on (9). A disconnect clears the cached MAC so
     * getWifiMac reads it again before the recheck.
     */
    protected void notifyWifiStatus(boolean isConnect) {
        if (wfValidStatus==9) return;
        wfValidStatus=0;
        if (!isConnect) {
            wifiMac=null;
            md5WifiMac=null;
        }
        validWifiMac();
    }

    /**
     * A positive status is a failure. The third failure in a row resets the counter, ends the
     * fetch task and asks the user to go back. Status 0 hands the reply to parseData; negative
     * statuses are ignored.
     */
    @Override
    public void doFetchAction(int actionId, int status, String result) {
        if (status>0) {
            retry++;
            if (retry>2) {
                retry=0;
                httpFetch.endTask();
                showMessage("服务器数据读取失败，请返回重试", Color.parseColor("#D00000"));
            }else {
                showMessage("服务器数据读取失败，系统自动重试", Color.parseColor("#D00000"));
            }
        }else if (status==0){
            parseData(result);
        }
    }

    /**
     * Success needs status 0 and a reply without the "失败" (failure) text. In local mode, the reply
     * is written into the first "--" row, or into the last row when none is left. The button text
     * then moves from sign in to sign out to re-sign. After success the button stays disabled
     * until a minute tick rechecks it.
     */
    @Override
    public void doPostAction(int actionId, int status, String result) {
        hideProgressBar();
        isPosting=false;
        if (result.equals("no-login")) {
            this.showExceptionDialog("登录认证异常，请稍后返回重试");
            isInSubmit=false;
            return;
        }
        if (status == 0 && result.indexOf("失败") == -1) {
            if (multiSignInOut!=null) multiSignInOut.setResult(result);
            else if (signForSingle!=null) signForSingle.setResult(result);
            else{
                String signResult = result;
                TextView dateText = null;
                for (int i = 0; i < signList.size(); i++) {
                    dateText = signList.get(i);
                    if (dateText.getText().equals("--")) {
                        break;
                    }
                }
                if (dateText != null) dateText.setText(signResult);

                String btnText = submitBtn.getText().toString();
                if (btnText.equals("签 到")) submitBtn.setText("签 退");
                else if (btnText.equals("签 退")) submitBtn.setText("重 签");
            }
            isPostData=true;
            Toast.makeText(activity, "成功签到签退", Toast.LENGTH_SHORT).show();
            submitBtn.setTextColor(Parameter.disableColor);
            submitBtn.setEnabled(false);
        } else {
            if (result.contains("timed out"))
                result = "连接服务器超时，请稍后重试";
            this.showExceptionDialog(result);
            isInSubmit=false;
        }
    }

    /**
     * Enables the button only inside the sign window, with the IP check passed or skipped (9
     * counts as greater than 0), and with a passed location or WiFi check or an unrestricted
     * point.
     */
    private void validSubmit() {
        if (isValidSignTime && ipValidStatus>0 && (lbValidStatus==1 || wfValidStatus==1 || distance==-1)) {
            submitBtn.setTextColor(Color.WHITE);
            submitBtn.setEnabled(true);
        }else {
            submitBtn.setTextColor(Parameter.disableColor);
            submitBtn.setEnabled(false);
        }
    }

    /******MD5加密******/
    static class MD5Tool {
        public static String md5(String password) {
            try {
                MessageDigest instance = MessageDigest.getInstance("MD5");
                byte[] digest = instance.digest(password.getBytes());
                return printHexBinary(digest);
            } catch (NoSuchAlgorithmException e) {
                return null;
            }
        }

        /**
         * Writes two upper-case hex digits per byte. b & 0xFF drops the sign, so byte -1 becomes
         * 255 and prints as FF.
         */
        public static String printHexBinary(byte[] data) {
            StringBuilder r = new StringBuilder(data.length * 2);
            for (byte b : data) {
                r.append(String.format("%02X", new Integer(b & 0xFF)));
            }
            return r.toString();
        }
    }

    /**
     * Every 5 seconds this moves serverDate forward by the whole device seconds elapsed. It sends
     * a handler message only when the "HH:mm" text changes, so the UI updates once a minute.
     */
    class TimerThread extends Thread{
        @Override
        public void run() {
            while(!isTimeThreadEnd) {
                String str=null;
                long now=System.currentTimeMillis();
                int ss= (int) ((now-currentMillis)/1000);
                currentMillis=now;
                synchronized (pMinute) {
                    serverDate.add(Calendar.SECOND, ss);
                    str=pMinute.format(serverDate.getTime());
                }
                if (!str.equals(strTime)) {
                    Message message=handler.obtainMessage();
                    message.obj=str;
                    handler.sendMessage(message);
                    strTime=str;
                }
                try {
                    Thread.sleep(5000);
                }catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Set by doBack; the loop checks it once per 5-second round.
     */
    private boolean isTimeThreadEnd=false;
    /**
     * Last minute text sent to the handler, first taken from the server reply.
     */
    private String strTime=null;

    /**
     * One sign point in a singly linked list. A distance of -1 (the default) means unrestricted, 0
     * means disabled, and a positive value is the radius.
     */
    private class AttendInfo {
        private double latitude;
        private double longitude;
        private AttendInfo nextAttend;
        private String validIndex=null;
        private String md5WifiMac;
        private double distance = -1;
        private String address = null;
    }

    /**
     * Takes placeholders from the device clock. For a time part of 08:05:30, time becomes "08:05".
     * dateStr is the date part followed by " 星期" and the weekday character.
     */
    class TodayDataMaker {
        private String time=null;
        private String dateStr=null;

        private TodayDataMaker() {
            Calendar calendar=Calendar.getInstance();
            String str=pDate.format(calendar.getTime());
            int ix=str.indexOf(" ");
            dateStr=str.substring(0,ix)+" 星期"+WEEKNAME[calendar.get(Calendar.DAY_OF_WEEK)-1];
            time=str.substring(ix+1 , ix+6);
        }
    }
}
