/*
 * Floating copy menu drawn over a chat screen for CopyLabel text. showPopMenu takes a label,
 * selects all its text and places a black rounded panel above the label's parent row, building the
 * panel with its Copy and Select-all items on first use. A selection listener attached to each
 * label calls changeMenuItem, which switches the panel between a narrow Copy-only layout and a
 * wider layout that also shows Select all. Copy puts the selected substring on the clipboard, then
 * closePopView hides the panel and clears the selection; labelClick does the same when another
 * view is clicked.
 */
package net.peltevel.chat.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.peltevel.R;
import net.peltevel.common.UITools;
import net.peltevel.common.eo.CopyLabel;

/**
 * 自定义复制文本菜单
 */

public class ChatPopMenu {
    /**
     * Label the menu works on; replaced by each showPopMenu call and kept after closing, so
     * closePopView can still hide its cursor.
     */
    private CopyLabel clickedLabel = null;
    private Activity activity = null;
    private int screenWidth = 0;
    private int headerHeight = 0;
    /**
     * True while the panel has the narrow Copy-only layout chosen for a length of 1; lets
     * changeMenuItem skip resizing when the layout already matches.
     */
    private boolean isSelectedAll = false;
    private LinearLayout selectAllBtn;
    private ViewGroup main = null;

    /**
     * Built by the first showPopMenu and reused afterwards; closing only sets it to GONE.
     */
    private FrameLayout popMenuPanel = null;

    /**
     * 监听文本选择
     */
    private final CopyLabel.OnTextSelectionListener onTextSelChangeListener = new CopyLabel.OnTextSelectionListener(){
        // Passes -1 as top so a selection change only resizes the panel and never moves it
        // vertically.
        public void onChanged(int totalLen){
            changeMenuItem(totalLen, -1);
        }
    };

    protected float scale = 0;


    public ChatPopMenu(Activity activity, int headerHeight, ViewGroup main){
        this.activity = activity;
        this.headerHeight = headerHeight;
        this.main = main;
        // Screen width in pixels, used to centre the panel horizontally.
        this.screenWidth = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;

        // 获取像素密度因数
        this.scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Needs popMenuPanel and selectAllBtn, which exist once the first showPopMenu has built the
     * panel; a top of zero or less keeps the current vertical position.
     */
    private void changeMenuItem(int totalLen, int top){
        // When the wanted layout already matches the current one, only the vertical position is
        // updated.
        if( this.isSelectedAll == (totalLen == 1) ){
            if( top > 0 ){
                ((FrameLayout.LayoutParams)this.popMenuPanel.getLayoutParams()).topMargin = top;
                this.popMenuPanel.requestLayout();
            }
            return;
        }

        if(totalLen == 1){
            FrameLayout.LayoutParams Params = (FrameLayout.LayoutParams)this.popMenuPanel.getLayoutParams();
            if(top > 0) Params.topMargin = top;
            // Narrow panel is 74dp wide starting 38dp left of centre; at density 2 on a 1080px
            // screen that is leftMargin 540 - 76 = 464 and width 148.
            Params.leftMargin = this.screenWidth / 2 - getDip2Pix(38);
            Params.width = getDip2Pix(74);
            this.popMenuPanel.requestLayout();

            this.selectAllBtn.setVisibility(View.GONE);
        }else {
            FrameLayout.LayoutParams Params = (FrameLayout.LayoutParams)this.popMenuPanel.getLayoutParams();
            if(top > 0) Params.topMargin = top;
            // Wide panel is 124dp starting 62dp left of centre; at density 2 on 1080px that is
            // leftMargin 416 and width 248, room for the second item at 64dp.
            Params.leftMargin = this.screenWidth / 2 - getDip2Pix(62);
            Params.width = getDip2Pix(124);
            this.popMenuPanel.requestLayout();

            this.selectAllBtn.setVisibility(View.VISIBLE);
        }

        this.isSelectedAll = totalLen == 1;
    }


    /**
     * Clicking any view other than the active label closes the menu; clicks on the active label
     * keep it open.
     */
    public void labelClick(View view){
        if(this.clickedLabel != null && view != this.clickedLabel) {
            closePopView();
        }
    }

    /**
     * 输出文本宽度与控件宽度（调试用）
     */
    private  void cloneLabel(View view){
        TextView label = (TextView)view;
        Rect bounds = new Rect();

        CharSequence spannable = label.getText();
        Log.e("test1", label.getPaint().measureText(spannable, 0, spannable.length())+","+label.getWidth());
    }

    /**
     * 显示弹出操作菜单
     */
    public void showPopMenu(View view){
        // Before switching labels, the previous one has its selection collapsed, focus cleared and
        // cursor hidden so only one label shows a selection.
        if( this.clickedLabel != null && this.clickedLabel != view ){
            this.clickedLabel.setSelection(0, 0);
            this.clickedLabel.clearFocus();
            this.clickedLabel.hideCursor();
        }
        // The view must be a CopyLabel; the cast throws for any other view.
        this.clickedLabel = (CopyLabel) view;
        this.clickedLabel.setTextIsSelectable(true);

        // Top of the label's parent, moved up 40dp and down by the header height; at density 2
        // with parent top 300px and a 100px header, top is 300 - 80 + 100 = 320.
        int top = ((View)(view.getParent())).getTop() - getDip2Pix(40) + this.headerHeight;

        // Attached only once per label, so repeated calls do not replace the listener.
        if(!this.clickedLabel.isAttachListener())
            this.clickedLabel.setOnTextSelectionListener(this.onTextSelChangeListener);

        if( this.popMenuPanel != null ){
            _selectAll();
            this.popMenuPanel.setVisibility(View.VISIBLE);

            // Passing 1 forces the narrow Copy-only layout to go with the full selection just
            // made.
            changeMenuItem(1, top);
            return;
        }
        // First call builds the panel in the narrow 74x54dp layout at the same position the reuse
        // path gives.
        this.popMenuPanel = new FrameLayout(this.activity);
        this.popMenuPanel.setBackground(UITools.createShape(getDip2Pix(5), "#000000"));
        FrameLayout.LayoutParams iLayoutParams = new FrameLayout.LayoutParams(getDip2Pix(74), getDip2Pix(54));
        iLayoutParams.topMargin = top;
        iLayoutParams.leftMargin = this.screenWidth / 2 - getDip2Pix(38);
        this.popMenuPanel.setLayoutParams(iLayoutParams);
        this.main.addView(this.popMenuPanel);

        LinearLayout menuItem = new LinearLayout(this.activity);
        menuItem.setOrientation(LinearLayout.VERTICAL);
        menuItem.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(getDip2Pix(46), getDip2Pix(54));
        // Copy item is 46dp wide at offset 14dp, ending at 60dp inside the 74dp narrow panel.
        lp.leftMargin = getDip2Pix(14);
        menuItem.setLayoutParams(lp);
        this.popMenuPanel.addView(menuItem);

        ImageView copyBtn = new ImageView(this.activity);
        copyBtn.setImageResource(R.drawable.copy);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(getDip2Pix(18), getDip2Pix(18));
        ilp.topMargin = getDip2Pix(9);
        ilp.gravity = Gravity.CENTER_HORIZONTAL;
        copyBtn.setLayoutParams(ilp);
        menuItem.addView(copyBtn);

        TextView text = new TextView(this.activity);
        text.setGravity(Gravity.CENTER);
        text.setText("复制");
        text.setTextColor(Color.parseColor("#FFFFFF"));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDip2Pix(18)));
        menuItem.addView(text);

        menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _copyAction();
            }
        });

        menuItem = new LinearLayout(this.activity);
        // Select-all item starts hidden to match the narrow layout; changeMenuItem shows it for
        // the wide layout.
        menuItem.setVisibility(View.GONE);
        menuItem.setOrientation(LinearLayout.VERTICAL);
        menuItem.setBackgroundColor(Color.BLACK);
        lp = new FrameLayout.LayoutParams(getDip2Pix(46), getDip2Pix(54));
        // Offset 64dp places it from 64 to 110dp, which fits only inside the 124dp wide panel.
        lp.leftMargin = getDip2Pix(64);
        menuItem.setLayoutParams(lp);
        this.popMenuPanel.addView(menuItem);

        ImageView selectBtn = new ImageView(this.activity);
        selectBtn.setImageResource(R.drawable.select);
        ilp = new LinearLayout.LayoutParams(getDip2Pix(18), getDip2Pix(18));
        ilp.topMargin = getDip2Pix(9);
        ilp.gravity = Gravity.CENTER_HORIZONTAL;
        selectBtn.setLayoutParams(ilp);
        menuItem.addView(selectBtn);

        text = new TextView(this.activity);
        text.setGravity(Gravity.CENTER);
        text.setText("全选");
        text.setTextColor(Color.parseColor("#FFFFFF"));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDip2Pix(18)));
        menuItem.addView(text);

        menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _selectAll();
            }
        });
        this.selectAllBtn = menuItem;
        // Records that the panel was built narrow, so a later changeMenuItem with length 1 only
        // adjusts position.
        this.isSelectedAll = true;
        // Runs after selectAllBtn is assigned, which changeMenuItem needs if the selection
        // listener is called.
        _selectAll();
    }

    /**
     * 关掉弹出菜单
     */
    public void closePopView(){
        // Nothing to close before the first showPopMenu; that call sets the label and the panel
        // together.
        if( this.clickedLabel == null ) return;
        this.clickedLabel.hideCursor();
        // The cursor is hidden even when the panel is already closed; selection and focus are
        // cleared only when going from shown to hidden.
        if( this.popMenuPanel.getVisibility() == View.GONE ) return;
        this.popMenuPanel.setVisibility(View.GONE);
        this.clickedLabel.setSelection(0, 0);
        this.clickedLabel.clearFocus();
    }

    /**
     * 复制文本
     */
    private void _copyAction(){
        int selectStart = this.clickedLabel.getSelectionStart();
        int selectEnd = this.clickedLabel.getSelectionEnd();
        // An empty or reversed selection copies nothing and just closes the menu.
        if( selectEnd <= selectStart ) {
            closePopView();
            return;
        }

        // Selection 2 to 5 of "abcdefg" copies "cde".
        String txtContent = this.clickedLabel.getText().toString().substring(selectStart, selectEnd);

        ClipboardManager cmb = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        /* 将文本存入剪切板 */
        cmb.setPrimaryClip(ClipData.newPlainText(null, txtContent));

        closePopView();
    }

    /**
     * 文本全选
     */
    private void _selectAll(){
        this.clickedLabel.selectAll();
        this.clickedLabel.requestFocus();
    }

    public int getDip2Pix(double dip){
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 38dp at
        // density 2.75 is 104.5, plus 0.5 gives 105.
        return (int)(dip * this.scale + 0.5);
    }
}
