/*
 * Fragment that shows the MainPageV2 view obtained for its activity and starts its message thread
 * only the first time the view is built. On every view creation it pushes the activity's alert
 * count to it and registers it with MainPageActivity; each resume passes MainPageActivity.isAuth
 * to it.
 */
package net.peltevel.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainPageV2;

public class HomeFragment extends Fragment {

	private View rootView = null;
	private MainPageV2 mpv = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
 							 Bundle savedInstanceState) {

		FragmentActivity activity = this.getActivity();
		if (rootView == null) {
			mpv = MainPageV2.getInstance(activity);
			rootView = mpv.getView();
			mpv.startMessageThread();
		}

		// The cached view is detached from any earlier container before being returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		// If the host is not a MainPageActivity, the cast fails and both the alert update and the
		// registration are skipped silently.
		try {
			MainPageActivity mainActivity = (MainPageActivity)activity;
			if (mpv != null) mpv.setAlert(mainActivity.getAlertCount());
			mainActivity.setMainPageV2(mpv);
		} catch (Exception e) {

		}
		return rootView;
	}

	public void onResume() {
		if (mpv != null) mpv.setAuth(MainPageActivity.isAuth);
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
