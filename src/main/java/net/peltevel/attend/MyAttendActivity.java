/*
 * Builds a signed-in user's attendance screen in code under one scrolling column: a three-column
 * leave summary, a month switcher, a summary area, a calendar and the selected day's sign-in and
 * sign-out records. Every request goes through the single HttpFetch, whose URL is swapped and
 * resumed for the first load, day clicks, month steps and refreshes. doFetchAction waits until the
 * layout exists, parses the XML and posts it to a main-looper Handler, which passes it to
 * parseXmlData. Views are found again by fixed numeric ids, so the builders in onCreate must run
 * before any show method. actionType acts as a lock: a month step or refresh sets it, and it is
 * cleared by the response's month block (changeMonth) or by an empty response.
 */
package net.peltevel.attend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import net.peltevel.R;
import net.peltevel.attend.view.AttendCalendar;
import net.peltevel.attend.view.AttendCalendar.OnCalendarListener;
import net.peltevel.attend.view.DropMenu;
import net.peltevel.attend.view.HolidayArea;
import net.peltevel.common.SepratorLine;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.main.LoginAction;

/**
 * Implements HttpFetchAction so that doFetchAction can take the responses; the activity passes
 * itself to the HttpFetch constructor in onCreate.
 */
public class MyAttendActivity extends Activity implements HttpFetchAction {
	
	private LinearLayout mainView = null;
	/**
	 * Holds semicolon-separated 'label,value' entries that showYearHolidy reads. It is replaced by
	 * list.get(2)[0] whenever a response carries a third block.
	 */
	private String yearHolidays = null; //局部刷新数据
	/**
	 * Set once in initDefaultValue, with a 1-based month (Calendar.MONTH + 1). refreshCurrentMonth
	 * compares these with the selected date to tell whether today's month is on screen.
	 */
	private int currentYear = -1; //当前年月日
	private int currentMonth = -1; //当前年月日
	private int currentDay = -1; //当前年月日
	/**
	 * A month step changes these only after its response arrives (changeMonth), so while that step
	 * is pending they still describe the month on screen. A day click updates selectedDay at once.
	 */
	private int selectedYear = -1; //选择的年份
	private int selectedMonth = -1; //选择的月份
	private int selectedDay = -1; //选择的日子
	private ScrollView scrollView = null; //整个view的滚动区域
	private HttpFetch httpFetch = null; //httpFeth，此为全局唯一的
	/**
	 * 0 means idle. A pending previous-month step is 1, next-month is 2 and a current-month
	 * refresh is 3. Day clicks, month steps and refreshes are all refused while it is non-zero.
	 */
	private int actionType = 0; //动作类型
	private String url = null; //url的前半段
	private int headerHeight = -1; //top头的高度，用于弹出'+'菜单
	/**
	 * doFetchAction also polls this flag. The end of onCreate, the back button and onDestroy all
	 * set it to true, and any of them lets a waiting fetch callback continue.
	 */
	private boolean isFinishLoad = false; //初始的加载是否已经完成，不完成前，不能进行切换月份等功能
	private DropMenu dropMenu = null; //触发的弹出菜单
	private final OnClickListener dropMenuClickListener = new OnClickListener() { //弹出菜单的监听事件
		@Override
		public void onClick(View v) {
			// The menu is created on the first tap and then reused, so headerHeight is read only
			// at that moment.
			if (dropMenu == null) {
				dropMenu = new DropMenu(MyAttendActivity.this, headerHeight);
			}
			dropMenu.showAddDropMenu();
		}
	};
	/**
	 * createDutyItem sets this to the screen width. showAttendInfo positions its badges and info
	 * block from it, so createDutyItem must have run first.
	 */
	private int itemWidth = -1; //当前单元格的宽度
	/**
	 * Holds the first field of the response's month block. showMonthData splits it on ';' for the
	 * HolidayArea, so parseXmlData assigns it before calling that method.
	 */
	private String monthData = null; //上一次保持下来的monthData的数据
	
	/**
	 * When there is no login id, super.onCreate still runs before the redirect, because Android
	 * requires every Activity to call it.
	 */
	protected void onCreate(android.os.Bundle savedInstanceState) {
		String loginName = LoginAction.getInstance().getLoginId();
		if (loginName == null) { //强制进入登录界面
			super.onCreate(savedInstanceState);
			forceToLogin();
			return;
		}
		// The HttpFetch constructor on the next line reads url, and the view builders below read
		// the selected date.
		initDefaultValue(); //初始化默认值，这个必须放在前面
		httpFetch = new HttpFetch(url, this, 1);
		httpFetch.setNotUserHandler(true);
		httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		httpFetch.setTitle("我的考勤"); //设定此异步处理的标题
		// The fetch starts before any view exists. doFetchAction blocks until isFinishLoad is set
		// at the end of this method, so no response reaches a layout that is not built yet.
		httpFetch.startTask();
		
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int width = getBaseContext().getResources().getDisplayMetrics().widthPixels;
		int height = getBaseContext().getResources().getDisplayMetrics().heightPixels;
		
		// Three equal columns, each text box 70% of a column. With width 1080, 1080 / 3 = 360, 360
		// * 0.7 = 252, so textWidth is 252.
		int textWidth = (int) Math.floor(width / 3 * 0.7);
		// Centres a text box in the first column: 1080 / 6 = 180, 180 - 126 = 54. Later columns
		// add width / 3, which puts the boxes at 54, 414 and 774.
		int itemLeft = width / 6 - (int) Math.floor(textWidth  / 2);
		
		// 最外层的一个人linearLayout
		LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        setContentView(ll);


         
        // top部分
 		TopNavigator topNav = TopNavigator.getTopNavigator(this);
 		topNav.setTitle("我的考勤");
 		headerHeight = topNav.getHeight(); //获取top的高度
 		
		
        //添加一个‘+’
		TextView addBtn = new TextView(MyAttendActivity.this);
    	addBtn.setPadding(0, getDip2Px(-3), 0, 0);
		addBtn.setTextColor(Color.parseColor("#FFFFFF"));  
		addBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);  
		addBtn.setText("+");  
		addBtn.setGravity(Gravity.CENTER);  	
		addBtn.setOnClickListener(dropMenuClickListener);
		topNav.setRightView(addBtn);

		
		
