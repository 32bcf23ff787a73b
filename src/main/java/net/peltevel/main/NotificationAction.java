/*
 * Holds at most one pending notification click, a chat user or a workflow item, in static state
 * and replays it later from an activity. noticeClicked filters by type, loads the auto-jump
 * setting from the "peltevel" preferences on first use, and queues the click only when auto-jump
 * is on and, once authenticated, the background activity allows it. execute consumes the queued
 * action once: chat switches the main page to tab 1 with the user preset, and workflow opens a web
 * page for processing or tracing. A newer accepted click overwrites an unconsumed older one.
 */
package net.peltevel.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import net.peltevel.MyApplication;
import net.peltevel.R;
import net.peltevel.chat.ChatList;
import net.peltevel.chat.ChatMessageList;
import net.peltevel.tmp.TempSaveObject;

public class NotificationAction {
  public static final String CHAT_USER_PARAM = "chyImUid";
  public static final String WF_PARAM = "wfParam";

  /**
   * Set by noticeClicked and cleared by execute or clearAction; pendingAction is only read while
   * this is true.
   */
  private static boolean hasAction;

  // -1:未初始标志，0：不自动跳转，1：自动跳转，根据设置值+当前Activity决定是否跳转
  private static int isAutoJump = -1;

  /**
   * Slot 0 is the type and slot 1 the data; they are overwritten on each accepted click and never
   * cleared.
   */
  private static String[] pendingAction = new String[]{null, null};

  /**
   * After this call isAutoJump is no longer -1, so the stored preference is never read.
   */
  public static void setEnableAutoJump(boolean enable) {
    isAutoJump = enable ? 1 : 0;
  }

  public static boolean isHasAction() {
    return hasAction;
  }

  public static void clearAction() {
    hasAction = false;
  }

  private static void readParams() {
    SharedPreferences sharedPreferences = MyApplication.getContext().getSharedPreferences("peltevel", Activity.MODE_PRIVATE);
    String param = sharedPreferences.getString("_AUTO_JUMP", "");
    // A missing key yields "", so anything other than "1" turns auto-jump off.
    isAutoJump = "1".equals(param) ? 1 : 0;
  }

  public static void noticeClicked(String type, String data) {
    final boolean isChatType = CHAT_USER_PARAM.equals(type);
    final boolean isWfType = WF_PARAM.equals(type);
    if (!isChatType && !isWfType) return;

    if (isAutoJump == -1) readParams();
    if (isAutoJump != 1) return;

    String activityName = MyApplication.getBgActivityName();
    boolean isAtMain = MainPageActivity.class.getName().equals(activityName);
    boolean isProc = isWfType && "net.peltevel.activity.ProcessActivity".equals(activityName);

    // Before authentication the click is queued from any activity; after it, only on the main
    // page, or on the process page for workflow clicks.
    if (MainPageActivity.isAuth && !isAtMain && !isProc) return;
    pendingAction[0] = type;
    pendingAction[1] = data;
    hasAction = true;
  }

  /**
   * 执行和跳转事务
   */
  public static String execute(Activity activity) {
    if (!hasAction) return null;

    // The flag is cleared before the checks below, so every early return still drops the pending
    // action.
    hasAction = false;

    String data = null;
    String type = pendingAction[0];
    data = pendingAction[1];

    if (CHAT_USER_PARAM.equals(type)) {
      // Returns "" rather than null when the activity is not the main page.
      if (!(activity instanceof MainPageActivity)) return "";

      if (ChatList.isOpen()) return null;

      ChatMessageList.setAutoChatUser(data);
      MainPageActivity.setTabView(1);
    }

    else if (WF_PARAM.equals(type)) {
      // A comma selects the processing page with data as its para, for example "12,34"; a value
      // without one, such as "1234", is used as an instance id for the trace page.
      if (data.indexOf(",") != -1) {
        toProcPage(activity, data);
      } else {
        toProcTracePage(activity, data);
      }
    }

    return data;
  }

  private static void toProcPage(Activity activity, String data) {
    WebParameter webParameter = new WebParameter();
    webParameter.setTitle("审批处理");
    webParameter.setWfProcess(true);
    webParameter.setUrl("/fetch/wftodo.jsp?para=" + data);
    webParameter.setTagData(data);
    webParameter.setRemainWebHead(false);
    webParameter.setNativeAlert(true);
    webParameter.setRightViewClass("net.peltevel.proc.SendAndTraceButton");
    Intent intent = new Intent();
    intent.setClass(activity, MainWebActivity.class);
    // The page settings travel through this static holder because the intent carries no extras;
    // request code 5002 tells this page's result apart from the trace page's 5003.
    TempSaveObject.webParameter = webParameter;
    activity.startActivityForResult(intent, 5002);
    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
  }

  public static void toProcTracePage(Activity activity, String data) {
    WebParameter webParameter = new WebParameter();
    webParameter.setTitle("流程跟踪");
    webParameter.setUrl("/fetch/wfview.jsp?insId=" + data);
    webParameter.setTagData(data);
    webParameter.setRemainWebHead(false);
    webParameter.setNativeAlert(true);
    webParameter.setRightViewClass("net.peltevel.proc.ProcTraceButton");
    Intent intent = new Intent();
    intent.setClass(activity, MainWebActivity.class);
    TempSaveObject.webParameter = webParameter;
    activity.startActivityForResult(intent, 5003);
    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
  }

}
