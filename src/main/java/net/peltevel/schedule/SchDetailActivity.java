/*
 * Shows one schedule's details, lets the user complete, cancel or delete it, and edits its
 * reminder, remark and tracking people. onCreate starts an HTTP fetch by guid and builds the
 * layout in code, locating each field by a fixed view id such as 4000–4008. doFetchAction parses
 * the reply and hands a String[] to the main-thread handler, which fills those views and builds
 * _dataList for the avatar grid. Every change goes through doSubmitAction to one post URL, guarded
 * by isSubmit. doPostAction then clears the guard, undoes optimistic member additions on failure,
 * and sets an activity result for the caller.
 */
package net.peltevel.schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.peltevel.R;
import net.peltevel.activity.SelectUserActivity;
import net.peltevel.common.BottomPopup;
import net.peltevel.common.SepratorLine;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.http.HttpPostAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.tools.ViewSizeObserve;

/**
 * 日程详情页面
 * ClASS-Name: SchDetailActivity
 **/
public class SchDetailActivity extends Activity implements HttpFetchAction, HttpPostAction {
	/**
	 * 组装xml数据路径--统一地址
	 */
	private static final String SCHEDULE_POST_URL = "fetch/mpost.jsp?idx=13a";
	/**
	 * Set in onCreate before isFinishLoad becomes true, so the handler and download callbacks can
	 * notify it once data arrives.
	 */
	private GridAdapter adapter = null;
	private LinearLayout main = null;
	/**
	 * Kept so the back button can end the load task before finishing.
	 */
	private HttpFetch httpFetch = null;
	/**
	 * Written by onCreate after the whole layout exists and polled by doFetchAction's wait loop;
	 * volatile makes the write visible to the polling code.
	 */
	private volatile boolean isFinishLoad = false;
	/**
	 * Base detail query; onCreate appends "&guid=" plus the guid.
	 */
	private String url = "fetch/loaddata.jsp?idx=sc02";
	private TopNavigator header = null;
	private String guid = null;
	/**
	 * -1 until the detail arrives, which blocks the action menu; 0 means not yet done and allows
	 * edits, 8 is cancelled and 9 is completed, going by the labels the handler shows.
	 */
	private int scheduleStatus = -1;// 日程的状态
	/**
	 * Also divides the usable screen width in GridAdapter, so changing it resizes every avatar
	 * cell.
	 */
	private int columnCount = 4;// 下面图像显示的列数
	private int textSize = 15;// 文本显示大小
	/**
	 * Maps each tracking person's id to the same DataItem held in _dataList, so duplicates are
	 * skipped on add and rollback can find items by id.
	 */
	private HashMap<String, DataItem> userMap = new HashMap<String, DataItem>();// 跟踪人员id与对象的对应

