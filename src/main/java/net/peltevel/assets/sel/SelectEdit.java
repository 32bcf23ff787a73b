/*
 * Builds a modal editing panel entirely in code: a dimmed full-screen FrameLayout with a white
 * card holding a quantity field with plus/minus buttons, a memo field, a stock label and, for
 * selectType 2, a return-date field. The caller runs initView once, fills the data through the
 * setters, then calls show(), which copies that data into the widgets and reveals the panel
 * through getView(). Confirming runs endEdit, which checks the quantity against kcsl, copies the
 * edited values back into num, memo and fieldValue, updates _isChange and calls the
 * OnFinishEditListener. A layout listener lifts the card above the soft keyboard with an animation
 * and recentres it when the keyboard goes away.
 */
package net.peltevel.assets.sel;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.assets.I_AssetsConstant;
import net.peltevel.common.DataUtil;
import net.peltevel.common.UITools;
import net.peltevel.tools.ViewSizeObserve;
import net.peltevel.view.ClearEditText;
import net.peltevel.view.PlusSubView;
import net.peltevel.view.calendar.CalendarDailog;

public class SelectEdit implements I_AssetsConstant {

    /**
     * Set once in initView: 1 makes validNumber accept any quantity; 2 adds the return-date row
     * and uses a wider, taller card.
     */
    private int selectType = -1;//选择类型
    private Activity activity = null;

    private TextView _returnDate;
    private EditText _txtNum;
    private EditText _txtMemo;

    private View mView;
    private View areaView;
    /**
     * Centred top margin computed in initView from the screen height; show() puts the card back at
     * this margin.
     */
    private int areaTop = 0;
    private CalendarDailog calendarDailog = null;
    private CalendarDailog.ExecuteAction calendarAction = null;

    /**
     * Runs on layout passes reported by ViewSizeObserve. A gap above 300 pixels between the root
     * height and the bottom of the visible frame counts as the keyboard being open, and the card
     * slides so its bottom meets the visible bottom. Example: height 2000, r.bottom 1200, card
     * 800, so the gap is 800 and the target margin is 400.
     */
    private final ViewSizeObserve.OnLayoutListener onLayoutListener = new ViewSizeObserve.OnLayoutListener() {
        @Override
        public void action() {
            // Each animation frame sets isNoLayout before it requests layout, so the pass that
            // frame causes is skipped here and does not start a new animation.
            if (isNoLayout) {
                isNoLayout = false;

                return;
            }

            int height = mView.getHeight();

            Rect r = new Rect();
            mView.getWindowVisibleDisplayFrame(r);

            FrameLayout.LayoutParams areaParams = (FrameLayout.LayoutParams) areaView.getLayoutParams();
            // 软键盘弹出时上移内容区域，否则居中
            if ((height - r.bottom) > 300) {
                int showTopMargin = r.bottom - areaView.getHeight();
                int topMargin = areaParams.topMargin;
                // 弹起动画
                doUpAnimation(topMargin, showTopMargin);
            } else if (areaParams.topMargin != (height - areaView.getHeight()) / 2) {

                areaParams.topMargin = (height - areaView.getHeight()) / 2;
                areaView.requestLayout();
            }
        }
    };
    private boolean isAnimation = false;
    private boolean isNoLayout = false;

