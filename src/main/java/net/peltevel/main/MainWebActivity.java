/*
 * Hosts one web page in a WebView, configured by the WebParameter that the caller leaves in
 * TempSaveObject, and exposes this activity to page scripts as "_chyObj". Script calls land on the
 * @JavascriptInterface methods, which either start picker or detail activities or post a Message
 * to the main-looper handler, because those calls arrive off the UI thread. Results from started
 * activities come back through onActivityResult and are pushed into the page by loading
 * "javascript:" URLs. onCreate must build the WebView before setContentView and the first load.
 * navigate saves the current WebParameter in a single TempSaveObject slot, and onDestroy puts it
 * back.
 */
package net.peltevel.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;

import net.peltevel.MyApplication;
import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.activity.PictureSelectActivity;
import net.peltevel.activity.SelectCustomerActivity;
import net.peltevel.activity.SelectUserActivity;
import net.peltevel.attend.DialyAttendActivity;
import net.peltevel.attend.OuterAttendActivity;
import net.peltevel.common.DataUtil;
import net.peltevel.common.FileOpen;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.main.sel.ResourceSelect;
import net.peltevel.qrcode.QRExecutor;
import net.peltevel.qrcode.QrScanActivity;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.tools.ViewSizeObserve;
import net.peltevel.tools.VoicePlay;
import net.peltevel.view.ImagePreview;
import net.peltevel.view.calendar.CalendarDailog;

/**
 * 内嵌WEB
 */
public class MainWebActivity extends Activity implements Serializable {
	/**
	 * Created once in initWebview. Stays null when onCreate returns early, either for the login
	 * redirect or because no WebParameter is present.
	 */
	private WebView webview;
	private ProgressDialog dialog = null;
	/**
	 * Built by createProgressBar after the WebView is added to mainLayout, so it draws above the
	 * page. Null until initWebview has run, which is why the show and hide helpers check it.
	 */
	private ProgressBar progressBar = null;
	
	/**
	 * Relative page URLs are appended to this base. It is also the cookie domain in setCookie and
	 * the reference host and port for isServerUrl.
	 */
	private final String serverUrl = Parameter.SERVER_URL;
	/**
	 * Display density, read in onCreate. It stays 0 before that, so getDip2Pix returns 0 until
	 * onCreate runs.
	 */
	private float scale = 0f;
	
	/**
	 * Root layout. Children stack in the order they are added: status-bar strip, WebView, native
	 * header, progress bar, then overlays added later such as image previews, the sign panel and
	 * the file selector.
	 */
	private FrameLayout mainLayout = null;
	
	protected boolean isAuth = true;
	
	/**
	 * Read from TempSaveObject.webParameter in onCreate. Most later callbacks dereference it
	 * without a null check, so they rely on onCreate having found a value.
	 */
	private WebParameter webParameter = null;
	
	private String tagData = null;
	
	/**
	 * Layout chosen in initWebview for one of three header modes. The same object is later resized
	 * by the size-observer callback.
	 */
	FrameLayout.LayoutParams pWebLayout = null;
	
	/**
	 * TopNavigator view. Its height is subtracted when the visible frame shrinks, and handler
	 * codes 1200/1201 show or hide it.
	 */
	private View header = null;
	/**
	 * Cleared by onReceivedError when a page load fails.
	 */
	private boolean isNotError = true;
	
	public String getBaseUrl() {
		return this.serverUrl;
	}
	
	/**
	 * Adds directly to the layout, so it must be called on the UI thread. Script-thread callers
	 * use addViewByHandler instead.
	 */
	public void addView(View view) {
		this.mainLayout.addView(view);
	}
	
	/**
	 * Code 9000 makes the handler add the view. When the view is an ImagePreview, the handler also
	 * records it as onShowView so the back key can close it.
	 */
	public void addViewByHandler(View view) {
		Message msg = this.handler.obtainMessage();
    	msg.obj = view;
    	msg.what = 9000;
    	this.handler.sendMessage(msg);
	}
	
	/**
	 * Code 9001 makes the handler look up viewId inside mainLayout and re-show it, but only if it
	 * is an ImagePreview.
	 */
	public void showViewByHandler(int viewId) {
		Message msg = this.handler.obtainMessage();
    	msg.obj = viewId;
    	msg.what = 9001;
    	this.handler.sendMessage(msg);
	}
	
	/**
	 * Runs the script in the current page by loading a javascript: URL. Must be called on the UI
	 * thread; execJsOnMainThread routes the same action through handler code 904.
	 */
	public void execJavaScript(String script) {
		this.webview.loadUrl("javascript:" + script);
	}
	
	public void execJsOnMainThread(String script) {
		Message msg = this.handler.obtainMessage();
        msg.what = 904;
        msg.obj = script;
        this.handler.sendMessage(msg);
	}
	