        ll.addView(topNav.getView());
        
        topNav.setBackOnClickListener(backClick);  //返回键点击事件
        
        
        //最外层的scrollView
        scrollView = new ScrollView(this);
        scrollView.setVerticalScrollBarEnabled(false);
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        scrollView.setLayoutParams(lparam);
        ll.addView(scrollView);
        
        
        LinearLayout data = new LinearLayout(this);
        data.setBackgroundColor(Color.WHITE);
        data.setOrientation(LinearLayout.VERTICAL);
        data.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        mainView = data;
        scrollView.addView(data);
        
        //头部外的索引图
        FrameLayout flBg = new FrameLayout(this); //第一个背景图片的大布局
        flBg.setBackgroundColor(Color.WHITE); //设置背景颜色为白色
 		// The header block is exactly as tall as one text box is wide, so the whole summary scales
 		// with the screen width.
 		LinearLayout.LayoutParams head = new LinearLayout.LayoutParams(width, textWidth);
 		flBg.setLayoutParams(head);
        data.addView(flBg);

        
        
        //添加‘单位’提示
        TextView bgTextFirst = new TextView(this);
        FrameLayout.LayoutParams paramsFirst = new FrameLayout.LayoutParams(getDip2Px(70), getDip2Px(20));
        paramsFirst.leftMargin = width - getDip2Px(70);
        paramsFirst.topMargin = getDip2Px(2);
        bgTextFirst.setLayoutParams(paramsFirst);
        bgTextFirst.setTextColor(Color.parseColor("#CCCCCC"));
        bgTextFirst.setGravity(Gravity.CENTER);
        bgTextFirst.setText("单位(小时)");
        bgTextFirst.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        flBg.addView(bgTextFirst); 
                
        int headWidth = getDip2Px(20);
        
        yearHolidays = "历年年假,0.0/0.0;本年年假,0.0/0.0;调休,0.0/0.0"; //默认值
        // Creates the three summary columns. Ids 3100+i hold the blue top line and ids 3200+i hold
        // the grey line below it. showYearHolidy finds them only through these ids.
        for(int i = 0; i < 3; i++) {
           TextView headValue = new TextView(this);
           headValue.setId(3100 + i);
	       FrameLayout.LayoutParams hvParams = new FrameLayout.LayoutParams(textWidth, headWidth);
	       hvParams.leftMargin = itemLeft + width / 3 * i; 
	       // The top line sits a quarter of the block down and the lower line two thirds down.
	       // With textWidth 252 that gives 63 px and 168 px.
	       hvParams.topMargin = textWidth / 4;
	       headValue.setLayoutParams(hvParams);
	       headValue.setBackgroundColor(Color.WHITE);
	       headValue.setTextColor(Color.parseColor("#3687FD"));
	       headValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	       headValue.setGravity(Gravity.CENTER);
	       flBg.addView(headValue); 
	        
	       TextView headText = new TextView(this);
	       headText.setId(3200 + i);
	       FrameLayout.LayoutParams htParams = new FrameLayout.LayoutParams(textWidth, headWidth);
	       htParams.leftMargin = hvParams.leftMargin;
	       htParams.topMargin = textWidth * 2 / 3 - 0;
	       headText.setLayoutParams(htParams);
	       headText.setBackgroundColor(Color.WHITE);
	       headText.setTextColor(Color.parseColor("#a0a0a0"));
	       headText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
	       headText.setGravity(Gravity.CENTER);
	       flBg.addView(headText); 
        }
        // Must run after the loop because it looks the views up by id. Until a response arrives,
        // it shows the default entries set just above.
        showYearHolidy();
              
        
        //增加一个分隔块
        int ewValue = 10; //分割块的高度
        int seperatorTop = getDip2Px(12) - 0;
        int seperatorFillColor = Color.parseColor("#F5F5F5"); //填充颜色
        int seperatorBorderColor = Color.parseColor("#E3E3E3"); //边框颜色
        SepratorLine sepline = new SepratorLine(MyAttendActivity.this);
        sepline.setBackgroundColor(seperatorFillColor);
        sepline.setBorderColor(seperatorBorderColor);
        LinearLayout.LayoutParams sepModule = new LinearLayout.LayoutParams(width, getDip2Px(ewValue));
        sepModule.topMargin = seperatorTop; 
        sepline.setLayoutParams(sepModule);
 		data.addView(sepline); 
        
 		
 		//创建Month标题
 		int monthTop = getDip2Px(15) - 0;
 		// createMonthTitle adds its row to mainView directly, so this row's position in the column
 		// depends on this call coming after the separator.
 		createMonthTitle(monthTop, width);
 			 		
 		
 		//添加‘单位’提示
 		int hintHeight = 20;
 		int separatorBlockHeight = 0;
        TextView bgTextSecond = new TextView(this);
        LinearLayout.LayoutParams paramsSecond = new LinearLayout.LayoutParams(getDip2Px(120), getDip2Px(hintHeight));
        paramsSecond.leftMargin = width - getDip2Px(120);
        paramsSecond.topMargin = separatorBlockHeight;
        bgTextSecond.setLayoutParams(paramsSecond);
        bgTextSecond.setTextColor(Color.parseColor("#CCCCCC"));
        bgTextSecond.setGravity(Gravity.CENTER);
        bgTextSecond.setText("单位(分钟/次数  小时)");
        bgTextSecond.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        data.addView(bgTextSecond); 
        
