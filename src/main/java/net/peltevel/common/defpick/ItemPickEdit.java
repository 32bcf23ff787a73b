/*
 * Builds a dimmed full-screen overlay with a centred panel holding one row per non-hidden field of
 * a PickDataBean, then fills, validates and saves the rows. initView must run first, since show
 * and hide return early until it has built the view. Each row view gets the id field index plus
 * 8100, so show and validInput find views by index and need a bean whose fields are in the same
 * order as the one given to initView. Confirm writes input back and notifies the
 * OnFinishEditListener, remove sets num to 0, and a layout observer lifts the panel above the soft
 * keyboard.
 */
package net.peltevel.common.defpick;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import net.peltevel.view.calendar.CalendarDailog;

public class ItemPickEdit {
    private Activity activity = null;

    /**
     * Centred top margin computed in initView; show restores it in case a keyboard lift left the
     * panel moved.
     */
    private int areaTop = 0;
    private PickDataBean pickDataBean = null;

    /**
     * Set when confirm altered a value or turned a new entry into a kept one, or when remove
     * touched an entry with a guid; validInput resets it to false on each run.
     */
    private boolean _isChange = false;

    protected boolean isChange() {
        return _isChange;
    }

    private CalendarDailog calendarDailog = null;
    private CalendarDailog.ExecuteAction calendarAction = null;
    /**
     * Whichever date view was tapped last; the calendar callback writes the picked date into it.
     */
    private TextView _returnDate = null;