	public void showProgressBar() {
		if (this.progressBar != null) {
			this.progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideProgressBar() {
		if (this.progressBar != null) {
			this.progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	public WebView getWebView() {
		return this.webview;
	}
	
	
	@Override
	protected void onDestroy() {
		// Restores the parameter that navigate saved, so the page underneath gets its own settings
		// back. Only one level is kept, because previousWebParam is a single slot and is cleared
		// after use.
		if (TempSaveObject.previousWebParam != null) {
			TempSaveObject.webParameter = TempSaveObject.previousWebParam;
			TempSaveObject.previousWebParam = null;
		}
		
		if (this.voicePlay != null) {
			this.voicePlay.release();
		}
		
		// Detaches the WebView from the layout before the activity is torn down.
		if (this.mainLayout != null) {
			this.mainLayout.removeView(this.webview);
		}
		
		super.onDestroy();
	}
	
	/**
	 * Time of the last permitClick call, or -1 when none is pending. onRequestPermissionsResult
	 * compares it against a one-second window.
	 */
	private long permitClickTime = -1;
	
    /**
     * 保持字体缩放为默认值
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // getResources resets the font scale as a side effect, so calling it and discarding the
        // result is enough here.
        if (newConfig.fontScale != 1)
            getResources();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Whenever the system font scale is not 1, resets the configuration to defaults so native text
     * and page layout ignore the user's font-size setting. The check runs on every call, so it is
     * cheap once the scale is back to 1.
     */
    @Override
    public Resources getResources() {    
        Resources res = super.getResources();    
        if (res.getConfiguration().fontScale != 1) {
          Configuration newConfig = new Configuration();    
          newConfig.setToDefaults();//设置默认
          res.updateConfiguration(newConfig, res.getDisplayMetrics());    
        }    
        return res;
    }
	
    /**
     * Loads the start screen by class name and clears the task, so this activity and everything
     * under it is dropped. Any exception, such as a missing class, is swallowed and the activity
     * stays open.
     */
    private void forceToLogin() {
    	try {
    		Intent intent = new Intent(this, Class.forName("net.peltevel.activity.StartActivity"));
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    		startActivity(intent);
        	overridePendingTransition(0, 0);
        	finish();
    	} catch(Exception e) { }
    	
    }
    
    @SuppressLint("JavascriptInterface")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	// The app is initialised but has no login id, so the user is sent to login. super.onCreate
    	// still runs first because an Activity must call it even when it finishes at once.
    	if (MyApplication.getInstance().isInit() && LoginAction.getInstance().getLoginId() == null) {
			super.onCreate(savedInstanceState);
			// 强制到登录处理
			this.forceToLogin();
			return;
		}
		
		// Orientation is requested before super.onCreate so the window starts with sensor
		// rotation.
		if (MyApplication.isAutoLandScape) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		super.onCreate(savedInstanceState);
		
		this.scale =  this.getBaseContext().getResources().getDisplayMetrics().density;
		
		// Must come before setContentView, or Android rejects the feature request.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.webParameter = TempSaveObject.webParameter;
		// Without a parameter nothing is built or loaded, and the activity shows an empty window.
		if (this.webParameter == null) {
			return;
		}
		
		this.tagData = this.webParameter.getTagData();
		
		this.mainLayout = new FrameLayout(this);
		FrameLayout.LayoutParams pMainlLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		this.mainLayout.setLayoutParams(pMainlLayout);
		
		this.initWebview();
		
		setContentView(this.mainLayout);
		
		// Absolute http or https URLs load as given. Otherwise one leading slash is dropped before
		// joining with serverUrl, so "/a.jsp" and "a.jsp" give the same address.
		String url = this.webParameter.getUrl();
		if (url.startsWith("http://") || url.startsWith("https://")) {
			this.webview.loadUrl(url);
		} else {
			if (url.startsWith("/")) {
				url = url.substring(1);
			}
			
			this.webview.loadUrl(this.serverUrl + url);
		}
	}

    public String getTagData() {
    	return this.tagData;
    }
	
    private VoicePlay voicePlay = null;
    
    /**
     * Stores the player, then posts code 905 so play() runs on the main thread. The stored
     * instance is released in onDestroy.
     */
    public void playAudio(VoicePlay voicePlay) {
    	this.voicePlay = voicePlay;
    	Message msg = this.handler.obtainMessage();
        msg.what = 905;
        this.handler.sendMessage(msg);
    }
    
    @SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private void initWebview() {
    	// Guard that makes a second call a no-op, so the settings and listeners are only attached
    	// once.
    	if (this.webview != null) {
    		return;
    	}
		
		this.webview = new WebView(this);
		// Fixed id used by ViewSizeObserve to find the WebView inside mainLayout.
		this.webview.setId(9999);
		this.webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		this.webview.getSettings().setAppCacheEnabled(true);
		// Application cache capped at 20 MB (1024 × 1024 × 20 bytes).
		this.webview.getSettings().setAppCacheMaxSize(1024 * 1024 * 20);
		this.webview.getSettings().setLoadsImagesAutomatically(true);
		this.webview.getSettings().setJavaScriptEnabled(true);
		this.webview.getSettings().setSavePassword(false);
		this.webview.getSettings().setDomStorageEnabled(true);
		
		// 注册js回调对象
		this.webview.addJavascriptInterface(this, "_chyObj");

		TopNavigator topNavigator = TopNavigator.getTopNavigator(this);
		if (this.webParameter != null) {
			topNavigator.setTitle(this.webParameter.getTitle());

			// A custom right view from the parameter takes priority. Otherwise createRightButton
			// is used, which returns null when no button name is set.
			View rightView = this.webParameter.getRightView(this);
			if (rightView != null) {
				topNavigator.setRightView(rightView, this.webParameter.getRightViewWidth());
			} else {
				topNavigator.setRightView(this.createRightButton());
			}
		}
		header = topNavigator.getView();
		
		// A positive status-bar height means the window is translucent. A strip in the title
		// colour is then drawn under the status bar.
		int statusHeight = UITools.setTopTranslucent(this);

		if (statusHeight > 0) {
			View v = new View(this);
			v.setBackgroundColor(Parameter.titleColor);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, statusHeight);
			v.setLayoutParams(lp);
			mainLayout.addView(v);
		}
		
		int bodyHeight = this.getBaseContext().getResources().getDisplayMetrics().heightPixels;
		this.mainLayout.addView(this.webview);
		// Three layouts are possible. With a native header that keeps the web header, or with no
		// header, the page is screen height minus status bar and is pushed down by the status bar;
		// for example, 1920 − 72 gives 1848 with a 72 px top margin. With a native header that
		// replaces the web header, the page fills the rest and starts below the navigator.
		if (this.webParameter.isHasNativeHead()) {
			if (this.webParameter.isRemainWebHead()) {
				webHeight = bodyHeight - statusHeight;
				this.pWebLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, webHeight);
				this.pWebLayout.topMargin = statusHeight;
			} else {
				int navigateHeight = topNavigator.getHeight();
				webHeight = bodyHeight - navigateHeight;
				this.pWebLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				this.pWebLayout.topMargin = navigateHeight;
			}

			//添加头部
			topNavigator.setBackOnClickListener(backClick);
			// Added after the WebView so the header draws on top of the page.
			this.mainLayout.addView(header);
		} else { // 无头部
			webHeight = bodyHeight - statusHeight;
			this.pWebLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, webHeight);
			this.pWebLayout.topMargin = statusHeight;
		}
		
		
		
		this.webview.setLayoutParams(this.pWebLayout);
		
		// The last argument is the space not used by the page, for example 1920 − 1848 = 72.
		ViewSizeObserve viewSizeObserve = ViewSizeObserve.createViewSizeObserve(this.mainLayout, 9999, bodyHeight - webHeight);
		viewSizeObserve.setOnLayoutListener(new ViewSizeObserve.OnLayoutListener() {
			@Override
			public void action() {
				// Shrinks or restores the page to the visible window area, for example when the
				// soft keyboard opens. The new height is the visible frame bottom minus the header
				// height, e.g. 1100 − 150 = 950.
				Rect systemRect = new Rect();
				mainLayout.getWindowVisibleDisplayFrame(systemRect);
				
				int usableHeightNow = mainLayout.getHeight();
				
				int notifyHeight = systemRect.bottom;

				// A gap equal to MainPageActivity.navHeightMinus is counted as fully visible, so
				// the layout's own height is used instead of the frame bottom.
				if (usableHeightNow - notifyHeight == MainPageActivity.navHeightMinus) {
					notifyHeight = usableHeightNow;
				}

				int headerHeight = header.getHeight();
				int newHeightResult = notifyHeight - headerHeight;
				
				// Skips relayout when the height is unchanged. Without this, each layout pass
				// would request another one.
				if (newHeightResult == webview.getHeight()) {
					return;
				}
				
				FrameLayout.LayoutParams webLayoutParams = (FrameLayout.LayoutParams)webview.getLayoutParams();
				webLayoutParams.height = newHeightResult;
				webLayoutParams.bottomMargin = MainPageActivity.bottomNavigator;
				webview.requestLayout();
				
				// Refocuses the WebView after resizing so the focused input keeps receiving
				// keyboard input.
				if (!webview.hasFocus()) {
					webview.requestFocus();
				}
			}
		});
		
		// Cookies must be in place before onCreate issues the first load.
		this.setCookie();
		this.progressBar = this.createProgressBar();
		
		this.webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any URL containing main.jsp closes this activity instead of loading, handing
				// control back to the native screen underneath.
				if (url.indexOf("main.jsp") != -1) {
					finish();
					return true;
				}
				
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
		            return true;
				}
				
