/*
 * Builds a dimmed overlay once and caches it; the overlay holds a white list pinned to its bottom
 * with 54 alert-period choices: a "no setting" entry, 1 to 23 hours, then 1 to 30 days. getView
 * fills the shared data array and measures the list height, and both doUpAnimation and the inner
 * adapter depend on them, so getView has to run first. Tapping a row passes its index and text to
 * the registered listener and hides the overlay. Tapping the overlay itself only hides it.
 */
package net.peltevel.schedule;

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

import net.peltevel.MyApplication;

public class AlertPeriod {
    private LinearLayout main=null;
    private ListView listView=null;
    private ListAdapter listAdapter=null;
    /**
     * Stays -1 until getView sets it to two fifths of the screen height. The slide-up animation
     * also uses it as the distance the list starts below its final position.
     */
    private int listViewHeight=-1;
    private Activity activity=null;
    /**
     * Filled in getView. Index 0 is the no-setting entry, indexes 1..23 hold i hours, and indexes
     * 24..53 hold i-23 days: for example, index 24 is 1 day and index 53 is 30 days.
     */
    private String[] data=null;
    private TranslateAnimation upAnimation=null;
    public AlertPeriod(Activity activity){
        this.activity=activity;
    }
    public View getView(){
        // Repeated calls return the same overlay, so views and listeners are built and registered
        // only once.
        if (main!=null){
            return main;
        }
        main=new LinearLayout(activity);
        main.setBackgroundColor(Color.parseColor("#000000"));
        // An alpha of 80 out of 255 on black gives a translucent dark backdrop over whatever lies
        // beneath.
        main.getBackground().setAlpha( 80);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // 54 slots = 1 no-setting entry + 23 hour entries + 30 day entries.
        data=new String[54];
        data[0]="不设置";
        for (int i=1;i<24;i++){
            data[i]=i+"小时";
        }
        for (int i=1;i<=30;i++){
            data[23+i]=i+"天";
        }
        // For example, a screen 1920 px high gives a list 768 px tall.
        listViewHeight=screenHeight*2/5;
        listView=new ListView(activity);
        listView.setBackgroundColor(Color.WHITE);
        listView.setVerticalScrollBarEnabled(false);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,listViewHeight);
        params.gravity=Gravity.BOTTOM;
        listView.setLayoutParams(params);
        main.addView(listView);
        listAdapter=new ListAdapter(activity);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (mOnItemClickListener!=null){
                    // The position i indexes data directly, because the adapter shows data in
                    // order and uses the position as the id.
                    String v=data[i];
                    mOnItemClickListener.itemClick(i,v);
                }
                // The overlay hides even when no listener is registered.
                main.setVisibility(View.GONE);
            }
        });
        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
            }
        });
        return main;
    }
    class ListAdapter extends BaseAdapter {
        private Context context=null;
        public ListAdapter(Context context){
            this.context=context;
        }
        @Override
        public int getCount() {
            // Reads data.length without a null check, so the adapter must only be attached after
            // getView has filled data, which is the order getView uses.
            return data.length;
        }

        @Override
        public Object getItem(int i) {
            if (data!=null && i<data.length){
                return data[i];
            }
            return "";
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            String v= (String) getItem(i);
            FrameLayout frameLayout=null;
            TextView textView=null;
            // A new row wraps a centred 40 dp TextView inside a FrameLayout and tags it with id
            // 2000. A recycled row finds that TextView again by the same id, so only its text is
            // reset.
            if (view==null){
                int padding=MyApplication.getDip2Pix(5d);
                frameLayout = new FrameLayout(context);
                textView = new TextView(context);
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(padding,padding,padding,padding);
                textView.setId(2000);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MyApplication.getDip2Pix(40d));
                textView.setLayoutParams(layoutParams);

                frameLayout.addView(textView);
            }else {
                frameLayout= (FrameLayout) view;
                textView=(TextView) frameLayout.findViewById(2000);
            }
            textView.setText(v);
            return frameLayout;
        }
    }
    public void doUpAnimation() {
        // Created on the first call and reused after that. It slides the list up from
        // listViewHeight pixels below into place over 400 ms. listView is only set in getView, so
        // getView must run first.
        if (upAnimation==null){
            upAnimation=new TranslateAnimation(0,0,listViewHeight,0);
            upAnimation.setDuration(400);
        }
        listView.startAnimation(upAnimation);
    }
    public interface OnItemClickListener{
        /**
         *
         * @param index 0起始
         */
        public void itemClick(int index,String v);
    }
    /**
     * Only one listener is kept. While it is null, a row tap just hides the overlay.
     */
    private OnItemClickListener mOnItemClickListener=null;
    public void setOnItemClickListener(OnItemClickListener listener){
        mOnItemClickListener=listener;
    }
}
