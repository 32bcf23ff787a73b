/*
 * Builds or refreshes a round user avatar as a FrameLayout holding three ImageViews: the avatar,
 * an online-status badge and a device badge. getIconViewById picks the avatar from the bundled
 * drawables, from a cached PNG under the external files directory, or from a placeholder while
 * IconDownloadThread is asked to fetch the missing file. IconContext supplies the pixel sizes for
 * the chosen icon size. notifyEnd moves a download result onto the main thread, where the handler
 * passes it to the registered OnDownloadListener.
 */
package net.peltevel.image;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.regex.Pattern;

import net.peltevel.R;
import net.peltevel.common.UITools;

public class UserIconManage 
{
	/**
	 * Read by notifyEnd and by the main-thread handler; while it is null, download results are
	 * dropped.
	 */
	private OnDownloadListener mOnDownloadListener = null;
	
	public interface OnDownloadListener 
	{
		public void finishDownload(int result, String[] ids);
	}
	
	/**
	 * Saturation 0 turns the avatar into greyscale; it is built once and shared by all avatars
	 * drawn with the offline "x" status.
	 */
	private static final ColorMatrixColorFilter filter;
	static 
	{
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0.0F);
		filter = new ColorMatrixColorFilter(matrix);
	}
	
	/**
	 * Indexed from 1 by numeric ids, so id "3" shows IMAGE_ID[2].
	 */
	public static int IMAGE_ID[] = { R.drawable.u1, R.drawable.u2, R.drawable.u3, R.drawable.u4, R.drawable.u5, R.drawable.u6, R.drawable.u7, R.drawable.u8 };
	public static int SYS_IMAGE_ID[] = { R.drawable.msgalert };
	private static String[] emptyArray = { null, null };
	/**
	 * The first character is the type (sex) and the rest is the online status, so "21" gives type
	 * "2" and online "1". Input shorter than two characters returns the shared two-null array, which
	 * callers must not modify.
	 */
	private static String[] splitMixedOnline(String mixed) 
	{
		if (mixed == null || mixed.length() < 2) return emptyArray;
		
		String[] result = new String[2];
		result[0] = mixed.substring(1);
		result[1] = mixed.substring(0, 1);
		return result;
	}
	
	/**
	 * The mixed string becomes the online and type arguments, so "21" draws a type "2" avatar with
	 * online status "1".
	 */
	public FrameLayout getIconViewById(IconContext ctx, FrameLayout image, String id, String mixedOnline)
	{
		String[] array = splitMixedOnline(mixedOnline);
		return this.getIconViewById(ctx, image, id, array[0], array[1]);
	}
	
	/**
	 * Accepts only ASCII-free digit runs, so "12" passes while "-1", "1a" and "" do not.
	 */
	private static boolean isInteger(String inputString){
		if(inputString == null || "".equals(inputString)){
			return false;
		}
	    return Pattern.matches("^\\d+$", inputString);
	}
	
	/**
	 * Computed lazily on the first getIconViewById call because a Context is needed; later calls
	 * reuse it even if they pass a different IconContext.
	 */
	private String rootDir = null;
	public FrameLayout getIconViewById(IconContext ctx, FrameLayout image, String id, String online, String type)
	{
		if (this.rootDir == null) 
		{
			String dir = ctx.context.getExternalFilesDir(null).getAbsolutePath();
			if (!dir.endsWith(File.separator)) {
				dir = dir + File.separator;
			}
			dir += "userIcon/";
			this.rootDir = dir;
		}
		
		// A missing id is treated as "0", the default avatar chosen by type.
		if (id == null || id.length() == 0) 
		{
			id = "0";
		}
		
		int icon = -1;
		// Ids starting with 'd' or 'g' and non-numeric ids keep icon at -1 and go down the
		// cached-file path.
		if (id.charAt(0) != 'd' && id.charAt(0) != 'g' && isInteger(id)) {
			icon = Integer.parseInt(id);
		}
		
		ImageView imageView = null;
		ImageView statusView = null;
		ImageView deviceView = null;
		// A new layout is built only when none is passed in; a passed-in layout must have been
		// built here, because its children are read back by position 0, 1 and 2.
		if (image == null) 
		{
			FrameLayout parent = new FrameLayout(ctx.context);
			imageView = new ImageView(ctx.context);
			imageView.setBackground(UITools.createShape(ctx.radius / 2, "#00FFFFFF"));
			imageView.setLayoutParams(new FrameLayout.LayoutParams(ctx.radius, ctx.radius));
			parent.addView(imageView);

			statusView = new ImageView(ctx.context);
			statusView.setImageResource(R.drawable.pstatus);
			FrameLayout.LayoutParams sparam = new FrameLayout.LayoutParams(ctx.pWidth, ctx.pHeight);
			// With scale 2.0 and a large icon, radius 90, pHeight 36 and pWidth 22 give margins 54
			// and 68, which pin the status badge to the bottom-right corner.
			sparam.topMargin = ctx.radius - ctx.pHeight;
			sparam.leftMargin = ctx.radius - ctx.pWidth;
			statusView.setLayoutParams(sparam);
			parent.addView(statusView);

			deviceView = new ImageView(ctx.context);
			// For pHeight 36 the device badge is 34 pixels square with both margins 90 - 32 = 58,
			// so it overlaps the same corner slightly further in.
			int defaultSize = (int)(ctx.pHeight * 0.96);
			FrameLayout.LayoutParams dparam = new FrameLayout.LayoutParams(defaultSize, defaultSize);
			dparam.topMargin = ctx.radius - (int)(ctx.pHeight * 0.9);
			dparam.leftMargin = ctx.radius - (int)(ctx.pHeight * 0.9);
			deviceView.setLayoutParams(dparam);
			parent.addView(deviceView);
			image = parent;
		} else {
			imageView = (ImageView)image.getChildAt(0);
			statusView = (ImageView)image.getChildAt(1);
			deviceView = (ImageView)image.getChildAt(2);
		}
		
		if (icon > 0) 
		{
			if (icon <= UserIconManage.IMAGE_ID.length) {
				imageView.setImageResource(UserIconManage.IMAGE_ID[icon - 1]);
			} else if (icon == 50) {
				imageView.setImageResource(UserIconManage.SYS_IMAGE_ID[0]);
			}
		} else {
			if ("0".equals(id))
			{
				if ("2".equals(type)) 
				{
					if ("x".equals(online)) {
						imageView.setImageResource(R.drawable.u2x);
					} else {
						imageView.setImageResource(R.drawable.u20);
					}
				} else {
					if ("x".equals(online)) {
						imageView.setImageResource(R.drawable.u1x);
					} else {
						imageView.setImageResource(R.drawable.u10);
					}
				}
			} else {
				// A numeric id of "00", or any other id that did not resolve to a bundled icon, is
				// looked up as rootDir + id + ".png".
				String fileName = this.rootDir + id + ".png";
				File file = new File(fileName);
				// Until the file exists, a placeholder is shown and the id is queued with this
				// manager for download, so it is queued again on every redraw.
				if (!file.exists()) 
				{
					if ("2".equals(type)) 
					{
						imageView.setImageResource(R.drawable.u20);
					} else {
						if (id.charAt(0) == 'g') {
							imageView.setImageResource(R.drawable.ugroup);
						} else {
							imageView.setImageResource(R.drawable.u10);
						}
					}

					IconDownloadThread itd = IconDownloadThread.getInstance(this.rootDir);
					itd.addIcon(id, this);
				} else imageView.setImageURI(Uri.fromFile(file));
			}
		}
		
		// Id "0" already has its own offline drawable, so the grey filter is applied only to other
		// avatars. Clearing it in the other branch matters when a layout is reused.
		if ("x".equals(online) && !"0".equals(id)) 
		{
			imageView.setColorFilter(UserIconManage.filter);
		} else {
			imageView.setColorFilter(null);
		}
		
		// "1" shows the status badge, "6" and "7" swap it for a device badge, and any other value
		// hides both.
		if ("1".equals(online)) 
		{
			statusView.setVisibility(View.VISIBLE);
			deviceView.setVisibility(View.INVISIBLE);
		} else if ("6".equals(online)) 
		{
			statusView.setVisibility(View.INVISIBLE);
			deviceView.setVisibility(View.VISIBLE);
			deviceView.setImageResource(R.drawable.pc);
		} else if ("7".equals(online)) 
		{
			statusView.setVisibility(View.INVISIBLE);
			deviceView.setVisibility(View.VISIBLE);
			deviceView.setImageResource(R.drawable.net);
		} else {
			deviceView.setVisibility(View.INVISIBLE);
			statusView.setVisibility(View.INVISIBLE);
		}
		
		return image;
	}
	
	public void setOnDownloadListener(OnDownloadListener odl) 
	{
		this.mOnDownloadListener = odl;
	}
	
	public IconContext newIconContext(Context context, float scale) 
	{
		return newIconContext(context, scale, IconContext.ICON_TYPE_LARGE);
	}
	
	public IconContext newIconContext(Context context, float scale, int iconType) 
	{
		return new IconContext(context, scale, iconType);
	}
	
	public static class IconContext
	{
		public static int ICON_TYPE_LARGE = 0;
		public static int ICON_TYPE_BIG = 1;
		public static int ICON_TYPE_MEDIUM = 2;
		public static int ICON_TYPE_SMALL = 3;
		
		private int iconType = ICON_TYPE_LARGE;
		private int radius = 0;
		private int pWidth = 0;
		private int pHeight = 0;
		private Context context = null;
		private float scale = 0;
		
		private IconContext(Context context, float scale) 
		{
			this(context, scale, ICON_TYPE_LARGE);
		}

		private IconContext(Context context, float scale, int iconType) 
		{
			this.context = context;
			this.scale = scale;
			this.iconType = iconType;
			if (iconType == ICON_TYPE_LARGE) 
			{
				radius = getDip2Pix(45.0, scale);
			} else if (iconType == ICON_TYPE_BIG) {
				radius = getDip2Pix(40.0, scale);
			} else if (iconType == ICON_TYPE_MEDIUM) {
				radius = getDip2Pix(35.0, scale);
			} else if (iconType == ICON_TYPE_SMALL) {
				radius = getDip2Pix(28.0, scale);
			}
			// The badge sizes follow the radius, so radius 90 gives pWidth 90*14/55 = 22 and
			// pHeight 90*2/5 = 36 with integer division.
			this.pWidth = radius * 14 / 55;
			this.pHeight = radius * 2 / 5;
		}

		public int getRadius() 
		{
			return this.radius;
		}
		
		/**
		 * Adding 0.5 before truncation rounds to the nearest pixel, so 45 dip at scale 2.0 gives
		 * 90.
		 */
		private int getDip2Pix(double dip, float scale)
		{
			return (int) (dip * scale + 0.5); 
		}
	}
	
	/**
	 * Bound to the main looper, so the listener always runs on the UI thread and always receives
	 * result 0.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(Message msg)
		{
			if (UserIconManage.this.mOnDownloadListener != null) 
			{
				UserIconManage.this.mOnDownloadListener.finishDownload(0, (String[])msg.obj);
			}
		}
	};
	
	protected void notifyEnd(int result, String[] ids)
	{
		// Only successful results (0) are posted, and nothing is queued while no listener is set.
		if (this.mOnDownloadListener == null || result != 0) return;
		
		Message message = this.handler.obtainMessage();
		message.obj = ids;
		this.handler.sendMessage(message);
	}
}
