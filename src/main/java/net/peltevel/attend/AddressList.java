/*
 * Builds, entirely in code, a bottom-sheet overlay in which the user picks or types an address,
 * adds a description and posts the pair with the host's coordinates; the host Activity must be an
 * OuterAttendActivity. getView creates the dimmed frame once, with a list panel of candidate
 * addresses and a submit form stacked over it, and every other method works on those views, so
 * getView must run before dismiss, doUpAnimation or any click can occur. A row tap records the
 * choice in selectedIndex and selectItem, which the adapter and the select button share; the
 * select button copies that address into the form. The search panel hands its keyword to
 * outerAttendActivity.doSearch, and submitClick posts through HttpDataPost, whose reply arrives in
 * doPostAction.
 */
package net.peltevel.attend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.peltevel.R;
import net.peltevel.common.UITools;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpPostAction;

/**
 * Acts as the HttpPostAction callback for its own submissions, so doPostAction receives the result
 * of the post built in submitClick.
 */
public class AddressList implements HttpPostAction {
	/**
	 * Relative path handed to HttpDataPost on every submit.
	 */
	private static final String OUTER_ATTEND_POST_URL = "fetch/mpost.jsp?idx=21";
	private Activity activity = null;
	/**
	 * Backing list read directly by ListAdapter; setListData refills this same object, so the
	 * adapter never needs a new reference.
	 */
	private ArrayList<String> dataArray = new ArrayList<String>();
	private ListView listView = null;
	private ListAdapter adapter = null;
	/**
	 * Display density, set in the constructor and used by getDip2Pix.
	 */
	private float scale = -1;
	/**
	 * width and height are the caller's pixel sizes; bottomHeight is filled in by getView and
	 * shared by all three panels.
	 */
	private int width = 0;
	private int height = 0;
	private int bottomHeight = 0;
	
	private FrameLayout mainFrame = null;
	
	private LinearLayout listArea = null;
	private LinearLayout searchArea = null;
	private LinearLayout submitArea = null;
	private OuterAttendActivity outerAttendActivity = null;
	/**
	 * Only stores sizes and density; no view exists until getView. The cast throws
	 * ClassCastException if act is not an OuterAttendActivity.
	 */
	public AddressList(Activity act, int width, int height) {
		this.width = width;
		this.height = height;
		this.activity = act;
		this.outerAttendActivity = (OuterAttendActivity)this.activity;
		scale = act.getBaseContext().getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Clears the selection as well, because an old selectedIndex would now point at a different
	 * address in the new list.
	 */
	public void setListData(ArrayList<String> data) {
		this.dataArray.clear();
		this.dataArray.addAll(data);
		this.selectedIndex = -1;
		this.selectItem = null;
		try {
			if (adapter!=null) adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Puts the panels back in their default state (list hidden, form showing, search hidden)
	 * before hiding the frame, so the next time the frame is shown the submit form is in front.
	 */
	private void dismiss() {
		listArea.setVisibility(View.INVISIBLE);
		submitArea.setVisibility(View.VISIBLE);
		this.cancelSearch();
		if (mainFrame!=null) mainFrame.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Built once; later calls return the same frame. Children are added in drawing order: bgView
	 * at the bottom, then the list panel, then the submit form from createSubmitArea; the search
	 * panel and progress bar are added later and so draw above both.
	 */
	public FrameLayout getView() {
		if (mainFrame!=null) return mainFrame;
		
		this.mainFrame = new FrameLayout(this.activity);
		FrameLayout.LayoutParams mainLayoutParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.mainFrame.setLayoutParams(mainLayoutParam);
		// Black at alpha 80 of 255 dims whatever lies behind the overlay without hiding it.
		this.mainFrame.setBackgroundColor(Color.parseColor("#000000"));
		this.mainFrame.getBackground().setAlpha(80);
		
		// Full-size layer under the panels: a tap that reaches it hides the keyboard and closes
		// the whole overlay.
		View bgView = new View(this.activity);
		// The panels take 65% of the given height, e.g. height 1920 gives bottomHeight 1248 px.
		this.bottomHeight = (int)(this.height*0.65);
		bgView.setLayoutParams(new FrameLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
		mainFrame.addView(bgView);
		bgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeKeyboard(v);
				dismiss();
			}
		});
		
		listArea = new LinearLayout(this.activity);
		FrameLayout.LayoutParams lparam = new FrameLayout.LayoutParams(width, this.bottomHeight);
		listArea.setBackgroundColor(Color.parseColor("#FFFFFF"));
		lparam.gravity = Gravity.BOTTOM;
		listArea.setOrientation(LinearLayout.VERTICAL);
		listArea.setLayoutParams(lparam);
		mainFrame.addView(listArea);
		
		// 40 dp bar; at density 3 getDip2Pix gives 120 px.
		int topBarHeight = getDip2Pix(40);
		RelativeLayout topBar = new RelativeLayout(this.activity);
		topBar.setLayoutParams(new RelativeLayout.LayoutParams(width, topBarHeight));
		topBar.setBackgroundColor(Color.parseColor("#F0F0F0"));
		
		View line = new View(this.activity);
		line.setBackgroundColor(Color.parseColor("#D0D0D0"));
		// Two 1-px rules, pinned to the top and bottom of the bar.
		RelativeLayout.LayoutParams linep = new RelativeLayout.LayoutParams(width, 1);
		linep.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		line.setLayoutParams(linep);
		topBar.addView(line);
		View line2 = new View(this.activity);
		line2.setBackgroundColor(Color.parseColor("#D0D0D0"));
		RelativeLayout.LayoutParams line2p = new RelativeLayout.LayoutParams(width, 1);
		line2p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		line2.setLayoutParams(line2p);
		topBar.addView(line2);
		
		listArea.addView(topBar);
		
		Button topbt = new Button(this.activity);
		topbt.setBackgroundColor(Color.parseColor("#F0F0F0"));
		// Bar buttons are topBarHeight-2 tall so they fit between the two 1-px rules.
		RelativeLayout.LayoutParams topbtparam = new RelativeLayout.LayoutParams(getDip2Pix(65), topBarHeight-2);
		topbt.setLayoutParams(topbtparam);
		topbtparam.leftMargin = getDip2Pix(2);
		topbtparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		topbtparam.addRule(RelativeLayout.CENTER_VERTICAL);
		topbt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		topbt.setTextColor(Color.parseColor("#A0A0A0"));
		topbt.setText("返回");
		
		topBar.addView(topbt);
		// The left button returns to the submit form instead of closing the overlay, leaving the
		// address field unchanged.
		topbt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeKeyboard(v);
				closeAddressArea();
			}
		});
		
