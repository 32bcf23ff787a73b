/*
 * Shows a half-screen reply sheet over NoteDetailActivity, with a dimmed mask, cancel and submit
 * buttons and a multiline text box, and posts the entered text for the note identified by guid.
 * addSubmitView builds the overlay once and adds it to the activity; later calls only make it
 * visible again, and doUpAnimation slides the sheet in. Submitting hides the sheet, shows the
 * activity progress bar and starts an HttpDataPost with this object as its HttpPostAction.
 * doPostAction then clears the busy flag and either reports a login or submit error in a dialog,
 * or clears the text and passes the response to inserReply.
 */
package net.peltevel.activity.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import net.peltevel.activity.NoteDetailActivity;
import net.peltevel.common.UITools;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpPostAction;

public class NoteReplyAction implements HttpPostAction {
    private static final String REPLY_POST_URL = "fetch/noteaction.jsp";
    private NoteDetailActivity activity = null;
    private FrameLayout mainFrame = null;
    private String guid = null;
    private int width = -1, height = -1;
    private int bottomHeight = -1;
    private LinearLayout submitArea = null;
    /**
     * Set when a post starts and cleared in doPostAction, so a second post cannot start while one
     * is pending.
     */
    private boolean isSubmit = false;
    private EditText editDesc = null;

    public NoteReplyAction(String guid, NoteDetailActivity activity) {
        this.guid = guid;
        this.activity = activity;
    }

