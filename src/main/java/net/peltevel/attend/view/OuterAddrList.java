/*
 * Builds, once, a dimmed full-screen overlay with a white address list anchored to its bottom and
 * 2/5 of the screen tall. Each row shows element 3 of one attendData entry, numbered from 1.
 * Tapping a row reports its position to the registered listener and hides the overlay; tapping the
 * dimmed area also hides it. setAttendData must come before the list is drawn, and getView before
 * doUpAnimation, which needs the list and its height.
 */
package net.peltevel.attend.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.MyApplication;

/***
 * 外勤签到位置列表
 */
public class OuterAddrList {
    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter listAdapter = null;
    /**
     * Set in getView to 2/5 of the screen height (1920 px gives 768). It is also the starting
     * offset of the slide-up animation.
     */
    private int listViewHiehgt = -1;
    private Activity activity = null;
    //位置数据
    private ArrayList<String[]> attendData = null;
    private TranslateAnimation upAnimation = null;

    public OuterAddrList(Activity activity) {
        this.activity = activity;
    }

    public View getView() {
        // Later calls return the cached overlay, so the views and listeners are built only once.
        if (main != null) return main;
        main = new LinearLayout(activity);
        main.setBackgroundColor(Color.parseColor("#000000"));
        // Alpha 80 out of 255 keeps the screen behind visible through the black layer.
        main.getBackground().setAlpha(80);

        //获取屏幕尺寸
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int sWidth = dm.widthPixels;
        int height = dm.heightPixels;
        listViewHiehgt = height * 2 / 5;

        listView = new ListView(activity);
        listView.setBackgroundColor(Color.WHITE);
        listView.setVerticalScrollBarEnabled(false);
        LinearLayout.LayoutParams listParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                listViewHiehgt);
        // Aligns the list to the bottom edge of the overlay.
        listParam.gravity = Gravity.BOTTOM;
        listView.setLayoutParams(listParam);
        main.addView(listView);

        listAdapter = new ListAdapter(activity);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnItemClickListener != null) {
                    String[] data = attendData.get(position);
                    mOnItemClickListener.itemClick(position);
                }
                // The overlay hides after every row tap, whether or not a listener is registered.
                main.setVisibility(View.GONE);
            }
        });

        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });

        return main;
    }

    public void setAttendData(ArrayList<String[]> attendData) {
        this.attendData = attendData;
    }

    public void doUpAnimation() {
        if (upAnimation == null) {
            // Slides the list up from one list height below its place to its resting position over
            // 400 ms; the animation is created once and reused.
            upAnimation = new TranslateAnimation(0, 0,
                    listViewHiehgt, 0);
            upAnimation.setDuration(400);
        }
        listView.startAnimation(upAnimation);
    }

    //点击事件监听
    public interface OnItemClickListener {
        void itemClick(int pos);
    }
    private OnItemClickListener mOnItemClickListener;
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    class ListAdapter extends BaseAdapter {
        private Context context = null;
        public ListAdapter(Context context) {
            this.context = context;
        }

        /**
         * Throws if no list was passed to setAttendData before the adapter is queried.
         */
        public int getCount() {
            return attendData.size();
        }
        public Object getItem(int position) {
            if (attendData != null && position < attendData.size()) {
                String[] ss = attendData.get(position);
                // Element 3 of an entry is the displayed text, so each entry needs at least four
                // elements.
                return ss[3];
            }
            return "";
        }
        public long getItemId(int position) {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            final String strItem = (String) getItem(position);
            FrameLayout row = null;
            TextView textView = null;
            if (convertView == null) {
                int selfWidth = FrameLayout.LayoutParams.MATCH_PARENT;
                int padding = MyApplication.getDip2Pix(5);
                row = new FrameLayout(context);
                textView = new TextView(context);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setPadding(padding, padding, padding, padding);
                // Fixed id used to find the text view again when a row view is recycled.
                textView.setId(2000);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(selfWidth, MyApplication.getDip2Pix(40));
                params.leftMargin = MyApplication.getDip2Pix(10);
                textView.setLayoutParams(params);
                row.addView(textView);
            } else {
                row = (FrameLayout) convertView;
                textView = (TextView)row.findViewById(2000);
            }

            // Rows are numbered from 1; position 0 with text A shows "1、A".
            textView.setText((position + 1) + "、" + strItem);
            return row;
        }
    }
}
