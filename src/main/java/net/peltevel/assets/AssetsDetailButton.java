/*
 * Supplies the right-hand header view for the main web screen: one detail icon that, when tapped,
 * opens a bottom popup of related-record lists for a single asset. The static setters stage the
 * asset guid, type and name, and getRightView moves them into the instance and clears them, so the
 * setters must be called before each view is built. The first tap asks the page's getMenus()
 * script for a menu. The reply goes through a main-thread handler, which fills actions from either
 * the custom string or a default list and then opens the popup. Later taps reuse the cached
 * actions and popup, and a chosen item opens AssetsCommonListActivity or passes a custom mark to
 * ListConfig.
 */
package net.peltevel.assets;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Pattern;

import net.peltevel.R;
import net.peltevel.common.BottomPopup;
import net.peltevel.common.def.ListConfig;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;

public class AssetsDetailButton implements Serializable, WebParameter.RightViewCreator{

    private MainWebActivity activity=null;

    public static void setGuid(String guid) {
        _guid = guid;
    }

    public static void setZclx(String zclx){
        _zclx = zclx;
    }

    public static void setZcName(String zcName){
        _zcName = zcName;
    }

    private String guid=null;
    private String zclx=null;
    private String zcName=null;

    /**
     * Staging slots filled by the static setters and consumed by the next getRightView call.
     */
    private static String _guid=null;
    private static String _zclx=null;
    private static String _zcName=null;

    @Override
    public View getRightView(Activity _activity) {
        // Each static is copied and then nulled, so the staged values belong to one view only; a
        // second getRightView without fresh setter calls leaves guid, zclx and zcName null.
        guid = _guid;
        _guid = null;

        zclx = _zclx;
        _zclx = null;

        zcName = _zcName;
        _zcName = null;

        // The host activity must be a MainWebActivity, otherwise this cast throws
        // ClassCastException.
        activity = (MainWebActivity) _activity;

        FrameLayout wrapperLayout = new FrameLayout(_activity);
        ImageView detailView = new ImageView(_activity);

        // The icon is 70 dip wide, the same width getWidth reports, and -1 (MATCH_PARENT) tall.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDip2Pix(70),-1);
        detailView.setLayoutParams(params);
        detailView.setImageResource(R.drawable.detail);
        detailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        detailView.setOnClickListener(detailAction);

        wrapperLayout.addView(detailView);
        return wrapperLayout;
    }

    private int getDip2Pix(double v){
        return activity.getDip2Pix(v);
    }

