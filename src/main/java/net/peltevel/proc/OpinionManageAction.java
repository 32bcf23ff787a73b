/*
 * Builds a bottom-sheet overlay inside a given parent where the user types a frequently used
 * approval opinion and saves it by posting it to the server. The constructor builds and attaches
 * the whole view tree at once through addToParent. doUpAnimation shows the overlay and slides the
 * input panel up; the cancel button, a tap on the dim backdrop or a successful save hide it again.
 * The save click sets isSubmit and shows a spinner, and doPostAction, the HttpPostAction callback,
 * clears both and then either shows an error dialog or hands the typed text and the response to
 * the ProcessAssisInput reference. The "only for this process" switch, found by id 2020, adds the
 * process id to the post only when setProcessId has supplied one.
 */
package net.peltevel.proc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import net.peltevel.common.UITools;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpPostAction;
import net.peltevel.proc.view.ProcessAssisInput;

public class OpinionManageAction implements HttpPostAction {
    /**
     * Relative path given to HttpDataPost for every save; it is static and not final, so changing
     * it affects all instances.
     */
    protected static String OPINION_POST_URL = "fetch/mpost.jsp?idx=opn";

    private Activity activity = null;

    //组件
    private FrameLayout mainFrame = null;

    //常量区
    private int width = -1, height = -1;//屏幕宽度，高度
    /**
     * Set in addToParent to half the real screen height; it is both the panel height and the start
     * offset of the slide-up animation, so the panel starts exactly one panel-height below its
     * final place.
     */
    private int bottomHeight=-1;//最后部分的高度

    /**
     * Created lazily on the first save and then only toggled between VISIBLE and INVISIBLE.
     */
    private ProgressBar progressBar = null;//提交等待区
    private ProcessAssisInput ref = null;
    /**
     * Stays null until setProcessId is called; while null, the switch state is ignored when
     * posting.
     */
    private String processId = null;
    private LinearLayout submitArea = null;//提交区域

    /**
     * Set just before a post starts and reset only in doPostAction, so repeated taps on save are
     * ignored until the server answers.
     */
    private boolean isSubmit = false;

    //变量区
    private EditText editDesc = null;  //输入框
    /**
     * Empty text returns without feedback; the text is not trimmed, so whitespace alone is still
     * posted.
     */
    private View.OnClickListener submitClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(editDesc.getText().toString().equals("")){
                return;
            }

