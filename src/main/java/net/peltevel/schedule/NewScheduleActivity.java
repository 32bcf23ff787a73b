/*
 * Builds a form screen in code for creating a schedule entry: a title, start and end times picked
 * in a calendar dialog, a description, a single-choice level, an alert period chosen from a
 * sliding sheet, and a grid of tracking users. Form fields are found again by fixed view ids
 * (3001–3004, 4000, 5000–5009). Handlers and doPostAction read the fields through those ids rather
 * than through stored references. The save handler checks the fields, posts them with HttpDataPost
 * and blocks repeat taps through isSubmit. doPostAction clears that flag, then either shows an
 * error dialog or returns the entered values with result code 2000 and finishes. The member grid
 * shares _dataList and userMap with the picker result handler, and _dataList always ends with one
 * "[添加]" item.
 */
package net.peltevel.schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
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

import net.peltevel.R;
import net.peltevel.activity.SelectUserActivity;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpPostAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.view.calendar.CalendarDailog;

public class NewScheduleActivity extends Activity implements HttpPostAction {
	/**
	 * Relative address of the save post; the submit handler hands it to HttpDataPost together with
	 * the number 13.
	 */
	private static String ADD_SCHEDULE_POST_URL = "fetch/mpost.jsp?idx=13";
	
    private GridAdapter adapter = null;
    private LinearLayout main = null;
    private HttpFetch httpFetch = null;
    /**
     * Screen width in pixels, set in onCreate before the checkboxes are built, because
     * createCheckBox measures their left margins back from it.
     */
    private int width = -1;
    /**
     * Column count of the member grid; GridAdapter also divides the usable width by it to get each
     * cell's width.
     */
    private int columnCount = 4;
    /**
     * Text size in sp used when createSubItem receives -1, and for the description box and section
     * subtitles.
     */
    private int textSize = 15;
    /**
     * Appended to a date passed in through the "dateStr" extra, and preset in the calendar when
     * the start field is empty.
     */
    private String defaultTime = "09:00";
    /**
     * Set on each submit by registering the "status" header; doPostAction reads it into slot 4 of
     * the returned array.
     */
    private HttpDataPost.ResponseHeader responseHeader = null;

    /**
     * Id of the level checkbox currently checked; the level sent is checkId - 5000, so the ids
     * 5000, 5008 and 5009 give levels 0, 8 and 9.
     */
    private int checkId = 5000;
    /**
     * Turns the three level checkboxes into a single-choice group: tapping one unchecks the
     * previously recorded box and records the new id.
     */
    private final View.OnClickListener checkboxOnCheckListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckBox o = (CheckBox) v;
            int id = v.getId();
            // Tapping the box that is already checked would toggle it off, so it is re-checked to
            // keep exactly one level selected.
            if (id == checkId) {
                o.setChecked(true);
                return;
            }

            // The previous box is looked up by its stored id before checkId is overwritten;
            // otherwise it could no longer be found.
            CheckBox checkBox = (CheckBox) main.findViewById(checkId);
            if (checkBox != null) {
                checkBox.setChecked(false);
            }

