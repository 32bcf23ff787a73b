/*
 * Builds and runs a full-screen panel for writing an approval comment and choosing a workflow
 * action. getView must run first: it parses the parameter string into the action list and creates
 * every view the other methods use. The panel has a header with a cancel item and a send label, a
 * multi-line text field, and a side column of four input buttons: phrase picker, two voice modes
 * and handwriting. Send opens a bottom menu of actions only when text exists, and the chosen
 * action either confirms and submits through the host activity or opens a user-selection screen.
 * Voice results are appended to the text through a main-thread handler. doLeftAnimation slides the
 * panel in, and doRightAnimation slides it out and clears the text, the signature bitmap and the
 * attachment frames.
 */
package net.peltevel.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.activity.HandSignActivity;
import net.peltevel.activity.SelectUserActivity;
import net.peltevel.activity.view.AudioAssisInput;
import net.peltevel.common.BottomPopup;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpPostAction;
import net.peltevel.proc.view.ProcessAssisInput;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.tools.ViewSizeObserve;
import net.peltevel.tools.VoiceInput;

/**
 * Plugs into the host activity's key-down hook; doBack hands the host the isNotCanBack flag.
 */
public class ProcessSignView implements MainWebActivity.OnKeydown {
    /**
     * Real display width and height in pixels, filled by resetScreenSize; nearly every size and
     * margin in the layout is derived from them.
     */
    private int w = 0, h = 0;
    private EditText desc = null;
    private Activity activity = null;
    /**
     * Each entry is one ";;"-separated piece of the parameter string split on ","; its list index
     * equals the item index in the bottom popup.
     */
    private ArrayList<String[]> actions = null;
    private String[] actionNames = null;
    private VoiceInput voiceInput = null;
    private String processId = null;

    /**
     * Captured by doItemSelect when an action is picked, so the host can read them later through
     * the getters.
     */
    private String selectedActionName = null, inputText = null;

    /**
     * Runs on the main looper, so the EditText is only touched on the UI thread; each message
     * carries recognised text that is appended to the current content.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String result = (String) msg.obj;
            String old = desc.getText() + result;
            desc.setText(old);
        }
    };

    /**
     * Does not touch the view itself; it wraps the recognised string in a Message and posts it to
     * the main-thread handler.
     */
    private VoiceInput.VoiceCallBack voiceCallback = new VoiceInput.VoiceCallBack() {
        @Override
        public void execute(String id, String s) {
            Message msg = handler.obtainMessage();
            msg.obj = s;
            handler.sendMessage(msg);
        }
    };

