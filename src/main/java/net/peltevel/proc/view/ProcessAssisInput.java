/*
 * Shows a bottom panel of common approval opinions for a process sign view and fills that view's
 * content when a row is tapped. The constructor starts the HTTP load at once, and addToParent
 * builds the views lazily. doFetchAction waits until those views exist and then hands the parsed
 * rows to a main-thread handler. The handler, the adapter and the delete flow all share dataList:
 * a row's element 0 is the text and an optional element 1 is its id. Deleting goes confirm dialog,
 * then delOpinionAction, then a server post, then doPostAction, which removes the row at tmpIndex.
 */
package net.peltevel.proc.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.peltevel.R;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.http.HttpPostAction;
import net.peltevel.main.ProcessSignView;
import net.peltevel.proc.OpinionManageAction;

public class ProcessAssisInput implements HttpFetchAction, HttpPostAction,ProcessSignView.AssisInput {
	/**
	 * Delete requests are posted here with request tag 3, and the reply arrives in doPostAction.
	 */
	protected static String OPINION_POST_URL = "fetch/mpost.jsp?idx=opn";
    /**
     * Base load URL; the constructor appends "&p=" plus the process id when it is non-null, e.g.
     * "fetch/loaddata.jsp?idx=sd&p=42".
     */
    private String url = "fetch/loaddata.jsp?idx=sd";
	private Activity activity = null;
	private LinearLayout mainFrame = null;
	/**
	 * Real screen pixels, set in addToParent and -1 until then, so the animations and row layout
	 * depend on addToParent having run.
	 */
	private int width = -1, height = -1, bottomHeight = -1;
	private HttpFetch httpFetch = null;
	private ProcessSignView processSignView = null;
	private ListView listView = null;
	private ListAdapter adapter = null;
	private OpinionManageAction opinionManageAction = null;

	private String processId = null;
	/**
	 * Set only at the end of addToParent; doFetchAction polls it before touching the adapter.
	 */
	private boolean isViewDidLoad = false;
	private ViewGroup parentView = null;
	
	private String lineColor = "#E2E2E2";
	
	private ArrayList<String[]> dataList = new ArrayList<String[]>();
	private TranslateAnimation upAnimation = null, downAnimation = null;
	
	/**
	 * Display density, read in the constructor before any getDip2Pix call.
	 */
	private float scale = 0f;
	
	/**
	 * Replaces the list contents only when a parsed list arrives, but always notifies the adapter,
	 * which exists only after addToParent, hence the wait loop in doFetchAction.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper()){
		@Override
        public void handleMessage(Message msg) {
			if (msg.obj != null) {
				if (dataList.size() > 0)
					dataList.clear();
				dataList.addAll((ArrayList<String[]>)msg.obj);
			}
			adapter.notifyDataSetChanged();
		}
	};
	
	public ProcessAssisInput(Activity a, ProcessSignView view, String processId) {
		super();
		this.activity = a;
		this.processSignView = view;
		this.scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
		this.processId = processId;

		String url = this.url;
		if (processId != null)
			url = url + "&p=" + this.processId;

		// The fetch starts at construction, so data can arrive before the panel is ever shown.
		httpFetch = new HttpFetch(url, this, 1);
		httpFetch.setNotUserHandler(true);
		httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		httpFetch.addHeader("version", "1.0");
		httpFetch.startTask();
	}
	
	/**
	 * Only the opinion management panel is re-laid out; this panel keeps the sizes computed in
	 * addToParent.
	 */
	public void doLayout(int orientation) {
		
		if (opinionManageAction != null)
			opinionManageAction.doLayout(orientation);
	}
	
	/**
	 * Hides without animation and, unlike hide, leaves the button panel as it is.
	 */
	private void dismiss() {
		if (mainFrame != null)
			mainFrame.setVisibility(View.INVISIBLE);
	}
	/**
	 * A second call only makes the existing frame visible again; the new parent is stored for a
	 * later OpinionManageAction, but the frame stays in the first parent.
	 */
	public void addToParent(ViewGroup parentView) {
		this.parentView = parentView;
		if (mainFrame != null) {
			this.mainFrame.setVisibility(View.VISIBLE);
			return;
		}
		
		//设置窗口高度等.
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
		// Panel takes 45% of the screen height, e.g. height 1920 gives bottomHeight 864 and a top
		// margin of 1056, so the panel's bottom meets the screen bottom.
		bottomHeight = (int)(0.45 * height);
		
		mainFrame = new LinearLayout(activity);
		mainFrame.setOrientation(LinearLayout.VERTICAL);
		mainFrame.setBackgroundColor(Color.parseColor("#F4F4F4"));
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, bottomHeight);
		lp.topMargin = (height - bottomHeight);
		mainFrame.setLayoutParams(lp);
		parentView.addView(mainFrame);
		
