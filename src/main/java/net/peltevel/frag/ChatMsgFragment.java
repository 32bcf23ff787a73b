/*
 * Fragment that hosts a ChatMessageList view, builds it once and reuses it across view
 * recreations. It forwards pause and resume to the list, refreshing it first when
 * OrgDataManage.hasStatus(2) is true.
 */
package net.peltevel.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.peltevel.chat.ChatMessageList;
import net.peltevel.chat.OrgDataManage;

public class ChatMsgFragment extends Fragment {

	private View rootView = null;
	private ChatMessageList cml = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
 							 Bundle savedInstanceState) {

		FragmentActivity activity = this.getActivity();
		if (rootView == null) {
			cml = new ChatMessageList();
			rootView = cml.getView(activity);
		}

		// A reused view may still be attached to the previous container; it is detached because a
		// view that has a parent cannot be added again.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	public void onPause() {
		super.onPause();
		if (cml != null) {
			cml.doPause();
		}

	}

	public void onResume() {
		super.onResume();
		if (cml != null) {
			if (OrgDataManage.hasStatus(2))
				cml.doRefresh();
			cml.doResume();
		}

	}
}
