package net.peltevel.office;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.peltevel.AppTestBase;
import net.peltevel.list.NoteList;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Drives the lists of the office and application screens as a user would: home tile, search bar,
 * row taps, scrolling to the end of a list, and the pages they open.
 */
public abstract class OfficeTestBase extends AppTestBase {
    protected MainPageActivity main;

    @Override
    protected void resetApp() throws Exception {
        super.resetApp();
        NoteList.isAddReply = false;
    }

    /** Logs in and opens the screen of the home tile. */
    protected <T extends Activity> T open(String user, String password, String tile) {
        main = login(user, password);
        tap(main, tile);
        return next(main);
    }

    /** Waits until the list of the screen shows the end of its data or has rows. */
    protected static void waitLoaded(Activity a) {
        waitUntil("list loaded", () -> list(a).getAdapter().getCount() > 2 || texts(root(a)).toString().contains("已经加载所有数据"));
    }

    protected static ListView list(Activity a) {
        return first(root(a), ListView.class);
    }

    @SuppressWarnings("unchecked")
    protected static <V extends View> V first(View v, Class<V> type) {
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) return (V) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The data rows the list holds (headers and footers left out). */
    protected static List<String[]> rows(Activity a) {
        ListView lv = list(a);
        List<String[]> rows = new ArrayList<>();
        for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
            rows.add((String[]) lv.getAdapter().getItem(i));
        }
        return rows;
    }

    /** Column col of every row. */
    protected static List<String> column(Activity a, int col) {
        List<String> values = new ArrayList<>();
        for (String[] row : rows(a)) values.add(row[col]);
        return values;
    }

    /** Taps the list row that shows the text. */
    protected static void tapRow(Activity a, String text) {
        TextView t = find(root(a), text);
        assertNotNull("no row shows " + text + " in " + texts(root(a)), t);
        View child = t;
        while (!(child.getParent() instanceof AbsListView)) child = (View) child.getParent();
        AbsListView lv = (AbsListView) child.getParent();
        int pos = lv.getPositionForView(child);
        lv.performItemClick(child, pos, lv.getItemIdAtPosition(pos));
        idle();
    }

    /** Opens the search bar of the list, types the text and presses enter. */
    protected static void search(Activity a, String hint, String text) {
        tap(a, hint);
        EditText input = first(root(a), EditText.class);
        assertNotNull("no search input", input);
        input.setText(text);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /** Scrolls the list to its last row and lets it come to rest, which asks for the next page. */
    protected static void scrollToEnd(Activity a) {
        ListView lv = list(a);
        lv.setSelection(lv.getCount() - 1);
        lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
        lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
        Shadows.shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
    }

    /** A finger put down on the view and lifted again. */
    protected static void touch(Activity a, View v) {
        Rect shown = new Rect();
        assertTrue(v + " is not on the screen", v.getGlobalVisibleRect(shown));
        float x = shown.exactCenterX(), y = shown.exactCenterY();
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Hands the result that the child screen finished with back to the screen that started it. */
    protected static void returnTo(Activity parent, Activity child) {
        assertTrue(child + " is still open", child.isFinishing());
        Shadows.shadowOf(parent).receiveResult(child.getIntent(), Shadows.shadowOf(child).getResultCode(),
                Shadows.shadowOf(child).getResultIntent());
        idle();
    }

    /** The web page that the screen opened: checks MainWebActivity was started, returns its parameters. */
    protected static WebParameter page(Activity from) {
        Intent intent = Shadows.shadowOf(from).peekNextStartedActivity();
        assertNotNull("nothing was started by " + from, intent);
        assertEquals(MainWebActivity.class.getName(), intent.getComponent().getClassName());
        return TempSaveObject.webParameter;
    }
}
