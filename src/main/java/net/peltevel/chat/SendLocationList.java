/*
 * Builds and runs a bottom overlay that lists location entries and lets the user pick one to send.
 * getView creates the frame once: a dimmed strip on top, then a white list area with a title bar
 * (close, search, send) and a ListView whose adapter reads dataArray directly. A row tap stores
 * selectedIndex and shows that row's CheckBox. Send hides the overlay and hands the chosen entry
 * string to the hosting LocationActivity's doSelect. The search button opens a panel, built once,
 * that passes its keyword to doSearch; new results come back through setListData, which clears the
 * selection.
 */
package net.peltevel.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.R;
import net.peltevel.common.UITools;

public class SendLocationList {
    private Activity activity = null;
    /**
     * Entries shown by the adapter; each must contain a ';' because the row title is the text
     * before the first one, and an entry without it makes substring throw.
     */
    private ArrayList<String> dataArray = new ArrayList<String>();
    private ListView listView = null;
    private ListAdapter adapter = null;

    /**
     * Screen density read in the constructor; getDip2Pix multiplies by it, so at density 2.0 a 40
     * dip title bar is 80 px.
     */
    private float scale = -1;   //用于像素和密度点的单位转换

    /**
     * Sizes in pixels supplied by the caller and used as is for every full-width child.
     */
    private int width = 0, height = 0;  //框的宽度，高度
    /**
     * Set in getView to 70% of height; showSearch and doUpAnimation read it, so both depend on
     * getView having run first.
     */
    private int bottomHeight = 0;       //下部列表区域高度

    private FrameLayout mainFrame = null;       //主框
    private LinearLayout listArea = null;   //列表区域
    private LinearLayout searchArea = null; //搜索区域
    /**
     * Same object as activity, cast in the constructor, so the activity passed in must be a
     * LocationActivity or construction throws ClassCastException.
     */
    private LocationActivity locationActivity = null; //消息事件管理

    //发送位置
    private final View.OnClickListener doSendLocation = new View.OnClickListener() {
        public void onClick(View v) {
            if (selectedIndex == -1 ) {
                showExceptionDialog("请选择发送位置名称");
                return;
            }
            // Tapping the footer row stores a position equal to dataArray.size(), and that case is
            // dropped here without a message.
            if (selectedIndex >= dataArray.size()) return;
            String data = dataArray.get(selectedIndex);
            // The overlay and search panel are hidden before doSelect runs, so the activity gets
            // control with the list already closed.
            dismiss();
            locationActivity.doSelect(data);
        }
    };

