/*
 * Provides a two-state search header for a list screen. getHeadView returns a grey bar showing a
 * centred, non-editable hint. Tapping that bar, or calling showSearch, lazily builds an editable
 * search row with a cancel button, adds it to the navigator's view, hides the bar, opens the
 * keyboard, and dims and disables the list. Typing re-enables the list once the text is non-empty,
 * and Enter passes the text to OnSearchListener. Cancel clears the text, swaps the bars back and
 * notifies OnCancelListener. getHeadView must run before the search row is shown, because
 * toSearchStatus hides headView.
 */
package net.peltevel.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.view.ClearEditText;

public class CySearchBar {
    /**
     * Pixel width read once at construction; all horizontal sizes are fractions of it.
     */
    private int screenWidth = 0;
    private Context context = null;
    private FrameLayout headView = null;
    private FrameLayout searchView = null;
    private ImageView sIcon = null;
    private String hintText = "请输入关键字";
    /**
     * Set to 3% of the width by getHeadView; createSearchView computes it only if it is still 0.
     */
    private int padLeftRight = 0;
    private TopNavigator navigator = null;
    private ListView listView = null;

    private float scale = 0;

    private boolean disabled = false;

    private static final int BG_COLOR = Color.parseColor("#e5e5e5");
    private static final int TEXT_COLOR = Color.parseColor("#4d4d4d");
    private static final int SEARCH_BG_COLOR = Color.parseColor("#a0a0a0");
    private static final int SEARCH_LIST_BG_COLOR = Color.parseColor("#07000000");

    private ClearEditText searchInput;
    private Button cancelButton;