    /**
     * Returns at once if already built, so a later call with another bean keeps the first layout.
     * The bean argument only shapes the layout; the values shown come from the bean passed to
     * show.
     */
    public void initView(Activity activity, PickDataBean pickDataBean) {
        if(mView != null) return;
        this.activity = activity;
        // Set before any getDip2Pix call in this method, since that conversion multiplies by it.
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;

        int sw = activity.getResources().getDisplayMetrics().widthPixels; //屏幕宽度
        int sh = activity.getResources().getDisplayMetrics().heightPixels; //屏幕高度

        int sp1 = getDip2Pix(20);//上下左右间距

        int w = sw-sp1*2; //选择窗口宽度
        // Panel height starts at 75dp and grows per visible field: 85dp for an editable memo, 47dp
        // for other editable fields and 40dp for read-only ones. For example two editable
        // single-line fields and one read-only field give 75+47+47+40 = 209dp, converted to pixels
        // below.
        int h = 75; //选择窗口高度
        int ec = pickDataBean.length();//字段数量
        for(int i=0; i<ec; i++) {
            if(pickDataBean.get(i).isHidden()) continue;
            if(pickDataBean.get(i).isEditable()) {
                //可编辑
                if(pickDataBean.get(i).getControlType()==ControlType.Memo) h = h + 85; //多行
                else h = h + 47;
            } else {
                //不可编辑
                h = h + 40;
            }
        }
        h = getDip2Pix(h);

        //这一层是和屏幕等大的背景层
        FrameLayout rootView = new FrameLayout(activity);
        rootView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        rootView.setBackground(UITools.createShape(0, "#40000000"));

        FrameLayout contentPanel = new FrameLayout(activity); //编辑窗口区域
        contentPanel.setTranslationZ(getDip2Pix(10)); //设置Z轴坐标
        FrameLayout.LayoutParams contentPanelParams = new FrameLayout.LayoutParams(w, h);
        contentPanelParams.leftMargin = sp1;
        // Half the spare screen height in pixels, the same centring that onLayoutListener later
        // restores from the root's height.
        areaTop = (sh-h)/2;
        contentPanelParams.topMargin = areaTop;
        contentPanel.setLayoutParams(contentPanelParams);
        contentPanel.setBackground(UITools.createShape(getDip2Pix(10), "#FFFFFF"));
        areaView = contentPanel;
        rootView.addView(contentPanel);

        // top is the y offset of the next row: it starts at 25dp and advances 85dp after a memo,
        // 42dp after a single-line editor and 35dp after a read-only row. The 75dp base less this
        // 25dp start, plus the 5dp each non-memo row leaves unused, keeps the bottom 50dp free for
        // the buttons placed at h-50dp.
        int top = getDip2Pix(25);
        int sp = getDip2Pix(3);

        int itemHeight = getDip2Pix(30);

        // One border drawable is shared by every editor view.
        GradientDrawable borderDrawable = UITools.createShape(getDip2Pix(2),"#FFFFFF",
                "#F0F0F0", getDip2Pix(1));

        for(int i = 0; i<ec; i++) {
            if(pickDataBean.get(i).isHidden()) continue;;
            String name = pickDataBean.get(i).getTitleName();
            if(pickDataBean.get(i).isEditable()) {
                //可编辑
                TextView editText = null;
                // Date fields get a plain TextView so nothing can be typed; they are filled from
                // the calendar picker opened on click. A Date field set to Memo also gets a
                // TextView but no click handler, since the picker is attached only in the
                // single-line branch.
                if(pickDataBean.get(i).getFieldType()==FieldType.Date) editText = new TextView(activity);
                else editText = new EditText(activity); //文本框

                editText.setHint("请输入"+name);
                editText.setBackground(borderDrawable);

                // Index plus 8100 is how show and validInput find this view again; read-only rows
                // use the same scheme.
                editText.setId(i+8100); //设置id

                // Memo editors are 70dp tall, show at most 3 lines and start text at the top.
                if(pickDataBean.get(i).getControlType()==ControlType.Memo) {
                    editText.setMaxLines(3);
                    editText.setHintTextColor(Color.parseColor("#CCCCCC"));
                    editText.setGravity(Gravity.TOP);
                    int rsp = getDip2Pix(5);
                    editText.setPadding(rsp, rsp, rsp, rsp);

                    FrameLayout.LayoutParams editTextParams = new FrameLayout.LayoutParams(w-getDip2Pix(24), getDip2Pix(70));
                    editTextParams.leftMargin = getDip2Pix(12);
                    editTextParams.topMargin = top;
                    editText.setLayoutParams(editTextParams);
                    top = top + getDip2Pix(85);
                } else {
                    editText.setPadding(sp, sp, sp, sp);
                    int iw = w-getDip2Pix(24);
                    // Date, Integer and Numeric editors are a fixed 110dp wide, so the hint is cut
                    // to the bare field name; valid later shows this hint as the empty-input
                    // message.
                    if(pickDataBean.get(i).getFieldType()==FieldType.Date || pickDataBean.get(i).getFieldType() == FieldType.Integer
                            || pickDataBean.get(i).getFieldType() == FieldType.Numeric) {
                        iw = getDip2Pix(110);
                        editText.setHint(name); //窄输入框只显示名称
                    }

                    FrameLayout.LayoutParams editTextParams = new FrameLayout.LayoutParams(iw, itemHeight);
                    editTextParams.leftMargin = getDip2Pix(12);
                    editTextParams.topMargin = top;
                    editText.setLayoutParams(editTextParams);

                    if(pickDataBean.get(i).getFieldType()== FieldType.Date) {
                        editText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                TextView textView = (TextView) view;
                                String oldDate = textView.getText().toString();

                                // Remembered so calendarAction knows which view to fill when a
                                // date is picked.
                                _returnDate = (TextView) view;
                                selectDateTime(oldDate);

                                closeKeyboard(view);
                            }
                        });
                    }

                    // Integer and Numeric get a numeric keyboard, Numeric also allowing a decimal
                    // point; the class and the flag are distinct bits, so adding them equals a
                    // bitwise OR.
                    if(pickDataBean.get(i).getFieldType()==FieldType.Integer) editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    else if(pickDataBean.get(i).getFieldType()==FieldType.Numeric) editText.setInputType(InputType.TYPE_CLASS_NUMBER+InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    top = top + getDip2Pix(42);
                }

                // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
                // fontColor must be a valid colour string such as "#303030".
                if(pickDataBean.get(i).getFontColor()!=null) editText.setTextColor(Color.parseColor(pickDataBean.get(i).getFontColor()));
                else editText.setTextColor(Color.parseColor("#909090"));
                if(pickDataBean.get(i).getFontSize()>0) editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, pickDataBean.get(i).getFontSize());
                else editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                editText.setHintTextColor(Color.parseColor("#CCCCCC"));

