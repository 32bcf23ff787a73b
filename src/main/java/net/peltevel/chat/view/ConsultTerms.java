/*
 * Builds a button that opens a bottom sheet of consultation terms: a click hides the soft
 * keyboard, creates or re-shows a dimmed full-window overlay holding a white list, and slides the
 * list up. HttpFetch calls back doFetchAction, which parses the XML reply into String[] records
 * appended to the data list that ListAdapter reads. A row shows field 0; tapping it passes field 1
 * to the OnItemClickListener and hides the overlay, as does tapping the dimmed area. httpFetch is
 * non-null only while a request is pending, which createView uses to avoid starting a second one.
 */
package net.peltevel.chat.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.MyApplication;
import net.peltevel.R;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;

/**
 * 咨询条款选择
 */
public class ConsultTerms implements HttpFetchAction {
    /**
     * Request path given to every HttpFetch this class starts.
     */
    private String url = "fetch/loaddata.jsp?idx=im_term";
    private HttpFetch httpFetch = null;
    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter listAdapter = null;
    /**
     * Pixel height of the list, set in createView; stays -1 until then, and doUpAnimation uses it
     * as the slide distance.
     */
    private int listViewHeight = -1;
    private Activity activity = null;
    /**
     * Records in list order; a list position indexes straight into this.
     */
    private ArrayList<String[]> data = new ArrayList<String[]>();
    private TranslateAnimation upAnimation = null;
    private OnItemClickListener mOnItemClickListener = null;

    public interface OnItemClickListener{
        void itemClick(String recdid);
    }

    public ConsultTerms(Activity activity){
        this.activity = activity;
    }

    /**
     * Each call returns a new button; doUpAnimation needs the list view that createView builds, so
     * the order in the handler matters.
     */
    public View getRightButton(){
        ImageView rightButton = new ImageView(this.activity);
        rightButton.setImageResource(R.drawable.detail);
        rightButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        rightButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                closeKeyboard(v);
                createView();
                doUpAnimation();
            }
        });

        return rightButton;
    }

    private void closeKeyboard(View view){
        InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The overlay is built only once. Later calls show it again and fetch the data again if none has
     * arrived.
     */
    private void createView(){
        if(this.main != null){
            this.main.setVisibility(View.VISIBLE);
            if(this.httpFetch == null && this.data.isEmpty()){
                this.httpFetch = new HttpFetch(url, this, 1);
                this.httpFetch.setFetchMethod(HttpFetch.END_AFTER_FETCH);
                this.httpFetch.startTask();
            }
            return;
        }
        this.main = new LinearLayout(this.activity);
        this.main.setBackgroundColor(Color.parseColor("#000000"));
        // Alpha 80 of 255 leaves the black backdrop about a third opaque, dimming the screen
        // behind.
        this.main.getBackground().setAlpha(80);

        DisplayMetrics dm = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        var screenWidth = dm.widthPixels;
        var screenHeight = dm.heightPixels;
        // Three fifths of screen height, e.g. a 2000px screen gives a 1200px list.
        this.listViewHeight = screenHeight * 3 / 5;

        this.listView = new ListView(this.activity);
        this.listView.setBackgroundColor(Color.WHITE);
        this.listView.setVerticalScrollBarEnabled(false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.listViewHeight);
        // In the horizontal LinearLayout this pins the list to the bottom of the full-height
        // overlay, leaving the dimmed area above.
        layoutParams.gravity = Gravity.BOTTOM;
        this.listView.setLayoutParams(layoutParams);
        this.main.addView(this.listView);

        this.listAdapter = new ListAdapter(this.activity);
        this.listView.setAdapter(this.listAdapter);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mOnItemClickListener != null){
                    // The listener receives field 1 of the clicked record; the overlay is hidden
                    // whether or not a listener is set.
                    var recs = data.get(position);
                    mOnItemClickListener.itemClick(recs[1]);
                }
                main.setVisibility(View.GONE);
            }
        });

        // Taps on the backdrop outside the list hide the whole overlay.
        this.main.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });

        // The first build starts the fetch before the overlay is attached; results arrive later
        // through doFetchAction.
        this.httpFetch = new HttpFetch(url, this, 1);
        this.httpFetch.setFetchMethod(HttpFetch.END_AFTER_FETCH);
        this.httpFetch.startTask();

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.activity.addContentView(this.main, lp);
    }

    /**
     * HTTP 请求返回
     */
    public void doFetchAction(int taskid, int state, String msg){
        // Only state 0 is handled; any other state returns without touching data or httpFetch.
        if( state != 0 ) return;

        try {
            ArrayList records = XmlParser.readXmlData(msg);
            // Records are appended to data. The fetch is ended and released once parsing is done.
            for(var i=0; i<records.size(); i++){
                String[] rec = (String[]) records.get(i);
                this.data.add(rec);
            }
            this.httpFetch.endTask();
            this.httpFetch = null;
            this.listAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            // After a parse failure, partly appended records are dropped and the fetch released,
            // so the next createView finds data empty and httpFetch null and fetches again.
            this.data.clear();
            this.listAdapter.notifyDataSetChanged();
            if(this.httpFetch != null){
                this.httpFetch.endTask();
                this.httpFetch = null;
            }
        }
    }

    public void doUpAnimation(){
        if(this.upAnimation == null){
            // Slides the list from listViewHeight pixels below its place up to it in 400 ms; built
            // once, so the distance is fixed at the first call's height.
            this.upAnimation = new TranslateAnimation(0f, 0f, (float) this.listViewHeight, 0f);
            this.upAnimation.setDuration(400);
        }
        // Needs listView, so createView must run first.
        this.listView.startAnimation(this.upAnimation);
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.mOnItemClickListener = listener;
    }


    /**
     * 列表控件适配器
     */
    class ListAdapter extends BaseAdapter{
        private Context context = null;

        public ListAdapter(Context context){
            this.context = context;
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int position) {
            // Out-of-range positions give null instead of throwing.
            if( data == null || position >= data.size() ) return null;
            return data.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            String[] fieldValues = (String[])getItem(position);

            FrameLayout rootView = null;
            TextView signText = null;
            // Rows are recycled: a row is built only when no convertView is given; otherwise its
            // text view is found again by the fixed id 2000 set below.
            if (convertView == null) {
                int padding = MyApplication.getDip2Pix(5);
                rootView = new FrameLayout(this.context);
                signText = new TextView(this.context);
                signText.setGravity(Gravity.CENTER);
                signText.setPadding(padding, padding, padding, padding);
                signText.setId(2000);
                signText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                // Each row is 40dp tall with 5dp padding and 16sp centred text.
                signText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, MyApplication.getDip2Pix(40)));
                rootView.addView(signText);
            }else {
                rootView = (FrameLayout) convertView;
                signText = (TextView)rootView.findViewById(2000);
            }
            signText.setText(fieldValues[0]);
            return rootView;
        }

    }

}
