/*
 * Builds a screen, entirely from code-made views, for creating a chat group or viewing an existing
 * one, and returns it from getView. When no group id is set, the list starts with the logged-in
 * user, plus one person if the launching intent carries an "other" array. The header's save button
 * then posts the member ids, name and description. Otherwise the fields are locked, the group is
 * loaded over HTTP into doFetchAction, and an exit or disband button is added. _dataList feeds the
 * grid adapter and is built with a trailing "+" entry that opens the user picker, so member counts
 * subtract one; userMap indexes the same items by id to skip duplicates. Each POST answers through
 * doPostAction, where request type 1 to 4 (create, add members, exit, disband) chooses the
 * follow-up.
 */
package net.peltevel.chat.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.activity.SelectUserActivity;
import net.peltevel.common.SepratorLine;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.http.HttpPostAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.main.LoginAction;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.tools.ViewSizeObserve;

/**
 * 群组概述
 */
public class GroupDetail implements HttpFetchAction, HttpPostAction {
	/**
	 * Root layout; once set, later getView calls return this same view instead of rebuilding.
	 */
	private LinearLayout main = null;

	/**
	 * Created only when an existing group is loaded, so the lifecycle methods below do nothing in
	 * create mode.
	 */
	private HttpFetch httpFetch = null;
	private ScrollView scrollView = null;
	private LinearLayout scrollPanel = null;
	private Button exitBtn = null;
	private GridAdapter adapter = null;
	/**
	 * Set in getView to 15dp and reused as the common margin, also in halves and thirds,
	 * throughout the layout and grid cells.
	 */
	private int leftMargin = 0;
	/**
	 * Number of grid columns, also used to divide the available width into cell widths.
	 */
	private int columnCount = 5;
	/**
	 * Screen width and height in pixels, read in getView; field initializers that run before
	 * getView, such as lastHeight below, see 0.
	 */
	private int w = 0;
	private int h = 0;

	/**
	 * True in create mode; for an existing group it is set in doFetchAction by comparing the owner
	 * id with myId, and it decides between disbanding and leaving.
	 */
	private boolean isGroupAdmin = false;
	private String myId = null;

	private int lineBgColor;
	private int lineColor;

	private TopNavigator header;
	private TextView groupInfo;
	protected String groupId = null;
	protected String groupName = null;
	private String groupDesc = null;

	private Activity activity;

	/**
	 * 可见区域高度变化时（如键盘弹出）调整滚动区域的高度
	 */
	private ViewSizeObserve.OnLayoutListener onLayoutListener = new ViewSizeObserve.OnLayoutListener() {
		// Captured when this listener is built, before getView assigns h, so it starts at 0 and
		// the first layout pass with a nonzero visible bottom resizes the scroll view.
		private int lastHeight = h;

		@Override
		public void action() {
			Rect r = new Rect();
			main.getWindowVisibleDisplayFrame(r);
			// Resizes only when the visible bottom changes. For example, a keyboard moving the
			// bottom from 1920 to 1100 with a 150px header gives a scroll height of 1100 - 150 -
			// 10 = 940.
			if (lastHeight != r.bottom) {
				lastHeight = r.bottom;
				scrollView.getLayoutParams().height = lastHeight - header.getHeight() - 10;
				scrollView.requestLayout();
			}
		}
	};

	/**
	 * 创建新群组时调用
	 */
	View.OnClickListener submitClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The count includes the trailing "+" entry, so a size of 3 means two real members,
			// such as the user and one other person.
			if (_dataList.size() < 3) {
				Toast.makeText(activity, "请至少添加2个以上的人员", Toast.LENGTH_SHORT).show();
				return;
			}

			String groupName = _groupName.getText().toString();
			if (groupName.equals("")) {
				Toast.makeText(activity, "请输入群组名称", Toast.LENGTH_SHORT).show();
				return;
			}

			int flag = groupName.indexOf(";");
			if (flag != -1) {
				Toast.makeText(activity, "群组名称不能包含;特殊字符", Toast.LENGTH_SHORT).show();
				return;
			}

			String groupDesc = _groupDesc.getText().toString();

			// Checked after validation; set just before posting and cleared in doPostAction, so
			// extra taps while a request is pending send nothing.
			if (isSubmit) {
				return;
			}

			StringBuilder sb = new StringBuilder();
			// Stops before the last entry to leave out the "+" placeholder; each id is followed by
			// a comma, e.g. "a,b,".
			for (int i = 0; i < _dataList.size() - 1; i++) {
				sb.append(_dataList.get(i).id);
				sb.append(",");
			}

			closeKeyboard(v);

