/*
 * Provides a finger-drawn signature pad whose drawing can be saved as a PNG file or uploaded. A
 * stroke in progress is built in mPath and shown live by onDraw; when the finger lifts, it is
 * painted into an off-screen bitmap that onSizeChanged creates, so that bitmap holds every
 * finished stroke. save and postToServer crop the bitmap to its drawn area with clearBlank, scale
 * it to width 300 with compress and encode it as PNG. getTouched reports whether any move happened
 * since the last clear or resize.
 */
package net.peltevel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.peltevel.Parameter;
import net.peltevel.main.LoginAction;
import net.peltevel.tmp.TempSaveObject;

public class DrawView extends View {
	private final Paint mPaint = new Paint();    
    private final Path mPath = new Path();
    private Bitmap cachebBitmap;    
    private Canvas cacheCanvas;
	private float mX, mY;  
	private boolean isTouched=false;
	/**
	 * mBackColor is both the fill of a newly created cache bitmap and the colour clearBlank treats
	 * as empty.
	 */
	private int mPaintWidth = 10,mPenColor = Color.BLACK,mBackColor=Color.TRANSPARENT;
	private Context mContext;

	public DrawView(Context context) {  
        super(context);  
        init(context);  
    } 
	
	public DrawView(Context context, AttributeSet attrs) {  
        super(context, attrs);  
        init(context);  
    } 
	
	public DrawView(Context context, AttributeSet attrs, int defStyle) {			
        super(context, attrs, defStyle);  
        init(context);  
    } 
	