    public SendLocationList(Activity activity, int width, int height) {
        this.width = width;
        this.height = height;
        this.activity = activity;
        locationActivity = (LocationActivity)activity;
        scale = this.activity.getBaseContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Copies the entries into the class's own list, so later changes to the caller's list do not
     * reach the adapter. Old indices refer to the old data, so the selection and the remembered
     * CheckBox are both cleared. The adapter exists only after getView, so nothing is refreshed
     * before that; any exception from the refresh is swallowed.
     */
    public void setListData(ArrayList<String> data) {
        dataArray.clear();
        dataArray.addAll(data);
        selectedIndex = -1;
        selectItem = null;
        try {
            if (adapter != null) adapter.notifyDataSetChanged();
        } catch (Exception ignored) {
        }
    }

    //关闭发送位置列表
    private void dismiss() {
        // The frame is only made INVISIBLE and stays attached, so the next getView call returns it
        // with its views intact.
        cancelSearch();
        if (mainFrame != null) mainFrame.setVisibility(View.INVISIBLE);
    }

    public FrameLayout getView() {

        // Built once; later calls return the same frame. Children are added in the order top,
        // background, listArea, and later searchArea, and a FrameLayout draws later children on
        // top, so the search panel covers the list area.
        if (mainFrame != null) return mainFrame;
        mainFrame = new FrameLayout(activity);
        FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mainFrame.setLayoutParams(mainParams);

        // Example: height 1000 gives bottomHeight 700 and a 300 px dimmed strip above the list.
        bottomHeight = (int) (height * 0.7);

        View top = new View(activity);
        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(width, height - bottomHeight);
        top.setLayoutParams(topParams);
        mainFrame.addView(top);
        top.setBackgroundColor(Color.parseColor("#000000"));
        top.getBackground().setAlpha(80);
        // Tapping the dimmed area above the list closes the keyboard and the overlay, like the
        // close button.
        top.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeKeyboard(v);
                dismiss();
            }
        });

        View background = new View(activity);
        FrameLayout.LayoutParams backgroundParams = new FrameLayout.LayoutParams(width,bottomHeight);
        backgroundParams.gravity = Gravity.BOTTOM;
        background.setLayoutParams(backgroundParams);
        mainFrame.addView(background);
        background.setBackgroundColor(Color.parseColor("#000000"));
        background.getBackground().setAlpha(80);

        listArea = new LinearLayout(activity);
        FrameLayout.LayoutParams listAreaParams = new FrameLayout.LayoutParams(width,bottomHeight);
        listArea.setBackgroundColor(Color.parseColor("#FFFFFF"));
        listAreaParams.gravity = Gravity.BOTTOM;
        listArea.setOrientation(LinearLayout.VERTICAL);
        listArea.setLayoutParams(listAreaParams);
        mainFrame.addView(listArea);

        // Each title bar button is 2 px shorter than the bar, leaving room for the 1 px lines
        // drawn at its top and bottom.
        int titleHeight = getDip2Pix(40);
        RelativeLayout titleBar = new RelativeLayout(activity);
        RelativeLayout.LayoutParams titleBarParams = new RelativeLayout.LayoutParams(width, titleHeight);
        titleBar.setLayoutParams(titleBarParams);
        titleBar.setBackgroundColor(Color.parseColor("#EAEAEA"));
        //标题栏顶部线
        View topLine = new View(activity);
        topLine.setBackgroundColor(Color.parseColor("#D0D0D0"));
        RelativeLayout.LayoutParams topLineParams = new RelativeLayout.LayoutParams(width,1);
        topLineParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topLine.setLayoutParams(topLineParams);
        titleBar.addView(topLine);

        View bottomLine = new View(activity);
        bottomLine.setBackgroundColor(Color.parseColor("#D0D0D0"));
        RelativeLayout.LayoutParams bottomLineParams = new RelativeLayout.LayoutParams(width,1);
        bottomLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLine.setLayoutParams(bottomLineParams);
        titleBar.addView(bottomLine);

        listArea.addView(titleBar);

        //关闭按钮
        Button closeButton = new Button(activity);
        closeButton.setBackgroundColor(Color.parseColor("#EAEAEA"));
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(getDip2Pix(65), titleHeight - 2);
        closeButton.setLayoutParams(closeParams);
        // The margin is set after setLayoutParams, but on the same params object, so it still
        // takes effect.
        closeParams.leftMargin = getDip2Pix(2);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);      //靠左
        closeParams.addRule(RelativeLayout.CENTER_VERTICAL);   //垂直居中
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        closeButton.setTextColor(Color.parseColor("#A0A0A0"));
        closeButton.setText("关闭");
        titleBar.addView(closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeKeyboard(v);
                dismiss();
            }
        });

        //搜索按钮
        RelativeLayout searchLayout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams searchLayoutParams = new RelativeLayout.LayoutParams(getDip2Pix(65), titleHeight - 2);
        searchLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        searchLayout.setLayoutParams(searchLayoutParams);
        ImageView searchButton = new ImageView(activity);
        searchButton.setScaleType(ImageView.ScaleType.FIT_XY);
        searchButton.setBackgroundColor(Color.parseColor("#EAEAEA"));
        RelativeLayout.LayoutParams searchButtonParams = new RelativeLayout.LayoutParams(getDip2Pix(21), getDip2Pix(21));
        searchButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        searchButton.setLayoutParams(searchButtonParams);
        searchButton.setImageResource(R.drawable.search_blue);
        searchLayout.addView(searchButton);
        titleBar.addView(searchLayout);
        searchLayout.setOnClickListener(showSearchClick);

        //发送按钮
        Button sendButton = new Button(activity);
        sendButton.setBackgroundColor(Color.parseColor("#EAEAEA"));
        RelativeLayout.LayoutParams sendParams = new RelativeLayout.LayoutParams(getDip2Pix(65), titleHeight - 2);
        sendButton.setLayoutParams(sendParams);
        sendParams.rightMargin = getDip2Pix(5);
        sendParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);      //靠右
        sendParams.addRule(RelativeLayout.CENTER_VERTICAL);        //垂直居中
        sendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        sendButton.setTextColor(Color.parseColor("#A0A0A0"));
        sendButton.setText("发送");
        titleBar.addView(sendButton);
        sendButton.setOnClickListener(doSendLocation);

        //列表
        listView = new ListView(activity);
        //按下时背景
        listView.setSelector(new ColorDrawable());
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        // The list fills what is left of listArea below the title bar.
        LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(width,bottomHeight - titleHeight);
        listViewParams.leftMargin = getDip2Pix(10);
        listView.setLayoutParams(listViewParams);
        listArea.addView(listView);

        //列表底部留白
        View viewFooter = new View(activity);
        // The footer adds a 20 dip blank row at the end of the list; it is a plain View, so
        // clicking it changes selectedIndex but shows no mark.
        AbsListView.LayoutParams viewFooterParams = new AbsListView.LayoutParams(width, getDip2Pix(20));
        viewFooter.setLayoutParams(viewFooterParams);
        listView.addFooterView(viewFooter);

        listView.setOnItemClickListener(listItemClick);
        return mainFrame;
    }

    /**
     * Reads dataArray live rather than holding a copy, and uses the position as the item id.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        public ListAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            return dataArray.size();
        }

        public String getItem(int position) {
            return dataArray.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Each row is a RelativeLayout whose child 0 is the title TextView and child 1 is the
         * CheckBox. The recycled branch and listItemClick both find the views by these indices, so
         * the order must stay. While rows are bound, the CheckBox of the selected row is recorded
         * in selectItem so a later tap can hide it.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            String itemData = getItem(position);
            String title = itemData.substring(0, itemData.indexOf(";"));
            if (convertView == null) {
                view = new RelativeLayout(context);

                TextView titleText = new TextView(context);
                RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDip2Pix(45));
                titleParams.leftMargin = getDip2Pix(5);
                titleText.setLayoutParams(titleParams);
                titleText.setGravity(Gravity.CENTER_VERTICAL);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                titleText.setText(title);
                ((RelativeLayout) view).addView(titleText);

                CheckBox selectItem = new CheckBox(context);
                selectItem.setButtonDrawable(R.drawable.checkmark);
                RelativeLayout.LayoutParams selectParams = new RelativeLayout.LayoutParams(getDip2Pix(30), getDip2Pix(30));
                selectParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); //靠右
                selectParams.addRule(RelativeLayout.CENTER_VERTICAL);   //垂直居中
                selectParams.rightMargin = getDip2Pix(10);
                selectItem.setLayoutParams(selectParams);
                // Disabled and always checked, so the box works only as a mark that is shown or
                // hidden through its visibility.
                selectItem.setEnabled(false);
                selectItem.setVisibility(selectedIndex == position ? View.VISIBLE : View.INVISIBLE);
                if (selectedIndex == position) SendLocationList.this.selectItem = selectItem;
                selectItem.setChecked(true);
                ((RelativeLayout) view).addView(selectItem);

            } else {
                view = (RelativeLayout)convertView;
                ((TextView)((RelativeLayout) view).getChildAt(0)).setText(title);

                CheckBox selectItem = ((CheckBox)((RelativeLayout) view).getChildAt(1));

                if (selectedIndex == position) {
                    selectItem.setVisibility(View.VISIBLE);
                    SendLocationList.this.selectItem = selectItem;
                } else {
                    selectItem.setVisibility(View.INVISIBLE);
                    // A recycled row that last held the selected position drops the reference, so
                    // a later tap does not hide a CheckBox that now belongs to another row.
                    if (selectItem == SendLocationList.this.selectItem) SendLocationList.this.selectItem = null;
                }
            }
            return view;
        }
    }

    //将指定的长度的dip转换为像素
    private int getDip2Pix(double dipValue) {
        // Adding 0.5 before truncation rounds to the nearest pixel: 21 dip at density 1.5 is 31.5
        // + 0.5, which gives 32.
        return (int) (dipValue * scale + 0.5f);
    }

    private void cancelSearch() {
        // Does nothing if the panel was never built; otherwise it also re-enables the list that
        // showSearchClick disabled.
        if (searchArea == null) return;
        searchArea.setVisibility(View.INVISIBLE);
        listView.setEnabled(true);
    }

    //搜索
    private void showSearch() {
        // Built once and then only shown or hidden by showSearchClick and cancelSearch. It adds
        // itself to mainFrame, so getView must have run.
        if (searchArea != null) return;

        searchArea = new LinearLayout(activity);
        searchArea.setBackgroundColor(Color.parseColor("#FFFFFF"));
        searchArea.getBackground().setAlpha(80);
        FrameLayout.LayoutParams searchAreaParams = new FrameLayout.LayoutParams(width,bottomHeight);
        searchArea.setOrientation(LinearLayout.VERTICAL);
        searchArea.setLayoutParams(searchAreaParams);
        searchAreaParams.gravity = Gravity.BOTTOM;
        mainFrame.addView(searchArea);

        int searchTitleHeight = getDip2Pix(44);
        RelativeLayout searchTitle = new RelativeLayout(activity);
        RelativeLayout.LayoutParams searchTitleParams = new RelativeLayout.LayoutParams(width, searchTitleHeight);
        searchTitle.setLayoutParams(searchTitleParams);
        searchTitle.setBackgroundColor(Color.parseColor("#EAEAEA"));
        searchArea.addView(searchTitle);

        //标题栏顶部线
        View topLine = new View(activity);
        topLine.setBackgroundColor(Color.parseColor("#D0D0D0"));
        RelativeLayout.LayoutParams topLineParams = new RelativeLayout.LayoutParams(width,1);
        topLineParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topLine.setLayoutParams(topLineParams);
        searchTitle.addView(topLine);

        View bottomLine = new View(activity);
        bottomLine.setBackgroundColor(Color.parseColor("#D0D0D0"));
        RelativeLayout.LayoutParams bottomLineParams = new RelativeLayout.LayoutParams(width,1);
        bottomLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLine.setLayoutParams(bottomLineParams);
        searchTitle.addView(bottomLine);

        EditText text = new EditText(activity);
        text.setHint("请输入地址关键字");
        text.setSingleLine(true);
        text.setBackground(UITools.createShape(getDip2Pix(5),"#FFFFFF"));
        // The field width leaves 75 dip on the right for the 65 dip cancel button and its 5 dip
        // margins.
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(width - getDip2Pix(75), searchTitleHeight - getDip2Pix(10));
        textParams.leftMargin = getDip2Pix(5);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);      //靠左
        textParams.addRule(RelativeLayout.CENTER_VERTICAL);   //垂直居中
        text.setLayoutParams(textParams);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        text.setTextColor(Color.parseColor("#A0A0A0"));
        searchTitle.addView(text);
        text.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Runs on any editor action, including the search key. It closes the keyboard, hides
            // the panel, passes the text to doSearch, then clears the field so the next search
            // starts empty. Returning false leaves the default handling of the action in place.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                closeKeyboard(v);

                cancelSearch();
                locationActivity.doSearch(v.getText().toString());
                v.setText("");

                return false;
            }
        });

        Button cancelButton = new Button(activity);
        cancelButton.setBackgroundColor(Color.parseColor("#EAEAEA"));
        RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(getDip2Pix(65), searchTitleHeight - 2);
        cancelButton.setLayoutParams(cancelParams);
        cancelParams.rightMargin = getDip2Pix(5);
        cancelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);      //靠右
        cancelParams.addRule(RelativeLayout.CENTER_VERTICAL);        //垂直居中
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        cancelButton.setTextColor(Color.parseColor("#A0A0A0"));
        cancelButton.setText("取消");
        searchTitle.addView(cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard(v);
                cancelSearch();
            }
        });
    }

    //搜索
    private final View.OnClickListener showSearchClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds the panel on first use, then shows it and disables the list so rows under the
            // translucent panel cannot be tapped.
            showSearch();
            searchArea.setVisibility(View.VISIBLE);
            listView.setEnabled(false);
        }
    };

    //当前选择的索引
    private int selectedIndex = -1;
    //选择项
    private CheckBox selectItem = null;
    //列表项单击
    private final AdapterView.OnItemClickListener listItemClick = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Hides the previous mark before showing the new one, so at most one row is marked at
            // a time.
            if (selectItem != null) selectItem.setVisibility(View.INVISIBLE);

            selectedIndex = position;

            // Only data rows are ViewGroups; for the footer, only the index changes.
            if (view instanceof ViewGroup) {
                View selectView = ((ViewGroup)view).getChildAt(1);
                selectItem = ((CheckBox)selectView);
                selectItem.setVisibility(View.VISIBLE);
            }
        }
    };


    //关闭键盘
    private void closeKeyboard(View v) {
        // Views whose tag equals the string "1000" leave the keyboard open.
        if ("1000".equals(v.getTag())) { //标记为1000的视图不关闭键盘
            return;
        }
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Built on first use with the bottomHeight of that moment. It slides listArea up from
     * bottomHeight px below its place over 400 ms, so getView must have run first.
     */
    private TranslateAnimation upAnimation = null;
    public void doUpAnimation() {
        if (upAnimation == null) {
            upAnimation = new TranslateAnimation(0,0,bottomHeight,0);
            upAnimation.setDuration(400);
        }
        listArea.startAnimation(upAnimation);
    }

    private void showExceptionDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so the button is the only way to close it; its empty listener relies on
        // the dialog closing itself on a button press.
        builder.setCancelable(false);
        builder.setTitle(message);
        builder.setNegativeButton("确 定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }
}