            checkId = id;
        }
    };

    /**
     * Period value last chosen in the alert sheet and sent as "alert"; 0, the initial value, is
     * shown as "无".
     */
    private int alertIndex = 0;
    private final AlertPeriod.OnItemClickListener alertPeriodListener = new AlertPeriod.OnItemClickListener() {
        @Override
        public void itemClick(int period, String periodName) {
            // 4000 is the right-aligned value text of the alert row built in onCreate.
            TextView textView = (TextView) main.findViewById(4000);
            if (period == 0) {
                textView.setText("无");
            } else {
                textView.setText("提前" + periodName);
            }
            alertIndex = period;
        }
    };
    private AlertPeriod alertPeriod = null;

    /**
     * The back arrow asks for confirmation only when the title or description holds text;
     * otherwise it closes at once.
     */
    private final View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isHasContentEdit()) {
                confirmExit();
            } else {
                backToMainView();
            }
        }
    };

    /**
     * Screen density, set at the top of onCreate; every getDip2Pix call depends on it, and while
     * it is 0 every conversion returns 0.
     */
    private float scale = 0;
    private UserIconManage uim = new UserIconManage();

    /**
     * Redraws the grid when an icon download finishes, so cells drawn before their image arrived
     * are refreshed; any exception from the redraw is dropped.
     */
    private final UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int type, String[] params) {
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Grid contents: the chosen members followed by one trailing "[添加]" item added by
     * showTraceUsers. The code treats the last element as that item, so the member count is size()
     * - 1.
     */
    protected ArrayList<DataItem> _dataList = new ArrayList<>();

    /**
     * The time text (3002 or 3003) whose row was tapped last; the calendar callback writes the
     * picked value into it.
     */
    private TextView clickedDateObj = null;
    private CalendarDailog calendarDailog = null;
    private CalendarDailog.ExecuteAction calendarAction = null;

    /**
     * Opens SelectUserActivity from the grid's plus cell with request code 2018, passing the ids
     * of members already chosen as the "users" extra.
     */
    private View.OnClickListener addMemberListener = new View.OnClickListener() {
        @Override
        public void onClick(View paramView) {
            Intent intent = new Intent();
            intent.setClass(getBaseContext(), SelectUserActivity.class);
            intent.putExtra("param", new String[]{"fetch/getcsvuser.jsp", "1", "1"});

            // With only the "[添加]" item present (size 1) no "users" extra is sent; with size 3 the
            // array holds the first two ids.
            if (_dataList.size() >= 2) {
                String[] users = new String[_dataList.size()-1];
                for (int i=0;i<(_dataList.size()-1);i++) {
                    users[i] = _dataList.get(i).id;
                }

                intent.putExtra("users", users);
            }
            startActivityForResult(intent, 2018);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    };

    /**
     * 由用户ID对应用户数据项
     */
    private HashMap<String, DataItem> userMap = new HashMap<>();

    /**
     * Blocks double submission; it is set just before the post starts and cleared at the top of
     * doPostAction.
     */
    private boolean isSubmit = false;
    private View.OnClickListener submitClick = new View.OnClickListener() {
        @Override
        public void onClick(View paramView) {
            String title = ((EditText) main.findViewById(3001)).getText().toString().trim();
            // Holds the text from the calendar, or the preset from "dateStr"; it is "" when
            // neither has been supplied.
            String startTime = ((TextView) main.findViewById(3002)).getText().toString();

            if (title.equals("")) {
                Toast.makeText(getBaseContext(), "请输入日程的标题内容", Toast.LENGTH_SHORT).show();
                return;
            }
            if (startTime.equals("")) {
                Toast.makeText(getBaseContext(), "请选择日程开始时间", Toast.LENGTH_SHORT).show();
                return;
            }

            String endTime = ((TextView) main.findViewById(3003)).getText().toString();
            // The end is compared with the start as text, ignoring case; an end equal to or before
            // the start in that ordering is rejected, and an empty end skips the check.
            if (!endTime.equals("") && endTime.compareToIgnoreCase(startTime) <= 0) {
                Toast.makeText(getBaseContext(), "日程结束时间不能小于开始时间", Toast.LENGTH_SHORT).show();
                return;
            }

            String desc = ((EditText)main.findViewById(3004)).getText().toString();

            // Level from the checked box id: for example, after tapping "紧急" checkId is 5009, so
            // "9" is sent.
            int iLevel = checkId - 5000;

            // This check comes after the field checks, so a rejected form never sets the flag;
            // once set, further taps do nothing until doPostAction runs.
            if (isSubmit) return;
            isSubmit = true;
            showProgressBar();

            HttpDataPost httpPost = new HttpDataPost(ADD_SCHEDULE_POST_URL, NewScheduleActivity.this, 13);
            httpPost.addParamAndValue("title", title);
            // Seconds are appended, so a picked value ending in "09:00" is sent ending in
            // "09:00:00"; the end time gets the same treatment.
            httpPost.addParamAndValue("startDate", startTime + ":00");
            if (!endTime.equals("")) {
                httpPost.addParamAndValue("endDate", endTime + ":00");
            }
            httpPost.addParamAndValue("desc", desc);
            httpPost.addParamAndValue("level", "" + iLevel);
            httpPost.addParamAndValue("alert", alertIndex+"");
            // The header is registered before the post starts, so its value can be read in
            // doPostAction.
            responseHeader = httpPost.addResponseHeader("status");
            // Joins member ids with commas and stops before the trailing "[添加]" item; ids a and b
            // plus that item give "a,b". With only the "[添加]" item, "tUsers" is not sent.
            if (_dataList.size() > 1) {
                StringBuilder sb = new StringBuilder();
                int i = 0;
                while (i<_dataList.size()-1) {
                    if (sb.length()>0) sb.append(",");
                    sb.append(_dataList.get(i).id);
                    i++;
                }
                httpPost.addParamAndValue("tUsers", sb.toString());
            }
            // The reply is handled in doPostAction, which clears isSubmit and hides the progress
            // bar.
            httpPost.startTask();

        }
    };

    /**
     * 上传数据时的进度条
     */
    private ProgressBar progressBar = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call stays ahead of the
        // layout code.
        this.requestWindowFeature(1);

        // A passed date gets the default time appended, so "X" becomes "X 09:00" and the start
        // field opens filled. A missing extra becomes "".
        String pDate = getIntent().getStringExtra("dateStr");
        if (pDate != null && !"".equals(pDate)) {
            pDate = pDate + " " + defaultTime;
        }
        if (pDate == null) pDate = "";

        // Density and width are read first, because every margin and size computed below goes
        // through getDip2Pix or width.
        scale = getBaseContext().getResources().getDisplayMetrics().density;
        final int la = getBaseContext().getResources().getDisplayMetrics().widthPixels;
        width = la;
        //顶级布局
        main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setBackgroundColor(Color.parseColor("#FFFFFF"));
        setContentView(this.main);

        TopNavigator topNav = TopNavigator.getTopNavigator(NewScheduleActivity.this);
        topNav.setTitle("新建日程");
        TextView saveView = new TextView(this);
        saveView.setTextColor(Color.parseColor("#FFFFFF"));
        saveView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        saveView.setText("保存");
        saveView.setGravity(Gravity.CENTER);
        topNav.setRightView(saveView);
        // The save text in the navigator bar is the only trigger for submitClick.
        saveView.setOnClickListener(submitClick);
        main.addView(topNav.getView());
        topNav.setBackOnClickListener(backClick);
        
        //内容布局(ScrollView)
        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        main.addView(scrollView);
        LinearLayout contentLayout = new LinearLayout(this);
        // The fields inside this layout get ids 3001–3004; the save handler, isHasContentEdit and
        // doPostAction find them through main.findViewById.
        contentLayout.setId(3000);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        scrollView.addView(contentLayout);
        contentLayout.setFocusable(true);
        contentLayout.setFocusableInTouchMode(true);

        // aPix (15dp) is used as the left and right margin and bPix (10dp) as the top offset for
        // the rows built below.
        int aPix = this.getDip2Pix(15);

        int bPix = this.getDip2Pix(10);

        EditText edit = new EditText(this);
        edit.setSingleLine();
        edit.setPadding(0, 0, 0, 0);
        edit.setHint("请输入日程标题");
        edit.setTextColor(Color.parseColor("#909090"));
        edit.setHintTextColor(Color.parseColor("#CCCCCC"));
        edit.setBackground(UITools.createShape(0, "#FFFFFF"));
        edit.setGravity(Gravity.CENTER_VERTICAL);
        edit.setId(3001);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

        LinearLayout.LayoutParams edit_params = new LinearLayout.LayoutParams(-1, this.getDip2Pix(30));
        edit_params.topMargin = aPix;
        edit_params.leftMargin = aPix;
        edit_params.rightMargin = aPix;

        edit.setLayoutParams(edit_params);
        contentLayout.addView(edit);

        contentLayout.addView(this.createSepratorLine(bPix, aPix));

        // createItemLine has already added this 50dp row and its separator to contentLayout; only
        // the row is returned, for filling.
        FrameLayout layout = createItemLine(contentLayout, true);

        TextView subItemView = this.createSubItem("开始时间", bPix, aPix);
        subItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard(v);
            }
        });
        layout.addView(subItemView);
        // dual 1 right-aligns the value with a 15dp right margin; the text starts as the preset
        // date, or "".
        TextView dualView = this.createSubItem(15, pDate, bPix, 0, 1);
        dualView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        dualView.setTextColor(Color.parseColor("#909090"));
        dualView.setHintTextColor(Color.parseColor("#CCCCCC"));
        dualView.setHint("请选择开始时间");
        dualView.setId(3002);

        layout.addView(dualView);
        dualView.setTextColor(Color.parseColor("#909090"));
        // Tapping anywhere on the row opens the calendar. An existing value is passed as the
        // selection; an empty field passes "" plus defaultTime instead.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                TextView textView = (TextView) paramView.findViewById(3002);
                clickedDateObj = textView;
                String dateStr = textView.getText().toString();
                if (!"".equals(dateStr)) {
                    selectDateTime(dateStr, null);
                } else {
                    selectDateTime("", defaultTime);
                }
            }
        });

        layout = createItemLine(contentLayout, true);
        subItemView = this.createSubItem("结束时间", bPix, aPix);
        subItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard(v);
            }
        });
        layout.addView(subItemView);
        // The end time starts empty, so it is optional and the range check in submitClick is
        // skipped unless one is picked.
        dualView = this.createSubItem(textSize, "", bPix, 0, 1);
        dualView.setId(3003);
        dualView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        layout.addView(dualView);
        dualView.setTextColor(Color.parseColor("#909090"));
        dualView.setHintTextColor(Color.parseColor("#CCCCCC"));
        dualView.setHint("请选择结束时间(可选)");

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                TextView textView = (TextView) paramView.findViewById(3003);
                clickedDateObj = textView;
                String dateStr = textView.getText().toString();
                if (!"".equals(dateStr)) {
                    selectDateTime(dateStr, null);
                } else {
                    // An empty end field opens the calendar preset to 09:00, the same value as
                    // defaultTime.
                    selectDateTime("", "09:00");
                }
            }
        });

        int halfPix = bPix / 2;

        contentLayout.addView(this.createSubTitle("描述", halfPix, aPix));

        // 描述内容
        EditText multiEdit = new EditText(this);
        multiEdit.setId(3004);
        multiEdit.setHint("请输入日程描述(非必填)");
        multiEdit.setBackground(UITools.createShape(0, "#FFFFFF"));
        multiEdit.setTextColor(Color.parseColor("#909090"));
        multiEdit.setHintTextColor(Color.parseColor("#CCCCCC"));
        multiEdit.setPadding(0, 0, 0, 0);
        multiEdit.setLineSpacing(1, (float) 1.1);
        multiEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        multiEdit.setSingleLine(false);
        // The description grows with its text up to 10 lines.
        multiEdit.setMaxLines(10);
        LinearLayout.LayoutParams edit_params2 = new LinearLayout.LayoutParams(-1, -2);
        edit_params2.topMargin = getDip2Pix(3);
        edit_params2.leftMargin = aPix;
        edit_params2.rightMargin = aPix;
        multiEdit.setLayoutParams(edit_params2);
        contentLayout.addView(multiEdit);

        contentLayout.addView(this.createSepratorLine(aPix, aPix));

        FrameLayout layout2 = createItemLine(contentLayout, true);
        layout2.addView(this.createSubItem("等级", bPix, aPix));
        layout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard(v);
            }
        });

        // createCheckBox sets each left margin to width minus the value given, so these values are
        // distances back from the right edge. At 1080px wide and density 3, bb = (1080 - 300) / 3
        // = 260 and cc = 195, giving left margins 365, 625 and 885.
        int bb = (la - getDip2Pix(100)) / 3;
        int cc = getDip2Pix(65);
        CheckBox checkbox2 = createCheckBox(" 一般", cc + bb * 2);
        // The ids 5000, 5008 and 5009 feed the checkId - 5000 level arithmetic; 5000 starts
        // checked to match checkId's initial value.
        checkbox2.setId(5000);
        checkbox2.setChecked(true);
        layout2.addView(checkbox2);
        checkbox2.setOnClickListener(checkboxOnCheckListener);

        CheckBox checkbox2_2 = createCheckBox(" 重要", cc + bb);
        checkbox2_2.setId(5008);
        layout2.addView(checkbox2_2);
        checkbox2_2.setOnClickListener(checkboxOnCheckListener);

        CheckBox checkbox2_3 = createCheckBox(" 紧急", cc);
        checkbox2_3.setId(5009);
        layout2.addView(checkbox2_3);
        checkbox2_3.setOnClickListener(checkboxOnCheckListener);

        layout2 = createItemLine(contentLayout, true);
        layout2.addView(this.createSubItem("提醒方式", bPix, aPix));

        // dual 3 right-aligns the text with a 35dp right margin, leaving room for the 12dp arrow
        // placed 15dp from the right.
        dualView = this.createSubItem(textSize, "无", bPix, 0, 3);
        dualView.setId(4000);
        layout2.addView(dualView);
        dualView.setTextColor(Color.parseColor("#909090"));

        ImageView imageView = createNavImage();
        layout2.addView(imageView);

        // Tapping the alert row opens the period sheet; the chosen period comes back through
        // alertPeriodListener.
        layout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard(v);
                showAlertPeriod();
            }
        });

        contentLayout.addView(this.createSubTitle("跟踪人", halfPix, aPix));

        // The "[添加]" item must be in _dataList before the adapter is attached, so the grid's last
        // cell is the plus cell from the start.
        showTraceUsers();

        NoScrollGridView gridView = new NoScrollGridView(this);
        gridView.setBackgroundColor(Color.WHITE);

        // A transparent selector hides the pressed highlight on grid cells.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.topMargin = aPix/2;
        layoutParams.leftMargin = aPix;
        layoutParams.rightMargin = aPix;

        gridView.setLayoutParams(layoutParams);
        gridView.setNumColumns(columnCount);

        adapter = new GridAdapter();
        gridView.setAdapter(adapter);

        contentLayout.addView(gridView);

        // Tapping a member cell removes it from both _dataList and userMap, so the same user can
        // be picked again. The "[添加]" item has status 1 and returns early.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                closeKeyboard(view);

                DataItem itemObj = _dataList.get(i);
                if ((itemObj == null) | "+".equals(itemObj.id)) {
                    return;
                }
                if (itemObj.status == 1) return;

                userMap.remove(itemObj.id);
                _dataList.remove(i);
                refresh();
            }
        });

    }


    /**
     * Redraws the grid after _dataList changes; any exception from the redraw is dropped.
     */
    private void refresh() {
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Taps on an EditText return early, leaving the keyboard up. Other taps hide it through the
     * tapped view's window token.
     */
    private void closeKeyboard(View view) {
        if (view instanceof EditText) return;

        View v = view;
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        //隐藏软键盘
        im.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * The first call creates the sheet and lays it over the whole screen with addContentView.
     * Later calls show the same instance again, so only one overlay is ever added.
     */
    private void showAlertPeriod() {
        if (alertPeriod != null) {
            alertPeriod.getView().setVisibility(View.VISIBLE);
            alertPeriod.doUpAnimation();
            return;
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
        alertPeriod = new AlertPeriod(NewScheduleActivity.this);
        alertPeriod.setOnItemClickListener(alertPeriodListener);
        addContentView(alertPeriod.getView(), layoutParams);
        alertPeriod.doUpAnimation();
    }

    /**
     * The leftMargin argument is a distance from the right screen edge: the actual margin is width
     * - leftMargin.
     */
    private CheckBox createCheckBox(String label, int leftMargin) {

        CheckBox checkBox = new CheckBox(this);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.leftMargin = width-leftMargin;

        checkBox.setLayoutParams(layoutParams);
        checkBox.setPadding(0, 0, 0, 0);
        checkBox.setGravity(Gravity.CENTER_VERTICAL);
        checkBox.setTextColor(Color.parseColor("#909090"));
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        checkBox.setButtonDrawable(R.layout.check);
        checkBox.setText(label);

        return checkBox;
    }

    /**
     * Builds a 12dp arrow image, vertically centred and 15dp from the right edge of its row.
     */
    private ImageView createNavImage() {


        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.mark);

        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(getDip2Pix(12), getDip2Pix(12));
        layoutParams3.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        layoutParams3.rightMargin = getDip2Pix(15);

        imageView.setLayoutParams(layoutParams3);
        return imageView;
    }

    /**
     * Appends a 50dp row to viewGroup, then, when isSeprator is true, a 0.5dp grey line indented
     * 15dp below it. The row is added first so the line sits under it.
     */
    private FrameLayout createItemLine(ViewGroup viewGroup, boolean isSeprator) {
        FrameLayout f = new FrameLayout(this);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-1, getDip2Pix(50));
        f.setLayoutParams(mlp);
        viewGroup.addView(f);

        if (isSeprator) {
            View sepratorLine = new View(this);
            sepratorLine.setBackgroundColor(Color.parseColor("#CCCCCC"));
            // Half a dp rounds to at least 1px: density 1 gives (int) 1.0 = 1, density 3 gives
            // (int) 2.0 = 2.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, getDip2Pix(0.5d));
            params.leftMargin = getDip2Pix(15);
            sepratorLine.setLayoutParams(params);
            viewGroup.addView(sepratorLine);
        }
        return f;
    }

    private View createSepratorLine(int topMargin, int leftMargin) {
        View sepratorLine = new View(this);
        sepratorLine.setBackgroundColor(Color.parseColor("#CCCCCC"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, getDip2Pix(0.5d));
        params.topMargin = topMargin;
        params.leftMargin = leftMargin;
        sepratorLine.setLayoutParams(params);
        return sepratorLine;
    }

    /**
     * A left-aligned label at the default text size.
     */
    private TextView createSubItem(String label, int topMargin, int leftMargin) {
        return createSubItem(-1, label, topMargin, leftMargin, 0);
    }
    /**
     *
     * @param text_size -1时为默认
     * @param dual      位1：是否右对齐；位2：右边距加大
     */
    private TextView createSubItem(int text_size, String label, int topMargin, int leftMargin, int dual) {
        if (text_size == -1) {
            text_size = this.textSize;
        }

        TextView subItemView = new TextView(this);

        FrameLayout.LayoutParams mlp2 = new FrameLayout.LayoutParams(-2, getDip2Pix(30));
        mlp2.topMargin = topMargin;
        mlp2.leftMargin = leftMargin;

        // Bit 2 only matters together with bit 1: dual 1 gives a 15dp right margin, dual 3 gives
        // 35dp, and dual 2 alone leaves the label left-aligned with no right margin.
        if ((dual & 1) == 1) {
            mlp2.gravity = Gravity.RIGHT;
            int right_pix = 15;
            if ((dual & 2) == 2) {
                right_pix = 35;
            }
            mlp2.rightMargin = getDip2Pix(right_pix);
        }

        subItemView.setLayoutParams(mlp2);
        subItemView.setGravity(Gravity.CENTER_VERTICAL);

        subItemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, text_size);
        subItemView.setText(label);

        return subItemView;
    }

    /**
     * Uses LinearLayout parameters because subtitles are added straight to the vertical content
     * layout, unlike the FrameLayout rows that createSubItem fills.
     */
    private TextView createSubTitle(String label, int topMargin, int leftMargin) {
        TextView subTitleView = new TextView(this);

        LinearLayout.LayoutParams mlp2 = new LinearLayout.LayoutParams(-2, getDip2Pix(30));
        mlp2.topMargin = topMargin;
        mlp2.leftMargin = leftMargin;

        subTitleView.setLayoutParams(mlp2);
        subTitleView.setGravity(Gravity.CENTER_VERTICAL);

        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        subTitleView.setText(label);

        return subTitleView;
    }

    /**
     * Ends httpFetch when one exists, then closes the screen without setting a result.
     */
    private void backToMainView() {
        if (httpFetch != null) {
            httpFetch.endTask();
        }
        finish();
    }

    /**
     * Rounds to the nearest pixel: 15dp at density 2.75 gives 41.25 + 0.5 = 41.75, truncated to
     * 41.
     */
    public int getDip2Pix(double paramDouble) {
        return (int) (paramDouble * scale + 0.5d);
    }

    /**
     * Appends the trailing "[添加]" item; its status of 1 makes the grid hide its round marker and
     * ignore taps on it.
     */
    private void showTraceUsers() {
        DataItem item = new DataItem();
        item.id = "add";
        item.name = "[添加]";
        item.icon = "0";
        item.online = "10";
        item.status = DataItem.STATUS_LAST;
        _dataList.add(_dataList.size(), item);
    }

    /**
     * The callback writes the picked text into whichever time view was tapped last; the null check
     * covers a callback before any row has been tapped.
     */
    private void initCalendarAction() {
        calendarAction = new CalendarDailog.ExecuteAction() {
            @Override
            public void callback(String selectDate) {
                if (clickedDateObj != null) {
                    clickedDateObj.setText(selectDate);
                }
            }
        };
    }

    /**
     * Creates the dialog and its callback once, then reuses them. Each call resets the selection
     * and the default time. isAdded keeps an already-showing dialog from being shown twice, and
     * any exception from show is dropped.
     */
    private void selectDateTime(String currentSelectedDate, String defaultTime) {
        if (calendarDailog == null) {
            calendarDailog = new CalendarDailog();
            initCalendarAction();
            calendarDailog.setExecuteAction(calendarAction);
        }

        calendarDailog.setSelectedDateTime(currentSelectedDate);
        calendarDailog.setDefaultTime(defaultTime);

        try {
            if (!calendarDailog.isAdded()) {
                calendarDailog.show(getFragmentManager(), "calendar");
            }
        } catch (Exception e) {}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 2018) {
            if (data != null) {
                String returnStr = data.getStringExtra("return");
                if (returnStr != null && !"".equals(returnStr)) {
                    addMembers(returnStr);
                }
            }
        }
    }

    /**
     * Entries are separated by ";;" and their fields by "/": field 0 is the id, 1 the name, 3 the
     * icon and 4 the online value. Each entry must carry at least five fields, and ids already in
     * userMap are skipped.
     */
    private void addMembers(String membersStr) {
        String[] membersArr = membersStr.split(";;");
        for (int i=0;i<membersArr.length;i++) {
            String[] item = membersArr[i].split("/");
            if (userMap.get(item[0]) != null) continue;

            DataItem fileItem = new DataItem();
            fileItem.id = item[0];
            fileItem.name = item[1];
            fileItem.icon = item[3];
            fileItem.online = item[4];
            fileItem.status = DataItem.STATUS_NORMAL;

            // Inserting at size - 1 keeps the "[addition]" item last; for an empty list pos
            // becomes 0.
            int pos = _dataList.size()-1;
            if (pos < 0) pos = 0;
            _dataList.add(pos, fileItem);
            userMap.put(item[0], fileItem);
            refresh();
        }

    }


    /**
     * 显示进度条
     */
    private void showProgressBar() {
        // The first call adds a centred spinner over the content with addContentView; later calls
        // only make the same spinner visible again.
        if (this.progressBar == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleInverse);
            progressBar.setLayoutParams(lp);
            // lp is the same object handed to addContentView below, so setting gravity after
            // setLayoutParams still centres the spinner.
            lp.gravity = Gravity.CENTER;
            this.progressBar = progressBar;
            this.addContentView(progressBar, lp);
        } else {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏进度条
     */
    private void hideProgressBar() {
        // Hides the spinner but keeps it attached, so showProgressBar can reuse it.
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A dialog that cannot be cancelled; it closes only through its single button, which does
     * nothing else.
     */
    private void showExceptionDialog(String msg) {
        AlertDialog.Builder builder1;
        builder1 = new AlertDialog.Builder(this);
        builder1.setCancelable(false);
        builder1.setTitle(msg);
        builder1.setNegativeButton("确 定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog a1 = builder1.create();
        a1.show();
    }

    @Override
    public void doPostAction(int requestId, int result, String data) {
        isSubmit = false;
        hideProgressBar();

        // "no-login" reports an authentication problem. A non-zero result or data containing
        // "失败" counts as a failed post. Either way the form stays open so the user can retry.
        if (data.equals("no-login")) {
            this.showExceptionDialog("登录认证异常，稍后重试");
            return;
        }
        if (result != 0 || data.indexOf("失败") != -1) {
            this.showExceptionDialog("数据提交失败，请稍后重试");
            return;
        }

        // The fields are read again at reply time by their ids, so the returned title and times
        // are the current field texts.
        EditText editText = (EditText) this.main.findViewById(3001);
        TextView edit2 = (TextView) this.main.findViewById(3002);
        TextView edit3 = (TextView) this.main.findViewById(3003);

        String title = editText.getText().toString().trim();
        String startTime = edit2.getText().toString().trim();
        String endTime = edit3.getText().toString().trim();

        // Handed back to the caller with result code 2000 as [data, title, start, end, "status"
        // response header]. Slot 4 stays null when no header was registered.
        String[] returnStr = new String[5];
        returnStr[0] = data;
        returnStr[1] = title;
        returnStr[2] = startTime;
        returnStr[3] = endTime;
        if (responseHeader != null) {
            returnStr[4] = responseHeader.getValue();
        }

        Intent intent = new Intent();
        intent.putExtra("return", returnStr);
        // Result code 2000 and the "return" extra are what the calling screen receives; finish
        // follows only on this success path.
        setResult(2000, intent);
        finish();

    }

    /**
     * Only the title and description count as unsaved content; picked times, the level, the alert
     * period and members do not.
     */
    private boolean isHasContentEdit() {
        EditText editText = (EditText) this.main.findViewById(3001);
        String title = editText.getText().toString().trim();
        if (!"".equals(title)) return true;

        EditText editText2 = (EditText) this.main.findViewById(3004);
        title = editText2.getText().toString().trim();
        if (!"".equals(title)) return true;

        return false;
    }

    /**
     * Cannot be dismissed by tapping outside; "确定" closes the screen through backToMainView, and
     * "取消" leaves the form as it is.
     */
    private void confirmExit() {
        AlertDialog.Builder builder1;
        builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("有未保存内容，确认退出吗？");
        builder1.setCancelable(false);
        builder1.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface paramDialogInterface, int paramAnonymousInt)
            {
                backToMainView();
            }
        });
        builder1.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface paramDialogInterface, int paramAnonymousInt)
            {
            }
        });
        AlertDialog a1 = builder1.create();
        a1.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!isHasContentEdit()) break;
                confirmExit();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (httpFetch != null) {
            httpFetch.endTask();
        }
        super.onDestroy();
    }


    class DataItem {

        /**
         * 数据项状态：
         * Normal： 正常，可点击删除
         * Last：最后一项，[添加]项，不可点击删除
         */

        protected static final int STATUS_NORMAL = 0;
        protected static final int STATUS_LAST = 1;

        /**
         * User id; it is the key in userMap and the value joined into "tUsers".
         */
        protected String id = null;
        protected String name = null;
        protected String icon = null;
        /**
         * Passed with icon to UserIconManage.getIconViewById when a cell's picture is built or
         * refreshed.
         */
        protected String online = null;
        protected int status = 0;
    }

    /**
     * Renders _dataList into grid cells. Each cell is built once with all its subviews, and reused
     * cells only have visibility, name and icon updated. The last position shows the plus image;
     * every other position shows the user icon.
     */
    class GridAdapter extends BaseAdapter {

        private UserIconManage.IconContext iContext = null;
        private final NewScheduleActivity activity = NewScheduleActivity.this;

        public GridAdapter() {

            float density = getBaseContext().getResources().getDisplayMetrics().density;

            // Registers the download listener on the shared icon manager, so finished icon
            // downloads redraw this grid.
            iContext = NewScheduleActivity.this.uim.newIconContext(NewScheduleActivity.this, density, UserIconManage.IconContext.ICON_TYPE_BIG);
            NewScheduleActivity.this.uim.setOnDownloadListener(onDownloadListener);
        }

        /**
         * These initializers use getDip2Pix and columnCount, so the adapter must be created after
         * scale is set in onCreate. At 1080px and density 3, itemWidth = (1080 - 90) / 4 = 247.
         */
        final private int screenWidth = getBaseContext().getResources().getDisplayMetrics().widthPixels;
        final private int leftMargin = getDip2Pix(15);
        final private int padding = getDip2Pix(18);
        final private int itemWidth = (screenWidth - leftMargin * 2) / columnCount;
        @Override
        public int getCount() {
            return _dataList.size();
        }

        @Override
        public Object getItem(int i) {
            return _dataList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            FrameLayout itemLayout = null;
            DataItem itemObj = (DataItem)getItem(i);

            FrameLayout localView = null;
            LinearLayout finishedView = null;
            TextView nameView = null;
            ImageView otherView = null;
            // 1：本次新建的视图，图标已按当前数据创建
            int hasNew = 0;

            if(convertView == null) {
                hasNew = 1;
                itemLayout = (FrameLayout)new FrameLayout(activity);

                // The icon is created from the current item's data, which is why only reused cells
                // refresh it further down.
                localView = uim.getIconViewById(iContext, null, itemObj.icon, itemObj.online);
                localView.setId(1000);
                FrameLayout.LayoutParams localLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // Centres the icon in the cell: half the cell width minus half the radius, for
                // example 123 - 60 = 63 with a radius of 120.
                localLayoutParams.leftMargin = itemWidth/2 - iContext.getRadius()/2;
                localView.setLayoutParams(localLayoutParams);
                itemLayout.addView(localView);

                int iconReach = getDip2Pix(14);
                int barHeight = getDip2Pix(3);

                finishedView = new LinearLayout(activity);
                finishedView.setId(1001);
                FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(iconReach, iconReach);

                finishedView.setBackground(UITools.createShape(iconReach, "#E5E5E5"));
                // Places the round marker near the icon's right side: half the cell width plus
                // half the radius, less a fifth of the marker size.
                params2.leftMargin = itemWidth/2+iContext.getRadius()/2-iconReach/5;
                finishedView.setLayoutParams(params2);
                itemLayout.addView(finishedView);

                TextView finishedFillView = new TextView(activity);
                finishedFillView.setBackgroundColor(Color.parseColor("#F5F5F5"));
                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(iconReach-getDip2Pix(2), barHeight);
                params3.leftMargin = getDip2Pix(1);
                params3.gravity = Gravity.CENTER_VERTICAL;
                finishedFillView.setLayoutParams(params3);
                finishedView.addView(finishedFillView);

                otherView = new ImageView(activity);
                otherView.setImageResource(R.drawable.plus);
                otherView.setId(1003);
                FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(iContext.getRadius(), iContext.getRadius());
                layoutParams3.leftMargin = itemWidth/2 - iContext.getRadius()/2;
                otherView.setLayoutParams(layoutParams3);
                otherView.setBackground(UITools.createShape(iContext.getRadius()/2, "#C5C5C5"));
                itemLayout.addView(otherView);

                // The plus image opens the member picker; it is shown only in the last cell.
                otherView.setOnClickListener(addMemberListener);

                nameView = new TextView(activity);
                nameView.setId(1002);
                nameView.setSingleLine();
                nameView.setEllipsize(TextUtils.TruncateAt.END);
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                nameView.setTextColor(Color.parseColor("#202020"));

                FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams((int)(itemWidth*0.95), -2);
                layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
                layoutParams2.topMargin = iContext.getRadius() + leftMargin/3;
                layoutParams2.bottomMargin = padding;
                nameView.setLayoutParams(layoutParams2);

                nameView.setGravity(Gravity.CENTER_HORIZONTAL);

                itemLayout.addView(nameView);
            } else {
                itemLayout = (FrameLayout)convertView;
                localView = (FrameLayout)itemLayout.findViewById(1000);
                finishedView = (LinearLayout) itemLayout.findViewById(1001);
                nameView = (TextView)itemLayout.findViewById(1002);
                otherView = (ImageView)itemLayout.findViewById(1003);
            }

            // The "[添加]" item (status 1) hides the round marker; member cells show it.
            if (itemObj.status == 1) {
                finishedView.setVisibility(View.INVISIBLE);
            } else {
                finishedView.setVisibility(View.VISIBLE);
            }

            nameView.setText(itemObj.name);

            // The add cell is chosen by position, not by status: the last index always shows the
            // plus image.
            if(i<(getCount()-1)) {
                // A new cell already has this item's icon from creation, so only a reused cell
                // needs its icon reloaded.
                if(hasNew == 0) {
                    uim.getIconViewById(iContext, localView, itemObj.icon, itemObj.online);
                }
                localView.setVisibility(View.VISIBLE);
                otherView.setVisibility(View.GONE);
            } else {
                localView.setVisibility(View.GONE);
                otherView.setVisibility(View.VISIBLE);
            }

            return itemLayout;

        }
    }

    /**
     * A GridView that measures to its full content height, so every member row shows inside the
     * surrounding ScrollView.
     */
    static class NoScrollGridView extends GridView {
        public NoScrollGridView(Context context) {
            super(context);
        }
        public NoScrollGridView(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
        }
        public NoScrollGridView(Context context, AttributeSet attributeSet, int style) {
            super(context, attributeSet, style);
        } 
        /**
         * Integer.MAX_VALUE >> 2 is the largest size that fits in a MeasureSpec's size bits, so
         * AT_MOST with it lets the grid take as much height as its rows need.
         */
        @Override
        public void onMeasure(int widthSpec, int heightSpec) {
            // 按全部内容高度测量，使网格在 ScrollView 中完整展开
            super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
        }
    }

}
