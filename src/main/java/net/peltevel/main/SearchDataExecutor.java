/*
 * Forwards the text after the first colon to LoginAction's attend type, ignoring null or
 * colon-free input.
 */
package net.peltevel.main;

public class SearchDataExecutor {

  // 取冒号之后的部分作为考勤状态
  public static void arrive(String value) {
    if (value == null) return;
    int p = value.indexOf(":");
    if (p == -1) return;
    LoginAction.getInstance().setAttendType(value.substring(p + 1));
  }

}
