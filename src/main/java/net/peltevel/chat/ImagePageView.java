/*
 * Shows a message list's images as a full-screen swipeable pager with zoom-in and zoom-out
 * animations. Page views are recycled: destroyed pages go back to a pool and instantiateItem
 * reuses them. A second list remembers every view made, so init can clear their bitmaps and the
 * handler can find pages still waiting. A page whose message has no local file starts an image
 * download; the callback arrives on a worker thread, saves the new path and posts to a main-looper
 * handler that loads every finished waiting page. A bitmap LRU cache capped at an eighth of the
 * heap is offered to the page views.
 */
package net.peltevel.chat;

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
import android.widget.Toast;

import androidx.collection.LruCache;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;

public class ImagePageView implements FileDownloadThread.Callback {

        /**
         * Heap limit in KB; e.g. a 256 MB heap gives 262144 and a 32768 KB cache.
         */
        private static final int maxMemory=(int)(Runtime.getRuntime().maxMemory()/1024);
        private static final int cacheSize=maxMemory/8;

        private Activity activity=null;
        /**
         * Free views ready for reuse; createdObjects holds every view made since the last init, in
         * use or not.
         */
        private ArrayList<SingleImage> imgCtrls = new ArrayList<SingleImage>();
        private ViewPager viewPager = null;
        private ArrayList<MessageBean> imgDatas = null;
        private int w = 0, h = 0;
        private LruCache<String,Bitmap> mLruCache = new LruCache<String, Bitmap>(cacheSize)
        {
            @Override
            protected int sizeOf(String key, Bitmap value)
            {
                // Counts in KB to match the cacheSize unit, so the cap limits memory rather than
                // the number of entries.
                return value.getByteCount() / 1024;
            }
        };
        private ArrayList<SingleImage> createdObjects = new ArrayList<SingleImage>();
        // 适配器--为ViewPager中动态添加View
        private final PagerAdapter adapter = new PagerAdapter()
        {
                @Override
                public int getCount()
                {
                        if(imgDatas == null) return 0;
                        return imgDatas.size();
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position)
                {
                        SingleImage itemView = null;
                        String imgPath=null;
                        // Reuses a pooled view if there is one; otherwise builds one sized to the
                        // screen.
                        if(imgCtrls.size()>0) {
                                itemView = imgCtrls.get(0);
                                imgCtrls.remove(0);
                                if(!createdObjects.contains(itemView)) createdObjects.add(itemView);
                        } else {
                                itemView = new SingleImage(activity, ImagePageView.this);
                                itemView.setLayoutParams(new FrameLayout.LayoutParams(w,h));
                                itemView.setBackgroundColor(Color.BLACK);
                                createdObjects.add(itemView);
                        }
                        container.addView(itemView);
                        // Records which message the view shows so the handler can match it after a
                        // download.
                        itemView.userIndex=position;

                        MessageBean msg = imgDatas.get(position);
                        MessageBean.FileObject f = msg.fileObject;
                        // No local file yet: queue a download and show the view with a null path
                        // until the handler fills it.
                        if(f == null || f.filePath == null) {
                                newDownload(msg);
                                itemView.isDownloading = true;
                        } else {
                                imgPath=f.filePath;
                                // Stored paths may be bare file names relative to the image
                                // directory; absolute ones are used as they are.
                                if(!imgPath.startsWith(File.separator)) {
                                        imgPath=ImPathManage.getPathOfImage()+imgPath;
                                }
                                itemView.isDownloading = false;
                        }
                        itemView.setImagePath(imgPath);
                        itemView.show();
                        return itemView;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object)
                {
                        SingleImage item = (SingleImage) object;
                        // Returns the view to the pool for the next instantiateItem.
                        imgCtrls.add(item);
                        container.removeView((View) object);
                }

                @Override
                public int getItemPosition(Object object) {
                        // POSITION_NONE makes notifyDataSetChanged rebuild every page, so a new
                        // message list never shows stale views.
                        return PagerAdapter.POSITION_NONE;
                }

                @Override
                public boolean isViewFromObject(View arg0, Object arg1) {
                        // instantiateItem returns the view itself as the page key.
                        return arg0 == arg1;
                }
        };
        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener()
        {
                public void onPageScrollStateChanged(int state)
                {
                }

                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {
                }

                public void onPageSelected(int position)
                {
                }
        };
        public Bitmap getBitmapFromCache(String key){
                return mLruCache.get(key);
        }

