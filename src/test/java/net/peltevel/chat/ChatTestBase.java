package net.peltevel.chat;

import android.content.Intent;

import net.peltevel.AppTestBase;
import net.peltevel.MyApplication;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MessageService;
import net.peltevel.tools.VoicePlay;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Chat tests: user A is driven through the app; the other users talk to the stand-in over their
 * own HTTP session and WebSocket (Peer), so the app's send and receive paths both run.
 */
public abstract class ChatTestBase extends AppTestBase {
    private final List<Peer> peers = new ArrayList<>();

    @Override
    protected void resetApp() throws Exception {
        super.resetApp();
        ChatMessageList.instance = null;
        setField(ChatMessageList.class, "autoChatUser", null);
        setField(ChatMessageList.class, "inboxTime", null);
        ChatList.currentChatList = null;
        ChatList.currentChatUser = null;
        setField(MessageReceiver.class, "lastRevMsgId", "none");
        setField(VoicePlay.class, "instance", null);
        OrgDataManage.data = null;
        OrgDataManage.user_cache.clear();
        OrgDataManage.onlineUsers.clear();
        OrgDataManage.onlineStatus.clear();
        OrgDataManage.pauseOnlineAction();
        setField(OrgDataManage.class, "onlineUserAction", null);
        setStatic(ChatDraftManage.class, "instance", ChatDraftManage.class);
    }

    private static void setField(Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Ends what a process's death would end before the server stops: the peers, the app's
     * WebSocket and the list fetch threads that would otherwise keep polling a stopped server.
     */
    @After
    public void endBackgroundWork() throws Exception {
        for (Peer p : peers) p.close();
        // the session ends first, so the app's socket doesn't reconnect; closed before the next test starts
        ChatList.currentChatList = null;
        setStatic(net.peltevel.main.SessionObject.class, "instance", net.peltevel.main.SessionObject.class);
        if (MyApplication.webSocket != null) {
            MyApplication.webSocket.close();
            Field client = MyApplication.webSocket.getClass().getDeclaredField("mWebSocketClient");
            client.setAccessible(true);
            Object c = client.get(MyApplication.webSocket);
            if (c != null) ((org.java_websocket.client.WebSocketClient) c).closeBlocking();
            MyApplication.webSocket = null;
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().equals("net.peltevel.http.HttpFetch$HttpFetchThread")) {
                Field end = t.getClass().getDeclaredField("isEnd");
                end.setAccessible(true);
                end.set(t, true);
            }
        }
    }

    /** Logs in through the app, runs the message service the main page started and waits for its WebSocket. */
    protected MainPageActivity loginAndConnect(String user, String password) {
        MainPageActivity main = login(user, password);
        Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("the main page starts the message service", service);
        assertEquals(MessageService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(MessageService.class, service).create().startCommand(0, 1);
        waitUntil("websocket", () -> MyApplication.webSocket != null && MyApplication.webSocket.isConnected());
        return main;
    }

    /** Taps the list row that shows the text, as a finger on a ListView row does. */
    protected static void tapRow(android.app.Activity activity, String text) {
        android.view.View view = find(root(activity), text);
        assertNotNull("no row shows " + text + " in " + texts(root(activity)), view);
        while (!(view.getParent() instanceof android.widget.AdapterView)) view = (android.view.View) view.getParent();
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Taps the shown image with that drawable (icon buttons without text). */
    protected static void tapImage(android.app.Activity activity, int drawable) {
        click(findImageView(activity, drawable));
    }

    protected static android.widget.ImageView findImageView(android.app.Activity activity, int drawable) {
        android.widget.ImageView view = findImage(root(activity), drawable);
        assertNotNull("no image " + activity.getResources().getResourceEntryName(drawable) + " in " + texts(root(activity)), view);
        return view;
    }

    private static android.widget.ImageView findImage(android.view.View v, int drawable) {
        if (v == null || v.getVisibility() != android.view.View.VISIBLE) return null;
        if (v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() != null
                && Shadows.shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId() == drawable) {
            return (android.widget.ImageView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.widget.ImageView found = findImage(g.getChildAt(i), drawable);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Hands the result the started activity set back to the activity that started it. */
    protected static void returnResult(android.app.Activity from, android.app.Activity started) {
        org.robolectric.shadows.ShadowActivity shadow = Shadows.shadowOf(started);
        Shadows.shadowOf(from).receiveResult(started.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /**
     * The page host (MainWebActivity) the activity started, created and resumed but not laid out:
     * Robolectric's WebView measures itself 0 high, and the host's layout listener, which sets the
     * WebView's height until it measures that high, would ask for a new layout forever.
     */
    protected static net.peltevel.main.MainWebActivity page(android.app.Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started by " + from, intent);
        assertEquals(net.peltevel.main.MainWebActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(net.peltevel.main.MainWebActivity.class, intent).create().start().postCreate(null).resume().get();
    }

    protected Peer peer(String id, String password, String name) throws Exception {
        Peer p = new Peer(server.getPort(), id, password, name);
        peers.add(p);
        return p;
    }
}