		// Wrapper gives a 65 dp tap target around the 21 dp search icon.
		RelativeLayout searchP = new RelativeLayout(this.activity);
		RelativeLayout.LayoutParams searchPp = new RelativeLayout.LayoutParams(getDip2Pix(65), topBarHeight-2);
		searchPp.addRule(RelativeLayout.CENTER_IN_PARENT);
		searchP.setLayoutParams(searchPp);
		ImageView search = new ImageView(this.activity);
		search.setScaleType(ScaleType.FIT_XY);
		search.setBackgroundColor(Color.parseColor("#F0F0F0"));
		
		RelativeLayout.LayoutParams searchp = new RelativeLayout.LayoutParams(getDip2Pix(21), getDip2Pix(21));
		searchp.addRule(RelativeLayout.CENTER_IN_PARENT);
		search.setLayoutParams(searchp);
		search.setImageResource(R.drawable.search_blue);
		searchP.addView(search);
		topBar.addView(searchP);
		searchP.setOnClickListener(this.showSearchClick);
		
		Button topr = new Button(this.activity);
		topr.setBackgroundColor(Color.parseColor("#F0F0F0"));
		RelativeLayout.LayoutParams toprparam = new RelativeLayout.LayoutParams(getDip2Pix(65), topBarHeight-2);
		topr.setLayoutParams(toprparam);
		toprparam.rightMargin = getDip2Pix(5);
		toprparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		toprparam.addRule(RelativeLayout.CENTER_VERTICAL);
		topr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		topr.setTextColor(Color.parseColor("#A0A0A0"));
		topr.setText("选择");
		
		topBar.addView(topr);
		// The right button goes through showSubmitClick, which copies the chosen address into the
		// form.
		topr.setOnClickListener(this.showSubmitClick);
		
