package net.peltevel.main;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

/**
 * 主页面首页标签的内容。
 */
public class MainPageV2 {
	private static MainPageV2 instance = null;
	private FragmentActivity activity = null;
	private View view = null;

	public static MainPageV2 getInstance() {
		return instance;
	}

	public static MainPageV2 getInstance(FragmentActivity activity) {
		if (instance == null) instance = new MainPageV2();
		instance.activity = activity;
		return instance;
	}

	public View getView() {
		if (view == null) view = new FrameLayout(activity);
		return view;
	}

	public Context getContext() {
		return activity;
	}

	public void setDigitAlert(String alert) {
	}

	public void setAlert(String alert) {
	}

	public void setAuth(boolean auth) {
	}

	public void toAttend(int type, Activity activity) {
	}

	public void setReceiveMessage(boolean receive) {
	}

	public void startMessageThread() {
	}

	public void toast(String text) {
	}

	public void toastOnTop(String text) {
	}
}
