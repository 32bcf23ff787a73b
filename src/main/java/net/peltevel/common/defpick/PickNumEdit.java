/*
 * Builds a full-screen overlay with a centred editing panel from the visible fields of a
 * PickDataBean, then fills, checks and returns those fields. initView must run once before show,
 * because show, validInput and the stepper buttons all reach the created views by the id
 * index+8100 and through the shared _txtNum, areaView and pickDataBean fields. The done button
 * runs validInput, writes edited text back into the bean and hands it to the OnFinishEditListener.
 * A layout listener lifts the panel above the soft keyboard, and an animation moves it there.
 */
package net.peltevel.common.defpick;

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

import net.peltevel.MyApplication;
import net.peltevel.Parameter;
import net.peltevel.common.DataUtil;
import net.peltevel.common.UITools;
import net.peltevel.tools.ViewSizeObserve;
import net.peltevel.view.ClearEditText;
import net.peltevel.view.PlusSubView;
import net.peltevel.view.calendar.CalendarDailog;

public class PickNumEdit {

    private Activity activity = null;
    private View mView;
    /**
     * The white panel inside the backdrop; its topMargin is the single value that centring,
     * keyboard lifting and toast placement all read or write.
     */
    private View areaView;
    /**
     * Holds the number box from the latest createNumInput call; the stepper listeners and
     * validInput read the count from it.
     */
    private EditText _txtNum;
    /**
     * Centred top margin computed once in initView; show puts the panel back here each time it
     * opens.
     */
    private int areaTop = 0;

    private PickDataBean pickDataBean = null;
    /**
     * Set only by validInput: true when an editable field's trimmed text differs from its stored
     * value, or when a zero count differs from the bean's previous num.
     */
    private boolean _isChange = false;
    protected boolean isChange() {
        return _isChange;
    }

    public PickNumEdit() {

    }

    /**
     * Builds every view once; later calls return at the guard, so a different cfgBean passed
     * afterwards has no effect. The bean passed to show must use the same field indexes, because
     * ids are index+8100.
     */
    public void initView(Activity showActivity, PickDataBean cfgBean) {
        if (mView != null) {
            return;
        }
        this.activity = showActivity;
        // scale must be set before any getDip2Pix call; its field starts at 0f, so every converted
        // size would otherwise be 0.
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        // 获得屏幕的宽度，高度
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;

        // 20 dp margin on both sides, e.g. a 1080 px screen at density 3 gives hsSpace 60 and
        // dialogWidth 960.
        int hsSpace = getDip2Pix(20d);
        int dialogWidth = screenWidth - hsSpace * 2;
        // Height is counted in dp: 75 for title space and buttons, plus 85 per editable memo, 47
        // per other editable field and 40 per read-only label. Two text fields and one label give
        // 75+47+47+40 = 209 dp, 418 px at density 2.
        int dialogHeight = 75;

        int cfgLen = cfgBean.length();
        for (int i=0; i<cfgLen; i++) {
            if (cfgBean.get(i).isHidden() == true) {
                continue;
            }
            if (cfgBean.get(i).isEditable()) {
                if (cfgBean.get(i).getControlType() == ControlType.Memo) {
                    dialogHeight += 85;
                } else {
                    dialogHeight += 47;
                }
            } else {
                dialogHeight += 40;
            }
        }

        dialogHeight = getDip2Pix(dialogHeight);

        // 创建FrameLayout根布局显示整个dialog
        FrameLayout flBase = new FrameLayout(activity);
        flBase.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        flBase.setBackground(UITools.createShape(0, "#40000000"));

        // 创建FrameLayout根布局显示弹出层
        FrameLayout flArea = new FrameLayout(activity);
        flArea.setTranslationZ(getDip2Pix(10d));

        // Integer centring, e.g. screen 2000 px and panel 418 px gives a top of 791.
        areaTop = (int)((screenHeight-dialogHeight)/2);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dialogWidth, dialogHeight);
        layoutParams.leftMargin = hsSpace;
        layoutParams.topMargin = areaTop;
        flArea.setLayoutParams(layoutParams);
        flArea.setBackground(UITools.createShape(getDip2Pix(10d), "#FFFFFF"));

        areaView = flArea;

        flBase.addView(flArea);

        GradientDrawable bg;

        // tempTop is the running y of the next row: it advances 42 dp after a number input or
        // plain editor, 85 dp after a memo and 35 dp after a label.
        int initTop = getDip2Pix(25d);
        int tempTop = initTop;
        int padding = getDip2Pix(3d);

