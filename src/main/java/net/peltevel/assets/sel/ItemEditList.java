/*
 * Shows a full-screen overlay that lists the selected items and lets each one be edited in place.
 * setItemsData keeps only beans with a positive num in _dataList. initView builds the view tree
 * once and leaves it hidden. ListAdapter.getView draws one card per bean. A card's edit icon opens
 * a shared ItemEdit, and its finish callback runs alterItemData. That method writes the edits back
 * into the same bean, removes rows whose num becomes 0 and notifies OnItemChangeListener. initView
 * must run before the adapter exists, because it sets scale, w and items, which the adapter and
 * getDip2Pix depend on.
 */
package net.peltevel.assets.sel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.assets.I_AssetsConstant;
import net.peltevel.common.UITools;
import net.peltevel.view.LetterSpacingTextView;

public class ItemEditList implements I_AssetsConstant {
	/**
	 * Passed to ItemEdit both to pick the field labels in items and to set up the editor.
	 */
	private int selectType = -1;
	private View mView = null;
	private ListView listView = null;
	private ListAdapter adapter = null;
	private ViewGroup rootView = null;
	private ArrayList<ItemBean> _dataList = null;
	private Activity activity = null;
	/**
	 * Created by the first editItem call and reused for every later edit.
	 */
	private ItemEdit selectEdit = null;
	/**
	 * Position in _dataList of the row being edited, or -1 when none; editItem sets it and
	 * alterItemData reads and clears it.
	 */
	private int selectedIdx = -1;
	/**
	 * Screen width in pixels, set in initView before the adapter is built; the adapter derives its
	 * column widths from it.
	 */
	private int w = -1;
	private boolean isHasMemoField;
	
	/**
	 * Field labels for selectType; entries before the first one starting with "@" become labelled
	 * rows in each card.
	 */
	private String items[];
    
	/**
	 * Keeps the same bean objects rather than copies, so edits made later in alterItemData change
	 * the caller's beans. Beans with num of 0 or below are skipped: nums 2, 0, -1, 1 give two
	 * rows. itemsData must not be null, since its size is read straight away.
	 */
	public void setItemsData(ArrayList<ItemBean> itemsData) {
        if (_dataList == null) _dataList = new ArrayList<ItemBean>();
        else _dataList.clear();
        for (int j=0;j<itemsData.size();j++) {
        	ItemBean bean = itemsData.get(j);
        	if (bean.num <= 0) continue;
        	_dataList.add(bean);
        }
        try {
	        if (adapter != null) adapter.notifyDataSetChanged();
        } catch (Exception exp) {
        }
    }

	/**
	 * Only the first call builds the view; later calls refresh activity and scale but return the
	 * cached view, ignoring their rootView and selectType.
	 */
	public View initView(Activity activity, ViewGroup rootView, int selectType) {
		this.activity = activity;
		// Set before the early return so getDip2Pix keeps working on repeated calls.
		scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
		
		if (mView != null) return mView;
		this.rootView = rootView;
    	this.selectType = selectType;
    	selectedIdx = -1;
    	items = ItemEdit.getEditItemsByType(selectType);
    	// an item starting with "@" marks the memo field
    	for (int i=0;i<items.length;i++) {
    		String s = items[i];
    		if (s.startsWith("@")) {
    			isHasMemoField = true;
    			break;
    		}
    	}
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        int statusHeight = UITools.getStatusHeight(activity);
        int barHeight = getDip2Pix(44.0f);
        int x = getDip2Pix(10);
        // Top of the white panel: status bar height plus 10dp. With density 2 and a 48 px status
        // bar, x is 20 and y is 68, so the panel is heightPixels minus 68 tall.
        int y = statusHeight+x;
        w = width;
        
        FrameLayout rootFrame = new FrameLayout(activity);
		rootFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Radius 0 with a translucent black fill dims the screen behind the panel.
		GradientDrawable gd = UITools.createShape(0, "#40000000");
		rootFrame.setBackground(gd);
		
		FrameLayout viewFrame = new FrameLayout(activity);
		viewFrame.setBackgroundColor(Color.WHITE);
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width, height-y);
        fl.leftMargin = 0;
        fl.topMargin = y;
        viewFrame.setLayoutParams(fl);
		rootFrame.addView(viewFrame);
		
		FrameLayout titleFrame = new FrameLayout(activity);
		titleFrame.setLayoutParams(new FrameLayout.LayoutParams(width, barHeight));
		viewFrame.addView(titleFrame);
		