				// http or https links to a host or port other than the server's open in an
				// external app. A missing handler is only logged, and returning true keeps them
				// out of this WebView.
				if ((url.startsWith("http://") || url.startsWith("https://"))
						&& !MainWebActivity.this.isServerUrl(url)) {
					// 非服务器地址交由系统浏览器打开
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
				
				// All remaining URLs load in this same WebView. Returning true tells the WebView
				// that the load was already handled here.
				view.loadUrl(url);
				
				return true;
			}
			
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				// A request for postdata.jsp also fires the parameter's button action. This
				// callback runs on a WebView worker thread, not the UI thread.
				if (url.indexOf("postdata.jsp") != -1 && webParameter != null) {
					webParameter.jsButtonClick(null);
				}
				
				if (url.startsWith("file:")) {
					return super.shouldInterceptRequest(view, url);
				}
				
				// Paths from "cal/js" onward are served from the app's assets with GBK encoding;
				// for example, ".../x/cal/js/a.js" maps to asset "cal/js/a.js". If the asset
				// cannot be opened, the error is logged and the request falls through to the
				// network.
				int index = url.indexOf("cal/js");
				if (index != -1) {
					String jsFile = url.substring(index);
					InputStream in = null;
					try {
						in = MainWebActivity.this.getAssets().open(jsFile);

						return new WebResourceResponse("text/javascript", "gbk", in);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The same asset lookup as above, for stylesheets under "cal/css".
				index = url.indexOf("cal/css");
				if (index != -1) {
					String cssFile = url.substring(index);
					InputStream in = null;
					try {
						in = MainWebActivity.this.getAssets().open(cssFile);

						return new WebResourceResponse("text/css", "gbk", in);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				return super.shouldInterceptRequest(view, url);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// For workflow pages, the router check runs after each page finishes loading.
				if (MainWebActivity.this.webParameter.isWfProcess()) {
					// 处理流程路由
					MainWebActivity.this.dealRouters(url);
				}
				
				if (MainWebActivity.this.dialog != null && MainWebActivity.this.dialog.isShowing()) {
					MainWebActivity.this.dialog.dismiss();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				MainWebActivity.this.isNotError = false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
		}); 
		
		this.webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress below 100 shows the spinner with that value; 100 hides it.
				MainWebActivity.this.progressBar.setMax(100);
				if (newProgress < 100) {
					MainWebActivity.this.progressBar.setVisibility(View.VISIBLE);
					MainWebActivity.this.progressBar.setProgress(newProgress);
				} else {
					MainWebActivity.this.progressBar.setProgress(100);
					MainWebActivity.this.progressBar.setVisibility(View.INVISIBLE);
				}
				
				super.onProgressChanged(view, newProgress);
			}

			// Replaces the browser alert with a native dialog. It cannot be cancelled, so
			// JavaScript always receives confirm(). Returning true marks the dialog as handled.
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(MainWebActivity.this);             
		    	builder.setTitle(message);
		    	// 设置不可取消，必须选择
		    	builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {         
		             @Override
		             public void onClick(DialogInterface dialog, int which) {
		            	 result.confirm();
		             }         
		         });  
		    	
		    	builder.setCancelable(false);
		 
		    	builder.create().show();
		        return true;
			}
			
