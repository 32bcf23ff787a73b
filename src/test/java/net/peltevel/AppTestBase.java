package net.peltevel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import net.peltevel.activity.StartActivity;
import net.peltevel.main.LoginAction;
import net.peltevel.main.LogonActivity;
import net.peltevel.main.SessionObject;
import net.peltevel.main.MainPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import oaserver.OaServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * Starts the OA stand-in server on a free port of 127.0.0.1 for each test, points the app at it
 * through its own server setting, and drives the screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected OaServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        prepareDevice();
        server = OaServer.load("stubs/oa-data.txt").start(0);
        pointAppAt(server.getPort());
    }

    /** A fresh app process on a device: its process is named after its package, and it plays sound files. */
    protected void prepareDevice() throws Exception {
        resetApp();
        context = RuntimeEnvironment.getApplication();
        context.getApplicationInfo().processName = context.getPackageName();
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** The server setting as main/ServerAddress saves it: 127.0.0.1 and the port. */
    protected void pointAppAt(int port) {
        context.getSharedPreferences("peltevel", Context.MODE_PRIVATE).edit()
                .putString("_ServerAddress", "127.0.0.1").putString("_ServerPort", String.valueOf(port)).commit();
        Parameter.setServerUrl("127.0.0.1", String.valueOf(port));
    }

    /**
     * Each test class runs in its own JVM (pom: reuseForks=false); between the tests of one class
     * the process-wide state of the app is set back here as a new process would have it.
     */
    protected void resetApp() throws Exception {
        MainPageActivity.mainPage = null;
        MainPageActivity.isAuth = false;
        MainPageActivity.unReadChatMsg = 0;
        setStatic(LoginAction.class, "instance", LoginAction.class);
        setStatic(SessionObject.class, "instance", SessionObject.class);
    }

    /** Replaces a private static singleton with a new instance made by its private constructor. */
    protected static void setStatic(Class<?> owner, String field, Class<?> type) throws Exception {
        java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
        c.setAccessible(true);
        java.lang.reflect.Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, c.newInstance());
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Runs the main looper's due tasks. */
    protected static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while the app's threads work, until the condition holds. */
    protected static void waitUntil(String what, Supplier<Boolean> condition) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (Boolean.TRUE.equals(condition.get())) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Texts of all shown TextViews (and hints of empty inputs) under the view. */
    protected static List<String> texts(View root) {
        List<String> result = new ArrayList<>();
        collect(root, result);
        return result;
    }

    private static void collect(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) out.add(t.getText().toString());
            else if (t instanceof EditText && t.getHint() != null) out.add(t.getHint().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The first shown view whose text (or hint) equals the given text, or null. */
    protected static TextView find(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView) {
            TextView t = (TextView) root;
            if (text.equals(t.getText().toString()) || (t.getHint() != null && text.equals(t.getHint().toString()))) return t;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Taps the shown view with that text (or its nearest clickable parent); fails when there is none. */
    protected static void tap(Activity activity, String text) {
        TextView view = find(root(activity), text);
        assertNotNull("no view shows " + text + " in " + texts(root(activity)), view);
        click(view);
    }

    /** Clicks the view's nearest clickable ancestor, or the list row it stands in. */
    protected static void click(View view) {
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            View parent = (View) target.getParent();
            if (parent instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) parent;
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
            target = parent;
        }
        (target.hasOnClickListeners() ? target : view).performClick();
        idle();
    }

    private static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<?>> CONTROLLERS = new java.util.HashMap<>();

    /** The controller of an activity that next() built, to pause, stop or resume it as the system would. */
    protected static org.robolectric.android.controller.ActivityController<?> controllerOf(Activity activity) {
        return CONTROLLERS.get(activity);
    }

    /** The activity that the given one started last, created and resumed. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started by " + from, intent);
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            CONTROLLERS.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Types into the shown input with that hint. */
    protected static void type(Activity activity, String hint, String text) {
        TextView input = find(root(activity), hint);
        assertNotNull("no input " + hint + " in " + texts(root(activity)), input);
        input.setText(text);
    }

    /**
     * Starts the app, accepts the privacy terms when asked, logs in on the login view and returns
     * the main page that the login opens.
     */
    protected MainPageActivity login(String user, String password) {
        LogonActivity logon = launch();
        if (find(root(logon), "同意") != null) tap(logon, "同意");
        waitUntil("login view", () -> find(root(logon), "登 录") != null);
        type(logon, "用户名", user);
        type(logon, "密码", password);
        tap(logon, "登 录");
        waitUntil("main page", () -> Shadows.shadowOf(logon).peekNextStartedActivity() != null);
        return next(logon);
    }

    /** The user leaves the app: the activity is paused and stopped and the device counts the app's process as background. */
    protected void toBackground(Activity activity) {
        controllerOf(activity).pause().stop();
        android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo(context.getPackageName(), android.os.Process.myPid(), null);
        process.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        Shadows.shadowOf((android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(java.util.Collections.singletonList(process));
    }

    /** GET of a stand-in server path (relative to /oa/) with the given cookie; the body as text. */
    protected String serverGet(String path, String cookie, String charset) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(Parameter.SERVER_URL + path).openConnection();
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        try (java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), charset);
        }
    }

    /** Launches the app from the launcher's intent; returns the activity StartActivity opens. */
    protected <T extends Activity> T launch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        return next(start);
    }

    /**
     * Taps the clickable view beside the text (the nearest one after it, else before it): the icon,
     * arrow or switch of a row whose label takes no tap.
     */
    protected static void tapBeside(Activity activity, String text) {
        TextView label = find(root(activity), text);
        assertNotNull("no view shows " + text + " in " + texts(root(activity)), label);
        ViewGroup row = (ViewGroup) label.getParent();
        int at = row.indexOfChild(label);
        for (int d = 1; d < row.getChildCount(); d++) {
            for (int i : new int[]{at + d, at - d}) {
                if (i >= 0 && i < row.getChildCount() && row.getChildAt(i).isClickable()) {
                    click(row.getChildAt(i));
                    return;
                }
            }
        }
        fail("nothing to tap beside " + text);
    }

    /** The first shown view of that class under the view, or null. */
    protected static <T extends View> T viewOf(View root, Class<T> type) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = viewOf(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The user allows the runtime permissions that the activity asked for last. */
    protected static void allow(Activity activity) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        if (request == null) return;
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        idle();
    }

    /** The device's location service on (satellite and network) with a fix at that position. */
    protected static void deviceLocation(double latitude, double longitude) {
        android.location.LocationManager manager = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER}) {
            Shadows.shadowOf(manager).setProviderEnabled(provider, true);
            android.location.Location fix = new android.location.Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(20);
            fix.setTime(System.currentTimeMillis());
            Shadows.shadowOf(manager).simulateLocation(fix);
        }
        idle();
    }
}
