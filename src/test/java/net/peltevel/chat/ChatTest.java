/*
 * Drives the chat screens against the server, with the other side played by a connected Peer. The
 * app's user logs in and connects, the peer sends messages or recalls through the server, and
 * next(prefix) returns the next frame the peer receives that starts with that prefix, so the tests
 * check both what the app sends and what it shows. Uploads and downloads go through the peer's
 * request calls to the server's file pages. Tests read state the app keeps statically or on disk:
 * ChatList.currentChatList, MainPageActivity.unReadChatMsg, Database and the ChatDraftManage
 * singleton.
 */
package net.peltevel.chat;

import android.Manifest;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import net.peltevel.R;
import net.peltevel.main.MainPageActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ChatTest extends ChatTestBase {

    /** Opens the chat with lisi from the Messages tab, after lisi's first message. */
    private ChatActivity openChatWithLisi(MainPageActivity main, Peer lisi) throws Exception {
        // The Messages tab is opened first, so the conversation row is on screen when the peer's
        // message arrives.
        tap(main, "消息");
        // Kind 1 is used for every plain text message here; kind 3 goes with the image content
        // form "name{F}id.jpg".
        lisi.send(1, "zhangsan", "张三", "在吗？");
        waitUntil("conversation", () -> find(root(main), "在吗？") != null);
        tapRow(main, "在吗？");
        ChatActivity chat = next(main);
        waitUntil("history", () -> find(root(chat), "在吗？") != null);
        return chat;
    }

    /** zhangsan and lisi exchange texts; each side gets the other's message. */
    @Test
    public void textsGoBothWays() throws Exception {
        MainPageActivity main = loginAndConnect("zhangsan", "zs1234");
        Peer lisi = peer("lisi", "ls1234", "李四").connect();
        ChatActivity chat = openChatWithLisi(main, lisi);
        type(chat, "请输入文字", "我在，马上到");
        tap(chat, "发送");
        String frame = lisi.next("I");
        assertNotNull("lisi gets the message", frame);
        // A text frame starts "I016,s", carries the sender's id and name between semicolons, and
        // ends with two semicolons and the text.
        assertTrue(frame, frame.startsWith("I016,s") && frame.contains(";zhangsan;张三;") && frame.endsWith(";;我在，马上到"));

        lisi.send(1, "zhangsan", "张三", "好的");
        waitUntil("reply shown in the chat", () -> find(root(chat), "好的") != null);
    }

    /** An exchange file picked from the "+" panel is sent as a file message. */
    @Test
    public void pickedFileIsSent() throws Exception {
        MainPageActivity main = loginAndConnect("zhangsan", "zs1234");
        Peer lisi = peer("lisi", "ls1234", "李四").connect();
        ChatActivity chat = openChatWithLisi(main, lisi);
        // Icons are found by drawable: the "+" panel first, then its exchange file entry.
        tapImage(chat, R.drawable.chat_add);
        tapImage(chat, R.drawable.chat_filex);
        ExhFileListActivity files = next(chat);
        waitUntil("exchange files", () -> find(root(files), "客户名单.txt") != null);
        View row = (View) find(root(files), "客户名单.txt").getParent();
        // Id 1005 is the row's check box; the file is sent only once it is checked.
        CheckBox check = (CheckBox) row.findViewById(1005);
        check.performClick();
        tap(files, "发送");
        // returnResult hands the file screen's result back to the chat, which then sends the file
        // message.
        returnResult(chat, files);

        String frame = lisi.next("I");
        assertNotNull("lisi gets the file message", frame);
        // A file frame starts "I04" and ends with the file name and the size as the app formats
        // it.
        assertTrue(frame, frame.startsWith("I04") && frame.endsWith(";;客户名单.txt;1.2KB;e1,1"));
        waitUntil("file shown in the chat", () -> find(root(chat), "客户名单.txt") != null);
    }

    /** A received image's thumbnail is downloaded from the sender's upload. */
    @Test
    public void receivedImageThumbnailIsDownloaded() throws Exception {
        MainPageActivity main = loginAndConnect("zhangsan", "zs1234");
        Peer lisi = peer("lisi", "ls1234", "李四").connect();
        ChatActivity chat = openChatWithLisi(main, lisi);
        // The bytes are not a real image: the test checks only that the thumbnail is written byte
        // for byte as uploaded.
        byte[] image = "not decodable, small".getBytes(StandardCharsets.UTF_8);
        Map<String, String> headers = new HashMap<>();
        headers.put("fileType", "image");
        headers.put("fileName", "photo.jpg");
        headers.put("fileId", "1700000000001");
        // The peer uploads the file first under the id in its headers; the message sent next names
        // the upload by that id after {F}.
        lisi.request("im/filepost.jsp", image, headers);
        lisi.send(3, "zhangsan", "张三", "photo.jpg{F}1700000000001.jpg");
        File thumbnail = new File(ImPathManage.getPathOfThumbnail() + "1700000000001.jpg");
        // The wait compares lengths, so it ends only when the whole download is on disk.
        waitUntil("thumbnail", () -> thumbnail.length() == image.length);
        assertArrayEquals(image, java.nio.file.Files.readAllBytes(thumbnail.toPath()));
    }

    /** Press-to-talk records a voice file, uploads it and sends the voice message with its length. */
    @Test
    public void recordedVoiceIsUploadedAndSent() throws Exception {
        MainPageActivity main = loginAndConnect("zhangsan", "zs1234");
        Peer lisi = peer("lisi", "ls1234", "李四").connect();
        ChatActivity chat = openChatWithLisi(main, lisi);
        // Permission is granted before the voice mode is opened, so the press starts recording.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tapImage(chat, R.drawable.audio);
        TextView talk = find(root(chat), "按住 说话");
        assertNotNull(texts(root(chat)).toString(), talk);
        // Pressing starts recording into a new .wav file in the audio folder; exactly one must
        // exist.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // the microphone's data, written into the file the recorder was given
        File[] recorded = new File(ImPathManage.getPathOfAudio()).listFiles((d, n) -> n.endsWith(".wav"));
        assertEquals(1, recorded.length);
        byte[] voice = "voice data".getBytes(StandardCharsets.UTF_8);
        // The bytes written here stand for the microphone's data, since the recorder itself writes
        // none.
        try (FileOutputStream out = new FileOutputStream(recorded[0])) {
            out.write(voice);
        }
        // Advancing the main looper 2.5 s makes the recording long enough to be kept; its length
        // appears as 3 in the message content.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();

        String frame = lisi.next("I");
        assertNotNull("lisi gets the voice message", frame);
        // The content is everything after the first ";;": the file name, ";" and the length, then
        // {F} and the uploaded file's name.
        String content = frame.substring(frame.indexOf(";;") + 2);
        assertTrue(frame, frame.startsWith("I02") && content.startsWith(recorded[0].getName() + ";3{F}") && content.endsWith(".wav"));
        Map<String, String> headers = new HashMap<>();
        // The server's download page takes the file id after {F}, the sender's id in Base64 and
        // the kind; getting back the written bytes shows the recording was uploaded unchanged.
        headers.put("fid", content.substring(content.indexOf("{F}") + 3));
        headers.put("uid", Base64.getEncoder().encodeToString("zhangsan".getBytes(StandardCharsets.UTF_8)));
        headers.put("ftype", "voice");
        assertArrayEquals(voice, lisi.request("im/getfile.jsp", null, headers));
    }

    /** A recording shorter than a second is dropped. */
    @Test
    public void tooShortRecordingIsNotSent() throws Exception {
        MainPageActivity main = loginAndConnect("zhangsan", "zs1234");
        Peer lisi = peer("lisi", "ls1234", "李四").connect();
        ChatActivity chat = openChatWithLisi(main, lisi);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tapImage(chat, R.drawable.audio);
        TextView talk = find(root(chat), "按住 说话");
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // 400 ms is under a second, so releasing shows the too-short message and removes the file.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        assertEquals("说话时间太短", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(ImPathManage.getPathOfAudio()).listFiles((d, n) -> n.endsWith(".wav")).length);
    }

    /** The address chosen on the location screen is sent as a location message. */
    @Test
    public void chosenAddressIsSentAsLocation() throws Exception {
        MainPageActivity main = loginAndConnect("zhangsan", "zs1234");
        Peer lisi = peer("lisi", "ls1234", "李四").connect();
        ChatActivity chat = openChatWithLisi(main, lisi);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tapImage(chat, R.drawable.chat_add);
        tapImage(chat, R.drawable.chat_address);
        LocationActivity location = next(chat);
        // doSelect takes the place name and its address joined by ";", which the location frame
        // carries unchanged.
        location.doSelect("人民广场;上海市黄浦区人民大道200号");
        returnResult(chat, location);

        String frame = lisi.next("I");
        assertNotNull("lisi gets the location message", frame);
        assertTrue(frame, frame.startsWith("I05") && frame.contains(";;人民广场;上海市黄浦区人民大道200号;"));
    }

    /** A message recalled by its sender shows the recall on both sides. */
    @Test
    public void recallReachesTheOtherSide() throws Exception {
        MainPageActivity main = loginAndConnect("zhangsan", "zs1234");
        Peer lisi = peer("lisi", "ls1234", "李四").connect();
        ChatActivity chat = openChatWithLisi(main, lisi);
        type(chat, "请输入文字", "发错了");
        tap(chat, "发送");
        String sent = lisi.next("I");
        // The message tag is the text between the first comma and the first semicolon of the sent
        // frame; the recall frame must carry it.
        String tag = sent.substring(sent.indexOf(',') + 1, sent.indexOf(';'));
        find(root(chat), "发错了").performLongClick();
        tap(chat, "撤回");
        String recall = lisi.next("E4:");
        assertNotNull("lisi is told of the recall", recall);
        assertTrue(recall, recall.startsWith("E4:zhangsan,zhangsan,张三," + tag + ","));
        waitUntil("own recall shown", () -> find(root(chat), "你撤回了一条消息") != null);

        // send returns the id of the peer's message, which revoke uses to recall it.
        String theirs = lisi.send(1, "zhangsan", "张三", "这条不算");
        waitUntil("message shown", () -> find(root(chat), "这条不算") != null);
        lisi.revoke(theirs, "zhangsan", "张三");
        waitUntil("their recall shown", () -> find(root(chat), "李四撤回了一条消息") != null);
        // After the recall the message's text must be gone from the chat.
        assertEquals(null, find(root(chat), "这条不算"));
    }

    /** The chat opens with the newest 20 messages; older ones come page by page. */
    @Test
    public void historyIsPaged() throws Exception {
        MainPageActivity main = loginAndConnect("zhangsan", "zs1234");
        Peer lisi = peer("lisi", "ls1234", "李四").connect();
        tap(main, "消息");
        // 25 messages are sent; the chat must open with the newest 20, from 消息6 to 消息25.
        for (int i = 1; i <= 25; i++) lisi.send(1, "zhangsan", "张三", "消息" + i);
        waitUntil("last message", () -> find(root(main), "消息25") != null);
        tapRow(main, "消息25");
        ChatActivity chat = next(main);
        waitUntil("history", () -> find(root(chat), "消息25") != null);
        java.util.List<MessageBean> shown = new java.util.ArrayList<>();
        // Entries whose message type is 0 or less are left out of the count.
        for (MessageBean mb : ChatList.currentChatList.messages) if (mb.getMessageType() > 0) shown.add(mb);
        assertEquals(20, shown.size());
        assertEquals("消息6", shown.get(0).getMsgContent());

        MessageLoader older = new MessageLoader();
        // getSavedRecord fills the loader with the records before the oldest shown one, here the
        // remaining five in order, and returns 0.
        assertEquals(0, Database.getSavedRecord(older, shown.get(0).tabRecId));
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (MessageBean mb : older.getData()) if (mb.getMessageType() > 0) texts.add(mb.getMsgContent());
        assertEquals(java.util.Arrays.asList("消息1", "消息2", "消息3", "消息4", "消息5"), texts);
    }

    /** A message arriving while its chat isn't open is announced and counted on the Messages tab. */
    @Test
    public void messageOutsideTheChatIsAnnouncedAndCounted() throws Exception {
        MainPageActivity main = loginAndConnect("zhangsan", "zs1234");
        Peer lisi = peer("lisi", "ls1234", "李四").connect();
        Peer wangwu = peer("wangwu", "ww1234", "王五").connect();
        lisi.send(1, "zhangsan", "张三", "报告已发你邮箱");
        // the app is in front: the message is shown on top of the screen
        waitUntil("announced", () -> "李四：报告已发你邮箱".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        lisi.send(1, "zhangsan", "张三", "请查收");
        wangwu.send(1, "zhangsan", "张三", "好");
        // the count rises as a message arrives; its conversation row is stored right after
        waitUntil("three unread", () -> MainPageActivity.unReadChatMsg == 3 && Database.getNotReadRecord() == 3);
        assertTrue(texts(root(main)).toString(), texts(root(main)).contains("3"));

        tap(main, "消息");
        tapRow(main, "请查收");
        // Opening one peer's conversation clears its two unread messages, leaving the other peer's
        // one.
        assertEquals(1, Database.getNotReadRecord());
        assertEquals(1, MainPageActivity.unReadChatMsg);
    }

    /** A message arriving while the app is in the background posts a notification whose tap opens that chat. */
    @Test
    public void backgroundMessageNotificationOpensThatChat() throws Exception {
        // Auto jump is switched on before login, so tapping the notification is expected to lead
        // to the chat.
        net.peltevel.main.NotificationAction.setEnableAutoJump(true);
        MainPageActivity main = loginAndConnect("zhangsan", "zs1234");
        Peer lisi = peer("lisi", "ls1234", "李四").connect();
        toBackground(main);
        lisi.send(1, "zhangsan", "张三", "在吗");
        waitUntil("notification", () -> notified("李四", "在吗"));

        android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The notification's content intent is opened by starting StartActivity with its saved
        // intent; the resumed home page then starts the chat for that sender.
        android.content.Intent tap = Shadows.shadowOf(Shadows.shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        org.robolectric.Robolectric.buildActivity(net.peltevel.activity.StartActivity.class, tap).setup();
        controllerOf(main).start().resume();
        idle();
        ChatActivity chat = next(main);
        assertEquals("lisi", chat.getIntent().getStringExtra("chatUserId"));
    }

    /**
     * Scans every posted notification for a matching title and text; String.valueOf turns a
     * missing text into "null", which never matches.
     */
    private boolean notified(String title, String text) {
        android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            if (title.equals(n.extras.getString(android.app.Notification.EXTRA_TITLE))
                    && text.equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))) return true;
        }
        return false;
    }

    /** Messages sent while zhangsan had no connection arrive when the app connects. */
    @Test
    public void offlineMessagesArriveOnConnect() throws Exception {
        // Both messages are sent before the app logs in, so they can reach it only when it
        // connects.
        Peer lisi = peer("lisi", "ls1234", "李四").connect();
        lisi.send(1, "zhangsan", "张三", "你不在线时发的");
        lisi.send(1, "zhangsan", "张三", "第二条");
        MainPageActivity main = loginAndConnect("zhangsan", "zs1234");
        tap(main, "消息");
        waitUntil("offline messages", () -> find(root(main), "第二条") != null);
        // The unread count "2" must show on the home page and match the stored unread count.
        assertTrue(texts(root(main)).toString(), texts(root(main)).contains("2"));
        assertEquals(2, Database.getNotReadRecord());
        tapRow(main, "第二条");
        ChatActivity chat = next(main);
        waitUntil("both in the chat", () -> find(root(chat), "你不在线时发的") != null && find(root(chat), "第二条") != null);
    }

    /** An emoji picked from the panel is sent as its code tag. */
    @Test
    public void emojiIsSentAsItsCode() throws Exception {
        MainPageActivity main = loginAndConnect("zhangsan", "zs1234");
        Peer lisi = peer("lisi", "ls1234", "李四").connect();
        ChatActivity chat = openChatWithLisi(main, lisi);
        tapImage(chat, R.drawable.chat_face);
        android.widget.GridView grid = findGrid(root(chat));
        // The first cell of the emoji grid is clicked without a view; the input must then hold a
        // single tag in brackets.
        grid.performItemClick(null, 0, 0);
        String typed = ChatList.currentChatList.input.getText().toString();
        assertTrue(typed, typed.matches("\\[[^\\]]+\\]"));
        tap(chat, "发送");
        String frame = lisi.next("I");
        assertNotNull("lisi gets the emoji", frame);
        String content = frame.substring(frame.indexOf(";;") + 2);
        // The frame carries the emoji as a hex code in brackets that EmojiManage knows by name.
        assertTrue(content, content.matches("\\[[0-9A-F]+\\]") && EmojiManage.getEmoCnName(content.substring(1, content.length() - 1)) != null);
    }

    /**
     * Only shown grids count, so a grid of a hidden panel is skipped; the first shown one in
     * depth-first order is returned.
     */
    private static android.widget.GridView findGrid(View v) {
        if (v instanceof android.widget.GridView && v.isShown()) return (android.widget.GridView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.GridView g = findGrid(((android.view.ViewGroup) v).getChildAt(i));
                if (g != null) return g;
            }
        }
        return null;
    }

    /** Text left in the input stays as the conversation's draft, in the list and after a restart. */
    @Test
    public void unsentTextStaysAsDraft() throws Exception {
        MainPageActivity main = loginAndConnect("zhangsan", "zs1234");
        Peer lisi = peer("lisi", "ls1234", "李四").connect();
        ChatActivity chat = openChatWithLisi(main, lisi);
        type(chat, "请输入文字", "还没写完");
        // The back icon finishes the chat, and the text left in the input must show as a draft in
        // the list.
        tapImage(chat, R.drawable.back);
        assertTrue(chat.isFinishing());
        waitUntil("draft in the list", () -> find(root(main), "[草稿] 还没写完") != null);
        // The draft is saved to disk and setStatic is called on the singleton's instance field
        // before the draft is read back.
        ChatDraftManage.getInstance().saveDraftToDisk();
        setStatic(ChatDraftManage.class, "instance", ChatDraftManage.class);
        assertEquals("还没写完", ChatDraftManage.getInstance().getDraft("lisi"));
    }

    /** A photo taken with the camera is uploaded and sent as an image message. */
    @Test
    public void takenPhotoIsSent() throws Exception {
        MainPageActivity main = loginAndConnect("zhangsan", "zs1234");
        Peer lisi = peer("lisi", "ls1234", "李四").connect();
        ChatActivity chat = openChatWithLisi(main, lisi);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tapImage(chat, R.drawable.chat_add);
        tapImage(chat, R.drawable.chat_camera);
        // The camera icon must start an image capture intent; its EXTRA_OUTPUT tells where the
        // photo goes.
        android.content.Intent camera = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app writes the photo where it was asked to
        android.net.Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // A 400 by 300 bitmap compressed to JPEG at quality 90 is written under the output URI's
        // last path segment in the image folder, as a camera app would.
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        try (java.io.OutputStream out = new FileOutputStream(ImPathManage.getPathOfImage() + output.getLastPathSegment())) {
            out.write(jpeg.toByteArray());
        }
        // Returning RESULT_OK to the chat makes it upload the file and send the image message.
        Shadows.shadowOf(chat).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        idle();

        String frame = lisi.next("I");
        assertNotNull("lisi gets the photo", frame);
        String content = frame.substring(frame.indexOf(";;") + 2);
        // Image content is "digits.jpg{F}digits.jpg"; the part after {F} is the uploaded file's
        // name.
        assertTrue(frame, frame.startsWith("I03") && content.matches("\\d+\\.jpg\\{F\\}\\d+\\.jpg"));
        Map<String, String> headers = new HashMap<>();
        headers.put("fid", content.substring(content.indexOf("{F}") + 3));
        headers.put("uid", Base64.getEncoder().encodeToString("zhangsan".getBytes(StandardCharsets.UTF_8)));
        headers.put("ftype", "image");
        // The download must equal the written JPEG, so the photo is uploaded unchanged.
        assertArrayEquals(jpeg.toByteArray(), lisi.request("im/getfile.jsp", null, headers));
    }
}
