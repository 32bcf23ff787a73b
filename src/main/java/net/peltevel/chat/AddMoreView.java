/*
 * Builds the chat screen's "more" panel, whose four tiles open a picture picker, the camera, a
 * file list and a location screen, and it drives a hold-to-talk voice recorder. getView must run
 * first: it sets the screen metrics and panel height that the tile layout, the pixel conversion
 * and the voice recorder rely on, and getAudioButton needs the recorder it creates. Once the other
 * activities return, doSelect and finishCamera send what was picked. Images and voice clips go
 * through FilePostThread on one background executor, which uploads the file over HTTP and then
 * sends the prepared chat message over the web socket. doUpAnimation and doDownAnimation resize
 * the chat list and this panel together so their combined height stays fixed while the panel
 * slides in or out.
 */
package net.peltevel.chat;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.peltevel.MyApplication;
import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.activity.PictureSelectActivity;
import net.peltevel.common.UITools;
import net.peltevel.main.LoginAction;
import net.peltevel.tools.VoiceInput;
import net.peltevel.view.ColumnWaveView;

public class AddMoreView {
	/**
	 * Static, so every instance shares it; each entry is read as {size, name, path} by
	 * doFileSelect, and selectFiles empties it before opening the file list.
	 */
	private static ArrayList<String[]> exhFiles = null;
	
	private Activity activity = null;
	private int screenWidth = -1;
	private int screenHeight = -1;
	private FrameLayout mainFrame = null;
	private MessageSender messageSender = null;
	private int viewHeight = 0;
	/**
	 * Target list height of the running animation; the update listeners read it to size the panel
	 * and to detect the last frame.
	 */
	private int newHeight = -1;
	/**
	 * Starts true because getView returns the panel visible; hide and show return early on a
	 * repeated call, so a double call costs nothing.
	 */
	private boolean show = true;
	public int getViewHeight() {
		return viewHeight;
	}
	public boolean isShow() {
		return show;
	}
	
    public void hide() {
        if(!show) return; 
	    show = false;
		mainFrame.setVisibility(FrameLayout.GONE);
	}
    public void show() {
    	if(show) return;
    	show = true;
        mainFrame.setVisibility(FrameLayout.VISIBLE);
    }
    
    /**
     * Only grows the panel back to viewHeight; a panel already at full height or taller is left
     * alone. It is needed after doDownAnimation, which can shrink the panel to 0.
     */
    protected void restoreHeight() {
    	//取面板的高度
    	if(mainFrame.getHeight() >= viewHeight) return;
    	//恢复面板高度
    	mainFrame.getLayoutParams().height = viewHeight;
		mainFrame.requestLayout();
    }
	
	/**
	 * The sender builds every outgoing message and owns the socket send, so this class only
	 * gathers and uploads the content.
	 */
	protected AddMoreView(MessageSender messageSender) {
		this.messageSender = messageSender;
	}

