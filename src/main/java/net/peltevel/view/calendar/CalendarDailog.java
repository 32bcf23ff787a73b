/*
 * Shows a CalendarPicker inside a dialog fragment and passes the picked value to an ExecuteAction
 * callback. Callers set the preselected date-time and the default hour:minute before showing.
 * onCreateView builds a fresh picker from those fields each time the view is created. Cancel and
 * confirm both dismiss the dialog, and confirm then hands on the result string.
 */
package net.peltevel.view.calendar;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarDailog extends DialogFragment {
	private String strDateTime=null;//设置默认选择时间
	private String strDefaultTime=null;//设置默认选择时分，如09:00  时分的选择默认只以这个时间为准
	private CalendarPicker picker= null;
	private ExecuteAction executeAction= null;
	/**
	 * Dismisses before running the callback; with no ExecuteAction set, a confirm only closes the
	 * dialog.
	 */
	private CalendarPicker.OnClickListener pickerLis = new CalendarPicker.OnClickListener(){
		@Override
		public void onCancel() {
			dismiss();
		}

		@Override
		public void onConfirm(String result) {
			dismiss();
			if (executeAction != null) {
				executeAction.callback(result);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void setSelectedDateTime(String strDateTime) {
		this.strDateTime=strDateTime;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		try {
			// Removing this instance first lets it be shown again without an already-added error;
			// any exception is only printed, leaving the dialog unshown.
			manager.beginTransaction().remove(this).commit();
			super.show(manager, tag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Input that fails formatTime falls back to 09:00, for example "24:00", or "9:30", whose
	 * length is 4; only null input leaves no default.
	 */
	public void setDefaultTime(String str_Time) {
		this.strDefaultTime = formatTime(str_Time);
		if (this.strDefaultTime==null && str_Time != null) {
			this.strDefaultTime = "09:00";
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Detaches the earlier picker's view from its old parent before a new picker replaces it.
		if (picker!=null) {
			FrameLayout contentView = picker.getView(getActivity());
			ViewGroup vp = (ViewGroup) contentView.getParent();
			if (vp != null) {vp.removeView(contentView);}
		}

		picker = new CalendarPicker(this.strDateTime);

		if (null != this.strDefaultTime) {
			picker.setTime(this.strDefaultTime);
		}

		FrameLayout contentView = picker.getView(getActivity());
		picker.setOnClickListener(pickerLis);
		return contentView;
	}

	private String formatTime(String str) {
		if (str==null) {
			return null;
		}
		// 去掉字符串中的空格、中文、英文、其它符号，保留时间分隔符
		// regEx  正则表达式
		String tstr = str;
		// Deletes every character except digits, ':' and '|', so "at 09:30" becomes "09:30".
		String regEx = "[^\\d|:]*s*";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(tstr);
		tstr = m.replaceAll("");

		//处理含时间分隔符情况 hh:mm
		int value = tstr.length(); //只允许长度为5
		if (value != 5) {
			return null;
		}

		int index = tstr.indexOf(":"); // 查找时间分隔符
		if (index == -1) {
			return null;
		}

		String tis = tstr.substring(0, index); //取时
		String tmis = tstr.substring(index+1); //取分
		int i;
		int mi;
		try {
			i = Integer.parseInt(tis);
			mi = Integer.parseInt(tmis);
		} catch (NumberFormatException e) {
			return null;
		}
		// Only upper bounds matter here, since minus signs were already stripped; "12:75" returns
		// null.
		if (i > 23 || mi > 59) {
			return null;
		}

		return tstr;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


    public void setExecuteAction(ExecuteAction action){
		this.executeAction = action;
	}
	
	public interface ExecuteAction{
		void callback(String dataTime);
	}
}