            if(isSubmit){
                return;
            }else{
                // Called with the save button, whose window token is enough to hide the keyboard
                // opened by the input box.
                closeKeyboard(view);

                showProgressBar();
                isSubmit=true;

                // The reply arrives later through doPostAction on this object.
                HttpDataPost post = new HttpDataPost(OPINION_POST_URL, OpinionManageAction.this, 3);
                // The switch is looked up by the id assigned in addToParent; both lc and p are
                // sent together or not at all.
                if (((Switch)mainFrame.findViewById(2020)).isChecked() && processId!=null){
                    post.addParamAndValue("lc", "1");
                    post.addParamAndValue("p", processId);
                }
                post.addParamAndValue("value", editDesc.getText().toString());
                post.startTask();
            }
        }
    };

    //动画
    private TranslateAnimation upAnimation = null;

    /**
     * The whole overlay is built and added to the parent here, so the parent must already exist
     * and be able to take a FrameLayout child.
     */
    public OpinionManageAction(Activity activity, ViewGroup parent, ProcessAssisInput _ref){
        this.activity = activity;
        this.ref = _ref;
        this.addToParent(parent);
    }

    public void setProcessId(String id){
        this.processId = id;
    }

    /**
     * The bar is added as the last child of mainFrame, after submitArea, so it is drawn on top of
     * the panel.
     */
    private void showProgressBar() {
        if(progressBar==null){
            createProgressBar();
        }

        progressBar.setVisibility(View.VISIBLE);
    }
    private void hideProgressBar() {
        if(progressBar!=null){
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
    private void createProgressBar() {
        FrameLayout.LayoutParams fLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleInverse);
        progressBar.setLayoutParams(fLayoutParams);
        // Gravity is set after setLayoutParams, but on the same params object, so it still applies
        // at the next layout pass.
        fLayoutParams.gravity= Gravity.CENTER;
        mainFrame.addView(progressBar);
    }
    //关闭键盘
    private void closeKeyboard(View view) {
        // A view tagged with the string "1000" keeps its keyboard open; for any other view, the
        // keyboard of that view's window is hidden.
        if("1000".equals(view.getTag())){ //是输入框
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * INVISIBLE keeps the overlay attached with its views and text, so doUpAnimation can show it
     * again without rebuilding.
     */
    private void dismiss() {
        if(mainFrame!=null) {
            mainFrame.setVisibility(View.INVISIBLE);
        }
    }

    private void addToParent(ViewGroup parent){
        mainFrame = new FrameLayout(activity);
        // width is still -1 here, which equals MATCH_PARENT, so the overlay spans the parent; the
        // real pixel width is read only afterwards.
        FrameLayout.LayoutParams fLayoutParams = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);

        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics include the system bars, e.g. 1080x1920, giving bottomHeight 960.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;

        mainFrame.setLayoutParams(fLayoutParams);

        /** 蒙板层   START**/
        bottomHeight = (int)(height*0.5);

        View backView = new View(activity);
        fLayoutParams = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        backView.setLayoutParams(fLayoutParams);
        mainFrame.addView(backView);
        backView.setBackgroundColor(Color.parseColor("#000000"));
        // Alpha 30 of 255 gives a black layer of about 12% opacity over the parent.
        backView.getBackground().setAlpha(30);//0~255透明度值

        // A tap outside the panel lands on the backdrop and closes the overlay.
        backView.setOnClickListener(new View.OnClickListener() {//添加点击事件
            @Override
            public void onClick(View view) {
                closeKeyboard(view);

                dismiss();
            }
        });
        /** 蒙板层   END **/

        /** 操作区   START**/
        submitArea = new LinearLayout(activity);
        submitArea.setBackgroundColor(Color.parseColor("#FFFFFF"));
        fLayoutParams = new FrameLayout.LayoutParams(width, bottomHeight);
        submitArea.setOrientation(LinearLayout.VERTICAL);
        submitArea.setLayoutParams(fLayoutParams);
        fLayoutParams.gravity= Gravity.BOTTOM;


        //防止穿透，不做任何处理
        submitArea.setOnClickListener(new View.OnClickListener() { //不需要点击事件，但必须加
            @Override
            public void onClick(View view) {
            }
        });
        // Toolbar height in pixels; at a scaled density of 3.0, 40 dp gives 120.
        int statusHeight = getDip2Pix(40);
        RelativeLayout topStatusPlane = new RelativeLayout(activity);
        ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, statusHeight);
        topStatusPlane.setLayoutParams(layoutParams);
        topStatusPlane.setBackgroundColor(Color.parseColor("#EAEAEA"));
        View line = new View(activity);
        line.setBackgroundColor(Color.parseColor("#D0D0D0"));
        RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(width, 1);
        rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        line.setLayoutParams(rLayoutParams);
        topStatusPlane.addView(line);
        submitArea.addView(topStatusPlane);

        FrameLayout opinionGateWrapper = new FrameLayout(activity);
        LinearLayout.LayoutParams lLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.getDip2Pix(30)); //30dp
        lLayoutParams.topMargin = getDip2Pix(20);
        opinionGateWrapper.setLayoutParams(lLayoutParams);
        opinionGateWrapper.setBackgroundColor(Color.WHITE);
        submitArea.addView(opinionGateWrapper);

        int priPadding = getDip2Pix(15);

        // 文字的样式
        int switchHeight = this.getDip2Pix(30);
        TextView textTV = new TextView(activity);
        textTV.setTextColor(Color.parseColor("#202020"));
        textTV.setText("只用于本流程");
        textTV.setGravity(Gravity.CENTER_VERTICAL);
        textTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The label gets a fixed 100 dp width and the same height as the switch, so both sit on
        // one 30 dp row.
        fLayoutParams = new FrameLayout.LayoutParams(getDip2Pix(100), switchHeight);
        fLayoutParams.leftMargin = priPadding;
        textTV.setLayoutParams(fLayoutParams);
        opinionGateWrapper.addView(textTV);

        Switch wSwitch=new Switch(activity);
        // The id that submitClick uses to read the switch state.
        wSwitch.setId(2020);
        // With minimum width and padding at 0, the switch size comes only from the thumb and track
        // drawables set below.
        wSwitch.setSwitchMinWidth(0);
        wSwitch.setSwitchPadding(0);

        fLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                switchHeight
        );
        fLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        fLayoutParams.rightMargin=priPadding;
        wSwitch.setLayoutParams(fLayoutParams);

        opinionGateWrapper.addView(wSwitch);

        // 滑块
        StateListDrawable thumbDrawable =new StateListDrawable();
        int thumbSize=getDip2Pix(28);
        // A corner radius of half the size turns the 28 dp square thumb into a circle.
        int radius2=thumbSize/2;
        GradientDrawable thumbShapeOff = UITools.createShape(radius2, "#FFFFFF", "#EEEEEE", getDip2Pix(1.5f));
        thumbShapeOff.setSize(thumbSize, thumbSize);
        GradientDrawable thumbShapeOn = UITools.createShape(radius2, "#FFFFFF", "#00D000", getDip2Pix(1.5f));
        thumbShapeOn.setSize(thumbSize, thumbSize);

        // The minus sign means "not checked"; the off entry matches the unchecked state and the
        // checked state falls through to the on entry.
        thumbDrawable.addState(new int[]{-android.R.attr.state_checked}, thumbShapeOff);
        thumbDrawable.addState(new int[]{android.R.attr.state_checked}, thumbShapeOn);
        wSwitch.setThumbDrawable(thumbDrawable);
        wSwitch.setTextOn("");


        // 轨道
        GradientDrawable trackDrawableOff = UITools.createShape(switchHeight/2, "#EEEEEE");
        trackDrawableOff.setSize(thumbSize, thumbSize);
        GradientDrawable trackDrawableOn = UITools.createShape(switchHeight/2, "#00D000");
        trackDrawableOn.setSize(thumbSize, thumbSize);
        StateListDrawable trackDrawable =new StateListDrawable();
        trackDrawable.addState(new int[]{-android.R.attr.state_checked}, trackDrawableOff);
        trackDrawable.addState(new int[]{android.R.attr.state_checked}, trackDrawableOn);
        wSwitch.setTrackDrawable(trackDrawable);
        wSwitch.setTextOff("");


        View searchSplit = new View(activity);
        searchSplit.setBackgroundColor(Color.parseColor("#F0F0F0"));
        // Width minus the left margin makes the divider run from the padding to the right edge.
        lLayoutParams = new LinearLayout.LayoutParams(width - priPadding, getDip2Pix(0.8f));
        lLayoutParams.leftMargin = priPadding;
        lLayoutParams.topMargin = getDip2Pix(8);
        lLayoutParams.bottomMargin = priPadding;
        searchSplit.setLayoutParams(lLayoutParams);
        submitArea.addView(searchSplit);

        textTV = new TextView(activity);
        textTV.setText("常用审批意见");
        textTV.setTextColor(Color.parseColor("#202020"));
        textTV.setGravity(Gravity.CENTER_VERTICAL);
        textTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        lLayoutParams = new LinearLayout.LayoutParams(getDip2Pix(100), getDip2Pix(20));
        lLayoutParams.leftMargin = priPadding;
        textTV.setLayoutParams(lLayoutParams);
        submitArea.addView(textTV);

        editDesc = new EditText(activity);
        editDesc.setPadding(priPadding, priPadding/3, priPadding, priPadding/2);
        editDesc.setGravity(Gravity.TOP);
        editDesc.setSingleLine(false);
        editDesc.setHint("请输入常用审批意见");
        editDesc.setHintTextColor(Color.parseColor("#CCCCCC"));
        editDesc.setTextColor(Color.parseColor("#909090"));
        editDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        editDesc.setBackground(UITools.createShape(0, "#FFFFFF", "#FFFFFF", 0));
        // Height is the panel height minus the toolbar and 10 raw pixels, e.g. 960 - 120 - 10 =
        // 830.
        lLayoutParams = new LinearLayout.LayoutParams(width, bottomHeight-statusHeight-10);
        editDesc.setLayoutParams(lLayoutParams);
        submitArea.addView(editDesc);


        //buttons
        Button doRecoverSubmitBt = new Button(activity);
        doRecoverSubmitBt.setBackgroundColor(Color.parseColor("#EAEAEA"));
        // Two pixels shorter than the toolbar, so the centred button leaves the 1 px bottom line
        // visible.
        rLayoutParams = new RelativeLayout.LayoutParams(getDip2Pix(65), statusHeight-2);
        doRecoverSubmitBt.setLayoutParams(rLayoutParams);
        rLayoutParams.rightMargin=getDip2Pix(5);
        // Cancel sits at the left edge of the toolbar and save at the right.
        rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        doRecoverSubmitBt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        doRecoverSubmitBt.setTextColor(Color.parseColor("#A0A0A0"));
        doRecoverSubmitBt.setText("取消");
        topStatusPlane.addView(doRecoverSubmitBt);
        doRecoverSubmitBt.setOnClickListener(new View.OnClickListener() {//添加点击事件
            @Override
            public void onClick(View view) {
                closeKeyboard(view);
                // Cancel only hides the overlay; the typed text stays for the next time it is
                // opened.
                dismiss();
            }
        });

        Button doConfirmBt = new Button(activity);

        doConfirmBt.setBackgroundColor(Color.parseColor("#EAEAEA"));
        rLayoutParams = new RelativeLayout.LayoutParams(getDip2Pix(65), statusHeight-2);
        doConfirmBt.setLayoutParams(rLayoutParams);
        rLayoutParams.rightMargin=getDip2Pix(5);
        rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        doConfirmBt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        doConfirmBt.setTextColor(Color.parseColor("#A0A0A0"));
        doConfirmBt.setText("保存");
        topStatusPlane.addView(doConfirmBt);

        //设置监听器，为了保存数据
        doConfirmBt.setOnClickListener(submitClick);

        /** 操作区   END**/
        mainFrame.addView(submitArea);

        // The overlay is attached only after all its children exist.
        parent.addView(mainFrame);
    }

    /**
     * Sets the overlay height to 1.2 times the given height, capped at the screen height; e.g. 800
     * gives 960, and 1800 gives 2160, capped to 1920.
     */
    public void doLayout(int height){
        int tempHeight = (int)(height*1.2);
        if (tempHeight>this.height){
            tempHeight = this.height;
        }
        mainFrame.getLayoutParams().height = tempHeight;
        mainFrame.requestLayout();
    }

    private void showExceptionDialog(String exception) {
        // A finishing activity can no longer host a dialog, so the message goes to a toast on the
        // application context instead.
        if(activity.isFinishing()){//windows已经不存在实例时
            Toast.makeText(activity.getApplicationContext(), "\n"+exception + "\n", Toast.LENGTH_LONG).show();
            return;
        }
        //1. 实例化AlertDialog.Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable: only the button closes the dialog, and its listener adds nothing beyond
        // closing it.
        builder.setCancelable(false);

        //2. 设置标题
        builder.setTitle(exception);


        //3. 设置按钮和监听事件
        builder.setNegativeButton("确 定", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog,int which){}
        });

        //4. 创建弹出框并显示
        builder.create().show();
    }


    @Override
    public void doPostAction(int postId, int respondCode, String respondStr) {
        // Reset before the result is checked, so after any outcome the user can save again.
        isSubmit=false;
        hideProgressBar();

        // The login marker is checked first, so it wins even when the response code is 0.
        if (respondStr.indexOf("no-login") != -1) {
            showExceptionDialog("登录认证异常，稍后重试");
        } else if (respondCode != 0 || "ERROR".equals(respondStr)) {
            showExceptionDialog("数据提交失败，请稍后重试");
        } else {
            // The saved text is paired with the server's response and passed on; afterwards the
            // box is cleared for the next entry.
            ref.addOpinion(new String[]{editDesc.getText().toString(), respondStr});
            this.dismiss();

            editDesc.setText("");
        }
    }

    public void doUpAnimation(){
        if(mainFrame!=null) {
            mainFrame.setVisibility(View.VISIBLE);
        }

        // The animation is created once and reused on every later call; it moves the panel from
        // bottomHeight pixels below its place up to 0 over 400 ms.
        if(upAnimation==null) {
            upAnimation = new TranslateAnimation(0, 0, this.bottomHeight, 0);// 从底部向上移入
            upAnimation.setDuration(400);
        }
        submitArea.startAnimation(upAnimation);
    }

    /**
     * 把DP换成PX
     */
    private int getDip2Pix(float dp){
        // scaledDensity also includes the user's font scale, so these sizes grow with larger text
        // settings; adding 0.5 before truncating rounds to the nearest pixel, e.g. 0.8 dp at 3.0
        // gives 2.4 + 0.5 = 2.9, which becomes 2.
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return (int) (dp*dm.scaledDensity + 0.5f);
    }
}
