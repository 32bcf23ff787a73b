/*
 * Lists the device's images from the media store in a four-column grid, lets the user tick up to a
 * limit, and then either hands the chosen file paths back to the launching screen or uploads the
 * images to the server. Three static fields form the contract with the caller: limitCount caps the
 * selection, a non-null outerRefFiles switches to path-return mode, and tid is sent as a header
 * with each upload. Thumbnails are built on a single background executor into a shared cache, and
 * the grid is refreshed through a main-looper handler. Uploads run on a PostThread that reports to
 * the same handler, and isSubmit blocks further clicks from the start of a submission until a
 * result arrives.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.peltevel.MyApplication;
import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.activity.bean.ImageModel;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.main.LoginAction;
import net.peltevel.main.MainPageActivity;

public class PictureSelectActivity extends Activity {
	/**
	 * Maximum number of images that may be ticked; the checkbox handler refuses a tick once
	 * selectedCount reaches it, and the footer shows it as the denominator.
	 */
	public static int limitCount = 1;
	/**
	 * Shared with the caller by reference: when non-null, chosen paths are written into this list
	 * instead of being uploaded, and the camera writes its photo to the path in element 0, so the
	 * list must hold at least one entry before the camera is used.
	 */
	public static ArrayList outerRefFiles;
	/**
	 * Optional value sent as a "tid" request header with every upload; skipped when null.
	 */
	public static String tid;

	private TopNavigator header = null;
	private LinearLayout main = null;
	private int w=0,h=0;
	/**
	 * Number of ticked images, kept between 0 and limitCount by the checkbox handler and used to
	 * size the array of decoded bitmaps on submit.
	 */
	private int selectedCount=0;
	
	//图片列表信息
	private List<ImageModel> imagesList = null;
	private GridView _gridView=null;
	private ImageGridAdapter dataAdapter = null;
	/**
	 * Set to the grid cell width in pixels once the grid is laid out in onCreate.
	 */
	private double imageSize = 100;
	/**
	 * Set by showProgressBar and PostThread and cleared by the handler on success or error; while
	 * true, the camera, confirm, back and checkbox clicks are ignored.
	 */
	private boolean isSubmit=false;
	
	//打开相机
	private View.OnClickListener cameraClick=new View.OnClickListener(){
		// Prepares a JPEG target file and hands its Uri to the system camera; the result comes
		// back in onActivityResult under request code 3459.
		public void onClick(View v){
			if(!UITools.isGrantCamera(PictureSelectActivity.this))
				return;
			if(isSubmit==true)
				return;
			File path = new File(getExternalCacheDir().getAbsolutePath());
			if (!path.exists()) {
				path.mkdirs();
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);// "android.media.action.IMAGE_CAPTURE"
			Uri uri = null;
			// In path-return mode the photo overwrites the caller's first path; otherwise it
			// always reuses the same cache file, so each capture replaces the previous one.
			if(outerRefFiles!=null)
				takeJpgile = new File((String)outerRefFiles.get(0));
			else
				takeJpgile = new File(path,"tmp_upload.jpg");
			if(Build.VERSION.SDK_INT<=23)
				uri = Uri.fromFile(takeJpgile);
			else
				uri = FileProvider.getUriForFile(PictureSelectActivity.this, MyApplication.getContext().getPackageName() + ".FileProvider", takeJpgile);
			intent.putExtra("orientation", 0);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			try {
				// Exceptions such as having no camera app are swallowed, so the click simply does
				// nothing.
				startActivityForResult(intent, 3459);
			}catch(Exception e){
			}
		}
	};
	
	private boolean isDone=false;
	private File takeJpgile = null;
	private FrameLayout progressCover=null;
	private TextView txtStatus=null;
	
	/**
	 * Thumbnail cache keyed by media-store image id, written by the executor thread and read by
	 * the adapter on the UI thread, hence every access is synchronized on the map itself.
	 */
	private HashMap<String,Bitmap> bitmaps = new HashMap<String, Bitmap>();
	/**
	 * Index of the next image the thumbnail worker will process; it only grows, and the scroll
	 * listener compares it with the last visible grid position.
	 */
	private int tIndex=0;
	/**
	 * Single-thread executor created lazily, so queued thumbnail tasks run one after another and
	 * never advance tIndex concurrently.
	 */
	private ExecutorService threadPool=null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        main = new LinearLayout(this);
        setContentView(main);
        w = getBaseContext().getResources().getDisplayMetrics().widthPixels;
		h = getBaseContext().getResources().getDisplayMetrics().heightPixels;
        
    	main = new LinearLayout(this);
    	//主要分成两块，一块是导航栏，一块是具体显示内容
    	main.setOrientation(LinearLayout.VERTICAL);
        setContentView(main);
        
        header = TopNavigator.getTopNavigator(this);
		header.setBackName("关闭", true);
		header.setTitle("图片选择");
		//设置右键问题
		TextView right = new TextView(this);
		right.setTextColor(Color.parseColor("#FFFFFF"));
		right.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		right.setText("确定");
		right.setGravity(Gravity.CENTER);
		header.setRightView(right);
		right .setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(isSubmit==true)
					return;
				// validPictureSubmit fills the caller's list first; nulling the static field
				// afterwards leaves the caller's own reference to that filled list intact.
				validPictureSubmit();
				//结束要将列表引用删除
				if(outerRefFiles!=null && selectedCount>0)
					outerRefFiles = null;
			}
		});
        
		main.addView(header.getView());
		header.setBackOnClickListener(backClick);
		
		//读入图片信息
		initImages(this);
		
		RelativeLayout relayout = new RelativeLayout(this);
		//显示图片面板
		LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		relayout.setBackgroundColor(0xFFFF0000);
		relayout.setLayoutParams(flp);
		main.addView(relayout);
		
		int v=header.getDip2Pix(3);
		int _v=header.getDip2Pix(3);
		GridView gView = new GridView(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.topMargin=v;
		lp.bottomMargin=header.getDip2Pix(50);
		lp.leftMargin=_v;
		lp.rightMargin=_v;
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		gView.setLayoutParams(lp);
		relayout.setBackgroundColor(0xFFFFFFFF);
		relayout.addView(gView);
		
		gView.setNumColumns(4);
		_gridView=gView;
		_gridView.setOnScrollListener(listScroll);
		// Four equal columns fill the width minus both side margins and the horizontal spacing;
		// with a width of 1080 and a 9-pixel margin this gives (1080-18-18)/4 = 261 pixels per
		// cell.
		int subItemWidth = (w-_v*2-v*2)/4;
		imageSize=subItemWidth;
		ImageGridAdapter adap = new ImageGridAdapter(this, subItemWidth, subItemWidth);
		adap.setImgWidth(subItemWidth);
		gView.setAdapter(adap);
		gView.setVerticalSpacing(v/2);
		gView.setHorizontalSpacing(v);
		dataAdapter=adap;
		
		FrameLayout footer = new FrameLayout(this);
		footer.setBackgroundColor(Color.parseColor("#F0F0F0"));
		int fH=header.getDip2Pix(MainPageActivity.bottomNavigator+45);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, fH);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		footer.setLayoutParams(lp);
		relayout.addView(footer);
		
		View line = new View(this);
		line.setBackgroundColor(Color.parseColor("#D0D0D0"));
		FrameLayout.LayoutParams _lp = new FrameLayout.LayoutParams(w, 1);
		line.setLayoutParams(_lp);
		footer.addView(line);
		
		//启动相机功能
		if(getIntent().getStringExtra("notShowCamera")==null) {
			ImageView camera = new ImageView(this);
			camera.setImageResource(R.drawable.camera);
			int pad=header.getDip2Pix(2);
			camera.setPadding(pad, pad, pad, pad);
			int cH=header.getDip2Pix(44);
			FrameLayout.LayoutParams camLp = new FrameLayout.LayoutParams(cH, cH);
			pad = header.getDip2Pix(1);
			camLp.topMargin = pad;
			camLp.leftMargin = w / 10;
			camera.setLayoutParams(camLp);
			footer.addView(camera);
			camera.setOnClickListener(cameraClick);
		}
		
		TextView txt = new TextView(this);
		int txtW=header.getDip2Pix(100);
    	FrameLayout.LayoutParams txtLp = new FrameLayout.LayoutParams(txtW, header.getDip2Pix(20));
    	txt.setGravity(Gravity.CENTER_HORIZONTAL);
    	txtLp.topMargin=header.getDip2Pix(12);
    	txtLp.leftMargin = w/2-txtW/2;
    	txt.setLayoutParams(txtLp);
    	txt.setTextColor(Color.parseColor("#909090"));
    	txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    	// The counter starts at zero and is rewritten by the checkbox handler as selected/limit.
    	txt.setText("0/"+limitCount);
    	txtStatus=txt;
    	footer.addView(txt);
    }
    
    //结束返回
	private View.OnClickListener backClick = new View.OnClickListener(){
		public void onClick(View v) {
			if(isSubmit==true)
				return;
			InputMethodManager m = (InputMethodManager)getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			m.hideSoftInputFromWindow(v.getWindowToken(), 0);   
			// Dropping the static reference on close means a later launch without a fresh list
			// falls back to upload mode.
			if(outerRefFiles!=null)
				outerRefFiles = null;
			PictureSelectActivity.this.finish();
			overridePendingTransition(R.anim.activity_show, R.anim.activity_close);
			return;
		}
	};
	
	/**
	 * Precondition: at least one image ticked, otherwise only a toast is shown. In path-return
	 * mode the caller's list is replaced by the ticked paths in grid order and the activity
	 * finishes with result 2020; otherwise full-size bitmaps are decoded, turned upright and
	 * uploaded in the background.
	 */
	private void validPictureSubmit(){
		if(selectedCount==0){
			Toast.makeText(this, "请选择图片", Toast.LENGTH_LONG).show();
			return;
		}
		if(outerRefFiles!=null){
			if(outerRefFiles.size()>0)
				outerRefFiles.clear();
			for(int i=0;i<imagesList.size();i++){
				if(imagesList.get(i).isChecked())
					outerRefFiles.add(imagesList.get(i).getPath());
			}
			this.setResult(2020);
			finish();
			return;
		}
		// The array is sized by selectedCount and the loop stops as soon as that many ticked
		// images have been decoded.
		Bitmap[] map = new Bitmap[selectedCount];
		int index=0;
		for(int i=0;i<imagesList.size();i++){
			if(imagesList.get(i).isChecked()){
				Bitmap b = BitmapFactory.decodeFile(imagesList.get(i).getPath());
				int rotation = getExifOrientation(imagesList.get(i).getPath());
				// EXIF rotation is applied to the pixels so the uploaded JPEG, which carries no
				// EXIF data, shows the right way up.
				if(rotation == 90 || rotation == 180 || rotation == 270) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotation);
					Bitmap b1 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
					b.recycle();
					b=b1;
				}
				map[index]=b;
				index++;
				if(index==selectedCount)
					break;
			}
		}
		// The overlay and isSubmit flag are set before the thread starts so no further clicks slip
		// in while it runs.
		showProgressBar();
		PostThread thread = new PostThread(map);
		thread.start();
	}
	
	//处理后台传回信息，获取返回结果
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Cancelled or failed captures leave the screen as it was.
		if(resultCode!=RESULT_OK){
			return;
		}
		if(requestCode==3459){
			//相机异常
			if(takeJpgile==null || !takeJpgile.exists())
				return;
			// Path-return mode returns straight away with result 2020 instead of uploading the
			// photo.
			if(outerRefFiles!=null){
				String file = takeJpgile.getAbsolutePath();
				//需要判重处理
				int index=0;
				for(index=0;index<outerRefFiles.size();index++){
					if(outerRefFiles.get(index).equals(file)){
						break;
					}else
						outerRefFiles.add(file);
				}
				this.setResult(2020);
				finish();
			}else {
				try {
					// The captured photo is uploaded without an EXIF rotation step, unlike images
					// picked from the grid.
					Bitmap bitmap = BitmapFactory.decodeFile(takeJpgile.getAbsolutePath());
					showProgressBar();
					PostThread thread = new PostThread(new Bitmap[]{bitmap});
					thread.start();
				}catch(Exception e){}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	  @Override
	  protected void onDestroy() {
		  super.onDestroy();
		  if(outerRefFiles!=null){
			  outerRefFiles=null;
		  }
	  }

	/**
	 * Builds the translucent overlay with a centred spinner on first use and only makes it visible
	 * again afterwards; disabling the grid stops item interaction underneath it.
	 */
	private void showProgressBar(){
		isSubmit=true;
		if(progressCover==null){
			progressCover = new FrameLayout(this);
			progressCover.setBackgroundColor(Color.parseColor("#A0000000"));
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			progressCover.setLayoutParams(flp);
			((Activity)this).addContentView(progressCover, flp);
			
			flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleInverse);
			bar.setLayoutParams(flp);
			flp.gravity=Gravity.CENTER;
			progressCover.addView(bar);
		}else{
			progressCover.setVisibility(View.VISIBLE);
		}
		_gridView.setEnabled(false);
	}
	
	/**
	 * The overlay is hidden, not removed, so showProgressBar can reuse it.
	 */
	private void hideProgressBar(){
		if(progressCover!=null){
			progressCover.setVisibility(View.INVISIBLE);
		}
		_gridView.setEnabled(true);
	}
	
    /**
     * Bound to the main looper so worker threads can post UI work: 10 refreshes the grid after a
     * thumbnail batch, 20 carries the joined server replies and finishes with them under the
     * "return" extra, and 21 carries an error text.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        public void handleMessage(Message m){
        	if(m.what==10){
        		//刷新图片列表
        		try {
        			dataAdapter.notifyDataSetChanged();
        		}catch(Exception e){}
        	}else if(m.what==20){
        		// Success and failure both release isSubmit and the overlay before reacting.
        		isSubmit=false;
        		hideProgressBar();
        		String result = (String)m.obj;
        		Intent data = new Intent();
        		data.putExtra("return", result);
        		setResult(2020, data);
        		finish();
    		}else if(m.what==21){
    			isSubmit=false;
    			hideProgressBar();
    			String error = (String)m.obj;
    			// A dialog needs a live window, so if the activity is already finishing the error
    			// falls back to an application-context toast.
    			if(PictureSelectActivity.this.isFinishing()){
		    		Toast toast = Toast.makeText(getApplicationContext(), "\n"+error+"\n", Toast.LENGTH_LONG);
		    		toast.show();
		    	}else{
		    		AlertDialog.Builder builder=new AlertDialog.Builder(PictureSelectActivity.this);
		    		builder.setCancelable(false);
		    		builder.setTitle(error);
		    		builder.setNegativeButton("确 定", new DialogInterface.OnClickListener(){
		    			public void onClick(DialogInterface di, int i){
		    				
		    			}
		    		});
		    		builder.create().show();
		    	}
        	}
        }
    };
    //图片信息列表
    class ImageGridAdapter extends BaseAdapter {
    	/**
    	 * Cell width and height used for every grid item; imgWidth sizes the image view inside the
    	 * cell.
    	 */
    	private int h=0;
    	private int w=0;
    	private int imgWidth=0;
    	private Context mContext;
    	public ImageGridAdapter(Context c,int w,int h) {
    		super();
    		this.w=w;
    		this.h=h;
    		mContext=c;
    	}
    	public void setImgWidth(int imgWidth) {
			this.imgWidth = imgWidth;
		}
		public int getCount(){
    		return imagesList.size();
    	}
    	public Object getItem(int pos) {
    		return imagesList.get(pos);
    	}

    	public long getItemId(int pos) {
    		return pos;
    	}

    	/**
    	 * Reuses a recycled cell when given one and finds its image and checkbox by the fixed ids
    	 * 1000 and 1001, so those ids must stay distinct within a cell.
    	 */
    	public View getView(int pos, View convertView, ViewGroup parent) {
    		FrameLayout layout = (FrameLayout)convertView;
    		ImageView img=null;
    		ImageModel image = imagesList.get(pos);
    		CheckBox checkbox=null;
    		if(layout==null) {
    			layout = new FrameLayout(mContext);
    			layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
    			layout.setLayoutParams(new AbsListView.LayoutParams(w, h));
    			img = new ImageView(mContext);
    			img.setId(1000);
    			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
    			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(imgWidth, h);
    			lp.gravity=Gravity.CENTER_HORIZONTAL;
    			img.setLayoutParams(lp);
    			layout.addView(img);
    			
    			int iWH=header.getDip2Pix(32);
    			int iV=header.getDip2Pix(6);
    			checkbox = new CheckBox(mContext);
    			checkbox.setId(1001);
    			checkbox.setPadding(iV, iV, iV, iV);
    			StateListDrawable d =new StateListDrawable();
    	        d.addState(new int[]{-android.R.attr.state_checked}, mContext.getResources().getDrawable(R.drawable.wphoto_select_no));
    	        d.addState(new int[]{android.R.attr.state_checked}, mContext.getResources().getDrawable(R.drawable.wphoto_select_yes));
    			
    			checkbox.setButtonDrawable(d);	
    			
    			lp = new FrameLayout.LayoutParams(iWH, iWH);
    			lp.topMargin = header.getDip2Pix(6);
    			// Places the tick box near the right edge of the cell, offset from the cell width.
    			lp.leftMargin = w - header.getDip2Pix(30);
    			checkbox.setLayoutParams(lp);
    			layout.addView(checkbox);
    			
    			// The listener is attached once per created cell and reads the position from the
    			// view tag, so recycled cells act on whatever position they currently show.
    			checkbox.setOnClickListener(new View.OnClickListener(){
    				public void onClick(View v) {
    					Integer index = (Integer)v.getTag();
    					CheckBox ch=(CheckBox)v;
    					// The click has already flipped the box; flipping it back undoes the
    					// change while an upload runs.
    					if(isSubmit==true){
    						ch.setChecked(!ch.isChecked());
    						return;
    					}
    					if(index<imagesList.size()){
    						ImageModel _m = imagesList.get(index);
    						// Unticking lowers the count, never below zero; ticking is refused and
    						// the box reset once the limit is reached, so the model and counter
    						// change only on an accepted click.
    						if(_m.isChecked()){
    							//选中状态
    							selectedCount--;
    							if(selectedCount<=0)
    								selectedCount=0;
    						}else{
    							//选择状态
    							if(selectedCount>=limitCount){
    								ch.setChecked(false);
    								return;
    							}else
    								selectedCount++;
    						}
    						txtStatus.setText(selectedCount+"/"+limitCount);
    						_m.changeCheck();
    					}
    				}
    			});
    		}else {
    			img = (ImageView)layout.findViewById(1000);
    			checkbox = (CheckBox)layout.findViewById(1001);
    		}
    		// The tick box is shown and bound to this position only when a picture could be set;
    		// otherwise it is hidden so no image without a thumbnail can be chosen.
    		if(setImage(img, image.getId(), pos)){
    			checkbox.setVisibility(View.VISIBLE);
    			checkbox.setChecked(image.isChecked());
    			checkbox.setTag(pos);
    		}else
    			checkbox.setVisibility(View.INVISIBLE);
    		return layout;
    	}
    	
    	/**
    	 * Positions at or beyond the cache size are loaded synchronously from the media store and
    	 * rotated; lower positions are served from the cache by id. Because the worker stores
    	 * entries only for the first 48 positions, positions from 48 upward always take the
    	 * synchronous path. Returns false when no bitmap could be found.
    	 */
    	public boolean setImage(ImageView bm,String id,int pos){
    		//能够正常显示图片信息
    		int cached;
    		// Only the size is read under the lock; the map may grow on the worker thread right
    		// after.
    		synchronized(bitmaps){ cached=bitmaps.size(); }
    		if(pos>=cached){
    			Bitmap b = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), Integer.parseInt(id), MediaStore.Images.Thumbnails.MICRO_KIND, null);
    			if(b==null){
    				return false;
    			}
    			//但是注意要旋转正过来
    			int rotation = getExifOrientation(imagesList.get(pos).getPath());
    			if(rotation == 90 || rotation == 180 || rotation == 270) {
    				Matrix matrix = new Matrix();
    				matrix.postRotate(rotation);
    				Bitmap b1 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
    				b.recycle();
    				b=b1;
    			}
    			if(b!=null)
    				bm.setImageBitmap(b);
    			return true;
    		}else{
	    		final Bitmap bitmap;
	    		// A cached entry may be null when the worker found no thumbnail, and that also
	    		// yields false here.
	    		synchronized(bitmaps){ bitmap = bitmaps.get(id); }
				if(bitmap!=null){
					bm.setImageBitmap(bitmap);
					return true;
				}else
					return false;
	    	}
    	}
    }
    
    /**
     * Queries every external image with its id and file path, newest first, then starts thumbnail
     * generation for the first batch.
     */
    public void initImages(final Context context){
    	final List<ImageModel> images = new ArrayList<ImageModel>();
    	//查询媒体数据库
		final ContentResolver cr = context.getContentResolver();
		//遍历媒体数据库
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA}, null, null, "date_added desc");
		if(cursor.moveToFirst()){
			int id = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			int img = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			
			do {
				//获取唯一ID
			    String imgId =  cursor.getString(id);
				String str = cursor.getString(img);
				images.add(new ImageModel(imgId, str));
				
			} while (cursor.moveToNext());
		} 
		cursor.close();
		// The list is assigned only after the cursor is fully read, so the adapter and worker
		// never see a partial list.
		imagesList = images;
		createImageThumbnail();
    }
    
    /**
     * When scrolling changes state and the last visible cell is within 50 positions of the
     * worker's progress, another batch is queued.
     */
    AbsListView.OnScrollListener listScroll=new AbsListView.OnScrollListener(){
    	boolean flag=false;
    	public void onScrollStateChanged(AbsListView view, int scrollState) {
    		if(_gridView.getLastVisiblePosition()>=tIndex-50){
    			createImageThumbnail();
    		}
    	}
    	public void onScroll(AbsListView view, int firstVisibleItem,	int visibleItemCount, int totalItemCount) {
    		if(firstVisibleItem+visibleItemCount == totalItemCount && !flag){
    			flag=true;
    		}else
    			flag=false;
    	}
    };
    
    private void createImageThumbnail(){
    	// Stops once the worker has passed the end of the list, so later scroll events queue
    	// nothing.
    	if(tIndex>=0 && tIndex>=imagesList.size())
    		return;
    	if(threadPool==null){
    		threadPool = Executors.newSingleThreadExecutor();
    	}
    	//新增线程来生成图片，否则画图太慢了
    	threadPool.execute(new Runnable(){
			// Processes up to 51 positions per run while advancing tIndex 50 times: when index
			// passes 50 the loop breaks without incrementing, so the last position of a batch is
			// processed again at the start of the next one. For example, starting at 0 a run
			// handles 0 to 50 and leaves tIndex at 50.
			public void run(){
				int index=0;
				while(tIndex<imagesList.size()){
					Bitmap b=null;
					// Only the first 48 positions fetch a micro thumbnail, which bounds the cache
					// to 48 entries; later positions only have their EXIF data read here.
					if(tIndex<48){
						//只保存48个
						b = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), Integer.parseInt(imagesList.get(tIndex).getId()), MediaStore.Images.Thumbnails.MICRO_KIND, null);
					}
					//转向
					final int rotation = getExifOrientation(imagesList.get(tIndex).getPath());
					// Rotation is skipped when no thumbnail was fetched, since there is nothing to
					// rotate.
					if(b!=null && (rotation == 90 || rotation == 180 || rotation == 270)) {
						Matrix matrix = new Matrix();
						matrix.postRotate(rotation);
						Bitmap b1 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
						b.recycle();
						b=b1;
					}
					// Stores the result even when null, so these ids count toward the cache size
					// used by setImage.
					if(tIndex<48)
						synchronized(bitmaps){ bitmaps.put(imagesList.get(tIndex).getId(), b); }
					index++;
					if(index>50)
						break;
					else
						tIndex++;
				}
				// One refresh per batch rather than per image keeps UI work on the handler low.
				Message m = handler.obtainMessage();
				m.what=10;
				handler.sendMessage(m);
			}
		});
    }	
    
    /**
     * Reads the EXIF orientation tag and maps the three rotate values to 90, 180 or 270 degrees;
     * any other value, a missing tag or an unreadable file yields 0.
     */
    public static int getExifOrientation(String filepath) {
    	int degree = 0;
    	ExifInterface exif = null;

    	try {
		    exif = new ExifInterface(filepath);
    	} 
    	catch (IOException ex) {}

    	if (exif != null) {
		    int orientation = exif.getAttributeInt("Orientation", -1);
		    if (orientation != -1) {
				switch(orientation) {
				    case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
		
				    case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
		
				    case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				}
		
		    }
    	}

    	return degree;
    }
    
    //按新宽度等比缩放后压缩为JPEG
	private void compress(Bitmap bm, ByteArrayOutputStream stream, float newW) {  
		// Height is scaled by the same factor as width, so the aspect ratio is kept.
		float lsScale = newW/bm.getWidth();
		Matrix m = new Matrix();
		m.setScale(lsScale, lsScale);
		//压缩质量
		int nRatio = 30720000/bm.getByteCount();
		// The quality is clamped to 50..100; a bitmap of 409600 bytes gives 30720000/409600 = 75,
		// while smaller bitmaps hit 100 and larger ones bottom out at 50.
		if(nRatio>100)
			nRatio=100;
		else if(nRatio<50)
			nRatio=50;
		Bitmap newBM = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true); 
		// Clearing first means the stream holds only this JPEG even if it was used before.
		stream.reset();
		newBM.compress(Bitmap.CompressFormat.JPEG, nRatio, stream);
	}
	//后台上传数据所需线程
	class PostThread extends Thread{
		/**
		 * Bitmaps to upload, one request each; null entries are skipped.
		 */
		private Bitmap[] bitMaps=null;
		public PostThread(Bitmap[] maps){
			bitMaps = maps;
		}
		/**
		 * Sends each bitmap's JPEG bytes as the body of its own connection and joins all replies
		 * with ";", for example "a;b" for two uploads, though lines within one reply are joined
		 * with nothing. The first failure posts message 21 and ends the run, so later images are
		 * not sent; otherwise message 20 carries the joined text.
		 */
		public void run(){
			if(bitMaps==null)
				return;
			isSubmit=true;
			//组装数据
			String url = Parameter.SERVER_URL+"fetch/filepost.jsp";
			HttpURLConnection conn=null;
			OutputStream out=null;
			StringBuilder br=new StringBuilder();
			for(int i=0;i<bitMaps.length;i++){
				Bitmap bitMap = bitMaps[i];
				if(bitMap==null)
					continue;
				try {
					URL str = new URL(url);
					conn = (HttpURLConnection)str.openConnection();
					conn.setConnectTimeout(10000);
							
					// The login cookie goes with each request when one is available.
					String cookie = LoginAction.getInstance().getCookie();
					if(cookie!=null)
						conn.setRequestProperty("Cookie",cookie);
					
					conn.addRequestProperty("type", "jpg");
					if(tid!=null){
						conn.addRequestProperty("tid", tid);
					}
					//带参数的请求
					conn.setRequestMethod("GET");
					conn.setDoOutput(true);
					out = conn.getOutputStream();
					//按照比例平均调整
					int bmW = bitMap.getWidth();
					int bmH = bitMap.getHeight();
					boolean _commpress=false;
					// Anything wider than 1920 or taller than 1080 is shrunk by the tighter ratio;
					// a 4000x3000 image gives ratios 0.48 and 0.36, so the new width is 1440 and
					// compress scales the height to 1080.
					if(bmW>1920 || bmH>1080){
						double _n = (double)1920/bmW;
						double _m = (double)1080/bmH;
						if(_m<_n){
							bmW=(int)(bmW*_m);
						}else{
							bmW=(int)(bmW*_n);
						}
						_commpress=true;
					}
					// Images within the bound are sent at full JPEG quality without scaling.
					ByteArrayOutputStream bs = new ByteArrayOutputStream();
					if(_commpress)
						compress(bitMap, bs, bmW);
					else
						bitMap.compress(Bitmap.CompressFormat.JPEG, 100, bs);
					byte[] imagebyte = bs.toByteArray();
					if(imagebyte!=null)
						out.write(imagebyte);
					// Reading the response completes the request, so the body must be fully
					// written before this line.
					BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf8"));
					if(br.length()>0)
						br.append(";");
					String _str=null;
					while((_str=in.readLine())!=null){
						br.append(_str);
					}
					in.close();
					
					//清理下内存，延迟
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
					Message m = handler.obtainMessage();
		    		m.what=21;
					m.obj = "数据提交失败";
					handler.sendMessage(m);
					return;
				}finally{
					// Each connection is closed before the next image so only one is open at a
					// time.
					if(out!=null){
						try{
							out.close();
						}catch(Exception e){}
					}
					if(conn!=null)
						conn.disconnect();
				}
			}
			// Reached only when no image failed; an array of only nulls still reports success with
			// an empty string.
			Message m = handler.obtainMessage();
			m.what=20;
			m.obj = br.toString();
			handler.sendMessage(m);
		}
	}
}
