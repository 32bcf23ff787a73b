/*
 * Displays one image as a page of the browser and handles panning, pinch zoom and tap-to-close on
 * it. show() loads the file set by setImagePath through the browser's shared cache, rotating it
 * for EXIF orientations of 90, 180 or 270 and decoding it sub-sampled toward the screen size, then
 * scales it down to fit and centres it with an image matrix. A single finger pans, two fingers
 * zoom about their midpoint, and a touch that never moves more than 10 px calls the browser's
 * closing animation. While isDownloading is set, show() does nothing.
 */
package net.peltevel.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;

import net.peltevel.activity.PictureSelectActivity;

//图片页面简单组合单元
public class SinglePageImage extends RelativeLayout {
    //These matrices will be used to move and zoom image
    private Matrix matrix = new Matrix();
    /**
     * Snapshot of matrix at the start of a gesture; each move rebuilds from it, so offsets do not
     * pile up.
     */
    private Matrix savedMatrix = new Matrix();

    // We can be in one of these states
    private static final int NONE = 0;
    /**
     * DRAG means the finger is down but has not moved 10 px; MOVE means it has. On ACTION_UP only
     * DRAG counts as a tap.
     */
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final int MOVE = 3;//移动过程

    private int mode = NONE;

    // Remember some things for zooming
    private PointF start = new PointF();
    private PointF mid = new PointF();
    /**
     * Finger spacing when the second finger went down; the zoom scale is measured against it.
     */
    private float oldDist = 1f;

    private ImageView imageView = null;

    //所属的图片浏览器
    private ImagePageBrowser imageBrowser = null;

    private int w = 0, h = 0;//屏幕的有效宽度和有效高度，用于计算图片的缩放

    private Resources res = null;

    /**
     * -1 until the adapter assigns a position.
     */
    protected int userIndex = -1;

    private Bitmap bitmap = null;

    /**
     * Set by the browser while the file is being downloaded; blocks show().
     */
    protected boolean isDownloading = false;

    private String imagePath = null;

    public SinglePageImage(Context context, ImagePageBrowser browser) {
        super(context);

        res = context.getResources();

        w = res.getDisplayMetrics().widthPixels;
        h = res.getDisplayMetrics().heightPixels;

        imageBrowser = browser;

        imageView = new ImageView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);
        imageView.setOnTouchListener(onTouchListener);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(imageView);

        imageView.setBackgroundColor(Color.parseColor("#101010"));

