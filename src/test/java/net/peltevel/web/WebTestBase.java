package net.peltevel.web;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import net.peltevel.AppTestBase;
import net.peltevel.main.ItemManage;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A server page opened in MainWebActivity as the app's callers open one (TempSaveObject.webParameter
 * + startActivity), its bridge called as the page would, the picker it starts followed, and the
 * picker's result handed back to the page's activity.
 */
public abstract class WebTestBase extends AppTestBase {
    /** The Intent of the activity that picker() built last, for handing its result back. */
    private Intent pickerIntent;

    @Override
    protected void resetApp() throws Exception {
        super.resetApp();
        TempSaveObject.webParameter = null;
        TempSaveObject.previousWebParam = null;
        java.lang.reflect.Field cache = ItemManage.class.getDeclaredField("listsConfig");
        cache.setAccessible(true);
        cache.set(ItemManage.getInstance(), null);
    }

    /** Logs in as zhangsan and opens a server page the way a list's "新增" does. */
    protected MainWebActivity openPage(String url, String title) {
        MainPageActivity main = login("zhangsan", "zs1234");
        WebParameter parameter = new WebParameter();
        parameter.setTitle(title);
        parameter.setUrl(url);
        parameter.setRemainWebHead(false);
        TempSaveObject.webParameter = parameter;
        Intent intent = new Intent();
        intent.setClass(main, MainWebActivity.class);
        main.startActivityForResult(intent, 1000);
        return next(main);
    }

    /** The activity the page (or a picker) started last, created and resumed. */
    protected <T extends Activity> T picker(Activity from) {
        Intent intent = Shadows.shadowOf(from).peekNextStartedActivity();
        assertNotNull("nothing was started by " + from, intent);
        pickerIntent = intent;
        return next(from);
    }

    /** The activity started next, waiting while the app's threads work. */
    protected <T extends Activity> T awaitPicker(Activity from) {
        waitUntil("a started activity", () -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        return picker(from);
    }

    /** Hands the finished picker's result back to the activity that started it. */
    protected void returnTo(Activity from, Activity picker) {
        assertTrue("the picker is still open", picker.isFinishing());
        ShadowActivity shadow = Shadows.shadowOf(picker);
        Shadows.shadowOf(from).receiveResult(pickerIntent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** The last URL (a "javascript:" call included) the activity's WebView was given. */
    protected static String lastUrl(MainWebActivity web) {
        WebView view = web.getWebView();
        return Shadows.shadowOf(view).getLastLoadedUrl();
    }

    /** Searches a list with its search bar: the text typed, then Enter. */
    protected static void search(Activity activity, String text) {
        tap(activity, "请输入关键字");
        EditText input = editText(root(activity));
        assertNotNull("no search input in " + texts(root(activity)), input);
        input.setText(text);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    private static EditText editText(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the last shown view with that text: the one of an overlay over the screen. */
    protected static void tapLast(Activity activity, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root(activity), text, found);
        assertTrue("no view shows " + text + " in " + texts(root(activity)), !found.isEmpty());
        click(found.get(found.size() - 1));
    }

    private static void collect(View view, String text, List<TextView> found) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    /** The row of a list that shows the text: the list's child that holds it. */
    protected static View row(Activity activity, String text) {
        View view = find(root(activity), text);
        assertNotNull("no row shows " + text + " in " + texts(root(activity)), view);
        while (!(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
        return view;
    }

    /** Taps the list row that shows the text, as a finger on the row would. */
    protected static void tapRow(Activity activity, String text) {
        View row = row(activity, text);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Taps the view with that id inside the list row that shows the text. */
    protected static void tapInRow(Activity activity, String text, int id) {
        View target = row(activity, text).findViewById(id);
        assertNotNull("no view " + id + " in the row of " + text, target);
        target.performClick();
        idle();
    }
}