		//设置标题条
		
		int titleHeight = getDip2Pix(40);
		
		RelativeLayout titleLayout = new RelativeLayout(activity);
		RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(width, titleHeight);
		titleLayout.setLayoutParams(titleLp);
		titleLayout.setBackgroundColor(Color.WHITE);

		mainFrame.addView(titleLayout);
		
		TextView titleText = new TextView(activity);
		titleText.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams titleTextLp = new RelativeLayout.LayoutParams(width / 2, LinearLayout.LayoutParams.MATCH_PARENT);
		titleTextLp.leftMargin = getDip2Pix(21);
		titleText.setLayoutParams(titleTextLp);
		titleText.setTextColor(Color.parseColor("#696969"));
		titleText.setText("常用审批意见");
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

		titleLayout.addView(titleText);
		
		//上分隔线
		View topLine = new View(activity);
		topLine.setBackgroundColor(Color.parseColor(lineColor));
		RelativeLayout.LayoutParams topLineLp = new RelativeLayout.LayoutParams(width, 1);
		topLineLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topLine.setLayoutParams(topLineLp);
		titleLayout.addView(topLine);
		
		
		//添加"常用语"按钮.
		ImageView addBtn = new ImageView(activity);
		addBtn.setPadding(getDip2Pix(12), getDip2Pix(12), getDip2Pix(22), getDip2Pix(12));
		addBtn.setImageResource(R.drawable.add);
		RelativeLayout.LayoutParams addBtnLp = new RelativeLayout.LayoutParams(getDip2Pix(50), getDip2Pix(40));
		// The add icon ends 50dp from the right edge; the 60dp back icon, added later, sits at the
		// edge and overlaps it by 10dp.
		addBtnLp.rightMargin = getDip2Pix(50);
		addBtnLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addBtn.setLayoutParams(addBtnLp);
		titleLayout.addView(addBtn);
		
