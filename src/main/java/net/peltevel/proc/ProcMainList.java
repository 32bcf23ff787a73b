/*
 * Builds a screen for approval processes: a header with a search button, a row of three or four
 * tabs with a sliding underline, and one list per tab below them. Each tab's list is created only
 * when its tab is first selected, and is kept in the process array by its tab index. Tab clicks,
 * search events and resizes are passed to the lists through I_ProcList. setTabIndex, setTitle and
 * setProcessId must be called before getView, which reads them once and caches the layout. getView
 * publishes the object in a static field so the static newTaskInstance can reach it, and endTask
 * clears that field again.
 */
package net.peltevel.proc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.common.CySearchBar;
import net.peltevel.common.TopNavigator;
import net.peltevel.main.MainPageActivity;
import net.peltevel.tools.ViewSizeObserve;

public class ProcMainList {
    private Activity activity;
    private int w=0, h=0;
    private TopNavigator header;
    private LinearLayout main=null;
    private ProcTodoReceiver procTodoReceiver=null;
    private static ProcMainList instance=null;
    /**
     * Stays -1 until setLastTaskInstance is called; while it is -1, newTaskInstance ignores every
     * id.
     */
    private long lastTaskInsId=-1;
    /**
     * Always the index into the full tab array, even when the second tab is hidden, so ids and
     * tags never shift.
     */
    private int tabIndex=0; //tab页
    private String title="审批流程";
    private boolean newProcess=true;
    /**
     * Number of visible tab slots; each tab's width is w divided by this.
     */
    private int tabCount=4;
    private String processId=null;//应该打开的流程
    private I_ProcList procList=null, process[];
    /**
     * Height of header plus tab row, taken off the screen height to get each list's height.
     */
    private int minusHeight=1;
    private FrameLayout tabPanel=null;
    /**
     * listViewHeight is fixed from the first screen height and is used to restore a list after a
     * search is cancelled.
     */
    private int listViewHeight=-1, tabHeight=-1;
    private final static String tab[]={"待审待签", "新建流程", "我的申请", "我的审批"};
    private final int tabNormalColor=Color.parseColor("#585858"), tabSelectedColor=Color.parseColor("#1E8DDB");
    private View underLine=null; //移动的下标源
    private boolean isDataChange=false;

    public ProcMainList(){
        // Sized to all four tabs even when only three are shown, because it is indexed by the full
        // tab index.
        process=new I_ProcList[tab.length];
    }

    protected static void setLastTaskInstance(final long lastTaskId){
        if(instance==null) return;
        instance.lastTaskInsId=lastTaskId;
    }
    public static void newTaskInstance(final long taskInstanceId){
        // Only ids newer than the last recorded task are handled; for example, with lastTaskInsId
        // 120, an id of 120 or less returns here.
        if(instance==null || instance.lastTaskInsId==-1 || taskInstanceId<=instance.lastTaskInsId) return;

        // The receiver is created only once the to-do list exists, and it is bound to that list
        // through its static field.
        if(instance.procTodoReceiver==null && instance.process[0]!=null){
            instance.procTodoReceiver = new ProcTodoReceiver();
            ProcTodoReceiver.procTodoInstance=(ProcTodoList) instance.process[0];
        }
        if(instance.procTodoReceiver!=null) instance.procTodoReceiver.getLastMessage();
        // Slot 3 is the my-approvals list; it is refreshed with the new id only if that tab has
        // already been opened.
        if(instance.process[3]!=null){
            ((MyCheckList)instance.process[3]).refresh(taskInstanceId);
        }
    }

    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Passing false hides the new-process tab and leaves three slots.
     */
    public void setProcessId(String processId, boolean newProcess){
        this.processId=processId;
        this.newProcess=newProcess;
        this.tabCount=(newProcess?4:3);
    }