			showProgressBar();
			isSubmit = true;
			// Request type 1 makes doPostAction hand the answer to newGroupAction.
			HttpDataPost post = new HttpDataPost("fetch/mpost.jsp?idx=ima01", GroupDetail.this, 1);
			post.addParamAndValue("userIds", sb.toString());
			post.addParamAndValue("groupName", groupName);
			post.addParamAndValue("groupDesc", groupDesc);
			post.startTask();
		}
	};

	/**
	 * 对请求结果返回对数据
	 */
	@Override
	public void doPostAction(int requestType, int statusCode, String result) {
		// Shared callback for every HttpDataPost in this class. It clears the submit guard and
		// progress bar, shows general failure toasts, and then branches on the request type given
		// when the post was built.
		isSubmit = false;
		hideProgressBar();
		// A "no-login" answer returns before the switch, so no type-specific handling runs.
		if (result.equals("no-login")) {
			Toast.makeText(activity, "登录认证异常，稍后重试", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Applies to every request type; for type 1, newGroupAction may then show its own failure
		// toast as well.
		if (statusCode != 0) {
			Toast.makeText(activity, "数据提交失败，请稍后重试", Toast.LENGTH_SHORT).show();
		} else {
			if (result.indexOf("失败") != -1) {
				Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
			}
		}

		switch (requestType) {
		case 1: // 新建群组
			newGroupAction(statusCode, result);
			break;
		case 2:
			if (result.indexOf("失败") != -1) {
				Toast.makeText(activity, "添加组成员失败", Toast.LENGTH_SHORT).show();
			}
			break;
		case 3: // 退出群组
			if (statusCode != 0 || result.indexOf("失败") != -1) {
				break;
			}
			Toast.makeText(activity, "成功退出群组", Toast.LENGTH_SHORT).show();
			// Result code 2301 reports to the caller that the user has left the group; the disband
			// branch below uses the same code.
			activity.setResult(2301);
			activity.finish();
			break;
		case 4: // 解散群组
			if (statusCode != 0 || result.indexOf("失败") != -1) {
				break;
			}
			Toast.makeText(activity, "成功解散群组", Toast.LENGTH_SHORT).show();
			activity.setResult(2301);
			activity.finish();
			break;
		}
	}

	/**
	 * Handles a create answer of the form "id;icon;name;extra". On success it either opens a chat
	 * with the new group or returns the group to the calling activity, then finishes.
	 */
	private void newGroupAction(int statusCode, String result) {
		isSubmit = false;
		hideProgressBar();
		if (result.equals("no-login")) {
			Toast.makeText(activity, "登录认证异常，稍后重试", Toast.LENGTH_SHORT).show();
			return;
		}
		if (statusCode != 0 || result.indexOf("失败") != -1) {
			Toast.makeText(activity, "数据提交失败，请稍后重试", Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			// For example, "g1;ic9;Team;3" yields chatUserId "g1", chatUserIcon "ic9" and
			// chatUserName "Team(3)".
			String[] tmps = result.split(";");
			if (!isFromChatList) {
				Toast.makeText(activity, "成功创建群组", Toast.LENGTH_SHORT).show();

				// The flag is added because the activity is started from the base context rather
				// than from the activity itself.
				Intent intent = new Intent(activity.getBaseContext(), Class.forName("net.peltevel.chat.ChatActivity"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("chatUserId", tmps[0]);
				intent.putExtra("chatUserIcon", tmps[1]);
				intent.putExtra("chatUserName", tmps[2] + "(" + tmps[3] + ")");
				intent.putExtra("chatUserSex", "1");
				activity.getBaseContext().startActivity(intent);
				activity.overridePendingTransition(0, 0);
			} else {
				// Hands the group back under result code 1000; the cast requires the hosting
				// activity to be a GroupManageActivity.
				Intent data = new Intent();
				data.putExtra("group", new String[] { tmps[0], tmps[1], tmps[2] + "(" + tmps[3] + ")" });
				activity.setResult(1000, data);
				((GroupManageActivity)activity).isNoExitAnimation = true;
			}
		} catch (Exception ex) {

		}
		// Reached after a successful post even when parsing threw, because the catch block is
		// empty.
		activity.finish();
	}

	/**
	 * 判断是否已经点击过提交
	 */
	private boolean isSubmit = false;

	/**
	 * 标记是否是从联系人列表创建群组过来
	 */
	private boolean isFromChatList = false;

	/**
	 * Maps member id to the same DataItem objects held in _dataList; every add or remove has to
	 * update both.
	 */
	private HashMap<String, DataItem> userMap = new HashMap<String, DataItem>();
	/**
	 * Decided in getView as groupId == null.
	 */
	private boolean isCreateNewGroup = false;

	/**
	 * Builds the whole screen once per instance. groupId and groupName must be set before the
	 * call, because they choose between create and view mode and set the title.
	 */
	public View getView(Activity activity) {
		if (main != null) {
			return main;
		}
		this.activity = activity;
		w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;

		main = new LinearLayout(activity);
		main.setBackgroundColor(Color.WHITE);

		LinearLayout panel = main;

		panel.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(w, h);
		panel.setLayoutParams(panelParams);

		header = TopNavigator.getTopNavigator(activity);
		if (groupName == null) {
			header.setTitle("新建群组");
		} else {
			header.setTitle(groupName);
		}
		header.setBackOnClickListener(backClick);

		main.addView(header.getView());
		int headerHeight = header.getHeight();

		int statusBarHeight = 0;
		if (TopNavigator.isHideStatusBar() == false) {
			statusBarHeight = UITools.getStatusHeight(activity);
		}

		// A null group id means a new group is being created.
		isCreateNewGroup = groupId == null;
		
		lineBgColor = Color.parseColor("#F1F1F1");
		lineColor = Color.parseColor("#EFEFEF");

		scrollView = new ScrollView(activity);
		if (isCreateNewGroup) {
			scrollView.setBackgroundColor(Color.WHITE);
		} else {
			scrollView.setBackgroundColor(lineBgColor);
		}
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(w, h - header.getHeight()));
		panel.addView(scrollView);

		LinearLayout scrollPanel = new LinearLayout(activity);
		scrollPanel.setBackgroundColor(Color.WHITE);
		scrollPanel.setOrientation(LinearLayout.VERTICAL);
		scrollPanel.setLayoutParams(new LinearLayout.LayoutParams(w, h - header.getHeight()));
		scrollView.addView(scrollPanel);

		this.scrollPanel = scrollPanel;

		leftMargin = header.getDip2Pix(15);

		groupInfo = new TextView(activity);
		groupInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		groupInfo.setTextColor(Color.parseColor("#292b2b"));
		groupInfo.setText("群组人数");
		LinearLayout.LayoutParams idParams = new LinearLayout.LayoutParams(header.getDip2Pix(150), header.getDip2Pix(30));
		idParams.topMargin = leftMargin;
		idParams.leftMargin = leftMargin;
		groupInfo.setLayoutParams(idParams);
		scrollPanel.addView(groupInfo);

		// This grid expands to its full height, so the surrounding ScrollView handles scrolling.
		GridView gridView = new NoScrollGridView(activity);
		gridView.setBackgroundColor(Color.WHITE);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT)); // 防止拉动的时候,出现黑色背影
		LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		gridParams.topMargin = leftMargin / 2;
		gridParams.leftMargin = leftMargin;
		gridParams.rightMargin = leftMargin;
		gridView.setLayoutParams(gridParams);
		gridView.setNumColumns(columnCount);
		adapter = new GridAdapter();
		gridView.setAdapter(adapter);
		scrollPanel.addView(gridView);

		// Tapping a cell removes that member, but only for pending entries (status 0) that are
		// neither the user nor the "+" placeholder.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				closeKeyboard(v);

				String loginId = LoginAction.getInstance().getLoginId();
				DataItem item = _dataList.get(position);
				if (item == null || item.id.equals(loginId) || "+".equals(item.id)) {
					return;
				}
				if (item.status == 1) { // 正常状态的成员不能删除
					return;
				}
				// Removes the entry from both the map and the list, so the user can pick this
				// person again later.
				userMap.remove(item.id);
				_dataList.remove(position);
				refresh();
			}
		});

		SepratorLine line = new SepratorLine(activity.getBaseContext());
		line.setBackgroundColor(lineBgColor);
		line.setBorderColor(lineColor);
		scrollPanel.addView(line);
		((LinearLayout.LayoutParams) line.getLayoutParams()).height = header.getDip2Pix(15);

		LinearLayout layout = new LinearLayout(activity);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, header.getDip2Pix(30));
		layoutParams.topMargin = leftMargin;
		layoutParams.leftMargin = leftMargin;
		layoutParams.rightMargin = leftMargin;
		layout.setLayoutParams(layoutParams);
		scrollPanel.addView(layout);

		// Fixed label width; the name field gets the rest of the row after the side margins.
		int size = header.getDip2Pix(80);

		TextView titleView = new TextView(activity);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		titleView.setTextColor(Color.parseColor("#292b2b"));
		titleView.setText("群组名称");
		titleView.setLayoutParams(new LinearLayout.LayoutParams(size, header.getDip2Pix(30)));
		layout.addView(titleView);

		EditText textView = new EditText(activity);
		textView.setSingleLine();
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		textView.setBackground(null);
		textView.setHint("请输入群组名称");
		textView.setTextColor(Color.parseColor("#a9a9a9"));
		textView.setHintTextColor(Color.parseColor("#C0C0C0"));
		textView.setPadding(0, 0, 0, 0);
		textView.setLayoutParams(new LinearLayout.LayoutParams(w - size - leftMargin * 2, header.getDip2Pix(30)));
		layout.addView(textView);
		_groupName = textView;

		View v = new View(activity);
		v.setBackgroundColor(Color.parseColor("#E5E5E5"));
		LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, header.getDip2Pix(0.5));
		vParams.topMargin = leftMargin / 2;
		v.setLayoutParams(vParams);
		scrollPanel.addView(v);

		size = header.getDip2Pix(100);

		titleView = new TextView(activity);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		titleView.setTextColor(Color.parseColor("#292b2b"));
		titleView.setText("群组描述");
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(size, header.getDip2Pix(30));
		titleParams.topMargin = leftMargin;
		titleParams.leftMargin = leftMargin;
		titleView.setLayoutParams(titleParams);
		scrollPanel.addView(titleView);

		textView = new EditText(activity);
		textView.setGravity(Gravity.TOP);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		textView.setBackground(null);
		textView.setHint("请输入群组描述");
		textView.setTextColor(Color.parseColor("#a9a9a9"));
		textView.setHintTextColor(Color.parseColor("#C0C0C0"));
		textView.setPadding(0, 0, 0, 0);
		LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(w - leftMargin * 2, header.getDip2Pix(60));
		txtParams.leftMargin = leftMargin;
		textView.setLayoutParams(txtParams);
		scrollPanel.addView(textView);
		_groupDesc = textView;

		// Order matters: self goes to index 0, the other person is appended, and then the "+"
		// placeholder below is appended last.
		if (isCreateNewGroup) {
			addSelfByNewGroup();
			addOtherByNewGroup();
		}


		// Set here, before the group fetch starts, because doFetchAction compares the owner id
		// against it.
		myId = LoginAction.getInstance().getLoginId();
		// The "+" placeholder cell; status 1 hides the pending badge, and the adapter draws the
		// last position as the add button.
		DataItem item = new DataItem();
		item.id = "+";
		item.name = "[添加]";
		item.icon = "1";
		item.online = "10";
		item.status = 1;
		_dataList.add(item);

		groupInfo.setText("群组人数(" + (_dataList.size() - 1) + ")");

		/* 隐藏键盘 */
		main.setFocusable(true);
		main.setFocusableInTouchMode(true);
		// Touching empty space hides the keyboard; returning false lets the touch continue to
		// other handlers.
		main.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				closeKeyboard(v);
				return false;
			}
		});

		// View mode locks the text fields, adds the exit button, and fetches group data with
		// request type 1, ending after a single fetch.
		if (isCreateNewGroup == false) {
			_groupName.setEnabled(false);
			_groupDesc.setEnabled(false);

			addButton();

			String addr = "fetch/loaddata.jsp?idx=im02&gid=" + groupId;
			httpFetch = new HttpFetch(addr, this, 1);
			httpFetch.setFetchMethod(HttpFetch.END_AFTER_FETCH);
			httpFetch.startTask();
		} else {
			// The creator counts as admin and gets the save button.
			isGroupAdmin = true;
			addRightButton();
		}

		// The id lets ViewSizeObserve locate the scroll view; header plus status bar height is
		// passed as the offset.
		scrollView.setId(9001);
		ViewSizeObserve.createViewSizeObserve(main, 9001, headerHeight + statusBarHeight).setOnLayoutListener(onLayoutListener);

		return main;
	}

	/**
	 * Adds "保存" (save) in create mode, or "修改" (modify), which opens ModifyGroup. It runs from
	 * getView for new groups and from doFetchAction only for the group admin.
	 */
	private void addRightButton() {
		TextView right = new TextView(activity);
		right.setTextColor(Color.parseColor("#FFFFFF"));
		right.setGravity(Gravity.CENTER);
		right.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		header.addRightButton(right);

		if (isCreateNewGroup) {
			right.setText("保存");
			right.setOnClickListener(submitClick);
		} else {
			right.setText("修改");
			right.setOnClickListener(rightButtonListener);
		}
	}

	/**
	 * 修改群组信息后的回调方法
	 */
	private ModifyGroup.ModifyGroupAction _modifyGroupAction = new ModifyGroup.ModifyGroupAction() {
		// ModifyGroup's work is bracketed by this screen's shared progress bar through startAction
		// and endAction.
		@Override
		public void startAction() {
			showProgressBar();
		}

		@Override
		public void endAction() {
			hideProgressBar();
		}

		@Override
		public void setValue(ArrayList<DataItem> dataList, String strGroupName, String strGroupDesc) {
			// When a new member list arrives, it replaces both _dataList and userMap wholesale
			// before the grid is refreshed.
			if (dataList != null) {
				_dataList.clear();
				userMap.clear();
				for (int i = 0; i < dataList.size(); i++) {
					userMap.put(dataList.get(i).id, dataList.get(i));
				}

				_dataList.addAll(dataList);
				refresh();
			}
			_groupName.setText(strGroupName);
			_groupDesc.setText(strGroupDesc);
			header.getTitleView().setText(strGroupName);
			groupName = strGroupName;

			// Makes the back button return the updated title to the caller.
			isModifyGroup = true;
		}
	};

	/**
	 * 标志以前修改过群组信息了
	 */
	protected boolean isModifyGroup = false;

	/**
	 * Created on the first modify click and kept for later clicks.
	 */
	private ModifyGroup modifyGroup = null;
	private View.OnClickListener rightButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The first click builds the editor and adds it full-screen over the content; later
			// clicks push the current values into it again and make it visible.
			if (modifyGroup == null) {
				modifyGroup = new ModifyGroup();
				modifyGroup.modifyGroupAction = _modifyGroupAction;

				modifyGroup.groupId = groupId;
				modifyGroup.strGroupName = groupName;
				modifyGroup.strGroupDesc = groupDesc;
				modifyGroup.addData(_dataList);
				View mv = modifyGroup.getView(activity);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
				activity.addContentView(mv, params);
			} else {
				modifyGroup.groupId = groupId;
				modifyGroup.strGroupName = groupName;
				modifyGroup.strGroupDesc = groupDesc;
				modifyGroup.addData(_dataList);
				modifyGroup.refresh();
				View mv = modifyGroup.getView(activity);
				mv.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Shows a confirm dialog; the admin disbands the group (request type 4) and anyone else leaves
	 * it (request type 3).
	 */
	private View.OnClickListener exitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String title = null;
			if (isGroupAdmin) {
				title = "确定要解散群组吗？";
			} else {
				title = "确定要退出群组吗？";
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			// The dialog cannot be dismissed by back or by touching outside, only through its two
			// buttons.
			builder.setCancelable(false);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (isGroupAdmin) {
						deleteGroup();
					} else {
						exitGroup();
					}
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	};

	/**
	 * Used only in view mode; exitBtn is kept so doFetchAction can relabel it for the admin.
	 */
	private void addButton() {
		SepratorLine line = new SepratorLine(activity.getBaseContext());
		line.setBackgroundColor(lineBgColor);
		line.setBorderColor(lineColor);
		scrollPanel.addView(line);
		((LinearLayout.LayoutParams) line.getLayoutParams()).height = header.getDip2Pix(15);

		Button btn = new Button(activity);

		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(w, header.getDip2Pix(46));
		btn.setLayoutParams(btnParams);

		btn.setBackgroundColor(Color.WHITE);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		btn.setTextColor(Color.RED);
		btn.setText("退出群组");
		btn.setGravity(Gravity.CENTER);
		scrollPanel.addView(btn);
		exitBtn = btn;

		btn.setOnClickListener(exitClickListener);

		// The complaint entry is added only when the server URL contains the substring checked
		// here.
		if (Parameter.SERVER_URL.indexOf(".peltevel.") != -1) {
			addComplainButton();
		}

		// Blank band in the line background color below the buttons.
		View v = new View(activity);
		v.setBackgroundColor(lineBgColor);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, header.getDip2Pix(30));
		v.setLayoutParams(params);
		scrollPanel.addView(v);
	}

	private void addComplainButton() {
		SepratorLine line = new SepratorLine(activity.getBaseContext());
		line.setBackgroundColor(lineBgColor);
		line.setBorderColor(lineColor);
		scrollPanel.addView(line);
		((LinearLayout.LayoutParams) line.getLayoutParams()).height = header.getDip2Pix(15);


		TextView button = new TextView(activity);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		button.setBackgroundColor(Color.WHITE);
		button.setTextColor(Color.RED);
		button.setText("举报投诉");
		button.setGravity(Gravity.CENTER);
		button.setLayoutParams(new LinearLayout.LayoutParams(w, header.getDip2Pix(50)));

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toSubmitPage();
			}
		});
		scrollPanel.addView(button);
	}

	/**
	 * Opens the complaint form in MainWebActivity, whose header button runs submitForm() in the
	 * page.
	 */
	private void toSubmitPage() {
		WebParameter parameter = new WebParameter();
		parameter.setTitle("举报投诉");
		parameter.setRemainWebHead(false);
		parameter.setTitle("举报投诉");
		parameter.setRightButtonName("提交");
		parameter.setRightButtonJs("submitForm();");
		parameter.setNativeAlert(true);
		parameter.setRightViewClass(null);
		parameter.setTagData(null);
		parameter.setUrl("gettemplate.jsp?temp_Id=2122");

		Intent dep = new Intent();
		dep.setClass(activity, MainWebActivity.class);
		// The parameters go through a static holder rather than the intent, so it must be set
		// before the activity starts.
		TempSaveObject.webParameter = parameter;
		activity.startActivityForResult(dep, 1000);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * 新建群组时把自己加入到列表第一个，并且不能删除
	 */
	private void addSelfByNewGroup() {
		// Called only in create mode, before the placeholder is appended.
		LoginAction user = LoginAction.getInstance();

		DataItem item = new DataItem();
		item.id = user.getLoginId();
		item.name = user.getUserCnName();
		item.icon = user.getUserIconId();
		// The two-character online value is built as the user's sex value followed by "0",
		// matching the form used for other members.
		item.online = user.getUserSex() + "0";
		// Status 1 blocks removal from the grid and hides the pending badge.
		item.status = 1;
		_dataList.add(0, item);

		userMap.put(user.getLoginId(), item);
	}

	/**
	 * 如果从聊天列表直接创建群组，则把对方加入到列表
	 */
	private void addOtherByNewGroup() {
		// The "other" array must hold id, name, icon and online value at indices 0 to 3.
		Intent intent = activity.getIntent();
		String[] other = (String[]) intent.getStringArrayExtra("other");
		if (other == null) {
			return;
		}
		isFromChatList = true;

		DataItem item = new DataItem();
		item.id = other[0];
		item.name = other[1];
		item.icon = other[2];
		item.online = other[3];
		// Status 0 marks this person as pending, so the grid shows a badge and allows removal.
		item.status = 0;
		_dataList.add(item);

		userMap.put(other[0], item);
	}

	/**
	 * Merges members picked elsewhere. The input is a ";;"-separated list of "/"-separated fields,
	 * read as id at 0, name at 1, icon at 3 and an online value from the first character of field
	 * 4.
	 */
	public void addMembers(String result) {
		String[] tmps = result.split(";;");
		
		StringBuilder groupSb = new StringBuilder();
		
		String[] tt = null;
		int oldCount = _dataList.size();
		int i;
		DataItem item;
		for (i = 0; i < tmps.length; i++) {
			tt = tmps[i].split("/");
			// Ids already in userMap are skipped, so picking the same person twice adds nothing.
			item = userMap.get(tt[0]);
			if (item == null) {
				item = new DataItem();
				item.id = tt[0];
				item.name = tt[1];
				item.icon = tt[3];
				// For example, "u1/Ann/x/i7/1b" gives id "u1", name "Ann", icon "i7" and online
				// "10".
				item.online = tt[4].substring(0, 1) + "0";

				// Members added to an existing group count as normal; in create mode they stay
				// pending and can be removed.
				if (isCreateNewGroup == false) {
					item.status = 1;
				}

				// Inserts just before the trailing "+" entry; the index is clamped to 0 for an
				// empty list.
				int index = _dataList.size() - 1;
				if (index < 0) {
					index = 0;
				}
				_dataList.add(index, item);
				userMap.put(tt[0], item);
				
				// Only existing groups collect "id/name;" pairs for immediate upload.
				if(groupId != null) {
					groupSb.append(item.id);
					groupSb.append("/");
					groupSb.append(item.name);
					groupSb.append(";");
				}
			}
		}

		// Refreshes only when at least one new member was inserted.
		if (_dataList.size() - oldCount > 0) {
			refresh();
		}
		
		// Sending new members counts as a modification, so the back button reports the new title.
		if(groupSb.length() > 0) {
			isModifyGroup = true;
			addGroupMembers(groupSb.toString());
		}
	}

	/**
	 * Re-renders the grid and updates the count label, which subtracts one for the "+"
	 * placeholder.
	 */
	private void refresh() {
		try {
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}

		groupInfo.setText("群组人数(" + (_dataList.size() - 1) + ")");
	}

	/**
	 * Closes the keyboard and finishes; after a change it first returns result 2300 with a title
	 * such as "Team(4)", the name followed by the member count without the placeholder.
	 */
	private View.OnClickListener backClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // 强制隐藏键盘

			if (isModifyGroup) {
				String title = groupName + "(" + (_dataList.size() - 1) + ")";

				Intent intent = new Intent();
				intent.putExtra("title", title);
				activity.setResult(2300, intent);
			}

			activity.finish();
		}
	};

	private UserIconManage uim = new UserIconManage();

	/**
	 * 刷新头像
	 */
	private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
		// Redraws the grid after avatar downloads so the cells pick up the new images.
		public void finishDownload(int type, String[] lastIds) {
			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
			}
		}
	};

	private EditText _groupName = null;
	private EditText _groupDesc = null;

	/**
	 * Ordered members shown in the grid; getView leaves the "+" placeholder as the last entry and
	 * inserts new members before it.
	 */
	protected ArrayList<DataItem> _dataList = new ArrayList<DataItem>();

	/**
	 * One grid cell: id, display name, icon key, a two-character online value passed to the icon
	 * manager, and status.
	 */
	class DataItem {
		protected String id = null;
		protected String name = null;
		protected String icon = null;
		protected String online = null;
		protected int status = 0; // 0:等待，1:正常
	}

	/**
	 * Draws each member as an avatar with a name below it, a pending badge at the avatar's top
	 * right, and a "+" image for the last position.
	 */
	class GridAdapter extends BaseAdapter {
		private UserIconManage.IconContext iContext = null; // 头像内容
		private int padding = header.getDip2Pix(18);
		/**
		 * For example, w = 1080 and leftMargin = 45 give (1080 - 90) / 5 = 198 pixels per cell.
		 */
		private int itemWidth = (w - leftMargin * 2) / columnCount;

		/**
		 * Registers the download listener so later avatar loads trigger notifyDataSetChanged.
		 */
		public GridAdapter() {
			DisplayMetrics metrics = activity.getBaseContext().getResources().getDisplayMetrics();
			float density = metrics.density;
			iContext = uim.newIconContext(activity, density, UserIconManage.IconContext.ICON_TYPE_BIG);
			uim.setOnDownloadListener(onDownloadListener);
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
			DataItem item = (DataItem) getItem(position);

			FrameLayout fromView = null;
			FrameLayout iconView = null;
			ImageView tag = null;

			LinearLayout tagView = null;
			TextView textView = null;

			boolean isNew = false;
			// A new cell is built with fixed child ids 1000 to 1003, which the recycle branch uses
			// to find its parts again.
			if (convertView == null) {
				isNew = true;
				fromView = new FrameLayout(activity);
				iconView = uim.getIconViewById(iContext, null, item.icon, item.online);
				iconView.setId(1000);
				FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				// Centers the avatar in the cell: half the cell width minus half the avatar size.
				fParams.leftMargin = itemWidth / 2 - iContext.getRadius() / 2;
				iconView.setLayoutParams(fParams);
				fromView.addView(iconView);

				int tagSize = header.getDip2Pix(14);
				int tagHeight = header.getDip2Pix(3);

				tagView = new LinearLayout(activity);
				tagView.setId(1001);
				FrameLayout.LayoutParams tParams = new FrameLayout.LayoutParams(tagSize, tagSize);
				tagView.setBackground(UITools.createShape(tagSize, "#E5E5E5"));
				// Places the badge at the avatar's right edge, pulled in by one fifth of the badge
				// size.
				tParams.leftMargin = itemWidth / 2 + iContext.getRadius() / 2 - tagSize / 5;
				tagView.setLayoutParams(tParams);
				fromView.addView(tagView);

				TextView xView = new TextView(activity);
				xView.setBackgroundColor(Color.parseColor("#F5F5F5"));
				LinearLayout.LayoutParams xParams = new LinearLayout.LayoutParams(tagSize - header.getDip2Pix(2), tagHeight);
				xParams.leftMargin = header.getDip2Pix(1);
				xParams.gravity = Gravity.CENTER_VERTICAL;
				xView.setLayoutParams(xParams);
				tagView.addView(xView);

				tag = new ImageView(activity);
				tag.setImageResource(R.drawable.plus);
				tag.setId(1003);
				FrameLayout.LayoutParams tag1Params = new FrameLayout.LayoutParams(iContext.getRadius(), iContext.getRadius());
				tag1Params.leftMargin = itemWidth / 2 - iContext.getRadius() / 2;
				tag.setLayoutParams(tag1Params);
				tag.setBackground(UITools.createShape(iContext.getRadius() / 2, "#C5C5C5"));
				fromView.addView(tag);

				// Only the "+" image opens the user picker; taps on avatars reach the grid's item
				// click listener instead.
				tag.setOnClickListener(addMemberListener);

				textView = new TextView(activity);
				textView.setId(1002);
				textView.setSingleLine();
				textView.setEllipsize(TextUtils.TruncateAt.END);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				textView.setTextColor(Color.parseColor("#202020"));

				// The name sits below the avatar, uses 95% of the cell width, and is cut with an
				// ellipsis.
				FrameLayout.LayoutParams tParams1 = new FrameLayout.LayoutParams((int) (itemWidth * 0.95), FrameLayout.LayoutParams.WRAP_CONTENT);
				tParams1.gravity = Gravity.CENTER_HORIZONTAL;
				tParams1.topMargin = iContext.getRadius() + leftMargin / 3;
				tParams1.bottomMargin = padding;
				textView.setLayoutParams(tParams1);
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				fromView.addView(textView);
			} else {
				// A recycled cell has its child views looked up by id and rebound below.
				fromView = (FrameLayout) convertView;
				iconView = (FrameLayout) fromView.findViewById(1000);
				tagView = (LinearLayout) fromView.findViewById(1001);
				textView = (TextView) fromView.findViewById(1002);
				tag = (ImageView) fromView.findViewById(1003);
			}

			if (item.status == 1) { // 正常用户
				tagView.setVisibility(View.INVISIBLE);
			} else {
				tagView.setVisibility(View.VISIBLE);
			}

			textView.setText(item.name);
			// Every position except the last shows the member's avatar; the last shows the "+"
			// image. A recycled cell reloads the avatar for its new item.
			if (position < getCount() - 1) {
				if (!isNew) {
					uim.getIconViewById(iContext, iconView, item.icon, item.online);
				}
				iconView.setVisibility(View.VISIBLE);
				tag.setVisibility(View.GONE);
			} else {
				iconView.setVisibility(View.GONE);
				tag.setVisibility(View.VISIBLE);
			}

			return fromView;
		}
	}

	/**
	 * A GridView that measures all of its rows, so it can sit inside a ScrollView.
	 */
	static class NoScrollGridView extends GridView {
		public NoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public NoScrollGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public NoScrollGridView(Context context) {
			super(context);
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// 这里通过计算,重新设置高度
			int mexpandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
			// AT_MOST with Integer.MAX_VALUE >> 2 lets the grid take the height it needs; the
			// shift keeps the size clear of the two mode bits that MeasureSpec uses.
			super.onMeasure(widthMeasureSpec, mexpandSpec);

		}
	}

	/**
	 * Opens SelectUserActivity with request code 2018, passing the current member ids except the
	 * placeholder as "users" so they can be marked as already chosen.
	 */
	private View.OnClickListener addMemberListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent dep = new Intent();
			dep.setClass(activity, SelectUserActivity.class);
			dep.putExtra("param", new String[] { "fetch/getcsvuser.jsp", "1", "1" });

			// With only the placeholder in the list, no "users" extra is sent.
			if (_dataList.size() >= 2) {
				String[] ids = new String[_dataList.size() - 1];
				for (int i = 0; i < (_dataList.size() - 1); i++) {
					ids[i] = _dataList.get(i).id;
				}
				dep.putExtra("users", ids);
			}
			activity.startActivityForResult(dep, 2018);
			activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	};

	/**
	 * Lets the group fetch continue after resume; does nothing in create mode.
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

	/**
	 * Makes the fetch wait while the screen is paused.
	 */
	public void doPause() {
		if (httpFetch != null) {
			httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		}
	}

	/**
	 * Handles the group load. Row 0 holds the owner id, name and description; each later row holds
	 * a member's id, name, icon and online value.
	 */
	@Override
	public void doFetchAction(int requestType, int resultStatus, String result) {
		if (resultStatus != 0) {
			showMessage("获取数据失败");
			return;
		}

		try {
			ArrayList<String[]> dataList = XmlParser.readXmlData(result);
			// No rows means the server sent a bare code in head tags: "1", "2" and "3" show
			// messages, and any other code shows nothing.
			if (dataList.size() <= 0) {
				String msg = result.replaceFirst("<head>", "").replaceFirst("<\\/head>", "");
				if ("2".equals(msg)) {
					showMessage("指定群组已经不存在");
				} else if ("1".equals(msg)) {
					showMessage("未知的参数错误");
				} else if ("3".equals(msg)) {
					showMessage("您没有该群组的查看权限");
				}
				return;
			}

			String[] infos = dataList.get(0);
			// The admin check runs before the buttons below are chosen.
			isGroupAdmin = myId.equals(infos[0]);
			groupName = infos[1];
			groupDesc = infos[2];
			// An empty description is shown as "暂无简介" (no description yet).
			if (groupDesc == null || "".equals(groupDesc)) {
				groupDesc = "暂无简介";
			}

			_groupName.setText(groupName);
			_groupDesc.setText(groupDesc);

			// Only the admin gets the modify button and has the exit button relabeled to "解散群组"
			// (disband group).
			if (isGroupAdmin == true) {
				addRightButton();
				exitBtn.setText("解散群组");
			}

			// Members already present are skipped; new ones are inserted before the "+" entry as
			// normal members.
			for (int i = 1; i < dataList.size(); i++) {
				infos = dataList.get(i);
				DataItem item = userMap.get(infos[0]);
				if (item == null) {
					item = new DataItem();
					item.id = infos[0];
					item.name = infos[1];
					item.icon = infos[2];
					item.online = infos[3].substring(0, 1) + "0";

					item.status = 1;

					int index = _dataList.size() - 1;
					if (index < 0) {
						index = 0;
					}
					_dataList.add(index, item);
					userMap.put(infos[0], item);
				}
			}

			// Makes sure the admin's own entry cannot be removed from the grid.
			if (isGroupAdmin == true) {
				DataItem item = userMap.get(myId);
				if (item != null) {
					item.status = 1;
				}
			}

			hideMessage();
			refresh();
		} catch (Exception ex) {
			// Any parse or index error is only logged; the screen stays as it was.
			Log.e("test1", String.valueOf(ex.getMessage()));
		}
	}

	/**
	 * Panel with an image and a message, built on first use and shown instead of the scroll view.
	 */
	private LinearLayout noMessagePanel = null;

	private void hideMessage() {
		if (noMessagePanel == null) {
			return;
		}

		noMessagePanel.setVisibility(View.GONE);
		scrollView.setVisibility(View.VISIBLE);
		Button btn = (Button) main.findViewById(801);
		if (btn != null) {
			btn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the scroll view and shows the message panel, creating it once below the header or
	 * reusing it by updating the text view with id 800.
	 */
	private void showMessage(String message) {
		scrollView.setVisibility(View.GONE);
		Button btn = (Button) main.findViewById(801);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}

		if (noMessagePanel == null) {
			noMessagePanel = new LinearLayout(activity);
			noMessagePanel.setOrientation(LinearLayout.VERTICAL);

			int wi = header.getDip2Pix(230);
			int hi = header.getDip2Pix(150);
			int hi2 = header.getDip2Pix(20);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(wi, hi + hi2);
			params.leftMargin = (w - wi) / 2;
			params.topMargin = h / 4;
			noMessagePanel.setLayoutParams(params);

			ImageView imageView = new ImageView(activity);
			LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(wi, hi);
			imageParams.gravity = Gravity.CENTER_HORIZONTAL;
			imageView.setLayoutParams(imageParams);
			imageView.setImageResource(R.drawable.nochatmsg);

			noMessagePanel.addView(imageView);

			TextView textView = new TextView(activity);
			textView.setId(800);
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(wi, hi2);
			textView.setGravity(Gravity.CENTER);
			textView.setLayoutParams(textParams);
			textView.setTextColor(Color.parseColor("#ABABAB"));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			textView.setText(message);

			noMessagePanel.addView(textView);

			((LinearLayout) main).addView(noMessagePanel);
		} else {
			TextView textView = (TextView) noMessagePanel.findViewById(800);
			textView.setText(message);

			noMessagePanel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Taps on an EditText leave the keyboard open; any other view hides it.
	 */
	private void closeKeyboard(View v) {
		if (v instanceof EditText) { // 点击输入框时不隐藏键盘
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
	}

	/**
	 * Posts new members as "id/name;" pairs; request type 2 only toasts on failure.
	 */
	private void addGroupMembers(String userIds) {
		showProgressBar();
		HttpDataPost post = new HttpDataPost("fetch/mpost.jsp?idx=ima02", GroupDetail.this, 2);
		post.addParamAndValue("userIds", userIds);
		post.addParamAndValue("groupId", groupId);
		post.startTask();
	}

	/**
	 * Request type 3; on success doPostAction finishes with result 2301.
	 */
	private void exitGroup() {
		showProgressBar();
		HttpDataPost post = new HttpDataPost("fetch/mpost.jsp?idx=ima04", GroupDetail.this, 3);
		post.addParamAndValue("groupId", groupId);
		post.startTask();
	}

	/**
	 * Request type 4; on success doPostAction finishes with result 2301.
	 */
	private void deleteGroup() {
		showProgressBar();
		HttpDataPost post = new HttpDataPost("fetch/mpost.jsp?idx=ima05", GroupDetail.this, 4);
		post.addParamAndValue("groupId", groupId);
		post.startTask();
	}

	private ProgressBar progressBar = null;

	/**
	 * The spinner is added over the activity content on first use, and later calls only show it
	 * again.
	 */
	private void showProgressBar() {
		if (progressBar == null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			ProgressBar pb = new ProgressBar(activity, null, android.R.attr.progressBarStyleInverse);
			pb.setLayoutParams(params);
			// Gravity is set after setLayoutParams but on the same params object passed to
			// addContentView, so the spinner is centered.
			params.gravity = Gravity.CENTER;
			activity.addContentView(pb, params);

			progressBar = pb;
		} else {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	private void hideProgressBar() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}
}
