package net.peltevel;

import android.app.Activity;
import android.app.Service;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;

import net.peltevel.main.MainWebActivity;

import com.huawei.hms.hmsscankit.RemoteView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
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
 * screen reads TEXT), location:LAT,LNG (the device's location service on, at that position);
 * row:TEXT taps the list row showing TEXT, check:TEXT its pick box; js:NAME(ARG|ARG) calls the
 * bridge method of the web page shown as the page's script would. A tap or wait looks in a dialog
 * shown first. A screen that closes hands its result back to the one below it. restart ends the
 * app's process and starts it again from the launcher; what the app stored stays.
 * Example: mvn -q test -Dtest=AppRun -Dsteps="tap:同意;type:用户名=zhangsan;type:密码=zs1234;tap:登 录;wait:首页"
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun extends AppTestBase {
    private final List<Activity> stack = new ArrayList<>();

    /** With -Dport=N the app uses the stand-in server already running on 127.0.0.1:N (started alone, see README). */
    @Override
    public void startServer() throws Exception {
        String port = System.getProperty("port");
        if (port == null || port.isEmpty()) {
            super.startServer();
            return;
        }
        prepareDevice();
        pointAppAt(Integer.parseInt(port));
    }

    @Test
    public void run() throws Exception {
        System.out.println("OA stand-in server: " + Parameter.SERVER_URL);
        stack.add(launch());
        settle();
        show("start");
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            Activity top = top();
            if (step.startsWith("tap:")) {
                String text = step.substring(4);
                View dialog = dialog();
                if (dialog != null && find(dialog, text) != null) click(find(dialog, text));
                else tap(top, text);
            } else if (step.startsWith("row:")) {
                View row = row(top, step.substring(4));
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            } else if (step.startsWith("check:")) {
                click(pickBox(row(top, step.substring(6))));
            } else if (step.startsWith("js:")) {
                bridge(top, step.substring(3));
            } else if (step.startsWith("type:")) {
                String[] kv = step.substring(5).split("=", 2);
                type(top, kv[0], kv[1]);
            } else if (step.startsWith("wait:")) {
                final String text = step.substring(5);
                waitUntil(text, () -> {
                    settle();
                    return find(root(top()), text) != null || (dialog() != null && find(dialog(), text) != null);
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
            } else if (step.equals("restart")) {
                for (Activity activity : stack) activity.finish();
                stack.clear();
                resetApp();
                stack.add(launch());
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
                    stack.add(Robolectric.buildActivity(type, next).setup().get());
                    changed = true;
                } catch (ClassNotFoundException e) {
                    System.out.println("started outside the app: " + next);
                }
            } else if (top.isFinishing() && stack.size() > 1) {
                stack.remove(stack.size() - 1);
                Activity below = top();
                handBack(top, below);
                if (!below.isFinishing()) ReflectionHelpers.callInstanceMethod(Activity.class, below, "performResume",
                        ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "settle"));
                changed = true;
            }
            // services the app started run as Android would run them (the main page's message service)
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
        System.out.println("== after " + step + ": " + top.getClass().getSimpleName());
        System.out.println(String.join(" | ", texts(root(top))));
        if (dialog() != null) System.out.println("dialog: " + String.join(" | ", texts(dialog())));
        if (top instanceof MainWebActivity) {
            System.out.println("page: " + Shadows.shadowOf(((MainWebActivity) top).getWebView()).getLastLoadedUrl());
        }
    }

    /** The result of a screen that closed, handed to the screen that started it for a result. */
    private static void handBack(Activity finished, Activity to) {
        try {
            Shadows.shadowOf(to).receiveResult(finished.getIntent(), Shadows.shadowOf(finished).getResultCode(),
                    Shadows.shadowOf(finished).getResultIntent());
        } catch (RuntimeException e) {
            // not started for a result
        }
    }

    /** The dialog shown over the screen, or null. */
    private static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** The list row that shows the text. */
    private static View row(Activity activity, String text) {
        View view = find(root(activity), text);
        if (view == null) throw new AssertionError("no row shows " + text + " in " + texts(root(activity)));
        while (!(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
        return view;
    }

    /** The pick box of a row: its check box, or its image that reacts to a tap. */
    private static View pickBox(View view) {
        if (view instanceof CompoundButton || (view instanceof ImageView && view.hasOnClickListeners())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = pickBox(((ViewGroup) view).getChildAt(i));
                if (found != null && found.getVisibility() == View.VISIBLE) return found;
            }
        }
        return null;
    }

    /** Calls the page's bridge method as its script would: name(arg|arg), missing args null. */
    private static void bridge(Activity page, String call) throws Exception {
        String name = call.substring(0, call.indexOf('('));
        String inner = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'));
        String[] args = inner.isEmpty() ? new String[0] : inner.split("\\|", -1);
        for (Method method : page.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(JavascriptInterface.class)) continue;
            Object[] values = new Object[method.getParameterCount()];
            for (int i = 0; i < values.length; i++) {
                String value = i < args.length ? args[i] : null;
                values[i] = method.getParameterTypes()[i] == int.class ? Integer.valueOf(value) : value;
            }
            method.invoke(page, values);
            return;
        }
        throw new AssertionError("no bridge method " + name + " on " + page.getClass().getSimpleName());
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
