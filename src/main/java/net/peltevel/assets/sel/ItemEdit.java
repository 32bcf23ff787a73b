/*
 * Builds in code a full-screen dimmed overlay holding a card that shows one item and lets the user
 * edit the text fields and memo that selectType calls for. Callers run initView once, fill the
 * values through the setters, then call show(); the confirm button checks the input, copies it
 * back into fieldValue, fieldValue1, memo and num, sets the change flag and calls the
 * OnFinishEditListener. The remove button sets num to 0 and calls the same listener. A layout
 * observer on the root view moves the card above the soft keyboard when the keyboard opens and
 * re-centres it when it closes.
 */
package net.peltevel.assets.sel;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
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

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.assets.I_AssetsConstant;
import net.peltevel.common.UITools;
import net.peltevel.tools.ViewSizeObserve;

public class ItemEdit implements I_AssetsConstant {
    private Activity activity = null;
    private int selectType;
    private View mView;
    private View areaView;
    private TextView delBtn = null; // 移除按钮
    private int areaTop = 0; // 定义内容区域的上边距，用来判断内容区移动是否补位
    /**
     * Labels of the edit fields from getEditItemsByType; a label starting with "@" marks the memo
     * box.
     */
    private String[] items;
    private EditText field = null;
    private EditText field1 = null;
    private EditText memoField = null;
    /**
     * Once true it stays true, because it is only ever set to true or assigned while it is still
     * false.
     */
    private boolean _isChange = false;
    protected boolean isChange() {
        return _isChange;
    }
    // 键盘高度监听
    private final ViewSizeObserve.OnLayoutListener onLayoutListener = new ViewSizeObserve.OnLayoutListener() {
        @Override
        public void action() {
            // Each animation frame sets isNoLayout, so the layout pass that frame causes is
            // skipped here instead of starting a new animation.
            if (isNoLayout) {
                isNoLayout = false;
                return;
            }
            // 判断是否软键盘触发布局变动，如果是，计算弹出键盘的顶部距离，从而重新对内容视图重新布局
            int rootHeight = mView.getHeight();
            Rect rect = new Rect();//取屏幕显示区域高度
            mView.getWindowVisibleDisplayFrame(rect);
            FrameLayout.LayoutParams _params = (FrameLayout.LayoutParams) areaView.getLayoutParams();
            // A gap of more than 300 px between the root bottom and the visible frame bottom
            // counts as the keyboard being open.
            if ((rootHeight-rect.bottom)>300) {
                // Aligns the card's bottom edge with the top of the keyboard; for example a
                // visible bottom of 1200 and a card 900 px tall give a top margin of 300.
                int topMargin = rect.bottom-areaView.getHeight();
                int srcMargin = _params.topMargin;
                doUpAnimation(srcMargin, topMargin);
            }
            else if (_params.topMargin != (rootHeight-areaView.getHeight())/2) {
                int topMargin = (rootHeight-areaView.getHeight())/2;
                _params.topMargin = topMargin;
                areaView.requestLayout();
            }
        }
    };
    // 定义是否需要检测键盘变化了以调整主页面
    private boolean isNoLayout = false;
    // 定义移除按钮事件监听器
    private final View.OnClickListener doRemoveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doRemove(v);
        }
    };
    // 定义确定按钮事件监听器
    private final View.OnClickListener doFinishEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no listener set, confirm closes the dialog without validating or storing input;
            // a failed check keeps the dialog open.
            if (mOnFinishEditListener != null) {
                if (!validInput()) return;
                mOnFinishEditListener.finishEdit(ItemEdit.this);
            }
            mView.setVisibility(View.GONE);
            closeKeyboard(v);
        }
    };
    // 定义取消按钮事件监听器
    private final View.OnClickListener doCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mView.setVisibility(View.GONE);
            closeKeyboard(v);
        }
    };

    private String zclx = null;
    private String zcmc = null;
    protected int num = -1;
    private String zcbh = null;
    private String zcxh = null;
    private String wz = null;
    private int kcsl = -1;
    // 存储编辑框值
    protected String fieldValue = null;
    protected String fieldValue1 = null;
    // 存储备注值
    protected String memo = null;
    private float scale = 0;
    private OnFinishEditListener mOnFinishEditListener = null;
    /**
     * Any type other than 3, 4 or 5 gets a one-element array, so the dialog shows a single text
     * field and no memo.
     */
    protected static String[] getEditItemsByType(int selType) {
        if (selType==3)
            return new String[] {"调拨位置"};
        if (selType==4)
            return new String[] {"维修原因", "@备注"};
        if (selType==5)
            return new String[] {"报废原因", "处理方式", "@备注"};
        return new String[] {"错误参数"};
    }
    public void initView(final Activity activity, int _selectType) {
        // Makes initView run only once; a later call with another type keeps the first layout.
        if (mView!=null) return;

        this.activity = activity;
        selectType = _selectType;
        items = getEditItemsByType(selectType);
        // scale must be set before any getDip2Pix call, since with scale 0 every size comes out as
        // 0.
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        int spc = getDip2Pix(20);
        int _width = width-spc*2; // 计算内容区域的宽度
        int _height = getDip2Pix(250); // 定义内容区域的高度
        // Card height follows the item count: one item gives 250 dp (type 3), two give 310 dp
        // (type 4), three or more give 342 dp (type 5).
        switch (items.length) {
            case 2:
                _height = getDip2Pix(310);
                break;
            default:
                if (items.length>2) _height = getDip2Pix(342);
        }
        // 创建主视图
        FrameLayout linearLayout = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(params);
        linearLayout.setBackground(UITools.createShape(0, "#40000000"));
        // 创建内容视图
        FrameLayout all = new FrameLayout(activity);
        all.setTranslationZ(getDip2Pix(10f)); // 设置浮动在上层
        // 计算布局
        params = new FrameLayout.LayoutParams(_width, _height);
        params.leftMargin = spc;
        // Vertical centre based on the screen height; show() puts the card back here after the
        // keyboard has moved it.
        areaTop = (height-_height)/2;
        params.topMargin = areaTop;
        all.setLayoutParams(params);
        all.setBackground(UITools.createShape(getDip2Pix(10), "#FFFFFF"));
        areaView = all;
        linearLayout.addView(all);
        // 定义图标
        ImageView icon = new ImageView(activity);
        // Ids 7001 to 7004 let show() find the icon, title, number and location views again by
        // findViewById.
        icon.setId(7001);
        params = new FrameLayout.LayoutParams(this.getDip2Pix(20f), this.getDip2Pix(20f));
        params.leftMargin = getDip2Pix(12);
        params.topMargin = getDip2Pix(25);
        icon.setLayoutParams(params);
        all.addView(icon);
        // 定义标题
        TextView title = new TextView(activity);
        title.setId(7002);
        params = new FrameLayout.LayoutParams(_width-getDip2Pix(45), getDip2Pix(20f));
        params.leftMargin = getDip2Pix(39);
        params.topMargin = getDip2Pix(24);
        title.setLayoutParams(params);
        title.setTextColor(Color.parseColor("#303030"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        all.addView(title);
        // 定义编号label
        icon = new ImageView(activity);
        icon.setImageResource(R.drawable.z_bh);
        params = new FrameLayout.LayoutParams(this.getDip2Pix(20f), this.getDip2Pix(20f));
        params.leftMargin = getDip2Pix(12);
        params.topMargin = getDip2Pix(57);
        icon.setLayoutParams(params);
        all.addView(icon);
        // 定义编号
        TextView zcbh = new TextView(activity);
        zcbh.setId(7003);
        params = new FrameLayout.LayoutParams(_width-getDip2Pix(45), getDip2Pix(20f));
        params.leftMargin = getDip2Pix(39);
        params.topMargin = getDip2Pix(56);
        zcbh.setLayoutParams(params);
        zcbh.setTextColor(Color.parseColor("#303030"));
        zcbh.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        all.addView(zcbh);
        // 定义位置label
        icon = new ImageView(activity);
        icon.setImageResource(R.drawable.z_addr);
        params = new FrameLayout.LayoutParams(this.getDip2Pix(20f), this.getDip2Pix(20f));
        params.leftMargin = getDip2Pix(12);
        params.topMargin = getDip2Pix(89);
        icon.setLayoutParams(params);
        all.addView(icon);
        // 定义位置
        TextView wz = new TextView(activity);
        wz.setId(7004);
        params = new FrameLayout.LayoutParams(_width-getDip2Pix(45), getDip2Pix(20f));
        params.leftMargin = getDip2Pix(39);
        params.topMargin = getDip2Pix(88);
        wz.setLayoutParams(params);
        wz.setTextColor(Color.parseColor("#303030"));
        wz.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        all.addView(wz);

        // Starts at 80 dp and each item adds 42 dp before it is placed, so the fields sit at 122
        // and 164 dp and in type 5 the memo box sits at 206 dp.
        int topMargin = getDip2Pix(80);
        int padding = getDip2Pix(3);
        GradientDrawable shape_0 = UITools.createShape(
                getDip2Pix(2), "#FFFFFF", "#F0F0F0", getDip2Pix(1));
        boolean ifNext = false;
        out:
        for (int i=0; i<items.length; i++) {
            topMargin += getDip2Pix(42);
            String itemText = items[i];
            // The increment above has already run, so the memo box goes one row below the last
            // field; labels after the "@" one are never built.
            if (itemText.startsWith("@")) {
                ifNext = true;
                break out;
            }
            EditText editText = new EditText(activity);
            editText.setPadding(padding, padding, padding, padding);
            editText.setBackground(shape_0);
            editText.setId(8100+i);
            params = new FrameLayout.LayoutParams(_width-getDip2Pix(24), getDip2Pix(30f));
            params.leftMargin = getDip2Pix(12);
            editText.setLayoutParams(params);
            // params is the same object already set on editText, so this margin still takes effect
            // at layout.
            params.topMargin = topMargin;
            editText.setTextColor(Color.parseColor("#909090"));
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            editText.setHint("请输入" + itemText);
            editText.setHintTextColor(Color.parseColor("#CCCCCC"));
            all.addView(editText);
            // Only the first two fields are kept; they feed fieldValue and fieldValue1 in show()
            // and validInput().
            if (i==0) {
                field = editText;
            }
            else if (i==1) {
                field1 = editText;
            }
        }
        // 计算备注区域控件
        if (ifNext) {
            shape_0 = UITools.createShape(getDip2Pix(3), "#FFFFFF", "#F0F0F0", getDip2Pix(1));
            EditText editText = new EditText(activity);
            editText.setMaxLines(3);
            memoField = editText;
            editText.setId(7005);
            editText.setHintTextColor(Color.parseColor("#CCCCCC"));
            editText.setHint("请输入备注");
            editText.setGravity(Gravity.TOP);
            int fp_3 = getDip2Pix(5);
            editText.setPadding(fp_3, fp_3, fp_3, fp_3);
            params = new FrameLayout.LayoutParams(_width-getDip2Pix(24), getDip2Pix(70f));
            params.leftMargin = getDip2Pix(12);
            editText.setLayoutParams(params);
            params.topMargin = topMargin;
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            editText.setTextColor(Color.parseColor("#909090"));
            editText.setBackground(shape_0);
            all.addView(editText);
        }
        // 定义移除按钮
        TextView remove = new TextView(activity);
        params = new FrameLayout.LayoutParams(_width-getDip2Pix(44), getDip2Pix(35f));
        // The three buttons sit 220, 150 and 80 dp left of the card's right edge, all 50 dp above
        // its bottom.
        params.leftMargin = _width-getDip2Pix(220);
        params.topMargin = _height-getDip2Pix(50);
        remove.setLayoutParams(params);
        remove.setTextColor(Color.parseColor("#B00000"));
        remove.setText("移除");
        remove.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        remove.setOnClickListener(doRemoveListener);
        all.addView(remove);
        delBtn = remove;
        // 定义取消按钮
        TextView cancel = new TextView(activity);
        params = new FrameLayout.LayoutParams(_width-getDip2Pix(44), getDip2Pix(35f));
        params.leftMargin = _width-getDip2Pix(150);
        params.topMargin = _height-getDip2Pix(50);
        cancel.setLayoutParams(params);
        cancel.setTextColor(Color.parseColor("#909090"));
        cancel.setText("取消");
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        cancel.setOnClickListener(doCancelListener);
        all.addView(cancel);
        // 定义确定按钮
        TextView ok = new TextView(activity);
        params = new FrameLayout.LayoutParams(_width-getDip2Pix(44), getDip2Pix(35f));
        params.leftMargin = _width-getDip2Pix(80);
        params.topMargin = _height-getDip2Pix(50);
        ok.setLayoutParams(params);
        ok.setTextColor(Parameter.titleColor);
        ok.setText("确定");
        ok.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        ok.setOnClickListener(doFinishEditListener);
        all.addView(ok);
        // 根视图拦截点击，防止操作下层视图
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mView = linearLayout;
        // 绑定键盘监听事件
        ViewSizeObserve observeView = ViewSizeObserve.createViewSizeObserve(linearLayout, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        observeView.setOnLayoutListener(onLayoutListener);
    }
    // 启动键盘弹出的顶部位置变化动画
    public void doUpAnimation(int srcMargin, int topMargin) {
        // Animates the card's top margin over 300 ms, and each frame sets isNoLayout before
        // requesting layout so the observer ignores the change it causes.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(srcMargin, topMargin);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                isNoLayout = true;
                int topMargin = (int) animation.getAnimatedValue();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) areaView.getLayoutParams();
                params.topMargin = topMargin;
                areaView.requestLayout();
            }
        });
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }
    public void hide() {
        if (mView==null) return;
        mView.setVisibility(View.GONE);
    }
    /**
     * Needs initView to have run first, since mView is null until then.
     */
    public boolean isVisible() {
        return mView.getVisibility()==View.VISIBLE;
    }
    private void closeKeyboard(View v) {
        // Hides the keyboard using the window token of the clicked button.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 隐藏键盘
    }
    /**
     * Copies the setter values into the views each time the dialog opens, so it always shows the
     * latest data rather than unconfirmed edits.
     */
    public void show() {
        if (mView==null) return;
        ImageView icon = mView.findViewById(7001);
        // zclx "1" selects one icon; any other value, null included, selects the other.
        if ("1".equals(zclx))
            icon.setImageResource(R.drawable.zc);
        else
            icon.setImageResource(R.drawable.xhp);
        TextView title = mView.findViewById(7002);
        title.setText(zcmc!=null?zcmc:"");
        // 计算编号
        TextView zcbh = mView.findViewById(7003);
        // "无", null and the empty string all show as "无编号".
        zcbh.setText(("无".equals(this.zcbh)||this.zcbh==null||this.zcbh.equals(""))?"无编号":this.zcbh);
        // 计算位置
        TextView wz = mView.findViewById(7004);
        wz.setText(this.wz!=null?this.wz:"");
        // 计算编辑框值
        EditText editText;
        if (field!=null) {
            editText = field;
            editText.setText(fieldValue!=null?fieldValue:"");
        }
        if (field1!=null) {
            editText = field1;
            editText.setText(fieldValue1!=null?fieldValue1:"");
        }
        // 设置备注
        if (memoField!=null) {
            memoField.setText(memo!=null?memo:"");
        }
        // The remove button is offered only when num is positive, so a new item with num 0 or -1
        // can only be confirmed or cancelled.
        if (num<=0) {
            delBtn.setVisibility(View.GONE);
        }
        else {
            delBtn.setVisibility(View.VISIBLE);
        }
        // 恢复内容区域位置
        mView.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) areaView.getLayoutParams();
        int topMargin = params.topMargin;
        // Restores the centred position in case the keyboard left the card raised when the dialog
        // was last closed.
        if (topMargin!=areaTop) {
            params.topMargin = areaTop;
            areaView.setLayoutParams(params);
        }
    }
    // 移除按钮动作
    private void doRemove(View v) {
        num = 0;
        _isChange = true;
        if (mOnFinishEditListener!=null) {
            mOnFinishEditListener.finishEdit(ItemEdit.this);
        }
        mView.setVisibility(View.GONE);
        closeKeyboard(v);
    }
    // 验证编辑框不能为空
    private boolean valid(EditText editText) {
        // Input that is empty after trimming fails; the field's hint is shown in a toast placed at
        // the card's current top offset.
        if ("".equals(editText.getText().toString().trim())) {
            int topMargin = ((FrameLayout.LayoutParams)areaView.getLayoutParams()).topMargin;
            String a_msg = editText.getHint().toString();
            Toast toast = Toast.makeText(activity, a_msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, topMargin);
            toast.show();
            return false;
        }
        return true;
    }
    // 输入合规性验证
    private boolean validInput() {
        String newValue;
        if (field!=null) {
            if (!valid(field)) return false;
            newValue = field.getText().toString();
            if (!_isChange)
                _isChange = !newValue.equals(fieldValue!=null?fieldValue:"");
            fieldValue = newValue;
        }
        if (field1!=null) {
            if (!valid(field1)) return false;
            newValue = field1.getText().toString();
            if (!_isChange)
                _isChange = !newValue.equals(fieldValue1!=null?fieldValue1:"");
            fieldValue1 = newValue;
        }
        // 备注
        if (memoField!=null) {
            newValue = memoField.getText().toString();
            if (!_isChange)
                _isChange = !newValue.equals(memo!=null?memo:"");
            memo = newValue;
        }
        // 调整资产数量为1
        if (num==0) {
            num = 1;
            _isChange = true;
        }
        return true;
    }
    public View getView() {
        return mView;
    }

    public void setZclx(String zclx) {
        this.zclx = zclx;
    }

    public void setZcmc(String zcmc) {
        this.zcmc = zcmc;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setZcbh(String zcbh) {
        this.zcbh = zcbh;
    }

    public void setZcxh(String zcxh) {
        this.zcxh = zcxh;
    }

    public void setWz(String wz) {
        this.wz = wz;
    }

    public void setKcsl(int kcsl) {
        this.kcsl = kcsl;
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
     * Adding 0.5 before truncating rounds to the nearest pixel for positive sizes; for example 20
     * dp at density 3 gives 60.
     */
    public int getDip2Pix(double dip) {
        return (int) (dip * scale + 0.5);
    }

    /**
     * The listener gets this ItemEdit and reads the package-visible fieldValue, fieldValue1, memo
     * and num from it.
     */
    public void setOnFinishEditListener(OnFinishEditListener onFinishEditListener) {
        mOnFinishEditListener = onFinishEditListener;
    }

    /**
     * 完成输入回调
     */
    public interface OnFinishEditListener {
        void finishEdit(ItemEdit editWidget);
    }
}