    /**
     * Builds the whole view tree and returns the root frame, which starts invisible. An empty
     * param skips parsing entirely, leaving actions and actionNames null.
     */
    protected FrameLayout getView(Activity activity, String param) {
        if (!"".equals(param)) {
            // the process id is the value of the first parameter found after position 10
            int start = -1, end = -1;
            // Example: for a param whose first "=" at or after index 10 is followed by "42&",
            // processId becomes "42"; with no later "&", processId stays null.
            start = param.indexOf("=", 10);
            if (start != -1) {
                end = param.indexOf("&", start);
                if (end != -1) {
                    processId = param.substring(start + 1, end);
                }
            }
            actions = new ArrayList<>();
            // Entries are split on ";;" and fields on ","; field 0 is a query string or "null",
            // field 1 the display name. An entry with fewer than two fields is skipped in both
            // actions and actionNames, so popup indices line up with actions.
            String[] temp = param.split(";;");
            actionNames = new String[temp.length];
            for (int i = 0; i < temp.length; i++) {
                String[] sub_param = temp[i].split(",");
                if (sub_param.length < 2) {
                    continue;
                }
                actions.add(sub_param);
                actionNames[actions.size() - 1] = sub_param[1];
            }
            // Example: "a,Approve;;bad;;c,Reject" gives three pieces, "bad" is skipped, so actions
            // holds two entries and actionNames is trimmed from length 3 to 2.
            actionNames = Arrays.copyOf(actionNames, actions.size());
        }

        // Must be set before resetScreenSize, which reads this.activity rather than its argument
        // to get the window manager.
        this.activity = activity;

        resetScreenSize(activity);
        mainFrame = new FrameLayout(activity);
        mainFrame.setBackgroundColor(Color.parseColor("#FFFFFF"));
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(w,h);
        mainFrame.setLayoutParams(flp);

        header = TopNavigator.getTopNavigator(activity);
        header.setBackName("取消", true);
        header.setTitle("审批意见");

        // createRightButton and getDip2Pix depend on activity and scale, which is why they run
        // only after resetScreenSize.
        header.setRightView(createRightButton());

        mainFrame.addView(header.getView());

        // Cancel hides the keyboard and any voice progress, then slides the panel out.
        header.setBackOnClickListener(backClick);

        int padding = getDip2Pix(5);
        // The text field takes 55% of the screen height minus the header. Example: h = 2000 and a
        // header of 150 px give 1100 - 150 = 950 px.
        int hh = (int) (h * 0.55) - header.getHeight();
        desc = new EditText(activity);
        desc.setHintTextColor(Color.parseColor("#DADADA"));
        desc.setHint("\n    请输入审批意见");
        desc.setPadding(padding, padding, padding, padding);
        desc.setGravity(Gravity.TOP);
        desc.setSingleLine(false);
        desc.setFocusable(true);
        desc.setFocusableInTouchMode(true);
        desc.setTextColor(Color.parseColor("#505050"));
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        desc.setBackground(UITools.createShape(0, "#FFFFFF", "#FFFFFF", 0));
        // The width leaves padding on both sides plus 50 dp on the right, where the button column
        // is drawn over the frame.
        flp = new FrameLayout.LayoutParams(w - padding * 2 -getDip2Pix(50), hh);
        flp.topMargin = header.getHeight();
        flp.leftMargin = padding;
        desc.setLayoutParams(flp);
        mainFrame.addView(desc);
        // The watcher greys or whitens the send label depending on whether the field is empty.
        desc.addTextChangedListener(watcher);

        // Gaining focus hides whichever assist panel was last opened.
        desc.setOnFocusChangeListener(focusChangeListener);

        addRightButton();

        // Stays hidden until doLeftAnimation makes it visible.
        mainFrame.setVisibility(View.INVISIBLE);

        ViewSizeObserve vso = ViewSizeObserve.createViewSizeObserve(mainFrame, -1, header.getHeight() + padding);
        vso.setOnLayoutListener(new ViewSizeObserve.OnLayoutListener() {

            private int lastBottom = 0;
            @Override
            public void action() {
                // Only matters once the phrase panel exists; it is laid out against the visible
                // window area.
                if (processAssisInput != null) {
                    Rect r = new Rect();
                    mainFrame.getWindowVisibleDisplayFrame(r);
                    // Layout callbacks fire often, so the phrase panel is re-laid out only when
                    // the visible frame's bottom edge actually moves, for example when the soft
                    // keyboard opens or closes.
                    if (lastBottom == r.bottom) {
                        return;
                    }
                    lastBottom = r.bottom;
                    // This is the height of the visible window frame, which shrinks while a soft
                    // keyboard is open.
                    int keyboardHeight = r.bottom - r.top;
                    processAssisInput.doLayout(keyboardHeight);
                }
            }
        });

        return mainFrame;
    }

