package net.peltevel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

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
 * Steps, separated by ";": tap:TEXT, type:HINT=TEXT, wait:TEXT, back, sleep:MS.
 * Example: mvn -q test -Dtest=AppRun -Dsteps="tap:同意;type:用户名=zhangsan;type:密码=zs1234;tap:登 录;wait:首页"
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun extends AppTestBase {
    private final List<Activity> stack = new ArrayList<>();

    @Test
    public void run() throws Exception {
        System.out.println("OA stand-in server: http://127.0.0.1:" + server.getPort() + "/oa/");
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

    /** Follows the activities that the top one started or finished. */
    private void settle() {
        idle();
        // services the app started run as Android would run them (the main page's message service)
        Intent service = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null && service.getComponent() != null) {
            try {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class), service).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                System.out.println("service outside the app: " + service);
            }
        }
        boolean changed = true;
        while (changed) {
            changed = false;
            Activity top = top();
            Intent next = Shadows.shadowOf(top).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    stack.add(Robolectric.buildActivity(type, next).setup().get());
                    changed = true;
                } catch (ClassNotFoundException e) {
                    System.out.println("started outside the app: " + next);
                }
            } else if (top.isFinishing() && stack.size() > 1) {
                stack.remove(stack.size() - 1);
                changed = true;
            }
            idle();
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1);
    }

    private void show(String step) {
        Activity top = top();
        System.out.println("== after " + step + ": " + top.getClass().getSimpleName());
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
