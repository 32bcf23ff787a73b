/*
 * Shows one local image full screen over the page on a dark background, decoded at roughly screen
 * size. Tapping anywhere calls close, which only hides the view. The same instance can then be
 * shown again by reShow or given a new picture by changeImage. inView tracks whether it is
 * showing; close and isInView are what it supplies to MainWebActivity.OnShowView.
 */
package net.peltevel.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.peltevel.main.MainWebActivity;

/**
 * 全屏图片预览：盖在页面上显示一张本地图片，点击图片或返回键关闭，关闭后可用 reShow 再次显示。
 */
public class ImagePreview extends FrameLayout implements MainWebActivity.OnShowView {
	private ImageView imageView = null;
	private Bitmap bitmap = null;
	private boolean inView = false;
	private int w = 0, h = 0;//屏幕宽度和高度，用于按屏幕大小解码图片

	public ImagePreview(Activity activity, String fileName) {
		super(activity);
		setId(5063);
		w = activity.getResources().getDisplayMetrics().widthPixels;
		h = activity.getResources().getDisplayMetrics().heightPixels;
		setBackgroundColor(Color.parseColor("#101010"));

		imageView = new ImageView(activity);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		addView(imageView);

		// 点击任意处关闭预览
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		changeImage(fileName);
	}

	/**
	 * 再次显示(预览已在界面中)
	 */
	public void reShow() {
		doStartAnimation();
	}

	/**
	 * 显示并放大进入
	 */
	public void doStartAnimation() {
		inView = true;
		setVisibility(View.VISIBLE);
		// Grows from 30% to full size around the view's center over 400 ms.
		ScaleAnimation animation = new ScaleAnimation(0.3f, 1f, 0.3f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(400);
		startAnimation(animation);
	}

	/**
	 * 换一张图片，解码失败时显示空白
	 */
	public void changeImage(String fileName) {
		Bitmap old = bitmap;
		// A null name or an undecodable file leaves bitmap null, so only the background shows.
		bitmap = fileName == null ? null : decodeSampledBitmap(fileName, w, h);
		imageView.setImageBitmap(bitmap);
		// The old bitmap is recycled only after the ImageView holds the new one, so a recycled
		// bitmap is never drawn.
		if (old != null && old != bitmap && !old.isRecycled()) old.recycle();
	}

	/**
	 * 关闭(隐藏)预览
	 */
	@Override
	public void close() {
		inView = false;
		// INVISIBLE keeps the view in its parent for reShow, and clearAnimation stops a zoom that
		// is still running.
		clearAnimation();
		setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean isInView() {
		return inView;
	}

	/**
	 * 按屏幕大小取样解码，避免大图占用过多内存
	 */
	private Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass fills only outWidth and outHeight and decodes no pixels.
		BitmapFactory.decodeFile(path, options);
		int inSampleSize = 1;
		// Without a screen size the image is decoded at full size.
		if (reqWidth > 0 && reqHeight > 0) {
			// Doubles the factor while half the current scaled size still reaches the screen in
			// either direction. Example: a 4000 by 3000 image on a 1080 by 1920 screen goes from 1
			// to 2. It stops there because 1000 and 750 are both below the screen size, so the
			// image decodes at 2000 by 1500.
			while (options.outWidth / (inSampleSize * 2) >= reqWidth || options.outHeight / (inSampleSize * 2) >= reqHeight) {
				inSampleSize *= 2;
			}
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
