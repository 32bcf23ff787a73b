package net.peltevel;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import com.huawei.hms.hmsscankit.RemoteView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start (not a test: its name matches no test pattern): runs StartActivity in
 * Robolectric as the Android launcher would, against the OA stand-in server on 127.0.0.1, then
 * performs the steps given in -Dsteps as a user would and prints the texts of each screen it
 * shows; the last screen is written to target/screen.png.
 *
 * Steps, separated by ";": tap:TEXT, type:HINT=TEXT, wait:TEXT, back, sleep:MS, tapbeside:TEXT (the
 * icon, arrow or switch in the row of TEXT, when the text itself takes no tap), allow (the user allows
 * what the app asked for in the system's permission dialog), scan:TEXT (the camera of the scan
 * screen reads TEXT), location:LAT,LNG (the device's location service on, at that position).
 * Example: mvn -q test -Dtest=AppRun -Dsteps="tap:同意;type:用户名=zhangsan;type:密码=zs1234;tap:登 录;wait:首页"
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun extends AppTestBase {
    private final List<Activity> stack = new ArrayList<>();

    @Test
    public void run() throws Exception {
        System.out.println("OA stand-in server: http://127.0.0.1:" + server.getPort() + "/oa/");
        // the device plays sound files (res/raw)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        stack.add(launch());
        settle();
        show("start");
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            Activity top = top();
            if (step.startsWith("tap:")) {
                tap(top, step.substring(4));
            } else if (step.startsWith("type:")) {
                String[] kv = step.substring(5).split("=", 2);
                type(top, kv[0], kv[1]);
            } else if (step.startsWith("wait:")) {
                final String text = step.substring(5);
                waitUntil(text, () -> {
                    settle();
                    return find(root(top()), text) != null;
                });
            } else if (step.equals("back")) {
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                if (!top.isFinishing()) top.onBackPressed();
            } else if (step.startsWith("tapbeside:")) {
                tapBeside(top, step.substring(10));
            } else if (step.equals("allow")) {
                allow(top);
            } else if (step.startsWith("scan:")) {
                RemoteView scanner = viewOf(root(top), RemoteView.class);
                if (scanner == null || !scanner.deliverScan(step.substring(5))) System.out.println("no scan screen is scanning");
            } else if (step.startsWith("location:")) {
                String[] position = step.substring(9).split(",");
                deviceLocation(Double.parseDouble(position[0].trim()), Double.parseDouble(position[1].trim()));
            } else if (step.startsWith("sleep:")) {
                long end = System.currentTimeMillis() + Long.parseLong(step.substring(6));
                while (System.currentTimeMillis() < end) {
                    idle();
                    Thread.sleep(50);
                }
            }
            settle();
            show(step);
        }
        screenshot(top());
    }

    /**
     * Follows the activities that the top one started or finished, as the host would: the one
     * below a new screen is paused, a finished screen's result goes back to the one below, which
     * resumes; services the app started are created.
     */
    private void settle() {
        idle();
        boolean changed = true;
        while (changed) {
            changed = false;
            Activity top = top();
            Intent next = Shadows.shadowOf(top).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    if (!top.isFinishing()) ReflectionHelpers.callInstanceMethod(Activity.class, top, "performPause");
                    // the page host is kept out of the window: Robolectric's WebView measures 0
                    // high and the host's layout listener would ask for layouts without end
                    stack.add(type == net.peltevel.main.MainWebActivity.class
                            ? Robolectric.buildActivity(type, next).create().start().postCreate(null).resume().get()
                            : Robolectric.buildActivity(type, next).setup().get());
                    changed = true;
                } catch (ClassNotFoundException e) {
                    System.out.println("started outside the app: " + next);
                }
            } else if (top.isFinishing() && stack.size() > 1) {
                stack.remove(stack.size() - 1);
                Activity below = top();
                try {
                    Shadows.shadowOf(below).receiveResult(top.getIntent(), Shadows.shadowOf(top).getResultCode(), Shadows.shadowOf(top).getResultIntent());
                } catch (RuntimeException notForResult) {
                }
                if (!below.isFinishing()) ReflectionHelpers.callInstanceMethod(Activity.class, below, "performResume",
                        ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "settle"));
                changed = true;
            }
            Intent service;
            while ((service = Shadows.shadowOf(top.getApplication()).getNextStartedService()) != null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                    Robolectric.buildService(type, service).create().startCommand(0, 1);
                } catch (Exception e) {
                    System.out.println("service not started: " + service);
                }
            }
            idle();
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1);
    }

    private void show(String step) {
        Activity top = top();
        System.out.println("== after " + step + ": " + top.getClass().getSimpleName()
                + (top instanceof net.peltevel.main.MainWebActivity ? " page " + Shadows.shadowOf(((net.peltevel.main.MainWebActivity) top).getWebView()).getLastLoadedUrl() : ""));
        System.out.println(String.join(" | ", texts(root(top))));
    }

    private void screenshot(Activity activity) throws Exception {
        View view = root(activity);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