    /**
     * Must be called before any other method: it fills in scale, screen size and viewHeight, which
     * ItemUnitManage reads in its field initializers, and it creates voiceInput, which
     * initAudioInput and getAudioButton use.
     */
    public View getView(Activity activity, ViewGroup viewGroup) {
    	this.activity = activity;
    	scale = this.activity.getBaseContext().getResources().getDisplayMetrics().density;
    	screenWidth = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
    	screenHeight = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // Example: at density 2.0 the panel is 340 px tall.
        viewHeight = getDip2Pix(170);
    	
    	FrameLayout frame = new FrameLayout(activity);
    	frame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, viewHeight));
    	frame.setBackgroundColor(Color.parseColor("#F7F7F7"));
    	mainFrame = frame;
    			
    	//隔离线
    	View line = new View(activity);
    	line.setBackgroundColor(Color.parseColor("#EEEEEE"));
    	line.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getDip2Pix(0.5)));
    	frame.addView(line);
    	
    	// Created after viewHeight and screenWidth are set, because its fields are computed once
    	// at construction; each createItem places a tile at the current left offset and nextItem
    	// moves the offset right.
    	ItemUnitManage itemUnitManage = new ItemUnitManage();
    	//图片
    	FrameLayout from = itemUnitManage.createItem(R.drawable.chat_photo, "图片");
    	from.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPicture();
			}
    	});
    	itemUnitManage.nextItem();
    	
    	//相机
    	FrameLayout fromItem = itemUnitManage.createItem(R.drawable.chat_camera, "拍照");
    	fromItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCamera();
			}
		});
    	itemUnitManage.nextItem();
    	
    	//文件
    	fromItem = itemUnitManage.createItem(R.drawable.chat_filex, "文件");
    	fromItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectFiles();
			}
		});
    	itemUnitManage.nextItem();
    	
    	//位置
    	fromItem = itemUnitManage.createItem(R.drawable.chat_address, "位置");
    	fromItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLocation();
			}
		});
    	
		// Created before initAudioInput so that the status listener can be attached there.
		voiceInput = new VoiceInput(activity, null);
		voiceInput.setInputType(2);
		voiceInput.setOnDataReceiveListener(mOnDataReceiveListener); 
    	
		// The audio folder is created up front so the recorder's onStart can write a new .wav file
		// into it straight away.
		String voicePath = ImPathManage.getPathOfAudio();
		File voiceFile = new File(voicePath);
		if(!voiceFile.exists()) {
			voiceFile.mkdirs();
		}
		initAudioInput(viewGroup);
		
    	return frame;
    }
    
    /**
     * Splits the recorder's result string: the text before the last ';' is the path to upload, and
     * the text after the last '/' is the file name shown in chat. A string without either
     * character is used whole. The work moves to the main-thread handler with a time-based id.
     */
    private VoiceInput.OnDataReceiveListener mOnDataReceiveListener = new VoiceInput.OnDataReceiveListener() {
        @Override
		public void onDataReceive(String jsonArrays) {
			//截取最后一个分号之前的部分
			String audioMsg = null;
			int index = jsonArrays.lastIndexOf(";");
			if(index != -1) {
				audioMsg = jsonArrays.substring(0, index);
			}else {
				audioMsg = jsonArrays;
			}
			long dataId = System.currentTimeMillis();
			
			//处理声音文件
			index = jsonArrays.lastIndexOf("/");
			String fileName = jsonArrays;
			if(index != -1) {
				fileName = jsonArrays.substring(index+1);
			}
			// Sending through the handler makes the message building and the executor submit
			// happen on the main looper.
			Message message = handler.obtainMessage();
			message.what = 100;
			message.obj = new String[] { fileName, ""+dataId, audioMsg };
			handler.sendMessage(message);
		}
	};
    
	/**
	 * Bound to the main looper. Message 100 carries {fileName, id as text, upload path}; the id is
	 * parsed back to a long so the chat entry and the upload share it.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				String[] dataArray = (String[])msg.obj;
				long dataId = Long.parseLong(dataArray[1]);
				String audioMsg = dataArray[2];
				// The message is built first but only sent by FilePostThread after the upload, so
				// other chat users never see a voice entry whose file was not posted.
				String sendText = messageSender.dealAudioMessage(dataArray[0], dataId);
				FilePostThread thread = new FilePostThread(audioMsg, "voice", dataId);
				thread.packageMessage = sendText;
				eService.execute(thread);
				break;
			}
		}
	};
	
	private ColumnWaveView columnWaveView = null;
	private String voiceFilePath = null;
	private VoiceInput voiceInput = null;
	
    /**
     * Puts a waveform overlay into the caller's view group rather than into the panel, so it can
     * float over the chat while the user records. It starts invisible until a recording starts.
     */
    private void initAudioInput(ViewGroup viewGroup) {
		ColumnWaveView waveView = new ColumnWaveView(activity);
		waveView.setBackgroundColor(Color.parseColor("#80A0A0A0"));
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getDip2Pix(200), getDip2Pix(80));
		// Centres the 200 dp overlay: its left edge sits 100 dp left of the screen's middle, and
		// its top is at 53% of the screen height.
		layoutParams.leftMargin = screenWidth/2-getDip2Pix(100);
		layoutParams.topMargin = (int) (screenHeight*0.53);
		waveView.setLayoutParams(layoutParams);
		waveView.setVisibility(View.INVISIBLE);
		viewGroup.addView(waveView);
		columnWaveView = waveView;
		if(voiceInput != null) {
			voiceInput.setOnVoiceStatusListener(OnStatusChangeListener);
		} 
	}
    
    /**
     * Each recording gets a new time-stamped .wav path in the audio folder. Decibel samples feed
     * the waveform, and the talk button is shaded while recording and turns white again when it
     * stops.
     */
    private VoiceInput.OnStatusChangeListener OnStatusChangeListener = new VoiceInput.OnStatusChangeListener() {

		@Override
		public void onStart() {
			voiceFilePath = ImPathManage.getPathOfAudio()+System.currentTimeMillis()+".wav";
			voiceInput.setOuterSaveFile(voiceFilePath);
			columnWaveView.clearData();
			columnWaveView.setVisibility(View.VISIBLE);
			if(audioButton != null) {
				audioButton.setBackgroundColor(Color.parseColor("#E0E0E0"));
			}
		}

		@Override
		public void onProgress(double nowDB) {
			columnWaveView.addSoundMeterItem(nowDB);
			// postInvalidate is used because it can be called from a thread other than the UI
			// thread.
			columnWaveView.postInvalidate();
		}

		@Override
		public void onFinish() {
			if(audioButton != null) {
				audioButton.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}
			columnWaveView.setVisibility(View.GONE);
		}
    	
    };
    
    /**
     * Called once a picker activity has returned: 1 sends the chosen pictures and 2 sends the
     * chosen files. Any other value does nothing.
     */
    public void doSelect(int selectType) {
		if(selectType == 1) {
			doPictureSelect();
		}else if(selectType == 2) {
			doFileSelect();
		}
	}
    
    /**
     * The location text is dropped silently if the socket is not connected or no chat is open.
     */
    public void setLocationInfo(String locationInfo) {
    	if(MyApplication.webSocket == null || !MyApplication.webSocket.isConnected()) return;
		if(ChatList.currentChatList == null) return;	//当前没有对话的用户
		String sendText = messageSender.dealLocationMessage(locationInfo);
		messageSender.sentPackageBySocket(sendText);
    }
    
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * A single thread, so uploads run one after another in the order they were queued, and their
	 * socket messages go out in that order too.
	 */
	private ExecutorService eService = Executors.newSingleThreadExecutor();
	/**
	 * Shared with PictureSelectActivity through outerRefFiles, so the picker writes its choices
	 * straight into this list.
	 */
	protected ArrayList<String> files = null;
    /**
     * Ignores a cancelled capture, which leaves no file; otherwise it replaces the list with the
     * one photo and sends it like a picked picture.
     */
    public void finishCamera() {
    	if(takeJpgile == null || !takeJpgile.exists()) return;
    	if(files == null) {
    		files = new ArrayList<String>();
    	}else {
    		files.clear();
    	}
    	files.add(takeJpgile.getAbsolutePath());
    	doPictureSelect();
    }
    
    public static void addFileInfo(String[] fileInfo) {
    	if(exhFiles == null) {
    		exhFiles = new ArrayList<String[]>();
    	}
    	exhFiles.add(fileInfo);
    }
    
    /**
     * Each file becomes one message with the text "name;path;size". No upload is queued, unlike
     * images and voice clips. Example: {"2048", "a.pdf", "/x/a.pdf"} gives "a.pdf;/x/a.pdf;2048".
     */
    private void doFileSelect() {
    	if(exhFiles == null) return;
    	StringBuilder sb = new StringBuilder();
    	for(int i=0; i<exhFiles.size(); i++) {
    		if(sb.length() > 0) sb.delete(0, sb.length());
    		String[] fileInfo = exhFiles.get(i);
    		String fileSize = fileInfo[0];
			String fileName = fileInfo[1];
			String filePath = fileInfo[2];
			sb.append(fileName).append(";").append(filePath).append(";").append(fileSize);
			//发送文件消息
			String sendText = messageSender.dealFileMessage(sb.toString());
			messageSender.sentPackageBySocket(sendText);
    	}
    }
    
    /**
     * Needs files to be non-null, which selectPicture or finishCamera ensure. Like
     * setLocationInfo, it does nothing without a connected socket and an open chat.
     */
    private void doPictureSelect() {
    	if(MyApplication.webSocket == null || !MyApplication.webSocket.isConnected()) return;
		if(ChatList.currentChatList == null) return;	//当前没有对话的用户
		for(int i=0; i<files.size(); i++) {
			String fileName = null;
			String pathname = files.get(i);
			// The time-based id names the thumbnail, keeping the original extension. Example:
			// "/p/img.png" becomes "<id>.png"; a path with no dot gets a bare id.
			long dataId = System.currentTimeMillis();
			int idx = pathname.lastIndexOf(".");
			if(idx != -1) {
				fileName = dataId+pathname.substring(idx);
			}else {
				fileName = ""+dataId;
			}
			
			// A thumbnail 150 px wide is written to the thumbnail folder, and the message refers
			// to it as "thumbName,originalPath".
			Bitmap bm = getBitMap(pathname);
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
			compress(bm, baos, 150);
    		bm.recycle();
			
			String tempPath = ImPathManage.getPathOfThumbnail();
			File thumbnailFile = new File(tempPath);		//放入缩略图目录
			if(!thumbnailFile.exists()) {
				thumbnailFile.mkdirs();
			}
			
			// If writing the thumbnail fails, sendText stays null: the original is still uploaded,
			// but FilePostThread sends no chat message.
			String sendText = null;
			try {
				tempPath = tempPath+fileName;
				FileOutputStream fos = new FileOutputStream(tempPath);
				try {
					fos.write(baos.toByteArray());
				} finally {
					fos.close();
				}
				
				sendText = messageSender.dealImageMessage(fileName+","+pathname, dataId);
			} catch (Exception e) {}
			
			FilePostThread thread = new FilePostThread(pathname, "image", dataId);
			thread.packageMessage = sendText;
			eService.execute(thread);
		}
    }
    
    /**
     * Turns the bitmap upright when EXIF reports 90, 180 or 270 degrees. The unrotated decode is
     * recycled, so the caller owns only the returned bitmap.
     */
    private Bitmap getBitMap(String pathname) {
		Bitmap bitmap = null;
		int digree = PictureSelectActivity.getExifOrientation(pathname);
		if (digree == 90 || digree == 180 || digree == 270) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap = BitmapFactory.decodeFile(pathname);// 解码图片文件
			Matrix matrix = new Matrix();
			matrix.postRotate(digree);
			
			Bitmap nbm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			bitmap.recycle();
			bitmap = nbm;
		}else {
			bitmap = BitmapFactory.decodeFile(pathname);
		}
		return bitmap;
	}

	/**
	 * Scales the bitmap to ww pixels wide, keeping its aspect ratio. Example: 3000 px wide with ww
	 * 150 gives a zoom of 0.05.
	 */
	private void compress(Bitmap bm, ByteArrayOutputStream baos, float ww) {
		float zoom = ((float)ww)/bm.getWidth();
		Matrix m = new Matrix();
		m.setScale(zoom, zoom);
		// The JPEG quality comes from the source byte count and is clamped to 50..100. Example: a
		// 4000x3000 ARGB bitmap has 48,000,000 bytes, giving 0, which rises to 50; a small one
		// could exceed 100 and is capped.
		int bc = 30720000/bm.getByteCount();
		if(bc > 100) {
			bc = 100;
		}else if(bc < 50) {
			bc = 50;
		}
		Bitmap nbm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
		baos.reset();
		nbm.compress(Bitmap.CompressFormat.JPEG, bc, baos);
	}
    
    /**
     * Stops if storage permission is missing. The result arrives through the activity under
     * request code 2020, which then leads to doSelect(1).
     */
    private void selectPicture() {
    	if(activity instanceof ChatActivity) {
    		((ChatActivity) activity).permitClick();
    	}
    	if(!UITools.isGrantExternalRW(activity)) return;
    	if(files == null) {
    		files = new ArrayList<String>();
    	}else {
    		files.clear();
    	}
    	// The picker has to hold this same list object, since doPictureSelect later reads the
    	// choices from files.
    	PictureSelectActivity.outerRefFiles = files;
    	String pathname = ImPathManage.getPathOfImage();
		File file = new File(pathname);
		if(!file.exists()) {
			file.mkdirs();
		}
		pathname = ImPathManage.getPathOfImage()+System.currentTimeMillis()+".jpg";
		files.add(pathname);
		
		Intent the = new Intent();
		// At most 10 pictures can be chosen each time the picker opens.
		PictureSelectActivity.limitCount = 10;	//每次选择前最多10张
		the.setClass(activity, PictureSelectActivity.class);
		the.putExtra("notShowCamera", "1");
		activity.startActivityForResult(the, 2020);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
    
    private File takeJpgile = null;
    /**
     * The photo path is stored in takeJpgile before launching, so finishCamera can later find the
     * file the camera wrote.
     */
    private void showCamera() {
    	if(activity instanceof ChatActivity) {
    		((ChatActivity) activity).permitClick();
    	}
    	if(!UITools.isGrantCamera(activity)) return;
    	String cameraPath = ImPathManage.getPathOfImage();
		File camera = new File(cameraPath);
		if(!camera.exists()) {
			camera.mkdirs();
		}
		Intent cIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraPath = ImPathManage.getPathOfImage()+System.currentTimeMillis()+".jpg";
    	takeJpgile = new File(cameraPath);
    	Uri photoURI = null;
    	if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
    		photoURI = Uri.fromFile(takeJpgile);
      	} else {
      		photoURI = FileProvider.getUriForFile(activity, MyApplication.getContext().getPackageName()+".FileProvider", takeJpgile);
      	}
		cIntent.putExtra(MediaStore.Images.ImageColumns.ORIENTATION, 0);
		cIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
    	try {
    		activity.startActivityForResult(cIntent, 3469);
    	}catch(Exception e) {
    	}
    }
    
    /**
     * The old file choices are cleared first, so the next doSelect(2) sends only what is picked
     * this time.
     */
    private void selectFiles() {
    	if(exhFiles != null) exhFiles.clear();
    	Intent the = new Intent();
		the.setClass(activity, ExhFileListActivity.class);
		activity.startActivityForResult(the, 2021);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
    
    /**
     * Shows a toast if both GPS and network location are off. Otherwise it checks location
     * permission and then opens the location screen under request code 2022.
     */
    private void showLocation() {
    	LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    	//获取gps定位的状态
    	boolean isOpenGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	boolean isOpenNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    	if(!isOpenGps && !isOpenNetwork) {
    		Toast.makeText(activity, "没有开启定位服务功能", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	if(activity instanceof ChatActivity) {
    		((ChatActivity) activity).permitClick();
    	}
    	if(!UITools.isGrantLocation(activity)) return;
    	Intent the = new Intent();
		the.setClass(activity, LocationActivity.class);
		activity.startActivityForResult(the, 2022);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
    
    private boolean isImageRotate(String pathname, InputStream is) throws Exception {
    	int digree = PictureSelectActivity.getExifOrientation(pathname);
    	if(digree == 90 || digree == 180 || digree == 270) {
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		Bitmap bitmap = BitmapFactory.decodeFile(pathname);
			Matrix matrix = new Matrix();
			matrix.postRotate(digree);
			Bitmap nbm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			bitmap.recycle();
			
			int leng = nbm.getByteCount();
			ByteBuffer buf = ByteBuffer.allocate(leng);
			byte[] arrays = buf.array();
			baos.write(arrays);
			InputStream nis = new ByteArrayInputStream(baos.toByteArray());
    	}
    	return false;
    }

    private TextView audioButton = null;
    /**
     * Must be called after getView, because its touch listener comes from voiceInput. The button
     * starts hidden, and the status listener changes its colour while recording.
     */
    public TextView getAudioButton(Context context, ViewGroup.LayoutParams param) {
    	TextView btn = new TextView(context);
		btn.setLayoutParams(param);
		btn.setBackground(UITools.createShape(MyApplication.getDip2Pix(3), "#FFFFFF"));
		btn.setTextColor(Color.parseColor("#303030"));
		btn.setGravity(Gravity.CENTER);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);	//系统缩放的字号
		btn.getPaint().setFakeBoldText(true);  
		btn.setText("按住 说话");
		btn.setVisibility(View.GONE);
		btn.setOnTouchListener(voiceInput.onTouchListener);
		audioButton = btn;
		return btn;
    }

    /**
     * Lays out four tiles of 64 dp in one row with five equal gaps. Example: at density 2.0 on a
     * 1080 px screen the tile is 128 px and each gap is (1080-512)/5 = 113 px.
     */
    class ItemUnitManage {
    	private int itemWidth = getDip2Pix(64);	//CV显示区域
    	private int padX = (screenWidth-itemWidth*4)/5;
    	/**
    	 * Places the tile row so that it sits around the panel's middle. Example: 340/2 - 128*0.8
    	 * = 67.6, truncated to 67 px; the label goes 5 dp below the tile.
    	 */
    	private int padY = (int) (viewHeight/2-itemWidth*0.8);
    	private int imgWidth = getDip2Pix(30);	//实际显示区域
    	private int imgMargin = (itemWidth-imgWidth)/2;
    	private int left = padX;
    	private int txtTop = padY + itemWidth + getDip2Pix(5);
    	private int radius = getDip2Pix(10);
    	ItemUnitManage() {
    	}
    	
    	/**
    	 * The tile and its label are both added straight to mainFrame, so the label sits below the
    	 * tile rather than inside it. Only the tile is returned, so only the tile responds to
    	 * clicks.
    	 */
    	protected FrameLayout createItem(int resourceId, String desc) {
    		//综合容器
    		FrameLayout nl = new FrameLayout(activity);
    		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(itemWidth, itemWidth);
    		layoutParams.leftMargin = left;
    		layoutParams.topMargin = padY;
    		nl.setLayoutParams(layoutParams);
    		
    		Drawable drawable = UITools.createShape(radius, "#FFFFFF");
    		nl.setBackground(drawable);
    		mainFrame.addView(nl);
    		
    		//图标
    		ImageView iv = new ImageView(activity);
        	iv.setImageResource(resourceId);
        	FrameLayout.LayoutParams ivP = new FrameLayout.LayoutParams(imgWidth, imgWidth);
    		ivP.leftMargin = imgMargin;
    		ivP.topMargin = imgMargin;
        	iv.setLayoutParams(ivP);
        	nl.addView(iv);
        	
        	//文字说明
        	TextView txt = new TextView(activity);
    		txt.setTextColor(Color.parseColor("#909090"));
        	txt.setGravity(Gravity.CENTER);
        	txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        	txt.setText(desc);
        	FrameLayout.LayoutParams textP = new FrameLayout.LayoutParams(itemWidth, getDip2Pix(20));
        	textP.leftMargin = left;
        	textP.topMargin = txtTop;
        	txt.setLayoutParams(textP);
        	mainFrame.addView(txt);
        	return nl;
    	}
    	
    	protected void nextItem() {
    		left = left + itemWidth + padX;
    	}
    }

    /**
     * Uploads one file, sending its type, name and id as request headers and the file bytes as the
     * body. It then reads one reply buffer, and only after that sends packageMessage over the
     * socket.
     */
    class FilePostThread implements Runnable {
	    private String filePath = null;
	    private String fileType = null;
	    private long fileId = -1;
	    protected String packageMessage = null;
	    public FilePostThread(String filePath, String fileType, long fileId) {
	    	this.filePath = filePath;
	    	this.fileType = fileType;
	    	this.fileId = fileId;
	    }

		@Override
		public void run() {
			String connectUrl = Parameter.SERVER_URL+"im/filepost.jsp";
			String fileName = filePath;
			int index = filePath.lastIndexOf("/");
			if(index != -1) {
				fileName = filePath.substring(index+1);
			}
			
			URL url = null;
			HttpURLConnection conn = null;
			InputStream is = null;
			OutputStream os = null;
			try {
				url = new URL(connectUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(2*60*1000);
				String cookie = LoginAction.getInstance().getCookie();
				
				if(cookie != null) {
					conn.setRequestProperty("Cookie",cookie);
				}
				conn.addRequestProperty("fileType", fileType);
				conn.addRequestProperty("fileName", fileName);
				conn.addRequestProperty("fileId", fileId+"");
				conn.setRequestMethod("GET");
				conn.setDoOutput(true);
				
				// For images, isImageRotate is consulted, and the bytes are streamed only when it
				// returns false; every other type is always streamed.
				if(!"image".equals(fileType) || !isImageRotate(filePath, null)) {
					byte[] buffer = new byte[4096];
					int len = -1;
					InputStream fis = new FileInputStream(filePath);
					try {
						os = conn.getOutputStream();
						while((len = fis.read(buffer)) != -1) {
							os.write(buffer, 0, len);
						}

						is = conn.getInputStream();
						is.read(buffer);
					} finally {
						fis.close();
					}
				}
				// Reached only when nothing above threw, so a failed upload never sends its chat
				// message.
				if(packageMessage != null) {
					messageSender.sentPackageBySocket(packageMessage);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("test1", "文件提交失败。。。");
			}finally {
				try {
					if(os != null) os.close();
				}catch(Exception e) {}
				try {
					if(is != null) is.close();
				}catch(Exception e) {}
				if(conn != null) conn.disconnect();
			}
		}
    	
    }

	private float scale = 0;

	/**
	 * Rounds to the nearest pixel. Example: 0.5 dp at density 3.0 gives 2. It returns 0 until
	 * getView has set scale.
	 */
	public int getDip2Pix(double dip) {
		return (int) (dip * scale + 0.5);
	}

	/**
	 * Animates the chat list from distance down to height over 300 ms while the panel takes the
	 * difference, so list plus panel stays at viewHeight + height. Needs an open chat list.
	 */
	public void doUpAnimation(int distance, int height) {
		this.newHeight = height;
		// The clamp keeps the first panel height, viewHeight + height - distance, from going below
		// 0. Example: viewHeight 340, height 860 and distance 1400 clamps to 1200, so the panel
		// grows 0 → 340.
		if (distance > viewHeight + height) {
			distance = viewHeight + height;
		}

		ValueAnimator valueAnimator = ValueAnimator.ofInt(distance, height);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int nowY = (Integer) animation.getAnimatedValue();
				ViewGroup.LayoutParams params = ChatList.currentChatList.listView
						.getLayoutParams();
				params.height = nowY;
				ChatList.currentChatList.listView.requestLayout();

				params = mainFrame.getLayoutParams();
				params.height = viewHeight+newHeight-nowY;
				mainFrame.requestLayout();
				if (nowY == newHeight) {
					ChatList.currentChatList.showPanelEnd(newHeight);
				}
			}
		});
		valueAnimator.setDuration(300);
		valueAnimator.start();
	}

	private int oldHeight = -1;
	/**
	 * Grows the list from distance to height while the panel shrinks by the same amount. On the
	 * last frame the chat list is told the panel is gone.
	 */
	public void doDownAnimation(int distance, int height) {
		this.oldHeight = distance;
		this.newHeight = height;
		ValueAnimator valueAnimator = ValueAnimator.ofInt(distance, height);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int nowY = (Integer) animation.getAnimatedValue();
				ViewGroup.LayoutParams params = ChatList.currentChatList.listView
						.getLayoutParams();
				params.height = nowY;
				ChatList.currentChatList.listView.requestLayout();

				// Starts at viewHeight and is clamped at 0. Example: viewHeight 340, distance 860
				// and height 1200 shrinks the panel 340 → 0; restoreHeight can later bring it
				// back.
				int ch = viewHeight+oldHeight-nowY;
				if(ch < 0) ch = 0;
				params = mainFrame.getLayoutParams();
				params.height = ch;
				mainFrame.requestLayout();
				if (nowY == newHeight) {
					ChatList.currentChatList.dismissActionEnd(newHeight);
				}
			}

		});
		valueAnimator.setDuration(300);
		valueAnimator.start();
	}

}
