/*
 * Builds a contact detail screen entirely in code from the string array in the intent extra
 * "param". onCreate swaps entries 2 and 3 of that array, then stacks a header (icon, name and a
 * two-part subtitle), six labelled detail rows and, depending on who is shown and where the screen
 * was opened from, either a send-message button or a create-group button with an optional report
 * button. Every builder appends to mainPanel, so each one only works after onCreate has created
 * it, and each reads the shared values array by fixed index. The chat, group and report actions
 * start other activities. A result code 1000 coming back can finish this screen with result 4001
 * and a group triple. All dp sizes go through getDip2Pix, which uses the density read at the start
 * of onCreate.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.util.ArrayList;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.chat.ChatMessageList;
import net.peltevel.chat.group.GroupManageActivity;
import net.peltevel.common.SepratorLine;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.image.UserIconManage;
import net.peltevel.main.LoginAction;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.my.MyInfoActivity;
import net.peltevel.tmp.TempSaveObject;

public class AddrBookDetailActivity extends Activity {

    /**
     * Row labels for addDetail: position, department, sex, mobile, email and landline. Label i is
     * paired with values[i + 1], so this order must match the array layout after the swap in
     * onCreate.
     */
    private static final String[] items = { "职位", "部门", "性别", "手机", "邮箱", "座机" };
    /**
     * Colour for the row labels; rTxtColor below colours the row values.
     */
    private static final int txtColor = Color.parseColor("#454545");
    private static final int rTxtColor = Color.parseColor("#919191");
    private LinearLayout mainPanel;
    /**
     * Contact fields from the intent. After the swap in onCreate, index 0 is the name, indexes 1
     * to 6 match the labels in items, 7 is the icon code, and 8, when present, is the id that is
     * compared with the login id and passed on as chatUserId.
     */
    private String[] values = null;
    /**
     * Screen width and height in pixels, read in onCreate and used for most row widths and for the
     * scroll area height.
     */
    private int w = 0;
    private int h = 0;
    private int leftMargin = 0;
    /**
     * Display density. It stays 0 until onCreate sets it, so any earlier getDip2Pix call returns
     * (int) 0.5 = 0 for every size.
     */
    private float scale = 0;
    private int bgColor = Color.parseColor("#F5F5F5");
    /**
     * Value TextViews of the detail rows, added in the same order as items.
     */
    private ArrayList<TextView> rItems = new ArrayList<>();
    
    /**
     * Holds the "isFromChat" extra, which is a user id rather than a flag. Non-null means the
     * screen was opened from a chat, and the id becomes the first entry passed when creating a
     * group.
     */
    private String userIdFromChat = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which is called only at the end of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        w = getResources().getDisplayMetrics().widthPixels;
        h = getResources().getDisplayMetrics().heightPixels;
        scale = getResources().getDisplayMetrics().density;
        leftMargin = getDip2Pix(18);
        LinearLayout wp = new LinearLayout(this);
        wp.setBackgroundColor(bgColor);
        wp.setOrientation(LinearLayout.VERTICAL);
        wp.setLayoutParams(new LayoutParams(w, h));
        // Without this extra no layout is built and no content view is set.
        String[] param = getIntent().getStringArrayExtra("param");
        
        userIdFromChat = getIntent().getStringExtra("isFromChat");        
        boolean isFromChat = (userIdFromChat != null);

        if (param != null) {
            this.values = param;
            // Moves sex to index 3, where addMainInfo, newImGroupActivity and toChatActivity read
            // it, so the array lines up with items.
            String s = values[2];
            values[2] = values[3];
            values[3] = s;

            TopNavigator t = TopNavigator.getTopNavigator(AddrBookDetailActivity.this);
            t.setTitle("");
            wp.addView(t.getView());
            t.setBackOnClickListener(backClick);

            // The status bar height is subtracted only when the navigator does not hide it. For
            // example, a 1920px screen with a 150px navigator and a 75px status bar gives the
            // scroll area 1920 - 150 - 75 = 1695px.
            int ch = TopNavigator.isHideStatusBar() ? 0 : UITools.getStatusHeight(this);

            ScrollView scrollview = new ScrollView(this);
            scrollview.setLayoutParams(new LayoutParams(w, h - t.getHeight() - ch));
            wp.addView(scrollview);

            LinearLayout main = new LinearLayout(this);
            main.setBackgroundColor(bgColor);
            main.setOrientation(LinearLayout.VERTICAL);
            main.setLayoutParams(new LayoutParams(w, h - t.getHeight() - ch));
            // Kept in a field because every builder method below appends to mainPanel, so they
            // must run after this assignment.
            mainPanel = main;
            scrollview.addView(main);

            addMainInfo();
            
            int borderColor = Color.parseColor("#F0F0F0");
            SepratorLine line6 = new SepratorLine(this);
            line6.setBackgroundColor(bgColor);
            line6.setBorderColor(borderColor);
            line6.setLayoutParams(new LayoutParams(w, getDip2Pix(10)));
            mainPanel.addView(line6);

            addDetail();
            
            String myId = LoginAction.getInstance().getLoginId();
            
            // The chat button needs a ninth entry that is neither the placeholder "x" nor the
            // logged-in user's own id, so viewing your own entry gives no button. The group and
            // report buttons are added only when that test fails and the screen came from a chat,
            // so the two button sets never appear together.
            if (values.length > 8 && !"x".equals(values[8]) && !values[8].equals(myId)) {
                addChatButton();
            }
            else if (isFromChat) {
                addNewGroupButton();
                // The report button appears only when the configured server URL contains this
                // substring.
                if (Parameter.SERVER_URL.indexOf(".peltevel.") != -1) {
                    addComplainButton();
                }
            }
            setContentView(wp);
        }
    }

    /**
     * Picks the header image from values[7]. An empty or "0" code gives a default drawable chosen
     * by sex, with "女" (female) getting the female one. A code starting with 'd' is loaded as a
     * PNG from the userIcon folder under the external path. Any other code is a 1-based index into
     * UserIconManage.IMAGE_ID, so "3" uses IMAGE_ID[2]. A missing file, a non-numeric code or a
     * bad index is caught and leaves the ImageView empty.
     */
    private void addMainInfo() {
        String icon = values[7];
        if (icon == null || icon.equals("")) {
            icon = "0";
        }
        int m = getDip2Pix(8);
        ImageView image = new ImageView(this);
        if ("0".equals(icon)) {
            if ("女".equals(values[3])) {
                image.setImageResource(R.drawable.bfemale);
            } else {
                image.setImageResource(R.drawable.buser);
            }
        }
        else {
            if (icon.charAt(0) == 'd') {
                // The whole code, including its leading 'd', becomes the file name.
                String filename = MyInfoActivity.getExternalPath(getApplicationContext()) + "/userIcon/" + icon + ".png";
                try {
                    FileInputStream fis = new FileInputStream(filename);
                    Bitmap bitmap = BitmapFactory.decodeStream(fis);
                    fis.close();
                    image.setImageBitmap(bitmap);
                } catch (Exception e) {
                }
            }
            else {
                try {
                    int imageId = Integer.parseInt(icon);                
                    // With 10 ids, for example, "10" maps to IMAGE_ID[9] and "11" shows nothing.
                    if (imageId <= UserIconManage.IMAGE_ID.length) {
                        int resId = UserIconManage.IMAGE_ID[imageId - 1];
                        image.setImageResource(resId);
                    }
                } catch (Exception e) {
                }
            }
        }

        LinearLayout lm = new LinearLayout(this);
        lm.setOrientation(LinearLayout.VERTICAL);
        lm.setBackgroundColor(Color.WHITE);
        lm.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mainPanel.addView(lm);

        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(getDip2Pix(80), getDip2Pix(80));
        layoutParam.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParam.topMargin = m;
        image.setLayoutParams(layoutParam);
        lm.addView(image);

        TextView nameTxt = new TextView(this);
        nameTxt.setText(values[0]);
        nameTxt.setGravity(Gravity.CENTER);
        nameTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        nameTxt.setTextColor(Color.parseColor("#4D4D4D"));
        LinearLayout.LayoutParams layoutParam2 = new LinearLayout.LayoutParams(w, getDip2Pix(30));
        layoutParam2.gravity = Gravity.CENTER;
        layoutParam2.topMargin = m;
        nameTxt.setLayoutParams(layoutParam2);
        lm.addView(nameTxt);

        // c2 is half the divider width. The two side texts each take w / 2 - c2 and the divider
        // takes 2 * c2, so together they fill exactly w; for example, w 1080 and c2 24 give 516 +
        // 48 + 516.
        int c2 = getDip2Pix(8);
        int ht = getDip2Pix(30);
        LinearLayout lm2 = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParam3 = new LinearLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT);
        layoutParam3.bottomMargin = getDip2Pix(15);
        lm2.setLayoutParams(layoutParam3);

        TextView gender = new TextView(this);
        gender.setTextColor(Color.parseColor("#A2A2A2"));
        gender.setText(values[2]);
        gender.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        gender.setLayoutParams(new LinearLayout.LayoutParams(w / 2 - c2, ht));
        lm2.addView(gender);

        TextView d = new TextView(this);
        d.setTextColor(Color.parseColor("#4D4D4D"));
        d.setGravity(Gravity.CENTER);
        d.setText("|");
        d.setLayoutParams(new LinearLayout.LayoutParams(c2 * 2, ht));
        lm2.addView(d);

        TextView dep = new TextView(this);
        dep.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        dep.setTextColor(Color.parseColor("#A2A2A2"));
        dep.setText(values[1]);
        dep.setLayoutParams(new LinearLayout.LayoutParams(w / 2 - c2, ht));
        lm2.addView(dep);

        lm.addView(lm2);
    }

    /**
     * Adds one white row per label, pairing items[i] with values[i + 1]. The label box is a 50dp
     * square after the 18dp left margin, the value gets w minus that margin minus 110dp, and a
     * thin divider follows every row but the last.
     */
    private void addDetail() {
        int rHeight = getDip2Pix(50);
        int lenght = w - leftMargin;
        int rLen = w - leftMargin - getDip2Pix(110);

        for (int i = 0; i < items.length; i++) {
            final LinearLayout lm = new LinearLayout(this);
            lm.setBackgroundColor(Color.WHITE);
            lm.setLayoutParams(new LayoutParams(w, LayoutParams.WRAP_CONTENT));

            TextView title = new TextView(this);
            title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            title.setTextColor(txtColor);
            title.setText(items[i]);
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(rHeight, rHeight);
            layoutParam.leftMargin = leftMargin;
            title.setLayoutParams(layoutParam);
            lm.addView(title);

            mainPanel.addView(lm);

            String content = values[i + 1];
            TextView value = new TextView(this);
            value.setTextColor(rTxtColor);
            value.setLayoutParams(new LayoutParams(rLen, rHeight));
            lm.addView(value);
            value.setText(content);
            rItems.add(value);
            // Indexes 3 and 5 are the mobile and landline rows. A dial icon is added only when the
            // value is not "无" (none), and the number is stored in the view tag so dial can read
            // it back.
            if ((i == 3 || i == 5) && !"无".equals(content)) {
                final ImageView phone = new ImageView(this);
                if (i == 3) {
                    phone.setImageResource(R.drawable.mphone);
                }
                else {
                    phone.setImageResource(R.drawable.phone);
                }
                phone.setTag(content);
                phone.setScaleType(ScaleType.CENTER_INSIDE);
                phone.setLayoutParams(new FrameLayout.LayoutParams(getDip2Pix(50), getDip2Pix(50)));
                lm.addView(phone);
                phone.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dial(v);
                    }
                });
            }
            if (i < items.length - 1) {
                View line = new View(this);
                line.setBackgroundColor(Color.parseColor("#F5F5F5"));
                // The 0.5dp height still rounds through getDip2Pix: density 3.0 gives 1.5 + 0.5 =
                // 2px, and density 1.5 gives 1px.
                LinearLayout.LayoutParams layoutParam2 = new LinearLayout.LayoutParams(lenght, getDip2Pix(0.5));
                layoutParam2.leftMargin = leftMargin;
                line.setLayoutParams(layoutParam2);
                mainPanel.addView(line);
            }
        }
    }

    /**
     * Click handler of the send-message panel; it opens the chat with the contact in values[8].
     */
    private View.OnClickListener chatClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            toChatActivity();
        }
    };

    /**
     * This transition is set after finish(), so it replaces the zero transition that finish()
     * applies when isNoExitAnimation is set.
     */
    private View.OnClickListener backClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
            overridePendingTransition(R.anim.activity_show, R.anim.activity_close);
        }
    };

    /**
     * Adds a 10dp separator and a 50dp white panel holding an icon and a label, and makes the
     * whole panel the click target. The icon's left margin of w / 2 minus half of 108dp places the
     * icon-and-label group around the centre.
     */
    private void addChatButton() {
        int color = Color.parseColor("#F0F0F0");
        SepratorLine line7 = new SepratorLine(this);
        line7.setBackgroundColor(bgColor);
        line7.setBorderColor(color);
        line7.setLayoutParams(new LayoutParams(w, getDip2Pix(10)));
        mainPanel.addView(line7);

        LinearLayout panel = new LinearLayout(this);
        panel.setBackgroundColor(Color.WHITE);
        panel.setLayoutParams(new LayoutParams(w, getDip2Pix(50)));
        mainPanel.addView(panel);

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.bluechat);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(getDip2Pix(24), getDip2Pix(24));
        layoutParam.topMargin = getDip2Pix(15);
        layoutParam.leftMargin = (w / 2 - getDip2Pix(108) / 2);
        icon.setLayoutParams(layoutParam);
        panel.addView(icon);

        TextView label = new TextView(this);
        label.setText("发消息");
        LinearLayout.LayoutParams layoutParam2 = new LinearLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
        layoutParam2.gravity = Gravity.CENTER_VERTICAL;
        layoutParam2.leftMargin = getDip2Pix(4);
        label.setLayoutParams(layoutParam2);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        label.setTextColor(txtColor);
        panel.addView(label);

        panel.setOnClickListener(chatClick);
    }

    /**
     * Adds a separator and a full-width create-group text button that calls newImGroupActivity.
     */
    private void addNewGroupButton() {
        int color = Color.parseColor("#F0F0F0");
        SepratorLine line7 = new SepratorLine(this);
        line7.setBackgroundColor(bgColor);
        line7.setBorderColor(color);
        line7.setLayoutParams(new LayoutParams(w, getDip2Pix(10)));
        mainPanel.addView(line7);

        TextView button = new TextView(this);
        button.setBackgroundColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        button.setTextColor(Parameter.navColor);
        button.setText("创建群组");
        button.setGravity(Gravity.CENTER);
        
        button.setLayoutParams(new LayoutParams(w, getDip2Pix(50)));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                newImGroupActivity();
            }
        });
        mainPanel.addView(button);
    }
    
    /**
     * Adds a separator and a red full-width report button that calls toSubmitPage.
     */
    private void addComplainButton() {
        int color = Color.parseColor("#F0F0F0");
        SepratorLine line7 = new SepratorLine(this);
        line7.setBackgroundColor(bgColor);
        line7.setBorderColor(color);
        line7.setLayoutParams(new LayoutParams(w, getDip2Pix(10)));
        mainPanel.addView(line7);

        TextView button = new TextView(this);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        button.setBackgroundColor(Color.WHITE);
        button.setTextColor(Color.RED);
        button.setText("举报投诉");
        button.setGravity(Gravity.CENTER);
        
        button.setLayoutParams(new LayoutParams(w, getDip2Pix(50)));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toSubmitPage();
            }
        });
        mainPanel.addView(button);
    }
    
    /**
     * Passes the page settings to MainWebActivity through the static TempSaveObject.webParameter
     * rather than the intent, setting it before the activity starts. The right button runs
     * submitForm() in the page, and the URL is a relative template path. Request code 1000 is
     * shared with group creation.
     */
    private void toSubmitPage() {
        WebParameter wp = new WebParameter();
        wp.setTitle("举报投诉");
        wp.setRemainWebHead(false);
        wp.setTitle("举报投诉");
        wp.setRightButtonName("提交");
        wp.setRightButtonJs("submitForm();");
        wp.setNativeAlert(true);
        wp.setRightViewClass(null);
        wp.setTagData(null);
        wp.setUrl("gettemplate.jsp?temp_Id=2122");
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), MainWebActivity.class);
        TempSaveObject.webParameter = wp;
        startActivityForResult(intent, 1000);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Starts group management with a four-entry "other" array: the chat user id, the name, the
     * icon code, and "10" for male or "20" otherwise. Any exception is swallowed, and nothing
     * starts.
     */
    private void newImGroupActivity() {

        try {
            String[] other = new String[4];
            other[0] = userIdFromChat;
            other[1] = values[0];
            other[2] = values[7];
            // values[3] holds the sex after the swap in onCreate
            other[3] = "男".equals(values[3]) ? "10" : "20";

            Intent intent = new Intent();
            intent.setClass(this, GroupManageActivity.class);
            intent.putExtra("other", other);
            startActivityForResult(intent, 1000);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
        catch (Exception e) {
        }
    }

    /**
     * Clears the contact's unread count, then starts the chat screen, resolved by class name at
     * run time, with id, name, icon and sex ("1" for male, "2" otherwise). Any exception,
     * including a failed class lookup, ends the method quietly.
     */
    private void toChatActivity() {
        try {
            ChatMessageList.clearUnReadCount(values[8]);
            Intent intent = new Intent(getBaseContext(), Class.forName("net.peltevel.chat.ChatActivity"));
            // Needed because the chat screen is started from the base context rather than from
            // this Activity, and a start from a non-Activity context requires a new-task flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("chatUserId", values[8]);
            intent.putExtra("chatUserName", values[0]);
            intent.putExtra("chatUserIcon", values[7]);
            intent.putExtra("chatUserSex", "男".equals(values[3]) ? "1" : "2");
            getBaseContext().startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
        catch (Exception e) {
        }
    }

    /**
     * Reads the number from the tapped icon's tag and sends an ACTION_VIEW intent for the
     * resulting tel: URI.
     */
    private void dial(View v) {
        String phone = (String) v.getTag();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phone));
        startActivity(intent);
    }

    /**
     * Converts dp to pixels, adding 0.5 before truncating so the result rounds to the nearest
     * pixel. For example, 18dp at density 2.0 is 36.5 and gives 36, while at density 2.75 it is
     * 50.0 and gives 50.
     */
    private int getDip2Pix(double dp) {
        return (int) (dp * scale + 0.5);
    }
    
    /**
     * Reacts only to result code 1000, whatever the request code. It switches off the exit
     * animation and, if the returned intent carries a "group" array, forwards its first three
     * entries with result 4001 and closes this screen. The flag stays set even when no group comes
     * back, so any later finish also skips the animation unless a transition is set afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {        
        if (resultCode == 1000) {
            isNoExitAnimation = true;
            
            String[] group = data.getStringArrayExtra("group");
            if (group != null) {
                String[] returnValue = new String[3];
                returnValue[0] = group[0];
                returnValue[1] = group[1];
                returnValue[2] = group[2];
                
                Intent intent = new Intent();
                intent.putExtra("group", returnValue);
                setResult(4001, intent);
                this.finish();
            }
        }
    }
    
    /**
     * Set in onActivityResult and read by finish to suppress the exit transition.
     */
    protected boolean isNoExitAnimation = false;
    
    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition(0, 0) must follow super.finish to replace the default closing
        // animation.
        if (isNoExitAnimation) {
            overridePendingTransition(0, 0);
        }
    }
}
