/*
 * Exercises the approval opinion panel from the outside: each test logs in as lisi, opens a row of
 * the 待审待签 list, takes the started page host with web() and calls showProcSign with an actions
 * string, as the page's script would. In that string, parts are split by ';;' and each part holds
 * task parameters, a comma and an action label; a part with 'to=' leads to a user picker, and a
 * 'null' part is confirmed and sent at once. What the panel sends is checked as the javascript:
 * URL it loaded last. Stored opinions and signatures are checked as rows of the test server's
 * tables.
 */
package net.peltevel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import net.peltevel.activity.HandSignActivity;
import net.peltevel.activity.ProcessActivity;
import net.peltevel.activity.SelectUserActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.view.DrawView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The approval opinion panel that a workflow page opens with showProcSign: the opinion,
 * the action, the next handler picked from the step's users, common opinions and the hand
 * signature. (Voice input waits for tools/VoiceInput.)
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProcessSignTest extends ProcTestBase {
    /** The actions the approval page of task 1005 (费用报销, 财务审核) hands to the panel. */
    private static final String ACTIONS = "task=1005&amp;wfid=wf2&amp;to=2,同意;;null,退回";
    /**
     * Looked up inside a user row with findViewById; clicking it picks that user before 确定 is
     * tapped.
     */
    private static final int SELECT = 92; // the select toggle of a user row (UserDeptSelector)

    /** lisi opens the approval of 赵六的费用报销 and the page shows the opinion panel. */
    private MainWebActivity panel(String actions) {
        ProcessActivity proc = open("lisi", "ls1234", "待审待签");
        waitFor(proc, "赵六的费用报销");
        return panel(proc, "赵六的费用报销", actions);
    }

    /** Opens the approval of the row and the page shows the opinion panel with the actions. */
    private MainWebActivity panel(ProcessActivity proc, String row, String actions) {
        tapRow(proc, row);
        MainWebActivity web = web(proc);
        // Called directly in place of the page's script; the check after idling makes sure the
        // panel is up before a test types into it.
        web.showProcSign(actions, "0");
        idle();
        assertTrue(texts(root(web)).containsAll(Arrays.asList("审批意见", "发送")));
        return web;
    }

    /** The server ends the session (logout1.jsp with the app's cookie), as a logout elsewhere does. */
    private void endSession() throws Exception {
        // Logs out on the server with the cookie the app itself holds, so the app's session ends
        // while the panel is still open.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(Parameter.SERVER_URL + "logout1.jsp").openConnection();
        c.setRequestProperty("Cookie", net.peltevel.main.LoginAction.getInstance().getCookie());
        assertEquals(200, c.getResponseCode());
    }

    private static EditText opinion(MainWebActivity web) {
        // The field is found by this exact string, newline and leading spaces included.
        return (EditText) find(root(web), "\n    请输入审批意见");
    }

    @Test
    public void theOpinionIsSentWithTheActionAndTheNextHandlerPickedFromTheStep() {
        MainWebActivity web = panel(ACTIONS);
        opinion(web).setText("票据齐全");
        tap(web, "发送");
        // The labels after the commas of the actions string are shown as a pop-up menu.
        assertTrue(popupTexts().toString(), popupTexts().containsAll(Arrays.asList("同意", "退回")));
        tapPopup("同意");

        // The 同意 part names step 2 with to=2, so a user picker for that step opens.
        SelectUserActivity picker = next(web);
        waitFor(picker, "张三");
        assertTrue(texts(root(picker)).containsAll(Arrays.asList("总经理审批", "总经理办公室(1)")));
        click(rowOf(picker, "张三").findViewById(SELECT));
        tap(picker, "确定");
        assertEquals("确定同意吗？", dialogTitle());
        confirm();
        // Robolectric does not deliver the picker's result by itself, so it is handed back to the
        // page host here.
        returnResult(web, picker);
        // The submit call carries the label, then the handler as the task id in brackets followed
        // by the picked user's id and name, then the typed opinion: 同意, [1005];zhangsan,张三, 票据齐全.
        assertEquals("javascript:try{top._wfSubmit('同意','[1005];zhangsan,张三','票据齐全');}catch(e){}", loaded(web));
    }

    @Test
    public void anActionWithoutHandlerIsConfirmedAndSentAtOnce() {
        MainWebActivity web = panel(ACTIONS);
        opinion(web).setText("请补充发票");
        tap(web, "发送");
        tapPopup("退回");
        assertEquals("确定退回吗？", dialogTitle());
        confirm();
        // The 退回 part is null, so no picker opens and the handler argument is empty.
        assertEquals("javascript:try{top._wfSubmit('退回','','请补充发票');}catch(e){}", loaded(web));
    }

    @Test
    public void actionsAfterALeadingProcessPartRunTheActionTapped() {
        MainWebActivity web = panel("task=1005&amp;wfid=wf2;;task=1005&amp;wfid=wf2&amp;to=2,同意;;null,退回");
        opinion(web).setText("票据齐全");
        tap(web, "发送");
        tapPopup("同意");
        // No confirmation was asked before the picker: the tapped action ran straight away.
        assertNull("the action run", dialogTitle());
        SelectUserActivity picker = next(web);
        waitFor(picker, "张三");
        assertTrue(texts(root(picker)).contains("总经理审批"));
    }

    @Test
    public void aStepWithoutUsersSaysThereIsNobodyToSendTo() {
        MainWebActivity web = panel("task=1005&amp;wfid=wf2&amp;to=9,同意");
        opinion(web).setText("同意");
        tap(web, "发送");
        tapPopup("同意");
        // A picker still starts for step 9; the message that it has no users appears
        // asynchronously.
        next(web);
        waitUntil("the message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("当前任务发送无可选择用户", org.robolectric.Shadows.shadowOf(dialog()).getMessage());
    }

    @Test
    public void anEmptyOpinionOpensNoActions() {
        MainWebActivity web = panel(ACTIONS);
        tap(web, "发送");
        assertFalse(popupTexts().contains("同意"));
    }

    @Test
    public void aCommonOpinionIsStoredAndOfferedAgainForThisProcessOnly() {
        ProcessActivity proc = open("lisi", "ls1234", "待审待签");
        waitFor(proc, "赵六的费用报销");
        MainWebActivity web = panel(proc, "赵六的费用报销", ACTIONS);
        // The dic_1 icon opens the common opinion list, loaded from the server with the user's own
        // opinion and the shared ones.
        tapImage(web, R.drawable.dic_1);
        waitFor(web, "已核对票据，同意报销。");
        assertTrue(texts(root(web)).contains("常用审批意见"));
        assertTrue(rows(web).containsAll(Arrays.asList("同意。", "不同意。")));
        // Tapping a common opinion copies it into the opinion field.
        tap(web, "同意。");
        assertEquals("同意。", opinion(web).getText().toString());

        // The list's title opens the form for a new common opinion.
        tap(web, "常用审批意见");
        ((EditText) find(root(web), "请输入常用审批意见")).setText("金额无误，同意。");
        root(web).findViewById(2020).performClick(); // 只用于本流程
        tap(web, "保存");
        waitFor(web, "金额无误，同意。");

        // offered again on the next approval of this process, not on another process
        MainWebActivity again = panel(proc, "赵六的费用报销", ACTIONS);
        tapImage(again, R.drawable.dic_1);
        waitFor(again, "金额无误，同意。");
        // Task 1012 belongs to wf5, another process, so its list must lack the opinion just
        // stored.
        MainWebActivity other = panel(proc, "张三的用车申请", "task=1012&amp;wfid=wf5&amp;to=2,同意");
        tapImage(other, R.drawable.dic_1);
        waitFor(other, "同意。");
        assertFalse(rows(other).contains("金额无误，同意。"));
    }

    @Test
    public void onlyTheUsersOwnOpinionsCanBeDeleted() {
        MainWebActivity web = panel(ACTIONS);
        tapImage(web, R.drawable.dic_1);
        waitFor(web, "已核对票据，同意报销。");
        View own = rowOf(web, "已核对票据，同意报销。");
        // View 3001 of a row is hidden on the shared opinion 同意。 and shown on the user's own
        // opinion, where tapping it asks for deletion.
        assertEquals(View.INVISIBLE, rowOf(web, "同意。").findViewById(3001).getVisibility());
        click(own.findViewById(3001));
        assertEquals("确认删除该数据吗？", dialogTitle());
        confirm();
        waitUntil("the opinion deleted", () -> !rows(web).contains("已核对票据，同意报销。"));
        // The deletion reaches the server: no opinions row with that text remains.
        assertTrue(server.data.t("opinions").where("text", "已核对票据，同意报销。").isEmpty());
    }

    @Test
    public void anOpinionPostedAfterTheSessionEndedSaysSo() throws Exception {
        MainWebActivity web = panel(ACTIONS);
        tapImage(web, R.drawable.dic_1);
        waitFor(web, "同意。");
        tap(web, "常用审批意见");
        ((EditText) find(root(web), "请输入常用审批意见")).setText("同意支付。");
        // The session ends after the form is filled but before 保存, so the post itself meets the
        // ended session.
        endSession();
        tap(web, "保存");
        waitUntil("the message", () -> "登录认证异常，稍后重试".equals(dialogTitle()));
        assertFalse(rows(web).contains("同意支付。"));
    }

    @Test
    public void aHandSignatureIsUploadedShownAndRemoved() {
        MainWebActivity web = panel(ACTIONS);
        tapImage(web, R.drawable.dic_4);
        HandSignActivity sign = next(web);
        tap(sign, "确定");
        // An empty pad is refused with a toast, and nothing is uploaded.
        assertEquals("没有任何的手写内容提交", ShadowToast.getTextOfLatestToast());

        DrawView pad = (DrawView) viewOf(root(sign), DrawView.class);
        // One stroke: a press, two moves and a lift, 20 ms apart, starting at the current uptime.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 90, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 200, 140, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 200, 140, 0));
        tap(sign, "确定");
        // The activity finishes once the upload succeeds; its result is then handed back to the
        // page host.
        waitUntil("the upload", sign::isFinishing);
        returnResult(web, sign);
        List<java.util.Map<String, String>> signs = server.data.t("signs").rows;
        assertEquals(1, signs.size());
        // The opinion field then holds a reference to the stored signature: with a signs row of id
        // 7, it reads $sign:7.
        assertEquals("$sign:" + signs.get(0).get("id"), opinion(web).getText().toString());

        tapImage(web, R.drawable.del);
        // The del icon deletes the signature on the server, which is waited for, and clears the
        // field.
        waitUntil("the signature removed", () -> server.data.t("signs").rows.isEmpty());
        assertEquals("", opinion(web).getText().toString());
    }

    /**
     * Draws one straight stroke from (x0, y0) to (x1, y1): a press, one move and a lift, 20 ms
     * apart.
     */
    private static void stroke(DrawView pad, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void afterAFailedHandSignatureUploadThePadDrawsAndSendsAgain() {
        // The upload page answers 1, which the app reports with the failure toast.
        server.on("fetch/handsignpost.jsp", r -> "1");
        MainWebActivity web = panel(ACTIONS);
        tapImage(web, R.drawable.dic_4);
        HandSignActivity sign = next(web);
        DrawView pad = (DrawView) viewOf(root(sign), DrawView.class);
        stroke(pad, 40, 60, 200, 140);
        tap(sign, "确定");
        waitUntil("the failure", () -> "提交手写签名失败".equals(ShadowToast.getTextOfLatestToast()));

        // the signature stays on screen: it is drawn again, takes more strokes and is sent again
        pad.draw(new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888)));
        stroke(pad, 60, 200, 220, 260);
        tap(sign, "确定");
        // Both uploads failed, each with its own toast, and the signing screen stays open.
        waitUntil("the second failure", () -> ShadowToast.shownToastCount() == 2);
        assertFalse(sign.isFinishing());
    }
}