    /**
     * evaluateJavascript hands back the script result JSON-encoded, so a string arrives wrapped in
     * quotes; all quotes are stripped, and anything shorter than 10 characters counts as no menu.
     * A JavaScript null therefore arrives as the four-character text null and is dropped, leaving
     * msg.obj unset.
     */
    private ValueCallback<String> resultCallback = new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String value) {
            if(value!=null) {
                value = value.replaceAll("\"", "");
                if (value.length() < 10){
                    value = null;
                }
            }

            Message msg  =null;
            msg = handler.obtainMessage();
            msg.what = 1120;
            if(value!=null) {
                msg.obj = value;
            }
            handler.sendMessage(msg);
        }
    };

    @Override
    public String action(String actionString) {
        return null;
    }

    @Override
    public int getWidth() {
        return getDip2Pix(70);
    }

    private boolean isCustomMenu = false;
    /**
     * Bound to the main looper so that building the menu and showing the popup run on the UI
     * thread, whatever thread delivers the script result.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage( Message msg) {
            String menuStr = (String) msg.obj;
            if (menuStr==null || "".equals(menuStr)){
                // Default menu: type "1" gets 资产列表 first, giving five items that line up with
                // toActivity indexes 0–4; any other type gets four, which onItemClick shifts by
                // one.
                if("1".equals(zclx)){
                    actions.add("资产列表");
                }

                actions.add("入库记录");
                actions.add("领用记录");
                actions.add("调拨记录");
                actions.add("维修记录");
            }else{
                // 自定义菜单
                String[] menus = menuStr.split(",");
                customMarks = new ArrayList<String>();
                // Each comma-separated entry may be "mark#label". For "2#领用,abc#Other,Plain", the
                // marks are "2","abc","" and the labels are 领用, Other, Plain. cp>0 keeps an entry
                // that starts with '#' whole, with an empty mark; customMarks stays index-aligned
                // with actions.
                for(int i=0;i<menus.length;i++){
                    int cp = menus[i].indexOf('#');
                    if(cp>0){
                        customMarks.add(menus[i].substring(0,cp));
                        menus[i] = menus[i].substring(cp+1);
                    }else{
                        customMarks.add("");
                    }
                    actions.add(menus[i]);
                }
                isCustomMenu = true;
            }

            showActionMenu();
        }

    };

    private final View.OnClickListener detailAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getMenuData();
        }
    };

    /**
     * Filled once and kept for the life of this object; together with the one-time popup build,
     * the menu never changes after the first successful fetch.
     */
    private ArrayList<String> actions=new ArrayList<>();
    private ArrayList<String> customMarks = null;
    private BottomPopup bottomPopup = null;
    private void getMenuData(){
        // Once the menu is loaded, later taps show it again without running the script.
        if(actions.size()>0){
            showActionMenu();
            return;
        }

        // 先请求菜单信息
        try {
            // If the web view call throws, the exception is swallowed and the tap has no visible
            // effect; a retry tap will query again because actions is still empty.
            activity.getWebView().evaluateJavascript("getMenus()", resultCallback);
        }catch (Exception e){}
    }

    /**
     * True only for a single digit 0 through 4, exactly the indexes toActivity handles.
     */
    private boolean isDigitOfRange(String v){
        if(v==null || v.equals(""))
            return false;
        return Pattern.matches("^[0-4]$", v);
    }

    private void showActionMenu(){
        // The popup and its item texts are built on the first show only, from actions as they
        // stand at that moment.
        if(bottomPopup==null) {
            bottomPopup = new BottomPopup(activity, "相关信息");

            String[] s = new String[actions.size()];

            String[] items = actions.toArray(s);
            bottomPopup.setItemText(items);

            bottomPopup.setItemClickListener(new BottomPopup.OnPopupItemClickListener() {
                @Override
                public void onItemClick(int itemId) {
                    if(isCustomMenu) {
                        // The position in the popup indexes the parallel customMarks list.
                        String mark = customMarks.get(itemId);
                        if(isDigitOfRange(mark)){
                            toActivity(Integer.parseInt(mark));
                        }else {
                            // Any other mark, including the empty one, is handed to ListConfig as
                            // a list key.
                            ListConfig.toListView(mark, activity);
                        }
                    }else{
                        int type=itemId;
                        // Any type other than "1" has no 资产列表 entry, so position 0 (入库记录) maps to index 1.
                        if(!"1".equals(zclx)) type=itemId+1;
                        toActivity(type);
                    }
                }
            });
        }

        bottomPopup.showPopupWindow();
    }

    private void toActivity(int index){
        // Maps 0–4 to list codes a02–a06; any other index does nothing.
        switch (index){
            case 0:
                toAssetsList();
                break;
            case 1:
                toInStorageList();
                break;
            case 2:
                toReceiveList();
                break;
            case 3:
                toTransferList();
                break;
            case 4:
                toMaintainList();
                break;
        }
    }

    private void toAssetsList(){
        Intent ii = new Intent();
        ii.putExtra("idx","a02");
        ii.putExtra("guid",guid);
        // Only the asset list also receives the asset name.
        ii.putExtra("zcName", zcName);

        ii.setClass(activity.getBaseContext(), AssetsCommonListActivity.class);
        activity.startActivity(ii);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Like each sibling below, this passes only its list code and the guid to the shared list
     * activity and slides it in from the right.
     */
    private void toInStorageList(){
        Intent ii = new Intent();
        ii.putExtra("idx","a03");
        ii.putExtra("guid",guid);

        ii.setClass(activity.getBaseContext(), AssetsCommonListActivity.class);
        activity.startActivity(ii);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    private void toReceiveList(){
        Intent ii = new Intent();
        ii.putExtra("idx","a04");
        ii.putExtra("guid",guid);

        ii.setClass(activity.getBaseContext(), AssetsCommonListActivity.class);
        activity.startActivity(ii);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    private void toTransferList(){
        Intent ii = new Intent();
        ii.putExtra("idx","a05");
        ii.putExtra("guid",guid);

        ii.setClass(activity.getBaseContext(), AssetsCommonListActivity.class);
        activity.startActivity(ii);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    private void toMaintainList(){
        Intent ii = new Intent();
        ii.putExtra("idx","a06");
        ii.putExtra("guid",guid);

        ii.setClass(activity.getBaseContext(), AssetsCommonListActivity.class);
        activity.startActivity(ii);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

}
