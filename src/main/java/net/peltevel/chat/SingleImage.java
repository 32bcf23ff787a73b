/*
 * Shows one image full screen in an ImageView drawn through a Matrix. show loads the bitmap for
 * the path given by setImagePath, either from imagePageView's cache or by decoding it downsampled
 * to screen size and rotating it by its EXIF angle. initMatrix scales the image down to fit and
 * centers it, and runs again on every global layout pass. The touch listener pans with one finger
 * and zooms with two, each move rebuilding matrix from savedMatrix. A touch that goes down and up
 * without moving over 10 px asks imagePageView to end viewing.
 */
package net.peltevel.chat;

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

public class SingleImage extends RelativeLayout {
    // 触碰状态标志
    private static final int NONE = 0;
    /**
     * DRAG follows a first finger down, MOVE follows once it has gone more than 10 px, and ZOOM
     * follows a second finger placed more than 10 px away.
     */
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final int MOVE = 3;

    /**
     * Every move starts again from the snapshot in savedMatrix, taken at gesture start, so
     * movement is applied once relative to the start, not once per event.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    // 当前的状态
    private int mode = NONE;
    // 用于记录开始时候的坐标位置
    private PointF start = new PointF();
    // 用于记录两个触碰点的中心点
    private PointF mid = new PointF();
    /**
     * Finger distance when the second finger went down; the zoom factor is newDist / oldDist.
     */
    private float oldDist = 1f;
    private ImageView imageView = null;

    private ImagePageView imagePageView = null;

    private int screenWidth = 0;
    private int screenHeight = 0;
    private Resources resources = null;

    protected int userIndex = -1;

    private Bitmap bitmap = null;

    // 是否正在下载
    protected boolean isDownloading = false;
    //图象路径
    private String imagePath = null;

