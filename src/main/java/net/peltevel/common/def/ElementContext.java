/*
 * Mutable holder passed through building and filling list rows. The activity and icon helpers are
 * fixed at construction, while the container view, row index and size are rewritten by the caller
 * and by each element as it works. ListConfig.builderView resets width, height and content view
 * before every child, so a child may change them freely.
 */
package net.peltevel.common.def;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import net.peltevel.image.UserIconManage;

/**
 * 创建和填充一行列表视图时传递的上下文。
 */
public class ElementContext {
	private final Activity activity;
	private final UserIconManage userIconManage;
	private final UserIconManage.IconContext iconContext;
	/**
	 * Null until a caller sets it; ListConfig.builderView casts it to ViewGroup, so it must be one
	 * there.
	 */
	private View contentView = null;
	/**
	 * Starts at 0; ListConfig.setValue fills whichever row this index points at.
	 */
	private int viewIndex = 0;
	private int width = 0;
	private int height = 0;

	public ElementContext(Activity activity, UserIconManage userIconManage, UserIconManage.IconContext iconContext) {
		this.activity = activity;
		this.userIconManage = userIconManage;
		this.iconContext = iconContext;
	}

	public Context getContext() { return activity; }
	public UserIconManage getUserIconManage() { return userIconManage; }
	public UserIconManage.IconContext getIconContext() { return iconContext; }
	public View getContentView() { return contentView; }
	public void setContentView(View view) { this.contentView = view; }
	public int getViewIndex() { return viewIndex; }
	public void setViewIndex(int index) { this.viewIndex = index; }
	public int getWidth() { return width; }
	public void setWidth(int width) { this.width = width; }
	public int getHeight() { return height; }
	public void setHeight(int height) { this.height = height; }
}
