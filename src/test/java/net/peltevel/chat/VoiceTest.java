/*
 * Robolectric tests of voice input and voice messages, driven through ChatTestBase's helpers
 * (login, tap, waitUntil, idle) and the test server. The first test opens an approval page's
 * opinion panel and feeds results and an error to the latest shadow speech recognizer. The other
 * tests have a Peer upload voice files and send voice chat packets, then click the AudioViews that
 * appear. server.on replaces one path's reply so that downloads can be counted and refused.
 */
package net.peltevel.chat;

import android.Manifest;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;

import net.peltevel.R;
import net.peltevel.activity.MessageListActivity;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.tools.VoicePlay;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VoiceTest extends ChatTestBase {

    /** The approval page of a process message, with its opinion panel shown as the page asks for it. */
    private MainWebActivity opinionPanel() {
        MainPageActivity main = login("zhangsan", "zs1234");
        tap(main, "消息列表");
        MessageListActivity list = next(main);
        // The list loads from the server asynchronously, so the test waits for the row before
        // tapping it.
        waitUntil("messages", () -> find(root(list), "王五提交了请假申请，请审批") != null);
        tapRow(list, "王五提交了请假申请，请审批");
        MainWebActivity page = page(list);
        // Calls what the page's script would call to show the opinion panel.
        page.showProcSign("null,同意", "0");
        idle();
        // Granted so the app's record-audio permission check passes when the talk button is
        // pressed.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return page;
    }

    private static void press(ImageView view, int action) {
        // The event's down time, event time, x, y and meta state are all 0, and only the action
        // varies; idle then runs what the touch posted.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        idle();
    }

    /** Voice input types 0 and 1: the recognised speech goes into the approval opinion. */
    @Test
    public void recognisedSpeechGoesIntoTheOpinion() {
        MainWebActivity page = opinionPanel();
        // Tapping this image shows the voice panel, whose talk button carries the audio_input
        // drawable.
        tapImage(page, R.drawable.dic_2);
        ImageView talk = findImageView(page, R.drawable.audio_input);
        press(talk, MotionEvent.ACTION_DOWN);
        press(talk, MotionEvent.ACTION_UP);
        Bundle results = new Bundle();
        // A single recognition candidate, which the assertion expects to be copied into the
        // opinion unchanged.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("同意该申请")));
        // Delivers the results to the listener of the recognizer the app created most recently.
        Shadows.shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        idle();
        // The opinion field is found by its hint text, which begins with a newline and spaces.
        EditText opinion = (EditText) find(root(page), "\n    请输入审批意见");
        assertEquals("同意该申请", opinion.getText().toString());

        // back to the opinion, which puts the voice panel away
        opinion.requestFocus();
        tapImage(page, R.drawable.dic_3);
        talk = findImageView(page, R.drawable.audio_text);
        press(talk, MotionEvent.ACTION_DOWN);
        press(talk, MotionEvent.ACTION_UP);
        // On the second press an error arrives instead of results: the test expects a toast, and
        // the earlier text must stay.
        Shadows.shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idle();
        assertEquals("没有识别出语音，请重试", ShadowToast.getTextOfLatestToast());
        assertEquals("同意该申请", opinion.getText().toString());
    }

    /** Playing a voice message stops the one that is playing: one player at a time. */
    @Test
    public void oneVoiceMessagePlaysAtATime() throws Exception {
        Peer lisi = peer("lisi", "ls1234", "李四").connect();
        MainPageActivity main = loginAndConnect("zhangsan", "zs1234");
        for (String id : new String[]{"1700000000011", "1700000000012"}) {
            Map<String, String> headers = new HashMap<>();
            headers.put("fileType", "voice");
            headers.put("fileName", id + ".wav");
            headers.put("fileId", id);
            // Each upload sends a small body, with headers giving the file's type, name and id;
            // the app downloads the clip later by that id.
            lisi.request("im/filepost.jsp", ("voice " + id).getBytes(StandardCharsets.UTF_8), headers);
            // Registers a 5000 ms clip with no preparation delay under the path the app plays
            // downloaded audio from, so ShadowMediaPlayer can prepare it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ImPathManage.getPathOfAudio() + id + ".wav"),
                    new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        tap(main, "消息");
        // The content of each type 2 packet ends with the file name of one uploaded clip.
        lisi.send(2, "zhangsan", "张三", "a.wav;3{F}1700000000011.wav");
        lisi.send(2, "zhangsan", "张三", "b.wav;4{F}1700000000012.wav");
        waitUntil("conversation", () -> find(root(main), "[语音]") != null);
        tapRow(main, "[语音]");
        ChatActivity chat = next(main);
        List<MediaPlayer> players = new ArrayList<>();
        // Set before any clip is tapped, so every MediaPlayer the app creates is recorded in
        // creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        waitUntil("voice messages", () -> audioViews(chat).size() == 2);

        click(audioViews(chat).get(0));
        waitUntil("first plays", () -> players.size() == 1 && VoicePlay.isInVoicePlay());
        assertTrue(new File(ImPathManage.getPathOfAudio() + "1700000000011.wav").exists());
        click(audioViews(chat).get(1));
        waitUntil("second plays", () -> players.size() == 2);
        // Starting the second clip leaves the first player in END, and only the second player in
        // STARTED.
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(players.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, Shadows.shadowOf(players.get(1)).getState());

        // Tapping the clip that is playing stops playback.
        click(audioViews(chat).get(1));
        assertFalse(VoicePlay.isInVoicePlay());
    }

    /** A voice clip whose download the server refuses is asked for again when the user taps it again. */
    @Test
    public void refusedVoiceDownloadIsRetriedOnTheNextTap() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Every file request gets status 500 and an empty body, and the counter records how many
        // requests were made.
        server.on("im/getfile.jsp", r -> {
            asked.incrementAndGet();
            r.status = 500;
            return "";
        });
        Peer lisi = peer("lisi", "ls1234", "李四").connect();
        MainPageActivity main = loginAndConnect("zhangsan", "zs1234");
        tap(main, "消息");
        lisi.send(2, "zhangsan", "张三", "a.wav;3{F}1700000000013.wav");
        waitUntil("conversation", () -> find(root(main), "[语音]") != null);
        tapRow(main, "[语音]");
        ChatActivity chat = next(main);
        waitUntil("voice message", () -> audioViews(chat).size() == 1);
        click(audioViews(chat).get(0));
        waitUntil("first download", () -> asked.get() == 1);
        // the user taps again until the clip is asked for a second time
        waitUntil("a second download after the refused one", () -> {
            // The click is repeated on each check of the wait, so the test passes as soon as any
            // later tap leads to a second request.
            click(audioViews(chat).get(0));
            return asked.get() >= 2;
        });
    }

    private static List<AudioView> audioViews(ChatActivity chat) {
        List<AudioView> result = new ArrayList<>();
        collectAudio(root(chat), result);
        return result;
    }

    private static void collectAudio(android.view.View v, List<AudioView> out) {
        // An invisible or gone view is skipped together with its children, so only clips on screen
        // are counted.
        if (v.getVisibility() != android.view.View.VISIBLE) return;
        if (v instanceof AudioView) out.add((AudioView) v);
        if (v instanceof android.view.ViewGroup) {
            // Children are visited depth first and in order, so the list follows layout order and
            // index 0 is the first clip shown.
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collectAudio(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }
}