                contentPanel.addView(editText); //加入文本输入框

            } else {
                //不可编辑
                int tw = 12;
                String iconName = pickDataBean.get(i).getIconId();
                // An icon is looked up by name among the app's drawable resources; when present it
                // sits at 12dp and the label moves from 12dp to 39dp, right of the 20dp icon plus
                // a 7dp gap.
                if(iconName!=null && !"".equals(iconName)) {
                    //有图标
                    ImageView imageView = new ImageView(activity);
                    int id = MyApplication.getContext().getResources().getIdentifier(iconName, "drawable", "net.peltevel");
                    imageView.setImageResource(id);
                    FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(getDip2Pix(20), getDip2Pix(20));
                    imageViewParams.leftMargin = getDip2Pix(12);
                    imageViewParams.topMargin = getDip2Pix(0.5)+top;
                    imageView.setLayoutParams(imageViewParams);

                    contentPanel.addView(imageView);
                    tw = 39;
                }

                TextView textView = new TextView(activity);
                textView.setId(i+8100); //设置id

                FrameLayout.LayoutParams textViewParams = new FrameLayout.LayoutParams(w-getDip2Pix(45), getDip2Pix(20));
                textViewParams.leftMargin = getDip2Pix(tw);
                textViewParams.topMargin = top;
                textView.setLayoutParams(textViewParams);

                if(pickDataBean.get(i).getFontColor()!=null) textView.setTextColor(Color.parseColor(pickDataBean.get(i).getFontColor()));
                else textView.setTextColor(Color.parseColor("#303030"));
                if(pickDataBean.get(i).getFontSize()>0) textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, pickDataBean.get(i).getFontSize());
                else textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                contentPanel.addView(textView);

                top = top + getDip2Pix(35);
            }
        }

        //删除按钮
        TextView delBtn = new TextView(activity);
        FrameLayout.LayoutParams delBtnParams = new FrameLayout.LayoutParams(w-getDip2Pix(44), getDip2Pix(35));
        // All three buttons share the row at h-50dp and are placed from the right edge by left
        // margins of w-220dp, w-150dp and w-80dp.
        delBtnParams.leftMargin = w-getDip2Pix(220);
        delBtnParams.topMargin = h-getDip2Pix(50);
        delBtn.setLayoutParams(delBtnParams);
        delBtn.setTextColor(Color.parseColor("#B00000"));
        delBtn.setText("移除");
        delBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        delBtn.setOnClickListener(doRemoveListener);
        contentPanel.addView(delBtn);
        // Kept so show can hide it when the bean is a new entry with num at or below 0.
        this.delBtn = delBtn;
        //取消按钮
        TextView cancelBtn = new TextView(activity);
        FrameLayout.LayoutParams cancelBtnBtnParams = new FrameLayout.LayoutParams(w-getDip2Pix(44), getDip2Pix(35));
        cancelBtnBtnParams.leftMargin = w-getDip2Pix(150);
        cancelBtnBtnParams.topMargin = h-getDip2Pix(50);
        cancelBtn.setLayoutParams(cancelBtnBtnParams);
        cancelBtn.setTextColor(Color.parseColor("#909090"));
        cancelBtn.setText("取消");
        cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        cancelBtn.setOnClickListener(doCancelListener);
        contentPanel.addView(cancelBtn);
        //完成按钮
        TextView finishBtn = new TextView(activity);
        FrameLayout.LayoutParams finishBtnParams = new FrameLayout.LayoutParams(w-getDip2Pix(44), getDip2Pix(35));
        finishBtnParams.leftMargin = w-getDip2Pix(80);
        finishBtnParams.topMargin = h-getDip2Pix(50);
        finishBtn.setLayoutParams(finishBtnParams);
        finishBtn.setTextColor(Parameter.titleColor);
        finishBtn.setText("确定");
        finishBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        finishBtn.setOnClickListener(doFinishEditListener);
        contentPanel.addView(finishBtn);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });//防止传递触发click

        // Assigned only after the whole tree is built; its being non-null is what makes later
        // initView calls return early and lets show and hide act.
        mView = rootView;
        //窗口大小改变观察者
        ViewSizeObserve.createViewSizeObserve(rootView, ViewGroup.LayoutParams.MATCH_PARENT, 0).setOnLayoutListener(onLayoutListener);
    }

    /**
     * The callback writes the picked text into the last tapped date view and does nothing if no
     * date view has been tapped yet.
     */
    private void initCalendarAction() {
        calendarAction = new CalendarDailog.ExecuteAction() {
            @Override
            public void callback(String dateTime) {
                if(_returnDate!=null) _returnDate.setText(dateTime);
            }
        };
    }

    /**
     * Creates the dialog and its callback on the first call only, then reuses them; the tapped
     * view's current text is passed as the preselected value. Showing is skipped while the dialog
     * is already added, and any exception from show is swallowed, leaving the view unchanged.
     */
    public void selectDateTime(String dateTime) {
        if (calendarDailog == null) {
            calendarDailog = new CalendarDailog();
            initCalendarAction();
            calendarDailog.setExecuteAction(calendarAction);
        }

        calendarDailog.setSelectedDateTime(dateTime);

        try {
            if(!calendarDailog.isAdded()) calendarDailog.show(activity.getFragmentManager(), "calendar");
        }catch (Exception e) {}
    }

    /**
     * If the visible window bottom lies more than 300 pixels, not dp, above the root's height, a
     * keyboard is assumed and the panel is animated so its bottom meets the visible bottom: with
     * root height 2000, visible bottom 1200 and panel height 600 the top margin moves to 600.
     * Otherwise the panel is recentred if its margin differs from the centred value.
     */
    private final ViewSizeObserve.OnLayoutListener onLayoutListener = new ViewSizeObserve.OnLayoutListener() {
        @Override
        public void action() {
            // Each animation frame sets this flag, so one callback after each frame is skipped
            // rather than starting a new animation from the moving margin.
            if(isNoLayout) {
                isNoLayout = false;
                return;
            }

            int cheight = mView.getHeight();

            Rect r = new Rect();
            mView.getWindowVisibleDisplayFrame(r);

            FrameLayout.LayoutParams areaParams = (FrameLayout.LayoutParams) areaView.getLayoutParams();

            if(cheight - r.bottom > 300) {
                //有键盘
                int h = r.bottom - areaView.getHeight();
                int t = areaParams.topMargin;
                doUpAnimation(t, h);
            } else if (areaParams.topMargin != (cheight-areaView.getHeight())/2) {
                areaParams.topMargin = (cheight-areaView.getHeight())/2;
                areaView.requestLayout();
            }
        }
    };

    /**
     * The white panel; its topMargin is what centring, keyboard lifting, show and toast placement
     * all read or write.
     */
    private FrameLayout areaView = null;

    private boolean isNoLayout = false;

    /**
     * Animates the panel's top margin from startY to endY over 300ms, requesting a layout on each
     * frame.
     */
    public void doUpAnimation(int startY, int endY) {
        ValueAnimator va = ValueAnimator.ofInt(startY,endY);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                isNoLayout = true;
                int curValue = (Integer)animation.getAnimatedValue();

                FrameLayout.LayoutParams areaParams = (FrameLayout.LayoutParams) areaView.getLayoutParams();
                areaParams.topMargin = curValue;

                areaView.requestLayout();
            }
        });
        va.setDuration(300);
        va.start();
    }

    /**
     * 删除按钮
     * */
    private TextView delBtn = null;

    /**
     * 隐藏逐项挑选界面
     * */
    public void hide() {
        // Does nothing before initView; the bean is left as it is, and the next show overwrites
        // every row from its bean.
        if(mView==null) return;

        mView.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return mView.getVisibility()== View.VISIBLE;
    }

    /**
     * 关闭键盘
     * */
    private void closeKeyboard(View view) {
        // Hides the soft keyboard for the window that holds the given view.
        InputMethodManager imm = ( InputMethodManager ) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
    }

    /**
     * Editable rows show the field value only for an existing entry (num above 0) and are cleared
     * otherwise, so a new entry opens empty; read-only rows always show the value, or noneValue
     * when DataUtil judges the value blank and noneValue is set.
     */
    public void show(PickDataBean pickDataBean) {
        if(mView==null) return;

        this.pickDataBean = pickDataBean;

        for(int i = 0; i<this.pickDataBean.length(); i++) {
            ItemField field = this.pickDataBean.get(i);
            if(field.isHidden()) continue; //如果隐藏则不显示

            // Null when no row with this index was built, and then the field is skipped.
            TextView tv = mView.findViewById(i+8100);
            if(tv!=null) {
                if(field.isEditable()) {
                    if(this.pickDataBean.num>0) tv.setText(field.getValue()); //设置值
                    else tv.setText("");
                } else {
                    String textV = field.getValue();
                    if(DataUtil.isBlankStr(textV)) {
                        if(field.getNoneValue()!=null) textV = field.getNoneValue();
                    }
                    tv.setText(textV);
                }
            }
        }

        // Remove only makes sense for an existing entry, so the button is hidden for a new one.
        if(this.pickDataBean.num<=0) delBtn.setVisibility(View.GONE);
        else delBtn.setVisibility(View.VISIBLE);

        mView.setVisibility(View.VISIBLE);

        // A keyboard lift from the previous session may have left the panel raised, so the centred
        // margin from initView is restored.
        FrameLayout.LayoutParams p_params = (FrameLayout.LayoutParams)areaView.getLayoutParams();
        if(p_params.topMargin!=areaTop) {
            p_params.topMargin = areaTop;
            areaView.setLayoutParams(p_params);
        }
    }

    /**
     * 移除属性
     * */
    private void doRemove(View view) {
        // num 0 marks the entry as removed; dataChange is called only when the bean has a guid,
        // yet the listener is notified and the panel hidden either way.
        pickDataBean.num = 0;
        if(pickDataBean.guid!=null) {
            _isChange = true;
            pickDataBean.dataChange();
        }

        if(mOnFinishEditListener!=null) mOnFinishEditListener.finishEdit(pickDataBean);
        mView.setVisibility(View.GONE);

        closeKeyboard(view);
    }

    /**
     * 验证文本框输入
     * */
    private boolean valid(TextView editText) {
        // Whitespace-only input counts as empty. The hint doubles as the message, shown as a long
        // toast at the panel's current top margin.
        if ("".equals(editText.getText().toString().trim())) { //输入为空时提示

            int tmargin = ((FrameLayout.LayoutParams)areaView.getLayoutParams()).topMargin;

            String hint = editText.getHint().toString();

            Toast toast = Toast.makeText(activity, hint, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, tmargin);
            toast.show();

            return false;
        } else {
            return true;
        }
    }

    private void alert(String msgStr) {
        int tmargin = ((FrameLayout.LayoutParams)areaView.getLayoutParams()).topMargin;

        Toast toast = Toast.makeText(activity, msgStr, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, tmargin);
        toast.show();
    }

    /**
     * 验证输入，并改变数据对象
     * */
    private boolean validInput() {
        // Checks rows in field order and stops at the first empty or badly formatted one,
        // returning false after a toast; fields before it have already received their new values.
        // Hidden editable fields have no view and are skipped.
        _isChange = false;
        for(int i = 0; i<this.pickDataBean.length(); i++) {
            ItemField field = this.pickDataBean.get(i);
            if(field.isEditable()){
                TextView editText = mView.findViewById(i+8100);
                if(editText!=null) {
                    if (!valid(editText)) {
                        _isChange = false;
                        return false;
                    } else {
                        String inputStr = editText.getText().toString().trim();
                        //判断是否符合格式
                        if (field.getFieldType() == FieldType.Integer) {
                            //判断是否整数
                            if (!DataUtil.isInteger(inputStr)) {
                                alert(field.getTitleName() + "输入必须为整数");
                                _isChange = false;
                                return false;
                            }
                        } else if (field.getFieldType() == FieldType.Numeric) {
                            //判断是否数值
                            if (!DataUtil.isNumeric(inputStr)) {
                                alert(field.getTitleName() + "输入必须为数值");
                                _isChange = false;
                                return false;
                            }
                        }

                        // A field counts as changed only when the trimmed input differs from its
                        // stored value: stored "5" and typed " 5 " is no change.
                        if (!inputStr.equals(field.getValue())) _isChange = true;
                        field.setValue(inputStr); //改变值
                    }
                }
            }
        }

        // Confirming a new entry makes num 1 and always counts as a change, even if no value
        // differed.
        if(pickDataBean.num==0) {
            pickDataBean.num = 1;
            _isChange = true;
        }

        // dataChange runs at most once per confirm, after all values are written.
        if(_isChange) { //数据发生了变化，需要通知数据集合对象
            pickDataBean.dataChange();
        }

        return true;
    }

    private View mView = null;

    public View getView() {
        return mView;
    }

    /**
     * 完成按钮
     * */
    private final View.OnClickListener doFinishEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Validation and saving happen only when a listener is set; without one the panel just
            // closes and typed input is not written to the fields. On a failed check the panel
            // stays open.
            if(mOnFinishEditListener!=null) {
                if(!validInput()) return;

                mOnFinishEditListener.finishEdit(pickDataBean);
            }

            mView.setVisibility(View.GONE);
            closeKeyboard(view);
        }
    };

    /**
     * 取消按钮
     * */
    private final View.OnClickListener doCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Hides without touching the fields; the next show reloads the rows from the bean,
            // dropping typed text.
            mView.setVisibility(View.GONE);

            closeKeyboard(view);
        }
    };

    /**
     * 移除属性
     * */
    private final View.OnClickListener doRemoveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            doRemove(view);
        }
    };


    /**
     * 将dp换算为px
     * */
    private float scale = 0;
    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: with density 2.0, 20dp gives
     * 40.5 and becomes 40, and 0.5dp gives 1.5 and becomes 1. Until initView sets scale, every
     * call returns 0.
     */
    public int getDip2Pix(double dp) {
        return (int) (dp*scale + 0.5);
    }

    private OnFinishEditListener mOnFinishEditListener = null;

    public void setOnFinishEditListener(OnFinishEditListener _onFinishEditListener) {
        this.mOnFinishEditListener = _onFinishEditListener;
    }

    /**
     * 完成编辑事件
     * */
    public interface OnFinishEditListener {
        /**
         * Receives the bean the panel edited, either after confirm with values already written or
         * after remove with num already 0.
         */
        void finishEdit(PickDataBean pickDataBean);
    }
}