        // One background drawable instance is given to every plain editor in the loop; number
        // inputs build their own.
        bg = UITools.createShape(this.getDip2Pix(2d), "#FFFFFF", "#F0F0F0", getDip2Pix(1d));

        for (int i=0; i<cfgLen; i++) {
            if (cfgBean.get(i).isHidden() == true) {
                continue;
            }
            String tn = cfgBean.get(i).getTitleName();

            if (cfgBean.get(i).isEditable()) {
                if (cfgBean.get(i).isNumberInput) {
                    createNumInput(cfgBean.get(i),flArea,tempTop,i);
                    tempTop += getDip2Pix(42d);

                } else {
                    TextView et;
                    // Date fields use a plain TextView, so no keyboard opens; the text is filled
                    // from the calendar callback instead.
                    if (cfgBean.get(i).getFieldType() == FieldType.Date) {
                        et = new TextView(activity);
                    } else {
                        et = new EditText(activity);
                    }
                    et.setHint("请输入" + tn);
                    et.setBackground(bg);
                    // Id is the field index, not a count of visible rows, so ids stay aligned with
                    // pickDataBean indexes in show and validInput. Hidden fields get no view.
                    et.setId(i+8100);

                    if (cfgBean.get(i).getControlType() == ControlType.Memo) {
                        et.setMaxLines(3);
                        et.setHintTextColor(Color.parseColor("#CCCCCC"));
                        et.setGravity(Gravity.TOP);
                        int mp = getDip2Pix(5d);
                        et.setPadding(mp, mp, mp, mp);
                        FrameLayout.LayoutParams etPs = new FrameLayout.LayoutParams(dialogWidth-getDip2Pix(24d),getDip2Pix(70d));
                        etPs.leftMargin = getDip2Pix(12d);
                        etPs.topMargin = tempTop;
                        et.setLayoutParams(etPs);
                        tempTop += getDip2Pix(85d);

                    } else {
                        et.setPadding(padding, padding, padding, padding);
                        // _ovorW 110 marks the narrow 110 dp editor used for Date, Integer and
                        // Numeric fields. For these the hint becomes the bare title, which
                        // validInput later reuses as its error text.
                        int _ovorW = -1;
                        int editW = dialogWidth-getDip2Pix(24d);
                        if (cfgBean.get(i).getFieldType() == FieldType.Date
                                || cfgBean.get(i).getFieldType() == FieldType.Integer
                                || cfgBean.get(i).getFieldType() == FieldType.Numeric) {
                            _ovorW = 110;
                            editW = getDip2Pix(_ovorW);
                        }
                        FrameLayout.LayoutParams etPs = new FrameLayout.LayoutParams(editW,getDip2Pix(30d));
                        etPs.leftMargin = getDip2Pix(12d);
                        etPs.topMargin = tempTop;
                        et.setLayoutParams(etPs);
                        if (_ovorW == 110) {
                            et.setHint(tn);
                        }
                        // 日期选择
                        if (cfgBean.get(i).getFieldType() == FieldType.Date) {
                            et.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    TextView tv = (TextView) v;
                                    String curtxt = tv.getText().toString();
                                    // Remembers which TextView the calendar callback should write
                                    // into, since one calendar dialog serves all date fields.
                                    _returnDate = tv;
                                    selectDateTime(curtxt);

                                    closeKeyboard(v);
                                }
                            });

                        } else if (cfgBean.get(i).getFieldType() == FieldType.Integer) {
                            et.setInputType(InputType.TYPE_CLASS_NUMBER);

                        } else if (cfgBean.get(i).getFieldType() == FieldType.Numeric) {
                            et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        }

                        tempTop += getDip2Pix(42d);
                    }
                    // 字体颜色
                    if (cfgBean.get(i).getFontColor() != null) {
                        et.setTextColor(Color.parseColor(cfgBean.get(i).getFontColor()));
                    } else {
                        et.setTextColor(Color.parseColor("#909090"));
                    }

                    // 字体大小
                    if (cfgBean.get(i).getFontSize() > 0) {
                        et.setTextSize(TypedValue.COMPLEX_UNIT_SP, cfgBean.get(i).getFontSize());
                    } else {
                        et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    }

