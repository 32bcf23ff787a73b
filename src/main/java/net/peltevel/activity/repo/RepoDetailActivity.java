/*
 * Shows the details of one repository entry: its submitter, title and attachments. getView builds
 * the whole view tree once in code, with pixel sizes from getDip2Pix, and ends by starting an
 * HttpFetch whose results come back to doFetchAction. doFetchAction parses the XML into rows,
 * fills in the submitter row, icon and title, and adds one tappable item per attachment to
 * mainPanel. Tapping an item hands its URL and file name to a FileOpen that is created on first
 * use; its image previews are layered onto main through imageViewAction. doFetchAction and the
 * icon download listener share the submitter icon id and status fields.
 */
package net.peltevel.activity.repo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.chat.ChatTool;
import net.peltevel.common.FileOpen;
import net.peltevel.common.SepratorLine;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.view.ImagePreview;
import net.peltevel.view.LetterSpacingTextView;

/**
 * 资料信息详情界面
 */
public class RepoDetailActivity extends Activity implements HttpFetchAction {
  private TopNavigator header; // 顶部导航
  
  private int                  screenWidth = 0; // 手机的宽度
  private int                  screenHeight = 0; // 手机的高度
  private LinearLayout         mainPanel; //主面板
  private FrameLayout          main = null;
  private ScrollView           scrollView = null;
  /**
   * Default request path, replaced in onCreate when the intent carries a guid.
   */
  private String               url = "3.xml?idx=2";
  private HttpFetch            httpFetch = null;
  /**
   * Icon id and online status drawn before any data arrives; doFetchAction overwrites both from
   * row 0, and the download callback reads whatever values are current.
   */
  private String               userImageId = "5";
  private String               onlineStatus = "1x";
  /**
   * Shared left inset, set in getView to 15dp, which is 30px at density 2.0.
   */
  private int                  leftMargin = 0;    // 距左边框的左边
  private int                  grayColor = Color.parseColor("#999999");
  private int                  fontColor = Color.parseColor("#303030");
  private FrameLayout          userIcon = null;
  private TextView             userName = null;
  private TextView             deptName = null;
  private TextView             submitDate = null;
  private LetterSpacingTextView   titleName = null;
  private TextView             attaTitleName = null;
  /**
   * Used by getView, doFetchAction and the download callback to draw the same submitter icon.
   */
  private UserIconManage       uim = new UserIconManage();
  
  /**
   * 返回按钮的点击事件
   */
  private final OnClickListener backClick = new OnClickListener() {
    
    @Override
    public void onClick(View v) {
      // 隐藏软键盘
      InputMethodManager imm = (InputMethodManager) getBaseContext()
          .getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
      
      RepoDetailActivity.this.finish();
    }
    
  };
  
  /**
   * Stays 0 until getView reads the density, and getDip2Pix returns 0 for every value before then.
   */
  private float scale = 0f; // 屏幕缩放比例
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before setContentView, which is why the view is only built afterwards.
    requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏掉程序黑色的title
    
