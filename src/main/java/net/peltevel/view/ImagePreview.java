package net.peltevel.view;

import android.app.Activity;
import android.widget.FrameLayout;

import net.peltevel.main.MainWebActivity;

/**
 * 全屏图片预览。
 */
public class ImagePreview extends FrameLayout implements MainWebActivity.OnShowView {
	public ImagePreview(Activity activity, String fileName) {
		super(activity);
		setId(5063);
	}

	public void reShow() {
	}

	public void doStartAnimation() {
	}

	public void changeImage(String fileName) {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean isInView() {
		return false;
	}
}