    /**
     * If endEdit returns false (the quantity exceeds stock or a required return date is empty), the panel stays open and the
     * keyboard stays up.
     */
    private final View.OnClickListener doFinishEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The panel hides and the keyboard closes only after endEdit accepts the input.
            if (!endEdit()) return;
            mView.setVisibility(View.GONE);
            closeKeyboard(v);
        }
    };

    private final View.OnClickListener doCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mView.setVisibility(View.GONE);
            closeKeyboard(v);
        }
    };

    /**
     * Reads the field, treating empty or non-integer text as 0, and adds 1. The result is written
     * back only if validNumber accepts it; with kcsl 5 and a field showing "5", the value 6 is
     * refused with a toast and the field stays unchanged.
     */
    private final View.OnClickListener addNumListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String numText = _txtNum.getText().toString();
            int num = 0;
            if (!"".equals(numText) && DataUtil.isInteger(numText)) {
                num = Integer.parseInt(numText);
            }
            num++;

            if (!validNumber(num)) return;
            numText = "" + num;

            _txtNum.setText(numText);
            // Puts the cursor at the end so typing continues after the digits.
            _txtNum.setSelection(numText.length());
        }
    };

    /**
     * Subtracts 1, and any result of 0 or below clears the field so the hint shows instead of "0".
     * For example, "1" becomes an empty field.
     */
    private final View.OnClickListener subNumListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String numText = _txtNum.getText().toString();
            int num = 0;
            if (!"".equals(numText) && DataUtil.isInteger(numText)) {
                num = Integer.parseInt(numText);
            }
            num--;

            if (num <= 0) {
                _txtNum.setText("");
            } else {
                numText = "" + num;
                _txtNum.setText(numText);
                _txtNum.setSelection(numText.length());
            }
        }
    };

    /**
     * Inputs supplied through the setters and read by show() and endEdit(); endEdit overwrites
     * num, memo and fieldValue with the edited values before it calls the listener.
     */
    private String zclx = null;
    private String zcmc = null;
    private String zcbh = null;
    private String zcxh = null;
    /**
     * Starts at -1; while it stays there and selectType is not 1, validNumber rejects every
     * quantity from 0 upward.
     */
    protected int kcsl = -1;
    protected int num = -1;
    protected String fieldValue = null;
    protected String fieldValue1 = null;
    protected String memo = null;

    /**
     * Display density, set in initView; until then getDip2Pix returns 0 for every input.
     */
    private float scale = 0.0f;

    /**
     * Builds the whole view tree once; a later call returns at once, so the first activity and
     * type remain in use. By default the card has a 40dp side margin and is 265dp high; type 2
     * uses a 20dp margin and 290dp to fit the date row, and the card width is the screen width
     * minus both margins.
     */
    public void initView(Activity atv, int type) {
        if (mView != null) return;

        activity = atv;
        selectType = type;
        Context ctx = activity.getBaseContext();
        scale = ctx.getResources().getDisplayMetrics().density;

        int sWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int sHeight = activity.getResources().getDisplayMetrics().heightPixels;

        int areaLeftMargin = getDip2Pix(40.0);
        int areaHeight = getDip2Pix(265.0);

        if (selectType == 2) {//归还
            areaLeftMargin = getDip2Pix(20.0);
            areaHeight = getDip2Pix(290.0);
        }

        int areaWidth = sWidth - (areaLeftMargin * 2);

        FrameLayout layoutView = new FrameLayout(activity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        layoutView.setLayoutParams(layoutParams);

        // Translucent backdrop behind the card.
        GradientDrawable gradientDrawable = UITools.createShape(0, "#40000000");
        layoutView.setBackground(gradientDrawable);

        //内容区域
        FrameLayout areaLayout = new FrameLayout(activity);
        // The Z translation lifts the card above the backdrop so it draws a shadow.
        areaLayout.setTranslationZ(getDip2Pix(10.0));
        // Example: screen height 1920 and card height 795 give a top margin of 562.
        areaTop = (sHeight - areaHeight) / 2;
        FrameLayout.LayoutParams areaLayoutParams = new FrameLayout.LayoutParams(
                areaWidth,
                areaHeight);
        areaLayoutParams.leftMargin = areaLeftMargin;
        areaLayoutParams.topMargin = areaTop;
        areaLayout.setLayoutParams(areaLayoutParams);
        gradientDrawable = UITools.createShape(getDip2Pix(10), "#FFFFFF");
        areaLayout.setBackground(gradientDrawable);
        areaView = areaLayout;

        layoutView.addView(areaLayout);

        ImageView imageView = new ImageView(activity);
        // The fixed ids 7001–7004 and 6001 let show() find these children with findViewById, so
        // they must stay distinct within this tree.
        imageView.setId(7001);
        FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(getDip2Pix(20.0), getDip2Pix(20.0));
        imgParams.leftMargin = getDip2Pix(12.0);
        imgParams.topMargin = getDip2Pix(25.0);
        imageView.setLayoutParams(imgParams);

        areaLayout.addView(imageView);


        //选择说明
        TextView textView = new TextView(activity);
        textView.setId(7002);
        FrameLayout.LayoutParams txtParams = new FrameLayout.LayoutParams(areaWidth - getDip2Pix(45.0), getDip2Pix(20.0));
        txtParams.leftMargin = getDip2Pix(39.0);
        txtParams.topMargin = getDip2Pix(23.0);
        textView.setLayoutParams(txtParams);
        textView.setTextColor(Color.parseColor("#303030"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        areaLayout.addView(textView);

        int padding = getDip2Pix(3.0);
        // The same drawable serves as background for both the quantity field and the date field.
        gradientDrawable = UITools.createShape(getDip2Pix(2), "#FFFFFF", "#F0F0F0", getDip2Pix(1));

        final EditText txtNum = new ClearEditText(activity);
        txtNum.setId(7003);
        txtNum.setHintTextColor(Color.parseColor("#CCCCCC"));
        FrameLayout.LayoutParams txtNumParams = new FrameLayout.LayoutParams(getDip2Pix(90.0), getDip2Pix(30));
        txtNumParams.leftMargin = getDip2Pix(12.0);
        txtNumParams.topMargin = getDip2Pix(60);
        txtNum.setLayoutParams(txtNumParams);
        txtNum.setTextColor(Color.parseColor("#909090"));
        txtNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        txtNum.setBackground(gradientDrawable);
        txtNum.setHint("数量");
        txtNum.setInputType(InputType.TYPE_CLASS_NUMBER);
        txtNum.setPadding(padding * 2, padding, padding, padding);

        areaLayout.addView(txtNum);

        _txtNum = txtNum;

        // Undoes any edit that does not parse as an int or that validNumber refuses, by restoring
        // the text captured just before the change.
        txtNum.addTextChangedListener(new TextWatcher() {
            private String saveLastText = null;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Snapshot of the text before the edit, used as the restore value.
                saveLastText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String numText = s.toString();

                if (!"".equals(numText)) {
                    int num;
                    try {
                        // Digit strings too long for an int, such as "99999999999", throw here,
                        // and the previous text is restored.
                        num = Integer.parseInt(numText);
                    } catch (NumberFormatException e) {
                        // Calling setText from inside the watcher runs the watcher again with the
                        // restored text.
                        txtNum.setText(saveLastText);
                        return;
                    }
                    if (!validNumber(num)) {
                        txtNum.setText(saveLastText);
                        // After a refused value the field loses focus, so the user has to tap it
                        // again to keep typing.
                        txtNum.clearFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //增加数量按钮
        int addNumLeftMargin = getDip2Pix(126.0);
        PlusSubView plusSubView = new PlusSubView(activity);
        FrameLayout.LayoutParams plusParams = new FrameLayout.LayoutParams(getDip2Pix(32.0), getDip2Pix(32.0));
        plusParams.leftMargin = addNumLeftMargin;
        plusParams.topMargin = getDip2Pix(59);
        plusSubView.setLayoutParams(plusParams);
        plusSubView.setBackground(UITools.createShape(getDip2Pix(16), "#1E8DDB"));

        areaLayout.addView(plusSubView);

        plusSubView.setOnClickListener(addNumListener);

        //减少数量按钮
        PlusSubView subView = new PlusSubView(activity);
        subView.setType(2);
        FrameLayout.LayoutParams subParams = new FrameLayout.LayoutParams(getDip2Pix(32.0), getDip2Pix(32.0));
        subParams.leftMargin = addNumLeftMargin + getDip2Pix(46);
        subParams.topMargin = getDip2Pix(59);
        subView.setLayoutParams(subParams);
        subView.setBackground(UITools.createShape(getDip2Pix(16), "#A0A0A0"));

        areaLayout.addView(subView);

        subView.setOnClickListener(subNumListener);

        int moreMarginTop = 0;
        // The date row exists only for type 2 and pushes the memo and the stock label 40dp lower.
        if (selectType == 2) {//归还选择
            moreMarginTop = getDip2Pix(40.0);
            TextView dateView = new TextView(activity);
            dateView.setGravity(Gravity.CENTER_VERTICAL);
            dateView.setHint("归还时间");
            dateView.setHintTextColor(Color.parseColor("#CCCCCC"));
            dateView.setBackground(gradientDrawable);
            dateView.setPadding(padding * 2, padding, padding, padding);

            FrameLayout.LayoutParams dateParams = new FrameLayout.LayoutParams(getDip2Pix(110.0), getDip2Pix(30.0));
            dateParams.leftMargin = getDip2Pix(12);
            dateParams.topMargin = getDip2Pix(105);
            dateView.setLayoutParams(dateParams);
            dateView.setTextColor(Color.parseColor("#909090"));
            dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            areaLayout.addView(dateView);

            _returnDate = dateView;

            // Opens the calendar preset to the date text currently shown and hides the keyboard.
            dateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String dateText = dateView.getText().toString();

                    selectDateTime(dateText);

                    closeKeyboard(v);
                }
            });
        }

        //备注
        gradientDrawable = UITools.createShape(getDip2Pix(3.0), "#FFFFFF", "#F0F0F0", getDip2Pix(1));
        final EditText txtMemo = new EditText(activity);
        txtMemo.setId(7004);
        txtMemo.setHintTextColor(Color.parseColor("#CCCCCC"));
        txtMemo.setHint("请输入备注");
        txtMemo.setGravity(Gravity.TOP);
        padding = getDip2Pix(5.0);
        txtMemo.setPadding(padding, padding, padding, padding);

        FrameLayout.LayoutParams txtMemoParams = new FrameLayout.LayoutParams(areaWidth - getDip2Pix(24.0), getDip2Pix(70.0));
        txtMemoParams.leftMargin = getDip2Pix(12);
        // The memo starts at 105dp, or at 145dp in type 2 so it sits below the date field.
        txtMemoParams.topMargin = getDip2Pix(105.0) + moreMarginTop;

        txtMemo.setLayoutParams(txtMemoParams);
        txtMemo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        txtMemo.setTextColor(Color.parseColor("#909090"));
        txtMemo.setBackground(gradientDrawable);

        areaLayout.addView(txtMemo);

        _txtMemo = txtMemo;

        //库存
        TextView stockTextView = new TextView(activity);
        stockTextView.setId(6001);
        FrameLayout.LayoutParams stockParams = new FrameLayout.LayoutParams(getDip2Pix(130.0), getDip2Pix(80));
        stockParams.leftMargin = getDip2Pix(12);
        stockParams.topMargin = moreMarginTop + getDip2Pix(180);
        stockTextView.setLayoutParams(stockParams);
        stockTextView.setTextColor(Color.parseColor("#909090"));
        stockTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        areaLayout.addView(stockTextView);

        //取消
        TextView cancelTextView = new TextView(activity);
        // Cancel and confirm sit 70dp apart, measured from the card's right edge, 50dp above its
        // bottom.
        FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(areaWidth - getDip2Pix(44.0), getDip2Pix(35.0));
        cancelParams.leftMargin = areaWidth - getDip2Pix(150.0);
        cancelParams.topMargin = areaHeight - getDip2Pix(50.0);
        cancelTextView.setLayoutParams(cancelParams);
        cancelTextView.setTextColor(Color.parseColor("#909090"));
        cancelTextView.setText("取消");
        cancelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);

        cancelTextView.setOnClickListener(doCancelListener);
        areaLayout.addView(cancelTextView);

        TextView finishTextView = new TextView(activity);
        FrameLayout.LayoutParams finishParams = new FrameLayout.LayoutParams(areaWidth - getDip2Pix(44.0), getDip2Pix(35.0));
        finishParams.leftMargin = areaWidth - getDip2Pix(80.0);
        finishParams.topMargin = areaHeight - getDip2Pix(50.0);
        finishTextView.setLayoutParams(finishParams);
        finishTextView.setTextColor(Parameter.titleColor);
        finishTextView.setText("确定");
        finishTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);

        finishTextView.setOnClickListener(doFinishEditListener);
        areaLayout.addView(finishTextView);

        // The empty listener makes the backdrop clickable, so it takes touches outside the card
        // instead of passing them to the views underneath.
        layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        mView = layoutView;

        // Registers onLayoutListener with an observer on the root view; that listener drives the
        // keyboard lift.
        ViewSizeObserve viewSizeObserve = ViewSizeObserve.createViewSizeObserve(layoutView,
                FrameLayout.LayoutParams.MATCH_PARENT, 0);
        viewSizeObserve.setOnLayoutListener(onLayoutListener);
    }

    /**
     * The callback writes the picked date string into the return-date field when that field
     * exists.
     */
    private void initCalendarAction() {
        final SelectEdit selectEdit = this;
        this.calendarAction = new CalendarDailog.ExecuteAction() {
            @Override
            public void callback(String value) {
                if (selectEdit._returnDate != null)
                    selectEdit._returnDate.setText(value);
            }
        };
    }

    /**
     * Creates the dialog and its callback only on the first call and reuses them afterwards,
     * presetting the given value on every call. The isAdded check keeps repeated taps from adding
     * the fragment twice, and any exception from show is ignored.
     */
    public void selectDateTime(String value) {
        if (this.calendarDailog == null) {
            this.calendarDailog = new CalendarDailog();
            this.initCalendarAction();
            this.calendarDailog.setExecuteAction(calendarAction);
        }
        this.calendarDailog.setSelectedDateTime(value);
        try {
            if (!this.calendarDailog.isAdded())
                this.calendarDailog.show(activity.getFragmentManager(), "calendar");
        } catch (Exception e) {
        }
    }

    /**
     * Animates the card's top margin from start to end over 300 ms, requesting layout on every
     * frame.
     */
    public void doUpAnimation(int startMarginTop,
                              final int endMarginTop) {
        isAnimation = true;
        ValueAnimator va = ValueAnimator.ofInt(startMarginTop, endMarginTop);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                isNoLayout = true;
                int topMargin = (int) animation.getAnimatedValue();

                FrameLayout.LayoutParams areaParams = (FrameLayout.LayoutParams) areaView.getLayoutParams();
                areaParams.topMargin = topMargin;

                areaView.requestLayout();

                if (topMargin >= endMarginTop) {
                    isAnimation = false;
                }
            }
        });
        va.setDuration(300);
        va.start();
    }

    /**
     * Does nothing before initView has built the view.
     */
    public void hide() {
        if (mView == null) return;
        mView.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return mView.getVisibility() == View.VISIBLE;
    }

    /**
     * 关闭键盘
     */
    private void closeKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Does nothing before initView. Shows icon zc when zclx is "1" and xhp otherwise, and fills
     * the quantity field only when num is positive. In type 2 the date field shows fieldValue and
     * is enabled only when zclx is "1", with a grey background when it is disabled.
     */
    public void show() {
        if (mView == null) {
            return;
        }

        ImageView imageView = mView.findViewById(7001);
        if ("1".equals(zclx))
            imageView.setImageResource(R.drawable.zc);
        else
            imageView.setImageResource(R.drawable.xhp);

        TextView textView = mView.findViewById(7002);
        textView.setText(zcmc == null ? "" : zcmc);


        EditText editText = mView.findViewById(7003);

        if (num > 0)
            editText.setText("" + num);
        else
            editText.setText("");

        textView = mView.findViewById(6001);
        textView.setText("库存数：" + kcsl);

        if (selectType == 2) {
            _returnDate.setText(fieldValue == null ? "" : fieldValue);

            _returnDate.setEnabled("1".equals(zclx));

            GradientDrawable gradientDrawable;
            if ("1".equals(zclx)) {
                gradientDrawable = UITools.createShape(getDip2Pix(2.0), "#FFFFFF", "#F0F0F0", getDip2Pix(1));
                _returnDate.setBackground(gradientDrawable);
            } else {
                gradientDrawable = UITools.createShape(getDip2Pix(2.0), "#E0E0E0", "#F0F0F0", getDip2Pix(1));
                _returnDate.setBackground(gradientDrawable);
            }
        }

        EditText txtMemo = mView.findViewById(7004);
        txtMemo.setText(memo == null ? "" : memo);

        mView.setVisibility(View.VISIBLE);

        // The card may have been left raised by an earlier keyboard lift, so it returns to the
        // centred margin.
        FrameLayout.LayoutParams areaParams = (FrameLayout.LayoutParams) areaView.getLayoutParams();
        if (areaParams.topMargin != areaTop) {
            areaParams.topMargin = areaTop;

            areaView.setLayoutParams(areaParams);
        }
    }

    /**
     * Type 1 accepts any value. Otherwise a value above kcsl is refused with a toast placed at the
     * card's current top margin, so it appears near the card. With kcsl 3, the value 3 passes and
     * 4 fails.
     */
    private boolean validNumber(int value) {
        if (selectType == 1) {
            return true;
        } else if (kcsl < value) {
            int h = ((FrameLayout.LayoutParams) areaView.getLayoutParams()).topMargin;

            Toast toast = Toast.makeText(activity, "数量不能超越库存数", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, h);
            toast.show();

            return false;
        }

        return true;
    }

    /**
     * Once true it stays true, because endEdit only ever sets it and nothing in this class clears
     * it.
     */
    private boolean _isChange = false;

    /**
     * 完成编辑
     */
    private boolean endEdit() {
        if (mOnFinishEditListener != null) {
            String numText = _txtNum.getText().toString();
            int num = 0;
            if (!"".equals(numText)) {
                num = Integer.parseInt(numText);
            }

            if (!validNumber(num)) return false;

            if (num > 0 &&
                    _returnDate != null) {
                if ("1".equals(zclx)
                        && "".equals(_returnDate.getText().toString())) {
                    int h = ((FrameLayout.LayoutParams) areaView.getLayoutParams()).topMargin;

                    Toast toast = Toast.makeText(activity, "请选择" + _returnDate.getHint(), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, h);
                    toast.show();
                    return false;
                }
            }

            if (_isChange == false) {
                // Example: num was never set (-1) and the field is empty (0), so this counts as a
                // change.
                _isChange = (this.num != num);
            }
            this.num = num;
            String memo = _txtMemo.getText().toString();
            if (_isChange == false) {
                String memoStr = this.memo;
                // A null memo is compared as empty text, so a blank field against an unset memo is
                // not a change.
                if (memoStr == null) memoStr = "";
                _isChange = !(memo.equals(memoStr));
            }
            this.memo = memo;

            if (_returnDate != null) {
                String fieldValue = this.fieldValue;
                if (fieldValue == null) fieldValue = "";
                String value = _returnDate.getText().toString();

                if (_isChange == false) {
                    _isChange = !(value.equals(fieldValue));
                }

                this.fieldValue = value;
            }

            // Runs on every accepted confirm, changed or not, after the fields already hold the
            // new values.
            mOnFinishEditListener.finishEdit(this);
        }

        return true;
    }


    public View getView() {
        return this.mView;
    }

    public void setZclx(String zclx) {
        this.zclx = zclx;
    }

    public void setZcmc(String zcmc) {
        this.zcmc = zcmc;
    }

    public void setZcbh(String zcbh) {
        this.zcbh = zcbh;
    }

    public void setZcxh(String zcxh) {
        this.zcxh = zcxh;
    }

    public void setKcsl(int kcsl) {
        this.kcsl = kcsl;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public boolean isChange() {
        return _isChange;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public void setFieldValue1(String fieldValue1) {
        this.fieldValue1 = fieldValue1;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel; 10dp at density 2.75 gives 27.5 +
     * 0.5 = 28.
     */
    public int getDip2Pix(double dip) {
        return (int) (dip * scale + 0.5);
    }

    /**
     * Notified by endEdit with this instance after a confirm is accepted.
     */
    public interface OnFinishEditListener {
        void finishEdit(SelectEdit selectEdit);
    }

    private OnFinishEditListener mOnFinishEditListener = null;

    public void setOnFinishEditListener(OnFinishEditListener listener) {
        this.mOnFinishEditListener = listener;
    }


}