    /**
     * Views tagged "1000" leave the soft keyboard open; for any other view, its window token is
     * used to hide the keyboard.
     */
    private void closeKeyboard(View v) {
        //如果是弹出虚键盘点击
        Object tag = v.getTag();
        if (!"1000".equals(tag)) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private final View.OnClickListener submitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Empty input is rejected with a toast before the busy check, so the sheet stays open
            // for editing. Whitespace-only text passes this check.
            if (editDesc.getText().toString().equals("")) {
                Toast.makeText(activity, "请填写批示意见", Toast.LENGTH_SHORT).show();
                return;
            }
            if (isSubmit) return;
            closeKeyboard(v);
            // The sheet is hidden before the request, so on failure only the error dialog shows.
            dismiss();
            activity.showProgressBar();
            isSubmit = true;
            // Operation type 3 is passed along, but doPostAction does not read it.
            HttpDataPost post = new HttpDataPost(REPLY_POST_URL, NoteReplyAction.this, 3);
            if (guid != null) {
                // Only the first percent-encoded brace of each kind is decoded, e.g. "%7Babc%7D"
                // becomes "{abc}". The decoded value is written back to the field, so later
                // submits reuse it unchanged.
                guid = guid.replaceFirst("\\%7B", "{").replaceFirst("\\%7D", "}");
            }
            post.addParamAndValue("guid", guid);
            post.addParamAndValue("idea", editDesc.getText().toString());
            post.startTask();
        }
    };
    private void dismiss() {
        if (this.mainFrame != null) this.mainFrame.setVisibility(View.INVISIBLE);
    }

    /**
     * Must run before doUpAnimation and doLayout, which use mainFrame and submitArea.
     */
    public void addSubmitView() {
        if (this.mainFrame != null) {
            this.mainFrame.setVisibility(View.VISIBLE);
            return;
        }
        this.mainFrame = new FrameLayout(this.activity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.width, this.height);
        this.mainFrame.setLayoutParams(layoutParams);
        this.width = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;;
        this.height = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;;
        // The sheet is half the screen height, e.g. 960 px on a 1920 px screen.
        this.bottomHeight = (int)(this.height * 0.5);

        //遮罩层
        View viewMask = new View(this.activity);
        viewMask.setLayoutParams(new FrameLayout.LayoutParams(this.width, this.height));
        this.mainFrame.addView(viewMask);
        viewMask.setBackgroundColor(Color.parseColor("#000000"));
        // Alpha 80 of 255 makes a black layer about 31% opaque over the screen behind the sheet.
        viewMask.getBackground().setAlpha(80);
        // Tapping the mask outside the sheet cancels like the cancel button does, and the entered
        // text is kept for the next show.
        viewMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard(v);
                dismiss();
            }
        });

        //主界面
        LinearLayout mainFrame = new LinearLayout(this.activity);
        mainFrame.setBackgroundColor(Color.parseColor("#FFFFFF"));
        FrameLayout.LayoutParams lParam = new FrameLayout.LayoutParams(this.width, this.bottomHeight);
        mainFrame.setOrientation(LinearLayout.VERTICAL);
        mainFrame.setLayoutParams(lParam);
        // BOTTOM gravity anchors the sheet to the bottom edge of the frame.
        lParam.gravity = Gravity.BOTTOM;
        this.submitArea = mainFrame;

        int titleHeight = getDip2Pix(40);
        RelativeLayout titlePanel = new RelativeLayout(activity);
        titlePanel.setLayoutParams(new RelativeLayout.LayoutParams(this.width, titleHeight));
        titlePanel.setBackgroundColor(Color.parseColor("#F0F0F0"));

        //横线
        View lineBottom = new View(activity);
        lineBottom.setBackgroundColor(Color.parseColor("#D0D0D0"));
        RelativeLayout.LayoutParams lineParam = new RelativeLayout.LayoutParams(this.width, 1);
        lineParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lineBottom.setLayoutParams(lineParam);
        titlePanel.addView(lineBottom);

        mainFrame.addView(titlePanel);

        int padding = getDip2Pix(5);;
        EditText editDesc = new EditText(activity);
        this.editDesc = editDesc;
        editDesc.setPadding(padding, padding, padding, padding);
        editDesc.setGravity(Gravity.TOP);
        editDesc.setSingleLine(false);
        editDesc.setHint("\n    请输入批示内容");
        editDesc.setTextColor(Color.parseColor("#505050"));
        editDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        editDesc.setBackground(UITools.createShape(0, "#FFFFFF", "#FFFFFF", 0));
        // The text box fills the sheet below the 40 dp title bar, less 10 px: 960 - 80 - 10 = 870
        // px at density 2.0.
        LinearLayout.LayoutParams ellParam = new LinearLayout.LayoutParams(this.width, bottomHeight - titleHeight - 10);
        editDesc.setLayoutParams(ellParam);
        mainFrame.addView(editDesc);

        Button cancelButton = new Button(this.activity);
        cancelButton.setBackgroundColor(Color.parseColor("#F0F0F0"));
        padding = getDip2Pix(65);;
        // Both buttons are 65 dp wide and 2 px shorter than the title bar, and each is centered
        // vertically at one end of the bar.
        RelativeLayout.LayoutParams rParam = new RelativeLayout.LayoutParams(padding, titleHeight - 2);
        cancelButton.setLayoutParams(rParam);
        rParam.rightMargin = getDip2Pix(5);
        rParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rParam.addRule(RelativeLayout.CENTER_VERTICAL);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        cancelButton.setTextColor(Color.parseColor("#A0A0A0"));
        cancelButton.setText("取消");
        titlePanel.addView(cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard(v);
                dismiss();
            }
        });

        Button submitButton = new Button(this.activity);
        submitButton.setBackgroundColor(Color.parseColor("#F0F0F0"));
        padding = getDip2Pix(65);;
        rParam = new RelativeLayout.LayoutParams(padding, titleHeight - 2);
        submitButton.setLayoutParams(rParam);
        rParam.rightMargin = getDip2Pix(5);
        rParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rParam.addRule(RelativeLayout.CENTER_VERTICAL);
        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        submitButton.setTextColor(Color.parseColor("#A0A0A0"));
        submitButton.setText("提交");
        titlePanel.addView(submitButton);
        submitButton.setOnClickListener(submitClick);

        // The sheet is added after the mask, so it is drawn on top and gets touches first.
        this.mainFrame.addView(this.submitArea);

        this.activity.addView(this.mainFrame);
    }

    private TranslateAnimation upAnimation = null;
    /**
     * Sets the full overlay height to 1.2 times the keyboard height, capped at the screen height.
     * A 700 px keyboard gives 840, while on a 1920 px screen a 1700 px keyboard would give 2040,
     * which is cut to 1920.
     */
    public void doLayout(int keyboardHeight) {
        int heightTemp = (int)(keyboardHeight * 1.2);
        if (heightTemp > this.height) heightTemp = this.height;
        mainFrame.getLayoutParams().height = heightTemp;
        mainFrame.requestLayout();
    }

    /**
     * The animation is built once and moves the sheet up from bottomHeight pixels below its place
     * to its place in 400 ms.
     */
    public void doUpAnimation() {
        if (upAnimation == null) {
            upAnimation = new TranslateAnimation(0, 0,
                    this.bottomHeight, 0);
            upAnimation.setDuration(400);
        }

        submitArea.startAnimation(upAnimation);
    }

    private void showExceptionDialog(String msg) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        // The dialog is not cancelable, so it closes only through its button, whose handler adds
        // nothing to the dialog's own dismissal.
        alertBuilder.setCancelable(false);
        alertBuilder.setTitle(msg);
        alertBuilder.setNegativeButton("确 定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        alertBuilder.create().show();
    }

    @Override
    public void doPostAction(int operType, int result, String msg) {
        isSubmit = false;
        activity.hideProgressBar();
        // A "no-login" marker anywhere in msg takes priority over the result code.
        if (msg.indexOf("no-login") != -1) {
            showExceptionDialog("登录认证异常，稍后重试");
            return;
        }
        // Success needs result 0 and no "失败" text in msg. The text box is cleared only in that
        // case, so on error the user's input remains.
        if (result == 0 && msg.indexOf("失败") == -1) {
            dismiss();
            editDesc.setText("");
            Toast.makeText(activity, "成功提交批示意见", Toast.LENGTH_SHORT).show();
            // The server response msg is handed to the activity as the new reply.
            activity.inserReply(msg);
        } else {
            showExceptionDialog("数据提交失败，请稍后重试");
        }
    }

    /**
     * Delegates to the activity so that dp values match the activity's own conversion.
     */
    private int getDip2Pix(double d) {
        return activity.getDip2Pix(d);
    }
}
