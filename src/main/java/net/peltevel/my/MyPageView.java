/*
 * Builds the "My" tab as a single FrameLayout whose children are placed by absolute top margins
 * rather than a stacking layout. getView builds the view once and caches it in main. It calls
 * initParameters to read the screen size and the starting offset, then adds the menu list, a
 * separator, the logout button and a filler separator, advancing topMargin after each. It then
 * calls addTopView for the banner and showFeedback for the corner button, which are added last and
 * so drawn above the rest. doResume refreshes the version badge, name, department and avatar, and
 * it needs getView to have run first; ListAdapter renders the menu rows from dataArray.
 */
package net.peltevel.my;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.activity.FeedbackListActivity;
import net.peltevel.common.SepratorLine;
import net.peltevel.common.UITools;
import net.peltevel.main.LoginAction;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.SessionObject;
import net.peltevel.qrcode.QrScanActivity;

/**
 * 我的Tab页面视图
 */
public class MyPageView {
    /**
     * Static flag shared by every instance; doResume reloads the avatar only while it is true and
     * clears it first, so setting it to true causes exactly one reload on the next resume.
     */
    public static boolean isNewIcon = true;

    /**
     * Set in getView; the click listeners and layout helpers all use it, so none of them work
     * before getView has been called.
     */
    private Activity activity = null;
    /**
     * A non-null value means the view tree is already built; getView then returns it without
     * rebuilding.
     */
    private FrameLayout main = null;
    /**
     * Screen width in pixels; every proportional size in this class is computed from it.
     */
    private int w = 0;
    private int h = 0;
    /**
     * Density from the display metrics; getDip2Pix multiplies by it, so every dp conversion
     * returns 0 until initParameters has set it.
     */
    private float scale = 0; //屏幕的scale

    /**
     * Created in addTopView and refreshed with the login data in doResume.
     */
    private TextView uName, deptView;

    /**
     * Stays null until addTopView runs; doResume uses it as the test that the header has been
     * built.
     */
    private ImageView userImage;
    // 底部分隔线
    private final int lineBgColor = Color.parseColor("#F0F0F0");
    private final int lineColor = Color.parseColor("#F0F0F0");

    /**
     * Running vertical offset. initParameters sets it to the bottom of the header card plus a gap,
     * and getView adds each block's height after placing that block.
     */
    private int topMargin = 0;

    // 菜单项: 标题, 图标资源id
    private final static String[][] dataArray = {
            {"个人资料", "2131165457"},
            {"设置", "2131165459"},
            {"扫一扫", "2131165506"},
    };