		// The listener is on the whole title bar, so a tap anywhere on it except the back icon,
		// which has its own listener, opens opinion management.
		titleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOpinionManage();
			}
		});
		
		//添加对隐藏区域的"关闭"按钮.
		ImageView backBtn = new ImageView(activity);
		backBtn.setPadding(getDip2Pix(22), getDip2Pix(12), getDip2Pix(22), getDip2Pix(12));
		backBtn.setImageResource(R.drawable.dic_back);
		RelativeLayout.LayoutParams backBtnLp = new RelativeLayout.LayoutParams(getDip2Pix(60), getDip2Pix(40));
		backBtnLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		backBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
		backBtn.setLayoutParams(backBtnLp);
		titleLayout.addView(backBtn);
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doDownAnimation();
			}
		});
		
		//下分隔线
		View bottomLine = new View(activity);
		bottomLine.setBackgroundColor(Color.parseColor(lineColor));
		RelativeLayout.LayoutParams bottomLineLp = new RelativeLayout.LayoutParams(width, 1);
		bottomLineLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomLine.setLayoutParams(bottomLineLp);
		titleLayout.addView(bottomLine);
		
		listView = new ListView(activity);
		FrameLayout.LayoutParams listLp = new FrameLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
		listView.setLayoutParams(listLp);
		mainFrame.addView(listView);
		listView.setVerticalScrollBarEnabled(false);
		listView.setHeaderDividersEnabled(false);
		// An empty drawable as selector removes the pressed-row highlight.
		listView.setSelector(new ColorDrawable());
		adapter = new ListAdapter(activity);
		listView.setAdapter(adapter);
		
		// Set last so the fetch side proceeds only once the adapter is attached.
		this.isViewDidLoad = true;
	}
	
	/**
	 * One management panel is created and reused, keeping the parent known at first use; the
	 * process id is reapplied on each open.
	 */
	private void showOpinionManage() {
		if (opinionManageAction == null)
			opinionManageAction = new OpinionManageAction(activity, parentView, this);
		opinionManageAction.setProcessId(processId);
		opinionManageAction.doUpAnimation();
	}
	/**
	 * Slides the frame up from bottomHeight below to its place over 300ms; it needs addToParent
	 * first for mainFrame and bottomHeight, and it hides the button panel before the slide.
	 */
	public void doUpAnimation() {
		if (upAnimation == null) {
			upAnimation = new TranslateAnimation(0, 0, bottomHeight, 0);
			upAnimation.setDuration(300);
		}
		processSignView.showButtonPanel(false);
		mainFrame.startAnimation(upAnimation);
	}
	/**
	 * The frame stays visible while sliding down and is hidden only in onAnimationEnd, which also
	 * restores the button panel.
	 */
	private void doDownAnimation() {
		if (downAnimation == null) {
			downAnimation = new TranslateAnimation(0, 0, 0, bottomHeight);
			downAnimation.setDuration(300);
			downAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mainFrame.setVisibility(View.INVISIBLE);
					processSignView.showButtonPanel(true);
				}
			});
		}
		mainFrame.startAnimation(downAnimation);
	}

	
	/**
	 * Rounds to the nearest pixel, e.g. 40dp at density 2.75 gives 110.5, which truncates to 110.
	 */
	private int getDip2Pix(double dipValue) {
        return (int)(dipValue * scale + 0.5);
    }
	
	@Override
	public void doFetchAction(int requestId, int resultCode, String result) {
		if (resultCode != 0) {			
			return;
		}
		
		ArrayList<String[]> tmp = null;
		try {
			// The list is cleared and refilled on the UI thread only after parsing succeeds, so a
			// parse failure keeps the previous entries. The adapter reads this same list instance.
			tmp = XmlParser.readXmlData(result);
		} catch (Exception e) {
			Log.e("test1", String.valueOf(e.getMessage()));
		}
		//等待布局完成
		while (isViewDidLoad == false) {
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				
			}
		}
		Message msg = handler.obtainMessage();
		msg.obj = tmp;
        handler.sendMessage(msg);
	}

	/**
	 * Reads dataList directly, so every change to the list must be followed by
	 * notifyDataSetChanged.
	 */
	private class ListAdapter extends BaseAdapter {
		private Context context = null;

		public ListAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return dataList.size();
		}

		public String[] getItem(int i) {
			return dataList.get(i);
		}

		public long getItemId(int i) {
			return i;
		}


		/**
		 * Recycled rows are found again through ids 3000 and 3001, so those ids must stay unique
		 * within a row.
		 */
		public View getView(int i, View view, ViewGroup viewgroup) {
			String[] data = getItem(i);
			FrameLayout layout = null;
			if (view == null) {
				// 0.6dp rounds to 1px at density 2 (1.2 + 0.5 = 1.7) and to 2px at density 3.
				int lineHeight = getDip2Pix(0.6);
				layout = new FrameLayout(context);
				layout.setLayoutParams(new LinearLayout.LayoutParams(width, getDip2Pix(50)));

				TextView infoText = new TextView(context);
				infoText.setId(3000);
				// The text width leaves 21dp on each side, with the left side set by leftMargin.
				FrameLayout.LayoutParams infoTextLp = new FrameLayout.LayoutParams(width - getDip2Pix(42) - lineHeight, getDip2Pix(50));
				infoTextLp.leftMargin = getDip2Pix(21);
				infoTextLp.topMargin = lineHeight;
				infoText.setLayoutParams(infoTextLp);
				infoText.setEllipsize(TextUtils.TruncateAt.END);
				infoText.setLines(2);
				infoText.setGravity(Gravity.CENTER_VERTICAL);
				infoText.setTextColor(Color.parseColor("#696969"));
				infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				layout.addView(infoText);
				
				infoText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sends the tapped row's text to the sign view as its content.
						String value = ((TextView)v).getText().toString();
						processSignView.setContent(value);
					}
				});

				//删除的图标
				int imageHeight = getDip2Pix(20);
				int imagePadding = getDip2Pix(6);
				ImageView delImageView = new ImageView(context);
				delImageView.setVisibility(View.INVISIBLE);
				delImageView.setId(3001);
				delImageView.setImageResource(R.drawable.sdel);
				delImageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
				delImageView.setBackground(UITools.createShape(imageHeight / 2, "#FAFAFA", "#E0E0E0", 1));
				
				FrameLayout.LayoutParams imageViewLp = new FrameLayout.LayoutParams(imageHeight, imageHeight);
				// Puts the icon near the right edge, e.g. a 60px icon on a 1080px screen gives
				// 1080 - 60 - 20 = 1000.
				imageViewLp.leftMargin = width - imageHeight - imageHeight / 3;
				imageViewLp.topMargin = imageHeight / 4;
				delImageView.setLayoutParams(imageViewLp);
				layout.addView(delImageView);
				delImageView.setOnClickListener(delOpinionListener);
			} else {
				layout = (FrameLayout)view;
			}
			TextView v = (TextView)layout.findViewById(3000);
			v.setText(data[0]);

			ImageView delImageView = (ImageView)layout.findViewById(3001);
			// Only rows carrying an id get a delete icon; the position tag is rewritten on every
			// bind because row views are recycled.
			if (data.length > 1) {
				delImageView.setVisibility(View.VISIBLE);
				delImageView.setTag(Integer.valueOf(i));
			} else {
				delImageView.setVisibility(View.INVISIBLE);
			}
			
			return layout;
		}
	}
	
	private int tmpIndex = -1;
	private boolean isInDelAction = false;
	private View.OnClickListener delOpinionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Kept for the dialog callback. tmpIndex is set only when a delete request starts.
			final int index = (Integer)v.getTag();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(false);
			builder.setTitle("确认删除该数据吗？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					delOpinionAction(index);
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
		}
	};

	/**
	 * Returns when a delete is already in flight, when the position is past the list end because
	 * the list changed after the dialog opened, or when the row has no id.
	 */
	private void delOpinionAction(int index) {
		if (isInDelAction)
			return;
		if (index >= dataList.size())
			return;
		
		String[] data = dataList.get(index);
		if (data.length <= 1)
			return;

		String opinionId = data[1];
		isInDelAction = true;
		tmpIndex = index;

		HttpDataPost httpDataPost = new HttpDataPost(OPINION_POST_URL, this, 3);
        // Turns the first encoded brace of each kind back into a literal, e.g. "%7BABC%7D" becomes
        // "{ABC}".
        httpDataPost.addParamAndValue("guid", opinionId.replaceFirst("\\%7B", "{").replaceFirst("\\%7D", "}"));
        httpDataPost.startTask();
	}
	
	@Override
	public void doPostAction(int tag, int flag, String value) {
		isInDelAction = false;
		if (value.indexOf("no-login") != -1) {
			return;
		} else if (flag == 0 && !"ERROR".equals(value)) {
			// Removal goes by stored position, so it removes whatever row sits at tmpIndex when
			// the reply arrives.
			if (tmpIndex != -1) {
				if (tmpIndex < dataList.size()) {
					try {
						dataList.remove(tmpIndex);
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						
					}
				}
			}
		} else {
			showExceptionDialog("数据提交失败，请稍后重试");
		}
		tmpIndex = -1;
	}
	
	/**
	 * A finishing activity can no longer host a dialog, so an application-context toast is used
	 * instead.
	 */
	private void showExceptionDialog(String msg) {
		if (activity.isFinishing()) {
			Toast.makeText(activity.getApplicationContext(), "\n" + msg + "\n", Toast.LENGTH_LONG).show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(false);
			builder.setTitle(msg);
			builder.setNegativeButton("确 定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.create().show();
		}
	}		

	@Override
	public void hide() {
		this.mainFrame.setVisibility(View.INVISIBLE);
		processSignView.showButtonPanel(true);
	}

	/**
	 * Appends at the end; before addToParent the adapter is null and the caught exception leaves
	 * the row in the list, though a later load result clears the list and drops it.
	 */
	public void addOpinion(String[] opinion) {
		dataList.add(opinion);
		try {
			adapter.notifyDataSetChanged();
		} catch (Exception e) {

		}
	}
}
