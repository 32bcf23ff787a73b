/*
 * Builds an overlay on top of the activity for acting on one schedule entry, and posts the chosen
 * action to the server. showActionView builds the view tree on its first call: a dimmed
 * full-screen mask and a white panel, one third of the screen high, pinned to the bottom. Later
 * calls only refresh texts and visibility. The actionType set beforehand decides whether the memo
 * editor or the date row carries the content. Submitting sends guid, actionType and content
 * through HttpDataPost; the reply comes back in doPostAction, which shows an error dialog, or
 * passes the content to the registered listener and hides the panel.
 */
package net.peltevel.schedule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.peltevel.common.UITools;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpPostAction;
import net.peltevel.view.calendar.CalendarDailog;

public class ScheduleDealAction implements HttpPostAction {
    /**
     * Relative path passed to HttpDataPost on every submit; it is static and not final, so all
     * instances share one value.
     */
    private static String SCHEDULE_POST_URL = "fetch/mpost.jsp?idx=13a";

    private SchDetailActivity activity = null;
    /**
     * Stays null until the first showActionView, and serves as the marker that the view tree has
     * already been built and added.
     */
    private FrameLayout mainFrame = null;
    private String guid = null;
    private int width = -1;
    private int height = -1;
    /**
     * One third of the screen height in pixels; it is both the panel height and the start offset
     * of the slide-up animation.
     */
    private int bottomHeight = -1;
    private FrameLayout submitArea = null;
    private TextView actionName = null;
    private TextView dateTitle = null;
    private TextView txtDate = null;
    private EditText editMemo = null;
    /**
     * Formatted as yyyy-MM-dd HH:mm on each showActionView call and used to prefill the date row.
     */
    private String currentDateTime = null;
    /**
     * 1 means the memo text is posted; 8 and above means the date text is posted; 8 and 9 also
     * choose the action label. Other values post no content.
     */
    private int actionType = 0;

    private CalendarDailog calendarDailog = null;
    private CalendarDailog.ExecuteAction calendarAction = null;

    /**
     * Set on the first click and cleared only in doPostAction, so every later click is ignored
     * until a reply arrives.
     */
    private boolean isSubmit = false;
    private View.OnClickListener submitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(isSubmit) return;

            closeKeyboard(v);
            isSubmit = true;

            // Passing this instance as the HttpPostAction routes the server reply to doPostAction.
            HttpDataPost post = new HttpDataPost(SCHEDULE_POST_URL, ScheduleDealAction.this, 3);
            if(guid != null) {
                // Turns the first percent-encoded opening and closing braces into literal braces,
                // so "%7Babc%7D" becomes "{abc}"; the field itself is overwritten, so later posts
                // reuse the decoded value.
                guid = guid.replaceFirst("\\%7B", "{").replaceFirst("\\%7D", "}");
            }
            post.addParamAndValue("guid", guid);
            post.addParamAndValue("actionType", "" + actionType);
            // Types 2 to 7, and values below 1, send no content parameter.
            if(actionType >= 8) {
                post.addParamAndValue("content", txtDate.getText().toString());
            }else if(actionType == 1) {
                post.addParamAndValue("content", editMemo.getText().toString());
            }

