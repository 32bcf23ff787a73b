/*
 * Lets the user change their password on a screen built entirely in code: three labelled password
 * fields sit under a navigation bar, and the bar's right-hand button submits them. On submit, the
 * input is checked on the UI thread. A worker thread then fetches an RSA public key and key index
 * from the server, encrypts both passwords and posts them with HttpDataPost. The
 * encryption-failure path and the HTTP callback both go through doPostAction, which passes the
 * code and text to a main-looper Handler that updates the UI. The isSubmit flag blocks a second
 * submission until a result comes back.
 */
package net.peltevel.my;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PublicKey;

import net.peltevel.Parameter;
import net.peltevel.RSAUtils;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpPostAction;
import net.peltevel.main.LoginAction;

public class PasswdActivity extends Activity implements HttpPostAction {
    /**
     * Label colour for the field captions; the password fields use their own lighter grey.
     */
    private static final int txtColor = Color.parseColor("#454545");

    /**
     * Relative path handed to HttpDataPost, while getPublicKey builds a full URL itself from
     * Parameter.SERVER_URL.
     */
    private static String URL = "fetch/passwd.jsp";

    /**
     * Screen size in pixels, filled in onCreate and used for every row and field width.
     */
    private int w = 0;
    private int h = 0;
    private int leftMargin = 0;

    /**
     * Display density, zero until onCreate runs, so getDip2Pix returns 0 before then (0 * dip +
     * 0.5 truncates to 0).
     */
    private float scale = 0;

    private LinearLayout mainPanel;
    private ProgressBar progressBar = null;

    private String appGuid = null;

    /**
     * First line of the getkey.jsp response, sent as the "index" parameter alongside passwords
     * encrypted with that same key.
     */
    private String keyIndex = null;

    private boolean isSubmit = false;
    /**
     * Hold the typed plain text after a click; the worker thread then replaces each with its
     * encrypted Base64 form.
     */
    private String txtOldPassword = null;
    private String txtNewPassword = null;

    View.OnClickListener submitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ids 3000 to 3002 are assigned by addMainInfo in the order old, new, confirm, so
            // addMainInfo must have run before any click.
            EditText oldPasswordEdit = (EditText) mainPanel.findViewById(3000);
            EditText newPasswordEdit = (EditText) mainPanel.findViewById(3001);
            EditText confirmPasswordEdit = (EditText) mainPanel.findViewById(3002);

            txtOldPassword = oldPasswordEdit.getText().toString();
            txtNewPassword = newPasswordEdit.getText().toString();
            String txtConfirmPassword = confirmPasswordEdit.getText().toString();

            // An empty field aborts silently, with no message shown.
            if ("".equals(txtOldPassword) ||
                    "".equals(txtNewPassword) ||
                    "".equals(txtConfirmPassword)
            ) {
                return;
            }

            // The mismatch check comes before validNewPassword, so a mismatched pair gets only
            // this message.
            if (!txtNewPassword.equals(txtConfirmPassword)) {
                Toast. makeText( PasswdActivity. this , "新密码和确认新密码输入不一致" , Toast. LENGTH_SHORT ).
                        show();
                return;
            }
            // validNewPassword reads the txtNewPassword field assigned just above.
            if (!validNewPassword()) return;

            // A request is already in flight; doPostAction clears this flag when the result
            // arrives.
            if (isSubmit) {
                return;
            }
            closeKeyboard(v);
            showProgressBar();
            isSubmit = true;
            // The key fetch and the post are network calls, which Android does not allow on the
            // main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 公钥加密密码
                        PublicKey publicKey = getPublicKey();
                        // Each password is encoded as GBK bytes and encrypted with the key just
                        // fetched, which also set keyIndex.
                        byte[] encryptData = RSAUtils.encryptData(txtOldPassword.getBytes("GBK"), publicKey);
                        txtOldPassword = Base64.encodeToString(encryptData, Base64.DEFAULT);
                        // Every '+' in the Base64 text becomes '_', so the receiver must map them
                        // back before decoding; Base64.DEFAULT output can also contain line
                        // breaks.
                        txtOldPassword = txtOldPassword.replaceAll("\\+", "_");;

