package net.peltevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.proc.ProcMainList;
import net.peltevel.proc.ProcTodoReceiver;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Helpers for the process, work communication and task screens: icons without text, the web page
 * host and its bridge, pop-up menus and dialogs, results handed back to the opener.
 */
public abstract class ProcTestBase extends AppTestBase {

    @Override
    protected void resetApp() throws Exception {
        super.resetApp();
        java.lang.reflect.Field f = ProcMainList.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        ProcTodoReceiver.procTodoInstance = null;
        ShadowAlertDialog.reset();
    }

    /** Logs in and opens the home tile; returns the activity it started, built and resumed. */
    protected <T extends Activity> T open(String user, String password, String tile) {
        MainPageActivity main = login(user, password);
        tap(main, tile);
        return next(main);
    }

    /** Idles until the activity (a row of its list included) shows the text. */
    protected static void waitFor(Activity activity, String text) {
        waitUntil(text + " in " + activity.getClass().getSimpleName(), () -> {
            layout(activity);
            return find(root(activity), text) != null || (list(root(activity)) != null && rows(activity).contains(text));
        });
    }

    /**
     * Lays out a page host that web() left out of the window, as a frame would, so that its lists
     * make their rows (no global layout is dispatched: see web()).
     */
    protected static void layout(Activity activity) {
        View decor = root(activity);
        if (decor.isAttachedToWindow()) return;
        android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
    }

    /** The first shown ImageView under the view that shows the drawable resource. */
    protected static ImageView image(View v, int drawable) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && Shadows.shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable) return (ImageView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView found = image(((ViewGroup) v).getChildAt(i), drawable);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static void tapImage(Activity activity, int drawable) {
        ImageView view = image(root(activity), drawable);
        assertNotNull("no icon " + drawable + " in " + texts(root(activity)), view);
        click(view);
    }

    /** The row of a list (the list's child) that shows the text. */
    protected static View rowOf(Activity activity, String text) {
        View v = find(root(activity), text);
        assertNotNull("no row shows " + text + " in " + texts(root(activity)), v);
        while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
        return v;
    }

    /** Taps the row of a list that shows the text, as a finger on the row does. */
    protected static void tapRow(Activity activity, String text) {
        View v = rowOf(activity, text);
        ListView list = (ListView) v.getParent();
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        idle();
    }

    /**
     * Texts of every row of the shown list (header and footer included) as its adapter draws
     * them, whether or not the row is scrolled into view.
     */
    protected static List<String> rows(Activity activity) {
        ListView list = list(root(activity));
        assertNotNull("no list in " + texts(root(activity)), list);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) result.addAll(texts(list.getAdapter().getView(i, null, list)));
        return result;
    }

    /** The first ListView under the view that is shown. */
    protected static ListView list(View v) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = list(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The page host (MainWebActivity) the activity started, created and resumed but not laid out:
     * Robolectric's WebView measures itself 0 high, so the host's own layout listener, which sets
     * the WebView's height until it measures that high, would ask for a new layout forever.
     */
    protected static MainWebActivity web(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started by " + from, intent);
        assertEquals(MainWebActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainWebActivity.class, intent).create().start().postCreate(null).resume().get();
    }

    /** The URL the page host loaded last (a page or a javascript: call). */
    protected static String loaded(MainWebActivity web) {
        return Shadows.shadowOf(web.getWebView()).getLastLoadedUrl();
    }

    /** Texts shown by pop-up windows (menus) over the app. */
    protected static List<String> popupTexts() {
        List<String> result = new ArrayList<>();
        for (View v : windows()) {
            if (isActivityWindow(v)) continue;
            result.addAll(texts(v));
        }
        return result;
    }

    /** Taps the item of a shown pop-up window with that text. */
    protected static void tapPopup(String text) {
        for (View v : windows()) {
            if (isActivityWindow(v)) continue;
            android.widget.TextView found = find(v, text);
            if (found != null) {
                click(found);
                return;
            }
        }
        throw new AssertionError("no pop-up shows " + text + " in " + popupTexts());
    }

    private static boolean isActivityWindow(View v) {
        return v.getClass().getName().equals("com.android.internal.policy.DecorView");
    }

    @SuppressWarnings("unchecked")
    private static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The dialog shown last; fails when none is showing. */
    protected static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    /** The title of the dialog shown last, or null when none was shown. */
    protected static String dialogTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(Shadows.shadowOf(d).getTitle());
    }

    protected static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Hands the result that child set back to parent, as the system does when child finishes. */
    protected static void returnResult(Activity parent, Activity child) {
        Shadows.shadowOf(parent).receiveResult(child.getIntent(), Shadows.shadowOf(child).getResultCode(),
                Shadows.shadowOf(child).getResultIntent());
        idle();
    }
}
