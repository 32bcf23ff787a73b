/*
 * Clears this app's own status-bar notifications that match a workflow or chat title, and briefly
 * lights the screen for new messages. getActiveNotifications supplies the notifications that are
 * currently shown, getExtra reads their title and text as non-null strings, and cancel removes
 * each match by its tag and id. The matching methods do nothing on API levels below 23, where the
 * list comes back empty.
 */
package net.peltevel;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

/**
 * 清除已发出的系统通知(通知由NotificationUtils发出)，新消息时点亮屏幕。
 */
public class NotifyManage {

    /**
     * 清除该流程的通知：通知标题等于title或通知内容包含title。
     */
    public static void removeProcessNotice(Activity activity, String title) {
        // An empty title must stop here: nText.contains("") is true for every notification, so
        // without this check every shown notice would be cancelled.
        if (title == null || "".equals(title)) return;
        for (StatusBarNotification sbn : getActiveNotifications(activity)) {
            Bundle extras = sbn.getNotification().extras;
            String nTitle = getExtra(extras, Notification.EXTRA_TITLE);
            String nText = getExtra(extras, Notification.EXTRA_TEXT);
            // A title of "Leave request" matches a notice whose title is exactly that, or whose
            // text is "Leave request awaiting approval".
            if (title.equals(nTitle) || nText.contains(title)) {
                cancel(activity, sbn);
            }
        }
    }

    /**
     * 清除标题为title的通知(聊天通知的标题为对方的名字)。
     */
    public static void removeNoticeByTitle(Activity activity, String title) {
        if (title == null || "".equals(title)) return;
        for (StatusBarNotification sbn : getActiveNotifications(activity)) {
            // Only exact title equality counts here, so a chat notice from another person whose
            // text mentions this name is kept.
            if (title.equals(getExtra(sbn.getNotification().extras, Notification.EXTRA_TITLE))) {
                cancel(activity, sbn);
            }
        }
    }

    /**
     * 点亮屏幕：申请一个点亮屏幕的唤醒锁，seconds秒后自动释放。
     */
    public static void wakeUpAndUnlock(Context context, int seconds) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "peltevel:bright");
        // Timed acquire releases the lock by itself; the long multiply keeps large values from int
        // overflow, so 5 seconds becomes 5000 ms.
        wakeLock.acquire(seconds * 1000L);
    }

    /**
     * 当前显示的通知，API 23以下无法读取，返回空数组。
     */
    private static StatusBarNotification[] getActiveNotifications(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new StatusBarNotification[0];
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The platform returns only notifications posted by this app, so cancel never touches
        // other apps' notices.
        return manager.getActiveNotifications();
    }

    private static void cancel(Context context, StatusBarNotification sbn) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling needs both tag and id, because the same id under different tags identifies
        // different notifications.
        manager.cancel(sbn.getTag(), sbn.getId());
    }

    private static String getExtra(Bundle extras, String key) {
        if (extras == null) return "";
        CharSequence value = extras.getCharSequence(key);
        // Both a missing Bundle and a missing key become "", so callers can call equals and
        // contains without null checks.
        return value == null ? "" : value.toString();
    }
}