    /**
     * Opens the handwriting screen for a result with request code 4001, using the same slide-in
     * transition as the user-selection screen.
     */
    private void showHandSign() {
        Intent intent = new Intent();
        intent.setClass(activity.getBaseContext(), HandSignActivity.class);
        activity.startActivityForResult(intent, 4001);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    public void clearContent() {
        if (desc != null) {
            desc.setText("");
        }
    }

    /**
     * Both setters do nothing until getView has created the field.
     */
    public void setContent(String content) {
        if (desc != null) {
            desc.setText(content);
        }
    }

    public String getSelectedActionName() {
        return selectedActionName;
    }

    public String getinputText() {
        return inputText;
    }

    /**
     * Acts only when itemIdx is inside the action list; an out-of-range index, or actions still
     * null, is ignored silently.
     */
    private void doItemSelect(int itemIdx) {
        if (actions != null && actions.size() > itemIdx) {
            String[] action = actions.get(itemIdx);

            selectedActionName = action[1];
            // The comment is captured at selection time, before any dialog or screen change, so
            // later edits or the clearing done by doRightAnimation do not affect it.
            inputText = ((EditText) desc).getText().toString();

            // A first field of the literal "null" means no user selection is needed: the user
            // confirms, and the workflow is submitted directly.
            if ("null".equals(action[0])) {
                AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                adb.setTitle("确定" + selectedActionName + "吗？");
                adb.setCancelable(false);
                adb.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The panel is hidden without animation before the submit call goes to the
                        // host activity; this cast needs the activity to be a MainWebActivity.
                        hide();
                        ((MainWebActivity) activity).submitWorkflowByJS("");
                    }
                });
                adb.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog alertDialog = adb.create();
                alertDialog.show();
                return;
            }
            // Turns the HTML entity back into '&', e.g. "a=1&amp;b=2" becomes "a=1&b=2".
            String query = action[0].replaceAll("\\&amp;", "&");
            Intent intent = new Intent();
            intent.setClass(activity, SelectUserActivity.class);
            // The unescaped query is appended to a relative fetch URL handed to SelectUserActivity
            // along with a "p" marker and the action name; request code 2018 identifies the
            // result.
            String url = "fetch/getcsvbytask.jsp?" + query;
            intent.putExtra("param", new String[]{url, "p", selectedActionName});
            activity.startActivityForResult(intent, 2018);
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    /**
     * Replaces the action list only after a popup has been built; with no popup yet, or an empty
     * param, nothing changes.
     */
    public void resetPopMenu(String param) {
        if (bottomPopup != null) {
            if ("".equals(param)) {
                return ;
            }
            actions.clear();
            String[] temp = param.split(";;");
            actionNames = new String[temp.length];
            for (int i = 0; i < temp.length; i++) {
                String[] sub_param = temp[i].split(",");
                if (sub_param.length < 2) {
                    continue;
                }
                actions.add(sub_param);
                actionNames[actions.size() - 1] = sub_param[1];
            }
            actionNames = Arrays.copyOf(actionNames, actions.size());
            // Dropping the cached popup makes the next showActionMenu build a new one from the new
            // actionNames.
            bottomPopup = null;
        }
    }