        public void cacheBitmap(String url,Bitmap bitmap){
                mLruCache.put(url, bitmap);
        }

        public ImagePageView(Activity actvity) {
                this.activity = actvity;
                viewPager = new ViewPager(this.activity);
                viewPager.setBackgroundColor(Color.parseColor("#101010"));
                // Screen pixels taken once at construction and used for every page view.
                w = activity.getResources().getDisplayMetrics().widthPixels;
                h = activity.getResources().getDisplayMetrics().heightPixels;
                viewPager.setAdapter(adapter);
        }

        public void setImageData(final ArrayList<MessageBean> msg, final int currentPos) {
                int parentW = w;
                int parentH = FrameLayout.LayoutParams.MATCH_PARENT;

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        parentW, parentH);
                viewPager.setLayoutParams(params);

                // Must run before the pool is refilled, since it empties both lists.
                this.init();
                boolean flag=false;
                if(imgDatas == null || imgDatas.size() != msg.size()) flag=true;
                imgDatas = msg;

                // Pre-creates at most four views; a list of 10 images gets 4 pooled views and more
                // are made on demand.
                for(int i=0;i<imgDatas.size() && i<4;i++) {
                        SingleImage itemView = new SingleImage(activity, ImagePageView.this);
                        itemView.setLayoutParams(new FrameLayout.LayoutParams(w,h));
                        itemView.setBackgroundColor(Color.BLACK);
                        imgCtrls.add(itemView);
                        createdObjects.add(itemView);
                }

