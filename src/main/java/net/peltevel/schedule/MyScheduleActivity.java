/*
 * Shows a month calendar that can fold into a one-week strip, the schedule items for the selected
 * day below it, and two filter buttons that narrow the items to alerting or unfinished ones. Month
 * data is requested through HttpFetch. doFetchAction parses each response into four shared maps:
 * per-day markers, day-to-id arrays, id-to-bean, and loaded months. It then posts message 200 to
 * the main-looper handler, which redraws both calendars and rebuilds the item list. Vertical drags
 * on the root layout resize the calendar through doResize, and on release AnimationThread posts
 * message 100 ticks until the fold or unfold finishes. Results from the create and detail screens
 * come back through onActivityResult, which edits the same maps and recomputes the day markers
 * with setAlert.
 */
package net.peltevel.schedule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.peltevel.MyApplication;
import net.peltevel.R;
import net.peltevel.common.SepratorLine;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.main.MainPageActivity;
import net.peltevel.view.LetterSpacingTextView;
import net.peltevel.view.calendar.ChyWeekTitleView;

public class MyScheduleActivity extends Activity implements HttpFetchAction {
    /**
     * Root vertical layout; findViewById on it locates the title (4000), filter buttons (5009,
     * 5001), calendar frame (1211) and error banner (3444).
     */
    private LinearLayout main=null;
    private HttpFetch httpFetch=null;
    /**
     * Base request path set in initDefaultValue; year, month, direction and filter query
     * parameters are appended to it per request.
     */
    private String url=null;