    public View getView(Activity activity){
        // Later calls return the same layout and ignore the activity passed in.
        if(main!=null) return main;
        this.activity=activity;
        w= activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h= activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // Density has to be read here, before the first getDip2Pix call, or every dip size would
        // come out as 0.
        scale= activity.getBaseContext().getResources().getDisplayMetrics().density;
        
        main=new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(lp);

        header=TopNavigator.getTopNavigator(activity);
        header.setTitle(title);
        header.setBackOnClickListener(backClick);
        int head_height=header.getHeight();
        int overHeight=h-head_height;
        searchButton=new ImageView(activity);
        searchButton.setImageResource(R.drawable.psearch);
        searchButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        header.setRightView(searchButton);
        searchButton.setOnClickListener(showSearch);

        main.addView(header.getView());
        // The new-process tab has nothing to search, so the search button is hidden there;
        // tabClick applies the same rule.
        if(this.tabIndex==1) searchButton.setVisibility(View.INVISIBLE);

        tabHeight=getDip2Pix(44);
        addTabPan();

        LinearLayout layout=new LinearLayout(activity);
        sCySearchBar=new CySearchBar(activity, header, null);
        sCySearchBar.setOnSearchListener(searchListener);
        sCySearchBar.setOnTextchangeListener(textchangeListener);
        sCySearchBar.setOnCancelListener(cancelListener);
        layout.addView(sCySearchBar.getHeadView());
        layout.setBackgroundColor(Color.parseColor("#E7E7E7"));

        // Example: screen height 1920, header 150 and tab row 132 give a list height of 1638 and a
        // minusHeight of 282.
        listViewHeight=overHeight-tabHeight;
        minusHeight=tabHeight+head_height;
        procList=getProcList(this.tabIndex);
        if(procList!=null){
            main.addView(procList.getView(activity, listViewHeight));
            sCySearchBar.setListView(procList.getListView());
        }

        //设置界面大小变化时的监听
        ViewSizeObserve viewSizeObserve=ViewSizeObserve.createViewSizeObserve(main, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        viewSizeObserve.setCallback(new ViewSizeObserve.ResizeCallback() {
            @Override
            public void action(int view_h) {
                // The new height reaches every list already created through resizeCallback.
                resizeCallback(view_h);
            }

            @Override
            public int getMinusHeight(){
                return 0;
            }
        });

        // Set last, so newTaskInstance does nothing until the layout is fully built.
        instance=this;
        return main;
    }

    /**
     * Builds the list for tab index 0 to 3, stores it in its slot and passes on any process id set
     * earlier.
     */
    private I_ProcList getProcList(int tabIndex){
        I_ProcList result=null;

        if(tabIndex==0){
            result=new ProcTodoList();
        }else if(tabIndex==1){
            result=new ProcNewList();
        }else if(tabIndex==2){
            result=new MyApplyList();
        }else if(tabIndex==3){
            result=new MyCheckList();
        }
        this.process[tabIndex]=result;

        // Links the new-process list to the my-applications list; when tab 1 opens first the link
        // is null, and it is set again when tab 2 is created, so it is filled in whichever order
        // the tabs are opened.
        if((tabIndex==1 || tabIndex==2) && process[1]!=null) ((ProcNewList)process[1]).myApplyList=(MyApplyList) process[2];

        if(this.processId!=null) result.setProcessId(this.processId);

        return result;
    }

    /**
     * A list built here gets its height from the current h, which resizeCallback may have changed,
     * rather than from listViewHeight.
     */
    private void changeProcList(int oldTabIndex, int tabIndex){
        I_ProcList newList=this.process[tabIndex];
        if(newList==null){
            newList=getProcList(tabIndex);
            if(newList!=null){
                main.addView(newList.getView(activity, h-minusHeight));
                sCySearchBar.setListView(newList.getListView());
            }
        }
        this.procList=newList;

        I_ProcList oldList=this.process[oldTabIndex];
        // The old list is hidden and the new one shown; each list stays in the layout, and only
        // its visibility changes.
        if(oldList!=null) oldList.show(false);
        if(newList!=null) newList.show(true);
    }

    private void resizeCallback(final int view_h){
        this.h=view_h;

        // Example: a new height of 1500 with minusHeight 282 gives each list 1218 pixels.
        int left_h=view_h-minusHeight;
        for(int i=0; i<process.length; i++){
            if(process[i]==null) continue;
            process[i].resetHeight(left_h);
        }
    }

    /**
     * Ends every list that was created, stops the receiver, and clears the static references so
     * that later static calls do nothing.
     */
    public void endTask(){
        int i=0;
        for(; i<process.length; i++){
            if(process[i]==null) continue;
            process[i].endTask();
        }
        if(procTodoReceiver!=null){
            procTodoReceiver.endTask();
            ProcTodoReceiver.procTodoInstance=null;
            procTodoReceiver=null;
        }
        instance=null;
    }

    private float scale=0;
    public int getDip2Pix(double dip){
        // Adding 0.5 rounds to the nearest pixel: at density 3.0, 44 dip gives 132.5, which
        // becomes 132.
        return (int)(scale*dip+0.5);
    }

    private void addTabPan(){
        tabPanel=new FrameLayout(activity);
        tabPanel.setBackgroundColor(Parameter.mainColor);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(w, tabHeight);
        tabPanel.setLayoutParams(lp);
        main.addView(tabPanel);

        // j counts visible slots, while i stays the full tab index used for the id and tag, so
        // with the second tab hidden, tab 2 sits in slot 1 but keeps id 3002.
        int width=w/tabCount, j=0;
        int height=getDip2Pix(44);
        for(int i=0; i<tab.length; i++){
            if(!newProcess && i==1) continue;
            TextView textView=new TextView(activity);
            textView.setId(3000+i);
            textView.setText(tab[i]);
            textView.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            layoutParams.leftMargin=width*j;
            textView.setLayoutParams(layoutParams);
            tabPanel.addView(textView);

            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setTag(i);
            textView.setOnClickListener(tabClick);
            if(this.tabIndex==i){
                textView.setTextColor(tabSelectedColor);
            }else textView.setTextColor(tabNormalColor);
            j++;
        }

        int underHeight=getDip2Pix(2);
        underLine=new View(activity);
        underLine.setBackgroundColor(tabSelectedColor);
        // The underline is 60% of a tab's width and centred in it: with w 1080 and four tabs,
        // width is 270, len is 162 and the margin is slot*270+54.
        int len=(int)(width*0.6);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(len, underHeight);
        //没有新建流程tab时，后面的tab位置前移一位
        int position=(!newProcess && this.tabIndex>1) ? this.tabIndex-1 : this.tabIndex;
        layoutParams.leftMargin=position*width+(width-len)/2;
        layoutParams.topMargin=height-underHeight;
        underLine.setLayoutParams(layoutParams);
        tabPanel.addView(underLine);
    }

    private ImageView searchButton=null;
    private final View.OnClickListener tabClick=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the full tab index set in addTabPan, so it matches the process slots and
            // the 3000+i ids.
            Integer tab_tag=(Integer) view.getTag();
            if(tabIndex==tab_tag) return; //同样的tab页不再处理
            int oldIndex=tabIndex, newIndex=tab_tag;

            if(tab_tag==1) searchButton.setVisibility(View.INVISIBLE);
            else searchButton.setVisibility(View.VISIBLE);

            FrameLayout tabline=(FrameLayout)view.getParent();
            // The old tab is found by its id, because tabIndex is the full index and not the slot.
            TextView oldTabName=tabline.findViewById(3000+tabIndex);
            oldTabName.setTextColor(tabNormalColor);
            TextView newTabName=(TextView)view;
            newTabName.setTextColor(tabSelectedColor);

            // Indexes past the hidden tab move down one so they map to screen slots.
            int oldX=tabIndex, newX=(int)tab_tag;
            if(!newProcess){
                if(oldX>1) oldX--;
                if(newX>1) newX--;
            }

            // Example: four tabs on a 1080-pixel screen, going from tab 0 to tab 3, gives 0 and
            // 810, so the underline slides 810 pixels to the right.
            int oldDouX=oldX*w / tabCount, newDouX=newX*w / tabCount; //单位移动量，从新计算
            // Updated before the animation starts, because onAnimationEnd reads tabIndex to place
            // the underline.
            tabIndex=tab_tag;
            doTabAnimation(0, newDouX-oldDouX);

            changeProcList(oldIndex, newIndex);
        }
    };

    /***
     * 搜索栏总对象
     */
    private CySearchBar sCySearchBar=null;
    /***
     * 显示搜索栏
     */
    private final View.OnClickListener showSearch=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //显示搜索栏，滚到搜索栏为止
            if(tabPanel!=null) tabPanel.setVisibility(View.GONE); //隐藏tab
            // The tab row is hidden, so the current list grows by tabHeight to fill the space it
            // leaves.
            int oldListHeight=listViewHeight+tabHeight;
            if(procList!=null) procList.resetHeight(oldListHeight);
            sCySearchBar.showSearch();
        }
    };

    private final View.OnClickListener backClick=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The keyboard is hidden using the clicked view's window token before the activity
            // closes.
            InputMethodManager imm = (InputMethodManager)activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            activity.finish();
        }
    };

    //搜索栏的值修改监听
    private int txtWidth=0;
    private final CySearchBar.OnTextchangeListener textchangeListener=new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(procList!=null) procList.onSearchTextChanged(s, start, before, count);
        }
    };

    /***
     * 执行搜索动作
     */
    private final CySearchBar.OnSearchListener searchListener=new CySearchBar.OnSearchListener() {
        @Override
        public void doSearch(String searchKey) {
            if(procList!=null) procList.doSearch(searchKey);
        }
    };

    /***
     * 当取消搜索状态监听
     */
    private final CySearchBar.OnCancelListener cancelListener=new CySearchBar.OnCancelListener() {
        @Override
        public void cancel() {
            if(procList!=null){
                procList.cancelSearch();
                // Puts back the height the list had before showSearch added tabHeight to it.
                procList.resetHeight(listViewHeight);
            }
            if(tabPanel!=null) tabPanel.setVisibility(View.VISIBLE); //重新显示tab页
        }
    };

    /**
     * Marks the main page dirty only after actionAfterDone has set isDataChange.
     */
    public void changeStatus(){
        if(isDataChange && MainPageActivity.mainPage!=null){
            MainPageActivity.mainPage.setDataDirty(true);
        }
    }

    public void noticeClick(final String id){
        // Goes through the static instance. callOnClick runs tabClick, which does nothing if tab 0
        // is already selected, and builds the to-do list if it was never shown.
        TextView todoTabName=tabPanel.findViewById(3000);
        if(todoTabName!=null) todoTabName.callOnClick(); //切换到待办tab
        if(instance.process[0]!=null){
            ((ProcTodoList)instance.process[0]).setClickedIndex(id);
        }
    }
    public void actionAfterDone(){
        if(procList!=null) procList.actionAfterDone();
        // Recorded here so that changeStatus can tell the main page that data changed.
        isDataChange=true;
    }

    /***
     * 移动一个tab页下标源
     * @param oldX 原始坐标
     * @param newX 新坐标
     */
    public void doTabAnimation(int oldX, int newX){
        // The translation runs from 0, relative to the underline's current margin, so callers pass
        // the distance to move as newX.
        TranslateAnimation translateAnimation = new TranslateAnimation(oldX, newX, 0f, 0f);
        translateAnimation.setDuration(200);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation is cleared and the real margin is set, so the underline stays at
                // the new slot after the 200 ms slide.
                underLine.clearAnimation();

                // This is the same 20% inset as the centring in addTabPan, because
                // (width-0.6*width)/2 equals 0.2*width.
                int len=(int)((w/tabCount)*0.2);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)underLine.getLayoutParams();
                int x=tabIndex;
                if(!newProcess && tabIndex>1) x -= 1;
                layoutParams.leftMargin=x*w/tabCount+len;
                underLine.setLayoutParams(layoutParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        underLine.startAnimation(translateAnimation);
    }
}