        ViewTreeObserver vto = imageView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            }
        });
    }

    /**
     * Only stores the path; show() does the loading.
     */
    public void setImagePath(String path) {
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imagePath = path;
    }

    /**
     * Detaches the image from the view; the bitmap itself is left as it is, in the cache.
     */
    public void clearBitMap() {
        imageView.setImageBitmap(null);
    }

    /**
     * The cache key is the full path, so an image decoded once is reused by any page showing the
     * same file.
     */
    private Bitmap getBitMap(String path) {
        Bitmap bmp = imageBrowser.getBitmapFromCache(path);
        if (bmp != null) {
            return bmp;
        }

        int angle = PictureSelectActivity.getExifOrientation(path);
        if (angle == 90 || angle == 180 || angle == 270) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap bitmap = decodeSampledBitmapFromResource(res, path, w, h);
            if (bitmap == null) return null;

            Matrix m = new Matrix();
            m.postRotate(angle);
            // The rotated copy replaces the decoded bitmap, which is then recycled, so only the
            // rotated one is cached.
            bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            bitmap.recycle();
        } else {
            bmp = decodeSampledBitmapFromResource(res, path, w, h);
        }

        if (bmp != null) imageBrowser.cacheBitmap(path, bmp);
        return bmp;
    }

    /**
     * Takes the smaller of the rounded ratios. A 4000x3000 image for a 1080x1920 screen gives
     * widthRatio round(3.70)=4 and heightRatio round(1.56)=2, so inSampleSize is 2 and the decode
     * is 2000x1500.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 原始图片的宽高
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // 根据设置的宽高,计算图片与目标的宽高比.
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);

            // 用两者中小的比例作为图片缩放比例
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    private Bitmap decodeSampledBitmapFromResource(Resources res, String path,
                                                   int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image bounds into options, which calculateInSampleSize
        // needs before the real decode.
        options.inJustDecodeBounds = true;

        // Calculate inSampleSize
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return BitmapFactory.decodeFile(path, options);
    }

    //重新初始化图片XY坐标
    private void initMatrix(int bmpWidth, int bmpHeight) {
        //计算图片的坐标位置
        Matrix m = matrix;
        // m is the same object as matrix, so touch gestures start from the fitted position; reset
        // drops any zoom from an earlier image.
        m.reset();

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;

        // With no image set, the reset matrix is left unapplied.
        if (imageView.getDrawable() == null) return;

        // Scales down only. A 2000x1500 bitmap on a 1080x1920 screen gives 0.54 from width, and
        // its height 1500 does not exceed 1920, so scale stays 0.54.
        float scale = 1;
        if (bmpWidth > screenWidth) {
            scale = (screenWidth * 1.0f) / bmpWidth;
        }

        if (bmpHeight > screenHeight) {
            float s = (screenHeight * 1.0f) / bmpHeight;
            scale = scale < s ? scale : s;
        }

        if (scale != 1.0) matrix.setScale(scale, scale);

        // Centres the scaled image: for the same example x is (1080-1080)/2=0 and y is
        // (1920-810)/2=555.
        m.postTranslate((screenWidth - bmpWidth * scale) / 2, (screenHeight - bmpHeight * scale) / 2);
        imageView.setImageMatrix(m);
    }

    public void show() {
        if (isDownloading) return;

        if (imagePath != null) {
            Bitmap bmp = null;

            // The bitmap is kept in a field as well as set on the view.
            bmp = getBitMap(imagePath);
            if (bmp != null) {
                bitmap = bmp;
                imageView.setImageBitmap(bmp);
                initMatrix(bmp.getWidth(), bmp.getHeight());
            }
        } else {
            imageView.setImageBitmap(null);
        }
    }

    private final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ImageView view = (ImageView) v;
            // ACTION_MASK strips the pointer index so second-finger events match POINTER_DOWN and
            // POINTER_UP.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    mode = DRAG;
                    break;
                case MotionEvent.ACTION_UP:
                    // A touch that never left DRAG is a tap: the page switches to FIT_XY and the
                    // browser runs its closing animation.
                    if (mode == DRAG) {
                        view.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageBrowser.doEndAnimation();
                    } else {
                        mode = NONE;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    mode = NONE;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    // Spacing must exceed 10 px to start a zoom, which keeps oldDist from being
                    // near zero when it divides.
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG || mode == MOVE) {
                        matrix.set(savedMatrix);
                        // Translates by the total offset since ACTION_DOWN, applied to the saved
                        // matrix.
                        matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                        if (Math.abs(event.getX() - start.x) > 10f || Math.abs(event.getY() - start.y) > 10f) {
                            mode = MOVE;
                        }
                    } else if (mode == ZOOM) {
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            matrix.set(savedMatrix);
                            // A spread from 200 px to 300 px gives 1.5, scaled about the midpoint
                            // captured at pointer down.
                            float scale = newDist / oldDist;
                            matrix.postScale(scale, scale, mid.x, mid.y);// 縮放
                        }
                    }
                    break;
            }

            // The matrix is applied after every event; returning true keeps the rest of the
            // gesture coming to this listener.
            view.setImageMatrix(matrix);
            return true;
        }
    };

    /**
     * Determine the space between the first two fingers
     */
    private float spacing(MotionEvent event) {
        // Uses pointers 0 and 1 only; any third finger is ignored.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }


    /**
     * Calculate the mid point of the first two fingers
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
}