		listView = new ListView(this.activity);
		// An empty ColorDrawable as selector removes the pressed highlight; the row's check mark
		// alone shows the selection.
		listView.setSelector(new ColorDrawable());
		adapter = new ListAdapter(this.activity);
		listView.setAdapter(adapter);
		// The list fills what is left of the panel under the bar: bottomHeight minus topBarHeight.
		LinearLayout.LayoutParams listLparam = new LinearLayout.LayoutParams(width, (this.bottomHeight-topBarHeight));
		listLparam.leftMargin = getDip2Pix(10);
		
		listView.setLayoutParams(listLparam);
		listArea.addView(listView);
		// A 20 dp footer row; it occupies position getCount() in the ListView, one past the last
		// address.
		View blank = new View(this.activity);
		AbsListView.LayoutParams blankLparam = new AbsListView.LayoutParams(width, getDip2Pix(20));
		blank.setLayoutParams(blankLparam);
		listView.addFooterView(blank);
		
		this.listView.setOnItemClickListener(this.listItemClick);
		listArea.setEnabled(false);
		
		listArea.setVisibility(View.INVISIBLE);
		this.createSubmitArea();
		
		return mainFrame;
	}
	
	/**
	 * Converts dp to pixels, rounding to nearest by adding 0.5 before truncation, e.g. 65 dp at
	 * density 2.75 gives 178.75+0.5 = 179.25, so 179 px.
	 */
	private int getDip2Pix(double dip) {
		return (int)(dip*scale+0.5f);
	}
	
	/**
	 * Does nothing until showSearch has built the panel; re-enables the list that showSearchClick
	 * disabled.
	 */
	private void cancelSearch() {
		if ( this.searchArea==null) return;
		this.searchArea.setVisibility(View.INVISIBLE);
		this.listView.setEnabled(true);
	}
	
	
	/**
	 * Builds the search panel on the first call only; its visibility is left to the callers. Added
	 * to mainFrame after the list panel, so it is drawn over it, in semi-transparent white.
	 */
	private void showSearch() {
		if ( this.searchArea!=null) return;
		
		LinearLayout area = new LinearLayout(this.activity);
		area.setBackgroundColor(Color.parseColor("#FFFFFF"));
		area.getBackground().setAlpha(80);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, this.bottomHeight);
		area.setOrientation(LinearLayout.VERTICAL);
		area.setLayoutParams(lp);
		lp.gravity = Gravity.BOTTOM;
		mainFrame.addView(area);
		this.searchArea = area;
		
		int topBarHeight = getDip2Pix(44);
		RelativeLayout topBar = new RelativeLayout(this.activity);
		topBar.setLayoutParams(new RelativeLayout.LayoutParams(width, topBarHeight));
		topBar.setBackgroundColor(Color.parseColor("#EAEAEA"));
		
		View line = new View(this.activity);
		line.setBackgroundColor(Color.parseColor("#D0D0D0"));
		RelativeLayout.LayoutParams linep = new RelativeLayout.LayoutParams(width, 1);
		linep.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		line.setLayoutParams(linep);
		topBar.addView(line);
		View line2 = new View(this.activity);
		line2.setBackgroundColor(Color.parseColor("#D0D0D0"));
		RelativeLayout.LayoutParams line2p = new RelativeLayout.LayoutParams(width, 1);
		line2p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		line2.setLayoutParams(line2p);
		topBar.addView(line2);
		area.addView(topBar);
		
		EditText search = new EditText(this.activity);
		search.setHint("请输入地址关键字");
		search.setSingleLine(true);
		search.setBackground(UITools.createShape(getDip2Pix(5), "#FFFFFF"));
		
		// Field width is width minus 75 dp, leaving room for the 65 dp cancel button and its 5 dp
		// margin.
		RelativeLayout.LayoutParams searchp = new RelativeLayout.LayoutParams(width-getDip2Pix(75), (topBarHeight-getDip2Pix(10)));
		search.setLayoutParams(searchp);
		searchp.leftMargin = getDip2Pix(5);
		searchp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		searchp.addRule(RelativeLayout.CENTER_VERTICAL);
		search.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		search.setTextColor(Color.parseColor("#A0A0A0"));
		topBar.addView(search);
		
		search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);  
		// Fires for any editor action, since actionId is not checked: hides the keyboard and
		// panel, hands the keyword to doSearch, then clears the field for the next search.
		// Returning false reports the event as not handled.
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				closeKeyboard(v);
				cancelSearch();
				outerAttendActivity.doSearch(v.getText().toString());
				v.setText("");
				return false;
			}
		});
		
		Button topr = new Button(this.activity);
		topr.setBackgroundColor(Color.parseColor("#EAEAEA"));
		RelativeLayout.LayoutParams toprparam = new RelativeLayout.LayoutParams(getDip2Pix(65), topBarHeight-2);
		topr.setLayoutParams(toprparam);
		toprparam.rightMargin = getDip2Pix(5);
		toprparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		toprparam.addRule(RelativeLayout.CENTER_VERTICAL);
		topr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		topr.setTextColor(Color.parseColor("#A0A0A0"));
		topr.setText("取消");
		
		topBar.addView(topr);
		topr.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeKeyboard(v);
				cancelSearch();
			}
		});
	}
	
	/**
	 * Hides the previously shown mark, then records the new position. The row's CheckBox is found
	 * as child 1, the position ListAdapter.getView gives it. A tap on the footer row stores
	 * getCount() as the index but shows no mark, because the footer is a plain View.
	 */
	private final OnItemClickListener listItemClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> p1, View v, int pos, long arg3) {
			if (selectItem!=null) selectItem.setVisibility(View.INVISIBLE);
			selectedIndex = pos;
			if (v instanceof ViewGroup) {
				View cb = ((ViewGroup)v).getChildAt(1);
				selectItem = (CheckBox)cb;
				selectItem.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * -1 means nothing chosen; written by listItemClick and setListData, read by the adapter and
	 * showSubmitClick.
	 */
	private int selectedIndex = -1;
	/**
	 * The CheckBox currently showing the mark, so the next selection can hide it. Because rows are
	 * recycled, the adapter moves or clears this reference as rows are rebound.
	 */
	private CheckBox selectItem = null;
	
	/**
	 * Presents each string of dataArray as one row holding a TextView and a check mark.
	 */
	class ListAdapter extends BaseAdapter {
		private Context context = null;
		
		public ListAdapter(Context context) {
			this.context = context;
		}
		@Override
		public int getCount() {
			return dataArray.size();
		}

		@Override
		public String getItem(int pos) {
			return (String)dataArray.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup viewgroup) {
			RelativeLayout view = null;
			// New rows get the TextView as child 0 and the CheckBox as child 1; listItemClick and
			// the recycled branch below depend on that order. The CheckBox is disabled and
			// pre-checked, so only its visibility ever changes.
			if (convertView==null) {
				view = new RelativeLayout(this.context);
				
				TextView fname = new TextView(this.context);
				RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getDip2Pix(45));
				llp.leftMargin = getDip2Pix(5);
				fname.setLayoutParams(llp);
				fname.setGravity(Gravity.CENTER_VERTICAL);
				fname.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				fname.setText(this.getItem(pos));
				view.addView(fname);
				
				CheckBox ckBox = new CheckBox(this.context);
				ckBox.setButtonDrawable(R.drawable.checkmark);
				llp = new RelativeLayout.LayoutParams(getDip2Pix(30), getDip2Pix(30));
				llp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				llp.addRule(RelativeLayout.CENTER_VERTICAL);
				llp.rightMargin = getDip2Pix(10);
				ckBox.setLayoutParams(llp);
				ckBox.setEnabled(false);
				ckBox.setVisibility(View.INVISIBLE);
				ckBox.setChecked(true);
				view.addView(ckBox);
			} else {
				// A recycled row may have shown the mark for another position: it takes over
				// selectItem when its new position is the selected one, and otherwise drops the
				// reference so a later tap does not hide a row that now shows a different address.
				view = (RelativeLayout)convertView;
				((TextView)view.getChildAt(0)).setText(this.getItem(pos));
				CheckBox ckBox = ((CheckBox)view.getChildAt(1));
				if (selectedIndex==pos) {
					ckBox.setVisibility(View.VISIBLE);
					selectItem = ckBox;
				} else {
					ckBox.setVisibility(View.INVISIBLE);
					if (ckBox==selectItem) selectItem=null;
				}
			}
			return view;
		}
	}
	
	/**
	 * Tapping the icon beside the address field swaps the form for the list panel and lets the
	 * list take taps again.
	 */
	private final View.OnClickListener showAddressClickAction = new OnClickListener() {
		@Override
		public void onClick(View v) {
			listArea.setVisibility(View.VISIBLE);
			submitArea.setVisibility(View.INVISIBLE);
			listView.setEnabled(true);
		}
	};
	
	private EditText editDesc = null;
	private EditText txtAddress = null;
	/**
	 * Builds the search panel if needed, shows it, and disables the list so rows under the panel
	 * do not react.
	 */
	private final View.OnClickListener showSearchClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showSearch();
			searchArea.setVisibility(View.VISIBLE);
			listView.setEnabled(false);
		}
	};
	
	/**
	 * With nothing chosen only a toast appears. The submit form was added to the frame after the
	 * list panel, so making it visible covers the list even though the list panel stays visible.
	 */
	private final View.OnClickListener showSubmitClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (selectedIndex==-1) {
				Toast.makeText(activity, "请选择签到地址", Toast.LENGTH_SHORT).show();
				return;
			} else {
				// The bounds check skips the copy when the stored index is past the data, as after
				// a tap on the footer row, where index equals size.
				if (selectedIndex>-1 && dataArray!=null && dataArray.size()>selectedIndex) {
					txtAddress.setText(dataArray.get(selectedIndex));
				}
			}
			submitArea.setVisibility(View.VISIBLE);
			listView.setEnabled(false);
		}
	};
	
	/**
	 * Back from the list to the form, keeping whatever address the field already holds.
	 */
	private void closeAddressArea() {
		listArea.setVisibility(View.INVISIBLE);
		submitArea.setVisibility(View.VISIBLE);
		listView.setEnabled(false);
	}
	/**
	 * Called once from getView. The panel's own click listener hides the keyboard on taps in blank
	 * space, and being clickable it takes those taps, so they do not reach bgView and close the
	 * overlay.
	 */
	private void createSubmitArea() {
		if (submitArea!=null) return;
		LinearLayout area = new LinearLayout(this.activity);
		area.setBackgroundColor(Color.parseColor("#FFFFFF"));
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, this.bottomHeight);
		area.setOrientation(LinearLayout.VERTICAL);
		area.setLayoutParams(lp);
		lp.gravity = Gravity.BOTTOM;
		mainFrame.addView(area);
		this.submitArea = area;
		area.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) { closeKeyboard(arg0); }
		});
		
		// Same 40 dp bar as the list panel; here it carries the cancel and submit buttons.
		int topBarHeight = getDip2Pix(40);
		RelativeLayout topBar = new RelativeLayout(this.activity);
		topBar.setLayoutParams(new RelativeLayout.LayoutParams(width, topBarHeight));
		topBar.setBackgroundColor(Color.parseColor("#EAEAEA"));
		
		View line = new View(this.activity);
		line.setBackgroundColor(Color.parseColor("#D0D0D0"));
		RelativeLayout.LayoutParams linep = new RelativeLayout.LayoutParams(width, 1);
		linep.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		line.setLayoutParams(linep);
		topBar.addView(line);
		View line2 = new View(this.activity);
		line2.setBackgroundColor(Color.parseColor("#D0D0D0"));
		RelativeLayout.LayoutParams line2p = new RelativeLayout.LayoutParams(width, 1);
		line2p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		line2.setLayoutParams(line2p);
		topBar.addView(line2);
		area.addView(topBar);
		
		int cheight = getDip2Pix(30);
		TextView label = new TextView(this.activity);
		LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(width-getDip2Pix(20), cheight);
		cp.topMargin = getDip2Pix(10);
		cp.leftMargin = getDip2Pix(17);
		label.setGravity(Gravity.CENTER_VERTICAL);
		label.setLayoutParams(cp);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		label.setText("签到地址");
		area.addView(label);
		
		LinearLayout addsr = new LinearLayout(this.activity);
		LinearLayout.LayoutParams addsrc = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addsrc.leftMargin = getDip2Pix(17-2);
		addsr.setLayoutParams(addsrc);
		this.submitArea.addView(addsr);
		
		EditText txt = new EditText(this.activity);
		txt.setHint("请输入或选择地址");
		txt.setBackground(null);
		txt.setHintTextColor(Color.parseColor("#CCCCCC"));
		txt.setSingleLine(true);
		txt.setPadding(getDip2Pix(3), 0, 0, 0);
		// Field width is width minus 60 dp, leaving room for the 34 dp address-list icon beside
		// it.
		LinearLayout.LayoutParams addstc = new LinearLayout.LayoutParams(width-getDip2Pix(60), cheight);
		addstc.topMargin = getDip2Pix(2);
		txt.setGravity(Gravity.BOTTOM);
		txt.setLayoutParams(addstc);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		txt.setTextColor(Color.parseColor("#A0A0A0"));
		addsr.addView(txt);
		// tagged so that taps on the address field keep the keyboard open
		txt.setTag("1000");
		this.txtAddress = txt;
		
		ImageView addsr2 = new ImageView(this.activity);
		int padding = getDip2Pix(6);
		addsr2.setPadding(padding, padding, padding, padding);
		LinearLayout.LayoutParams addsr2c = new LinearLayout.LayoutParams(getDip2Pix(34), getDip2Pix(34));
		addsr2c.topMargin = getDip2Pix(6);
		addsr2.setLayoutParams(addsr2c);
		// The icon opens the list panel through showAddressClickAction.
		addsr2.setImageResource(R.drawable.addrx);
		addsr2.setOnClickListener(this.showAddressClickAction);
		addsr.addView(addsr2);
		
		View addsrLine = new View(this.activity);
		addsrLine.setBackgroundColor(Color.parseColor("#E0E0E0"));
		LinearLayout.LayoutParams addsrLineC = new LinearLayout.LayoutParams(width-getDip2Pix(35), 1);
		addsrLineC.topMargin = 0;
		addsrLineC.leftMargin = getDip2Pix(17);
		addsrLineC.bottomMargin = getDip2Pix(12);
		addsrLine.setLayoutParams(addsrLineC);
		area.addView(addsrLine);
		
		TextView label2 = new TextView(this.activity);
		LinearLayout.LayoutParams cp2 = new LinearLayout.LayoutParams(width-getDip2Pix(20), cheight);
		cp2.topMargin = 0;
		cp2.leftMargin = getDip2Pix(17);
		label2.setGravity(Gravity.CENTER_VERTICAL);
		label2.setLayoutParams(cp2);
		label2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		label2.setText("相关说明");
		area.addView(label2);
		
		int fpadding = getDip2Pix(5);
		EditText desc = new EditText(this.activity);
		desc.setHintTextColor(Color.parseColor("#CCCCCC"));
		desc.setHint("请填写相关说明");
		desc.setPadding(fpadding, fpadding, fpadding, fpadding);
		desc.setGravity(Gravity.TOP);
		desc.setSingleLine(false);
		desc.setTextColor(Color.parseColor("#A0A0A0"));
		desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		desc.setBackground(UITools.createShape(getDip2Pix(5), "#FFFFFF", "#D0D0D0", 2));
		// Fixed 160 dp multi-line box; text starts at the top because of Gravity.TOP.
		LinearLayout.LayoutParams descc = new LinearLayout.LayoutParams(width-getDip2Pix(35), getDip2Pix(160));
		descc.leftMargin = getDip2Pix(17);
		desc.setLayoutParams(descc);
		area.addView(desc);
		this.editDesc = desc;
		
		Button cancel = new Button(this.activity);
		cancel.setBackgroundColor(Color.parseColor("#EAEAEA"));
		RelativeLayout.LayoutParams cancelp = new RelativeLayout.LayoutParams(getDip2Pix(65), topBarHeight-2);
		cancel.setLayoutParams(cancelp);
		cancelp.rightMargin = getDip2Pix(5);
		cancelp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		cancelp.addRule(RelativeLayout.CENTER_VERTICAL);
		cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		cancel.setTextColor(Color.parseColor("#A0A0A0"));
		cancel.setText("取消");
		topBar.addView(cancel);
		// Cancel closes the whole overlay but keeps the typed address and description for the next
		// time it opens.
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeKeyboard(v);
				dismiss();
			}
		});
		
		Button submit = new Button(this.activity);
		submit.setBackgroundColor(Color.parseColor("#EAEAEA"));
		RelativeLayout.LayoutParams submitp = new RelativeLayout.LayoutParams(getDip2Pix(65), topBarHeight-2);
		submit.setLayoutParams(submitp);
		submitp.rightMargin = getDip2Pix(5);
		submitp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		submitp.addRule(RelativeLayout.CENTER_VERTICAL);
		submit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		submit.setTextColor(Color.parseColor("#A0A0A0"));
		submit.setText("提交");
		topBar.addView(submit);
		submit.setOnClickListener(this.submitClick);
	}
	
	private TranslateAnimation upAnimation = null;
	/**
	 * Slides the submit form up from bottomHeight pixels below its place to its place over 400 ms;
	 * the animation is created once and reused. It needs getView first, since submitArea is built
	 * there.
	 */
	public void doUpAnimation() {
		if (this.upAnimation==null) {
			upAnimation = new TranslateAnimation(0, 0, this.bottomHeight, 0);
			upAnimation.setDuration(400);
		}
		this.submitArea.startAnimation(upAnimation);
	}
	
	/**
	 * True from the moment a post starts until doPostAction runs, so repeated taps send only one
	 * request.
	 */
	private boolean isSubmit = false;
	View.OnClickListener submitClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both fields are checked after trimming, address first, so input of only spaces
			// counts as empty and is reported with a toast.
			if (txtAddress.getText().toString().trim().equals("")) {
				Toast.makeText(activity, "请输入或选择地址", Toast.LENGTH_SHORT).show();
				return;
			}
			if (editDesc.getText().toString().trim().equals("")) {
				Toast.makeText(activity, "请填写相关说明", Toast.LENGTH_SHORT).show();
				return;
			}
			// The in-flight check comes after validation, so an empty field still gets its toast
			// while a request is pending.
			if (isSubmit) return;
			
			closeKeyboard(v);
			
			showProgressBar();
			
			isSubmit = true;
			// Sends the trimmed address and description with the host's latitude and longitude,
			// turned into strings by concatenation; the result returns to doPostAction on this
			// object.
			HttpDataPost post = new HttpDataPost(OUTER_ATTEND_POST_URL, AddressList.this, 3);
			post.addParamAndValue("addr", txtAddress.getText().toString().trim());
			post.addParamAndValue("la", outerAttendActivity.getLatitude()+"");
			post.addParamAndValue("lo", outerAttendActivity.getLongitude()+"");
			post.addParamAndValue("txt", editDesc.getText().toString().trim());
			post.startTask();
		}
	};
	
	@Override
	public void doPostAction(int index, int resultCode, String resultStr) {
		isSubmit = false;
		hideProgressBar();
		// The session reply gets its own dialog text, distinct from the general failure message.
		if (resultStr.equals("no-login")) {
			this.showExceptionDialog("登录认证异常，稍后重试");
		} else {
			if (resultCode==0 && resultStr.indexOf("失败")==-1) {
				dismiss();
				this.txtAddress.setText("");
				this.editDesc.setText("");
				Toast.makeText(activity, "成功提交外勤签到", Toast.LENGTH_SHORT).show();
				((OuterAttendActivity)activity).setSign();
			} else {
				this.showExceptionDialog("数据提交失败，请稍后重试");
			}
		}
	}
	
	private ProgressBar progressBar = null;
	/**
	 * Created on first use and added to mainFrame last, so it is centred and drawn above every
	 * panel; later calls only make it visible again.
	 */
	private void showProgressBar() {
		if (this.progressBar==null) {
			LayoutParams lparam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			ProgressBar progress = new ProgressBar(this.activity, null, android.R.attr.progressBarStyleInverse);
			progress.setLayoutParams(lparam);
			lparam.gravity = Gravity.CENTER;
			mainFrame.addView(progress);
			this.progressBar = progress;
		} else {
			this.progressBar.setVisibility(View.VISIBLE);
		}
	}
	private void hideProgressBar() {
		if (this.progressBar!=null) this.progressBar.setVisibility(View.INVISIBLE); 
	}
	
	/**
	 * Hides the soft keyboard for the window holding v; views tagged "1000" skip this.
	 */
	private void closeKeyboard(View v) {
		if ("1000".equals(v.getTag())) return;
		
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	/**
	 * The message is shown as the title, and the dialog cannot be cancelled by back or outside
	 * taps, so the user must press its button, which only closes it.
	 */
	private void showExceptionDialog(String msg) {
		AlertDialog.Builder builer = new Builder(this.activity);
		builer.setCancelable(false);
		builer.setTitle(msg);
		builer.setNegativeButton("确 定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface p1, int p2) {
			}
		});
		builer.create().show();
	}
}