    public SingleImage(Context context,ImagePageView imagePageView) {
        super(context);
        resources = context.getResources();
        screenWidth = resources.getDisplayMetrics().widthPixels;
        screenHeight = resources.getDisplayMetrics().heightPixels;

        this.imagePageView = imagePageView;
        imageView = new ImageView(context);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
        imageView.setOnTouchListener(onTouchListener);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        addView(imageView);
        imageView.setBackgroundColor(Color.parseColor("#101010"));

        // Runs on every layout pass, so each layout resets the matrix and drops any pan or zoom
        // the user made.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                initMatrix();
            }
        });
    }

    /**
     * Only records the path; loading happens in show.
     */
    public void setImagePath(String imagePath) {
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        this.imagePath = imagePath;
    }

    public void clearBitMap() {
        imageView.setImageBitmap(null);
    }

    private Bitmap getBitMap(String path) {
        // On a cache miss the decoded result is stored in imagePageView's cache under the path, so
        // the next show of the same path skips decoding.
        Bitmap bitmap = imagePageView.getBitmapFromCache(path);
        if (bitmap != null) return bitmap;

        ByteArrayOutputStream bos = null;
        int degree = PictureSelectActivity.getExifOrientation(path);
        if (degree == 90 || degree == 180 || degree == 270) {
            bos = new ByteArrayOutputStream();
            bitmap = decodeSampledBitmapFromResource(resources, path, screenWidth, screenHeight);
            if (bitmap == null) return null;

            //如果图片有旋转角度，进行旋转
            Matrix m = new Matrix();
            m.postRotate(degree);
            // Rotation creates a new bitmap, so the unrotated one is recycled and only the rotated
            // one is cached and returned.
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

            bitmap.recycle();
            bitmap = newBitmap;
        } else {
            bitmap = decodeSampledBitmapFromResource(resources, path, screenWidth, screenHeight);
        }
        imagePageView.cacheBitmap(path,bitmap);
        return bitmap;
    }

    private int calculateInSampleSize(BitmapFactory.Options options,int reqWidth,int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int roundedSize = 1;
        // Example: a 4000x3000 image for 1080x1920 gives heightRatio round(1.56) = 2 and
        // widthRatio round(3.70) = 4; the smaller ratio, 2, is used. The result stays 1 when both
        // sides already fit.
        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            //选择宽和高中最小的比例作为inSampleSize的值，这样可以保证最终图片的宽和高一定都会大于等于目标的宽和高
            roundedSize = (heightRatio < widthRatio) ? heightRatio : widthRatio;
        }
        return roundedSize;
    }

    private Bitmap decodeSampledBitmapFromResource(Resources res,String imagePath,int reqWidth, int reqHeight) {
        //第一次解析读取bitmap的尺寸和类型，但不返回图片
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this pass only fills outWidth and outHeight in options.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        //调用上面定义的方法计算inSampleSize值
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        //使用获取到的inSampleSize值再次解析图片
        options.inJustDecodeBounds = false;

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        // The second pass decodes pixels using the sample size, and returns null if the file
        // cannot be decoded.
        return BitmapFactory.decodeFile(imagePath, options);
    }

    private void initMatrix() {
        matrix.reset();

        // Fits against the display size, not the view size.
        int w = getResources().getDisplayMetrics().widthPixels;
        int h = getResources().getDisplayMetrics().heightPixels;
        if (imageView.getDrawable() == null) {
            // With no drawable set it returns before applying the reset matrix, leaving the view
            // unchanged.
            return;
        }
        int bw = imageView.getDrawable().getBounds().width();
        int bh = imageView.getDrawable().getBounds().height();
        float xScale = 1;
        float yScale = 1;
        float miniScale = 1;
        if (bw > w) {
            xScale = (w*1.0f) / bw;
        }

        if (bh > h) {
            yScale = (h*1.0f) / bh;
        }

        // The smaller scale is used for both axes so the image keeps its aspect ratio. Each scale
        // is 1 unless that side is too large, so images are only shrunk. Example: 2000x1000 on
        // 1080x1920 gives 0.54, a 1080x540 image, offset (0, 690).
        if (yScale < xScale) {
            xScale = yScale;
        }
        miniScale = xScale;
        if (miniScale!=1.0){
            matrix.setScale(miniScale, miniScale);
        }
        matrix.postTranslate((w - bw * miniScale) / 2, (h - bh * miniScale) / 2);

        imageView.setImageMatrix(matrix);
    }

    public void show() {
        if (imagePath != null) {
            Bitmap itemBitmap = getBitMap(imagePath);
            // If loading fails, the previous bitmap stays on screen.
            if (itemBitmap != null) {
                bitmap = itemBitmap;
                imageView.setImageBitmap(bitmap);
            }
            initMatrix();
        } else {
            imageView.setImageBitmap(null);
        }
    }


    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private OnTouchListener onTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ImageView view = (ImageView)v;
            // 通过按位与获得当前触碰动作
            int touchMode = event.getAction() & MotionEvent.ACTION_MASK;
            switch (touchMode) {
                //手触碰屏幕的时候，初始化事件
                case MotionEvent.ACTION_DOWN:
                    savedMatrix.set(matrix);
                    // 获取手指下时点的坐标
                    start.set(event.getX(),event.getY());
                    //设置状态为拖拉状态
                    mode = DRAG;
                    break;
                //又有一个手指触碰屏幕时
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    // A second finger within 10 px is ignored, so the zoom ratio is never taken
                    // against a tiny distance.
                    if (oldDist > 10f) {
                        // 保存当前矩阵
                        savedMatrix.set(matrix);
                        // 获取两个手指中心点
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting one of two fingers ends the gesture, so moves by the remaining
                    // finger do nothing until a new touch starts.
                    mode = NONE;
                    break;
                case MotionEvent.ACTION_UP:
                    // Still DRAG here means the finger never moved past 10 px, which is taken as a
                    // tap that closes the viewer.
                    if (mode == DRAG) {
                        view.setScaleType(ImageView.ScaleType.FIT_XY);
                        imagePageView.doEndAnimation();                 //结束图片查看
                    } else {
                        mode = NONE;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if ((mode == DRAG) || (mode == MOVE)) {
                        matrix.set(savedMatrix);
                        matrix.postTranslate(event.getX() - start.x,event.getY() - start.y);
                        // Past 10 px on either axis the touch becomes MOVE, so lifting the finger
                        // pans without closing.
                        if ((Math.abs(event.getX() - start.x) > 10) || (Math.abs(event.getY() - start.y) > 10))  mode = MOVE;
                    } else if (mode == ZOOM) {        //放大缩小图片
                        float scale;

                        float newDist = spacing(event);//两个手指滑动时的距离
                        if (newDist > 10f) {
                            matrix.set(savedMatrix);
                            scale = newDist / oldDist;//倍数
                            matrix.postScale(scale, scale, mid.x, mid.y);//缩放比例
                        }
                    }
                    break;
            }
            // Applied after every event; returning true keeps the rest of the gesture coming to
            // this listener.
            view.setImageMatrix(matrix);
            return true;
        }
    };
}
