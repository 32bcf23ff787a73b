/*
 * Shows a bottom-sheet reply form over the activity, posts the typed reply with a guid, and on
 * success hands the reply text to the page's JavaScript addReply function. addSubmitView builds
 * the overlay once and later calls only make it visible again. doUpAnimation slides the form in
 * and needs addSubmitView to have run first, because it uses submitArea and bottomHeight. The
 * submit listener sets isSubmit and starts the post; doPostAction clears the flag when the
 * response arrives and either updates the page or shows a dialog.
 */
package net.peltevel.button;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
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

import net.peltevel.common.UITools;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpPostAction;
import net.peltevel.main.MainWebActivity;

public class ReplyButtonAction implements HttpPostAction {
    private static final String REPLY_POST_URL = "fetch/mpost.jsp?idx=30";

    private MainWebActivity activity = null;
    private FrameLayout mainFrame = null;
    private String guid = null;
    /**
     * Stay -1 until addSubmitView reads the display metrics; bottomHeight is half the screen
     * height, e.g. 1920 gives 960.
     */
    private int width = -1, height = -1, bottomHeight = -1;
    private LinearLayout submitArea = null;
    /**
     * Set when a post starts and cleared in doPostAction, so taps on submit while a request is
     * pending are ignored.
     */
    private boolean isSubmit = false;
    private EditText editDesc = null;

    private final View.OnClickListener submitClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // An empty reply only shows a toast; the emptiness check runs before the pending
            // check, so it also fires during a request.
            if (editDesc.getText().toString().equals("")) {
                Toast.makeText(activity, "请填写回复内容", Toast.LENGTH_SHORT).show();
                return;
            }
            if (isSubmit) return ;

            // The keyboard is hidden and the overlay dismissed before the request starts, so the
            // form is gone while the progress bar shows.
            closeKeyboard(v);
            dismiss();
            activity.showProgressBar();
            isSubmit = true;

