/*
 * Builds a two-tab screen. The first tab shows an OrganizeList view. The second tab shows a
 * ListView of the online users that OrgDataManage's background poller keeps in a shared Vector.
 * getView creates every view, publishes the instance and starts the poller. Poll callbacks then
 * call doRefresh, which posts to a main-looper Handler so that _refresh snapshots the rows,
 * updates the count label and refreshes the organization list on the UI thread. Tapping a row's
 * chat button goes through toChat and toChatActivity to open ChatActivity, and doResume and
 * doPause forward the screen's lifecycle to the poller.
 */
package net.peltevel.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.common.UITools;
import net.peltevel.image.UserIconManage;
import net.peltevel.image.UserIconManage.IconContext;
import net.peltevel.image.UserIconManage.OnDownloadListener;
import net.peltevel.main.LoginAction;

/**
 * getView must run before toTab, _refresh or organizeRefresh, because it creates the views,
 * adapter and orgList those methods use.
 */
public class OnlineUserList {
	private int w = 0;
	private int h = 0;
	private Activity activity;
	/**
	 * Set near the end of getView. OrgDataManage's fetch callbacks reach the most recently built
	 * screen through it.
	 */
	public static OnlineUserList instance=null;
	/**
	 * This is the same Vector object that the poller clears and refills in place. The adapter
	 * shows its own copy, while toChat and the count label read this live vector.
	 */
	private Vector<String[]> dataArray=OrgDataManage.onlineUsers;
	private FrameLayout main=null;
	private View orgListView=null;
	private ListView listView=null;
	private ListAdapter adapter=null;
	private TextView txtOnlineUser=null;
	private int leftMargin=0;
	private OrganizeList orgList=null;
	/**
	 * Starts at 1 because orgListView is visible and listView hidden when getView finishes. toTab
	 * ignores a tap on the tab that is already current.
	 */
	private int currentTabIndex=1;
	LinearLayout selectedTab=null;
	/**
	 * Static map from short key strings to drawable resources, filled once when the class loads.
	 */
	public static HashMap<String,Integer> User_Icons=new HashMap<String,Integer>();
	
	static{
		User_Icons.put("1x",R.drawable.u1x);
		User_Icons.put("10",R.drawable.u10);
		User_Icons.put("11",R.drawable.u11);
		
		User_Icons.put("2x",R.drawable.u2x);
		User_Icons.put("20",R.drawable.u20);
		User_Icons.put("21",R.drawable.u21);
	}
	
	private static final int grayColor=Color.parseColor("#CCCCCC");
	/**
	 * Alias of OrgDataManage.onlineStatus, which maps each polled row's field 4 to its field 3 and
	 * is rebuilt on every successful poll.
	 */
	public static Hashtable<String,String> cache_users=OrgDataManage.onlineStatus;
	