        //增加显示节假日的数据
        int margin = 8;
        int rightMargin = getDip2Px(margin * 2);
        
        // Id 4301 is the container that showException later adds its error line to, on top of the
        // HolidayArea inside it.
        FrameLayout flHoliday = new FrameLayout(this);
        flHoliday.setId(4301);
        LinearLayout.LayoutParams holidayLayoutParams = new LinearLayout.LayoutParams(width - rightMargin, LayoutParams.WRAP_CONTENT);
        holidayLayoutParams.topMargin = 0;
        holidayLayoutParams.leftMargin = getDip2Px(margin);
        flHoliday.setLayoutParams(holidayLayoutParams);
 		data.addView(flHoliday);    
        
        
 		HolidayArea holidayArea = new HolidayArea(this);
 		holidayArea.setId(4300);
 		// Starts at 100dp. showMonthData switches the area between 100dp and 150dp depending on
 		// how many summary items arrive.
 		FrameLayout.LayoutParams holidayAreaParams = new FrameLayout.LayoutParams(width - rightMargin, getDip2Px(100));
 		holidayArea.setLayoutParams(holidayAreaParams);
        holidayArea.setBackground(UITools.createShape(getDip2Px(8), "#FFFFFF", "#E0E0E0", getDip2Px(0.5F)));
 		flHoliday.addView(holidayArea);  
        
        
        //先留一小部分的空区域
        int totalheight = getDip2Px(20) - 0;
        
        //添加日历
        AttendCalendar calendarView = new AttendCalendar(this);
        calendarView.setId(4001);
        // Marks the initial day before any data is loaded. changeMonth repeats this call after
        // each month switch.
        calendarView.setSelectedMonth(true, selectedDay); //默认设置选中日期
 		LinearLayout.LayoutParams headCalendar = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
 		headCalendar.topMargin = totalheight;
 		calendarView.setLayoutParams(headCalendar);
        calendarView.setBackgroundColor(Color.WHITE);
 		data.addView(calendarView);
 		calendarView.setOnCalendarListener(onCalendarListener);
        
 		
 		//考勤行 
 		createDutyItem(totalheight, width);
 		