                    et.setHintTextColor(Color.parseColor("#CCCCCC"));
                    flArea.addView(et);
                }

            } else {
                // Read-only row; with an icon the text is pushed from 12 dp to 39 dp, clearing the
                // 20 dp icon placed at 12 dp.
                int lbl_ml = 12;
                String icon = cfgBean.get(i).getIconId();
                if (icon != null && !"".equals(icon)) {
                    ImageView imgV = new ImageView(activity);
                    // Looks the drawable up by name in the app package; getIdentifier returns 0
                    // when no such name exists.
                    imgV.setImageResource(MyApplication.getContext().getResources().getIdentifier(icon, "drawable", "net.peltevel"));
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(getDip2Pix(20d),getDip2Pix(20d));
                    lp.leftMargin = getDip2Pix(12);
                    lp.topMargin = tempTop+getDip2Pix(0.5d);
                    imgV.setLayoutParams(lp);
                    flArea.addView(imgV);
                    lbl_ml = 39;
                }

                TextView tv = new TextView(activity);
                tv.setId(i+8100);
                FrameLayout.LayoutParams tvPs = new FrameLayout.LayoutParams(dialogWidth-getDip2Pix(45d),getDip2Pix(20d));
                tvPs.leftMargin = getDip2Pix(lbl_ml);
                tvPs.topMargin = tempTop;
                tv.setLayoutParams(tvPs);
                // 字体颜色
                if (cfgBean.get(i).getFontColor() != null) {
                    tv.setTextColor(Color.parseColor(cfgBean.get(i).getFontColor()));
                } else {
                    tv.setTextColor(Color.parseColor("#303030"));
                }

                // 字体大小
                if (cfgBean.get(i).getFontSize() > 0) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, cfgBean.get(i).getFontSize());
                } else {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                }
                flArea.addView(tv);
                tempTop += getDip2Pix(35d);
            }
        }
        TextView cancel = new TextView(activity);
        FrameLayout.LayoutParams cnPs = new FrameLayout.LayoutParams(dialogWidth-getDip2Pix(44d),getDip2Pix(35d));
        cnPs.leftMargin = dialogWidth-getDip2Pix(150d);
        cnPs.topMargin = dialogHeight-getDip2Pix(50d);
        cancel.setLayoutParams(cnPs);
        cancel.setTextColor(Color.parseColor("#909090"));
        cancel.setText("取消");
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        cancel.setOnClickListener(doCancelListener);
        flArea.addView(cancel);

        TextView done = new TextView(activity);
        FrameLayout.LayoutParams dnPs = new FrameLayout.LayoutParams(dialogWidth-getDip2Pix(44d),getDip2Pix(35d));
        dnPs.leftMargin = dialogWidth-getDip2Pix(80d);
        dnPs.topMargin = dialogHeight-getDip2Pix(50d);
        done.setLayoutParams(dnPs);
        done.setTextColor(Parameter.titleColor);
        done.setText("确定");
        done.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        done.setOnClickListener(doFinishEditListener);
        flArea.addView(done);

        // 阻止点击透传
        flBase.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        mView = flBase;
        // The layout listener attached here drives keyboard handling; it needs mView and areaView
        // to be set, which is why it is registered last.
        ViewSizeObserve vso = ViewSizeObserve.createViewSizeObserve(flBase, -1, 0);

        vso.setOnLayoutListener(onLayoutListener);
    }

    /**
     * Adds a 90 dp ClearEditText with a plus button at 126 dp and a minus button at 172 dp on the
     * same row. The caller advances tempTop by 42 dp afterwards.
     */
    private void createNumInput(ItemField itemField, FrameLayout flArea, int tempTop, int i) {
        int padding = getDip2Pix(3d);
        GradientDrawable bg = UITools.createShape(this.getDip2Pix(2d), "#FFFFFF", "#F0F0F0", getDip2Pix(1d));
        final EditText txtNum = new ClearEditText(activity);
        txtNum.setId(i+8100);
        txtNum.setHintTextColor(Color.parseColor("#CCCCCC"));
        FrameLayout.LayoutParams etPs = new FrameLayout.LayoutParams(getDip2Pix(90d),getDip2Pix(30d));
        etPs.leftMargin = getDip2Pix(12d);
        etPs.topMargin = tempTop;
        txtNum.setLayoutParams(etPs);

        // 字体颜色
        if (itemField.getFontColor() != null) {
            txtNum.setTextColor(Color.parseColor(itemField.getFontColor()));
        } else {
            txtNum.setTextColor(Color.parseColor("#909090"));
        }

        // 字体大小
        if (itemField.getFontSize() > 0) {
            txtNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, itemField.getFontSize());
        } else {
            txtNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }

        txtNum.setBackground(bg);
        txtNum.setHint(itemField.getTitleName());
        txtNum.setInputType(InputType.TYPE_CLASS_NUMBER);
        txtNum.setPadding(padding*2, padding, padding, padding);
        flArea.addView(txtNum);
        // Only one count box is tracked; if several fields were number inputs, the last one built
        // is the one the steppers and validInput use.
        _txtNum = txtNum;
        txtNum.addTextChangedListener(new TextWatcher() {
            // Text before each edit, kept so a value over the limit can be rolled back.
            private String savedText = null;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                savedText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 实时校验
                String curNumStr = s.toString();
                // Empty or non-integer text is left alone here; validInput treats it as 0.
                if ("".equals(curNumStr) || !DataUtil.isInteger(curNumStr)) {
                    return;
                }
                // With maxNumber 10 and text "1", typing "2" gives 12 > 10. A toast shows and the
                // box is reset to "1". Resetting fires the watcher again with "1", which passes.
                int curNum = Integer.parseInt(curNumStr);
                boolean isValid = validNumberRange(curNum);
                if (!isValid) {
                    txtNum.setText(savedText);
                    txtNum.clearFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        int cpx = getDip2Pix(126f);
        PlusSubView addNum = new PlusSubView(activity);
        FrameLayout.LayoutParams addN = new FrameLayout.LayoutParams(getDip2Pix(32d),getDip2Pix(32d));
        addN.leftMargin = cpx;
        addN.topMargin = tempTop-getDip2Pix(1f);
        addNum.setLayoutParams(addN);
        addNum.setBackground(UITools.createShape(getDip2Pix(16d), "#1E8DDB"));
        flArea.addView(addNum);
        addNum.setOnClickListener(addNumListener);

        PlusSubView subNum = new PlusSubView(activity);
        subNum.setType(2);
        FrameLayout.LayoutParams subN = new FrameLayout.LayoutParams(getDip2Pix(32d),getDip2Pix(32d));
        subN.leftMargin = cpx+getDip2Pix(46d);
        subN.topMargin = tempTop-getDip2Pix(1f);
        subNum.setLayoutParams(subN);
        subNum.setBackground(UITools.createShape(getDip2Pix(16d), "#A0A0A0"));
        flArea.addView(subNum);
        subNum.setOnClickListener(subNumListener);
    }

    // 区间验证
    private boolean validNumberRange(int curNum) {
        if (pickDataBean.maxNumber!=-1 && curNum>pickDataBean.maxNumber) {
            alert("数量不能超越最大数限制");
            return false;
        }
        return true;
    }

    /**
     * Reacts to layout changes of the overlay. When the visible window frame ends more than 300 px
     * above the overlay bottom, the keyboard is taken as open.
     */
    private final ViewSizeObserve.OnLayoutListener onLayoutListener = new ViewSizeObserve.OnLayoutListener() {

        @Override
        public void action() {
            // Skips the single callback that follows each animation frame's own margin change, so
            // the animation is not fought by re-centring.
            if (isNoLayout) {
                isNoLayout = false;
                return;
            }
            // 获取布局可见区域的底部
            int height = mView.getHeight();
            Rect rect = new Rect();
            mView.getWindowVisibleDisplayFrame(rect);
            // 获取动画执行对象
            FrameLayout.LayoutParams layparams = (FrameLayout.LayoutParams) areaView.getLayoutParams();
            // 可见区域被遮挡超过300像素时视为软键盘弹出
            if (height-rect.bottom > 300) {
                int areaBottom = rect.bottom;
                // Aligns the panel bottom with the visible bottom, e.g. height 2000, rect.bottom
                // 1200 and panel 600 give a new top of 600.
                int new_Top = areaBottom - areaView.getHeight();
                // 执行动画
                int cur_Top = layparams.topMargin;
                doUpAnimation(cur_Top,new_Top);
            } else if (layparams.topMargin != (height-areaView.getHeight())/2) {
                layparams.topMargin = (height-areaView.getHeight())/2;
                areaView.requestLayout();
            }
        }
    };

    private CalendarDailog.ExecuteAction calendarAction = null;
    private CalendarDailog calendarDailog = null;
    private boolean isAnimation = false;
    private boolean isNoLayout = false; // 强制代码设置布局的标识
    // 软键盘弹出后，弹出层移动到可见区域的动画
    public void doUpAnimation(int start, final int end) {
        isAnimation = true;
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                // Raised every frame so the layout listener ignores the layout that this frame
                // triggers.
                isNoLayout = true;
                int curValue = (int) anim.getAnimatedValue();
                FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) areaView.getLayoutParams();
                parms.topMargin = curValue;
                areaView.requestLayout();
                if (curValue >= end) {
                    isAnimation = false;
                }
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Only hides the overlay; field values and the bean are left untouched.
     */
    public void hide() {
        if (mView == null) {
            return;
        }
        mView.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        // Needs initView first, since mView is null until then.
        return mView.getVisibility()==View.VISIBLE;
    }

    private final View.OnClickListener doFinishEditListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            endEdit(v);
        }
    };

    /**
     * Cancel skips validation, so nothing is written back to the bean and no callback fires.
     */
    private final View.OnClickListener doCancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mView.setVisibility(View.GONE);
            closeKeyboard(v);
        }
    };

    private void closeKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Ignored until initView has run. Editable views get the field value only when the bean's num
     * is above 0, so a zero-count bean opens with empty inputs. Read-only labels fall back to
     * noneValue when the value is blank.
     */
    public void show(PickDataBean item) {
        if (mView == null) {
            return;
        }

        this.pickDataBean = item;
        for (int i=0; i<this.pickDataBean.length(); i++) {
            ItemField field = this.pickDataBean.get(i);
            if (field.isHidden() == true) {
                continue;
            }
            TextView et = (TextView) mView.findViewById(i+8100);
            if (et != null) {
                if (field.isEditable()) {
                    if (this.pickDataBean.num>0) {
                        et.setText(field.getValue());
                    } else {
                        et.setText("");
                    }
                } else {
                    String fv = field.getValue();
                    if (DataUtil.isBlankStr(fv) && field.getNoneValue()!=null) {
                        fv = field.getNoneValue();
                    }

                    et.setText(fv);
                }
            }
        }

        mView.setVisibility(View.VISIBLE);

        FrameLayout.LayoutParams layRarsm = (FrameLayout.LayoutParams)areaView.getLayoutParams();
        // Restores the centred position, which keyboard handling may have moved during the last
        // showing.
        if (layRarsm.topMargin != areaTop) {
            layRarsm.topMargin = areaTop;

            areaView.setLayoutParams(layRarsm);
        }
    }

    private boolean valid(TextView et, String err) {
        if ("".equals(et.getText().toString().trim())) {
            // Toast is placed at the panel's current top so it appears over the panel even when it
            // has been lifted.
            int moveY = ((FrameLayout.LayoutParams)areaView.getLayoutParams()).topMargin;

            Toast toast = Toast.makeText(activity, err, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, moveY);
            toast.show();
            return false;
        }
        return true;
    }

    private void alert(String err) {
        int moveY = ((FrameLayout.LayoutParams)areaView.getLayoutParams()).topMargin;

        Toast toast = Toast.makeText(activity, err, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, moveY);
        toast.show();
    }

    /**
     * Count comes from the number box, and empty or non-integer text counts as 0. When the count
     * is above 0, every editable field with a view is checked and its trimmed text is stored, the
     * number box included. Fields checked before a failure have already been written.
     */
    private boolean validInput() {
        String numStr = _txtNum.getText().toString();
        int ti = 0;
        if (!"".equals(numStr) && DataUtil.isInteger(numStr)) {
            ti = Integer.parseInt(numStr);
        }

        if (ti>0) {
            _isChange = false;
            for (int i = 0; i < pickDataBean.length(); i++) {
                ItemField field = pickDataBean.get(i);
                if (field.isEditable()) {
                    TextView et = (TextView) mView.findViewById(i + 8100);
                    if (et != null) {
                        String err;
                        // Date and Datetime fields get a "select" message; others reuse the hint,
                        // which is "请输入"+title or the bare title for narrow editors.
                        if (field.getFieldType() == FieldType.Date || field.getFieldType() == FieldType.Datetime) {
                            err = "请选择" + field.getTitleName();
                        } else {
                            err = et.getHint().toString();
                        }
                        // The count box is exempt from the blank check, since a positive count
                        // already proves it is filled.
                        if (!field.isNumberInput) {
                            if (!(valid(et, err))) {
                                _isChange = false;
                                return false;
                            }
                        }

                        String newText = et.getText().toString().trim();
                        if (!field.isNumberInput && field.getFieldType() == FieldType.Integer&&!DataUtil.isInteger(newText)) {
                            alert(field.getTitleName()+"输入必须为整数");
                            _isChange = false;
                            return false;
                        }
                        if (field.getFieldType() == FieldType.Numeric && !DataUtil.isNumeric(newText)) {
                            alert(field.getTitleName()+"输入必须为数值");
                            _isChange = false;
                            return false;
                        }

                        if (!newText.equals(field.getValue())) {
                            _isChange = true;
                        }
                        field.setValue(newText);
                    }
                }
            }
        } else {
            // Zero count: fields are neither checked nor written, and the result is a change only
            // if num differs. For example, num 3 and a cleared box give a change and num 0.
            if (pickDataBean.num != ti) {
                _isChange = true;
            } else {
                _isChange = false;
            }
        }
        pickDataBean.num = ti;

        // dataChange is called only when something actually changed, and only after num has been
        // updated.
        if (_isChange) {
            pickDataBean.dataChange();
        }

        return true;
    }

    // 结束编辑
    private OnFinishEditListener mOnFinishEditListener = null;
    // 返回日期的控件
    private TextView _returnDate = null;
    /**
     * Does nothing without a listener, so the panel stays open. Order matters: validate, report,
     * hide, then close the keyboard using the clicked view's window token.
     */
    private void endEdit(View v) {
        if (this.mOnFinishEditListener != null) {
            if (!validInput()) {
                return;
            }
            mOnFinishEditListener.finishEdit(pickDataBean);

            mView.setVisibility(View.GONE);

            // 关闭键盘
            closeKeyboard(v);
        }
    }

    public View getView() {
        return this.mView;
    }

    public interface OnFinishEditListener {
        // 点击提交完成后回调
        public void finishEdit(PickDataBean changeBean);
    }

    /**
     * Rounds half up, e.g. 10 dp at density 2.625 gives 26.25+0.5 = 26.75, truncated to 26.
     */
    public int getDip2Pix(double value) {
        return (int) (value * scale + 0.5);
    }

    private void initCalendarAction() {
        calendarAction = new CalendarDailog.ExecuteAction() {

            @Override
            public void callback(String reStr) {
                if (_returnDate != null) {
                    _returnDate.setText(reStr);
                }
            }
        };
    }

    private float scale = 0f;
    /**
     * One CalendarDailog is created lazily and reused for every date field. isAdded stops a second
     * show while it is open, and any exception from show is caught and ignored, so the calendar
     * simply does not appear.
     */
    public void selectDateTime(String curStr) {
        if (calendarDailog == null) {
            calendarDailog = new CalendarDailog();
            initCalendarAction();
            calendarDailog.setExecuteAction(calendarAction);
        }
        calendarDailog.setSelectedDateTime(curStr);
        try {
            if (!calendarDailog.isAdded()) {
                calendarDailog.show(activity.getFragmentManager(), "calendar");
            }
        } catch (Exception e) {
        }
    }

    public void setOnFinishEditListener(OnFinishEditListener onFinishEdit) {
        this.mOnFinishEditListener = onFinishEdit;
    }

    /**
     * Empty or non-integer text counts as 0, so the first tap gives 1. A value past maxNumber is
     * refused with a toast before setText, and the cursor moves to the end.
     */
    private final View.OnClickListener addNumListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String numStr = _txtNum.getText().toString();
            int ti = 0;
            if (!"".equals(numStr) && DataUtil.isInteger(numStr)) {
                ti = Integer.parseInt(numStr);
            }
            ti++;

            boolean isValid = validNumberRange(ti);
            if (!isValid) {
                return;
            }

            String newNS = ""+ti;
            _txtNum.setText(newNS);
            _txtNum.setSelection(newNS.length());
        }
    };

    /**
     * Decrementing to 0 or below clears the box instead of showing 0 or a negative number.
     * Clearing is the same as a zero count in validInput.
     */
    private final View.OnClickListener subNumListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String numStr = _txtNum.getText().toString();
            int ti = 0;
            if (!"".equals(numStr) && DataUtil.isInteger(numStr)) {
                ti = Integer.parseInt(numStr);
            }
            ti--;
            if (ti <= 0) {
                _txtNum.setText("");
            } else {
                String newNS = "" + ti;
                _txtNum.setText(newNS);
                _txtNum.setSelection(newNS.length());
            }
        }
    };
}