	/**
	 * Every child of the root FrameLayout is placed by absolute margins. The status strip goes at
	 * the top and the tab bar below it, and the organization view and online list share the same
	 * area under the bar.
	 */
	public View getView(Activity activity){
		this.activity=activity;
		w=activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		h=activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
		// scale has to be set here, before the first getDip2Pix call two lines below, or every dip
		// size would come out as 0.
		scale=activity.getBaseContext().getResources().getDisplayMetrics().density;
		
		leftMargin=getDip2Pix(15);
		
		main=new FrameLayout(activity);
		main.setBackgroundColor(Parameter.mainColor);

		int statusH=UITools.getStatusHeight(activity);
		int navH=UITools.getMinNavigatorBarHeight(activity);
		// The footer height reuses the minimum navigator-bar height and is only handed on to
		// OrganizeList.
		int footerH=UITools.getMinNavigatorBarHeight(activity);
		
		View v1=new View(activity);
		v1.setBackgroundColor(Parameter.navColor);
		LayoutParams pp1=new LayoutParams(w,statusH);
		v1.setLayoutParams(pp1);
		main.addView(v1);
		
		LinearLayout nav=new LinearLayout(activity);
		LayoutParams pp=new LayoutParams(w,navH);
		pp.topMargin=statusH;
		nav.setLayoutParams(pp);
		main.addView(nav);
		
		int p=getDip2Pix(3);
		
		LinearLayout ll=new LinearLayout(activity);
		// The first tab starts selected, so its container is remembered before ll is reused for
		// the second tab.
		selectedTab=ll;
		ll.setLayoutParams(new LinearLayout.LayoutParams(w/2,navH));
		ll.setBackgroundColor(Parameter.navColor);
		nav.addView(ll);

		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toTab(1,v);
			}
		});
		
		ImageView ivUser=new ImageView(activity);
		ivUser.setPadding(p, p, p, p);
		LinearLayout.LayoutParams pp2=new LinearLayout.LayoutParams(navH/2+p,navH/2);
		pp2.leftMargin=w/9;
		pp2.topMargin=(int)(navH/4.1);
		ivUser.setLayoutParams(pp2);
		ivUser.setImageResource(R.drawable.org);
		ll.addView(ivUser);
		
		TextView txtInfo2=new TextView(activity);
		txtInfo2.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
		txtInfo2.setText("所有用户");
	
		LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams(w/5,navH/2);
		lp1.topMargin=navH/4;
		txtInfo2.setLayoutParams(lp1);
		txtInfo2.setTextColor(Color.parseColor("#FFFFFF"));
		ll.addView(txtInfo2);
		
		ll=new LinearLayout(activity);
		ll.setLayoutParams(new LinearLayout.LayoutParams(w/2,navH));
		ll.setBackgroundColor(Parameter.navColor);
		nav.addView(ll);

		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toTab(2,v);
			}
		});
		
		ivUser=new ImageView(activity);
		ivUser.setPadding(p, p, p, p);
		pp2=new LinearLayout.LayoutParams(navH/2+p,navH/2);
		pp2.leftMargin=w/9;
		pp2.topMargin=(int)(navH/4.3);
		ivUser.setLayoutParams(pp2);
		ivUser.setImageResource(R.drawable.group1);
		ll.addView(ivUser);
		
		txtOnlineUser=new TextView(activity);
		txtOnlineUser.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
		
		// The label shows the live row count; for example, 3 polled rows append (3).
		if(txtOnlineUser!=null && dataArray!=null)
			txtOnlineUser.setText("在线用户("+this.dataArray.size()+")");
		else
			txtOnlineUser.setText("在线用户");

		lp1=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,navH/2);
		lp1.topMargin=navH/4;
		txtOnlineUser.setLayoutParams(lp1);
		// Grey marks the unselected tab; toTab switches the label colours when the tab changes.
		txtOnlineUser.setTextColor(grayColor);
		ll.addView(txtOnlineUser);

		orgList=new OrganizeList();
		// The organization view receives the combined status-bar and tab-bar height as its top
		// offset.
		orgListView= orgList.getView(activity, navH+statusH, footerH);
		main.addView(orgListView);
		
		listView=new ListView(activity);
		// Hidden at first because tab 1 is shown first; toTab swaps this view's visibility with
		// orgListView.
		listView.setVisibility(View.INVISIBLE);
		// An empty ColorDrawable is transparent, so rows show no selection highlight.
		listView.setSelector(new ColorDrawable());

		adapter=new ListAdapter(activity);
		listView.setAdapter(adapter);
		
		LayoutParams param=new LayoutParams(w, LayoutParams.MATCH_PARENT);
		param.topMargin=navH+statusH;

		param.leftMargin=leftMargin;
		listView.setLayoutParams(param);
		
		ColorDrawable cd=new ColorDrawable(Parameter.sepratorColor);
		// The divider is inset 60dp from the left, which matches the left margin of the row texts.
		InsetDrawable id=new InsetDrawable(cd, getDip2Pix(60), 0, 0, 0);
		listView.setDivider(id);
		listView.setDividerHeight(1);
		
		// Published after the adapter exists and before polling starts on the next step, so the
		// first poll result can already refresh this screen.
		instance=this;
		main.addView(listView);
		
		// Starts the shared online poller; later calls do nothing because OrgDataManage keeps a
		// single poller.
		OrgDataManage.runOnlineAction();
		
		return main;
	}
	/**
	 * A field initializer, so it exists before getView creates the adapter that uses it.
	 */
	private UserIconManage uim=new UserIconManage();
	
	/**
	 * Adapter over a snapshot of the online rows. It is also the click listener for every row's
	 * chat button, and each button carries its row position as its tag.
	 */
	class ListAdapter extends BaseAdapter implements OnClickListener{
		private Context context=null;
		private IconContext iContext=null;
		// UI-thread copy of dataArray, so layout never sees the poller's in-place refill.
		private Vector<String[]> rows=new Vector<String[]>();
	    public ListAdapter(Context context){
	    	this.context=context;
	    	// Runs inside getView after scale is set, so the icon context gets the real display
	    	// density.
	    	iContext=uim.newIconContext(this.context, scale);
	    	// Each finished icon download triggers notifyDataSetChanged through
	    	// onDownloadListener.
	    	uim.setOnDownloadListener(onDownloadListener);
	    	refreshRows();
	    }
	
	    private void refreshRows(){
	    	// A null shared vector yields an empty snapshot instead of a null one.
	    	rows=dataArray==null?new Vector<String[]>():new Vector<String[]>(dataArray);
	    }
	
	    public int getCount() {
	    	// Returns the snapshot size, which can differ from the live vector until _refresh
	    	// calls refreshRows.
	    	if(dataArray==null) return 0;
	        return rows.size();
	    }
	
	    public String[] getItem(int position) {
	        return rows.get(position);
	    }
	
	    public long getItemId(int position) {
	        return position;
	    }
	
	    /**
	     * A row is built once with four children in a fixed order: name text, icon frame, second
	     * text and chat button. Recycled rows are updated through getChildAt(0) to getChildAt(3),
	     * so both branches must keep that order.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
            final String[] item=getItem(position);

			FrameLayout fl;
			if(convertView==null){
				fl=new FrameLayout(context);
				
				TextView t=new TextView(context);
				t.setTextColor(Color.parseColor("#303030"));
				int pp=getDip2Pix(15);
				FrameLayout.LayoutParams param=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,getDip2Pix(20));
				param.topMargin=pp;
				param.leftMargin=getDip2Pix(60);
				t.setLayoutParams(param);
				t.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
				t.setText(item[0]);
				fl.addView(t);
				
				// With null as the second argument this returns a new icon frame; the recycling
				// branch passes the existing frame to update instead.
				FrameLayout fv=uim.getIconViewById(iContext, null, item[5],item[3],item[2]);
				param=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				param.leftMargin=0;
				param.topMargin=(int)(pp*1.1);
				param.bottomMargin=pp/2;
				fv.setLayoutParams(param);
				fl.addView(fv);
				
				t=new TextView(context);
				t.setTextColor(Color.parseColor("#909090"));
				param=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,getDip2Pix(20));
				param.topMargin=getDip2Pix(38);
				param.leftMargin=getDip2Pix(60);
				param.bottomMargin=pp;
				t.setLayoutParams(param);
				t.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
				t.setText(item[1]);
				fl.addView(t);

				int w=getDip2Pix(60);
				ImageView iv=new ImageView(context);
				param=new FrameLayout.LayoutParams(w,w);
				// The outer w is needed because a local w shadows it. The button is right-aligned,
				// for example at density 2 on a 1080px screen: 1080 - 120 - 30 = 930.
				param.leftMargin=OnlineUserList.this.w-w-pp;
				iv.setScaleType(ScaleType.CENTER_INSIDE);
				param.topMargin=getDip2Pix(5);
				iv.setImageResource(R.drawable.chatx);
				iv.setLayoutParams(param);
				// toChat reads this position back to find the row.
				iv.setTag(Integer.valueOf(position));
				iv.setFocusable(false);
				fl.addView(iv);
				// Row 0 gets no visible chat button. The recycling branch repeats the check
				// because a recycled view may come from either kind of row.
				if(position==0)
					iv.setVisibility(View.INVISIBLE);
				else
					iv.setVisibility(View.VISIBLE);
				iv.setOnClickListener(this);
			}else{
				fl=(FrameLayout)convertView;
				TextView t=(TextView)fl.getChildAt(0);
				t.setText(item[0]);
				
				FrameLayout fv=(FrameLayout)fl.getChildAt(1);
				uim.getIconViewById(iContext,fv, item[5],item[3],item[2]);
				
				t=(TextView)fl.getChildAt(2);
				t.setText(item[1]);
				
				ImageView iv=(ImageView)fl.getChildAt(3);
				// A recycled view still holds its old position tag, so the tag is reset here.
				iv.setTag(Integer.valueOf(position));
				
				if(position==0)
					iv.setVisibility(View.INVISIBLE);
				else
					iv.setVisibility(View.VISIBLE);
			}
			return fl;
	    }

		@Override
		public void onClick(View view) {
			toChat(view);
		}
		
		
	}
	
	/**
	 * Does nothing when field 4 equals the logged-in id. Otherwise it clears that id's unread
	 * count and starts ChatActivity with fields 4, 0, 5 and 2 as extras. Any exception, such as a
	 * missing class, ends the attempt silently.
	 */
	private void toChatActivity(String[] item){
		try{
			if(item[4].equals(LoginAction.getInstance().getLoginId())) return;

			ChatMessageList.clearUnReadCount(item[4]);

			Intent intent=new Intent(activity.getBaseContext(),Class.forName("net.peltevel.chat.ChatActivity"));
			// The activity is started from the base context rather than from an Activity, and
			// Android requires FLAG_ACTIVITY_NEW_TASK in that case.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("chatUserId",item[4]);
			intent.putExtra("chatUserName",item[0]);
			intent.putExtra("chatUserIcon",item[5]);
			intent.putExtra("chatUserSex",item[2]);

			activity.getBaseContext().startActivity(intent);
			
			activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Each tab container must hold its ImageView at child 0 and its TextView at child 1. The new
	 * tab gets a white label and its active icon, while the tab being left gets a grey label and
	 * its inactive icon.
	 */
	private void toTab(int tab,View v){
		if(currentTabIndex==tab) return;
		LinearLayout ll=(LinearLayout)v;
		TextView tv=(TextView)ll.getChildAt(1);
		tv.setTextColor(Color.WHITE);
		ImageView iv=null;
		
		if(tab==1){
			listView.setVisibility(View.INVISIBLE);
			orgListView.setVisibility(View.VISIBLE);
			
			iv=(ImageView)ll.getChildAt(0);
			iv.setImageResource(R.drawable.org);
			
			// The tab being left is always the other tab. For example, switching to tab 1 turns
			// tab 2's icon back to group1.
			if(selectedTab!=null){
				iv=(ImageView)selectedTab.getChildAt(0);
				iv.setImageResource(R.drawable.group1);
			}
		}else if(tab==2){
			listView.setVisibility(View.VISIBLE);
			orgListView.setVisibility(View.INVISIBLE);

			iv=(ImageView)ll.getChildAt(0);
			iv.setImageResource(R.drawable.group);
			
			if(selectedTab!=null){
				iv=(ImageView)selectedTab.getChildAt(0);
				iv.setImageResource(R.drawable.org1);
			}
		}
		
		if(selectedTab!=null){
			tv=(TextView)selectedTab.getChildAt(1);
			tv.setTextColor(grayColor);
		}
		
		selectedTab=ll;
		currentTabIndex=tab;
	}
	
	private OnDownloadListener onDownloadListener=new OnDownloadListener(){
		@Override
		public void finishDownload(int id, String[] value) {
			try{
				if(adapter!=null) adapter.notifyDataSetChanged();
			}catch(Exception e){}
		}};
		
	/**
	 * Puts the poller back into continuous fetching and refreshes at once, instead of waiting for
	 * the next poll result.
	 */
	public void doResume(){
		OrgDataManage.resumeOnlineAction();
		_refresh();
	}
		
	/**
	 * Switches the poller to wait after its current fetch; the poll task itself is not ended.
	 */
	public void doPause(){
		OrgDataManage.pauseOnlineAction(); 
	}
	
	/**
	 * Bound to the main looper, so _refresh runs on the UI thread whichever thread calls
	 * doRefresh.
	 */
	protected Handler handler=new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			_refresh();
		}};
	
	/**
	 * Every call queues one message, and each message triggers a full _refresh.
	 */
	public void doRefresh(){
		Message msg=handler.obtainMessage();
		handler.sendMessage(msg);		
	}
	
	/**
	 * Needs getView to have run first, since orgList is null before that.
	 */
	public void organizeRefresh(){
		orgList.refresh();
	}

	/**
	 * The snapshot is taken before notifyDataSetChanged so that getCount and getView agree on the
	 * rows. Adapter exceptions are swallowed, so the label and organization list still update.
	 */
	protected void _refresh(){
		try{
			if(adapter!=null){
				adapter.refreshRows();
				adapter.notifyDataSetChanged();
			}
		}catch(Exception ex){}
		
		if(txtOnlineUser!=null && dataArray!=null)
			txtOnlineUser.setText("在线用户("+this.dataArray.size()+")");

		if(orgList!=null) orgList.refresh();
	}
	
	/**
	 * The position is looked up in the live vector, not the adapter snapshot. A position at or
	 * past its size does nothing; for example, tag 5 after the poller shrank the vector to 4 rows.
	 */
	private void toChat(View v){
		Integer i=(Integer)v.getTag();
		if(i.intValue()>=dataArray.size()) return;
		String[] item=dataArray.get(i);
		toChatActivity(item);
	}
	private float scale=0;
	public int getDip2Pix(double dip){
		// Rounds to the nearest pixel. For example, 15dp at density 2.75 gives 41.25 + 0.5 =
		// 41.75, which truncates to 41.
		return (int)(dip * scale + 0.5);
	}
}
