package net.peltevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.peltevel.common.FileOpen;
import net.peltevel.main.LoginAction;
import net.peltevel.main.MainWebActivity;
import net.peltevel.tmp.TempSaveObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertNotNull;

/**
 * Screens of the assets and repository area, driven as a user would: rows, pop-up menus, dialogs,
 * results handed back on return, and what a web page does on its side (its form post and its
 * _chyObj calls).
 */
public abstract class AssetsTestBase extends AppTestBase {
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    protected final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    @Override
    protected void resetApp() throws Exception {
        super.resetApp();
        java.lang.reflect.Field f = FileOpen.class.getDeclaredField("preFileUrl");
        f.setAccessible(true);
        f.set(null, null);
        TempSaveObject.webParameter = null;
    }

    /** Logs in and taps the home tile; returns the screen it opened. */
    protected <T extends Activity> T openTile(String user, String password, String tile) {
        Activity main = login(user, password);
        tap(main, tile);
        return child(main);
    }

    /** The activity that the given one started last, created and resumed; its request code is kept for back(). */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T child(Activity from) {
        ShadowActivity.IntentForResult started = Shadows.shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing was started by " + from, started);
        // the same start is listed among the plain starts too
        Shadows.shadowOf(from).getNextStartedActivity();
        try {
            Class<T> type = (Class<T>) Class.forName(started.intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, started.intent);
            // A web page host is not shown in a window: Robolectric's WebView measures 0 high, and
            // MainWebActivity's layout listener would then resize it without end.
            if (MainWebActivity.class.isAssignableFrom(type)) controller.create().start().postCreate(null).resume();
            else controller.setup();
            T child = controller.get();
            requestCodes.put(child, started.requestCode);
            controllers.put(child, controller);
            idle();
            return child;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Gives the finished child's result to the activity that started it, as Android does on return. */
    protected void back(Activity parent, Activity child) {
        Shadows.shadowOf(parent).callOnActivityResult(requestCodes.get(child), Shadows.shadowOf(child).getResultCode(),
                Shadows.shadowOf(child).getResultIntent());
        idle();
    }

    /** Waits until the screen shows the text, scrolling its lists through their rows as a user looking for it would. */
    protected void waitText(Activity activity, String text) {
        try {
            waitUntil(text, () -> reveal(root(activity), text));
        } catch (AssertionError e) {
            throw new AssertionError("no " + text + " in " + texts(root(activity)));
        }
    }

    private static boolean reveal(View root, String text) {
        if (find(root, text) != null) return true;
        List<ListView> lists = new ArrayList<>();
        lists(root, lists);
        for (ListView list : lists) {
            int first = list.getFirstVisiblePosition();
            for (int p = 0; p < list.getCount(); p++) {
                list.setSelection(p);
                layout(list);
                if (find(root, text) != null) return true;
            }
            list.setSelection(first);
            layout(list);
        }
        return false;
    }

    private static void lists(View v, List<ListView> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof ListView) out.add((ListView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static void layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** Taps the list row that shows the text, as a finger on that row would. */
    protected static void tapRow(Activity activity, String text) {
        View view = find(root(activity), text);
        assertNotNull("no row shows " + text + " in " + texts(root(activity)), view);
        while (!(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Taps the view showing text inside the list row that shows rowText (e.g. a row's own button). */
    protected static void tapIn(Activity activity, String rowText, String text) {
        View row = find(root(activity), rowText);
        assertNotNull("no row shows " + rowText + " in " + texts(root(activity)), row);
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        TextView view = find(row, text);
        assertNotNull("no " + text + " in the row of " + rowText + ": " + texts(row), view);
        click(view);
    }

    /** The shown views of that type under root, in drawing order. */
    protected static <V extends View> List<V> views(View root, Class<V> type) {
        List<V> out = new ArrayList<>();
        collectViews(root, type, out);
        return out;
    }

    private static <V extends View> void collectViews(View v, Class<V> type, List<V> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectViews(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    /** Taps the last shown view with that text: the one of a panel over the screen. */
    protected static void tapLast(Activity activity, String text) {
        TextView last = null;
        for (TextView t : views(root(activity), TextView.class)) {
            if (text.equals(t.getText().toString())) last = t;
        }
        assertNotNull("no " + text + " in " + texts(root(activity)), last);
        click(last);
    }

    /** The row of the shown list that shows the text. */
    protected static View row(Activity activity, String text) {
        View row = find(root(activity), text);
        assertNotNull("no row shows " + text + " in " + texts(root(activity)), row);
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        return row;
    }

    /** Scrolls the list to its end and lets it rest there, which makes the list ask for its next page. */
    protected static void scrollToEnd(ListView list) throws Exception {
        list.setSelection(list.getCount() - 1);
        layout(list);
        java.lang.reflect.Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        ((AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
    }

    protected static ListView listOf(Activity activity) {
        return (ListView) activity.findViewById(9001);
    }

    /** Taps an entry of the pop-up menu that is showing. */
    protected static void tapPopup(String text) {
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no pop-up menu", popup);
        TextView item = find(popup.getContentView(), text);
        assertNotNull("no " + text + " in " + texts(popup.getContentView()), item);
        click(item);
    }

    /** Presses the positive button of the dialog that is showing. */
    protected static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The last script the web page host ran in its page. */
    protected static String lastScript(MainWebActivity web) {
        return Shadows.shadowOf(web.getWebView()).getLastLoadedUrl();
    }

    /** What the page itself posts to the server with the session of the app (WebView and app share the cookie): name, value, ... */
    protected static String postAsPage(String path, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(fields[i]).append('=').append(java.net.URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection con = (HttpURLConnection) new URL(Parameter.SERVER_URL + path).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Cookie", LoginAction.getInstance().getCookie());
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = con.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) body.write(buf, 0, n);
            return body.toString("UTF-8");
        }
    }

    /** The parameter of the page URL, e.g. guid of gettemplate.jsp?temp_Id=2128&guid=r01. */
    protected static String param(String url, String name) {
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    protected static View byId(Activity activity, int id) {
        return root(activity).findViewById(id);
    }

    protected static ViewGroup content(Activity activity) {
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    /** The shown image with that drawable (e.g. a header button), or null. */
    protected static android.widget.ImageView image(View root, int drawable) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof android.widget.ImageView) {
            android.graphics.drawable.Drawable d = ((android.widget.ImageView) root).getDrawable();
            if (d != null && Shadows.shadowOf(d).getCreatedFromResId() == drawable) return (android.widget.ImageView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                android.widget.ImageView found = image(((ViewGroup) root).getChildAt(i), drawable);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static Intent lastStarted(Activity activity) {
        return Shadows.shadowOf(activity).peekNextStartedActivity();
    }
}