    private BottomPopup bottomPopup = null;
    private AssisInput assisInput = null;

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (assisInput != null && hasFocus) {
                assisInput.hide();
            }
        }
    };

    /**
     * Closes the keyboard first so the popup is not covered. The popup is built once and cached,
     * so its item names stay fixed until resetPopMenu clears it.
     */
    private void showActionMenu(View view) {
        closeKeyboard(view);

        if (bottomPopup == null) {
            bottomPopup = new BottomPopup(activity);
            bottomPopup.setItemText(actionNames);
            bottomPopup.setItemClickListener(new BottomPopup.OnPopupItemClickListener() {
                @Override
                public void onItemClick(int itemIdx) {
                    doItemSelect(itemIdx);
                }
            });
        }

        bottomPopup.showPopupWindow();
    }

    private FrameLayout mainFrame = null;
    private TopNavigator header = null;
    private TextView txt = null;

    private View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            if (voiceInput != null) {
                voiceInput.hideProgressBar();
            }
            doRightAnimation();
            // Back handling is released, so doBack now returns false.
            isNotCanBack = false;
        }
    };

    /**
     * The right-hand header view is a LinearLayout wrapping the label, so the whole area takes
     * submitClick; txt is kept so the watcher can recolour it.
     */
    private View createRightButton() {
        LinearLayout btnframe = new LinearLayout(activity);
        txt = new TextView(activity);
        txt.setTextColor(Color.parseColor("#CCCCCC"));
        LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(getDip2Pix(70), LinearLayout.LayoutParams.WRAP_CONTENT);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        lp.gravity = Gravity.CENTER;
        txt.setLayoutParams(lp);
        txt.setText("发送");
        txt.setGravity(Gravity.CENTER);

        btnframe.addView(txt);

        btnframe.setOnClickListener(submitClick);
        return btnframe;
    }

    private float scale = 0;
    /**
     * getRealMetrics reports the full display including system bars; scale is the density later
     * used by getDip2Pix.
     */
    private void resetScreenSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        w = dm.widthPixels;
        h = dm.heightPixels;
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
    }

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // An empty field shows the disabled colour on the send label, matching submitClick,
            // which ignores taps when the text is empty.
            if (s.length() == 0) {
                txt.setTextColor(Parameter.disableColor);
            } else {
                txt.setTextColor(Color.parseColor("#FFFFFF"));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Rounds to the nearest pixel. Example: 5 dp at density 3.0 gives 5 * 3.0 + 0.5 = 15.5,
     * truncated to 15.
     */
    private int getDip2Pix(double dip) {
        return (int) (dip * scale + 0.5);
    }

    /**
     * Hides instantly, with no animation and no clearing of text or attachments.
     */
    public void hide() {
        mainFrame.setVisibility(View.INVISIBLE);
    }

    private TranslateAnimation leftAnimation = null;
    private TranslateAnimation rightAnimation = null;

    /**
     * Shows the panel and blocks the host's back handling until cancel or showWorkflowActions
     * resets the flag.
     */
    public void doLeftAnimation() {
        isNotCanBack = true;
        mainFrame.setVisibility(View.VISIBLE);
        desc.setVisibility(View.VISIBLE);
        if (leftAnimation == null) {
            // Slides from one screen width to the right to x = 0 over 400 ms; built once and
            // reused.
            leftAnimation = new TranslateAnimation(w, 0, 0, 0);
            leftAnimation.setDuration(400);
        }
        mainFrame.startAnimation(leftAnimation);
    }

    /**
     * Lets the host open the action menu directly; back handling is released first.
     */
    public void showWorkflowActions() {
        isNotCanBack = false;
        showActionMenu(mainFrame);
    }

    private FrameLayout voiceImageFrame = null;
    private FrameLayout signImageFrame = null;

    /**
     * The name is written into the field as a marker; its prefix chooses the attachment frame, and
     * any other name just stays as text.
     */
    public void doAfterSignAction(String name) {
        desc.setText(name);
        if (name.startsWith("$sign:")) {
            showHandSignImage();
        } else if (name.startsWith("$voice:")) {
            showVoiceFrame();
        }
    }

    /**
     * The text field is hidden while the voice attachment frame is shown; later calls only make
     * the existing frame visible again.
     */
    private void showVoiceFrame() {
        desc.setVisibility(View.INVISIBLE);
        if (voiceImageFrame != null) {
            ImageView iv = (ImageView) voiceImageFrame.findViewById(2999);
            voiceImageFrame.setVisibility(View.VISIBLE);
            return ;
        }

        int margin = getDip2Pix(20);
        int bgSize = getDip2Pix(120);

        voiceImageFrame = new FrameLayout(activity);
        voiceImageFrame.setBackgroundColor(Color.WHITE);

        // Example with w = 1080 and density 3.0: bgSize = 360, so the frame is 1080 - 240 = 840 px
        // wide and 1080 - 360 = 720 px high; the image sits at left 360 and top 240.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(w - getDip2Pix(80), w - (w - bgSize)/2);
        flp.leftMargin = 0;
        flp.topMargin = header.getHeight();
        voiceImageFrame.setLayoutParams(flp);
        mainFrame.addView(voiceImageFrame);

        int left = (w - bgSize)/2;
        int top = (w - bgSize)/3;

        ImageView voiceImage = new ImageView(activity);
        voiceImage.setBackgroundColor(Color.parseColor("#F7F7F7"));
        voiceImage.setId(2999);
        flp = new FrameLayout.LayoutParams(bgSize, bgSize);
        flp.leftMargin = left;
        flp.topMargin = top;
        voiceImage.setLayoutParams(flp);
        voiceImage.setImageResource(R.drawable.fvoice);
        voiceImageFrame.addView(voiceImage);
        voiceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the image plays back through the shared VoiceInput, which exists once
                // the voice buttons have been used.
                voiceInput.play();
            }
        });

        int dpSize = getDip2Pix(30);
        int dpPadding = getDip2Pix(7);
        ImageView voiceDelete = new ImageView(activity);
        voiceDelete.setBackground(UITools.createShape(dpSize / 2, "#FAFAFA"));
        voiceDelete.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);
        flp = new FrameLayout.LayoutParams(dpSize, dpSize);
        flp.topMargin = top - dpSize/2;
        // The delete button is centred on the image's top-right corner: with the numbers above,
        // dpSize = 90 gives top 240 - 45 = 195 and left 360 + 360 - 90 + 45 = 675.
        flp.leftMargin = left + bgSize - dpSize + dpSize/2;
        voiceDelete.setLayoutParams(flp);
        voiceDelete.setImageResource(R.drawable.del);
        voiceImageFrame.addView(voiceDelete);
        voiceDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voiceImageFrame.setVisibility(View.GONE);
                desc.setVisibility(View.VISIBLE);
                // A single HttpDataPost is created on first use and reused later; clearing its
                // parameters first keeps an earlier id from being sent again. The result callback
                // is empty, so the outcome is ignored.
                if (httpDataPost == null) {
                    removePostFileAction = new HttpPostAction() {
                        @Override
                        public void doPostAction(int requestId, int resultCode, String result) {

                        }
                    };
                    httpDataPost = new HttpDataPost("fetch/removepost.jsp", removePostFileAction, 9);
                } else {
                    httpDataPost.clearParamAndValue();
                }

                // The id sent is the marker name still held in the field, so it must be read
                // before the field is cleared below.
                httpDataPost.addParamAndValue("id", desc.getText().toString());
                httpDataPost.startTask();

                desc.setText("");
            }
        });
    }

    /**
     * Reusing the frame requires reloading the bitmap, because TempSaveObject may hold a new
     * signature since the last time it was shown.
     */
    private void showHandSignImage() {
        if (signImageFrame != null) {
            ImageView imv = (ImageView) signImageFrame.findViewById(3000);
            if (imv != null) {
                imv.setImageBitmap(TempSaveObject.tempHandSingBitmap);
            }
            signImageFrame.setVisibility(View.VISIBLE);
            return;
        }

        int margin = getDip2Pix(20);
        int bgSize = w - margin * 2;
        int top = margin / 2;

        signImageFrame = new FrameLayout(activity);
        signImageFrame.setBackgroundColor(Color.WHITE);

        // Example with w = 1080 and density 3.0: margin = 60, bgSize = 960 and top = 30, so the
        // frame is 1080 by 1110, the image is 960 square at left 60 and top 90, and the delete
        // button sits at top 60 and left 1080 - 90 - 30 = 960.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(w, w + top);
        flp.leftMargin = 0;
        flp.topMargin = header.getHeight();
        signImageFrame.setLayoutParams(flp);
        mainFrame.addView(signImageFrame);

        ImageView signImage = new ImageView(activity);
        signImage.setBackgroundColor(Color.parseColor("#F7F7F7"));
        signImage.setId(3000);
        flp = new FrameLayout.LayoutParams(bgSize, bgSize);
        flp.leftMargin = margin;
        flp.topMargin = margin + top;
        signImage.setLayoutParams(flp);
        signImage.setImageBitmap(TempSaveObject.tempHandSingBitmap);
        signImageFrame.addView(signImage);

        int dpSize = getDip2Pix(30);
        int dpPadding = getDip2Pix(7);
        ImageView signDelete = new ImageView(activity);
        signDelete.setBackground(UITools.createShape(dpSize/2, "#FAFAFA"));
        signDelete.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);
        flp = new FrameLayout.LayoutParams(dpSize, dpSize);
        flp.topMargin = margin;
        flp.leftMargin = w - dpSize - top;
        signDelete.setLayoutParams(flp);
        signDelete.setImageResource(R.drawable.del);
        signImageFrame.addView(signDelete);
        signDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signImageFrame.setVisibility(View.GONE);
                if (httpDataPost == null) {
                    removePostFileAction = new HttpPostAction() {
                        @Override
                        public void doPostAction(int requestId, int resultCode, String result) {

                        }
                    };
                    httpDataPost = new HttpDataPost("fetch/removepost.jsp", removePostFileAction, 9);
                } else {
                    httpDataPost.clearParamAndValue();
                }

                httpDataPost.addParamAndValue("id", desc.getText().toString());
                httpDataPost.startTask();

                // Like the voice delete, the field is cleared only after its marker has been sent
                // as the id.
                desc.setText("");

                // The shared signature bitmap is recycled and the static reference is nulled, so
                // no view keeps drawing a recycled bitmap.
                Bitmap bp = TempSaveObject.tempHandSingBitmap;
                if (bp != null && !bp.isRecycled()) {
                    try {
                        bp.recycle();
                    } catch (Exception ex) {

                    }
                }
                TempSaveObject.tempHandSingBitmap = null;
            }
        });
    }

    /**
     * Slides out to the right over 400 ms. Only when the animation ends is the panel hidden and
     * its text, signature bitmap and attachment frames reset, so it never disappears mid-slide.
     */
    public void doRightAnimation() {
        if (rightAnimation == null) {
            rightAnimation = new TranslateAnimation(0, w, 0, 0);
            rightAnimation.setDuration(400);
            rightAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    mainFrame.setVisibility(View.INVISIBLE);
                    desc.setText("");

                    if (TempSaveObject.tempHandSingBitmap != null && !TempSaveObject.tempHandSingBitmap.isRecycled()) {
                        try {
                            TempSaveObject.tempHandSingBitmap.recycle();
                        } catch (Exception ex) {

                        }
                        TempSaveObject.tempHandSingBitmap = null;
                    }
                    if (signImageFrame != null) {
                        signImageFrame.setVisibility(View.GONE);
                    }
                    if (voiceImageFrame != null) {
                        voiceImageFrame.setVisibility(View.GONE);
                    }
                }

                public void onAnimationRepeat(Animation arg0) {
                }

                public void onAnimationStart(Animation animation) {

                }
            });
        }
        mainFrame.startAnimation(rightAnimation);
    }

    /**
     * True while the panel is shown, telling the host not to handle back itself; set by
     * doLeftAnimation and cleared by cancel and showWorkflowActions.
     */
    private boolean isNotCanBack = true;
    @Override
    public boolean doBack() {
        return isNotCanBack;
    }

    View.OnClickListener submitClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // An empty comment does nothing, so an action is always chosen with some text present.
            if (!"".equals(desc.getText().toString())) {
                showActionMenu(view);
            }
        }
    };

    private void closeKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private ProcessAssisInput processAssisInput = null;
    private AudioAssisInput audioAssisInput = null;
    private HttpDataPost httpDataPost = null;
    private HttpPostAction removePostFileAction = null;

    /**
     * Shows a non-cancellable dialog with the text as its title and one button that only dismisses
     * it.
     */
    private void showExceptionDialog(String text) {
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setCancelable(false);
        adb.setTitle(text);
        adb.setNegativeButton("确 定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertDialog = adb.create();
        alertDialog.show();
    }

    private LinearLayout buttonPanel = null;

    /**
     * Needs getView to have run first, because buttonPanel is created there.
     */
    public void showButtonPanel(boolean b) {
        if (b) {
            buttonPanel.setVisibility(View.VISIBLE);
        } else {
            buttonPanel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stacks four 60 dp square buttons in a column aligned to the end edge, starting a quarter of
     * the way down the screen, with 70% of the height available.
     */
    private void addRightButton() {
        int defaultSize = getDip2Pix(60);
        buttonPanel = new LinearLayout(activity);
        buttonPanel.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(defaultSize, (int) (h * 0.7));
        flp.gravity = Gravity.END;
        flp.topMargin = h /4;
        buttonPanel.setLayoutParams(flp);

        LinearLayout.LayoutParams llp = new  LinearLayout.LayoutParams(defaultSize, defaultSize);

        ImageView dic = new ImageView(activity);
        dic.setScaleType(ImageView.ScaleType.FIT_XY);
        dic.setImageResource(R.drawable.dic_1);
        dic.setLayoutParams(llp);
        buttonPanel.addView(dic);
        dic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (processAssisInput == null) {
                    // The phrase panel is created once and receives this view and processId; it is
                    // re-added and animated up on each tap.
                    processAssisInput = new ProcessAssisInput(activity, ProcessSignView.this, processId);
                }
                processAssisInput.addToParent(mainFrame);
                processAssisInput.doUpAnimation();
                closeKeyboard(v);
                desc.clearFocus();
                // Remembered so the text field's focus listener can hide this panel when the user
                // taps back into the field.
                assisInput = processAssisInput;
            }
        });

        ImageView z = new ImageView(activity);
        z.setScaleType(ImageView.ScaleType.FIT_XY);
        z.setImageResource(R.drawable.dic_2);
        z.setLayoutParams(llp);
        buttonPanel.addView(z);
        z.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both voice buttons share one VoiceInput and one AudioAssisInput, created on
                // whichever is tapped first; they differ only in the input type (0 or 1) and the
                // panel colour.
                if (audioAssisInput == null) {
                    if (voiceInput == null) {
                        voiceInput = new VoiceInput((Activity)activity, mainFrame);
                        voiceInput.setVoiceCallBack(voiceCallback);
                    }
                    audioAssisInput = new AudioAssisInput(activity, ProcessSignView.this, voiceInput);
                }

                voiceInput.setInputType(0);
                audioAssisInput.addToParent(mainFrame, 0);
                audioAssisInput.doUpAnimation(Color.parseColor("#1e8ddb"));

                closeKeyboard(v);
                desc.clearFocus();
                assisInput = audioAssisInput;
            }
        });

        z = new ImageView(activity);
        z.setScaleType(ImageView.ScaleType.FIT_XY);
        z.setImageResource(R.drawable.dic_3);
        z.setLayoutParams(llp);
        buttonPanel.addView(z);
        z.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioAssisInput == null) {
                    if (voiceInput == null) {
                        voiceInput = new VoiceInput((Activity)activity, mainFrame);
                        voiceInput.setVoiceCallBack(voiceCallback);
                    }
                    audioAssisInput = new AudioAssisInput(activity, ProcessSignView.this, voiceInput);
                }

                voiceInput.setInputType(1);
                audioAssisInput.addToParent(mainFrame, 1);
                audioAssisInput.doUpAnimation(Color.parseColor("#E93367"));
                closeKeyboard(v);
                desc.clearFocus();
                assisInput = audioAssisInput;
            }
        });

        z = new ImageView(activity);
        z.setScaleType(ImageView.ScaleType.FIT_XY);
        z.setImageResource(R.drawable.dic_4);
        z.setLayoutParams(llp);
        buttonPanel.addView(z);
        z.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handwriting opens its own screen, so there is no assist panel to hide later.
                assisInput = null;
                closeKeyboard(v);
                showHandSign();
            }
        });

        mainFrame.addView(buttonPanel);
    }

    /**
     * Lets the focus listener hide either assist panel without knowing its concrete type.
     */
    public interface AssisInput {
        void hide();
    }
}