    /**
     * Tapping the static bar is ignored while disabled or while isInSearch is true.
     */
    View.OnClickListener clickSearch = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isInSearch || disabled) return;
            toSearchStatus();
        }
    };

    View.OnClickListener cancelSearch = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            cancelSearch();
        }
    };

    private boolean isInSearch = false;
    /**
     * Records whether searchView has been added to the navigator view, so it is added once and
     * afterwards only made visible.
     */
    private boolean isInitSearchView = false;

    /**
     * Returning false for every key except Enter-down leaves normal editing, including Delete, to
     * the EditText.
     */
    private final View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                return false;
            }
            // Enter's down event is consumed, so Enter triggers the search once, on key up.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) return true;
            // Enter-up runs the search, hides the keyboard and makes the list usable again even if
            // the text is empty.
            if (mOnSearchListener != null && keyCode == KeyEvent.KEYCODE_ENTER){
                mOnSearchListener.doSearch(searchInput.getText().toString());
                closeKeyboard(searchInput);
                if (listView != null) {
                    listView.setEnabled(true);
                    listView.setBackgroundColor(Parameter.mainColor);
                    if (listView instanceof SlideListView)
                        ((SlideListView) listView).setEnableSlide(true);
                }
            }
            return false;
        }
    };

    /**
     * Empty text puts the list back into the dimmed, disabled state that toSearchStatus set; any
     * text restores it.
     */
    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The listener is called before the list state changes.
            if (mOnTextchangeListener != null) mOnTextchangeListener.onTextChanged(s, start, before, count);
            if (listView != null) {
                if (s.toString().equals("")){
                    listView.setEnabled(false);
                    listView.setBackgroundColor(SEARCH_LIST_BG_COLOR);
                    if (listView instanceof SlideListView)
                        ((SlideListView) listView).setEnableSlide(false);
                }
                else {
                    listView.setEnabled(true);
                    listView.setBackgroundColor(Parameter.mainColor);
                    if (listView instanceof SlideListView)
                        ((SlideListView) listView).setEnableSlide(true);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    private OnSearchListener mOnSearchListener = null;
    private OnTextchangeListener mOnTextchangeListener = null;
    private OnCancelListener mOnCancelListener = null;

    /**
     * navigator and listView may be null. Without a navigator the search row is built but never
     * shown, and without a list no list state is touched.
     */
    public CySearchBar(Context context, TopNavigator navigator, ListView listView){
        scale = context.getResources().getDisplayMetrics().density;

        this.context = context;
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.navigator = navigator;
        this.listView = listView;
    }

    /**
     * Rounds to the nearest pixel: 28 dp at density 3 gives 84.5 and then 84.
     */
    public int getDip2Pix(double dip){
        return (int) (dip*scale+0.5);
    }

    public void setListView(ListView listView){
        this.listView = listView;
    }

    /**
     * Takes effect only for views built afterwards, since getHeadView and createSearchView each
     * read it once when they build.
     */
    public void setHintText(String text){
        this.hintText = text;
    }

    /**
     * Built once and then cached. On a 1080 px screen padLeftRight is 32 and padTopBottom is
     * (int)24.84 = 24, so the hint box is 1016 px wide and 28 dp tall.
     */
    public View getHeadView(){
        if (headView != null) return headView;

        headView = new FrameLayout(context);
        headView.setBackgroundColor(BG_COLOR);
        padLeftRight = (int) (screenWidth*0.03);
        int padTopBottom = (int)(screenWidth*0.023);

        TextView searchInput = new TextView(context);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth-padLeftRight*2, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = padLeftRight;
        params.height = getDip2Pix(28);
        params.rightMargin= padLeftRight;
        params.topMargin = padTopBottom;
        params.bottomMargin = padTopBottom;
        int searchFontSize = getDip2Pix(14);
        int radius = getDip2Pix(8);
        searchInput.setLayoutParams(params);
        searchInput.setHint(hintText);
        searchInput.setBackground(UITools.createShape(radius, "#f5f5f5"));
        searchInput.setHintTextColor(Color.parseColor("#c0c0c0"));
        // With no focus or cursor, a tap reaches clickSearch instead of raising the keyboard on
        // this placeholder.
        searchInput.setCursorVisible(false);
        searchInput.setFocusable(false);
        searchInput.setFocusableInTouchMode(false);
        searchInput.setGravity(Gravity.CENTER);
        searchInput.setSingleLine(true);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        headView.addView(searchInput);
        searchInput.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        searchInput.setOnClickListener(clickSearch);

        // The hint's pixel width positions the icon beside the centred hint text.
        Paint p = searchInput.getPaint();
        float wordWidth = p.measureText(hintText);


        sIcon = new ImageView(context);
        sIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(searchFontSize, searchFontSize);
        sIcon.setImageResource(R.drawable.search);
        // With CENTER gravity in a FrameLayout, a right margin moves the child left by that
        // amount. The icon therefore sits half the hint width plus 10 dp left of centre, just
        // before the hint text.
        int padding = (int)(wordWidth/2);
        params1.rightMargin = padding + getDip2Pix(10);
        params1.gravity = Gravity.CENTER;
        sIcon.setLayoutParams(params1);
        headView.addView(sIcon);

        return headView;
    }

    /**
     * Blocks only taps on the static bar; showSearch still opens the search row.
     */
    public void setDisable(boolean disabled){
        this.disabled = disabled;
    }

    public void showSearch(){
        toSearchStatus();
    }

    /**
     * Builds the search row on first use. If there is no navigator it returns after building,
     * without showing anything.
     */
    private void toSearchStatus(){
        if (searchView == null){
            createSearchView();
        }

        if (navigator == null) return;
        // The navigator view must be a ViewGroup, because the search row is added to it as a
        // child.
        ViewGroup view = (ViewGroup)navigator.getView();
        if (isInitSearchView == false) {
            isInitSearchView = true;
            view.addView(searchView);
        }
        else{
            searchView.setVisibility(View.VISIBLE);
        }
        headView.setVisibility(View.GONE);
        openKeyboard();
        searchInput.requestFocus();
        if (listView != null) {
            listView.setEnabled(false);
            listView.setBackgroundColor(SEARCH_LIST_BG_COLOR);
            if (listView instanceof SlideListView)
                ((SlideListView) listView).setEnableSlide(false);
        }
    }

    /**
     * Example at 1080 px and density 3: the cancel button is 150 px wide and 102 px tall with left
     * margin 1080-150-16 = 914. The input is 1080-64-150+5 = 871 px wide, so it ends just before
     * the button.
     */
    private void createSearchView(){
        int padTopBottom = (int)(screenWidth*0.023);
        searchView = new FrameLayout(context);
        searchView.setBackgroundColor(SEARCH_BG_COLOR);

        if (padLeftRight == 0)
            padLeftRight = (int) (screenWidth*0.03);

        int cancelWidth = getDip2Pix(50);
        FrameLayout.LayoutParams params;
        cancelButton = new Button(context);
        params = new FrameLayout.LayoutParams(cancelWidth, getDip2Pix(34));
        cancelButton.setPadding(0,0,0,0);
        cancelButton.setText("取消");
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setTextColor(Color.parseColor("#1774BD"));
        cancelButton.setBackgroundColor(SEARCH_BG_COLOR);
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        params.leftMargin = screenWidth - cancelWidth - padLeftRight/2;
        params.gravity = Gravity.BOTTOM;
        params.topMargin = padTopBottom;
        params.bottomMargin = padTopBottom;
        cancelButton.setLayoutParams(params);
        searchView.addView(cancelButton);
        cancelButton.setOnClickListener(cancelSearch);

        searchInput = new ClearEditText(context);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        params = new FrameLayout.LayoutParams(screenWidth-padLeftRight*2-cancelWidth+5, getDip2Pix(34));
        params.gravity = Gravity.BOTTOM;
        params.leftMargin = padLeftRight;
        params.rightMargin= padLeftRight;
        params.topMargin = padTopBottom;
        params.bottomMargin = padTopBottom;
        int radius = getDip2Pix(8);
        searchInput.setLayoutParams(params);
        searchInput.setHint(hintText);
        searchInput.setBackground(UITools.createShape(radius, "#f5f5f5"));
        searchInput.setHintTextColor(Color.parseColor("#c0c0c0"));
        searchInput.setTextColor(TEXT_COLOR);
        searchInput.setGravity(Gravity.CENTER);
        searchInput.setSingleLine(true);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setLayoutParams(params);

        int paddingLeft = getDip2Pix(12);
        int paddingTop = searchInput.getPaddingTop();
        int paddingBottom = searchInput.getPaddingBottom();
        searchInput.setPadding(paddingLeft,paddingTop,paddingLeft,paddingBottom);

        // Insets of -radius/3 on the left and +radius/3 on the right shift the icon left within
        // its bounds (8 px at density 3). setCompoundDrawables draws nothing without bounds, so
        // they are set explicitly.
        Drawable drawable= new InsetDrawable(context.getResources().getDrawable(R.drawable.search), -radius/3, 0, radius/3, 0);
        drawable.setBounds(0, 0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
        searchInput.setCompoundDrawables(drawable,null,null,null);//只放左边
        // Replaces the earlier CENTER gravity, so typed text starts after the left icon.
        searchInput.setGravity(Gravity.START);

        searchView.addView(searchInput);
        searchInput.setOnKeyListener(onKeyListener);
        searchInput.addTextChangedListener(watcher);
        // Set only here when the row is built; cancelSearch clears it.
        isInSearch = true;
    }

    /**
     * Clearing the text fires the watcher, which disables and dims the list. The block below
     * re-enables it, so it must come after setText.
     */
    private void cancelSearch(){
        searchInput.setText("");
        isInSearch = false;
        closeKeyboard(searchInput);
        // INVISIBLE rather than GONE keeps the row's space inside the navigator view.
        searchView.setVisibility(View.INVISIBLE);
        headView.setVisibility(View.VISIBLE);
        if (listView != null) {
            listView.setEnabled(true);
            listView.setBackgroundColor(Parameter.mainColor);
            if (listView instanceof SlideListView)
                ((SlideListView) listView).setEnableSlide(true);
        }
        if (mOnCancelListener != null) mOnCancelListener.cancel();
    }

    //打开键盘
    private void openKeyboard(){
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current keyboard state rather than requesting it shown.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    //关闭键盘
    private void closeKeyboard(View v){
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view has to be attached to a window.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void setOnSearchListener(OnSearchListener listener){
        mOnSearchListener = listener;
    }

    public void setOnTextchangeListener(OnTextchangeListener listener){
        mOnTextchangeListener = listener;
    }

    public void setOnCancelListener(OnCancelListener listener){
        mOnCancelListener = listener;
    }

    public interface OnSearchListener{
        /**
         * Receives the raw input text when Enter is released, which may be empty.
         */
        void doSearch(String content);
    }
    public interface OnTextchangeListener{
        void onTextChanged(CharSequence s, int start, int before, int count);
    }
    public interface OnCancelListener{
        /**
         * Called after the text is cleared and the static bar is visible again.
         */
        void cancel();
    }
}