			// OK resolves the script's confirm() to true and Cancel to false. The dialog cannot be
			// dismissed any other way.
			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					final JsResult result) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(MainWebActivity.this);             
				builder.setTitle(message);
				// 设置不可取消，必须选择
				builder.setCancelable(false);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {         
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		           	 result.confirm();
		            }         
		        });
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {         
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		           	 	result.cancel();
		            }         
		        });
		    	
		 
		    	builder.create().show();
				return true;
			}
		});
		
		// Consumes long presses so the WebView shows no text selection or context menu.
		this.webview.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true; // return true 禁止长按
			}
		});
		
		this.webview.setOnTouchListener(touchClick);
		
		this.crossDomain();
		
		try {
			// One-shot flag: the first WebView built after LoginAction.isClearCache is set clears
			// its cache and resets the flag.
			if (LoginAction.isClearCache) {
				LoginAction.isClearCache = false;
				this.webview.clearCache(true);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * True once the template page reported no workflow actions. The right-hand button then stops
     * running its script.
     */
    public boolean isNoWorkflowRouter() {
    	return this.noWorkflowRouter;
    }
    
    private boolean isServerUrl(String url) {
    	Uri server = Uri.parse(this.serverUrl);
    	Uri target = Uri.parse(url);
    	String serverHost = server.getHost();
    	return serverHost != null && serverHost.equalsIgnoreCase(target.getHost())
    			&& server.getPort() == target.getPort();
    }
	
    /**
     * Acts only on gettemplate.jsp pages. It asks the page for getActionString(), and
     * resultCallback receives the answer asynchronously. Any exception from evaluateJavascript is
     * ignored.
     */
    private void dealRouters(String url) {
    	if (!url.contains("gettemplate.jsp")) {

			return;
		}
    	
    	try {
    		this.webview.evaluateJavascript("getActionString()", this.resultCallback);
    	} catch(Exception e) {}
	}
    
    private int webHeight = 0;
    
	/**
	 * Every touch focuses the WebView. Down and up coordinates are recorded in the x1, y1, x2, y2
	 * fields. Returning false lets the WebView still handle scrolling and clicks.
	 */
	private final View.OnTouchListener touchClick = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
        	MainWebActivity.this.webview.requestFocus();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                x1 = event.getX();
                y1 = event.getY();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                x2 = event.getX();
                y2 = event.getY();
                if (y1 - y2 > 50) {
                } else if (y2 - y1 > 50) {
                } else if (x1 - x2 > 50) {
                } else if (x2 - x1 > 50) {
                	if (MainWebActivity.this.webview.getUrl() != null) {
                		int index = MainWebActivity.this.webview.getUrl().indexOf("proclist.jsp");
                	}
                } 
            }
            return false;
        }
    };
    
    /**
     * Hides any open soft keyboard before finishing, so it does not stay over the previous screen.
     */
    private final View.OnClickListener backClick = new View.OnClickListener() {
    	public void onClick(View v) {

			// 如果有软键盘的显示，则关闭
			InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(v.getWindowToken(), 0);

			finish();
		}
	};
	
	/**
	 * evaluateJavascript delivers a JSON-encoded value, so an empty JS string arrives as two quote
	 * characters. Null, empty or that value marks the page as having no router and posts code 1120
	 * to grey out the send button.
	 */
	private final ValueCallback<String> resultCallback = new ValueCallback<String>() {

		@Override
		public void onReceiveValue(String value) {
			if (value == null || "".equals(value) || "\"\"".equals(value)) {
				MainWebActivity.this.noWorkflowRouter = true;
				Message msg = MainWebActivity.this.handler.obtainMessage();
				msg.what = 1120;
				MainWebActivity.this.handler.sendMessage(msg);
			}
		}
		
	};
	
	private boolean noWorkflowRouter = false;

	/**
	 * Back-key priority: the installed OnKeydown (the sign panel), then an open preview, then the
	 * file selector, then WebView history; otherwise the default handling finishes the activity. A
	 * stale onShowView is cleared but then skips the selector check because of the else-if.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.mOnKeydown != null && this.mOnKeydown.doBack()) {
				return true;
			}
			if (this.onShowView != null) {
				if (this.onShowView.isInView()) {
					this.onShowView.close();
					this.onShowView = null;
					return true;
				}
				this.onShowView = null;
			} else if (this.resourceSelect != null && this.resourceSelect.isShow()) {
				this.resourceSelect.hide();
				return true;
			}
			if (this.webview != null) {
				if (this.webview.canGoBack()) {
					this.webview.goBack();
					return true; 
				}
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Stamps the time of a user action that may trigger a permission prompt.
	 */
	public void permitClick() {
		this.permitClickTime = System.currentTimeMillis();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The settings prompt appears only when denial arrives within 1000 ms of permitClick. For
		// example, a stamp at t with the result at t+300 shows it, while t+1500 does not.
		// Resetting to -1 afterwards stops later results from matching.
		if (requestCode == UITools.REQUEST_STORAGE) {
			if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_DENIED
					&& (System.currentTimeMillis() - this.permitClickTime < 1000)) {
				this.showSettingConfirm("照片访问权限被禁用，请前往开启设置");
			}
			this.permitClickTime = -1;
		} else if (requestCode == UITools.REQUEST_CAMERA) {
			if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_DENIED
					&& (System.currentTimeMillis() - this.permitClickTime < 1000)) {
				this.showSettingConfirm("相机访问权限被禁用，请前往开启设置");
			}
			this.permitClickTime = -1;
		}
	}
	
	/**
	 * The settings button opens this app's details page in system Settings; Cancel only closes the
	 * dialog.
	 */
	private void showSettingConfirm(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(title);
    	builder.setCancelable(false);
    	builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {         
             @Override
             public void onClick(DialogInterface dialog, int which) {
            	 Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            	 intent.setData(Uri.fromParts("package", MyApplication.getContext().getPackageName(), null));
            	 startActivity(intent);
             }         
         });  
    	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {         
            @Override
            public void onClick(DialogInterface dialog, int which) { }         
        });  
    	builder.create().show();
	}
	
	/**
	 * 设置Cookie
	 */
	protected void setCookie() {
		String cookie = LoginAction.getInstance().getCookie();
		if (cookie == null) {
			return;
		}
		CookieSyncManager.createInstance(MainWebActivity.this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(serverUrl, cookie);
		CookieSyncManager.getInstance().sync();
	}
	
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public String getMainUrl() {
		return this.serverUrl;
	}
	
	/**
	 * Value shared between pages through this activity. getAlertCount returns "" while it is
	 * unset.
	 */
	private String alertCount = null;
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void setAlertCount(String count) {
		this.alertCount = count;
	}
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public String getAlertCount() {
		if (this.alertCount == null) {
			return "";
		}
		
		return this.alertCount;
	}
	
	/**
	 * Calls setAllowUniversalAccessFromFileURLs(false) by reflection. When the method cannot be
	 * found or invoked, the error is only logged.
	 */
	private void crossDomain() {
        Method method = null;
        try {
            method = this.webview.getSettings().getClass().getMethod("setAllowUniversalAccessFromFileURLs",
                            new Class[]{boolean.class});
            if (method != null) {
                method.invoke(this.webview.getSettings(), false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Centered, initially invisible spinner. Because it is added to mainLayout after the WebView,
	 * it sits above the page.
	 */
	private ProgressBar createProgressBar() {
		FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleInverse);
		progressBar.setLayoutParams(plp);
		plp.gravity = Gravity.CENTER;
		progressBar.setVisibility(View.INVISIBLE);
		
		this.mainLayout.addView(progressBar);
		
		return progressBar;
	}
	
	private OnShowView onShowView = null;
	private ProcessSignView processSign = null;
	private boolean isNotShowSign = false;
	private String usedActionString = null;
	private CalendarDailog calendarDailog = null;
	private CalendarDailog.ExecuteAction calendarAction = null;
    private SelectFromWeb selectFromWeb = null;
    private ResourceSelect resourceSelect = null;
    
    /**
     * Touch coordinates written by touchClick: x1, y1 on ACTION_DOWN and x2, y2 on ACTION_UP.
     */
    private float x1;
    private float x2;
    private float y1;
    private float y2;
	
    /**
     * Runs on the main looper so script-thread calls can touch views. msg.what selects the action:
     * 10 toast, 99 dialog, 1100/1101 right button, 1120 disable send, 1200/1201 header, 1500 sign
     * panel, 9000/9001 overlays, 9002 file selector, 904 script, 905 audio, 2000 attendance.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        	if (msg.what == 10) {
                Toast.makeText(MainWebActivity.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 99) {
            	String message = (String)msg.obj;
            	MainWebActivity.this.showExceptionDialog(message);
            } else if (msg.what == 1100 || msg.what == 1101) {
            	if (MainWebActivity.this.rightBtn == null) {
            		return;
            	}
            	// showRightBtn sends 1100 + isShow, so 1 shows and 0 hides. Other values, such as
            	// 2 giving 1102, match no branch and are ignored.
            	int what = msg.what - 1100;
            	if (what == 1) {
            		MainWebActivity.this.rightBtn.setVisibility(View.VISIBLE);
            	} else {
            		MainWebActivity.this.rightBtn.setVisibility(View.INVISIBLE);
            	}
            } else if (msg.what == 1120) {
            	try {
            		// Tells the page to disable sending and greys the first child of the right
            		// button when it is a TextView.
            		MainWebActivity.this.webview.evaluateJavascript("disProcSend()", null);
            	} catch(Exception e) {}
            	if (MainWebActivity.this.rightBtn != null) {
            		View childView = MainWebActivity.this.rightBtn.getChildAt(0);
            		if (childView instanceof TextView) {
            			((TextView)childView).setTextColor(Parameter.disableColor);
            		}
            	}
            } else if (msg.what == 1200 || msg.what == 1201) {
            	if (MainWebActivity.this.header == null) {
            		return;
            	}
            	int what = msg.what - 1200;
            	if (what == 1) {
            		MainWebActivity.this.header.setVisibility(View.VISIBLE);
            	} else {
            		MainWebActivity.this.header.setVisibility(View.INVISIBLE);
            	}
            } else if (msg.what == 1500) {
            	String actionString = (String)msg.obj;
            	// The first call creates the sign panel, installs it as the back-key handler and
            	// adds its view. Later calls clear its content and rebuild the pop-up menu only
            	// when the action string differs from the last one used.
            	if (MainWebActivity.this.processSign == null) {
            		MainWebActivity.this.processSign = new ProcessSignView();
            		MainWebActivity.this.mOnKeydown = MainWebActivity.this.processSign;
            		FrameLayout view=MainWebActivity.this.processSign.getView(MainWebActivity.this,actionString);
            		MainWebActivity.this.mainLayout.addView(view);
            	} else {
            		MainWebActivity.this.processSign.clearContent();
            		if (!actionString.equals(MainWebActivity.this.usedActionString)) {
            			if (MainWebActivity.this.processSign != null) {
                			MainWebActivity.this.processSign.resetPopMenu(actionString);
                		}
            		}
            	}
            	MainWebActivity.this.usedActionString = actionString;
            	// The flag from showProcSign chooses between listing the workflow actions directly
            	// and playing the slide-in animation.
            	if (MainWebActivity.this.isNotShowSign) {
            		if (MainWebActivity.this.processSign != null) {
            			MainWebActivity.this.processSign.showWorkflowActions();
            		}
            	} else {
            		if (MainWebActivity.this.processSign != null) {
            			MainWebActivity.this.processSign.doLeftAnimation();
            		}
            	}
            } else if (msg.what == 9000) {
            	View addView = (View)msg.obj;
            	MainWebActivity.this.mainLayout.addView(addView);
            	if (addView instanceof ImagePreview) {
            		MainWebActivity.this.onShowView = (ImagePreview)addView;
            		((ImagePreview)addView).doStartAnimation();
            	}
            	
            } else if (msg.what == 9001) {
            	Integer viewId = (Integer)msg.obj;
            	View viewx = MainWebActivity.this.mainLayout.findViewById(viewId.intValue());
            	if (viewx instanceof ImagePreview) {
            		MainWebActivity.this.onShowView = (ImagePreview)viewx;
            		((ImagePreview)viewx).reShow();
            	}
            	
            } else if (msg.what == 9002) { // 开始选择附件
            	if (MainWebActivity.this.resourceSelect == null) {
            		MainWebActivity.this.resourceSelect = new ResourceSelect();
            		View view = MainWebActivity.this.resourceSelect.getView(MainWebActivity.this);
            		MainWebActivity.this.mainLayout.addView(view);
            	}
            	String actionString = (String)msg.obj;
            	// selectFiles always builds "tid,limit", so there are at least two parts; split
            	// with -1 keeps a trailing empty part. "t1,3" gives limit 3, while "t1," gives "",
            	// which is not an integer, so the limit falls back to 1.
            	String[] params = actionString.split(",", -1);
            	String templateId = params[0];
            	String limit = params[1];
            	
            	MainWebActivity.this.resourceSelect.setTemplateId(templateId);
            	if (DataUtil.isInteger(limit)) {
            		MainWebActivity.this.resourceSelect.setLimitCount(Integer.parseInt(limit));
            	} else {
            		MainWebActivity.this.resourceSelect.setLimitCount(1);
            	}
            	MainWebActivity.this.resourceSelect.show();
            } else if(msg.what == 904) { // 在主线程加载JS
                MainWebActivity.this.webview.loadUrl("javascript:" + (String) msg.obj);
            } else if (msg.what == 905) { // 播放音频
            	if (MainWebActivity.this.voicePlay != null)
            		MainWebActivity.this.voicePlay.play();
            } else if (msg.what == 2000) { // 跳转考勤
            	// The boxed int from toAttend is unboxed here, and the location check runs on the
            	// main thread.
            	int type = (Integer)msg.obj;
            	
            	_toAttend(type);
            	
            }
        }
    };
    
    @SuppressLint("JavascriptInterface")
	@JavascriptInterface
    public void showProcSign(String actionString, String isNotShowSignIn) {
    	this.isNotShowSign = "1".equals(isNotShowSignIn);
    	Message msg = this.handler.obtainMessage();
        msg.what = 1500;
        msg.obj = actionString;
        this.handler.sendMessage(msg);
    }
    
    /**
     * Overlay that the back key closes first while isInView() is true.
     */
    public interface OnShowView extends Serializable {
    	public void close();
    	
    	public boolean isInView();
    }
    
    /**
     * Back-key hook. doBack returning true consumes the key before any other back handling.
     */
    public interface OnKeydown extends Serializable {
    	public boolean doBack();
    }
    
    private OnKeydown mOnKeydown = null;
    
    /**exception message
     *@param message
     */
    private void showExceptionDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(message);
        builder.setNegativeButton("确 定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});
        builder.create().show();
    }
    
    @SuppressLint("JavascriptInterface")
	@JavascriptInterface
    public void showException(String message){
    	Message msg = this.handler.obtainMessage();
        msg.what = 99;
        msg.obj = message;
        this.handler.sendMessage(msg);
    }


	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void toast(String message){
		Message msg = this.handler.obtainMessage();
		msg.what = 10;
		msg.obj = message;
		this.handler.sendMessage(msg);
	}
	
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void toAttend(int type) {
		Message msg = this.handler.obtainMessage();
        msg.what = 2000;
        msg.obj = type;
        this.handler.sendMessage(msg);
	}
	
	/**
	 * 切换到考勤, 切换过程中处理定位服务判断问题
	 */
	private void _toAttend(int type) {
		LocationManager locManager = (LocationManager)MyApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
		
        boolean isGPS = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetwork = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!isGPS && !isNetwork) {
        	this.showException("考勤功能需要开启定位服务");
        } else {
        	if (type == 1) {
        		this.toDialyAttend();
        	} else if (type == 2) {
				this.toOuterAttend();
			}
        }
	}
	
	/**
	 * Request code 1000; the resulting code is handled in onActivityResult.
	 */
	private void toDialyAttend() {
		Intent intent = new Intent();
        intent.setClass(getBaseContext(), DialyAttendActivity.class);
        startActivityForResult(intent, 1000);
        this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	private void toOuterAttend() {
		Intent intent = new Intent();
	    intent.setClass(getBaseContext(), OuterAttendActivity.class);
	    startActivity(intent);
	    this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void dail(String telphone) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"+telphone)); 
		startActivity(intent); 
	}
	
	/**
	 * js调java跳转页面
	 */
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void navigate(String par) {
		String[] vals = par.split("\n");
		WebParameter webParam = new WebParameter();
		webParam.setTitle(vals[1]);
		webParam.setUrl(vals[0]);
		webParam.setRemainWebHead(false);
		webParam.setNativeAlert(true);

		int resultId = 1000;
		if (vals.length > 2) {
			String rightBtn = vals[2];
			// charAt(0) needs a non-empty third line.
			if (rightBtn.charAt(0) == '$') {
				webParam.setRightButtonJs("sendNew()");
				webParam.setWfProcess(true);
				rightBtn = rightBtn.substring(1);
				resultId = 2071;
			} else {
				webParam.setRightButtonJs("pageCall()");
			}
			webParam.setRightButtonName(rightBtn);
		}
		Intent intent = new Intent();
		intent.setClass(this, MainWebActivity.class);
		// The new activity's onCreate reads webParameter, so both slots must be set before
		// starting it.
		TempSaveObject.previousWebParam = TempSaveObject.webParameter;
		TempSaveObject.webParameter = webParam;
		startActivityForResult(intent, resultId);
		
		this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public  void selectUsers(String deptIds) {
		Intent intent = new Intent();
		intent.setClass(this, SelectUserActivity.class);
		intent.putExtra("web", "1");
		if (deptIds.length() > 1 && deptIds.endsWith("X")) {
			intent.putExtra("param", new String[]{"fetch/getcsvuser.jsp", deptIds.substring(0, deptIds.length() - 1), "X"});
		} else {
			intent.putExtra("param", new String[]{"fetch/getcsvuser.jsp", deptIds});
		}
		startActivityForResult(intent, 2018);
		
		this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	/**
	 * 获取人员(类型)
	 * @param type
	 */
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void getUsers(String type) {
		if (type != null && type.startsWith("p=")) {
			Intent intent = new Intent();
			intent.setClass(this, SelectUserActivity.class);
			String param = "fetch/getuserbytype.jsp?" + type;
			intent.putExtra("web", "1");
			intent.putExtra("param", new String[]{param, !type.startsWith("p=m") ? "0" : "1"});
			startActivityForResult(intent, 2018);
			
			this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}
	
	/**
	 * The chosen value is written into the page's _calx.setDate inside try/catch, so a page
	 * without the calendar ignores it.
	 */
	private void initCalendarAction() {
		this.calendarAction = new CalendarDailog.ExecuteAction() {
			@Override
			public void callback(String value) {
				MainWebActivity.this.execJavaScript("try{_calx.setDate('" + value + "');}catch(e){}");
			}
		};
	}
	
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void selectDateTime(String selectedDateTime, String defaultTime) {
		if (this.calendarDailog == null) {
			this.calendarDailog = new CalendarDailog();
			this.initCalendarAction();
			this.calendarDailog.setExecuteAction(this.calendarAction);
		}
		this.calendarDailog.setSelectedDateTime(selectedDateTime);
		this.calendarDailog.setDefaultTime(defaultTime);
		// 防止重复显示
		try {
			if (!this.calendarDailog.isAdded()) {
				this.calendarDailog.show(this.getFragmentManager(), "calendar");
			}
		} catch(Exception e) {
			
		}
		
	}
	
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void selectDept(String deptIds) {
		Intent intent = new Intent();
		intent.setClass(this, SelectUserActivity.class);
		intent.putExtra("param", new String[]{"fetch/getcsvdept.jsp", "d" + deptIds});
		startActivityForResult(intent, 2018);
		
		this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	/**
	 * 字典选择器
	 * @param selectorName
	 */
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public  void selector(String selectorName) {
		if (this.selectFromWeb == null) {
			this.selectFromWeb = new SelectFromWeb(this);
		}
		
		this.selectFromWeb.action(selectorName);
	}
	
	/**
	 * 图片选择器
	 * @param tid
	 * @param limitCount
	 */
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void selectImages(String tid, String limitCount) {
		this.permitClick();
		if (!UITools.isGrantExternalRW(MainWebActivity.this)) {
			return;
		}
		Intent intent = new Intent();
		PictureSelectActivity.outerRefFiles = null;
		PictureSelectActivity.tid = tid;
		if (DataUtil.isInteger(limitCount)) {
			PictureSelectActivity.limitCount = Integer.parseInt(limitCount);
		} else {
			PictureSelectActivity.limitCount = 1;
		}
		intent.setClass(MainWebActivity.this, PictureSelectActivity.class);

		startActivityForResult(intent, 2020);
		
		this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	/**
	 * 文件选择器
	 * @param limitCount
	 */
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void selectFiles(String tid, String limitCount) {
		
		Message msg = this.handler.obtainMessage();
        msg.what = 9002;
        msg.obj = tid + "," + limitCount;
        this.handler.sendMessage(msg);
	}
	
	/**
	 * 客户选择器
	 */
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void selectCustomer() {
		Intent intent = new Intent();
		intent.setClass(this, SelectCustomerActivity.class);
		startActivityForResult(intent, 2021);
		
		this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2071) {
			this.webview.loadUrl("javascript:doAfterNew()");
			return;
		} else if (requestCode == 4469) {
			if (this.resourceSelect != null) {
	    		this.resourceSelect.doPost();
	    	}
	    	return;
		} else if (requestCode == 4470 && resultCode == 4470) {
			String filesValue = data.getStringExtra("return");
			this.webview.loadUrl("javascript:try{returnFiles('"+ filesValue +"')}catch(e){}");
			if (this.resourceSelect != null) {
	    		this.resourceSelect.hide();
	    	}
	    	return;
		} else if (requestCode == 4500) { // 扫码
			if (QRExecutor.instance != null) {
				QRExecutor.instance.executeAction(this);
			}
			return;
		} else if (requestCode == 6011) { // 字典选择器
			if (this.selectFromWeb != null) {
				this.selectFromWeb.onActivityResult(requestCode, resultCode, data);
			}
			return;
		}
		
		if (resultCode == 1000) { // 返回
    		this.webview.loadUrl("javascript:doRefresh()");
    	} else if (resultCode == 2016) {
    		// Result 2016 is set again and this page finishes too, so a refresh request closes
    		// each stacked page in turn.
    		setResult(2016);
    		finish();
    	} else if (resultCode == 2017) {
    		String closePars = data.getStringExtra("closeRet");
    		this.webview.loadUrl("javascript:setParentValue('" + escapeJs(closePars) + "')");
    	} else if (resultCode == 2018 || resultCode == 2028) {
    		String returnValues = data.getStringExtra("return");
    		if (resultCode == 2018) {
    			this.webview.loadUrl("javascript:__selectObjects('" + escapeJs(returnValues) + "')");
    		} else {
    			this.webview.loadUrl("javascript:__returnDepts('" + escapeJs(returnValues) + "')");
    		}
    	} else if (resultCode == 2019) { 
    		String value = data.getStringExtra("return");
    		this.submitWorkflowByJS(value);
    	} else if (resultCode == 2020) { // 选择图片
    		String imgsValue = data.getStringExtra("return");
    		this.webview.loadUrl("javascript:try{returnImage('"+ imgsValue +"')}catch(e){}");
    		if (this.resourceSelect != null) {
	    		this.resourceSelect.hide();
	    	}
    	} else if (resultCode == 2021) { // 选择客户
    		String customerValue = data.getStringExtra("return");
    		this.webview.loadUrl("javascript:try{returnCustomer('"+ customerValue +"')}catch(e){}");
    	} else if (resultCode == 4001) {
    		String signString = data.getStringExtra("return");
    		this.doHandSign(signString);
    	}
	}
	
	private void doHandSign(String signString) {
		if (this.processSign != null) {
			this.processSign.doAfterSignAction(signString);
		}
	}
	
	/**
	 * Passes a voice signature to the sign panel, and does nothing if the panel was never created.
	 */
	public void doVoiceSign(String voiceSignString) {
		if (this.processSign != null) {
			this.processSign.doAfterSignAction(voiceSignString);
		}
	}
	
	/**
	 * Last file passed to showFile. Tapping it again while audio is playing stops the audio
	 * instead of reopening the file.
	 */
	private String currentFileName = null;
	
	/**
	 * 提交后设置返回结果并关闭页面
	 * @param params 返回参数
	 */
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void setReturnValue(String params) {
		if (!params.endsWith(":noalert")) {
			Toast.makeText(this, "成功提交数据", Toast.LENGTH_SHORT).show();
		}
		
		if (params.startsWith("close:")) {
			Intent intent = new Intent();
    		intent.putExtra("closeRet", params);
    		setResult(2017, intent);
		} else if (params.startsWith("refresh:")) {
			setResult(2016);
		}
		finish();
		
		// Called right after finish so the closing animation is suppressed when the parameter
		// disables it.
		if (!this.webParameter.isCloseAnimated()) {
			this.overridePendingTransition(0, 0);
		}
	}
	
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void addActionBtn(String actionString) {
		if (this.webParameter == null) {
			return;
		}
		WebParameter.RightViewCreator viewCreator = this.webParameter.getViewCreator();
		if (viewCreator == null) {
			return;
		}
		viewCreator.action(actionString);
	}
	
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void showRightBtn(int isShow) {
		Message msg = this.handler.obtainMessage();
        msg.what = 1100 + isShow;
        this.handler.sendMessage(msg);
	}
	
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void qrScan(String customTip) {
		QrScanActivity.showQrCodeScan(this, customTip);
	}
	
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void showHeader(int isShow) {
		Message msg = this.handler.obtainMessage();
        msg.what = 1200 + isShow;
        this.handler.sendMessage(msg);
	}
	
	/**
	 * Set only when createRightButton builds a button, which is why handler codes 1100, 1101 and
	 * 1120 check it for null.
	 */
	private LinearLayout rightBtn = null;
	
	/**
	 * A fixed 70 dp wide white label; the label "+" gets 32 sp and a −2 dp top margin, others 18
	 * sp. At density 3, this gives 210 px width and a −6 px margin.
	 */
	private View createRightButton() {
		if (this.webParameter.getRightButtonName() == null) {
			return null;
		}
		
		this.rightBtn = new LinearLayout(this);
		TextView textView = new TextView(this);
		textView.setTextColor(Color.parseColor("#FFFFFF"));
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.getDip2Pix(70), LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// 设置字体大小
		int size = 18;
		
		if ("+".equals(this.webParameter.getRightButtonName())) {
			size = 32;
			layoutParams.topMargin = -this.getDip2Pix(2);
		}
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		
		layoutParams.gravity = Gravity.CENTER;
		textView.setLayoutParams(layoutParams);
		
		textView.setText(this.webParameter.getRightButtonName());
		textView.setGravity(Gravity.CENTER);
		
		this.rightBtn.addView(textView);
		this.rightBtn.setOnClickListener(executeJs);
		
		return this.rightBtn;
	}
	
	/**
	 * Runs the parameter's button script in the page. Taps are ignored once noWorkflowRouter is
	 * set or when no script is configured.
	 */
	private final View.OnClickListener executeJs = new View.OnClickListener() {
		public void onClick(View v) {
			if (MainWebActivity.this.noWorkflowRouter || MainWebActivity.this.webParameter.getRightButtonJs() == null) {
				return;
			}
			MainWebActivity.this.webview.loadUrl("javascript:" + MainWebActivity.this.webParameter.getRightButtonJs());
		}
	};
	
	/**
	 * Makes a value fit inside a single-quoted JS literal. Backslashes are doubled first so later
	 * escapes are not doubled again. U+2028 and U+2029 are escaped because they end a JS string. A
	 * null value becomes "null"; for example, it's becomes it\'s.
	 */
	private static String escapeJs(String value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r")
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}
	
	/**
	 * Does nothing without a sign panel. In the typed text, the regex \' replaces single quotes
	 * with "_NN_" and the regex backslash-newline replaces newlines with "_MM_", so "ok'⏎" becomes
	 * "ok_NN__MM_". Title and value go through escapeJs.
	 */
	public void submitWorkflowByJS(String returnValue) {
		if (this.processSign == null) {
			return;
		}
		
		this.processSign.hide();
		String dealText = this.processSign.getinputText().replaceAll("\\'", "_NN_").replaceAll("\\\n", "_MM_");
		String title = this.processSign.getSelectedActionName();
		this.webview.loadUrl("javascript:try{top._wfSubmit('"+escapeJs(title)+"','"+ escapeJs(returnValue) +"','"+ dealText +"');}catch(e){}");
	}

	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void showFile(String url, String fileName) {
		if (fileName.equals(this.currentFileName) && VoicePlay.isInVoicePlay()) {
			VoicePlay.getInstance().stopPlay();
			return;
		}
		this.currentFileName = fileName;
		
		FileOpen fileOpen = new FileOpen();
		fileOpen.showFile(url, fileName, this);
	}
	
	/**
	 * Converts dp to pixels with rounding; for example, 70 dp at density 2.75 gives 192.5 + 0.5,
	 * truncated to 193.
	 */
	public int getDip2Pix(double value) {
    	// 0.5 是为了四舍五入
		return (int) (value * this.scale + 0.5f);
    }
	
    @SuppressLint("JavascriptInterface")
	@JavascriptInterface
    public String getSystemTitle() {
        return "示例协同办公系统";
    }
    
    @SuppressLint("JavascriptInterface")
	@JavascriptInterface
    public boolean isMobileCall() {
        return true;
    }
    
    /**
     * 返回true表示支持语音录入
     * @return boolean
     */
    @SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public boolean support(String par) {
	    return true;
    }
}