	public void init(Context mContext){
		this.mContext = mContext;
		mPaint.setAntiAlias(true);    
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mPaintWidth);    
        mPaint.setColor(mPenColor);  
	}
	
	@Override  
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {  
        super.onSizeChanged(width, height, oldw, oldh);  
        // A new cache replaces the old one on every size change, so strokes drawn before a resize
        // are lost, and isTouched is reset to match.
        cachebBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);   
        cacheCanvas = new Canvas(cachebBitmap);
        cacheCanvas.drawColor(mBackColor);
        isTouched=false;
    }
	
	 @Override  
	 public boolean onTouchEvent(MotionEvent event) {			
        // The action is not masked, so secondary-pointer down and up events and cancel match no
        // case; after a cancel the live path is neither stored nor reset.
        int action = event.getAction();  
        switch (action) {    
        case MotionEvent.ACTION_DOWN:  
        	touchDown(event);
            break;    
        case MotionEvent.ACTION_MOVE:  
        	// Only a move marks the pad as touched, so a tap without movement leaves getTouched
        	// false.
        	isTouched=true;
        	touchMove(event);
            break;  
        case MotionEvent.ACTION_UP:  
        	// On lift the finished stroke is committed to the cache, then the live path is emptied
        	// so onDraw does not draw it a second time.
        	cacheCanvas.drawPath(mPath, mPaint);
            mPath.reset();
            break;  
        }  
        invalidate();  
        // Returning true keeps the rest of the gesture's move and up events coming to this view.
        return true;  
    }  
	   
	 @Override  
	protected void onDraw(Canvas canvas) {	    
	        super.onDraw(canvas);  
	        // The cache holds the finished strokes; the live path is drawn over it while the
	        // finger is down.
	        canvas.drawBitmap(cachebBitmap, 0, 0,mPaint);   
	        canvas.drawPath(mPath, mPaint);   
	 }  
	   
	    private void touchDown(MotionEvent event) {    
	        mPath.reset();    
	        float x = event.getX();    
	        float y = event.getY();
	        mX = x;    
	        mY = y;    
	        mPath.moveTo(mX, mY);    
	    }    
	      
	    private void touchMove(MotionEvent event) {    
	        final float x = event.getX();    
	        final float y = event.getY();
	        final float previousX = mX;    
	        final float previousY = mY;
	        final float dx = Math.abs(x - previousX);    
	        final float dy = Math.abs(y - previousY);
	        // Moves under 3 px on both axes are ignored and the last point is kept, so small steps
	        // add up until one axis reaches 3. Example: from (10,10) to (16,12) adds a curve with
	        // control point (10,10) ending at the midpoint (13,11), which rounds off corners.
	        if (dx >= 3 || dy >= 3) {    
	            float cX = (x + previousX) / 2;    
	            float cY = (y + previousY) / 2;
	            mPath.quadTo(previousX, previousY, cX, cY); 
	            mX = x;    
	            mY = y;  
	        }
	    }
	    
	    public void clear() {
	    	if(cacheCanvas!=null){
	    		this.isTouched=false;
	    		mPaint.setColor(mPenColor);
				// CLEAR mode ignores the colour and sets every cache pixel to transparent,
				// whatever mBackColor is; mPath is not reset here.
				cacheCanvas.drawColor(mBackColor, PorterDuff.Mode.CLEAR);
				mPaint.setColor(mPenColor);
				invalidate();
	    	}
		}
	    
	    public void save(String filanpath) throws IOException{
	    	save(filanpath, false, 0);
	    }
	    
	    public void save(String filanpath, boolean cb, int w_h) throws IOException{
	    	// cb selects cropping with w_h pixels of margin; without it the whole cache is scaled.
	    	Bitmap xBitmap = cachebBitmap;
			if (cb) 
				xBitmap = clearBlank(xBitmap, w_h);
			Bitmap bitmap = this.compress(xBitmap, 300);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] bts = baos.toByteArray();
			if (bts != null) {
				File file = new File(filanpath);
				// Any existing file is deleted, then the PNG bytes are written in a single call.
				if(file.exists() == true){
					file.delete();
				}
				FileOutputStream ops = new FileOutputStream(file);
				ops.write(bts);
				ops.close();
			}
			// Only the scaled copy is recycled; the cache is not, so drawing can continue.
			if (!bitmap.isRecycled()) {
				try {
					bitmap.recycle();
				} catch (Exception e) {
				}
			}
	    }
	    
	    /**
	     * Scales uniformly so that the width becomes maxHeight, and the height follows the same
	     * ratio. Example: a 1080 x 600 bitmap with 300 gives rate 0.278 and about 300 x 167.
	     */
	    private Bitmap compress(Bitmap bitmap,int maxHeight) {
	    	if (bitmap == null)
	    		return null;
	    	int height = bitmap.getHeight();
	    	int width = bitmap.getWidth();
	    	float rate = (float)maxHeight/width;
	    	
	    	Matrix matrix = new Matrix(); 
	    	matrix.postScale(rate, rate); 
	    	bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false); 
	    	return bitmap;
	    }
	    
	    private void compressX(Bitmap bmp, ByteArrayOutputStream baos, int maxSize){  
	    	bmp.compress(Bitmap.CompressFormat.PNG, 85, baos);
	    	int size = maxSize*1024;
	    	byte[] bts = baos.toByteArray();
	        float d = (float) size/bts.length;  
	        float s = (float)Math.sqrt(d);        
	        Matrix matrix = new Matrix();  
	        matrix.setScale(s,s);  
	        bmp = Bitmap.createBitmap(bmp,0, 0, bmp.getWidth(), bmp.getHeight(), matrix,true);  
	        baos.reset();  
	        bmp.compress(Bitmap.CompressFormat.PNG, 85, baos);  
	        while(baos.toByteArray().length>size){  
	        	s = 0.9F;
	            matrix.setScale(s,s);  
	            bmp = Bitmap.createBitmap(bmp,0, 0, bmp.getWidth(), bmp.getHeight(), matrix,true);  
	            baos.reset();  
	            bmp.compress(Bitmap.CompressFormat.PNG, 85, baos);      
	        }
	    }
	    
	    public String postToServer() {
	    	String filePath="fetch/handsignpost.jsp";
	    	String str = Parameter.SERVER_URL + filePath;
	    	OutputStream out = null;
	    	Bitmap sign = cachebBitmap;
	    	try {
	    		HttpURLConnection conn = (HttpURLConnection) new URL(str).openConnection();
	    		
	    		// The login cookie from LoginAction, when present, is attached to the request.
	    		String ck = LoginAction.getInstance().getCookie();
	    		if (ck != null)
	    			conn.setRequestProperty("Cookie", ck);
	    		
	    		conn.setConnectTimeout(10 * 1000);
	    		conn.setRequestMethod("GET");
	    		conn.setDoOutput(true);
	    		out = conn.getOutputStream();
	    		// The cache is trimmed into a copy with a 100px margin, then scaled to width 300 for
	    		// upload. The cache itself stays for further drawing.
	    		sign = this.clearBlank(cachebBitmap,100);			
	    		Bitmap bitmap = this.compress(sign, 300);
	    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
	    		byte[] bts = baos.toByteArray();
	    		if (bts != null) {
	    			// The request body is the raw PNG bytes with no form encoding around them.
	    			out.write(bts);
	    		}
	    		InputStream is = conn.getInputStream();									
	    		// The reply is read as UTF-8 and its lines are joined without separators; that
	    		// string is the result on success.
	    		BufferedReader reader = new BufferedReader(new InputStreamReader(is,"utf8"));		
	    		StringBuilder re = new StringBuilder("");
	    		String line = "";
	    		while ((line = reader.readLine()) != null) {
	    			re.append(line);
	    		}
	    		reader.close();
	    		if (!bitmap.isRecycled()) {
	    			try {
	    				bitmap.recycle();
	    			} catch (Exception e) {
	    			}
	    		}
	    		return re.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// This always runs. It keeps a width-750 copy of the trimmed signature (of the whole
				// cache when trimming was not reached) in TempSaveObject, then recycles the trimmed
				// copy. The cache is kept for further drawing.
				TempSaveObject.tempHandSingBitmap=sign;
				TempSaveObject.tempHandSingBitmap=compress(sign,750);
				if (sign!=cachebBitmap && !sign.isRecycled()) {
					try {
						sign.recycle();
					} catch (Exception e) {
					}
				}
				if(out!=null){
					try {
						out.close();
					} catch (Exception e2) {
					}				
				}
			}	
			// Reached only after an Exception was caught in the try block, so callers get "1" in
			// that case.
			return "1";
		}
	    
	    public Bitmap getBitMap(){
	    	// Renders the view itself through the drawing cache, so the result includes the view
	    	// background and any live stroke, unlike save and postToServer, which read the stroke
	    	// cache.
	    	this.setDrawingCacheEnabled(true);  
	        this.buildDrawingCache();  
	        Bitmap bitmap = this.getDrawingCache();  
	        this.setDrawingCacheEnabled(false);
	        return bitmap;
	    }
	    
	    /**
         * 图片去白
         *
         * @param bitmap
         * @param w_h 旁边或上下留空间
         * @return
         */
        private Bitmap clearBlank(Bitmap bitmap, int w_h) {
                int bmpHeight = bitmap.getHeight();
                int bmpWidth = bitmap.getWidth();
                int[] pixs = new int[bmpWidth];
                boolean isStop = false;
                int blankTopIndex = 0;
                int blankBottomIndex = 0;
                // Rows are read one at a time from the top; the first row with any pixel not
                // exactly equal to mBackColor becomes the top edge, so anti-aliased edge pixels
                // count as drawn.
                for (int i = 0; i < bmpHeight; i++) {
                        bitmap.getPixels(pixs, 0, bmpWidth, 0, i, bmpWidth, 1);
                        for (int j = 0; j < pixs.length; j++) {
                                if (pixs[j] != mBackColor) {
                                        blankTopIndex = i;
                                        isStop = true;
                                        break;
                                }
                        }
                        if (isStop) {
                                break;
                        }
                }
                isStop = false;
                for (int i = bmpHeight - 1; i >= 0; i--) {
                        bitmap.getPixels(pixs, 0, bmpWidth, 0, i, bmpWidth, 1);
                        for (int j = 0; j < pixs.length; j++) {
                                if (pixs[j] != mBackColor) {
                                        blankBottomIndex = i;
                                        isStop = true;
                                        break;
                                }
                        }
                        if (isStop) {
                                break;
                        }

                }
                pixs = new int[bmpHeight];
                isStop = false;
                int blankLeftIndex = 0;
                int blankRightIndex = 0;
                for (int i = 0; i < bmpWidth; i++) {
                        bitmap.getPixels(pixs, 0, 1, i, 0, 1, bmpHeight);
                        for (int j = 0; j < pixs.length; j++) {
                                if (pixs[j] != mBackColor) {
                                        blankLeftIndex = i;
                                        isStop = true;
                                        break;
                                }
                        }
                        if (isStop) {
                                break;
                        }
                }
                isStop = false;
                // This scan stops before column 0, so column 0 is never reported as the right
                // edge.
                for (int i = bmpWidth - 1; i > 0; i--) {
                        bitmap.getPixels(pixs, 0, 1, i, 0, 1, bmpHeight);
                        for (int j = 0; j < pixs.length; j++) {
                                if (pixs[j] != mBackColor) {
                                        blankRightIndex = i;
                                        isStop = true;
                                        break;
                                }
                        }
                        if (isStop) {
                                break;
                        }
                }
                if(w_h<0){
                	w_h = 0;
                }
                // Edges are widened by w_h and clamped to the bitmap. Example: ink in columns
                // 200-500 and rows 100-300 of a 1080 x 600 bitmap with w_h 100 gives left 100, top
                // 0, right 600, bottom 400, a 500 x 400 crop.
                int left = ((blankLeftIndex - w_h) > 0) ? (blankLeftIndex - w_h) : 0;
                int top = ((blankTopIndex - w_h) > 0) ? (blankTopIndex - w_h) : 0;
                int right = ((blankRightIndex + w_h) <= bmpWidth - 1) ? (blankRightIndex + w_h) : bmpWidth - 1;
                int bottom = ((blankBottomIndex + w_h) <= bmpHeight - 1) ? (blankBottomIndex + w_h) : bmpHeight - 1;
                // Width and height are right - left and bottom - top, so the right and bottom edge
                // lines are excluded. On a blank bitmap every index stays 0, so with w_h 0 the
                // size is 0, which Bitmap.createBitmap rejects with an IllegalArgumentException.
                return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
        }
        
        /**
         * set画笔宽度
         */
        public void setPaintWidth(int mPaintWidth) {
        	// A non-positive width falls back to 10, the starting width.
        	if(mPaintWidth<=0){
        		mPaintWidth=10;
        	}
        	this.mPaintWidth = mPaintWidth;
        	// The shared paint also draws the live stroke, so a stroke in progress changes width
        	// too.
        	mPaint.setStrokeWidth(mPaintWidth);
		}
        
        /**
         * set背景颜色
         */
        public void setBackColor(int mColor) {        	
        	// Only stored: it fills the next cache created by onSizeChanged and is the blank
        	// colour for clearBlank from now on; clear does not use it.
        	this.mBackColor = mColor;
        }
        
        public void setPenColor(int mPenColor) {        	
        	this.mPenColor = mPenColor;
        	// The shared paint also draws the live stroke, so it changes colour at once; clear
        	// reapplies this colour.
        	mPaint.setColor(mPenColor);
		}
        
        public boolean getTouched(){
        	return isTouched;
        }
}