    //MonthCalendar
    private MonthCalendar mCal=null;
    /**
     * Week strip stacked in the same FrameLayout as mCal; only one of the two is visible at a
     * time, as tracked by view_Method.
     */
    private WeekCalendar mWeek=null;
    /**
     * Volatile because doFetchAction polls it in a sleep loop and only posts its redraw message
     * once onCreate (or the back button) has set it.
     */
    private volatile boolean isFinishLoad=false;
    /**
     * Month values here are 1-based (1-12), unlike java.util.Calendar's 0-based MONTH; all map
     * keys are built from the selected* values.
     */
    private int currentYear=-1,currentMonth=-1,currentDay=-1,selectedYear=-1,selectedMonth=-1,selectedDay=-1;
    /**
     * Screen width in pixels, copied in onCreate and used to place each item's alert icon from the
     * left edge.
     */
    private int width=-1;
    private final View.OnClickListener showAdd=
        new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                // Single-digit month and day get a leading zero, so month 3 becomes "-03", whereas
                // the map keys elsewhere in this class use unpadded numbers.
                intent.putExtra("dateStr", "" + selectedYear + (selectedMonth<10 ? "-0" : "-") + selectedMonth + (selectedDay<10 ? "-0" : "-") + selectedDay);
                intent.setClass(getBaseContext(),NewScheduleActivity.class);
                // Request code 1000 is shared with itemClick; onActivityResult tells the outcomes
                // apart by resultCode alone.
                startActivityForResult(intent,1000);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
    };

    private DetailScrollView scrollPanel=null;
    private LinearLayout detailPanel=null;
    /**
     * Keys are "year-month" with an unpadded month; a present key means that month's data has
     * already arrived, so monthChange skips re-requesting it.
     */
    private Map<String, String> loadedMonth=Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Schedule id to bean; a bean is created once per id and then gains one day entry for every
     * day it covers.
     */
    private Map<String, ScheduleBean> allScheduleBean=Collections.synchronizedMap(new HashMap<String, ScheduleBean>());
    /**
     * Unpadded "year-month-day" key to the ids scheduled that day, in display order; slots may be
     * null when a response cell could not be parsed.
     */
    private Map<String, String[]> scheduleInfoList=Collections.synchronizedMap(new HashMap<String, String[]>());
    private LinearLayout noMessagePanel=null;
    /**
     * Set by an item panel's touch listener on each touch and consumed (then cleared) by itemClick
     * when the root listener sees a tap release.
     */
    private String clickedGuid=null;

    /**
     * Per-day marker value: the server's number from the first response row, or after setAlert the
     * day's item count, negated when any item on that day is alerting.
     */
    protected Map<String, Integer> dataList=Collections.synchronizedMap(new HashMap<String, Integer>());
    /**
     * status is the filter applied to the list and to month requests; iStatus is the button state,
     * which still toggles when the server cannot filter.
     */
    private int status=0,iStatus=0; // 0:全部 1:未完成 9:提醒中
    private View.OnClickListener changeStatusClick=new View.OnClickListener() {
        public void onClick(View v) {

            // The filter buttons have ids 5009 and 5001, giving 9 or 1; pressing the already
            // active button resets the filter to 0 (all).
            int tmp = v.getId() - 5000;
            if(tmp == 9 && iStatus == 9) {
                tmp = 0;
            }else if(tmp == 1 && iStatus == 1) {
                tmp = 0;
            }
            ImageView iv9 = (ImageView) main.findViewById(5009);
            ImageView iv1 = (ImageView) main.findViewById(5001);

            if(tmp == 9) {
                iv9.setImageResource(R.drawable.sch_alert1);
                iv1.setImageResource(R.drawable.sch_unfinish);
            }else if(tmp == 1){
                iv9.setImageResource(R.drawable.sch_alert);
                iv1.setImageResource(R.drawable.sch_unfinish1);
            }else{
                iv9.setImageResource(R.drawable.sch_alert);
                iv1.setImageResource(R.drawable.sch_unfinish);
            }

            // Server-side filtering needs revision 14 or later; the cached months were loaded
            // under the old filter, so the next response clears all maps before merging.
            if(MainPageActivity.serverRevision >= 14) {
                isClearDataFirst = true;
                String tmpUrl = "";
                if(tmp > 0) {
                    tmpUrl = url + "&y=" + selectedYear + "&m=" + selectedMonth + "&p=" + tmp;
                }else{
                    tmpUrl = url + "&y=" + selectedYear + "&m=" + selectedMonth;
                }
                // Only the selected month is re-requested; other months are fetched again lazily
                // by monthChange because loadedMonth will be emptied.
                httpFetch.changeFetchUrl(tmpUrl);
                httpFetch.doResume();
                status = tmp;
            }else{
                // On older servers only a toast is shown; status stays unchanged, so the list is
                // not filtered even though the button icons and iStatus change.
                String txt = null;
                if(tmp == 9) {
                    txt = "服务器端不支持[提醒中]搜索";
                }else if(tmp == 1) {
                    txt = "服务器端不支持[未完成]搜索";
                }
                if(txt != null) {
                    Toast toast = Toast.makeText(MyScheduleActivity.this, txt, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, main.getHeight() / 2);
                    toast.show();
                }
            }
            iStatus = tmp;
        }
    };

    private OnClickListener backClick=new OnClickListener() {
        public void onClick(View v) {
            // Setting the flag also releases a doFetchAction call that may still be waiting in its
            // sleep loop.
            if(!isFinishLoad) {
                isFinishLoad=true;
            }
            finish();
        }
    };

    private MonthCalendar.OnCalendarListener onCalendarListener=
        new MonthCalendar.OnCalendarListener() {
            // The list is redrawn unless both month and day equal the current selection; the year
            // change is then handled by monthChange, which also sets selectedDay.
            public void onDayClick(int iYear, int iMonth, int iDay) {
                if(selectedMonth!=iMonth || selectedDay!=iDay) {
                    String dateStr=iYear + "-" +iMonth+"-"+iDay;
                    String[] infoList=scheduleInfoList.get(dateStr);
                    showDayScheduleInfo(infoList);
                }
                if(iYear!=selectedYear || iMonth!=selectedMonth) {
                    monthChange(iYear, iMonth, iDay);
                }
                selectedDay=iDay;
            }
    };
    private WeekCalendar.OnCalendarListener wCalendarListener=
        new WeekCalendar.OnCalendarListener() {
            // Within the selected month only the month grid's highlight is moved; any other month
            // goes through monthChange, which reloads the grid and may fetch data.
            public void onDayClick(int iYear, int iMonth, int iDay) {
                if(selectedMonth!=iMonth || selectedDay!=iDay) {
                    String dateStr=iYear + "-" +iMonth+"-"+iDay;
                    String[] infoList=scheduleInfoList.get(dateStr);
                    showDayScheduleInfo(infoList);
                }
                if (iYear == selectedYear && iMonth == selectedMonth) {
                    selectedDay = iDay;
                    mCal.setSelectedMonth(true,iDay);
                    mCal.setCalendarLine();
                    mCal.invalidate();
                } else {
                    monthChange(iYear, iMonth, iDay);
                }
            }
    };

    //以下为动画相关属性
    private int originalHeight=-1;
    /**
     * Frame height when the last resize reached a limit or when the finger was lifted; each drag
     * or animation offset is added to this baseline.
     */
    private int lastHeight=-1;
    private AnimationThread animationThread=null;
    /**
     * True once doResize has clamped at a limit; AnimationThread reads it to decide when to go to
     * sleep.
     */
    private boolean isEndAnimation=false;
    /**
     * Running offset from lastHeight during the animation; doResize stores each value it receives
     * here.
     */
    private int intMinus=0;
    /**
     * 0 means folding toward a single row (upward drag), 1 means unfolding to the full month.
     */
    protected int direction=0;
    protected Handler handler=new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            // Each animation tick moves half a calendar row, so with a 40 px row height the frame
            // changes by 20 px about every 20 ms.
            if(msg.what==100) {
                if(direction==0) {
                    intMinus-=(mCal.getUnitHeight()/2);
                } else {
                    intMinus+=(mCal.getUnitHeight()/2);
                }
                isEndAnimation=doResize(intMinus);

                // When the fold completes, the week strip is rebuilt from the month grid's
                // selected day and row height and replaces the hidden grid.
                if(direction==0 && isEndAnimation) {
                    mWeek.initDate(mCal.selectedDay, mCal.month);
                    mWeek.uOneHeight=mCal.getUnitHeight();
                    mWeek.invalidate();
                    mWeek.setVisibility(View.VISIBLE);
                    mCal.setVisibility(View.INVISIBLE);
                    view_Method=2;
                }
            } else if(msg.what==200) {
                showException(false);
                mCal.invalidate();
                mWeek.invalidate();
                String dateStr=selectedYear + "-" +selectedMonth+"-"+selectedDay;
                String[] infoList=scheduleInfoList.get(dateStr);
                showDayScheduleInfo(infoList);
            } else if(msg.what==300) {
                showException(true);
            }
        }
    };
    protected int view_Method=1; //1为显示月历 2为显示星期历
    /**
     * 通过滑动层来控制整个日历动画效果
     */
    private OnTouchListener onTouchListener=new OnTouchListener() {
        // 8 dp movement threshold in pixels that separates a drag from a tap on either axis.
        private int mStep=MyApplication.getDip2Pix(8);
        private boolean isActionDown=false,isMoveX=false,isMoveY=false,isDetailScroll=false;
        private PointF pointF=new PointF();
        public boolean onTouch(View v, MotionEvent event) {
            // Masking with 0xff removes the pointer-index bits, so secondary-pointer actions
            // compare against the base action constants.
            switch(event.getAction() & 0xff) {
                case MotionEvent.ACTION_DOWN:
                    pointF.set(event.getX(), event.getY());
                    isMoveY=false;
                    isMoveX=false;
                    isActionDown=true;
                    isDetailScroll=false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Offset from the touch-down point, not from the previous move; negative means
                    // the finger moved up.
                    int dis=(int)(event.getY()-pointF.y);
                    isMoveX = Math.abs((int)(event.getX()-pointF.x)) > mStep ? true : false;
                    isMoveY = Math.abs(dis) > mStep ? true : false;
                    if(isActionDown && isMoveY) {
                        direction = dis<0 ? 0 : 1;
                        // Once folded to the week strip, upward drags scroll the item list so it
                        // follows the finger, and the calendar is not resized.
                        if(view_Method==2 && dis<0) {
                            scrollPanel.scrollTo(0, -dis);
                            isDetailScroll=true;
                            break;
                        }
                        doResize(dis);
                        // A downward drag in week mode swaps back to the month grid right away, so
                        // the grid is visible while it unfolds.
                        if( dis>0 && view_Method==2 ) {
                            mWeek.setVisibility(View.INVISIBLE);
                            mCal.setVisibility(View.VISIBLE);
                            view_Method = 1;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if(isDetailScroll) {
                        isDetailScroll = false;
                        int pHeight=scrollPanel.getHeight();
                        int height=detailPanel.getHeight();
                        // When the item list is no taller than its scroll panel, the panel's
                        // isStopScroll flag is set.
                        scrollPanel.isStopScroll = (height <= pHeight) ? true : false;
                    } else if(isActionDown) {
                        // A vertical drag hands off to doTouchUp to animate to the nearest limit;
                        // a release with no movement beyond mStep on a touched item opens that
                        // item.
                        if(isMoveY) {
                            pointF.set(event.getX(), event.getY());
                            isActionDown = false;
                            doTouchUp();
                        }else if(!isMoveX && clickedGuid!=null) {
                            itemClick();
                        }

                    }
                    break;
            }
            // Consuming every event keeps the root listener receiving the MOVE and UP events of
            // the gesture.
            return true;
        }
    };

    /**
     * Set when the filter changes so the next fetch response replaces, rather than merges into,
     * the cached maps.
     */
    private boolean isClearDataFirst=false;

    private void initDefaultValue() {
        url = "fetch/loaddata.jsp?idx=sc01";

        // 获取当前系统时间
        Calendar c = Calendar.getInstance();
        currentYear = c.get(Calendar.YEAR);
        currentMonth = c.get(Calendar.MONTH) + 1;// 0-11
        currentDay = c.get(Calendar.DAY_OF_MONTH);   // 1-31

        selectedYear = currentYear;
        selectedMonth = currentMonth;
        selectedDay = currentDay;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initDefaultValue();
        httpFetch=new HttpFetch(url,this,1);
        httpFetch.setNotUserHandler(true);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Density must be stored before the first getDip2Pix call below; with scale still 0 every
        // dp size would come out as 0.
        scale = getBaseContext().getResources().getDisplayMetrics().density;
        main=new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setBackgroundColor(Color.parseColor("#FFFFFF"));
        setContentView(main);

        TopNavigator tn=TopNavigator.getTopNavigator(this);
        tn.setTitle("日程安排");
        LinearLayout.LayoutParams params=null;

        TextView button=new TextView(this);
        button.setTextColor(Color.parseColor("#FFFFFF"));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        button.setText("新建");
        button.setGravity(Gravity.CENTER);
        tn.setRightView(button);
        button.setOnClickListener(showAdd);

        main.addView(tn.getView());
        tn.setBackOnClickListener(backClick);

        // Holds the display width in pixels; it is used as-is for layout widths and margins.
        int screenW_DP=getBaseContext().getResources().getDisplayMetrics().widthPixels;

        int hHeightPadding=getDip2Pix(15);
        // Adds the title row with the month label and the two filter buttons, whose ids are later
        // looked up through main.
        createMonthTitle(hHeightPadding, screenW_DP);
        width=screenW_DP;
        //本星期标题
        int oFifthty=getDip2Pix(20);
        ChyWeekTitleView cwt=new ChyWeekTitleView(this);
        cwt.setWeekTextSize(getDip2Pix(14));
        params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, oFifthty);
        params.topMargin=oFifthty/2;
        cwt.setLayoutParams(params);
        cwt.setBackgroundColor(Color.WHITE);
        main.addView(cwt);
        //日历
        FrameLayout fLayout=new FrameLayout(this);
        // Id 1211 lets showException find this frame and overlay its error banner on the calendar.
        fLayout.setId(1211);
        params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fLayout.setLayoutParams(params);
        main.addView(fLayout);
        mCal=new MonthCalendar(this);
        mCal.setOnCalendarListener(onCalendarListener);
        mCal.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams fParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fParams.topMargin=0;
        mCal.setLayoutParams(fParams);
        fLayout.addView(mCal);

        int oTen=getDip2Pix(5);
        int emptyColor=Color.parseColor("#F5F5F5");
        int borderColor=Color.parseColor("#E3E3E3");
        //分隔区域
        SepratorLine sline=new SepratorLine(this);
        sline.setBackgroundColor(emptyColor);
        sline.setBorderColor(borderColor);
        params=new LinearLayout.LayoutParams(screenW_DP, getDip2Pix(10));
        params.topMargin=oTen;
        sline.setLayoutParams(params);
        main.addView(sline);

        //WeekCalendar
        WeekCalendar mWeek=new WeekCalendar(this);
        mWeek.initDate(mCal.selectedDay, mCal.month);
        mWeek.uOneHeight=mCal.getUnitHeight();
        mWeek.selRadius=mCal.selRadius;
        mWeek.setBackgroundColor(Color.WHITE);
        fParams=new FrameLayout.LayoutParams(screenW_DP*3, FrameLayout.LayoutParams.WRAP_CONTENT);
        fParams.leftMargin=-screenW_DP;
        fParams.gravity=Gravity.CENTER_VERTICAL;
        mWeek.setLayoutParams(fParams);
        fLayout.addView(mWeek);
        this.mWeek=mWeek;
        mWeek.setVisibility(View.INVISIBLE);
        mWeek.setOnCalendarListener(wCalendarListener);

        //详细信息区域
        scrollPanel=new DetailScrollView(this);
        // MATCH_PARENT lets the item list fill whatever height remains below the calendar and
        // separator.
        params=new LinearLayout.LayoutParams(screenW_DP, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollPanel.setLayoutParams(params);
        main.addView(scrollPanel);

        detailPanel=new LinearLayout(this);
        detailPanel.setOrientation(LinearLayout.VERTICAL);
        fParams=new FrameLayout.LayoutParams(screenW_DP, LinearLayout.LayoutParams.WRAP_CONTENT);
        detailPanel.setLayoutParams(fParams);
        scrollPanel.addView(detailPanel);

        // All calendar folding, list scrolling and item taps are driven by this single listener on
        // the root layout.
        main.setOnTouchListener(onTouchListener);

        isFinishLoad=true;
    }

    private void showNoMessage() {
        // The empty-state panel is built once and appended at the end of main; later calls only
        // make it visible again.
        scrollPanel.setVisibility(View.GONE);

        if(noMessagePanel==null) {
            noMessagePanel = new LinearLayout(this);
            noMessagePanel.setOrientation(LinearLayout.VERTICAL);

            int oFourHun = getDip2Pix(160), oOneHun = getDip2Pix(100), oFifthty = getDip2Pix(20);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = oFifthty * 2;
            noMessagePanel.setLayoutParams(params);

            ImageView imageView = new ImageView(this);
            params = new LinearLayout.LayoutParams(oFourHun, oOneHun);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            imageView.setLayoutParams(params);
            imageView.setImageResource(R.drawable.nochatmsg);
            noMessagePanel.addView(imageView);

            TextView textView = new TextView(this);
            params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, oFifthty);
            textView.setGravity(Gravity.CENTER);
            textView.setLayoutParams(params);
            textView.setTextColor(Color.parseColor("#ABABAB"));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setText("本日没有日程信息");
            noMessagePanel.addView(textView);

            main.addView(noMessagePanel);
        }else{
            noMessagePanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Item rows are reused: existing child panels are refilled in order, and new ones are created
     * only when the day has more visible items than children. For example, with 5 existing panels
     * and 2 items passing the filter, panels 0-1 are refilled and 2-4 are made invisible.
     */
    private void showDayScheduleInfo(String[] infoList) {
        if(infoList==null) {
            showNoMessage();
            return;
        }
        if(noMessagePanel!=null) {
            noMessagePanel.setVisibility(View.INVISIBLE);
        }
        scrollPanel.setVisibility(View.VISIBLE);

        int indexPos=0,cCount=detailPanel.getChildCount();
        FrameLayout itemPanel=null;
        FrameLayout.LayoutParams fParams=null;
        int length=infoList!=null ? infoList.length : 0;
        for(int i=0;i<length;i++) {
            ScheduleBean sbean=allScheduleBean.get(infoList[i]);
            // Ids with no bean (including null slots) are skipped; filter 9 keeps only alerting
            // items, and filter 1 hides completed and cancelled ones.
            if( sbean==null || (status==9 && !"提醒中".equals(sbean.status)) || (status==1 && ("已完成".equals(sbean.status) || "已取消".equals(sbean.status))) ) {
                continue;
            }

            //以下为信息输出
            LinearLayout.LayoutParams layoutParams=null;
            TextView dTextView=null,statusTextView=null,tTextView=null;
            ImageView imageView=null;
            if(indexPos < cCount) {
                itemPanel = (FrameLayout) detailPanel.getChildAt(indexPos++);
                itemPanel.setVisibility(View.VISIBLE);

                // Reuse relies on child order: 0 date, 1 alert icon, 2 status, 3 title; the
                // separator line is added as child 4.
                dTextView = (TextView) itemPanel.getChildAt(0);
                imageView = (ImageView) itemPanel.getChildAt(1);
                statusTextView = (TextView) itemPanel.getChildAt(2);
                tTextView = (TextView) itemPanel.getChildAt(3);
            }else{
                itemPanel=new FrameLayout(this);
                itemPanel.setFocusable(false);
                layoutParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin=getDip2Pix(10);
                itemPanel.setLayoutParams(layoutParams);
                detailPanel.addView(itemPanel);

                dTextView = new TextView(this);
                dTextView.setTextColor(Color.parseColor("#1a1a1a"));
                fParams=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getDip2Pix(26));
                fParams.topMargin=getDip2Pix(5);
                fParams.leftMargin=getDip2Pix(16);
                fParams.bottomMargin=getDip2Pix(2);
                dTextView.setLayoutParams(fParams);
                dTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                itemPanel.addView(dTextView);

                imageView = new ImageView(this);
                fParams=new FrameLayout.LayoutParams(getDip2Pix(20), getDip2Pix(20));
                fParams.topMargin=getDip2Pix(5);
                // Positioned from the left so it sits just to the left of the right-aligned status
                // text.
                fParams.leftMargin=width-getDip2Pix(88);
                imageView.setLayoutParams(fParams);
                itemPanel.addView(imageView);

                statusTextView = new TextView(this);
                statusTextView.setGravity(Gravity.RIGHT);
                fParams=new FrameLayout.LayoutParams(getDip2Pix(50), getDip2Pix(26));
                fParams.topMargin=getDip2Pix(5);
                fParams.gravity=Gravity.RIGHT;
                fParams.rightMargin=getDip2Pix(16);
                fParams.bottomMargin=getDip2Pix(2);
                statusTextView.setLayoutParams(fParams);
                statusTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                itemPanel.addView(statusTextView);

                tTextView = new TextView(this);
                tTextView.setTextColor(Color.parseColor("#909090"));
                fParams=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                fParams.topMargin=getDip2Pix(42);
                fParams.leftMargin=getDip2Pix(16);
                fParams.bottomMargin=getDip2Pix(18);
                tTextView.setLayoutParams(fParams);
                tTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                itemPanel.addView(tTextView);

                View cView=new View(this);
                cView.setBackgroundColor(Color.parseColor("#CCCCCC"));
                FrameLayout.LayoutParams cParam=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getDip2Pix(0.5));
                cParam.gravity=Gravity.BOTTOM;
                cParam.leftMargin=getDip2Pix(16);
                cView.setLayoutParams(cParam);
                itemPanel.addView(cView);

                itemPanel.setOnTouchListener(new OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        // The touch listener returns false, so it only records which item was
                        // touched; the tap itself is acted on when the root listener gets
                        // ACTION_UP.
                        clickedGuid=(String)v.getTag();
                        return false;
                    }
                });
            }

            // The tag is reassigned on every fill, so a reused panel opens the item it currently
            // shows.
            itemPanel.setTag(sbean.guid);
            dTextView.setText(sbean.date);
            // Each known status gets its own colour, and only alerting items show the bell icon;
            // an empty status hides both icon and status text.
            if( !"".equals(sbean.status) ) {
                if("已完成".equals(sbean.status)) {
                    imageView.setVisibility(View.INVISIBLE);
                    statusTextView.setTextColor(Color.parseColor("#1E8DD2"));
                }else if("提醒中".equals(sbean.status)) {
                    imageView.setVisibility(View.VISIBLE);
                    statusTextView.setTextColor(Color.parseColor("#00C000"));
                    imageView.setImageResource(R.drawable.sch_alert1);
                }else if("已过期".equals(sbean.status)) {
                    imageView.setVisibility(View.INVISIBLE);
                    statusTextView.setTextColor(Color.parseColor("#d00000"));
                }else{
                    imageView.setVisibility(View.INVISIBLE);
                    statusTextView.setTextColor(Color.parseColor("#909090"));
                }
                statusTextView.setText(sbean.status);
                statusTextView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
                statusTextView.setVisibility(View.GONE);
            }
            tTextView.setText(sbean.title);
        }

        // Resets the panel offset and scroll position so a newly selected day's list starts at its
        // top.
        fParams=(FrameLayout.LayoutParams)detailPanel.getLayoutParams();
        fParams.topMargin=0;
        detailPanel.setLayoutParams(fParams);
        scrollPanel.scrollTo(0, 0);

        for(;indexPos<cCount;indexPos++) {
            itemPanel=(FrameLayout)detailPanel.getChildAt(indexPos);
            // Invisible rows still take up layout space in the vertical list below the visible
            // items.
            itemPanel.setVisibility(View.INVISIBLE);
        }
        //以上为信息输出
    }

    /**
     * Builds the header: month label (id 4000), previous/next month arrows, and the two filter
     * buttons wired to changeStatusClick.
     */
    private void createMonthTitle(int heightPadding, int screenW_DP) {
        final int imageHeight=getDip2Pix(40);
        FrameLayout hFrameLayout=new FrameLayout(this);
        hFrameLayout.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(screenW_DP, imageHeight);
        params.topMargin=heightPadding;
        params.bottomMargin=getDip2Pix(5);
        hFrameLayout.setLayoutParams(params);
        main.addView(hFrameLayout);

        FrameLayout.LayoutParams fParams=null;
        LetterSpacingTextView ts=new LetterSpacingTextView(this);
        ts.setPadding(0, 0, 0, 0);
        ts.setLetterSpacing((float) 1.6);
        ts.setGravity(Gravity.CENTER_VERTICAL);
        ts.setId(4000);
        fParams=new FrameLayout.LayoutParams(getDip2Pix(120), getDip2Pix(22));
        fParams.topMargin=getDip2Pix(8);
        fParams.leftMargin=getDip2Pix(15);
        ts.setLayoutParams(fParams);
        ts.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        ts.getPaint().setFakeBoldText(true);
        hFrameLayout.addView(ts);

        String title=selectedYear+"年";
        ts.setText(title+selectedMonth+"月");
        int padding=getDip2Pix(11), padding_t=getDip2Pix(13);

        //向上按钮
        ImageView iView=new ImageView(this);
        iView.setPadding(padding, padding_t, padding, padding);
        iView.setImageResource(R.drawable.uparrow);
        iView.setScaleType(ScaleType.FIT_CENTER);
        fParams=new FrameLayout.LayoutParams(imageHeight, imageHeight);
        fParams.leftMargin=getDip2Pix(148);
        iView.setLayoutParams(fParams);

        hFrameLayout.addView(iView);
        iView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                previousMonth();
            }
        });

        //向下按钮
        iView=new ImageView(this);
        iView.setPadding(padding, padding_t, padding, padding);
        iView.setImageResource(R.drawable.downarrow);
        iView.setScaleType(ScaleType.FIT_CENTER);
        fParams=new FrameLayout.LayoutParams(imageHeight, imageHeight);
        fParams.leftMargin=getDip2Pix(148+45);
        iView.setLayoutParams(fParams);
        hFrameLayout.addView(iView);
        iView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                nextMonth();
            }
        });

        //铃铛按钮
        padding = getDip2Pix(9);
        iView = new ImageView(this);
        iView.setId(5009);
        iView.setPadding(padding, padding, padding, padding);
        iView.setImageResource(R.drawable.sch_alert);
        fParams = new FrameLayout.LayoutParams(imageHeight, imageHeight);
        fParams.leftMargin = screenW_DP - getDip2Pix(92);
        iView.setLayoutParams(fParams);
        hFrameLayout.addView(iView);
        iView.setOnClickListener(changeStatusClick);

        //彩笔未完成按钮
        iView = new ImageView(this);
        iView.setId(5001);
        iView.setPadding(padding, padding-getDip2Pix(1), padding, padding);
        iView.setImageResource(R.drawable.sch_unfinish);
        fParams = new FrameLayout.LayoutParams(imageHeight, imageHeight);
        fParams.leftMargin = screenW_DP - getDip2Pix(50);
        iView.setLayoutParams(fParams);
        hFrameLayout.addView(iView);
        iView.setOnClickListener(changeStatusClick);
    }

    private String getMonthStr(Date date) {
        // Produces the "yyyy年MM月" text that monthChange passes to mCal.initMonthData.
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy年MM月");
        return dateFormat.format(date);
    }
    private void previousMonth() {
        monthChange(-1);

        // In week mode the strip is rebuilt from the month grid's new selected day so it shows the
        // matching week.
        if(view_Method==2) {
            mWeek.initDate(mCal.selectedDay, mCal.month);
            mWeek.uOneHeight=mCal.getUnitHeight();
            mWeek.invalidate();
        }
    }
    private void nextMonth() {
        monthChange(1);

        if(view_Method==2) {
            mWeek.initDate(mCal.selectedDay, mCal.month);
            mWeek.uOneHeight=mCal.getUnitHeight();
            mWeek.invalidate();
        }
    }
    /**
     * Moves the selection by _step months starting from the grid's month and the selected day.
     * Calendar.add clamps the day, so day 31 moved into a 30-day month becomes day 30.
     */
    private void monthChange(int _step) {
        Calendar c=Calendar.getInstance();
        c.setTime(mCal.month);
        c.set(Calendar.DAY_OF_MONTH, selectedDay);
        c.add(Calendar.MONTH, _step);
        String dateStr=getMonthStr(c.getTime());
        selectedYear=c.get(c.YEAR);
        selectedMonth=c.get(c.MONTH)+1;
        selectedDay=c.get(c.DAY_OF_MONTH);

        //控制事项
        String rs=(String)loadedMonth.get(selectedYear+"-"+selectedMonth);
        if(rs==null){
            String requestUrl=url+"&y="+selectedYear+"&m="+selectedMonth+"&a="+_step;
            if(status > 0) {
                requestUrl += "&p=" + status;
            }
            httpFetch.changeFetchUrl(requestUrl);
            httpFetch.doResume();
        }

        // The list shown here comes from cached data; if a request was just issued, message 200
        // redraws it once the response is merged.
        mCal.initMonthData(dateStr);
        mCal.setSelectedMonth(true,selectedDay);
        mCal.setCalendarLine();
        mCal.invalidate();
        TextView tv=(TextView)main.findViewById(4000);
        tv.setText(selectedYear+"年"+selectedMonth+"月");

        String dateStr1=selectedYear+"-"+selectedMonth+"-"+selectedDay;
        String[] infoList=scheduleInfoList.get(dateStr1);
        showDayScheduleInfo(infoList);
    }
    /**
     * Sets the selection to an explicit date; the default lenient Calendar normalizes out-of-range
     * days. The step is -1 when the new month is earlier than the previous selection (for example
     * month 4 after month 5 in the same year), otherwise 1.
     */
    private void monthChange(int year, int month, int day) {
        Calendar c=Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month-1);
        c.set(Calendar.DAY_OF_MONTH, day);

        int old_year=selectedYear,old_month=selectedMonth;
        String dateStr=getMonthStr( c.getTime() );
        selectedYear=c.get(c.YEAR);
        selectedMonth=c.get(c.MONTH)+1;
        selectedDay=c.get(c.DAY_OF_MONTH);
        int step=1;
        if(selectedYear<old_year || (selectedYear==old_year && selectedMonth<old_month)) {
            step=-1;
        }

        String rs=(String)loadedMonth.get(selectedYear+"-"+selectedMonth);
        if(rs==null){
            // Unlike the stepping overload, this request carries no filter parameter; callers show
            // the day's list themselves.
            String requestUrl=url+"&y="+selectedYear+"&m="+selectedMonth+"&a="+step;
            httpFetch.changeFetchUrl(requestUrl);
            httpFetch.doResume();
        }

        mCal.setSelectedMonth(true, selectedDay);
        mCal.initMonthData(dateStr);
        mCal.invalidate();
        TextView tv=(TextView)main.findViewById(4000);
        tv.setText(selectedYear+"年"+selectedMonth+"月");
    }

    /**
     * 通过滑动层来控制日历显示的大小
     */
    protected boolean doResize(int _v) {
        // Sets the calendar frame to lastHeight plus _v, clamped between one row and the full
        // height. It shifts the month grid up in proportion so the selected row reaches the top as
        // the frame reaches one row. It returns true when a limit is reached or already held,
        // false in between.
        int[] lineInfo=mCal.getLineInfo();
        FrameLayout fLayout=(FrameLayout)mCal.getParent();
        int mHeight = fLayout.getHeight();
        // The first call captures the fully unfolded height, which becomes the upper limit for all
        // later resizes.
        if (originalHeight == -1) {
            originalHeight = mHeight;
            lastHeight = mHeight;
        }

        boolean returnVal=true;
        // Expanding at full height, or collapsing when already under one row, is a no-op reported
        // as finished, and intMinus is left untouched.
        if ((_v>0 && mHeight>=originalHeight) || (_v<0 && mHeight<mCal.getUnitHeight()) ) {
            return true;
        }
        intMinus=_v;
        direction=_v<0 ? 0 : 1;

        // The row of the selected day is treated as 1-based; 0 is coerced to 1, so index is the
        // number of rows above it.
        lineInfo[1]=lineInfo[1]==0 ? 1 : lineInfo[1]; //防止出错
        int index=lineInfo[1]-1<0 ? 0 : lineInfo[1]-1;


        int oHeight=index*mCal.getUnitHeight();
        int daLinjieHeight=lastHeight+_v;
        // Only a clamped height ends the motion; intermediate heights return false so
        // AnimationThread keeps ticking.
        if (daLinjieHeight <= mCal.getUnitHeight()) {
            daLinjieHeight = mCal.getUnitHeight();
        } else if (daLinjieHeight >= originalHeight) {
            daLinjieHeight = originalHeight;
        } else {
            returnVal = false;
        }

        LinearLayout.LayoutParams fParams = (LinearLayout.LayoutParams) fLayout.getLayoutParams();
        fParams.height = daLinjieHeight;
        fLayout.setLayoutParams(fParams);

        int yVal;
        // Maps frame height linearly to grid offset. With a 40 px row, a 240 px full height and
        // the selected day in row 4: oHeight is 120 and scale is 200/120. A 140 px frame gives
        // 120-100/1.667=60, so topMargin is -60; at 40 px it gives -120; at 240 px it gives 0. For
        // row 1, oHeight is 0, the double scale is infinite and the offset is 0.
        double daTongYuanShu=(originalHeight-mCal.getUnitHeight()) * 1.0;
        double scale=daTongYuanShu/oHeight;
        double flo=oHeight-(daLinjieHeight-mCal.getUnitHeight())/scale;
        yVal=-( (int)flo );

        FrameLayout.LayoutParams fParams1 = (FrameLayout.LayoutParams) mCal.getLayoutParams();
        fParams1.topMargin = yVal;
        mCal.setLayoutParams(fParams1);

        //最后处理
        if (returnVal) {
            lastHeight = daLinjieHeight;
        }
        return returnVal;
    }

    /**
     * 主要处理动画触发方式
     */
    protected void doTouchUp() {
        // Takes the height reached by the drag as the baseline, then starts the animation thread
        // once or wakes the existing one, which posts ticks until doResize reports a limit.
        FrameLayout fLayout = (FrameLayout) mCal.getParent();
        lastHeight = fLayout.getHeight();
        isEndAnimation = false;
        if (animationThread == null) {
            animationThread = new AnimationThread();
            animationThread.start();
        } else {
            animationThread.toRun();
        }
    }

    protected void switchToMonthView() {
        // Shows the month grid in place of the week strip without changing the calendar frame's
        // height.
        if(view_Method==1) {
            return;
        }
        mWeek.setVisibility(View.INVISIBLE);
        mCal.setVisibility(View.VISIBLE);
        view_Method =1;
    }

    /**
     * 点击日程安排进入详细页
     */
    protected void itemClick() {
        // Opens the detail screen for the last touched item's id, passed as a one-element array,
        // then clears the id so only a fresh touch can open another.
        if(clickedGuid==null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), SchDetailActivity.class);
        String[] param=new String[] { clickedGuid };
        intent.putExtra("param", param);
        startActivityForResult(intent, 1000);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        clickedGuid=null;
    }

    /**
     * 控制异常显示
     */
    private void showException(boolean b) {
        // The banner is created lazily inside the calendar frame, covering the calendar, and is
        // only created when asked to show; hiding before it exists does nothing.
        TextView textView=(TextView)main.findViewById(3444);
        if(textView!=null) {
            if(!b){
                textView.setVisibility(View.GONE);
            }else{
                textView.setVisibility(View.VISIBLE);
            }
        }else if(b) {
            FrameLayout fLayout=(FrameLayout)main.findViewById(1211);
            textView=new TextView(this);
            FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getDip2Pix(40));
            fParams.topMargin=getDip2Pix(5);
            textView.setLayoutParams(fParams);
            textView.setId(3444);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setBackgroundColor(Color.WHITE);
            textView.setTextColor(Color.RED);
            textView.setText("数据加载异常，系统自动尝试重新加载");
            fLayout.addView(textView);
        }
    }

    /**
     * 处理从服务器端返回的消息
     */
    @SuppressWarnings("unchecked")
    public void doFetchAction(int _requestCode, int _httpCode, String _response) {
        // Any non-zero HTTP code only raises the reload banner; the maps and loadedMonth are left
        // untouched.
        if(_httpCode!=0) {
            Message msg=handler.obtainMessage();
            msg.what=300;
            handler.sendMessage(msg);
            return;
        }
        List<ScheduleBean> alertList=new ArrayList<ScheduleBean>();
        ArrayList rtnVal;
        String[] strCell;
        String rowV;
        try{
            rtnVal= XmlParser.readXmlData(_response);
            // After a filter change, all four caches are emptied before merging, so months fetched
            // under the old filter are requested again.
            if(isClearDataFirst) {
                isClearDataFirst=false;
                dataList.clear();
                scheduleInfoList.clear();
                allScheduleBean.clear();
                loadedMonth.clear();
            }

            // Row 0, cell 0 holds ";"-separated groups of "prefix,day/value,...": the group
            // "P,3/2,15/-1" yields keys "P-3" to 2 and "P-15" to -1. Existing keys are not
            // overwritten.
            if(rtnVal.size()>0) { //此处为提取日历数据
                strCell=(String[])rtnVal.get(0);
                String[] mList=strCell[0].split(";");
                for(int i=0;i<mList.length;i++) {
                    String[] tmpList=mList[i].split(",");
                    for(int j=1;j<tmpList.length;j++) {
                        int lPos=tmpList[j].indexOf("/");
                        String s=tmpList[0]+"-"+tmpList[j].substring(0, lPos);
                        int value=Integer.parseInt(tmpList[j].substring(lPos+1));
                        if(dataList.get(s)==null) {
                            dataList.put(s, value);
                        }
                    }
                }
            }

            // Each later row is one day: cell 0 is the day key and each following cell is
            // "id,dateText;" followed by a one-character flag and the title. For example
            // "g1,text;5Title" gives id g1, date text "text", flag 5 (alerting) and title "Title".
            for(int i=1;i<rtnVal.size();i++) { //此处为提取具体日程安排信息
                strCell=(String[])rtnVal.get(i);
                rowV=strCell[0];
                String[] infoList=new String[strCell.length-1];

                for(int j=1;j<strCell.length;j++) {
                    int p1 = strCell[j].indexOf(";");
                    // Malformed cells are skipped, leaving a null slot in infoList that
                    // showDayScheduleInfo ignores.
                    if(p1==-1) {
                        continue;
                    }
                    String v=strCell[j].substring(0, p1),fileName=strCell[j].substring(p1+1);

                    p1=v.indexOf(",");
                    if(p1==-1) {
                        continue;
                    }
                    String flag=fileName.substring(0, 1);
                    fileName=fileName.substring(1);

                    String scheduleID = v.substring(0, p1);
                    infoList[j-1] = scheduleID;

                    ScheduleBean sbean = allScheduleBean.get(scheduleID);
                    // Flags 8, 9, 6 and 5 map to cancelled, completed, expired and alerting; a
                    // bean seen on several days is created only once, but each day is added to it.
                    if(sbean==null) {
                        sbean = new ScheduleBean();
                        if("8".equals(flag)) {
                            sbean.status="已取消";
                        }else if("9".equals(flag)) {
                            sbean.status="已完成";
                        }else if("6".equals(flag)) {
                            sbean.status="已过期";
                        }else if("5".equals(flag)) {
                            sbean.status="提醒中";
                            // Only newly created alerting beans are collected, so that their days'
                            // markers can be recomputed after parsing.
                            alertList.add(sbean);
                        }
                        sbean.guid = scheduleID;
                        sbean.title = fileName;
                        sbean.date = v.substring(p1 + 1);
                        allScheduleBean.put(scheduleID, sbean);
                    }
                    sbean.addDay(rowV);
                }
                scheduleInfoList.put(rowV, infoList);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        String rs=selectedYear+"-"+selectedMonth;
        // Marks the currently selected month, which is the month requested unless the selection
        // changed while the request was pending.
        loadedMonth.put(rs, "1");

        //以下为处理气泡提醒
        for(int i=0;i<alertList.size();i++) {
            setAlert( alertList.get(i) );
        }

        // Blocks this call, sleeping 100 ms at a time, until onCreate has built the views or back
        // was pressed; only then is the redraw message posted.
        while(!isFinishLoad) {
            try {
                Thread.sleep(100);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        Message msg=handler.obtainMessage();
        msg.what=200;
        handler.sendMessage(msg);
    }

    private float scale=0.0f;
    /**
     * Adding 0.5 before truncation rounds to the nearest pixel: at density 1.5, 0.5 dp gives
     * 0.75+0.5 = 1.25, so 1 px.
     */
    public int getDip2Pix(double _dp) {
        return (int) (_dp * scale + 0.5f);
    }
    /**
     * Reads fixed positions: year 0-4, month 5-7, day 8-10, and time from 11. Month and day lose
     * leading zeros through parseInt, and the time loses one leading zero, so "08:30" becomes
     * "8:30".
     */
    private String getFullFormatDate(String _date) {
        int y=Integer.parseInt(_date.substring(0, 4));
        int m=Integer.parseInt(_date.substring(5, 7));
        int d=Integer.parseInt(_date.substring(8, 10));
        String time=_date.substring(11);
        return y+"年"+m+"月"+d+"日" + (time.charAt(0)=='0' ? time.substring(1) : time);
    }
    /**
     * Same as getFullFormatDate for text starting at the month: month 0-2, day 3-5, time from 6.
     */
    private String geFormatDate(String _date) {
        int m=Integer.parseInt(_date.substring(0, 2));
        int d=Integer.parseInt(_date.substring(3, 5));
        String time=_date.substring(6);
        return m+"月"+d+"日"+ (time.charAt(0)=='0' ? time.substring(1) : time);
    }

    /**
     * 添加一个日程安排
     */
    private void addSchedule(ScheduleBean _scheduleBean) throws Exception {
        // Builds the display date text, then registers the bean on every day from start to end
        // inclusive. It prepends the id to each day's array and increments that day's marker, and
        // then setAlert rewrites the markers.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String date1 = _scheduleBean.startDate, date2 = _scheduleBean.endDate; // 开始时间和结束时间
        // An empty end date shows only the start; a same-day end adds just the end time; otherwise
        // the end's month, day and time are appended.
        if("".equals(date2)) {
            _scheduleBean.date=getFullFormatDate(date1);
        }else if(date1.substring(0, 10).equals(date2.substring(0, 10))) {
            String time=date2.substring(11);
            time = time.charAt(0) == '0' ? time.substring(1) : time;
            _scheduleBean.date = getFullFormatDate(date1) + " - " + time;
        }else{
            _scheduleBean.date = getFullFormatDate(date1) + " - " + geFormatDate(date2.substring(5));
        }
        date2 = "".equals(date2) ? date1 : date2;

        // Parsing with "yyyy-MM-dd" reads only the date prefix and ignores the time part, so the
        // loop steps over whole days.
        Date d1 = sdf.parse(date1), d2 = sdf.parse(date2);
        Calendar tempStart = Calendar.getInstance(), tempEnd=Calendar.getInstance();
        tempStart.setTime(d1);
        tempEnd.setTime(d2);

        allScheduleBean.put(_scheduleBean.guid, _scheduleBean);
        String dateStr;
        boolean isEqual=false;
        while (!tempStart.after(tempEnd)) {
            int syear=tempStart.get(Calendar.YEAR), smonth=tempStart.get(Calendar.MONTH)+1,sday=tempStart.get(Calendar.DAY_OF_MONTH);
            if(!isEqual){
                // isEqual latches true once any covered day matches the selection, so the visible
                // list is rebuilt only when it is affected.
                if(selectedYear==syear && selectedMonth==smonth && selectedDay==sday) {
                    isEqual=true;
                }else{
                    isEqual=false;
                }
            }
            dateStr=syear+"-"+smonth+"-"+sday;
            _scheduleBean.addDay(dateStr);
            String[] sInfo=scheduleInfoList.get(dateStr);
            if(sInfo==null) {
                sInfo=new String[] { _scheduleBean.guid };
                scheduleInfoList.put(dateStr, sInfo);
            }else{
                String[] nInfo=new String[sInfo.length+1];
                // Prepending puts the newly added item at the top of that day's list.
                nInfo[0]= _scheduleBean.guid;
                for(int i=0;i<sInfo.length;i++) {
                    nInfo[i+1]=sInfo[i];
                }
                scheduleInfoList.put(dateStr, nInfo);
            }

            Integer count=(Integer)dataList.get(dateStr);
            if(count==null) {
                count=new Integer(0);
            }
            count+=1;
            dataList.put(dateStr, count);
            tempStart.add(Calendar.DATE, 1); //日期向后推一天
        }

        // Replaces the plain counts just written with count or negated count, and drops markers
        // under the alert filter as setAlert decides.
        setAlert(_scheduleBean);
        if(view_Method==1) mCal.invalidate(); else mWeek.invalidate();

        if(isEqual) {
            showDayScheduleInfo( scheduleInfoList.get(selectedYear+"-"+selectedMonth+"-"+selectedDay) );
        }
        if(MainPageActivity.mainPage!=null) {
            MainPageActivity.mainPage.setDataDirty(true);
        }
    }

    /**
     * 处理气泡显示事宜此处为添加气泡显示数据
     */
    private void setAlert(ScheduleBean _bean) {
        // Recomputes the marker for each day of the bean. A day with no ids loses its marker;
        // under filter 9 a day with no alerting item also loses it. Otherwise the marker is the
        // number of ids, negated when any is alerting, so 3 ids with one alerting give -3.
        ArrayList<String> dayList=_bean.getDays();
        if(dayList==null) {
            return;
        }
        for(int j=0;j<dayList.size();j++) {
            String str=(String)dayList.get(j);
            String[] sInfo=scheduleInfoList.get(str);
            if(sInfo==null || sInfo.length==0) {
                dataList.remove(str);
                continue;
            }
            boolean haveAlert=false;
            for(int i=0;i<sInfo.length;i++) {
                String sid=sInfo[i];
                ScheduleBean sbean=allScheduleBean.get(sid);
                if(sbean==null) {
                    continue;
                }
                if("提醒中".equals(sbean.status)) {
                    haveAlert=true;
                    break;
                }
            }
            if(status==9 && !haveAlert) {
                dataList.remove(str);
            } else {
                int length = sInfo.length;
                if (haveAlert) {
                    length = -length;
                }
                dataList.put(str, length);
            }
        }
    }

    /**
     * 删除一条日程安排
     */
    private void deleteSchedule(String _guid) {
        // Removes the id from every day it covers: a day holding only one entry is dropped
        // entirely, and other days get a copy of their array without it.
        String dateStr1=selectedYear + "-" +selectedMonth+"-"+selectedDay;
        ScheduleBean bean=allScheduleBean.get(_guid);
        if(bean==null) {
            return;
        }
        boolean refresh=false;
        ArrayList<String> dayList=bean.getDays();
        for(int i=0;i<dayList.size();i++) {
            String str=(String)dayList.get(i);
            String[] sInfo=scheduleInfoList.get(str);
            // A single-entry day is assumed to hold this id; removing the day makes setAlert below
            // delete its marker.
            if(sInfo==null || sInfo.length==1) {
                refresh=true;
                dataList.remove(str);
                scheduleInfoList.remove(str);
            } else {
                String[] sChild=new String[sInfo.length - 1];
                int length=0;
                for(int j=0;j<sInfo.length;j++) {
                    if(_guid.equals(sInfo[j])) {
                        continue;
                    }
                    sChild[length++] = sInfo[j];
                }
                scheduleInfoList.put(str, sChild);
            }
        }

        // Runs before the bean is removed from allScheduleBean, using the bean's day list to
        // recompute the surviving days' markers.
        setAlert(bean);
        if(refresh) {
            mCal.invalidate();
            if(view_Method==2) {
                mWeek.invalidate();
            }
        }
        allScheduleBean.remove(_guid);
        showDayScheduleInfo(scheduleInfoList.get(dateStr1));
        if(MainPageActivity.mainPage!=null) MainPageActivity.mainPage.setDataDirty(true);
    }

    /**
     * 修改日程安排信息
     */
    private void updateSchedule(String _guid, String _newStatus) {
        // Only codes 8 (cancelled) and 9 (completed) change the status text; markers and the
        // visible list are recomputed in either case.
        ScheduleBean scheduleBean=(ScheduleBean)allScheduleBean.get(_guid);
        if(scheduleBean==null) {
            return;
        }
        if("8".equals(_newStatus)) {
            scheduleBean.status="已取消";
        }else if("9".equals(_newStatus)) {
            scheduleBean.status="已完成";
        }
        setAlert(scheduleBean);

        String dateStr1=selectedYear + "-" +selectedMonth+"-"+selectedDay;
        showDayScheduleInfo(scheduleInfoList.get(dateStr1));
        if(MainPageActivity.mainPage!=null) MainPageActivity.mainPage.setDataDirty(true);
    }

    /**
     * 修改日程安排提醒状态
     */
    private void alterAlertPeriod(String _guid, String _newStatus) {
        ScheduleBean scheduleBean=(ScheduleBean)allScheduleBean.get(_guid);
        if(scheduleBean==null) {
            return;
        }
        // The returned string is stored as the status text unchanged, so alert markers update only
        // if it equals the alerting text.
        scheduleBean.status=_newStatus;
        setAlert(scheduleBean);

        String dateStr1=selectedYear + "-" +selectedMonth+"-"+selectedDay;
        showDayScheduleInfo(scheduleInfoList.get(dateStr1));
        if(MainPageActivity.mainPage!=null) MainPageActivity.mainPage.setDataDirty(true);
    }

    /**
     * 处理从其它页面回归的信息操作
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {

        // 2000 is a new schedule: the returned array is id, title, start, end and flag, and flag
        // "5" marks it as alerting.
        if(resultCode==2000)  {
            Toast.makeText(this, "成功创建日程安排", Toast.LENGTH_SHORT).show();
            String[] strArr=data.getStringArrayExtra("return");
            String guid=(String)strArr[0],title=(String)strArr[1],startDate=(String)strArr[2],endDate=(String)strArr[3];

            ScheduleBean bean=new ScheduleBean();
            bean.guid=guid;
            bean.title=title;
            bean.startDate=startDate;
            bean.endDate=endDate;
            if("5".equals(strArr[4])) {
                bean.status="提醒中";
            }

            try{
                addSchedule(bean);
            } catch(Exception e) {
                Log.e("test1", e.getMessage());
            }
        } else if(resultCode == 2001) { //此处为处理更改状态事宜
            String[] strArr=data.getStringArrayExtra("return");
            String _guid = strArr[0];
            // Braces in the returned id are percent-encoded before the map lookups; ids returned
            // with code 2000 are stored unchanged.
            if(_guid!=null)  _guid=replaceStr(_guid);

            String str = strArr[1];
            if("99".equals(str)) {
                Toast.makeText(this, "成功删除日程安排", Toast.LENGTH_SHORT).show();
                deleteSchedule(_guid);
            }else if("8".equals(str) || "9".equals(str)) {
                updateSchedule(_guid, str);
            }
        } else if(resultCode == 2002) {
            String[] strArr=data.getStringArrayExtra("return");
            String _guid = strArr[0];
            String period = strArr[1];
            if(_guid != null) _guid = replaceStr(_guid);

            alterAlertPeriod(_guid, period);
        }
    }

    //替换字符
    private String replaceStr(String _strValue) {
        if(_strValue==null) return null;
        // replaceAll takes a regular expression, so the braces must be escaped to be matched
        // literally.
        String rtnStr=_strValue.replaceAll("\\{", "%7B");
        rtnStr=rtnStr.replaceAll("\\}", "%7D");
        return rtnStr;
    }

    /**
     * 关闭一些正在处理的线程
     */
    protected void onDestroy() {
        // Stops the animation loop, waking it if it is waiting, and ends the fetch task before the
        // activity goes away.
        if(animationThread!=null) {
            animationThread.endTask();
        }
        if(httpFetch!=null) {
            httpFetch.endTask();
        }
        super.onDestroy();
    }

    /**
     * 如果doResize函数无法处理自动的效果，则自动调用该线程来辅助完成
     */
    protected class AnimationThread extends Thread {
        /**
         * Guarded by the instance monitor only around wait and notify; the loop also polls the
         * outer isEndAnimation flag.
         */
        int status=0; // 0初始，1运行，2等待 3停止
        protected void toRun()  {
            // Waking only a waiting thread; while the thread is running it simply keeps ticking,
            // and doTouchUp has already reset isEndAnimation.
            if(status!=2) {
                return;
            }
            synchronized (this) {
                try{
                    notify();
                } catch (Exception e) { }
                status=1;
            }
        }
        protected void endTask() {
            // A waiting thread is notified so that it leaves wait(), sees status 3 and exits its
            // loop.
            if(status==2) {
                synchronized (this) {
                    try{
                        notify();
                    }catch(Exception e) { }
                }
            }
            status=3;
        }
        public void run()  {
            status=1;
            while(status!=3) {
                // After a limit is reached the thread parks here until toRun or endTask calls
                // notify, instead of posting useless ticks.
                if(isEndAnimation) {
                    synchronized (this) {
                        try{
                            status = 2;
                            this.wait();
                        }catch(Exception e) { }
                    }
                }
                try{
                    Thread.sleep(20);
                } catch(Exception e) {}

                // Each tick is handled on the main looper, where doResize changes layout
                // parameters, about every 20 ms.
                Message msg=handler.obtainMessage();
                msg.what=100;
                handler.sendMessage(msg);
            }
        }
    }

}