 		//初始加载完成
 		isFinishLoad = true;
        
	}; 
	
	
	/**
	 * -1 means no click is recorded. onRequestPermissionsResult resets it to -1 after each
	 * location result.
	 */
	private long permitClickTime = -1L;
	
	/** 点击定位权限的点击申请 **/
	public void locationPermitClick() {
		// Stamps the current time so that onRequestPermissionsResult can tell whether a denial
		// came within one second of this call.
		this.permitClickTime = System.currentTimeMillis();
	}
	
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == UITools.REQUEST_LOCATION) {
			// Only the first permission in the result is checked.
			if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_DENIED) { //被禁用的情况有进行跳转
					// The settings dialog appears only if the denial arrives less than 1000 ms
					// after locationPermitClick. Without a recorded click the difference is the
					// whole current time, so nothing is shown.
					if (System.currentTimeMillis() - this.permitClickTime < 1000) {
						this.showLocSettingConfirm();
					}
			}
			// The reset stops a later, unrelated result from being matched to an old click.
			this.permitClickTime = -1L;
		}
	}
	
	 /** 权限申请被禁用时，提示开启设置 **/
	private void showLocSettingConfirm(){
		  // The dialog cannot be cancelled, so the user must choose a button. The positive button
		  // opens the system location-source settings, and the negative one only closes the
		  // dialog.
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		  builder.setTitle("APP定位权限被禁用，请前往开启设置");  
		  builder.setCancelable(false);
		  builder.setPositiveButton("去设置",  
		            new DialogInterface.OnClickListener() {  
		                public void onClick(DialogInterface dialog, int which) {  
		                	Intent intent = new Intent();  
		                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
		                    MyAttendActivity.this.startActivity(intent);  
		                }  
		            });  
		  builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
		       public void onClick(DialogInterface dialog, int which) {  
		       }  
		  });  
		  builder.create().show();  
	}
	
	
	
	
	/** 点击'返回'键的监听事件 **/	
	private OnClickListener backClick = new OnClickListener() {
		public void onClick(View v) {
			// Setting the flag lets a doFetchAction call still polling for the layout leave its
			// wait. The fetch task is then ended before the activity finishes.
			if (isFinishLoad == false) {
				isFinishLoad = true;
			}
			if (httpFetch != null) {
				httpFetch.endTask();
			}
			MyAttendActivity.this.finish();
		}
	};
	
	/**
	 * A day click sets this, and parseXmlData clears it after scrolling to the bottom so the new
	 * records come into view.
	 */
	private boolean isDayClick = false; //是否日期点击
	
	/** 日历点击事件 **/
	private OnCalendarListener onCalendarListener = new OnCalendarListener() {
		
		/** 日期点击 **/
		public void onDayClick(int year, int month, int day) {
			// Clicking the day already selected is ignored. Clicks are also refused while
			// actionType is non-zero, that is while a month step or refresh awaits its response.
			if (selectedDay == day || actionType != 0) { //点击同一天不刷新
				return;
			}
			//设置日期+日考勤的文字
			TextView dayTV = (TextView) mainView.findViewById(3001); 
			// The day label changes at once, before the server answers. The records are cleared so
			// that old times are not shown under the new day.
			dayTV.setText(day + "");
			selectedDay = day;
			isDayClick = true;
			showDutyAndSign(null, null); //先清空打卡数据
			//刷新页面
			int y = selectedYear;
			int m = selectedMonth;
			// Uses n=1 with the selected year and month and the new day. actionType stays 0, so
			// changeMonth on the reply leaves the month as it is.
			String u = url + "&n=1&y=" + y + "&m=" + m + "&d=" + day; 
			httpFetch.changeFetchUrl(u);
			httpFetch.doResume(); 
		}
	};
	
	
	/**
	 * The target activity is looked up by class name. NEW_TASK together with CLEAR_TASK clears the
	 * back stack, so Back cannot come back here. Any exception while resolving or starting it is
	 * swallowed.
	 */
	private void forceToLogin() {
		try {
			//强制回退到登录界面
			Intent newIntent = new Intent(this, Class.forName("net.peltevel.activity.StartActivity"));
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(newIntent);
			overridePendingTransition( 0, 0); //消除新打开activity的时间闪动
			finish();
		} catch (Exception e) {
		}
	}
	
	/**
	 * url is only the base of the request. Every request appends n, y, m and d to it. Month values
	 * are 1-based throughout the activity.
	 */
	private void initDefaultValue() {
		this.url = "fetch/loaddata.jsp?idx=50.x";
		Calendar calendar = Calendar.getInstance(); 
		this.currentYear = calendar.get(Calendar.YEAR);
		this.currentMonth = calendar.get(Calendar.MONTH) + 1;
		this.currentDay = calendar.get(Calendar.DATE);
		this.selectedYear = this.currentYear; //选择的年份
		this.selectedMonth = this.currentMonth; //选择的月份
		this.selectedDay = this.currentDay; //选择的日子
	}

	/**
	 * Zero-pads the month for the calendar. Year Y with month 3 gives Y年03月, while the visible
	 * month title uses no padding.
	 */
	private String getSelectedMonthStr() {
		String str = selectedYear + "年";
		if (selectedMonth < 10) {
			str += "0";
		}
		str += selectedMonth + "月";
		return str;
	}
	
	/** 创建月记录行 **/
	private void createMonthTitle(int top, int width) {
		//创建中央展示月份的行
		int h = 40; 
		FrameLayout monthItem = new FrameLayout(this); 
		monthItem.setBackgroundColor(Color.WHITE);
		LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(width, getDip2Px(h));
		lParam.topMargin = top;	
		monthItem.setLayoutParams(lParam);
		mainView.addView(monthItem); //加入此月份行
		// 向左的箭头
		int p = 11;  //padding值
		int padding = 13; 
		ImageView leftArrow = new ImageView(this);
		// The top padding is 13 and the other sides are 11, which moves the arrow icon 2dp lower
		// so it lines up with the title text.
		leftArrow.setPadding(getDip2Px(p), getDip2Px(padding), getDip2Px(p), getDip2Px(p)); 
		leftArrow.setImageResource(R.drawable.leftarrow);
		leftArrow.setScaleType(ScaleType.FIT_CENTER);
		FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(getDip2Px(h), getDip2Px(h)); 
		leftParams.leftMargin = width / 2 -  getDip2Px(110);
		leftArrow.setLayoutParams(leftParams);  
		monthItem.addView(leftArrow);
		leftArrow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				previousMonth();
			}
		});
		// 向右的箭头
		ImageView rightArrow = new ImageView(this); 
		rightArrow.setPadding(getDip2Px(p), getDip2Px(padding), getDip2Px(p), getDip2Px(p));
		rightArrow.setImageResource(R.drawable.rightarrow);
		rightArrow.setScaleType(ScaleType.FIT_CENTER);
		FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(getDip2Px(h), getDip2Px(h)); 
		rightParams.leftMargin = width / 2  +  getDip2Px(70);
		rightArrow.setLayoutParams(rightParams);  
		monthItem.addView(rightArrow);  
		rightArrow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				nextMonth();
			}
		});
		 
		// 最中间的标题
		TextView monthText = new TextView(this); 
		monthText.setId(4000);
		FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(getDip2Px(120), getDip2Px(h)); 
		textParams.leftMargin = width / 2 - getDip2Px(60);
		monthText.setLayoutParams(textParams);  
		monthText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
		monthText.getPaint().setFakeBoldText(true); //加粗
		monthText.setGravity(Gravity.CENTER);  
		monthItem.addView(monthText);  
		monthText.setText(selectedYear + "年" + selectedMonth + "月"); //默认设置当前时间
	}
	

	
	/** 创建日考勤 **/
	private void createDutyItem(int top, int w) {
		// 包裹住一层布局
		int fontColor = 0xff202020; //字体颜色		
		int height = 20; //单个的高度
		int maxHeight = 50; //两行打卡记录的间距
		int maxHeightExt = 10;
		FrameLayout rf = new FrameLayout(this);
		rf.setId(3000);
		rf.setBackgroundColor(Color.WHITE);
		itemWidth = w;
		LinearLayout.LayoutParams currentParam = new LinearLayout.LayoutParams(itemWidth, LayoutParams.WRAP_CONTENT);
		currentParam.topMargin = top;
		// 10 * 3 = 30dp of empty space below the block, so it does not touch the end of the scroll
		// view.
		currentParam.bottomMargin = getDip2Px(maxHeightExt * 3); 
		rf.setLayoutParams(currentParam);
		mainView.addView(rf); 
		
		//增加当前日期:x 
		TextView bgText = new TextView(this);
		bgText.setId(3001);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDip2Px(height), getDip2Px(height));
        // The integer arithmetic gives 10 * 3 / 5 = 6dp for the day number and 10 * 12 / 5 = 24dp
        // for the title beside it.
        params.leftMargin = getDip2Px(maxHeightExt * 3 / 5);
        bgText.setLayoutParams(params);
        bgText.setGravity(Gravity.CENTER);  
        bgText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        bgText.setText(selectedDay + "");  //默认显示选中的日子
        bgText.setTextColor(fontColor);
        rf.addView(bgText);
        
		//创建内容部分 head
		TextView titleMsg = new TextView(this);
		titleMsg.setId(3002);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(getDip2Px(300), getDip2Px(height));
        params1.leftMargin = getDip2Px(maxHeightExt * 12 / 5);
        titleMsg.setLayoutParams(params1);
        titleMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleMsg.setTextColor(fontColor);
        rf.addView(titleMsg); 
        titleMsg.setText("日考勤(普通班 )"); //默认数据
		
        
        int width = getDip2Px(4);
        //上班、下班签到时间
        for(int i = 0 ; i < 2; i++) {
            TextView d = new TextView(this);
            d.setId(3401 + i * 3);
            // The dot stays invisible until showDutyAndSign has a record to show for its row.
            d.setVisibility(View.INVISIBLE); //不可见即可
            FrameLayout.LayoutParams dParams = new FrameLayout.LayoutParams(width, width);
            dParams.leftMargin = getDip2Px(10);
            // 20 / 5 * 8 = 32dp for the first dot, and each later row is 50dp lower. The label
            // sits at 24dp and the times at 20 / 10 * 23 = 46dp, each with the same 50dp step per
            // row.
            dParams.topMargin = getDip2Px(height / 5 * 8 ) + getDip2Px(maxHeight) * i;
            d.setLayoutParams(dParams);
            d.setBackground(UITools.createShape(width / 2, "#909090"));
            rf.addView(d); 
            
            //增加‘上班签到时间’
	        TextView userInfo = new TextView(this);
	        userInfo.setId(3402 + i * 3);
	        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(getDip2Px(120), getDip2Px(height));
	        params2.leftMargin = getDip2Px(height / 10 * 9);
	        params2.topMargin = getDip2Px(maxHeightExt * 12 / 5 )  + getDip2Px(maxHeight) * i;
	        userInfo.setLayoutParams(params2);
	        userInfo.setBackgroundColor(Color.WHITE);
	        userInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
	        userInfo.setTextColor(Color.parseColor("#909090"));
	        rf.addView(userInfo); 
	        
	        //时间--:--
	        TextView runTime = new TextView(this);
	        runTime.setId(3403  + i * 3);
	        FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(itemWidth - getDip2Px(32), getDip2Px(height));
	        params3.leftMargin = getDip2Px(height / 10 * 9);
	        params3.topMargin = getDip2Px(height / 10 * 23 ) + getDip2Px(maxHeight) * i;
	        runTime.setLayoutParams(params3);
	        runTime.setBackgroundColor(Color.WHITE);
	        runTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
	        runTime.setTextColor(Color.BLACK);
	        rf.addView(runTime);   
        }
	}
	
	/** 显示日考勤的title **/
	private void showDutyInfo(String title, String timeInterval ) {
		TextView titleMsg = (TextView) mainView.findViewById(3002);
        FrameLayout dutyInfo = (FrameLayout) mainView.findViewById(3000);
        if ("NONE".equals(title)) {
        	dutyInfo.setVisibility(View.INVISIBLE);
        } else {
        	dutyInfo.setVisibility(View.VISIBLE);
        }
        
		String dutyInfoText = "日考勤(" + title + "  " + timeInterval + ")";
		int style = 2;
		int index = dutyInfoText.indexOf(" ");
		SpannableString spanText = new SpannableString(dutyInfoText);   
		ForegroundColorSpan  span = new ForegroundColorSpan(Color.parseColor("#909090"));   
		// The grey span starts two characters after the first space and stops before the closing
		// parenthesis. For title T and interval 09:00-18:00, the text is 日考勤(T  09:00-18:00) and
		// only the time range turns grey.
		spanText.setSpan(span, index + style, dutyInfoText.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);  
		titleMsg.setText(spanText);
	} 
	
	/** 显示历年假期 **/
	private void showYearHolidy() {
		  //增加头部的数据(添加逻辑) 
		String[] holiday = yearHolidays.split(";");  //休假数据
        for(int i = 0; i < 3; i++) {
	       String text = "";
	       String value = "";
	       if (holiday.length > i) {
	    	   String listValue = holiday[i];
	           int index = listValue.indexOf(",");
		       text = listValue.substring(index + 1); 
		       value = listValue.substring(0, index);
	       } 
	       
	       TextView t1 = (TextView)mainView.findViewById(3100 + i);
	       TextView t2 = (TextView)mainView.findViewById(3200 + i);
	       if (t1 != null) t1.setText(text);
	       if (t2 != null) t2.setText(value);
        }
	} 
	
	/** 显示考勤打卡记录 **/
	private void showDutyAndSign(String singInItem, String singOutItem) {
		TextView aSignIn = (TextView) mainView.findViewById(3401);
		TextView aRunTime = (TextView) mainView.findViewById(3402);
		TextView aSignHint = (TextView) mainView.findViewById(3403);
		
		int listIndex = -1;
		// A null record and the literal 无 both count as no record.
		if (singInItem != null && !"无".equals(singInItem)) {
			listIndex = singInItem.indexOf(";"); //第一个‘;’的位置
		} else {
			singInItem = null;
		}
		
		if (listIndex != -1) {
			aRunTime.setText(singInItem.substring(0, listIndex));
			String runTimeList = singInItem.substring(listIndex + 1); //截去上面的名称
			int wIndex = runTimeList.indexOf(";");
			String[] word = null;
			if (wIndex != -1) {
				word = runTimeList.substring(wIndex + 1).split(","); //词语处理的集合
				runTimeList = runTimeList.substring(0, wIndex);
			}
			
			// Each comma becomes two spaces, so every five-character hh:mm time starts 7
			// characters after the previous one. The red spans below rely on that spacing.
			runTimeList = runTimeList.replaceAll("\\,", "  "); 
			aSignIn.setVisibility(View.VISIBLE); //可见
			SpannableString spanText = new SpannableString(runTimeList);  
			ForegroundColorSpan  span = new ForegroundColorSpan(Color.BLACK); 
			spanText.setSpan(span, 0 , runTimeList.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); 
			aSignHint.setText(spanText);
			
			if (word != null) { //词语非空，进行处理
				int ds = 7;
				for(int i = 0; i < word.length; i++) {
					int len = 5;
					// Index k covers characters k*7 to k*7+5. In 08:59  12:01, index 1 colours 7
					// to 12, which is the second time. An index that would run past the end is
					// skipped.
					int step = Integer.parseInt(word[i]) * ds;
					if (step + len <= runTimeList.length()) {
						span = new ForegroundColorSpan(Color.parseColor("#F00000"));  
						spanText.setSpan(span, step, step + len, Spannable.SPAN_INCLUSIVE_INCLUSIVE); 
					}
					
				}
				aSignHint.setText(spanText);
			}
		} else {
			aSignHint.setText(""); 
			if (singInItem == null) {
				aRunTime.setText("");
			}
			aSignIn.setVisibility(View.INVISIBLE);
		}
		
		int listIndexOut = -1;
		TextView bRun = (TextView) mainView.findViewById(3404);
		TextView bRunTime = (TextView) mainView.findViewById(3405);
		TextView bRunHint = (TextView) mainView.findViewById(3406);
		// Same parsing as for sign-in. The difference is that here the dot, label and times views
		// all change visibility, not just the dot.
		if (singOutItem != null && !"无".equals(singOutItem)) {
			listIndexOut = singOutItem.indexOf(";"); //第一个‘;’的位置
		} else {
			singOutItem = null;
		}
		if (listIndexOut != -1) {
			bRun.setVisibility(View.VISIBLE);
			bRunTime.setVisibility(View.VISIBLE);
			bRunHint.setVisibility(View.VISIBLE);
			bRunTime.setText(singOutItem.substring(0, listIndexOut));
			singOutItem = singOutItem.substring(listIndexOut + 1); // 截去'上午'后下班时间
			
			int wIndex = singOutItem.indexOf(";");
			String[] word = null;
			if (wIndex != -1) {
				word = singOutItem.substring(wIndex + 1).split(","); //词语处理的集合
				singOutItem = singOutItem.substring(0, wIndex);
			} 
			
			singOutItem = singOutItem.replaceAll("\\,", "  "); 
			SpannableString spanText1 = new SpannableString(singOutItem);   
			ForegroundColorSpan span = new ForegroundColorSpan(Color.BLACK);   
			spanText1.setSpan(span, 0 , singOutItem.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); 
			bRunHint.setText(spanText1);
			
			if (word != null) { //词语非空，进行处理
				int ds = 7;
				for(int i = 0; i < word.length; i++) {
					int len = 5;
					int step = Integer.parseInt(word[i]) * ds;
					if (step + len <= singOutItem.length()) {
						span = new ForegroundColorSpan(Color.parseColor("#F00000"));  
						spanText1.setSpan(span, step, step + len, Spannable.SPAN_INCLUSIVE_INCLUSIVE); 
					}
					
				}
				bRunHint.setText(spanText1);
			}
		} else if (singOutItem != null) {
			bRunTime.setText("");
			bRunHint.setText("");
			bRun.setVisibility(View.INVISIBLE);
		} else {
			bRun.setVisibility(View.INVISIBLE);
			bRunTime.setVisibility(View.INVISIBLE);
			bRunHint.setVisibility(View.INVISIBLE);
		}
	
	}
	
	/** 显示本月的考勤与异常阐述 **/
	private void showMonthData(String info) {
		String[] monthDataItem = null;
		if (monthData != null) {
			monthDataItem = monthData.split(";");
		}
		
		HolidayArea holiday = (HolidayArea) mainView.findViewById(4300);
		holiday.setDataItems(monthDataItem);
		
		boolean isBig = false; 
		// More than six summary items raise the area from 100dp to 150dp. Six or fewer, or none at
		// all, keep it at 100dp.
		if (monthDataItem != null && monthDataItem.length > 6) {
			//更改节假日区域的大小
			isBig = true;
		} 
		ViewGroup.LayoutParams holidayAreaParams = holiday.getLayoutParams();
		if (isBig) {
			holidayAreaParams.height = getDip2Px(150);
		} else {
			holidayAreaParams.height = getDip2Px(100);
		}
		holiday.setLayoutParams(holidayAreaParams);
		
		
		AttendCalendar calendarView = (AttendCalendar) mainView.findViewById(4001);
		// The old marks are cleared first so the previous month's entries do not stay in the grid.
		calendarView.clearData();
		
		String[] objItems = info.split(";");
		for(int i = 0; i < objItems.length; i++) {
			String item = objItems[i];
			int index = item.indexOf(",");
			// A piece without a comma is skipped. Otherwise the part before the comma is parsed as
			// the day number.
			if (index != -1) {
				int day = Integer.parseInt(item.substring(0, index));
				String todo = item.substring(index + 1);
				calendarView.addData(day, todo);			
			}
		}
		calendarView.invalidate();
		holiday.invalidate();
	}
	
	/**
	 * 展示考勤信息
	 * @param duty 考勤配置信息
	 * @param other 其它信息
	 * @param lastItemHeight 最后一个文本框的行数
	 */
	private void showAttendInfo(String duty, String other, int lastItemHeight) {
		
		String mark1 = null;
		String mark2 = null;
		
		FrameLayout dutyInfo = (FrameLayout) mainView.findViewById(3000);
		TextView dark1 = (TextView) dutyInfo.findViewById(3501);
		TextView dark2 = (TextView) dutyInfo.findViewById(3502);
		TextView otherInfo = (TextView) dutyInfo.findViewById(3503);
		
		// duty is split at its first comma. 'A,B' gives both badges, ',B' gives only the second,
		// and 'A' gives only the first.
		if (duty != null) { // 添加角标
			int index = duty.indexOf(",");
			if (index != -1) {
				mark2 = duty.substring(index + 1); 
				if (index > 0) {
					mark1 = duty.substring(0, index); 
				}
			} else {
				if (duty.length() > 0) {
					mark1 = duty;
				}
			}
		}
		
		if (mark1 != null) { 
			if (dark1 == null) {
				dark1 = new TextView(this);
				dark1.setId(3501);
				dark1.setGravity(Gravity.CENTER);
		        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDip2Px(60), getDip2Px(20));
		        // Both badges are right-aligned 70dp in from the block's edge, with the first at
		        // 40dp from the top and the second at 90dp.
		        params.leftMargin = itemWidth - getDip2Px(70);
		        params.topMargin = getDip2Px(40);
		        dark1.setLayoutParams(params);
			    dark1.setTextColor(Color.parseColor("#D00000"));
			    dark1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
			    dark1.setBackground(UITools.createShape(getDip2Px(5), "#FFFFFF", "#D00000", getDip2Px(0.5F))); 
			    dutyInfo.addView(dark1);
			} else {
				dark1.setVisibility(View.VISIBLE);
			}
			dark1.setText(mark1);
		} else {
			if (dark1 != null) {
				dark1.setVisibility(View.INVISIBLE);
			}
		}
		
		if (mark2 != null) {
			if (dark2 == null) {
				dark2 = new TextView(this);
				dark2.setId(3502);
				dark2.setGravity(Gravity.CENTER);
		        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDip2Px(60), getDip2Px(20));
		        params.leftMargin = itemWidth - getDip2Px(70);
		        params.topMargin = getDip2Px(90);
		        dark2.setLayoutParams(params);
		        dark2.setTextColor(Color.parseColor("#D00000"));
		        dark2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
		        dark2.setBackground(UITools.createShape(getDip2Px(5), "#FFFFFF", "#D00000", getDip2Px(0.5F))); 
		        dutyInfo.addView(dark2);
			} else {
				dark2.setVisibility(View.VISIBLE);
			}
			dark2.setText(mark2);
		} else {
			if (dark2 != null) dark2.setVisibility(View.INVISIBLE);
		}
		
		if (other != null) {
			if (otherInfo == null) {
				otherInfo = new TextView(this);
				otherInfo.setId(3503);
		        // Each line gets 24dp of height. The height is recomputed on reuse because the
		        // number of lines changes between responses.
		        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemWidth - getDip2Px(12), getDip2Px(24) * lastItemHeight);
		        params.leftMargin = getDip2Px(10);
		        params.topMargin = getDip2Px(120);
		        otherInfo.setLayoutParams(params);
		        otherInfo.setBackgroundColor(Color.WHITE);
		        otherInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		        otherInfo.setTextColor(Color.parseColor("#202020"));
		        otherInfo.setLineSpacing(0, 1.3F);   
		        dutyInfo.addView(otherInfo);
			} else {
				otherInfo.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams params = otherInfo.getLayoutParams();
				params.height = getDip2Px(24) * lastItemHeight;
				otherInfo.setLayoutParams(params);
			}
			
			// Each semicolon starts a new line. For a;b parseXmlData passes lastItemHeight 2, so
			// two lines are shown.
			if (other.indexOf(";") != -1) {
				other = other.replaceAll("\\;", "\n"); 
			} 
			otherInfo.setText(other);
			otherInfo.setLines(lastItemHeight);
		} else {
			// GONE, unlike the badges' INVISIBLE, also drops the view from layout measurement, so
			// the block can shrink.
			if (otherInfo != null) otherInfo.setVisibility(View.GONE); //隐藏控件
		}

	}
	
	
	/**
	 * The error line (id 3444) is created once, 5dp from the top inside container 4301, and
	 * overlays the top of the HolidayArea. Later calls only show it again.
	 */
	protected void showException() {
		TextView data = (TextView)mainView.findViewById(3444);
		if (data != null) {
			data.setVisibility(View.VISIBLE);
			return;
		}
		FrameLayout rf = (FrameLayout)mainView.findViewById(4301);
		TextView errorInfo = new TextView(this);
		FrameLayout.LayoutParams pad = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getDip2Px(18));
		pad.topMargin = getDip2Px(5);
		errorInfo.setLayoutParams(pad);
		errorInfo.setId(3444);  
		errorInfo.setGravity(Gravity.CENTER); 
        errorInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		errorInfo.setBackgroundColor(Color.WHITE);
		errorInfo.setTextColor(Color.RED);
		errorInfo.setText("数据加载异常，系统自动尝试重新加载");
		rf.addView(errorInfo);
	}
	
	/**
	 * parseXmlData calls this first, so any response that reaches it, even an empty one, removes
	 * the error line.
	 */
	private void hideException() {
		TextView data = (TextView)mainView.findViewById(3444);
		if (data != null) {
			data.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 切换上一月
	 */
	private void previousMonth() {
		if (this.actionType != 0) return;
		this.actionType = 1;//上一个
		int y = this.selectedYear;
		int m = this.selectedMonth;
		int d = this.selectedDay;
		String u;
		m--;
		if (m == 0) {
			y--;
			u = url + "&n=3&y=" + y + "&m=" + 12 + "&d=" + d; 
		} else {
			u = url + "&n=2&y=" + y + "&m=" + m + "&d=" + d; 
		}
		
		httpFetch.changeFetchUrl(u);
		httpFetch.doResume(); 
	}
	
	/**
	 * 切换下一月
	 */
	private void nextMonth() {
		if (this.actionType != 0) return;
		this.actionType = 2; //下一个
		int y = this.selectedYear;
		int m = this.selectedMonth;
		int d = this.selectedDay;
		String u;
		m++;
		if (m == 13) {
			y++;
			u = url + "&n=3&y=" + y + "&m=" + 1 + "&d=" + d; 
		} else {
			u = url + "&n=2&y=" + y + "&m=" + m + "&d=" + d; 
		}
		
		
		httpFetch.changeFetchUrl(u);
		httpFetch.doResume(); 
	}
	
	/**
	 * Does nothing unless today's month is the one shown. actionType 3 makes changeMonth reload
	 * the same month without stepping it.
	 */
	private void refreshCurrentMonth() { //刷新当前月的考勤数据
		if (this.actionType != 0) return;
		if (currentYear == selectedYear && currentMonth == selectedMonth) {
			this.actionType = 3;
			int y = this.selectedYear;
			int m = this.selectedMonth;
			int d = this.selectedDay;
			String u = url + "&n=2&y=" + y + "&m=" + m + "&d=" + d;
			
			httpFetch.changeFetchUrl(u);
			httpFetch.doResume(); 
		}
	}
	
	/** 改变月份 **/
	private void changeMonth() {
		if (this.actionType == 1) {
			selectedMonth--;
			if (selectedMonth == 0) {
				selectedMonth = 12;
				selectedYear--;
			}
		} else if (this.actionType == 2) {
			selectedMonth++;
			if (selectedMonth == 13) {
				selectedMonth = 1;
				selectedYear++;
			}
		}  
		this.actionType = 0;
		
		TextView monthText =(TextView) mainView.findViewById(4000);
		monthText.setText(selectedYear + "年" + selectedMonth + "月");
		
		String monthStr = getSelectedMonthStr();
		AttendCalendar calendarView = (AttendCalendar)mainView.findViewById(4001);
		calendarView.initMonthData(monthStr);
		// The grid was rebuilt, so the selected day is marked again. The same day number is kept
		// across months.
		calendarView.setSelectedMonth(true, selectedDay);
	}
	
	
	/**
	 * Fetch callback. A result above zero reports a failed request and posts message 99. Otherwise
	 * the XML is parsed and posted as message 100. A parse error leaves the list null, and
	 * parseXmlData then only hides the error line and releases the month lock.
	 */
	public void doFetchAction(int requestId, int result, String data) {
		// Polls every 100 ms on the calling thread until the layout is built. The back button or
		// onDestroy can also end the wait.
		while(isFinishLoad == false) { //必须为true才能解除此循环
			try {
				Thread.sleep(100);
			} catch(Exception e) { 
				e.printStackTrace();
			}
		}
		
		Message msg = handler.obtainMessage(); 
		if (result > 0) { //发生异常，直接返回提示
			msg.what = 99;
			handler.sendMessage(msg);
			return;
		}
		
		ArrayList<String[]> list = null;
		try {
			list = XmlParser.readXmlData(data);
		} catch(Exception e) {
			e.printStackTrace();
		}
		// The list is null when parsing threw. It is sent anyway so that the main thread still
		// releases the lock.
		msg.obj = list; //将数据传递到控件上
		msg.what = 100;
		handler.sendMessage(msg);
	} 
	
	//回调之后的操作
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what == 99) {
				showException(); 
			} 	else if(msg.what == 100) {
				@SuppressWarnings("unchecked")
				ArrayList<String[]> list = (ArrayList<String[]>)msg.obj;
				parseXmlData(list);
			}
		}	
	};
	
	//对xmlData的数据进行分解
	private void parseXmlData(ArrayList<String[]> list) {
		hideException();
		
		int dataIndex = 0; 
		// An empty result releases the lock and leaves every view as it was.
		if (list == null || list.size() == 0) {
			this.actionType = 0;
			return;
		}
		if (list.size() > 2) {
			yearHolidays = list.get(2)[0];
			showYearHolidy();
		}
		
		String[] dutyArray = list.get(dataIndex++);
		
		String dutyInfo = dutyArray[0];
		
		// A title without a comma leaves the previous title text in place.
		int index = dutyInfo.indexOf(",");
		if (index != -1) { 
			String dutyTitle = dutyInfo.substring(0, index);
			String dutyTime = dutyInfo.substring(index + 1);
			showDutyInfo(dutyTitle, dutyTime);
		}
		
		showDutyAndSign(dutyArray[1], dutyArray[2]);
		
		String otherInfo = dutyArray[3];
		
		String attendanceInfo = null;
		int lastItemHeight = 0;
		// Counts the info lines so the text view's height fits them. a;b;c gives 3, and a value
		// without ';' counts as one line. Trailing empty pieces are dropped by split.
		if (dutyArray.length > 4) {
			attendanceInfo = dutyArray[4];
			int aInfoIndex = attendanceInfo.indexOf(";");
			lastItemHeight = 1; //默认最后一条信息的高度，考勤信息单一时，直接用默认值1
			if (aInfoIndex != -1) {
				String[] split = attendanceInfo.split(";");
				lastItemHeight = split.length;
			}
		}
		
		showAttendInfo(otherInfo, attendanceInfo, lastItemHeight);
		
		// changeMonth runs before showMonthData so the grid is built for the new month before its
		// entries are added.
		if (list.size() > 1) {
			changeMonth();
			String[] monthDataItem = list.get(dataIndex++);
			String mInfo = monthDataItem[0];
			monthData = mInfo; //刷新数据
			if (monthDataItem.length > 1) {
				String mInfoValue = monthDataItem[1];
				showMonthData(mInfoValue); //节假日的信息显示
			} else {
				showMonthData(""); //如未传递，直接使用空
			} 
		}
		
		// After a day click, scrolls to the bottom, where the day's records are.
		if (isDayClick) {
			scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			isDayClick = false;
		}
	}
	
	//dip转像素
	private int getDip2Px(float dipValue){ 
	   float sScale = getResources().getDisplayMetrics().scaledDensity;  
	   return (int)(dipValue * sScale + 0.5f); 
	 }
	
	/**
	 * Setting the flag releases any doFetchAction still waiting for the layout before the fetch
	 * task is ended.
	 */
	protected void onDestroy() {
		isFinishLoad = true;
		if (httpFetch != null) {
			httpFetch.endTask();
		}
		super.onDestroy();
	}
	
	/**
	 * A started activity returning result code 1000 triggers a reload, which happens only while
	 * today's month is shown.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == 1000) { //刷新当月
			refreshCurrentMonth();
		}
	}
	 
}