                // When the count changes, the adapter is told first because ViewPager clamps
                // setCurrentItem to the count it knows; with an equal count the page is set first
                // and then every page is rebuilt.
                if(flag) {
                        adapter.notifyDataSetChanged();
                        viewPager.setCurrentItem(currentPos);
                } else {
                        viewPager.setCurrentItem(currentPos);
                        adapter.notifyDataSetChanged();
                }
                viewPager.setVisibility(View.VISIBLE);
                this.doStartAnimation();
        }

        private void init() {
                // Clears each view's bitmap, then drops both lists so old views are not reused.
                for(int i=0;i<createdObjects.size();i++) {
                        SingleImage img = createdObjects.get(i);
                        img.clearBitMap();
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
         * A missing file object shows an error toast and downloads nothing; a known path needs no
         * download; otherwise the bean is marked DOWNLOAD_IMAGE and queued with this as callback.
         */
        private void newDownload(final MessageBean bean) {
                String imgPath=null;
                MessageBean.FileObject f = bean.fileObject;
                if(f == null) {
                        Toast.makeText(activity,"图片文件显示错误", Toast.LENGTH_LONG).show();
                        return;
                } else if(f.filePath != null) {
                        imgPath = f.filePath;
                        if(!imgPath.startsWith(File.separator)) {
                                imgPath=ImPathManage.getPathOfImage()+imgPath;
                        }
                } else {
                        bean.statusForDownload=FileDownloadThread.DOWNLOAD_IMAGE;
                        FileDownloadThread.getInstance().addDownload(bean, this);
                }
        }

        @Override
        public void doAfterDownload(final int status, final MessageBean msgBean) {
                // Runs on a download thread. Any nonzero status resets the bean to DOWNLOAD_NONE;
                // its path stays null, so the page queues a new download the next time it is
                // instantiated.
                if(status != 0) {
                        msgBean.statusForDownload=FileDownloadThread.DOWNLOAD_NONE;
                        return;
                }
                if(msgBean.statusForDownload==FileDownloadThread.DOWNLOAD_IMAGE) {
                        // Saves the result as "param,filePath" in the message content, e.g.
                        // "p,f1.jpg", and persists it via Database.
                        msgBean.msgContent = msgBean.fileObject.param+","+msgBean.fileObject.filePath;
                        Database.updateFilePackage(msgBean);
                }
                // Views may only be touched on the main thread, so the refresh is posted to the
                // main-looper handler.
                Message msg = handler.obtainMessage();
                msg.what = 101;
                handler.sendMessage(msg);
        }

        protected Handler handler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                        int i=0;
                        String imgPath=null;
                        SingleImage itemView = null;
                        for(;i<createdObjects.size();i++) {
                                itemView = createdObjects.get(i);
                                // Skips views that are not waiting, not yet assigned (-1), or past
                                // the end of the current list.
                                if(!itemView.isDownloading || itemView.userIndex == -1 || itemView.userIndex >= imgDatas.size()) continue;
                                MessageBean msg1 = imgDatas.get(itemView.userIndex);
                                MessageBean.FileObject f = imgDatas.get(itemView.userIndex).fileObject;
                                // One message refreshes every waiting view whose message now has a
                                // path, not only the one just downloaded.
                                if(f == null || f.filePath == null) {
                                        continue;
                                }
                                imgPath=f.filePath;
                                if(!imgPath.startsWith(File.separator)) {
                                        imgPath=ImPathManage.getPathOfImage()+imgPath;
                                }
                                itemView.isDownloading = false;
                                itemView.setImagePath(imgPath);
                                itemView.show();
                        }
                }
        };
        /**
         * False while either animation runs.
         */
        private boolean isEnableTouch=true;
        private int imgWidth=-1, imgHeight=-1;
        private float scaleX=-1, scaleY=-1;
        private float endX=-1, endY=-1;
        private ScaleAnimation startAnimation = null;
        private boolean inView = false;
        /**
         * The close animation shrinks to this size and point; scaleY is copied from scaleX so the
         * zoom stays uniform.
         */
        public void setEndPoint(int imgWidth, int imgHeight, float scaleX, float endX, float endY) {
                this.imgWidth = imgWidth;
                this.imgHeight = imgHeight;
                this.scaleX = scaleX;
                this.scaleY = scaleX;
                this.endX = endX;
                this.endY = endY;
        }
        private void doStartAnimation() {
                inView = true;
                if(startAnimation == null) {
                        // Built once: 0.3 to 1.0 about the centre over 400 ms.
                        startAnimation = new ScaleAnimation(0.3f,1.0f,0.3f,1.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
                        startAnimation.setDuration(400);
                }
                inView = true;
                // Each call replaces the previous listener.
                startAnimation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            isEnableTouch = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                @Override
                public void onAnimationEnd(Animation animation) {
                        isEnableTouch = true;
                }
            });
                viewPager.startAnimation(startAnimation);
        }

        public void doEndAnimation() {
                // With no setEndPoint call, imgWidth and imgHeight are -1, the value of
                // MATCH_PARENT, so the pager fills its parent.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                imgWidth, imgHeight);
                viewPager.setLayoutParams(params);
                ScaleAnimation animation;
                // A scaleX of -1 means no end point, so the pager shrinks to 0.2 about its centre;
                // otherwise it scales to scaleX and scaleY about the absolute point endX, endY.
                if(scaleX == -1) {
                        animation = new ScaleAnimation(1.0f,0.2f,1.0f,0.2f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
                } else {
                        animation = new ScaleAnimation(1.0f,scaleX,1.0f,scaleY,Animation.ABSOLUTE,endX,Animation.ABSOLUTE,endY);
                }
                animation.setDuration(300);
                animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                        isEnableTouch = false;
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                        // Hides the pager and resets the end point, so the next close uses the
                        // centred default unless setEndPoint is called again.
                        viewPager.setVisibility(View.INVISIBLE);
                        isEnableTouch = true;
                        scaleX = -1;
                        scaleY = -1;
                        endX=-1;
                        endY=-1;
                }
            });
                viewPager.startAnimation(animation);
                // Cleared at once rather than when the animation ends, so isInView is false during
                // the 300 ms shrink.
                inView = false;
        }

        public boolean isInView() {
                return inView;
        }
}
