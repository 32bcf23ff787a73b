/*
 * Scroll view that passes each scroll position change to one optional listener after the base
 * class has handled it. The listener gets the new and the previous horizontal and vertical
 * offsets, and setting null stops the forwarding.
 */
package net.peltevel.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ExtScrollView extends ScrollView {

	public ExtScrollView(Context context) {
		super(context);
	}

	public ExtScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	private ScrollViewListener scrollViewListener = null;

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	public interface ScrollViewListener {
		void onScrollChanged(int x, int y, int oldx, int oldy);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt){
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(l, t, oldl, oldt);
		}
	}

}