    String subTitleName = getIntent().getStringExtra("subTitleName");
    String guid = getIntent().getStringExtra("guid");
    // Without a guid extra the default url is kept.
    if(guid != null) {
      this.url = "fetch/loaddata.jsp?idx=f03&archGuid=" + guid;
    }
    setContentView(this.getView());
  }
  
  private View getView() {
    // Built once; later calls return the same tree without starting another fetch.
    if(main != null) {
      return main;
    }
    // 获得屏幕的分辨率
    screenWidth = getBaseContext().getResources().getDisplayMetrics().widthPixels;
    screenHeight = getBaseContext().getResources().getDisplayMetrics().heightPixels;
    scale = getBaseContext().getResources().getDisplayMetrics().density;
    this.leftMargin = this.getDip2Pix(15d);
    
    // 软键盘弹出时平移窗口
    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    
    main = new FrameLayout(this);
    main.setBackgroundColor(0xFFFFFFFF);
    LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(screenWidth, screenHeight);
    main.setLayoutParams(parm);
    
    header = TopNavigator.getTopNavigator(this);
    header.setTitle("资料信息详情");
    header.setBackName("关闭");
    main.addView(header.getView());
    header.setBackOnClickListener(backClick);
    
    // The status bar height is counted only when the navigator leaves the bar visible, so the
    // scroll area begins right under the header in both cases.
    final int headerHeight = header.getHeight();
    int statusHeight;
    if(!TopNavigator.isHideStatusBar()) {
      statusHeight = UITools.getStatusHeight(this);
    }else {
      statusHeight = 0;
    }
    scrollView = new ScrollView(this);
    scrollView.setId(9001); // 给一个id
    // The scroll area fills what is left below header and status bar: screen 1920, header 150 and
    // status 75 give a height of 1695 and a top margin of 225.
    FrameLayout.LayoutParams parmScroll = new FrameLayout.LayoutParams(screenWidth, (screenHeight - header.getHeight() - statusHeight));
    parmScroll.topMargin = headerHeight + statusHeight;
    scrollView.setVerticalScrollBarEnabled(false);
    scrollView.setLayoutParams(parmScroll);
    main.addView(scrollView);
    
    LinearLayout mp = new LinearLayout(this);
    mp.setOrientation(LinearLayout.VERTICAL);
    mp.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, (screenHeight - header.getHeight() - statusHeight)));
    this.mainPanel = mp;
    scrollView.addView(mp);

    int topMargin = this.getDip2Pix(20d);
    FrameLayout hp = new FrameLayout(this);
    // 75dp row in which the icon, name, department and date are placed by absolute margins.
    hp.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, this.getDip2Pix(75d)));
    mainPanel.addView(hp);
    
    // The icon context and download listener are set up before the first icon request, which still
    // uses the default id and status fields.
    iContext = uim.newIconContext(this, scale, UserIconManage.IconContext.ICON_TYPE_BIG);
    uim.setOnDownloadListener(this.onDownloadListener);
    userIcon = uim.getIconViewById(iContext, null, this.userImageId, this.onlineStatus);
    FrameLayout.LayoutParams parmUserIcon = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    parmUserIcon.leftMargin = this.leftMargin;
    parmUserIcon.topMargin = topMargin;
    parmUserIcon.bottomMargin = statusHeight;
    userIcon.setLayoutParams(parmUserIcon);
    hp.addView(this.userIcon);
    
    // 显示同事姓名
    final int userNameLeftPadding = this.getDip2Pix(62d);
    TextView textViewT = new TextView(this);
    textViewT.setMaxLines(1);
    textViewT.setTextColor(this.fontColor);
    parmUserIcon = new FrameLayout.LayoutParams(this.getDip2Pix(100d), this.getDip2Pix(20d));
    parmUserIcon.leftMargin = userNameLeftPadding;
    // The name sits at 0.9 of the 20dp margin and the department at 2.2 of it; at density 2.0 that
    // is 36px and 88px.
    parmUserIcon.topMargin = (int) (topMargin * .9d);
    textViewT.setLayoutParams(parmUserIcon);
    textViewT.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    hp.addView(textViewT);
    this.userName = textViewT;
    
    textViewT = new TextView(this);
    textViewT.setMaxLines(1);
    textViewT.setTextColor(this.grayColor);
    parmUserIcon = new FrameLayout.LayoutParams(this.getDip2Pix(100d), this.getDip2Pix(20d));
    parmUserIcon.leftMargin = userNameLeftPadding;
    parmUserIcon.topMargin = (int) (topMargin * 2.2d);
    textViewT.setLayoutParams(parmUserIcon);
    textViewT.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    this.deptName = textViewT;
    
    hp.addView(textViewT);

    LetterSpacingTextView lstv = new LetterSpacingTextView(this);
    lstv.setLetterSpacing(1.2f);
    lstv.setGravity(Gravity.END);
    lstv.setTextColor(this.grayColor);
    parmUserIcon = new FrameLayout.LayoutParams(this.getDip2Pix(150d), this.getDip2Pix(20d));
    // 150dp wide and starting 165dp from the right edge, so its right side lines up with the 15dp
    // inset; END gravity pushes the date to that side.
    parmUserIcon.leftMargin = screenWidth - this.getDip2Pix(165d);
    parmUserIcon.topMargin = this.getDip2Pix(28d);
    lstv.setLayoutParams(parmUserIcon);
    lstv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    this.submitDate = lstv;
    hp.addView(lstv);
    
    /*  分割线    */
    int bgColor1 = Color.parseColor("#F5F5F5");
    int bgColor2 = Color.parseColor("#E3E3E3");
    SepratorLine vSepratorLine = new SepratorLine(this);
    vSepratorLine.setBackgroundColor(bgColor1);
    vSepratorLine.setBorderColor(bgColor2);
    LinearLayout.LayoutParams vPrm = new LinearLayout.LayoutParams(screenWidth, this.getDip2Pix(12d));
    vPrm.topMargin = this.getDip2Pix(10d);
    vSepratorLine.setLayoutParams(vPrm);
    mainPanel.addView(vSepratorLine);
    
    textViewT = new TextView(this);
    textViewT.setTextColor(this.grayColor);
    LinearLayout.LayoutParams parm2 = new LinearLayout.LayoutParams(this.getDip2Pix(100d), this.getDip2Pix(20d));
    parm2.leftMargin = this.leftMargin;
    parm2.topMargin = this.getDip2Pix(15d);
    textViewT.setLayoutParams(parm2);
    textViewT.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    textViewT.setText("标题");
    mainPanel.addView(textViewT);
    
    lstv = new LetterSpacingTextView(this);
    lstv.setLineSpacing(0f, 1.2F);
    lstv.setTextColor(this.fontColor);
    
    // The title spans the width less the inset on both sides and grows to any height.
    parm2 = new LinearLayout.LayoutParams(screenWidth - (this.leftMargin * 2), ViewGroup.LayoutParams.WRAP_CONTENT);
    parm2.leftMargin = this.leftMargin;
    parm2.topMargin = this.getDip2Pix(15d);
    lstv.setLayoutParams(parm2);
    lstv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    mainPanel.addView(lstv);
    this.titleName = lstv;

    /*  画一根灰色的分割线  */
    View v = new View(this);
    v.setBackgroundColor(this.grayColor);
    LinearLayout.LayoutParams prm = new LinearLayout.LayoutParams(screenWidth, 1);
    prm.topMargin = this.getDip2Pix(15d);
    v.setLayoutParams(prm);
    mainPanel.addView(v);
    
    this.attaTitleName = new TextView(this);
    this.attaTitleName.setTextColor(this.grayColor);
    parm2 = new LinearLayout.LayoutParams(this.getDip2Pix(100d), this.getDip2Pix(20d));
    parm2.leftMargin = this.leftMargin;
    parm2.topMargin = this.getDip2Pix(12d);
    parm2.bottomMargin = this.getDip2Pix(5d);
    this.attaTitleName.setLayoutParams(parm2);
    this.attaTitleName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    this.attaTitleName.setText("附件");
    mainPanel.addView(this.attaTitleName);
    
    
    // 启动
    httpFetch = new HttpFetch(url, this, 1);
    httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
    httpFetch.startTask();
    return main;
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
  
  /**
   * 将dip的单位转换为像素px
   */
  public int getDip2Pix(double dipValue) {
    // Rounds to the nearest pixel: 15dp at density 1.5 gives 22.5 + 0.5 = 23.
    return (int) (dipValue * scale + 0.5F);
  }
  
  /**
   * 每次数据返回或请求时的触发事件
   */
  @Override
  public void doFetchAction(int requestId, int fetchState, String fetchData) {
    // Any non-zero state shows the error label and skips parsing, so every field keeps its
    // previous text.
    if(fetchState != 0) {
      // Created once and laid over main about 3/7 down the screen, then reused by later failures.
      if(msgView == null) {
        msgView = new TextView(this);
        msgView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams msgPrm = new FrameLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgPrm.topMargin = screenHeight * 3 / 7;
        msgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        msgView.setLayoutParams(msgPrm);
        main.addView(msgView);
      }
      
      msgView.setText("数据加载失败，系统自动重试");
      msgView.setTextColor(Color.RED);
      
      return;
    }else {
      // A successful result hides the error label left by an earlier failure.
      if(msgView != null) {
        msgView.setVisibility(View.INVISIBLE);
      }
    }
    
    try {
      
      // Rows are read by position: row 0 is the submitter, row 1 the title, and each row from 2 on
      // one attachment.
      ArrayList<String[]> data = XmlParser.readXmlData(fetchData);
      
      
      if(data.size() > 0) {
        // Row 0 columns are 0 name, 1 department, 2 icon id, 3 online status and 4 date; id and
        // status go into fields so the download callback redraws with them.
        String userVal[] = data.get(0);
        userName.setText(userVal[0]);
        deptName.setText(userVal[1]);
        submitDate.setText(userVal[4]);
        userImageId = userVal[2];
        onlineStatus = userVal[3];
        // Redraws into the existing userIcon view rather than adding a new one.
        uim.getIconViewById(iContext, this.userIcon, userImageId, onlineStatus);
      }
      
      if(data.size() > 1) {
        String userVal[] = data.get(1);
        titleName.setText(userVal[0]);
      }
      
      // 每个图片显示的宽度，高度
      final int imgWidth = this.getDip2Pix(45d);
      final int imgHeight = this.getDip2Pix(52d);
      final int leftMargin = this.getDip2Pix(15d);
      final int topMargin = this.getDip2Pix(12d);
      final int itemHeight = this.getDip2Pix(80d);
      
      // The count leaves out the two leading rows: 5 rows give 附件(3), and with no attachments the
      // label stays 附件.
      if(data.size() - 2> 0) {
        this.attaTitleName.setText("附件(" + (data.size() - 2) + ")");
      }
      
      for(int i = 2; i < data.size(); i++) {
        // Attachment columns are 0 the guid for the view URL, 1 the file name, which also picks
        // the type icon, and 2 the size text.
        String[] str = data.get(i);
        
        FrameLayout fl = new FrameLayout(this);
        FrameLayout.LayoutParams layPrm = new FrameLayout.LayoutParams(this.screenWidth, itemHeight);
        fl.setLayoutParams(layPrm);
        
        int imgId = ChatTool.getFileImage(str[1]);
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(imgId);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(imgWidth, imgHeight);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.leftMargin = leftMargin;
        imageView.setLayoutParams(layoutParams);
        fl.addView(imageView);
        
        // Text starts 1.4 image widths plus the inset in; at density 2.0 that is 90 * 1.4 + 30 =
        // 156px.
        int nameLeftMargin = (int) ((double)imgWidth * 1.4) + leftMargin;
        // 显示附件名称，文字大小为16sp，文字垂直居中
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setSingleLine();
        textView.setTextColor(Color.parseColor("#303030"));
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // Width leaves a 15dp right margin after the text start.
        FrameLayout.LayoutParams lPrm = new FrameLayout.LayoutParams(this.screenWidth - nameLeftMargin - this.getDip2Pix(15d), this.getDip2Pix(30d));
        lPrm.topMargin = topMargin;
        lPrm.leftMargin = nameLeftMargin;
        textView.setLayoutParams(lPrm);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setText(str[1]);
        fl.addView(textView);
        
        // 显示附件的大小
        textView = new TextView(this);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setSingleLine();
        textView.setTextColor(Color.parseColor("#909090"));
        lPrm = new FrameLayout.LayoutParams(this.getDip2Pix(50d), this.getDip2Pix(20d));
        // The size line sits 36dp below the name line.
        lPrm.topMargin = this.getDip2Pix(36d) + topMargin;
        lPrm.leftMargin = nameLeftMargin;
        textView.setLayoutParams(lPrm);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setText(str[2]);
        fl.addView(textView);
        
        // 除最后一行外添加分割线
        if(i < data.size() - 1) {
          // 分割线。在附件项的最下面加一条线
          View v1 = new View(this);
          v1.setBackgroundColor(this.grayColor);
          FrameLayout.LayoutParams prm1 = new FrameLayout.LayoutParams(this.screenWidth - nameLeftMargin, 1);
          prm1.leftMargin = nameLeftMargin;
          // A top margin of itemHeight - 1 puts this 1px line on the item's bottom edge, starting
          // under the text column.
          prm1.topMargin = itemHeight - 1;
          v1.setLayoutParams(prm1);
          fl.addView(v1);
        }else {
          // The last item gets 30dp of space below it instead; layPrm is the same object already
          // set on fl.
          layPrm.bottomMargin = this.getDip2Pix(30d);
        }
        
        this.mainPanel.addView(fl);

        // The whole row array is stored as the tag that fileItemClick reads back.
        fl.setTag(str);
        
        // 点击附件项，打开附件
        fl.setOnClickListener(fileItemClick);
        
        
      }
    }catch(Exception ex) {
      // A parse or indexing failure ends the loop while rows already added stay on screen;
      // String.valueOf logs null for an exception with no message.
      Log.e("test1", String.valueOf(ex.getMessage()));
    }
    
  }
  
  private View.OnClickListener fileItemClick = new OnClickListener() {
    
    @Override
    public void onClick(View v) {
      // Tag holds the attachment row set in doFetchAction.
      String[] strValue = (String[]) v.getTag();
      
      String url = "/repository/viewData.jsp?method=1&attGuid=" + strValue[0];
      // One FileOpen is made on the first tap and reused, with its previews routed into main.
      if(fileOpen == null) {
        fileOpen = new FileOpen();
        fileOpen.setImageViewAction(imageViewAction);
      }
      
      fileOpen.showFile(url, strValue[1], RepoDetailActivity.this);
    }
  };
  
  private TextView msgView = null;
  private FileOpen fileOpen = null;
  
  private UserIconManage.IconContext iContext = null;
  /**
   * Redraws the icon once a download finishes; null icon data leaves the current icon as it is.
   */
  private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
    
    @Override
    public void finishDownload(int fetchState, String[] iconData) {
      if(iconData == null) {
        return;
      }
      
      uim.getIconViewById(iContext, userIcon, userImageId, onlineStatus);
    }
  };
  
  private FileOpen.ImageViewAction imageViewAction = new FileOpen.ImageViewAction() {
    
    @Override
    public void showImage(int imageId) {
      // Looks for a preview already added under this id and shows it again instead of adding
      // another.
      final View view = main.findViewById(imageId);
      if(view != null && view instanceof ImagePreview) {
        ImagePreview imgPre = (ImagePreview)view;
        imgPre.reShow();
      }
    } 
    
    @Override
    public void addImagePreview(ImagePreview iv) {
      // Added to main, a FrameLayout, so the preview lies over the header and the scroll area.
      main.addView(iv);
      iv.doStartAnimation();
    }
  };
  
  
}