            // Request code 3 is passed through; doPostAction ignores reqCode and uses only the
            // return code and result text.
            HttpDataPost httpPost = new HttpDataPost(REPLY_POST_URL, ReplyButtonAction.this, 3);
            httpPost.addParamAndValue("guid", guid);
            httpPost.addParamAndValue("desc", editDesc.getText().toString());
            httpPost.startTask();
        }
    };
    private TranslateAnimation upAnimation = null;

    public ReplyButtonAction(String id, MainWebActivity webActivity) {
        guid = id;
        activity = webActivity;
    }

    private void closeKeyboard(View v) {
        // Views tagged with the string "1000" skip hiding the soft keyboard.
        if ("1000".equals(v.getTag())) return ;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void dismiss() {
        if (mainFrame != null)
            mainFrame.setVisibility(View.INVISIBLE);
    }

    public void addSubmitView() {
        if (mainFrame != null) {
            mainFrame.setVisibility(View.VISIBLE);
            return ;
        }

        mainFrame = new FrameLayout(activity);
        // On this first build width and height are still -1, which equals MATCH_PARENT, so the
        // frame fills its parent.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(width, height);
        mainFrame.setLayoutParams(frameParams);

        width = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        height = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // The form takes the lower half of the screen; doUpAnimation later slides it up by the
        // same distance.
        bottomHeight = (int)(height * 0.5);

        View prevAreaView = new View(activity);
        prevAreaView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        mainFrame.addView(prevAreaView);
        // A full-screen black layer at alpha 80 of 255 dims the page behind the form, and tapping
        // it closes the form the same way cancel does.
        prevAreaView.setBackgroundColor(Color.parseColor("#000000"));
        prevAreaView.getBackground().setAlpha(80);
        prevAreaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard(v);
                dismiss();
            }
        });

        LinearLayout submitAreaView = new LinearLayout(activity);
        submitAreaView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        FrameLayout.LayoutParams s_param = new FrameLayout.LayoutParams(width, bottomHeight);
        submitAreaView.setOrientation(LinearLayout.VERTICAL);
        submitAreaView.setLayoutParams(s_param);
        // Gravity is set after the params are attached, which still takes effect because the same
        // params object is held by the view.
        s_param.gravity = Gravity.BOTTOM;
        submitArea = submitAreaView;

        int titleHeight = getDip2Pix(40);
        RelativeLayout titleLayout = new RelativeLayout(activity);
        titleLayout.setLayoutParams(new RelativeLayout.LayoutParams(width, titleHeight));
        titleLayout.setBackgroundColor(Color.parseColor("#F0F0F0"));
        View titleLine = new View(activity);
        titleLine.setBackgroundColor(Color.parseColor("#D0D0D0"));
        RelativeLayout.LayoutParams t_param = new RelativeLayout.LayoutParams(width, 1);
        t_param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        titleLine.setLayoutParams(t_param);
        titleLayout.addView(titleLine);
        submitAreaView.addView(titleLayout);

        int paddingValue = getDip2Pix(5);
        editDesc = new EditText(activity);
        editDesc.setPadding(paddingValue, paddingValue, paddingValue, paddingValue);
        editDesc.setGravity(Gravity.TOP);
        editDesc.setSingleLine(false);
        editDesc.setHint("\n    请输入回复内容");
        editDesc.setTextColor(Color.parseColor("#505050"));
        editDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        editDesc.setBackground(UITools.createShape(0, "#FFFFFF", "#FFFFFF", 0));
        // The text box fills what is left below the title bar, e.g. 960 - 120 - 10 = 830 pixels if
        // getDip2Pix(40) gives 120.
        LinearLayout.LayoutParams e_param = new LinearLayout.LayoutParams(width, bottomHeight - titleHeight - 10);
        editDesc.setLayoutParams(e_param);
        submitAreaView.addView(editDesc);

        Button cancelButton = new Button(activity);
        cancelButton.setBackgroundColor(Color.parseColor("#F0F0F0"));
        // Two pixels shorter than the bar so the one-pixel divider line at its bottom stays
        // visible.
        int buttonH = titleHeight - 2;
        RelativeLayout.LayoutParams btn_Param = new RelativeLayout.LayoutParams(getDip2Pix(65), buttonH);
        cancelButton.setLayoutParams(btn_Param);
        btn_Param.rightMargin = getDip2Pix(5);
        btn_Param.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        btn_Param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        cancelButton.setTextColor(Color.parseColor("#A0A0A0"));
        cancelButton.setText("取消");
        titleLayout.addView(cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard(v);
                dismiss();
            }
        });

        Button submitButton = new Button(activity);
        submitButton.setBackgroundColor(Color.parseColor("#F0F0F0"));
        btn_Param = new RelativeLayout.LayoutParams(getDip2Pix(65), buttonH);
        submitButton.setLayoutParams(btn_Param);
        btn_Param.rightMargin = getDip2Pix(5);
        btn_Param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        btn_Param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        submitButton.setTextColor(Color.parseColor("#A0A0A0"));
        submitButton.setText("提交");
        titleLayout.addView(submitButton);
        submitButton.setOnClickListener(submitClick);

        mainFrame.addView(submitArea);
        activity.addView(mainFrame);
    }

    private void showExceptionDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog can't be closed by back or an outside tap; its single button only closes it.
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setNegativeButton("确 定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    @Override
    public void doPostAction(int reqCode, int returnCode, final String resultString) {
        // The flag is cleared first so the user can resubmit after any outcome, including errors.
        isSubmit = false;

        activity.hideProgressBar();
        if (resultString.equals("no-login")) {
            showExceptionDialog("登录认证异常，稍后重试");
            return ;
        }

        // Success needs return code 0 and no "失败" in the server's text; the text itself is passed
        // on to addReply as its second argument.
        if (returnCode == 0 && resultString.indexOf("失败") == -1) {
            // 提交成功
            dismiss();
            String desc = editDesc.getText().toString();
            // The box is cleared only on success, so a failed reply stays for another attempt.
            editDesc.setText("");

            Toast.makeText(activity, "成功提交回复信息", Toast.LENGTH_SHORT).show();
            // encode the text as HTML, then escape it for the JavaScript string literal
            desc = TextUtils.htmlEncode(desc.replace("'", "")).replace("\n", "<br>");
            activity.execJavaScript("addReply('" + escapeJsString(desc) + "','" + escapeJsString(resultString) + "')");
        } else {
            showExceptionDialog("数据提交失败，请稍后重试");
        }
    }

    public void doUpAnimation() {
        if (upAnimation == null) {
            // Created once and reused: the form starts bottomHeight pixels lower and slides to its
            // place over 400 ms.
            upAnimation = new TranslateAnimation(0, 0, bottomHeight, 0);
            upAnimation.setDuration(400);
        }
        submitArea.startAnimation(upAnimation);
    }

    /**
     * Delegates dp-to-pixel conversion to the activity so all sizes use its density handling.
     */
    private int getDip2Pix(double dip) {
        return activity.getDip2Pix(dip);
    }

    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003C"); break;
                case '>': sb.append("\\u003E"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
