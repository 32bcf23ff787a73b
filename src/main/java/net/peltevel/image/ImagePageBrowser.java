/*
 * Shows a list of image paths as full-screen pages in a ViewPager, reusing a small pool of page
 * views instead of building one per image. A page whose file is not yet on disk queues a download,
 * and each successful download posts a message to a main-thread handler that rescans every page
 * handed out and shows any file that has since appeared. Pages share decoded bitmaps through an
 * LRU cache sized in kilobytes. setImageData must follow construction; it loads the list and plays
 * a scale-in animation, and doEndAnimation shrinks the pager toward an end point from setEndPoint
 * or an EndPointSource, then hides it.
 */
package net.peltevel.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import androidx.collection.LruCache;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;

//图片页面浏览器
public class ImagePageBrowser implements A_ImageDownload.CallbackListener {
    /**
     * Maximum heap in kilobytes, so the cache limit and sizeOf use the same unit; a 256 MB heap
     * gives 262144 KB and a cacheSize of 32768 KB.
     */
    private static final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024L);
    private static final int cacheSize = maxMemory / 8;

    private Activity activity = null;
    /**
     * Pool of page views free for reuse: instantiateItem takes from the front and destroyItem puts
     * pages back.
     */
    private ArrayList<SinglePageImage> imgCtrls = new ArrayList<>();
    private ViewPager viewPager = null;

    /**
     * Relative paths; each is appended to imageDownload.getPathOfImage() to get the file on disk.
     */
    private ArrayList<String> imgDatas = null;
    private A_ImageDownload imageDownload = null;
    private int w = 0, h = 0;//屏幕有效宽度和高度

    /**
     * sizeOf makes the limit count bitmap memory rather than entries; a 1080x1920 ARGB_8888 bitmap
     * is 8294400 bytes, counted as 8100.
     */
    private final LruCache<String, Bitmap> mLruCache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount() / 1024;
        }
    };

    public Bitmap getBitmapFromCache(String key) {
        return mLruCache.get(key);
    }

    public void cacheBitmap(String key, Bitmap bitmap) {
        mLruCache.put(key, bitmap);
    }

    //创建的对象
    private ArrayList<SinglePageImage> createdObjects = new ArrayList<>();

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            // Zero pages until setImageData supplies a list.
            if (imgDatas == null) return 0;
            return imgDatas.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            SinglePageImage ctrl;

            // Takes a pooled page, or else builds one sized to the screen and records it in
            // createdObjects so the handler can find it later.
            if (imgCtrls.size() > 0) {
                ctrl = imgCtrls.get(0);
                imgCtrls.remove(0);
            } else {
                ctrl = new SinglePageImage(activity, ImagePageBrowser.this);
                ctrl.setLayoutParams(new FrameLayout.LayoutParams(w, h));
                ctrl.setBackgroundColor(Color.BLACK);
                createdObjects.add(ctrl);
            }
            container.addView(ctrl);
            // userIndex links the page to its list position; the handler uses it to look the path
            // up again.
            ctrl.userIndex = position;

            //设置要显示的图片
            String imgPath = imgDatas.get(position);
            String imgFullPath = imageDownload.getPathOfImage() + imgPath;
            File fileImage = new File(imgFullPath);
            // A file already present is shown at once; otherwise a download is queued and
            // isDownloading makes show() return early until the handler refreshes this page.
            if (fileImage.exists()) {
                ctrl.isDownloading = false;
            } else {
                imageDownload.addDownload(imgPath, 1);
                ctrl.isDownloading = true;
            }
            ctrl.setImagePath(imgFullPath);
            ctrl.show();

            return ctrl;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            SinglePageImage ctrl = (SinglePageImage) object;
            // The destroyed page goes back to the pool; the contains check keeps createdObjects
            // free of duplicates.
            imgCtrls.add(ctrl);
            if (!createdObjects.contains(ctrl)) {
                createdObjects.add(ctrl);
            }
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged,
            // so a new list loads its own paths.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    };
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }
    };
    /**
     * Bound to the main looper, so whatever thread calls notifyFinishDownload, page views are
     * updated on the UI thread; the message's what value is not read.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            //循环查看是否有未刷新的图片
            for (int i = 0; i < createdObjects.size(); i++) {
                SinglePageImage ctrl = createdObjects.get(i);
                // Skips pages not yet given a position (-1) and positions beyond the current list.
                if (ctrl.isDownloading && ctrl.userIndex != -1 && ctrl.userIndex < imgDatas.size()) {
                    String imgPath = imgDatas.get(ctrl.userIndex);
                    String imgFullPath = imageDownload.getPathOfImage() + imgPath;

                    File fileImage = new File(imgFullPath);
                    if (fileImage.exists()) {
                        ctrl.isDownloading = false;
                        ctrl.setImagePath(imgFullPath);
                        ctrl.show();
                    }
                }
            }
        }
    };

    /**
     * Registers this browser as the download callback and reads the screen size that every page is
     * laid out with.
     */
    public ImagePageBrowser(Activity ctx, A_ImageDownload download) {
        activity = ctx;

        this.imageDownload = download;
        this.imageDownload.setCallbackListener(this);

        viewPager = new ViewPager(ctx);
        viewPager.setBackgroundColor(Color.parseColor("#101010"));

        w = activity.getResources().getDisplayMetrics().widthPixels;
        h = activity.getResources().getDisplayMetrics().heightPixels;

        viewPager.setAdapter(adapter);
    }

    //设置图片
    public void setImageData(ArrayList<String> datas, int position) {
        // The pager spans the screen width and its parent's height.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.MATCH_PARENT);
        viewPager.setLayoutParams(params);

        // init clears the old pages' images and empties both lists before new pages are built.
        init();

        // isSameList is true only when a previous list exists with the same size; contents are not
        // compared. A changed size notifies first so the pager knows the new count before the
        // position is set.
        boolean isSameList = (imgDatas == null || imgDatas.size() != datas.size()) ? false : true;
        imgDatas = datas;

        //最多初始化4个控件，这些控件进行重复利用
        for (int i = 0; i < datas.size() && i < 4; i++) {
            SinglePageImage ctrl = new SinglePageImage(activity, ImagePageBrowser.this);
            ctrl.setLayoutParams(new FrameLayout.LayoutParams(w, h));
            ctrl.setBackgroundColor(Color.BLACK);
            imgCtrls.add(ctrl);
            createdObjects.add(ctrl);
        }

        if (!isSameList) {
            adapter.notifyDataSetChanged();
            viewPager.setCurrentItem(position);
        } else {
            viewPager.setCurrentItem(position);
            adapter.notifyDataSetChanged();
        }

        viewPager.setVisibility(View.VISIBLE);
        doStartAnimation();
    }

    private void init() {
        for (int i = 0; i < createdObjects.size(); i++) {
            SinglePageImage ctrl = createdObjects.get(i);
            ctrl.clearBitMap();
        }

        createdObjects.clear();
        imgCtrls.clear();
    }

    public void release() {
        // Only release() recycles bitmaps. One evicted by size may still be on a page.
        for (Bitmap b : mLruCache.snapshot().values()) b.recycle();
        mLruCache.evictAll();
    }

    public ViewPager getView() {
        return viewPager;
    }

    /**
     * A failed download is ignored; a successful one wakes the handler to rescan pages.
     */
    @Override
    public void notifyFinishDownload(boolean result) {
        if (!result) return;
        Message msg = handler.obtainMessage();
        msg.what = 101;
        handler.sendMessage(msg);
    }

    /**
     * -1 marks the end-animation parameters as unset.
     */
    private int imgWidth = -1, imgHeight = -1;
    private float scaleX = -1, scaleY = -1, endX = -1, endY = -1;

    /**
     * scx is used for both axes, so the closing shrink keeps the aspect ratio.
     */
    public void setEndPoint(int imgW, int imgH, float scx, float endx, float endy) {
        imgWidth = imgW;
        imgHeight = imgH;
        scaleX = scx;
        scaleY = scx;
        endX = endx;
        endY = endy;
    }

    /**
     * The start animation is built once and reused: it grows from 0.3 to full size about the
     * centre in 400 ms.
     */
    private void doStartAnimation() {
        inView = true;
        if (startAnimation == null) {
            startAnimation = new ScaleAnimation(0.3f, 1f, 0.3f, 1f, Animation.RELATIVE_TO_SELF, (float) 0.5, Animation.RELATIVE_TO_SELF, (float) 0.5);
            startAnimation.setDuration(400);
        }
        inView = true;
        startAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isEnableTouch = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isEnableTouch = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        viewPager.startAnimation(startAnimation);
    }

    public void doEndAnimation() {
        // Without setEndPoint both sizes stay -1, which equals LayoutParams.MATCH_PARENT.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) imgWidth, (int) imgHeight);
        viewPager.setLayoutParams(params);

        //重新设置结束位置
        if (mEndPointSource != null) {
            // An EndPointSource overrides the end x and y for the page now showing; a null result
            // keeps the values from setEndPoint.
            int[] xy = mEndPointSource.getEndXy(viewPager.getCurrentItem());
            if (xy != null) {
                endX = xy[0];
                endY = xy[1];
            }
        }

        ScaleAnimation myAnimation_Scale;
        // With no scale set the pager shrinks to 0.2 about its centre; otherwise to scaleX about
        // the absolute pixel point endX, endY.
        if (scaleX == -1)
            myAnimation_Scale = new ScaleAnimation(1.0f, 0.2f, 1.0f, 0.2f, Animation.RELATIVE_TO_SELF, (float) 0.5, Animation.RELATIVE_TO_SELF, (float) 0.5);
        else
            myAnimation_Scale = new ScaleAnimation(1.0f, scaleX, 1.0f, scaleY, Animation.ABSOLUTE, endX, Animation.ABSOLUTE, endY);
        myAnimation_Scale.setDuration(300);
        myAnimation_Scale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isEnableTouch = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the pager and resets the end parameters, so the next close uses the
                // default shrink unless setEndPoint is called again.
                viewPager.setVisibility(View.INVISIBLE);
                isEnableTouch = true;
                scaleX = -1;
                scaleY = -1;
                endX = -1;
                endY = -1;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        viewPager.startAnimation(myAnimation_Scale);
        // inView turns false as the closing animation starts, not when it ends.
        inView = false;
    }

    private boolean isEnableTouch = true;
    private ScaleAnimation startAnimation = null;
    private boolean inView = false;

    /**
     * True from setImageData until doEndAnimation is called.
     */
    public boolean isInView() {
        return inView;
    }

    /**
     * Lets the caller supply, per page position, the x and y the closing animation shrinks toward.
     */
    public interface EndPointSource {
        //获得结束动画时的x,y坐标
        int[] getEndXy(int position);
    }

    private EndPointSource mEndPointSource = null;

    public void setEndPointSource(EndPointSource endPoint) {
        mEndPointSource = endPoint;
    }
}