    /**
     * Positions map to the order of dataArray, so reordering or adding rows requires changing
     * these branches to match.
     */
    private final AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position==0) {  //个人资料
                Intent intent = new Intent();
                intent.setClass(activity.getBaseContext(), MyInfoActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            } else if (position == 1) { //设置
                Intent intent = new Intent();
                intent.setClass(activity.getBaseContext(), MySettingActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            } else if (position==2) { //扫一扫
                // The main page reference is static and may be null; in that case the scan starts
                // without the permitSettingClick call.
                if (MainPageActivity.mainPage!=null) {
                    MainPageActivity.mainPage.permitSettingClick();
                }
                QrScanActivity.showQrCodeScan(activity, null);
            }
        }
    };

    /**
     * Created by the adapter only when row 1 is inflated, so it stays null until the list has laid
     * out that row; doResume checks for this.
     */
    private TextView version = null;
    /**
     * Banner image height, derived from the width in initParameters and used by addTopView.
     */
    private int hBanner = 0;
    /**
     * Height of the gradient image beneath the content card, also set in initParameters.
     */
    private int hGrad = 0;

    public View getView(Activity activity) {
        if (this.main!=null) {
            return this.main;
        }

        this.main = new FrameLayout(activity);
        this.main.setBackgroundColor(Parameter.mainColor);

        this.activity = activity;

        // Must run before any getDip2Pix call, because the density is 0 until it does.
        initParameters();

        // Fits the three rows. Each row is a 21dp icon plus 15dp top and bottom margins, which is
        // 51dp, so three rows give 153dp plus two 1px dividers.
        int mHeight = getDip2Pix(155);

        //个人信息
        final ListView listView = new ListView(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, mHeight);
        lp.topMargin = this.topMargin;
        listView.setLayoutParams(lp);

        final ListAdapter adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        // An empty ColorDrawable as the selector means pressed rows show no highlight.
        listView.setSelector(new ColorDrawable());

        final ColorDrawable ldr = new ColorDrawable(Color.parseColor("#E0E0E0")) ;
        // Inset by 62dp so that each divider begins just past the 60dp left margin of the row
        // labels instead of under the icons.
        final InsetDrawable idr = new InsetDrawable(ldr, getDip2Pix(62), 0, 0, 0);
        listView.setDivider(idr);
        listView.setDividerHeight(1);

        this.main.addView(listView);
        listView.setBackgroundColor(Color.WHITE);
        listView.setOnItemClickListener(this.clickListener);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        // Advances past the list so that the separator starts right at its bottom edge.
        this.topMargin += mHeight;

        final SepratorLine sepLine = new SepratorLine(activity);
        sepLine.setBackgroundColor(this.lineBgColor);
        sepLine.setBorderColor(this.lineColor);
        lp = new FrameLayout.LayoutParams(this.w, getDip2Pix(10));
        lp.topMargin = this.topMargin ;
        sepLine.setLayoutParams(lp);
        this.main.addView(sepLine);
        this.topMargin += getDip2Pix(10);

        ////////////////////////////////////////////////////////////////////////////////////////
        // "退出登录"按钮 begin.
        final Button exitBtn = new Button(activity);
        lp = new FrameLayout.LayoutParams(this.w, getDip2Pix(46));
        lp.topMargin = this.topMargin ;
        exitBtn.setLayoutParams(lp);
        exitBtn.setBackgroundColor(Color.WHITE);
        exitBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP,  16);
        exitBtn.setTextColor(Color.RED);
        exitBtn.setText("退出登录");
        exitBtn.setGravity(Gravity.CENTER);
        this.main.addView(exitBtn);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainPageActivity.mainPage!=null) {
                    MainPageActivity.mainPage.doExit();
                }
                // The session is removed after doExit, and this happens even when the main page
                // reference is null.
                SessionObject.remove();
            }
        });
        this.topMargin += getDip2Pix(46);
        // "退出登录"按钮 end.
        ////////////////////////////////////////////////////////////////////////////////////////
        final SepratorLine sepLine3 = new SepratorLine(activity);
        sepLine3.setDrawBottom(false);
        sepLine3.setBackgroundColor(this.lineBgColor);
        sepLine3.setBorderColor(this.lineColor);
        // Given the full screen height so that the gray fill covers everything below the logout
        // button; the main FrameLayout clips whatever overflows.
        lp = new FrameLayout.LayoutParams(this.w, this.h);
        lp.topMargin = this.topMargin ;
        sepLine3.setLayoutParams(lp);
        this.main.addView(sepLine3);

        // The banner is added after the list. Because later FrameLayout children draw on top, it
        // overlays the area above topMargin.
        addTopView();
        // Added last, so the feedback button sits above every other child.
        showFeedback();
        return this.main;
    }

    /**
     * 反馈
     */
    private void showFeedback(){
        LinearLayout lineLayout = new LinearLayout(activity);
        // Gravity.BOTTOM with Gravity.END anchors the button to the bottom-right corner of main,
        // independent of topMargin.
        lineLayout.setLayoutParams
                (new FrameLayout.LayoutParams(getDip2Pix(60), getDip2Pix(40), Gravity.BOTTOM | Gravity.END));
        // The params are read back, given the margins, and then reassigned, which pushes the
        // button 2dp in from the right edge and 5dp up from the bottom.
        FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) lineLayout.getLayoutParams();
        frameParams.rightMargin = getDip2Pix(2);
        frameParams.bottomMargin = getDip2Pix(5);
        lineLayout.setLayoutParams(frameParams);
        main.addView(lineLayout);

        ImageView feedback = new ImageView(activity);
        feedback.setImageResource(R.drawable.feedback);
        // The 20dp icon and the 20dp-wide label add up to the 60dp container, together with 5dp
        // and 3dp left margins.
        LinearLayout.LayoutParams subparams = new LinearLayout.LayoutParams(getDip2Pix(20),getDip2Pix(20));
        subparams.leftMargin = getDip2Pix(5);
        subparams.topMargin = getDip2Pix(10);
        feedback.setLayoutParams(subparams);
        lineLayout.addView(feedback);

        TextView textView = new TextView(activity);
        textView.setGravity(Gravity.CENTER);
        subparams = new LinearLayout.LayoutParams(getDip2Pix(20),getDip2Pix(30));
        subparams.leftMargin = getDip2Pix(3);
        subparams.topMargin = getDip2Pix(5);
        textView.setLayoutParams(subparams);
        textView.setTextColor(Color.parseColor("#909090"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

        // The newline splits the label across two lines, which is why it gets a 30dp height.
        textView.setText("意见\n反馈");
        lineLayout.addView(textView);

        lineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(activity.getBaseContext(), FeedbackListActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
    }

    /**
     * Meant to be called on every resume of the host, after getView.
     */
    public void doResume() {
        // The badge follows MainPageActivity.isNewResivion. INVISIBLE keeps the badge's space in
        // the row instead of removing it.
        if (this.version!=null) {
            if (MainPageActivity.isNewResivion) {
                this.version.setVisibility(View.VISIBLE);
            } else {
                this.version.setVisibility(View.INVISIBLE);
            }
        }

        // Returns before touching the name, department and avatar if the header has not been built
        // yet.
        if (userImage==null) {
            return;
        }

        if (uName!=null) {
            uName.setText(LoginAction.getInstance().getUserCnName());
        }

        if (deptView!=null) {
            deptView.setText(LoginAction.getInstance().getOrganizeName());
        }

        // The flag is cleared before the icon is loaded, so a second resume does not reload it
        // unless something sets the flag again.
        if (isNewIcon) {
            isNewIcon = false;
            MyInfoActivity.setMyUserIcon(userImage, this.activity);
        }
    }


    private void addTopView() {
        final FrameLayout topBanner = new FrameLayout(this.activity);
        final LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(this.w, FrameLayout.LayoutParams.WRAP_CONTENT);
        topBanner.setBackgroundColor(Color.WHITE);
        topBanner.setLayoutParams(llp);

        ///////////////////////////////////////////////////////////////////////
        // 背景
        final ImageView icon = new ImageView(activity);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        // Background image at full width and hBanner height. FIT_XY stretches it to exactly these
        // bounds.
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, hBanner);
        icon.setImageResource(R.drawable.my);
        icon.setLayoutParams(lp);

        // 盖底
        int divide = 750;
        // Content card height is 240/750 of the width; for example, w = 1080 gives 259200 / 750 =
        // 345px.
        int cvsHeight = (int) (w * 240 / divide); //画布高度
        int gradwidth = w - getDip2Pix(30);

        final ImageView grad = new ImageView(this.activity);
        grad.setScaleType(ImageView.ScaleType.FIT_XY);
        grad.setImageResource(R.drawable.grad);
        final FrameLayout.LayoutParams flp3 = new FrameLayout.LayoutParams(gradwidth, hGrad);
        flp3.leftMargin = getDip2Pix(15);
        // Places the gradient so that its bottom edge falls 12dp below the content card's bottom,
        // which is at hBanner / 2 + cvsHeight. With w = 1080, hGrad is 244, so the top is 215 +
        // 345 − 244 + 12dp.
        flp3.topMargin = (int) (hBanner * 0.5) + cvsHeight - hGrad + getDip2Pix(12);
        grad.setLayoutParams(flp3);

        // The gradient is added before the background image, so the background draws over any
        // overlap with it.
        topBanner.addView(grad);
        topBanner.addView(icon);
        ///////////////////////////////////////////////////////////////////////

        ///////////////////////////////////////////////////////////////////////
        // 内容区域

        // 内容区容器
        final FrameLayout contentBanner = new FrameLayout(this.activity);
        final FrameLayout.LayoutParams cflp = new FrameLayout.LayoutParams(this.w - getDip2Pix(30), cvsHeight);
        cflp.leftMargin = getDip2Pix(15);
        // The card starts at half the banner height, so it overlaps the lower half of the
        // background image.
        cflp.topMargin = (int) (hBanner * 0.5);
        contentBanner.setLayoutParams(cflp);
        topBanner.addView(contentBanner);

        // 区域内去边框遮掩
        final View mask = new View(this.activity);
        final FrameLayout.LayoutParams maskP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // A white rounded shape with a 5dp radius fills the whole card and forms its visible
        // background.
        mask.setBackground(UITools.createShape(getDip2Pix(5), "#FFFFFF"));
        mask.setLayoutParams(maskP);
        contentBanner.addView(mask);

        // 用户头像
        userImage = new ImageView(this.activity);

        int dialogWidth = getDip2Pix(57);
        final FrameLayout.LayoutParams imgP = new FrameLayout.LayoutParams(dialogWidth, dialogWidth);
        imgP.leftMargin = getDip2Pix(43);
        imgP.gravity = Gravity.CENTER_VERTICAL;
        userImage.setLayoutParams(imgP);

        // setMyUserIcon reports whether it set an image; when it returns false, the bundled logo
        // is shown instead.
        boolean isImgDownload = MyInfoActivity.setMyUserIcon(userImage, this.activity);
        if (!isImgDownload) {
            userImage.setImageResource(R.drawable.logo);
        }

        contentBanner.addView(userImage);

        final int textColor = Color.parseColor("#1C1C1C");
        final int greyColor = Color.parseColor("#9C9C9C");

        // 用户姓名
        int marginLeft = (int) (this.w * 247 / divide);
        // Puts the name 29% down the card; with a card height of 345 that is 100px.
        int marginTop = (int) (cvsHeight * 0.29);

        uName = new TextView(this.activity);
        uName.setSingleLine(true);
        uName.setEllipsize(TextUtils.TruncateAt.END);

        uName.setText(LoginAction.getInstance().getUserCnName());
        uName.setTextColor(textColor);
        uName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        uName.getPaint().setFakeBoldText(true);

        final FrameLayout.LayoutParams uNamPara = new FrameLayout.LayoutParams(getDip2Pix(180), getDip2Pix(30));
        uNamPara.leftMargin = marginLeft;
        uNamPara.topMargin = marginTop;
        uName.setLayoutParams(uNamPara);
        contentBanner.addView(uName);

        //科室
        deptView = new TextView(this.activity);
        deptView.setSingleLine(true);
        deptView.setEllipsize(TextUtils.TruncateAt.END);
        deptView.setText(LoginAction.getInstance().getOrganizeName());
        deptView.setTextColor(greyColor);
        deptView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        final FrameLayout.LayoutParams departmentParams = new FrameLayout.LayoutParams(getDip2Pix(180), getDip2Pix(25));
        departmentParams.leftMargin = marginLeft;
        // Offset by 30dp, the height of the name box, so that the department line sits directly
        // below the name.
        departmentParams.topMargin = marginTop + getDip2Pix(30);
        deptView.setLayoutParams(departmentParams);

        contentBanner.addView(deptView);

        ///////////////////////////////////////////////////////////////////////

        this.main.addView(topBanner);
    }

    /**
     *   初始化屏幕尺寸等信息
     */
    private void initParameters() {
        // Width, height and density all come from the same DisplayMetrics object.
        this.w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        this.h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        this.scale = activity.getBaseContext().getResources().getDisplayMetrics().density;

        int divide = 750;
        // Same formula as cvsHeight in addTopView, so it equals the content card height.
        int iconWidth = (int) (w * 240 / divide);
        hGrad = (int) (w * 170 / divide);

        // Banner height keeps a 496:1242 aspect ratio; w = 1080 gives 535680 / 1242 = 431px, and f
        // is then 215.
        int iconHeight = (int) (w * 496 / 1242);
        this.hBanner = iconHeight;
        int f = (int) (iconHeight * 0.5);

        // 列表起始位置: 半个背景图高度 + 内容区高度 + 间距
        this.topMargin = iconWidth + getDip2Pix(12);
        this.topMargin += f;
    }

    private int getDip2Pix(double dip) {
        // Adding 0.5 before truncation rounds to the nearest pixel; 10dp at density 2.75 gives
        // 27.5 + 0.5, which is 28.
        return (int) (dip*scale + 0.5f);
    }

    /**
     * Inner class, so it can use the enclosing view's getDip2Pix, w and version fields; getView
     * writes the shared version field.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        public ListAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            return dataArray.length;
        }

        @Override
        public String[] getItem(int position) {
            return dataArray[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout rowView = null;
            final String[] item = this.getItem(position);
            // The second column is parsed as a drawable resource id; a non-numeric entry would
            // throw NumberFormatException here.
            final int imageId = Integer.parseInt(item[1]);

            final int padding = getDip2Pix(15);
            final int imageHeight = getDip2Pix(21);
            // Rows are built only when no recycled view is supplied. The child order is fixed as
            // icon first and label second, and the recycled branch relies on that order.
            if (convertView==null) {
                rowView = new FrameLayout(this.context);
                ImageView iv = new ImageView(this.context);
                iv.setImageResource(imageId);

                FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(imageHeight, imageHeight);
                lp2.gravity = Gravity.CENTER_VERTICAL;
                lp2.leftMargin = getDip2Pix(25);
                lp2.topMargin = padding;
                lp2.bottomMargin = padding;

                iv.setLayoutParams(lp2);
                rowView.addView(iv);

                TextView textLabel = new TextView(this.context);
                textLabel.setGravity(Gravity.CENTER_VERTICAL);
                textLabel.setTextColor(Color.parseColor("#303030"));
                FrameLayout.LayoutParams textParams =
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                textParams.gravity = Gravity.CENTER_VERTICAL;
                textParams.leftMargin = getDip2Pix(60);

                textLabel.setLayoutParams(textParams);
                textLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,  16);
                textLabel.setText(item[0]);

                rowView.addView(textLabel);

                // Only row 1 gets the badge. Its left margin is three quarters of the screen
                // width, and it starts hidden when MainPageActivity.isNewResivion is false.
                if (position == 1){
                    version = new TextView(this.context);
                    version.setText("新版本");
                    FrameLayout.LayoutParams params =
                            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                    params.topMargin = getDip2Pix(5);
                    params.leftMargin = w*3/4;

                    version.setLayoutParams(params);

                    version.setTextColor(Color.RED);
                    version.setTextSize(TypedValue.COMPLEX_UNIT_SP,  12);

                    rowView.addView(version);

                    if (!MainPageActivity.isNewResivion){
                        version.setVisibility(View.INVISIBLE);
                    }
                }

                // Every row except the scan row (position 2) gets the trailing mark, aligned to
                // the end and vertically centered.
                if (position!=2) {
                    ImageView mark = new ImageView(this.context);
                    mark.setImageResource(R.drawable.mark);
                    final int iconHeight = getDip2Pix(22);
                    FrameLayout.LayoutParams markParams =
                            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    markParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    markParams.rightMargin = padding;

                    mark.setLayoutParams(markParams);
                    rowView.addView(mark);
                }
            } else {
                // A recycled row has only its icon and label rebound; the badge and mark keep
                // whatever the row was first built with for its original position.
                rowView = (FrameLayout)convertView;
                ImageView iv = (ImageView)rowView.getChildAt(0);
                iv.setImageResource(imageId);
                TextView textLabel = (TextView)rowView.getChildAt(1);
                textLabel.setText(item[0]);
            }

            return rowView;
        }
    }
}