            post.startTask();
        }
    };

    private TranslateAnimation upAnimation = null;

    public interface OnScheduleActionListener {
        void submitCallback(int actionType, String content);
    }
    private OnScheduleActionListener mOnScheduleActionListener = null;

    public ScheduleDealAction(String guid, SchDetailActivity activity) {
        this.guid = guid;
        this.activity = activity;
    }

    /**
     * Hides the soft keyboard for the window of the given view, unless that view's tag equals the
     * string "1000".
     */
    private void closeKeyboard(View view) {
        // TAG为"1000"的View不需要关闭软键盘
        if("1000".equals(view.getTag())) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Only hides the overlay and keeps the view tree, so the next showActionView can reuse it.
     */
    private void dismiss() {
        if(mainFrame != null) {
            mainFrame.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Must be called before showActionView, because both the build path and the reuse path read
     * actionType.
     */
    protected void setActionType(int actionType) {
        this.actionType = actionType;
    }

    /**
     * content is the label of the date row when actionType is 8 or above, and otherwise the
     * initial memo text.
     */
    protected void showActionView(String content) {
        Calendar currentDate = Calendar.getInstance(); //得到当前日期
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        currentDateTime = formatter.format(currentDate.getTime());

        // Reuse path: the views already exist, so only their texts and visibility are updated
        // before showing the overlay again.
        if (mainFrame != null) {
            if(this.actionType >= 8) {
                if(editMemo != null) {
                    editMemo.setVisibility(View.GONE);
                }
                if(txtDate != null) {
                    txtDate.setText(currentDateTime);
                }
                if(dateTitle != null) {
                    dateTitle.setText(content);
                }
                // actionName is not null-checked here because it is created in the same pass that
                // creates mainFrame.
                if(this.actionType == 8) {
                    actionName.setText("取消日程");
                }else if(this.actionType == 9) {
                    actionName.setText("完成日程");
                }
            }else {
                if(editMemo != null) {
                    editMemo.setText(content);
                    editMemo.setVisibility(View.VISIBLE);
                }
            }
            mainFrame.setVisibility(View.VISIBLE);
            return;
        }

        // 最外层主布局
        mainFrame = new FrameLayout(activity);

        width = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        height = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // For example, a 1920-pixel-high screen gives a 640-pixel panel.
        bottomHeight = height / 3;

        // 主布局上方遮布，用于控制其他内容是否可操作
        View maskView = new View(activity);
        FrameLayout.LayoutParams maskParams = new FrameLayout.LayoutParams(width, height);
        maskView.setLayoutParams(maskParams);
        mainFrame.addView(maskView);
        maskView.setBackgroundColor(Color.parseColor("#000000"));
        // An alpha of 80 out of 255 makes the black mask translucent; tapping it closes the
        // keyboard and dismisses the overlay.
        maskView.getBackground().setAlpha(80);
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyboard(view);
                dismiss();
            }
        });

        // 操作布局
        FrameLayout bottomFrame = new FrameLayout(activity);
        bottomFrame.setBackgroundColor(Color.parseColor("#FFFFFF"));
        FrameLayout.LayoutParams frParams = new FrameLayout.LayoutParams(width, bottomHeight);
        bottomFrame.setLayoutParams(frParams);
        // Gravity is set after setLayoutParams, but on the same params object, so the panel still
        // sits at the bottom of mainFrame.
        frParams.gravity = Gravity.BOTTOM;
        submitArea = bottomFrame;

        int bottomLayoutHeight = getDip2Pix(35);
        // 操作按钮布局
        RelativeLayout bottomRlv = new RelativeLayout(activity);
        RelativeLayout.LayoutParams bottomRlvParams = new RelativeLayout.LayoutParams(width, bottomLayoutHeight);
        bottomRlv.setLayoutParams(bottomRlvParams);
        bottomRlv.setBackgroundColor(Color.parseColor("#F0F0F0"));
        // 防误操作
        bottomFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // 操作按钮布局下分隔线
        View bottomBottomLine = new View(activity);
        bottomBottomLine.setBackgroundColor(Color.parseColor("#D0D0D0"));
        RelativeLayout.LayoutParams bottomBottomLineParams = new RelativeLayout.LayoutParams(width, 1);
        bottomBottomLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBottomLine.setLayoutParams(bottomBottomLineParams);
        bottomRlv.addView(bottomBottomLine);

        bottomFrame.addView(bottomRlv);

        // Half of the panel height left below the button bar, measured from the panel top; with a
        // 640-pixel panel and a 105-pixel bar it is 267, which puts the action row at 267 minus 15
        // dip and the date row at 267 plus 30 dip.
        int contentRealTop = (bottomHeight - bottomLayoutHeight) / 2;
        int execTop = contentRealTop - getDip2Pix(15);

        TextView execTitle = new TextView(activity);
        execTitle.setTextColor(Color.parseColor("#303030"));
        execTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        FrameLayout.LayoutParams execTitleParams = new FrameLayout.LayoutParams(getDip2Pix(100), getDip2Pix(30));
        execTitle.setText("执行操作：");
        execTitleParams.leftMargin = getDip2Pix(15);
        execTitleParams.topMargin = execTop;
        execTitle.setLayoutParams(execTitleParams);
        bottomFrame.addView(execTitle);

        // 操作名称
        actionName = new TextView(activity);
        actionName.setLetterSpacing((float) 0.1);
        // This starting text stays only for action types other than 8 and 9, which overwrite it
        // just below.
        actionName.setText(currentDateTime);
        actionName.setTextColor(Color.parseColor("#303030"));
        actionName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        FrameLayout.LayoutParams actionNameParams = new FrameLayout.LayoutParams(getDip2Pix(200), getDip2Pix(30));
        actionNameParams.leftMargin = getDip2Pix(105);
        actionNameParams.topMargin = execTop;
        actionName.setLayoutParams(actionNameParams);
        bottomFrame.addView(actionName);

        if(this.actionType == 8) {
            actionName.setText("取消日程");
        }else if(this.actionType == 9) {
            actionName.setText("完成日程");
        }

        int memoTitleTop = contentRealTop + getDip2Pix(30);

        // 日期或备注标题
        dateTitle = new TextView(activity);
        dateTitle.setTextColor(Color.parseColor("#303030"));
        dateTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        FrameLayout.LayoutParams memoTitleParams = new FrameLayout.LayoutParams(getDip2Pix(100), getDip2Pix(30));
        dateTitle.setText(content);
        memoTitleParams.leftMargin = getDip2Pix(15);
        memoTitleParams.topMargin = memoTitleTop;
        dateTitle.setLayoutParams(memoTitleParams);
        bottomFrame.addView(dateTitle);

        // 日期内容控件
        txtDate = new TextView(activity);
        txtDate.setLetterSpacing((float) 0.1);
        txtDate.setText(currentDateTime);
        txtDate.setTextColor(Color.parseColor("#909090"));
        txtDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        FrameLayout.LayoutParams txtDateParams = new FrameLayout.LayoutParams(getDip2Pix(200), getDip2Pix(30));
        txtDateParams.leftMargin = getDip2Pix(105);
        txtDateParams.topMargin = memoTitleTop;
        txtDate.setLayoutParams(txtDateParams);
        bottomFrame.addView(txtDate);

        View divLine = new View(activity);
        divLine.setBackgroundColor(Color.parseColor("#CCCCCC"));
        FrameLayout.LayoutParams divLineParams = new FrameLayout.LayoutParams(getDip2Pix(185), getDip2Pix(0.5));
        // Places the divider 30 dip below the top of the date row, which is the height of that
        // row.
        divLineParams.topMargin = memoTitleTop + getDip2Pix(30);
        divLineParams.leftMargin = getDip2Pix(85);
        divLine.setLayoutParams(divLineParams);
        bottomFrame.addView(divLine);

        int margin = getDip2Pix(5);
        // 备注输入框
        editMemo = new EditText(activity);
        editMemo.setPadding(margin, margin, margin, margin);
        editMemo.setGravity(Gravity.TOP);
        editMemo.setSingleLine(false);
        editMemo.setHint("\n    请输入备注说明");
        editMemo.setTextColor(Color.parseColor("#505050"));
        editMemo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        editMemo.setBackground(UITools.createShape(0, "#FFFFFF", "#FFFFFF", 0));
        // Both -1 values mean MATCH_PARENT; the top margin keeps the editor below the button bar.
        FrameLayout.LayoutParams edtContentParams = new FrameLayout.LayoutParams(-1, -1);
        edtContentParams.topMargin = bottomLayoutHeight;
        editMemo.setLayoutParams(edtContentParams);
        bottomFrame.addView(editMemo);
        // 判断是否执行取消或完成日程
        if(this.actionType >= 8) {
            editMemo.setVisibility(View.GONE);
        }else {
            editMemo.setText(content);
        }
        // Opens the calendar preset with the shown date; if the text is empty, the dialog gets no
        // date but a default time of 09:00.
        txtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String defaultSelectedDate = txtDate.getText().toString();
                if(!"".equals(defaultSelectedDate)) {
                    selectDateTime(defaultSelectedDate, null);
                }else {
                    selectDateTime("", "09:00");
                }
            }
        });

        // 取消按钮
        Button btnCanael = new Button(activity);
        btnCanael.setBackgroundColor(Color.parseColor("#F0F0F0"));
        RelativeLayout.LayoutParams btnCanaelParams = new RelativeLayout.LayoutParams(getDip2Pix(65), ViewGroup.LayoutParams.WRAP_CONTENT);
        btnCanael.setLayoutParams(btnCanaelParams);
        btnCanaelParams.rightMargin = getDip2Pix(5);
        btnCanaelParams.bottomMargin = getDip2Pix(1);
        // Cancel sits at the left end of the button bar and submit at the right, both centred
        // vertically.
        btnCanaelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        btnCanaelParams.addRule(RelativeLayout.CENTER_VERTICAL);
        btnCanael.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
        btnCanael.setTextColor(Color.parseColor("#A0A0A0"));
        btnCanael.setText("取消");
        btnCanael.setGravity(Gravity.CENTER);
        btnCanael.setPadding(0, 0, 0, 0);
        bottomRlv.addView(btnCanael);
        btnCanael.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyboard(view);
                dismiss();
            }
        });

        // 提交按钮
        Button btnSubmit = new Button(activity);
        btnSubmit.setBackgroundColor(Color.parseColor("#F0F0F0"));
        RelativeLayout.LayoutParams btnSubmitParams = new RelativeLayout.LayoutParams(getDip2Pix(65), ViewGroup.LayoutParams.WRAP_CONTENT);
        btnSubmit.setLayoutParams(btnSubmitParams);
        btnSubmitParams.rightMargin = getDip2Pix(5);
        btnSubmitParams.bottomMargin = getDip2Pix(1);
        btnSubmitParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnSubmitParams.addRule(RelativeLayout.CENTER_VERTICAL);
        btnSubmit.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
        btnSubmit.setTextColor(Color.parseColor("#A0A0A0"));
        btnSubmit.setText("提交");
        btnSubmit.setGravity(Gravity.CENTER);
        btnSubmit.setPadding(0, 0, 0, 0);
        bottomRlv.addView(btnSubmit);
        btnSubmit.setOnClickListener(submitClick);

        mainFrame.addView(bottomFrame);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
        // Adds the overlay above the activity's existing content; this runs only once, because
        // later calls return early.
        activity.addContentView(mainFrame, layoutParams);
    }

    // 初始化日历对话框控制接口
    private void initCalendarAction() {
        // The chosen value is written straight into txtDate, which is what submit and doPostAction
        // read for date-based actions.
        calendarAction = new CalendarDailog.ExecuteAction() {

            @Override
            public void callback(String selectedDate) {
                txtDate.setText(selectedDate);
            }

        };
    }

    /**
     * The dialog and its callback are created once and reused; each call resets the preselected
     * date and the default time.
     */
    private void selectDateTime(String currentDateTime, String defaultTime) {
        if(calendarDailog == null) {
            calendarDailog = new CalendarDailog();
            initCalendarAction();
            calendarDailog.setExecuteAction(calendarAction);
        }
        calendarDailog.setSelectedDateTime(currentDateTime);
        calendarDailog.setDefaultTime(defaultTime);

        // 对话框未显示时才显示，忽略显示时的异常
        try {
            // The isAdded check keeps a second tap from showing the dialog twice; any exception
            // from show is ignored, leaving the panel as it was.
            if(!calendarDailog.isAdded()) {
                calendarDailog.show(activity.getFragmentManager(), "calendar");
            }
        }catch (Exception e) {
        }
    }

    // 根据内容控制显示高度，不超过屏幕高度
    public void doLayout(int bottomContentHeight) {
        bottomContentHeight = (int) (bottomContentHeight * 1.2);
        bottomContentHeight = (bottomContentHeight > height) ? height : bottomContentHeight;
        ViewGroup.LayoutParams layoutParams = mainFrame.getLayoutParams();
        layoutParams.height = bottomContentHeight;
        mainFrame.requestLayout();
    }

    /**
     * Non-cancelable dialog whose single button only closes it; the panel stays open underneath,
     * so the user can retry.
     */
    private void showExceptionDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(msg);
        builder.setNegativeButton("确 定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog queryDialog = builder.create();
        queryDialog.show();
    }

    @Override
    public void doPostAction(int requestType, int httpStatus, String mess) {
        // Cleared first so that a failed post can be submitted again.
        isSubmit = false;
        // A "no-login" marker is checked before the status, so it wins even when httpStatus is 0;
        // after that, a non-zero status or a failure word in the reply counts as a failed submit.
        if(mess.indexOf("no-login") != -1) {
            showExceptionDialog("登录认证异常，稍后重试");
        }else if(httpStatus != 0 || mess.indexOf("失败") != -1) {
            showExceptionDialog("数据提交失败，请稍后重试");
        }else {
            if(mOnScheduleActionListener != null) {
                String content = null;
                // Types other than 1 report the date text, including types 2 to 7, which posted no
                // content.
                if(this.actionType == 1) {
                    content = editMemo == null ? null : editMemo.getText().toString();
                }else {
                    content = txtDate.getText().toString();
                }
                mOnScheduleActionListener.submitCallback(this.actionType, content);
            }
            // The panel is hidden only on success; on either failure it stays open with its input
            // intact.
            dismiss();
        }
    }

    /**
     * Slides the panel up from bottomHeight pixels below its resting place over 400 ms. It needs
     * showActionView first, because submitArea and bottomHeight are set there, and the cached
     * animation keeps the offset from its first use.
     */
    protected void doUpAnimation() {
        if(upAnimation == null) {
            upAnimation = new TranslateAnimation(0, 0, bottomHeight, 0);
            upAnimation.setDuration(400);
        }
        submitArea.startAnimation(upAnimation);
    }

    /**
     * Delegates dip-to-pixel conversion to the activity, so all sizes follow that activity's rule.
     */
    private int getDip2Pix(double dip) {
        return activity.getDip2Pix(dip);
    }

    /**
     * The listener is only called after a successful post, with the action type and the content
     * described in doPostAction.
     */
    public void setOnScheduleDealAction(OnScheduleActionListener onAction) {
        this.mOnScheduleActionListener = onAction;
    }
}