	/**
	 * Index 0 from the reminder picker means no reminder; any other index shows "提前" plus the
	 * picked label. The index itself is posted as action 90.
	 */
	private final AlertPeriod.OnItemClickListener alertPeriodListener = new AlertPeriod.OnItemClickListener() {
		@Override
		public void itemClick(int index, String dis) {
			TextView v = (TextView) main.findViewById(4006);
			if (index == 0) {
				v.setText("无");
			} else
				v.setText("提前" + dis);
			// The label is changed before the server answers and is not reset if the post fails.
			doSubmitAction(90, "" + index);// 动态提交事件
		}
	};
	/**
	 * Created on first use by showAlertPeriod and then only shown again.
	 */
	private AlertPeriod alertPeriod = null;
	private final View.OnClickListener actionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showActionMenu();
		}
	};
	/**
	 * Built once, on the first menu tap after the detail has loaded. Its item list is fixed by the
	 * status at that moment.
	 */
	private BottomPopup bottomPopup = null;
	/**
	 * Receives results from the remark editor and the complete/cancel dialog.
	 */
	private final ScheduleDealAction.OnScheduleActionListener onScheduleActionListener = new ScheduleDealAction.OnScheduleActionListener() {
		@Override
		public void submitCallback(int actionType, String msg) {
			// Type 1 is the remark edit; the new text is copied into the remark view 4008.
			if (actionType == 1) {// 编辑备注
				TextView remarkv = (TextView) main.findViewById(4008);
				if (remarkv != null)
					remarkv.setText(msg);
			} else {
				// Other types are stored so closeActivityPage can decide whether to close; only 8,
				// 9 and 99 finish the page.
				SchDetailActivity.this.actionType = actionType;
				closeActivityPage();
			}
		}
	};
	private ScheduleDealAction scheduleDealAction = null;
	/**
	 * 顶部返回按钮监控事件
	 */
	private final  View.OnClickListener backClick = new View.OnClickListener(){
		// Ends the running fetch so its callback does not post into a finished activity.
		@Override
		public void onClick(View v) {
			if (httpFetch != null)
				httpFetch.endTask();
			finish();
		}
	};
	/**
	 * Read from display metrics in onCreate; getDip2Pix returns 0 for every size until then.
	 */
	private float  scale = 0;// 屏幕密度, 1.5=hdpi, 2=xhdpi
	private UserIconManage uim = new UserIconManage();

	/**
	 * Any finished avatar download redraws the whole grid so reused cells pick up the new image.
	 */
	private final UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {// 图片下载监听
		@Override
		public void finishDownload(int type, String[] ids) {
			try {
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Grid data. While the schedule is open (status 0), the last entry is always the "[添加]"
	 * placeholder and new people are inserted just before it.
	 */
	protected ArrayList<DataItem> _dataList = new ArrayList<DataItem>();
	/**
	 * Opens the user picker with the ids already present, excluding the last entry (the add
	 * placeholder), so the picker can mark them. The picker's answer returns through
	 * onActivityResult.
	 */
	private final View.OnClickListener addMemberListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(getBaseContext(), SelectUserActivity.class);
			intent.putExtra("param", new String[]{"fetch/getcsvuser.jsp", "1", "1",});
			// With fewer than two entries only the placeholder exists, so no "users" extra is
			// sent.
			if (_dataList.size() >= 2) {
				String[] aryUsers = new String[_dataList.size() - 1];
				for (int i = 0; i < _dataList.size() - 1; i++) {
					aryUsers[i] = _dataList.get(i).id;
				}
				intent.putExtra("users", aryUsers);
			}
			startActivityForResult(intent, 2018);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	};

	/**
	 * Bound to the main looper because it touches views. What 300 is a load failure, 301 an empty
	 * result (record gone), and any other what carries the parsed detail fields.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Both error paths return before msg.obj is read, because they carry no data.
			if (msg.what == 300) {
				showException(true);
				return;
			} else if (msg.what == 301) {
				showException(true, "当前记录已经不存在");
				return;
			}
			showException(false);
			// Field order: 0 title, 1 status, 2 start, 3 end, 4 done/cancel time, 5 description, 6
			// level, 7 reminder, 8 reminder target, 9 remark.
			String[] msg_obj = (String[]) msg.obj;

			// 获取标题数据
			TextView tv = (TextView) main.findViewById(4000);
			tv.setText(msg_obj[0]);

			// 获取时间
			scheduleStatus = Integer.parseInt(msg_obj[1]);
			// Dates are expected as "yyyy-MM-dd HH:mm" text, or "无" for a missing end.
			String startDate = msg_obj[2];
			String endDate = msg_obj[3];
			tv = (TextView) main.findViewById(4001);
			String showDate = null;
			// With no end time only the formatted start is shown.
			if ("无".equals(endDate)) {
				showDate = getFullFormatDate(startDate);
			} else if (startDate.substring(0, 10).equals(endDate.substring(0, 10))) {// 在同一天
				// Index 11 starts the time. A leading zero is dropped, so "09:30" becomes "9:30".
				String endTime = endDate.substring(11);
				if (endTime.charAt(0) == '0')
					endTime = endTime.substring(1);
				showDate = getFullFormatDate(startDate) + " - " + endTime;
			} else {
				// Different days: substring(5) drops the year, so the end shows as "M月D日 time".
				showDate = getFullFormatDate(startDate) + " - " + geFormatDate(endDate.substring(5));
			}
			tv.setText(showDate);
			// Statuses 8 and 9 show the cancel or completion time in the hidden row 4003; other
			// positive values make the row visible with no text set.
			if (scheduleStatus > 0) {// 完成或者取消
				startDate = getFullFormatDate(msg_obj[4]);
				tv = (TextView) main.findViewById(4003);
				if (scheduleStatus == 8)
					tv.setText("取消时间：" + startDate);
				else if (scheduleStatus == 9)
					tv.setText("完成时间：" + startDate);
				tv.setVisibility(View.VISIBLE);
			}
			// 描述
			tv = (TextView) main.findViewById(4004);
			tv.setText(msg_obj[5]);

			// 等级
			tv = (TextView) main.findViewById(4005);
			tv.setText(msg_obj[6]);

			// 提醒方式
			tv = (TextView) main.findViewById(4006);
			// The server sends "无" for no reminder; any other value is a lead time, shown as "提前"
			// plus the value.
			if (!"无".equals(msg_obj[7])) {
				tv.setText("提前" + msg_obj[7]);
			}
			else
				tv.setText(msg_obj[7]);

			// The arrow 4016 and the remark edit icon 4018 start GONE and appear only for an open
			// schedule. The reminder row's click handler checks the same status.
			if (scheduleStatus == 0) {// 当前日程状态为未执行，允许对提醒方式修改
				ImageView iv = (ImageView) main.findViewById(4016);
				if (iv != null)
					iv.setVisibility(View.VISIBLE);
				iv = (ImageView) main.findViewById(4018);
				if (iv != null)
					iv.setVisibility(View.VISIBLE);
			} else {// 其它状态，缩小右间距
				// Without the arrow, the reminder text's right margin shrinks from 35dp to 15dp to
				// sit flush like the other rows.
				FrameLayout.LayoutParams lay = (FrameLayout.LayoutParams) tv.getLayoutParams();
				lay.rightMargin = getDip2Pix(15);
				tv.setLayoutParams(lay);
			}

			// 提醒对象
			tv = (TextView) main.findViewById(4007);
			tv.setText(msg_obj[8]);
			tv = (TextView) main.findViewById(4008);// 备注
			if (!"无".equals(msg_obj[9]))
				tv.setText(msg_obj[9]);
			// Must run after scheduleStatus is set, because it decides each person's deletability
			// and whether the add placeholder is appended.
			showTraceUsers();// 显示跟踪人员
		}
	};
	/**
	 * Set by doSubmitAction and read by doPostAction, removeAddedMembers and closeActivityPage to
	 * decide what to do with the reply.
	 */
	private int actionType = -1;// 请求类型 8-取消 9-完成 90-设置提醒方式 91-添加跟踪人 92-删除跟踪人 99-删除
	/**
	 * True from doSubmitAction until doPostAction, so only one post is in flight; further submits,
	 * member adds and deletions are ignored meanwhile.
	 */
	private boolean isSubmit = false;// 是否正在提交
	/**
	 * Filled by doFetchAction from the second parsed record as "id,name,icon,online" groups
	 * separated by ";".
	 */
	private String traceUsers = null;// 当前跟踪人员
	/**
	 * Comma-joined ids from the latest add, kept so a failed action 91 can remove them again.
	 */
	private String addedUsers = null;// 最近一次提交的新增跟踪人

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The caller must pass a String[] extra "param" whose first element is the schedule guid.
		guid = getIntent().getStringArrayExtra("param")[0];
		String lastUrl = url + "&guid=" + guid;// 打开日程详情
		// The fetch starts before any view exists. doFetchAction waits on isFinishLoad so the
		// handler never runs against a missing layout.
		httpFetch = new HttpFetch(lastUrl, this, 1);
		httpFetch.setNotUserHandler(true);
		httpFetch.setFetchMethod(HttpFetch.END_AFTER_FETCH);
		httpFetch.startTask();
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView below.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must be set before any getDip2Pix call in the layout code.
		scale = getBaseContext().getResources().getDisplayMetrics().density;
		int screenWidth = getBaseContext().getResources().getDisplayMetrics().widthPixels;

		main = new LinearLayout(this);
		main.setOrientation(LinearLayout.VERTICAL);
		main.setBackgroundColor(Color.parseColor("#FFFFFF"));
		setContentView(main);

		header = TopNavigator.getTopNavigator(this);
		header.setTitle("日程详情");
		main.addView(header.getView());

		header.setBackOnClickListener(backClick);

		// 操作按钮
		ImageView actionMenu = new ImageView(this);
		actionMenu.setVisibility(View.INVISIBLE);
		actionMenu.setId(2999);
		actionMenu.setImageResource(R.drawable.detail);
		actionMenu.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		header.addRightButton(actionMenu);
		actionMenu.setOnClickListener(actionClickListener);

		// 整个页面
		ScrollView scrView = new ScrollView(this);
		// Id 9001 is passed to ViewSizeObserve below to locate this scroll view.
		scrView.setId(9001);
		scrView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		main.addView(scrView);

		LinearLayout allScr = new LinearLayout(this);
		allScr.setId(3000);
		allScr.setOrientation(LinearLayout.VERTICAL);
		allScr.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		scrView.addView(allScr);
		// A focusable container takes initial focus so no child grabs it when the page opens.
		allScr.setFocusable(true);
		allScr.setFocusableInTouchMode(true);// 获得焦点

		// 内容
		int margin1 = getDip2Pix(15);
		int margin2 = getDip2Pix(10);
		TextView tv = new TextView(this);// 标题
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setId(4000);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDip2Pix(40));
		lay.topMargin = margin1 / 2;
		lay.leftMargin = margin1;
		lay.rightMargin = margin1;
		tv.setLayoutParams(lay);
		allScr.addView(tv);

		tv = new TextView(this);// 时间
		tv.setId(4001);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		tv.setTextColor(Color.parseColor("#909090"));
		lay = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDip2Pix(20));
		lay.topMargin = margin2;
		lay.leftMargin = margin1;
		tv.setLayoutParams(lay);
		allScr.addView(tv);

		// 完成时间或取消时间
		tv = new TextView(this);
		tv.setId(4003);
		tv.setVisibility(View.GONE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		tv.setTextColor(Color.parseColor("#909090"));
		lay = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDip2Pix(20));
		lay.topMargin = margin2 / 2;
		lay.leftMargin = margin1;
		tv.setLayoutParams(lay);
		allScr.addView(tv);

		// 说明
		allScr.addView(createSepratorLine(margin1, margin1));
		allScr.addView(createSubTitle("描述", margin2 / 2, margin1));
		tv = new TextView(this);
		tv.setId(4004);
		tv.setLineSpacing(1, (float) 1.1);
		tv.setTextColor(Color.parseColor("#909090"));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);// 字体大小
		tv.setSingleLine(false);
		tv.setMaxLines(10);
		lay = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lay.topMargin = getDip2Pix(3);
		lay.leftMargin = margin1;
		lay.rightMargin = margin1;
		tv.setLayoutParams(lay);
		allScr.addView(tv);

		// 提醒设置
		SepratorLine sv = new SepratorLine(this);
		sv.setBorderColor(Color.parseColor("#E0E0E0"));
		sv.setBackgroundColor(Color.parseColor("#F0F0F0"));
		lay = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDip2Pix(10));
		lay.topMargin = margin2;
		sv.setLayoutParams(lay);
		allScr.addView(sv);

		// Each createItemLine call appends a 50dp FrameLayout row plus a divider to allScr and
		// returns the row for its label and value.
		FrameLayout fl = createItemLine(allScr, true);
		fl.addView(createSubItem("等级", margin2, margin1));
		// Mode 1 aligns the value right with a 15dp margin.
		TextView tmp = createSubItem(textSize, "", margin2, 0, 1);
		tmp.setId(4005);
		fl.addView(tmp);
		tmp.setTextColor(Color.parseColor("#909090"));

		// 提醒方式
		fl = createItemLine(allScr, true);
		fl.addView(createSubItem("提醒方式", margin2, margin1));
		// Mode 3 aligns the value right with a 35dp margin, leaving room for the 12dp arrow 4016
		// at 15dp from the edge.
		tmp = createSubItem(textSize, "", margin2, 0, 3);
		tmp.setId(4006);
		fl.addView(tmp);
		tmp.setTextColor(Color.parseColor("#909090"));

		// The whole row is tappable, but the picker opens only for an open schedule (status 0).
		fl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (scheduleStatus != 0) return;
				showAlertPeriod();
			}
		});
		// Arrow hint, hidden until the handler finds status 0.
		ImageView iv = new ImageView(this);
		iv.setVisibility(View.GONE);
		iv.setId(4016);
		iv.setImageResource(R.drawable.mark);
		FrameLayout.LayoutParams markLay = new FrameLayout.LayoutParams(getDip2Pix(12), getDip2Pix(12));
		markLay.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		markLay.rightMargin = margin1;
		iv.setLayoutParams(markLay);
		fl.addView(iv);

		// 提醒对象
		fl = createItemLine(allScr, true);
		fl.addView(createSubItem("提醒对象", margin2, margin1));
		tmp = createSubItem(textSize, "", margin2, 0, 1);
		tmp.setId(4007);
		fl.addView(tmp);
		tmp.setTextColor(Color.parseColor("#909090"));

		// 备注标题行
		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDip2Pix(35)));
		allScr.addView(ll);

		tmp = createSubTitle("备注", margin2 / 2, margin1);
		ll.addView(tmp);
		lay = (LinearLayout.LayoutParams) tmp.getLayoutParams();
		lay.width = getDip2Pix(200);
		tmp.setLayoutParams(lay);

		iv = new ImageView(this);
		iv.setId(4018);
		iv.setVisibility(View.GONE);
		int pad = getDip2Pix(7);
		iv.setPadding(pad, pad, pad, pad);
		iv.setImageResource(R.drawable.edit);
		lay = new LinearLayout.LayoutParams(getDip2Pix(30), getDip2Pix(30));
		lay.gravity = Gravity.CENTER_VERTICAL;
		// Places the edit icon from the screen width minus a fixed 253dp. On a 360dp-wide screen
		// that leaves a 107dp left margin.
		lay.leftMargin = screenWidth - getDip2Pix(238 + 15);// 结束点减去左边跟宽就是中间间隔
		iv.setLayoutParams(lay);
		ll.addView(iv);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The editor is shared with the complete/cancel flow and created on first need by
				// either path.
				if (scheduleDealAction == null) {
					scheduleDealAction = new ScheduleDealAction(guid, SchDetailActivity.this);
					scheduleDealAction.setOnScheduleDealAction(onScheduleActionListener);
				}
				TextView rmv = (TextView) main.findViewById(4008);
				// Type 1 makes submitCallback treat the result as the new remark text.
				scheduleDealAction.setActionType(1);
				if (rmv != null)
					scheduleDealAction.showActionView(rmv.getText().toString());
				scheduleDealAction.doUpAnimation();
			}
		});

		tmp = new TextView(this);// 备注
		tmp.setId(4008);
		tmp.setLineSpacing(1, (float) 1.1);
		tmp.setTextColor(Color.parseColor("#909090"));
		tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);// 字体大小
		tmp.setSingleLine(false);
		tmp.setMaxLines(10);
		lay = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lay.topMargin = getDip2Pix(3);
		lay.leftMargin = margin1;
		lay.rightMargin = margin1;
		tmp.setLayoutParams(lay);
		allScr.addView(tmp);

		// 跟踪人员
		allScr.addView(createSepratorLine(margin1, margin1));
		allScr.addView(createSubTitle("跟踪人", margin2 / 2, margin1));

		// 填写图像
		NoScrollGridView gv = new NoScrollGridView(this);
		// NoScrollGridView measures all rows, so the outer ScrollView handles all scrolling.
		gv.setBackgroundColor(Color.WHITE);
		gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		lay = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lay.topMargin = margin1 / 2;
		lay.leftMargin = margin1;
		lay.rightMargin = margin1;
		gv.setLayoutParams(lay);
		gv.setNumColumns(columnCount); // 设置列数量=列数量
		// Created before isFinishLoad is set, so refresh() and showTraceUsers find it non-null
		// once data arrives.
		adapter = new GridAdapter();
		gv.setAdapter(adapter);
		allScr.addView(gv);

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos, long arg3) {
				closeKeyboard(v);// 关闭键盘
				// Tapping a person deletes them. The add placeholder has status 1 and stops at the
				// status check, as do everyone in a closed schedule.
				DataItem di = _dataList.get(pos);
				if ((null == di) | "+".equals(di.id)) return;// 跳过空项和添加项
				// Status 1 marks entries that cannot be removed.
				if (di.status == 1) return;
				if (isSubmit) return;
				// Removed locally first for immediate feedback, then posted as action 92;
				// doPostAction does not put the person back on failure.
				userMap.remove(di.id);
				_dataList.remove(pos);
				refresh();
				doSubmitAction(92, di.id);
			}
		});
		// From here on, doFetchAction's wait loop may post to the handler.
		isFinishLoad = true;
		//自动重新布局事件
		ViewSizeObserve.createViewSizeObserve(main, 9001, header.getHeight()).setOnLayoutListener(new ViewSizeObserve.OnLayoutListener() {
			// Last seen bottom of the visible window frame, for example before and after the soft
			// keyboard opens.
			private int lastBottom = 0;

			@Override
			public void action() {
				if (scheduleDealAction != null) {
					Rect r = new Rect();
					main.getWindowVisibleDisplayFrame(r);
					// Skips repeat layouts with an unchanged frame so doLayout runs only when the
					// visible height really changes.
					if (lastBottom == r.bottom) return;
					lastBottom = r.bottom;
					scheduleDealAction.doLayout(r.bottom - r.top);
				}
			}
		});
	}

	/**
	 * Exceptions from the notify are swallowed, so a refresh failure never ends the caller's flow.
	 */
	private void refresh() {
		try {
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches on the result code 2018 set by the picker, not the request code; an empty
		// "return" string adds nobody.
		if (resultCode == 2018 && data != null) {
			String rs = data.getStringExtra("return");
			if (rs == null || "".equals(rs)) {
				return;
			}
			addMembers(rs);
		}
	}

	/**
	 * 添加多个跟踪人员，人员之间以";;"分隔，字段之间以"/"分隔
	 **/
	private void addMembers(String data) {
		// Ignored while another post is running, so the picked people are dropped rather than
		// queued.
		if (isSubmit) return;
		// Input such as "id/name/x/icon/online;;id2/..." — field 2 is skipped, and fields 3 and 4
		// become icon and online state.
		String[] ds = data.split(";;");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ds.length; i++) {
			String[] tmp = ds[i].split("/");
			// People already in userMap are skipped, so picking an existing member adds nothing
			// and sends no id for them.
			DataItem item = userMap.get(tmp[0]);
			if (item == null) {
				item = new DataItem();
				item.id = tmp[0];
				item.name = tmp[1];
				item.icon = tmp[3];
				item.online = tmp[4];
				item.status = 0;// 正常新增
				// Inserts before the last entry to keep the add placeholder at the end; on an
				// empty list the index is clamped to 0.
				int index = _dataList.size() - 1;
				if (index < 0) index = 0;
				_dataList.add(index, item);
				this.userMap.put(tmp[0], item);
				if (sb.length() > 0) sb.append(",");
				sb.append(tmp[0]);
			}
		}
		refresh();
		// Recorded before the post so a failed action 91 can roll back these ids.
		addedUsers = sb.toString();
		doSubmitAction(91, sb.toString());
	}

	private void removeAddedMembers() {
		// Rolls back only an add-member post; other actions leave the list unchanged.
		if (actionType != 91 || addedUsers == null) return;
		for (String id : addedUsers.split(",")) {
			DataItem item = userMap.remove(id);
			if (item != null) _dataList.remove(item);
		}
		addedUsers = null;
		refresh();
	}
	/**
	 * 关闭键盘
	 **/
	private void closeKeyboard(View v) {
		// Keeps the keyboard open when the tapped view is itself a text field.
		if (v instanceof EditText)
			return;

		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	private void showAlertPeriod() {
		// The picker view is added to the window once and then only made visible and animated
		// again.
		if (alertPeriod != null) {
			alertPeriod.getView().setVisibility(View.VISIBLE);
			alertPeriod.doUpAnimation();
			return;
		}

		FrameLayout.LayoutParams lay = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		alertPeriod = new AlertPeriod(this);
		alertPeriod.setOnItemClickListener(alertPeriodListener);
		// Added over the whole content area with MATCH_PARENT in both directions.
		addContentView(alertPeriod.getView(), lay);
		alertPeriod.doUpAnimation();
	}

	/**
	 * 显示按钮菜单
	 **/
	private void showActionMenu() {
		// No menu until the detail loads and sets a status of 0 or higher.
		if (scheduleStatus < 0) return;
		// The popup and its item texts are created once, so the menu keeps the layout chosen on
		// the first tap.
		if (bottomPopup == null) {
			bottomPopup = new BottomPopup(this, "日程相关处理操作");
			// A closed schedule offers only delete (index 0); an open one offers complete (0),
			// cancel (1) and delete (2).
			if (scheduleStatus > 0) {
				bottomPopup.setItemText(new String[]{"删除日程"});
				bottomPopup.setItemColor(0, Color.parseColor("#C00000"));
			} else {
				bottomPopup.setItemText(new String[]{"完成日程", "取消日程", "删除日程"});
				bottomPopup.setItemColor(2, Color.parseColor("#C00000"));
			}
			bottomPopup.setItemClickListener(new BottomPopup.OnPopupItemClickListener() {
				@Override
				public void onItemClick(int index) {
					// Maps the tapped index to delete for both menu layouts, which asks for
					// confirmation before posting action 99.
					if ((scheduleStatus == 0 && index == 2)
							|| (scheduleStatus > 0 && index == 0)) {
						confirmDelete();
						return;
					}
					if (scheduleDealAction == null) {
						scheduleDealAction = new ScheduleDealAction(guid, SchDetailActivity.this);
						scheduleDealAction.setOnScheduleDealAction(onScheduleActionListener);
					}
					// Remaining choices are complete (index 0, type 9) and cancel (index 1, type
					// 8). The prompt label is passed to the dialog.
					String des = index == 0 ? "完成时间：" : "取消时间：";
					int type = index == 0 ? 9 : 8;
					scheduleDealAction.setActionType(type);
					scheduleDealAction.showActionView(des);
					scheduleDealAction.doUpAnimation();
				}
			});
		}
		bottomPopup.showPopupWindow();
	}

	/**
	 * 生成一行选项及其下方的分割线
	 **/
	private FrameLayout createItemLine(ViewGroup vg, boolean hasBar) {
		// The row and its divider are added to vg in that order, so callers get rows stacked with
		// a line under each.
		FrameLayout fl = new FrameLayout(this);
		fl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDip2Pix(50)));
		vg.addView(fl);

		View v = new View(this);
		v.setBackgroundColor(Color.parseColor("#CCCCCC"));
		// A 0.5dp line rounds up to at least 1px: at scale 1 it gives (int)(0.5 + 0.5) = 1.
		LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDip2Pix(0.5));
		lay.leftMargin = getDip2Pix(15);
		v.setLayoutParams(lay);
		vg.addView(v);

		return fl;
	}

	/**
	 * 分界线
	 **/
	private View createSepratorLine(int margin1, int margin2) {
		View v = new View(this);
		v.setBackgroundColor(Color.parseColor("#CCCCCC"));
		LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDip2Pix(0.5));
		lay.topMargin = margin1;
		lay.leftMargin = margin2;
		v.setLayoutParams(lay);
		return v;
	}

	private TextView createSubItem(String subTitle, int topMargin, int leftMargin) {
		return createSubItem(-1, subTitle, topMargin, leftMargin, 0);
	}

	/**
	 * 创建子项, orientLeftRight是是否将view移到右侧, 0-默认, 1-右对齐,2-符号箭头图标
	 **/
	private TextView createSubItem(int size, String subTitle, int topMargin, int leftMargin, int orientLeftRight) {
		// -1 selects the shared textSize of 15sp.
		if (size == -1) size = textSize;
		TextView tv = new TextView(this);
		FrameLayout.LayoutParams lay = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDip2Pix(30));
		lay.topMargin = topMargin;
		lay.leftMargin = leftMargin;
		// Bit 1 right-aligns the view with a 15dp right margin; bit 2 widens that margin to 35dp
		// and only matters when bit 1 is also set.
		if ((orientLeftRight & 1) == 1) {
			lay.gravity = Gravity.RIGHT;
			int rightMargin = 15;
			if ((orientLeftRight & 2) == 2)
				rightMargin = 35;
			lay.rightMargin = getDip2Pix(rightMargin);
		}
		tv.setLayoutParams(lay);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		tv.setText(subTitle);
		return tv;
	}

	private TextView createSubTitle(String subTitle, int topMargin, int leftMargin) {
		TextView sub = new TextView(this);
		LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDip2Pix(30));
		lay.topMargin = topMargin;
		lay.leftMargin = leftMargin;
		sub.setLayoutParams(lay);
		sub.setGravity(Gravity.CENTER_VERTICAL);
		sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		sub.setText(subTitle);
		return sub;
	}

	/**
	 * 创建下面的 图片视图对象
	 **/
	class GridAdapter extends BaseAdapter {
		private UserIconManage.IconContext iContext = null;
		private final Context context = SchDetailActivity.this;
		private final int screenWidth = getBaseContext().getResources().getDisplayMetrics().widthPixels;
		private final int leftMargin = getDip2Pix(15);
		private final int padding = getDip2Pix(18);
		/**
		 * Width of one column. For example, a 1080px screen at scale 3 has 45px side margins,
		 * giving (1080 − 90) / 4 = 247px per cell.
		 */
		private final int itemWidth = (screenWidth - leftMargin * 2) / columnCount;// 每一项显示区域的宽度

		public GridAdapter() {
			float	density = getBaseContext().getResources().getDisplayMetrics().density;
			// Also sets the activity-wide download listener on the shared UserIconManage, so any
			// completed icon download refreshes this adapter.
			iContext = uim.newIconContext(SchDetailActivity.this, density, UserIconManage.IconContext.ICON_TYPE_BIG);// 创建图像类型
			uim.setOnDownloadListener(onDownloadListener);// 设置图像下载监听

		}

		@Override
		public int getCount() {
			return _dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return _dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean createView = false;
			FrameLayout fl;
			FrameLayout icon;
			LinearLayout delete;
			ImageView add;
			TextView name;
			DataItem user = (DataItem) getItem(position);
			// A new cell holds the avatar (1000), the delete badge (1001), the name (1002) and the
			// plus button (1003). Reused cells find them by those ids.
			if (convertView == null) {
				createView = true;// 创建view
				fl = new FrameLayout(context);
				icon = uim.getIconViewById(iContext,null, user.icon, user.online);// 根据对象创建View
				icon.setId(1000);
				FrameLayout.LayoutParams layIcon = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// Centres the avatar in the cell by offsetting half the icon radius value from the
				// cell centre.
				layIcon.leftMargin = itemWidth / 2 - iContext.getRadius() / 2;
				icon.setLayoutParams(layIcon);
				fl.addView(icon);

				int dw = getDip2Pix(14);
				int dh = getDip2Pix(3);
				delete = new LinearLayout(context);
				delete.setId(1001);
				FrameLayout.LayoutParams lay = new FrameLayout.LayoutParams(dw, dw);
				delete.setBackground(UITools.createShape(dw, "#E5E5E5"));
				// Puts the small round badge at the avatar's right edge, pulled left by a fifth of
				// its own width to overlap the corner.
				lay.leftMargin = itemWidth / 2 + iContext.getRadius() / 2 - dw / 5;
				delete.setLayoutParams(lay);
				fl.addView(delete);

				TextView tv = new TextView(context);
				tv.setBackgroundColor(Color.parseColor("#F5F5F5"));
				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(dw - getDip2Pix(2), dh);
				lparams.leftMargin = getDip2Pix(1);
				lparams.gravity = Gravity.CENTER_VERTICAL;
				tv.setLayoutParams(lparams);
				delete.addView(tv);

				add = new ImageView(context);
				add.setImageResource(R.drawable.plus);
				add.setId(1003);
				FrameLayout.LayoutParams layadd = new FrameLayout.LayoutParams(iContext.getRadius(), iContext.getRadius());
				layadd.leftMargin = itemWidth / 2 - iContext.getRadius() / 2;
				add.setLayoutParams(layadd);
				add.setBackground(UITools.createShape(iContext.getRadius() / 2, "#C5C5C5"));
				fl.addView(add);
				add.setOnClickListener(addMemberListener);

				name = new TextView(context);
				name.setId(1002);
				name.setSingleLine();
				name.setEllipsize(TextUtils.TruncateAt.END);
				name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				name.setTextColor(Color.parseColor("#202020"));
				FrameLayout.LayoutParams layText = new FrameLayout.LayoutParams((int) (itemWidth * 0.95), ViewGroup.LayoutParams.WRAP_CONTENT);
				layText.gravity = Gravity.CENTER_HORIZONTAL;
				layText.topMargin = iContext.getRadius() + leftMargin / 3;
				layText.bottomMargin = padding;
				name.setLayoutParams(layText);
				name.setGravity(Gravity.CENTER_HORIZONTAL);
				fl.addView(name);
			} else {
				fl = (FrameLayout) convertView;
				icon = (FrameLayout) fl.findViewById(1000);
				delete = (LinearLayout) fl.findViewById(1001);
				name = (TextView) fl.findViewById(1002);
				add = (ImageView) fl.findViewById(1003);
			}
			// Non-deletable entries (the add placeholder, or everyone once the schedule is closed)
			// hide the badge.
			if (user.status == 1) delete.setVisibility(View.INVISIBLE);
			else delete.setVisibility(View.VISIBLE);
			name.setText(user.name);
			// Only the last cell of an open schedule shows the plus button; every other cell, and
			// every cell once closed, shows the avatar.
			if (position < getCount() - 1 || scheduleStatus > 0) {// 其它成员 || 完成或者取消
				// A reused cell may have held someone else, so the avatar is reloaded into it. A
				// new cell already got this user's icon when it was built.
				if (!createView) uim.getIconViewById(iContext, icon, user.icon, user.online);// 更新图像
				icon.setVisibility(View.VISIBLE);
				add.setVisibility(View.GONE);
			} else {
				icon.setVisibility(View.GONE);
				add.setVisibility(View.VISIBLE);
			}
			return fl;
		}
	}

	/**
	 * 转换dip为pix
	 **/
	public int getDip2Pix(double dip) {
		// Rounds half up. For example, 15dp at scale 1.5 gives (int)(22.5 + 0.5) = 23px.
		return (int) (dip * scale + 0.5);// px = dp * (dpi / 160)
	}

	/**
	 * Builds the grid from traceUsers and then the add placeholder; it is called once per
	 * successful load and appends without clearing _dataList.
	 */
	private void showTraceUsers() {
		if (traceUsers != null) {
			// Groups split on ";" and fields on ",", in the order id, name, icon, online.
			String[] us = traceUsers.split(";");
			for (int i = 0; i < us.length; i++) {
				String[] tmp = us[i].split(",");
				DataItem item = new DataItem();
				item.id = tmp[0];
				item.name = tmp[1];
				item.icon = tmp[2];
				item.online = tmp[3];
				// In a closed schedule every person is marked non-deletable, which hides badges
				// and blocks taps.
				item.status = (scheduleStatus > 0) ? 1 : 0;
				_dataList.add(i, item);
				this.userMap.put(tmp[0], item);
			}
		}
		// The placeholder is appended only for an open schedule, so closed schedules show people
		// only.
		if (scheduleStatus == 0) {
			DataItem item = new DataItem();
			item.id = "add";
			item.name = "[添加]";
			item.icon = "0";
			item.online = "10";
			item.status = 1;//不可删除
			// Inserting at size() appends at the end, keeping the placeholder last as addMembers
			// expects.
			_dataList.add(_dataList.size(), item);
		}
		try {
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	/**
	 * 获得完整日期
	 **/
	private String getFullFormatDate(String date) {
		// Short values such as "无" are returned unchanged.
		if (date.length() < 10) return date;
		int year = Integer.parseInt(date.substring(0, 4));
		int month = Integer.parseInt(date.substring(5, 7));
		int day = Integer.parseInt(date.substring(8, 10));
		// Parsing drops leading zeros, and the hour's zero is removed by hand. A date part of
		// "yyyy-05-06" with time "09:30" renders as "yyyy年5月6日 9:30".
		String dis = date.substring(11);
		if (dis.charAt(0) == '0')
			dis = dis.substring(1);

		return year + "年" + month + "月" + day + "日 " + dis;
	}

	private String geFormatDate(String date) {
		// Takes "MM-dd HH:mm" with no year: month at 0–1, day at 3–4 and time from 6.
		if (date.length() < 6) return date;
		int month = Integer.parseInt(date.substring(0, 2));
		int day = Integer.parseInt(date.substring(3, 5));
		String dis = date.substring(6);
		if (dis.charAt(0) == '0')
			dis = dis.substring(1);
		return month + "月" + day + "日 " + dis;
	}

	private void showException(boolean isShow) {
		showException(isShow, null);
	}
	/**
	 * The red banner 3444 is created lazily on the first error and afterwards only toggled. On
	 * success the banner is hidden and the action menu 2999 is revealed.
	 */
	private void showException(boolean isShow, String message) {
		ImageView iv = (ImageView) main.findViewById(2999);
		// The menu button starts INVISIBLE and is shown only after a successful load.
		if (iv != null && !isShow) iv.setVisibility(View.VISIBLE);
		TextView tv = (TextView) findViewById(3444);
		if (tv != null) {
			if (!isShow) tv.setVisibility(View.GONE);
			else tv.setVisibility(View.VISIBLE);
		} else {
			// When no banner exists yet and no error is to be shown, there is nothing to hide or
			// label.
			if (!isShow) return;
			tv = new TextView(this);
			FrameLayout.LayoutParams lay = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDip2Pix(40));
			lay.topMargin = header.getHeight() + getDip2Pix(10);
			tv.setLayoutParams(lay);
			tv.setId(3444);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			tv.setBackgroundColor(Color.WHITE);
			tv.setTextColor(Color.RED);
			addContentView(tv, lay);
		}
		if (message == null)
			tv.setText("数据加载异常，系统自动尝试重新加载");
		else tv.setText(message);
	}

	/**
	 * Modal dialog with one confirm button that only dismisses it.
	 */
	private void showExceptionDialog(String message) {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setCancelable(false);
		build.setTitle(message);
		build.setNegativeButton("确 定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		build.create().show();
	}
	private void closeActivityPage(){
		// Only complete, cancel and delete close the page, returning code 2001 with the guid and
		// action code. Reminder and member actions keep it open.
		if (actionType == 8 || actionType == 9 || actionType == 99) {
			Intent intent = new Intent();
			intent.putExtra("return", new String[]{guid, actionType + ""});
			setResult(2001, intent);
			finish();
		}
	}
	@Override
	public void doPostAction(int para, int  status, String result) {//处理服务器请求返回的数据
		// Cleared first so every outcome, including errors, allows the next submit.
		isSubmit = false;
		// A "no-login" marker anywhere in the reply is treated as an auth failure, even when
		// status is 0.
		if (result.indexOf("no-login") != -1) {
			removeAddedMembers();
			showExceptionDialog("登录认证异常，稍后重试");
			return;
		}
		// Success needs status 0 and no "失败" text in the body.
		if (status == 0 && result.indexOf("失败") == -1) {
			// A reminder change keeps the page open but sets result 2002 with the guid and server
			// reply for the caller.
			if (actionType == 90) {
				Intent intent = new Intent();
				intent.putExtra("return", new String[]{guid, result});
				setResult(2002, intent);
			} else
				closeActivityPage();
		} else {
			removeAddedMembers();
			showExceptionDialog("数据提交失败，请稍后重试");
		}
	}

	/**
	 * 提交动作
	 * actionType 8-取消 9-完成 90-提醒方式 91-添加跟踪人 92-删除跟踪人 99-删除
	 */
	public void doSubmitAction(int actionType, String data) {
		// Returns silently while a post is running, so callers that already changed the UI keep
		// that change.
		if (isSubmit) return;
		isSubmit = true;
		this.actionType = actionType;
		HttpDataPost rp = new HttpDataPost(SCHEDULE_POST_URL, this, 3);
		// Turns the first "%7B" and "%7D" in the guid back into braces. The field itself is
		// rewritten, so later submits send the restored value.
		if (guid != null) {//修改特殊字符
			guid = guid.replaceFirst("\\%7B", "{");
			guid = guid.replaceFirst("\\%7D", "}");
		}
		// Every action posts the same three parameters: guid, action code and a content string
		// whose meaning depends on the action.
		rp.addParamAndValue("guid", this.guid);
		rp.addParamAndValue("actionType", actionType + "");
		rp.addParamAndValue("content", data);
		rp.startTask();
	}

	private void confirmDelete() {
		// Delete is posted as action 99 only after confirmation; cancelling the dialog does
		// nothing.
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle("确认删除该日程吗？");
		build.setCancelable(false);
		build.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doSubmitAction(99, "delete");
			}
		});
		build.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		build.create().show();
	}

	//*动态获取数据，执行回调的方法*/
	@Override
	public void doFetchAction(int opt, int result, String data) {
		//result = 0 数据获取成功，其它为失败
		if (result != 0) {
			// Any non-zero result becomes message 300, which shows the error banner.
			Message msg = handler.obtainMessage();
			msg.what = 300;
			handler.sendMessage(msg);
			return;
		}
		try {
			// The first record holds the detail fields and the optional second record holds the
			// tracking-person string in its first element.
			ArrayList vector = XmlParser.readXmlData(data);
			// An empty result means the schedule no longer exists (message 301).
			if (vector.size() == 0) {
				Message msg = handler.obtainMessage();
				msg.what = 301;
				handler.sendMessage(msg);
				return;
			}
			String[] msgobj = (String[]) vector.get(0);
			// When only one record comes back, traceUsers stays null and the grid holds just the
			// placeholder, if any.
			if (vector.size() > 1)
				traceUsers = ((String[]) vector.get(1))[0];
			// Waits in 100ms steps until onCreate has built every view the handler will look up.
			while (!isFinishLoad) {// 已经返回但是没有初始化完毕
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Message 200 carries the detail array; the handler treats any what other than 300 or
			// 301 as data.
			Message msg = handler.obtainMessage();
			msg.what = 200;
			msg.obj = msgobj;
			handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(300);
		}
	}
	/**
	 * A GridView that reports the full height of all its rows, so it can sit inside a ScrollView
	 * without scrolling itself.
	 */
	static class NoScrollGridView extends GridView {
		public NoScrollGridView(Context context) {
			super(context);
		}

		public NoScrollGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public NoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// AT_MOST with a huge size lets the grid take as much height as its rows need. The
			// value is shifted right by 2 because a MeasureSpec stores its size in the low 30
			// bits.
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);    //重新计算控件的宽高
		}
	}

	/**
	 * One grid cell: a tracking person or the add placeholder, whose id is "add".
	 */
	static class DataItem {
		protected String id = null;
		protected String name = null;
		protected String icon = null;// 图像id
		protected String online = null;// 在线状态
		/**
		 * Read by the grid click handler and GridAdapter; addMembers sets 0 and showTraceUsers
		 * sets 1 for closed schedules and for the placeholder.
		 */
		protected int status = 0;// 状态：0-可删除, 1-不可删除
	}
}