		TextView titleText = new TextView(activity);
		titleFrame.setLayoutParams(new FrameLayout.LayoutParams(width, barHeight));
		titleText.setGravity(Gravity.CENTER);
		titleText.setText("已选择列表");
		titleText.getPaint().setFakeBoldText(true);
		titleText.setTextColor(Color.WHITE);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
		titleText.setBackgroundColor(Parameter.titleColor);
		titleFrame.addView(titleText);
		
		// Returning true consumes every touch on the title bar, so it is not handled by views
		// behind the bar or by its parents.
		titleText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent evt) {
				return true;
			}
		});
		
		int offset = getDip2Pix(11.0f);
		// Sits at the left end of the bar and only hides the overlay; the data is left unchanged.
		ImageView closeView = new ImageView(activity);
		closeView.setPadding(getDip2Pix(12), offset, getDip2Pix(14), offset);
		closeView.setLayoutParams(new FrameLayout.LayoutParams(getDip2Pix(48), barHeight));
		closeView.setImageResource(R.drawable.back);
		titleFrame.addView(closeView);    	
		closeView.setOnClickListener(closeViewListener);
		
		listView = new ListView(activity);
    	// An empty drawable as selector means a pressed row shows no highlight.
    	listView.setSelector(new ColorDrawable());
    	adapter = new ListAdapter(activity);
    	listView.setAdapter(adapter);
    	listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
    	
    	FrameLayout.LayoutParams listFl = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
    	// Equal to barHeight, so the list begins just below the title bar.
    	listFl.topMargin = getDip2Pix(44.0f);
    	listView.setLayoutParams(listFl);
    	
    	// Empty 20dp footer that leaves space below the last card, which has no bottom margin of
    	// its own.
    	FrameLayout footerView = new FrameLayout(activity);
    	AbsListView.LayoutParams afl = new AbsListView.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
    	afl.height = getDip2Pix(20);
		footerView.setLayoutParams(afl);
		
    	listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
    	listView.addFooterView(footerView);
    	listView.setFooterDividersEnabled(false);
    	listView.setDivider(null);
    	viewFrame.addView(listView);
    	
		// Starts hidden; show() makes it appear.
		rootFrame.setVisibility(View.GONE);
		mView = rootFrame;
		return rootFrame;
	}
	
	public void show() {
		if (mView == null) return;
		mView.setVisibility(View.VISIBLE);
	}
	public void hide() {
		if (mView == null) return;
		mView.setVisibility(View.GONE);
	}
	/**
	 * Unlike show and hide, this needs initView to have run first, because mView is read without a
	 * null check.
	 */
	public boolean isVisible() {
		return mView.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Runs when the editor finishes. Guards against a stale or unset index, then copies num, both
	 * field values and memo into the edited bean and flags it as changed. Example: setting num to
	 * 0 on row 1 of 3 leaves 2 rows.
	 */
	private void alterItemData(ItemEdit itemEdit) {
		if (selectedIdx == -1 | selectedIdx>=_dataList.size()) return;
		ItemBean itemBean = _dataList.get(selectedIdx);
		// An unchanged edit returns without clearing selectedIdx; the next editItem call
		// overwrites it.
		if (!itemEdit.isChange()) return;
		int num = itemBean.num = itemEdit.num;
		itemBean.fieldValue = itemEdit.fieldValue;
		itemBean.fieldValue1 = itemEdit.fieldValue1;
		itemBean.memo = itemEdit.memo;
		itemBean.isChange = true;
		// Only a count of exactly 0 removes the row; the listener below still receives the removed
		// bean.
		if (num == 0) {
			_dataList.remove(selectedIdx);
		}
		selectedIdx = -1;
		// An empty list hides the whole overlay.
		if (_dataList.size() == 0) mView.setVisibility(View.GONE);
		try {
	        if (adapter != null) adapter.notifyDataSetChanged();
        } catch (Exception exp) {
        }
        if (mOnItemChangeListener != null) mOnItemChangeListener.onItemChange(itemBean);
	}
	private final View.OnClickListener closeViewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mView.setVisibility(View.GONE);
		}
	};
	private final View.OnClickListener editItemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The edit icon's parent is the card frame, whose parent is the row layout; getView
			// tags that row layout with its current position.
			View p = (View)((View)v.getParent()).getParent();
			int idx = (Integer) p.getTag();
			editItem(idx);
		}
	};
	/**
	 * Creates the editor on first use and adds it to rootView, so it sits above this overlay. It
	 * then loads the chosen bean's values into the editor and remembers idx for alterItemData.
	 */
	private void editItem(int idx) {
		if (selectEdit == null) { 
			selectEdit = new ItemEdit();
			selectEdit.initView(activity, selectType);
			rootView.addView(selectEdit.getView());
			selectEdit.setOnFinishEditListener(new ItemEdit.OnFinishEditListener() {
				@Override
				public void finishEdit(ItemEdit itemEdit) {
					alterItemData(itemEdit);
				}
			});
		}
		
		// Category and model are shown in the card but are not passed to the editor.
		ItemBean itemBean = _dataList.get(idx);
		String zclx = itemBean.zclx;
		String zcmc = itemBean.zcmc;
		String zcbh = itemBean.zcbh;
		int num = itemBean.num;
		String wz = itemBean.wz;
		String memo = itemBean.memo;
		
		selectEdit.setZclx(zclx);
		selectEdit.setZcmc(zcmc);
		selectEdit.setZcbh(zcbh);
		selectEdit.setWz(wz);
		selectEdit.setNum(num);
		selectEdit.setFieldValue(itemBean.fieldValue);
		selectEdit.setFieldValue1(itemBean.fieldValue1);
		selectEdit.setMemo(memo);
		
		selectedIdx = idx;
		selectEdit.show();
	}
	
	/**
	 * Builds the card views; the field initialisers call getDip2Pix, so scale must already be set.
	 */
	class ListAdapter extends BaseAdapter {
		private final int leftMargin = getDip2Pix(15.0f);
		private int cellPadding = 0;
		private int lx = 0;
		private int wx = 0;
		private Context context = null;
		
		public ListAdapter(Context context) {
			this.context = context;
			cellPadding = getDip2Pix(12.0f);
			// x of the value column is 74dp plus the left margin, and wx runs from there to the
			// card's right edge. At density 2 with w of 1080: leftMargin is 30, lx is 178 and wx
			// is 1080 minus 178, 30 and 24, which is 848.
			lx = getDip2Pix(74.0f)+leftMargin;
			wx = w-lx-leftMargin-cellPadding;
		}

		@Override
		public int getCount() {
			return _dataList.size();
		}

		@Override
		public ItemBean getItem(int idx) {
			ItemBean itemBean = _dataList.get(idx);
			return itemBean;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int idx, View ch, ViewGroup pa) {
			ItemBean itemBean = getItem(idx);
			LinearLayout itemLayout = null;
			if (ch == null) {
				itemLayout = new LinearLayout(context);
				itemLayout.setBackgroundColor(Color.parseColor("#F0F0F0"));
				
				GradientDrawable gd = UITools.createShape(getDip2Pix(5.0f), "#FFFFFF");
				
				FrameLayout gllf = new FrameLayout(context);
				gllf.setBackground(gd);
				LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				lllp.topMargin = cellPadding;
				lllp.rightMargin = cellPadding;
				lllp.leftMargin = cellPadding;
				gllf.setLayoutParams(lllp);
				itemLayout.addView(gllf);
				
				int off = getDip2Pix(15.0f);
				
				ImageView logoView = new ImageView(context);
				logoView.setImageResource(R.drawable.zc);
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(getDip2Pix(20), getDip2Pix(20));
				flp.leftMargin = leftMargin;
				flp.topMargin = off;
				flp.bottomMargin = off;
				logoView.setLayoutParams(flp);
				gllf.addView(logoView);
				
				TextView nameView = new TextView(context);
				nameView.setId(1001);
				nameView.setMaxLines(1);
				nameView.setTextColor(Color.parseColor("#303030"));
				flp = new FrameLayout.LayoutParams(getDip2Pix(220), getDip2Pix(20));
				flp.leftMargin = leftMargin+getDip2Pix(29.0f);
				flp.topMargin = off-getDip2Pix(1.0f);
				nameView.setLayoutParams(flp);
				nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
				gllf.addView(nameView);
				
				TextView codeView = new TextView(context);
				codeView.setId(1002);
				codeView.setGravity(Gravity.END);
				codeView.setTextColor(Color.parseColor("#909090"));
				flp = new FrameLayout.LayoutParams(getDip2Pix(120), getDip2Pix(20));
				// The number column is 120dp wide and right aligned, ending 25dp before the right
				// side of the screen.
				flp.leftMargin = w-leftMargin-getDip2Pix(145);
				flp.topMargin = off;
				codeView.setLayoutParams(flp);
				codeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
				codeView.getPaint().setFakeBoldText(true);
				gllf.addView(codeView);
				
				View lineView = new View(context);
				flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDip2Pix(0.5f));
				flp.leftMargin = 0;
				// Divider 43dp from the card top, under the name and number line.
				flp.topMargin = off+getDip2Pix(28);
				lineView.setLayoutParams(flp);
				lineView.setBackgroundColor(Color.parseColor("#F0F0F0"));
				gllf.addView(lineView);
				
				TextView nameView1 = new TextView(context);
				nameView1.setMaxLines(1);
				nameView1.setTextColor(Color.parseColor("#909090"));
				flp = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
				flp.leftMargin = leftMargin;
				flp.topMargin = getDip2Pix(55.0f);
				nameView1.setLayoutParams(flp);
				nameView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
				nameView1.setText("资产分类：");
				gllf.addView(nameView1);
				
				LetterSpacingTextView clTextView = new LetterSpacingTextView(context);
				float letterSpacing = 1.5f;
				clTextView.setLetterSpacing(letterSpacing);
				clTextView.setId(1003);
				clTextView.setMaxLines(1);
				clTextView.setTextColor(Color.parseColor("#505050"));
				flp = new FrameLayout.LayoutParams(wx, getDip2Pix(20));
				flp.leftMargin = lx;
				flp.topMargin = getDip2Pix(55.0f);
				clTextView.setLayoutParams(flp);
				clTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
				gllf.addView(clTextView);
				
				nameView1 = new TextView(context);
				nameView1.setMaxLines(1);
				nameView1.setTextColor(Color.parseColor("#909090"));
				flp = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
				flp.leftMargin = leftMargin;
				flp.topMargin = getDip2Pix(83.0f);
				nameView1.setLayoutParams(flp);
				nameView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
				nameView1.setText("资产型号：");
				gllf.addView(nameView1);
				
				LetterSpacingTextView modelTextView = new LetterSpacingTextView(context);
				modelTextView.setLetterSpacing(letterSpacing);
				modelTextView.setId(1004);
				modelTextView.setMaxLines(1);
				modelTextView.setTextColor(Color.parseColor("#505050"));
				flp = new FrameLayout.LayoutParams(wx, getDip2Pix(20));
				flp.leftMargin = lx;
				flp.topMargin = getDip2Pix(83.0f);
				modelTextView.setLayoutParams(flp);
				modelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
				gllf.addView(modelTextView);
				
				nameView1 = new TextView(context);
				nameView1.setMaxLines(1);
				nameView1.setTextColor(Color.parseColor("#909090"));
				flp = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
				flp.leftMargin = leftMargin;
				flp.topMargin = getDip2Pix(111.0f);
				nameView1.setLayoutParams(flp);
				nameView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
				nameView1.setText("存放位置：");
				gllf.addView(nameView1);

				LetterSpacingTextView positionTextView = new LetterSpacingTextView(context);
				positionTextView.setLetterSpacing(letterSpacing);
				positionTextView.setId(1005);
				positionTextView.setMaxLines(1);
				positionTextView.setTextColor(Color.parseColor("#505050"));
				flp = new FrameLayout.LayoutParams(wx, getDip2Pix(20));
				flp.leftMargin = lx;
				flp.topMargin = getDip2Pix(111.0f);
				positionTextView.setLayoutParams(flp);
				positionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
				gllf.addView(positionTextView);

				// Custom rows start 28dp below the storage-location row at 111dp. Two custom
				// fields plus memo give rows at 139dp and 167dp and the memo at 195dp.
				int baseTop = getDip2Pix(111.0f);
				FrameLayout.LayoutParams lastFlp = null;

				// each custom field before the "@" memo entry gets a labelled row; value ids start at 2000
				for (int i=0;i<items.length;i++) {
					String item = items[i];
					if (item.startsWith("@")) break;
					baseTop += getDip2Pix(28);
					TextView item1 = new TextView(context);
					flp = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
					flp.leftMargin = leftMargin;
					flp.topMargin = baseTop;
					item1.setLayoutParams(flp);
					item1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
					item1.setTextColor(Color.parseColor("#909090"));
					item1.setText(item+"：");
					gllf.addView(item1);
					
					LetterSpacingTextView item2 = new LetterSpacingTextView(context);
					// The id follows the label's index in items, which is how the binding code
					// below finds the value view.
					item2.setId(2000+i);
					item2.setLetterSpacing(letterSpacing);
					item2.setMaxLines(1);
					item2.setTextColor(Color.parseColor("#0000B0"));
					lastFlp = new FrameLayout.LayoutParams(wx, getDip2Pix(20));
					lastFlp.leftMargin = lx;
					lastFlp.topMargin = baseTop;
					item2.setLayoutParams(lastFlp);
					item2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
					gllf.addView(item2);
				}

				if (isHasMemoField) {
					baseTop += getDip2Pix(28);
					LetterSpacingTextView item2 = new LetterSpacingTextView(context);
					item2.setLetterSpacing(letterSpacing);
					item2.setId(1006);
					item2.setMaxLines(3);
					item2.setEllipsize(TextUtils.TruncateAt.END);
					item2.setTextColor(Color.parseColor("#0000B0"));
					item2.setLineSpacing(0f, 1.2f);
					// The memo spans almost the full card width, wraps to at most 3 lines and is
					// cut with an ellipsis.
					lastFlp = new FrameLayout.LayoutParams(w-getDip2Pix(55), ViewGroup.LayoutParams.WRAP_CONTENT);
					lastFlp.leftMargin = leftMargin;
					lastFlp.topMargin = baseTop;
					item2.setLayoutParams(lastFlp);
					item2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
					gllf.addView(item2);
				}

				// Only the last dynamic row gets a bottom margin. With no custom fields and no
				// memo, the card ends right at the storage-location row.
				if (lastFlp != null) {
					lastFlp.bottomMargin = getDip2Pix(15.0f);
				}

				int op = getDip2Pix(12.0f);
				ImageView editImage = new ImageView(context);
				editImage.setPadding(op, op, op, op);
				editImage.setImageResource(R.drawable.editx);
				flp = new FrameLayout.LayoutParams(getDip2Pix(44), getDip2Pix(44));
				// Edit icon near the card's right edge, 75dp down; editItemListener relies on it
				// being a direct child of the card frame.
				flp.leftMargin = w-getDip2Pix(75);
				flp.topMargin = getDip2Pix(75.0f);
				editImage.setLayoutParams(flp);
				gllf.addView(editImage);
				editImage.setOnClickListener(editItemListener);
			} else {
				itemLayout = (LinearLayout) ch;
			}
			// Child 0 is the rounded card frame that holds every value view.
			FrameLayout itemLayoutChild1 = (FrameLayout)itemLayout.getChildAt(0);
			// Reset on every bind so a recycled row reports its current position to
			// editItemListener.
			itemLayout.setTag(idx);
			TextView nameView = (TextView)itemLayoutChild1.findViewById(1001);
			if (itemBean.zcmc != null) nameView.setText(itemBean.zcmc);
			else nameView.setText("");
			
			TextView codeView = (TextView)itemLayoutChild1.findViewById(1002);
			String zcbh = itemBean.zcbh;
			// A missing number, or the single-character marker value, is shown as the fixed text
			// set here.
			if (zcbh == null || "无".equals(zcbh)) zcbh = "无编号";
			codeView.setText(zcbh);
			
			TextView clTextView = (TextView)itemLayoutChild1.findViewById(1003);
			if (itemBean.zcfl != null) clTextView.setText(itemBean.zcfl);
			else clTextView.setText("");
			TextView textV = (TextView)itemLayoutChild1.findViewById(1004);
			if (itemBean.zcxh != null) textV.setText(itemBean.zcxh);
			else textV.setText("");
			TextView textA = (TextView)itemLayoutChild1.findViewById(1005);
			if (itemBean.wz != null) textA.setText(itemBean.wz);
			else textA.setText("");

			// Only ids 2000 and 2001 are filled, from fieldValue and fieldValue1. Custom rows from
			// 2002 up keep empty text. The null checks cover cards built with fewer custom fields.
			TextView textB = (TextView)itemLayoutChild1.findViewById(2000);
			if (textB != null) {
				if (itemBean.fieldValue != null) {
					textB.setText(itemBean.fieldValue);
				} else textB.setText("");
			}
			TextView textC = (TextView)itemLayoutChild1.findViewById(2001);
			if (textC != null) {
				if (itemBean.fieldValue1 != null) {
					textC.setText(itemBean.fieldValue1);
				} else textC.setText("");
			}

			// Exists only when isHasMemoField added the memo view.
			textA = (TextView)itemLayoutChild1.findViewById(1006);
			if (textA != null) {
				if (itemBean.memo != null) {
					textA.setText(itemBean.memo);
				} else textA.setText("");
			}

			return itemLayout;
		}
	}
	
	private float scale = 0.0f;
	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel for positive input. At density
	 * 2.75, 44dp gives 121; at density 3, 0.5dp gives 1.5 plus 0.5, which is 2. Before initView,
	 * scale is 0, so every result is 0.
	 */
	public int getDip2Pix(double dips) {
	    double val = dips * scale;
        return (int)(val+0.5);
    }
	private OnItemChangeListener mOnItemChangeListener = null;
	public interface OnItemChangeListener {
		public void onItemChange(ItemBean bean);
	}
	/**
	 * May be null; alterItemData checks it before calling.
	 */
	public void setOnItemChangeListener(OnItemChangeListener l) {
		mOnItemChangeListener = l;
	}
}