                        encryptData = RSAUtils.encryptData(txtNewPassword.getBytes("GBK"), publicKey);
                        txtNewPassword = Base64.encodeToString(encryptData, Base64.DEFAULT);
                        txtNewPassword = txtNewPassword.replaceAll("\\+", "_");;
                    } catch(Exception e) {
                        // Reports failure with code -1, which matches neither 0 nor 404, so the
                        // handler shows this text in the error dialog.
                        doPostAction(3, -1, "密码加密失败，稍后重试");
                        return;
                    }

                    SharedPreferences sp = getSharedPreferences("peltevel", Context.MODE_PRIVATE);
                    // Defaults to an empty string when no id is stored, in which case the appGuid
                    // header is left off.
                    appGuid = sp.getString("_GUID_", "");

                    HttpDataPost hdp = new HttpDataPost(URL, PasswdActivity.this, 3);
                    hdp.setNotUserHandler(true);
                    // Registers interest in the "password" response header; the handler reads its
                    // value after the response is received.
                    newPassword = hdp.addResponseHeader("password");
                    hdp.addParamAndValue("index", keyIndex);
                    if (appGuid != null && !"".equals(appGuid)) {
                        hdp.addHeader("appGuid", appGuid);
                    }
                    hdp.addParamAndValue("oldPassword", txtOldPassword);
                    hdp.addParamAndValue("password", txtNewPassword);
                    hdp.startTask();
                }
            }).start();
        }
    };

    /**
     * Response-header holder set by the worker thread and read by the handler on success.
     */
    private HttpDataPost.ResponseHeader newPassword = null;

    /**
     * Runs on the main looper because it touches views, toasts and dialogs; each message comes
     * from doPostAction.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            hideProgressBar();
            // obj is the two-element array built in doPostAction: the response code as text, then
            // the response text.
            String[] params = (String[]) msg.obj;
            int responseCode = Integer.parseInt(params[0]);
            String responseText = params[1];
            // A "no-login" reply is checked before the response code and always ends in the login
            // error dialog.
            if (responseText.equals("no-login")) {
                showExceptionDialog("登录认证异常，稍后重试");
                return;
            }
            // Success needs both code 0 and the exact text "ok"; any other text with code 0 falls
            // through to the error dialog.
            if (responseCode == 0 && "ok".equals(responseText)) {
                if (newPassword != null && newPassword.getValue() != null) {
                    // Stores the password returned in the response header, if the server sent one,
                    // through LoginAction.
                    LoginAction.getInstance().saveEncPassword(newPassword.getValue());
                }
                hideProgressBar();
                finish();
                Toast. makeText( PasswdActivity. this , "成功修改密码" , Toast. LENGTH_SHORT ).
                        show();
                return;
            }
            // A 404 shows a toast instead of a dialog and leaves the screen open.
            if (responseCode == 404) {
                Toast. makeText( PasswdActivity. this , "服务器未提供密码修改功能" , Toast. LENGTH_SHORT ).
                        show();
                return;
            }
            showExceptionDialog(responseText);
        }
    };

    /**
     * Builds the screen from a vertical root layout: the navigation bar first, then mainPanel
     * holding the three input rows.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature( Window. FEATURE_NO_TITLE );

        this .w = getResources().getDisplayMetrics().widthPixels;
        this .h = getResources().getDisplayMetrics().heightPixels;
        this.scale = getResources().getDisplayMetrics().density;
        // 15 dip margin; at density 3.0 this is (int)(45 + 0.5) = 45 pixels.
        this.leftMargin = getDip2Pix(15);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setBackgroundColor(Color.WHITE);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams. MATCH_PARENT);
        mainLayout.setLayoutParams(llparams);

        TopNavigator topNavigator = TopNavigator.getTopNavigator(this);
        TextView submitTextView = new TextView(this);
        submitTextView.setTextColor(Color.parseColor("#FFFFFF"));
        submitTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        submitTextView.setText("修改");
        submitTextView.setGravity(Gravity.CENTER);
        topNavigator.setRightView(submitTextView);
        submitTextView.setOnClickListener(submitClick);
        topNavigator.setBackName("");
        topNavigator.setTitle("密码修改");

        mainLayout.addView(topNavigator.getView());
        topNavigator.setBackOnClickListener(backClick);

        int statusBarHeight = 0;
        // The status bar height is subtracted only when TopNavigator leaves it visible.
        if (!TopNavigator.isHideStatusBar()) {
            statusBarHeight = UITools.getStatusHeight(this);
        }

        mainPanel = new LinearLayout(this);
        mainPanel.setOrientation(LinearLayout.VERTICAL);
        // The panel fills what remains of the screen; for example, h 1920, a 144 px bar and a 72
        // px status bar give 1704 px.
        llparams = new LinearLayout.LayoutParams(w, h - topNavigator.getHeight() - statusBarHeight);
        llparams.topMargin = getDip2Pix(30);
        mainPanel.setLayoutParams(llparams);

        mainLayout.addView(mainPanel);

        addMainInfo();

        setContentView(mainLayout);

        // Keeps the soft keyboard hidden when the screen opens.
        InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mainLayout.getWindowToken(), 0);

        // Tapping empty space on the root view (id 801) hides the keyboard.
        mainLayout.setId(801);
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case 801:
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Adds one row per caption, each holding a label and a password field, with a grey one-pixel
     * divider below every row.
     */
    private void addMainInfo() {
        String names[] = {"旧密码", "新密码", "确认新密码"};
        int itemH = getDip2Pix(50);
        int item1W = getDip2Pix(80);
        for (int i = 0; i < names.length; i++) {
            LinearLayout item = new LinearLayout(this);
            LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams. WRAP_CONTENT);
            llparams.topMargin = getDip2Pix(5);
            item.setLayoutParams(llparams);

            TextView itemText = new TextView(this);
            itemText.setGravity(Gravity.CENTER_VERTICAL);
            itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            itemText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            itemText.setTextColor(txtColor);
            itemText.setText(names[i]);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(item1W, itemH);
            lparams.leftMargin = leftMargin;
            itemText.setLayoutParams(lparams);
            item.addView(itemText);

            mainPanel.addView(item);

            EditText passwordEditView = new EditText(this);
            // Gives the ids 3000, 3001 and 3002 that submitClick uses to look the fields up.
            passwordEditView.setId(3000 + i);
            passwordEditView.setInputType(InputType. TYPE_TEXT_VARIATION_PASSWORD | InputType. TYPE_CLASS_TEXT );
            passwordEditView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            passwordEditView.setTextColor(Color.parseColor("#A0A0A0"));
            itemText.setGravity(Gravity.CENTER_VERTICAL);
            passwordEditView.setBackgroundColor(Color.WHITE);
            passwordEditView.setHint("请输入" + names[i]);
            // The field takes the rest of the row; at density 3.0 and w 1080, that is 1080 - 45 -
            // 240 = 795 px.
            passwordEditView.setLayoutParams(new LinearLayout.LayoutParams(w - leftMargin - item1W, itemH));
            item.addView(passwordEditView);

            // 添加分割线
            View groupLine = new View(this);
            groupLine.setBackgroundColor(Color.GRAY);
            // The divider starts at the left margin and runs to the right edge, so it lines up
            // with the labels.
            LinearLayout.LayoutParams groupLineLp = new LinearLayout.LayoutParams(w - leftMargin, 1);
            groupLineLp.leftMargin = leftMargin;
            groupLine.setLayoutParams(groupLineLp);
            mainPanel.addView(groupLine);
        }
    }

    private void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The spinner is created on first use and laid over the content centred; later calls only make
     * it visible again.
     */
    private void showProgressBar() {
        if (progressBar == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            progressBar = new ProgressBar(this,null,android.R.attr.progressBarStyleInverse);
            progressBar.setLayoutParams(params);
            params.gravity = Gravity.CENTER;
            addContentView(progressBar, params);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the key with a GET that sends the login cookie and a MobileKey header, and reads the
     * body as GBK text.
     */
    private PublicKey getPublicKey() throws Exception {
        StringBuilder urlBuilder = new StringBuilder(Parameter.SERVER_URL).append("getkey.jsp");
        HttpURLConnection connection = (HttpURLConnection)new URL(urlBuilder.toString()).openConnection();

        connection.setRequestMethod("GET");

        connection.setDoInput(true);
        connection.setDoOutput(true);

        connection.setRequestProperty("Cookie", LoginAction.getInstance().getCookie());
        connection.setRequestProperty("MobileKey", "getKey");
        InputStream inputStream = connection.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "gbk"));

        // The first two lines are kept apart and every later line is joined into the key text; for
        // lines "7", "x", "MIIB", "AQAB", keyIndex is "7" and the key text is "MIIBAQAB".
        String buffer = null, tmpbuffer[] = new String[2];
        int index = 0;
        StringBuilder keyBuilder = new StringBuilder();
        while ((buffer = reader.readLine()) != null) {
            if (index < 2) {
                tmpbuffer[index] = buffer; index++;
                continue;
            }
            keyBuilder.append(buffer);
        }
        reader.close();
        keyIndex = tmpbuffer[0];
        inputStream.close();

        // The joined text is Base64-decoded, and RSAUtils turns the bytes into a PublicKey; any
        // failure surfaces as the encryption error.
        return RSAUtils.getPublicKey(Base64.decode(keyBuilder.toString(), Base64.DEFAULT));
    }

    /**
     * Rejects a new password that contains a space, comma or period, or is shorter than 4
     * characters, and shows a toast for the first rule that fails; "a.bcd" fails on the period,
     * "abc" on length.
     */
    private boolean validNewPassword() {
        if (txtNewPassword.indexOf(" ") != -1 ||
                txtNewPassword.indexOf(",") != -1 ||
                txtNewPassword.indexOf(".") != -1) {
            Toast. makeText( PasswdActivity. this ,
                    "新密码不能包含空格、逗号、.等符号",
                    Toast. LENGTH_SHORT ).
                    show();
            return false;
        }
        if (txtNewPassword.length() < 4) {
            Toast. makeText( PasswdActivity. this ,
                    "新密码长度不能少于4个字符",
                    Toast. LENGTH_SHORT ).
                    show();
            return false;
        }
        return true;
    }

    /**
     * 关闭键盘事件
     */
    private void closeKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void doPostAction(int act, int responseCode, String responseText) {
        // The flag is cleared before the message is handled, so a new submit is allowed as soon as
        // any result arrives.
        isSubmit = false;
        String[] params = new String[]{"" + responseCode, responseText};
        Message msg = handler.obtainMessage();
        msg.what = 100;
        msg.obj = params;
        handler.sendMessage(msg);
    }

    /**
     * The dialog can't be dismissed with Back or by tapping outside it; its one button closes it
     * and does nothing else.
     */
    private void showExceptionDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);

        builder.setTitle(msg);
        // 设置确定按钮
        builder.setNegativeButton("确 定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // 生成并显示对话框
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Converts dip to pixels with rounding; at density 1.5, 15 dip gives (int)(22.5 + 0.5) = 23.
     */
    private int getDip2Pix(double dip) {
        return (int)(dip * scale + 0.5f);
    }

    /**
     * Closes the screen without submitting anything.
     */
    private View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };
}
