package net.peltevel.my;

import android.app.Activity;
import android.content.Intent;

import net.peltevel.AppTestBase;
import net.peltevel.MyApplication;
import net.peltevel.Parameter;
import net.peltevel.activity.PictureSelectActivity;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MessageService;
import net.peltevel.qrcode.QRExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The Me tab's tests: the tab reached from login, the app's statics of this area set back
 * between tests, and the host's parts that Robolectric leaves out (services the app starts,
 * the answer to a permission request, sound files).
 */
public abstract class MeTestBase extends AppTestBase {

    @Override
    protected void resetApp() throws Exception {
        super.resetApp();
        MyPageView.isNewIcon = true;
        QRExecutor.instance = null;
        PictureSelectActivity.outerRefFiles = null;
        MainPageActivity.isNewResivion = false;
        if (MyApplication.webSocket != null) MyApplication.webSocket.close();
        MyApplication.webSocket = null;
        // the device plays the scan sound (res/raw/qr)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** Logs in as zhangsan and shows the Me tab ("我的"). */
    protected MainPageActivity meTab() {
        MainPageActivity main = login("zhangsan", "zs1234");
        tap(main, "我的");
        return main;
    }

    /** The user allows what the app asks for. */
    protected void allow(String... permissions) {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Starts the services the app asked the host to start (MessageService: polling and WebSocket). */
    protected void startServices() {
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (MessageService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** The title of the dialog shown last, or null. */
    protected static String dialogTitle() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(Shadows.shadowOf(dialog).getTitle());
    }

    /** The user comes back to the activity from the screen it opened: it pauses and resumes. */
    protected static void returnTo(Activity activity) {
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "test"));
        idle();
    }

    /** A GET on the app's server (Parameter.SERVER_URL + path) as a PC page, with no app session, would make it. */
    protected static String pcGet(String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(Parameter.SERVER_URL + path).openConnection();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) sb.append(line);
            return sb.toString();
        }
    }
}
