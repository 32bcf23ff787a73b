/*
 * Fragment that builds a MyPageView once and reuses it across view recreations. On each resume it
 * refreshes the view and, when a QRExecutor instance exists, has it run its action against the
 * host activity.
 */
package net.peltevel.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.peltevel.my.MyPageView;
import net.peltevel.qrcode.QRExecutor;

public class MyPageFragment extends Fragment {
	
	private View rootView = null;
	private MyPageView myPageView = null;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
						 Bundle savedInstanceState) {


		FragmentActivity activity = this.getActivity();
		if (rootView == null) {
			myPageView = new MyPageView();
			rootView = myPageView.getView(activity);
		}
		
		// Detached from any earlier parent so the cached view can be returned to a new container.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (myPageView != null) {
			myPageView.doResume();
		}
		if (QRExecutor.instance != null) {
			FragmentActivity activity = this.getActivity();
			QRExecutor.instance.executeAction(activity);
		}
	}

}
