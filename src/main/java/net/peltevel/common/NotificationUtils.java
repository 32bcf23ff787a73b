/*
 * Posts status-bar notifications and schedules delayed local ones for the app. Both immediate
 * senders first build a PendingIntent to an activity. On Android O and later they then create the
 * channels and use a channel-bound Notification.Builder; below O they use a
 * NotificationCompat.Builder without a channel. Both post through a NotificationManager that is
 * fetched once and cached in manager. addLocalNotication is static and instead hands title and
 * content to NotificationReceiver through an AlarmManager broadcast after a delay in seconds.
 * Instances wrap a Context, so getSystemService and getApplicationContext resolve through it.
 */
package net.peltevel.common;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

import net.peltevel.MyApplication;
import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.activity.StartActivity;
import net.peltevel.broad.NotificationReceiver;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.NotificationAction;

public class NotificationUtils extends ContextWrapper {
    /**
     * Channel id used by every builder from getChannelNotification; name is its user-visible
     * label.
     */
    public static final String id = "channel_1";
    public static final String name = "OA系统消息";
    /**
     * Second channel, created only on devices whose manufacturer string matches the check in
     * createNotificationChannel; no builder here posts to it.
     */
    public static final String im_id = "channel_2";
    public static final String im_name = "通讯消息";
    private NotificationManager manager;

    public NotificationUtils(Context context) {
        super(context);
    }

    /**
     * Needs API 26 for NotificationChannel, and both senders call it only inside their O-and-later
     * branch. Creating a channel whose id already exists does not duplicate it, so calling this
     * before every post is allowed.
     */
    public void createNotificationChannel() {
        NotificationChannel channel=new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        getManager().createNotificationChannel(channel);
        // oppo 机型额外创建通讯消息通道
        if( Parameter.getManufacturer().equalsIgnoreCase("oppo")){
            NotificationChannel channe2=new NotificationChannel(im_id, im_name, NotificationManager.IMPORTANCE_HIGH);
            getManager().createNotificationChannel(channe2);
        }
    }
    /**
     * Lazily fetches the system NotificationManager and caches it in manager for all later calls.
     */
    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            }
        return manager;
        }

    /**
     * Requires API 26 because of the channel-id constructor; auto-cancel removes the notification
     * when it is tapped.
     */
    public Notification.Builder getChannelNotification(String title, String content) {
        return new Notification.Builder(getApplicationContext(), id)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.oa)
                .setAutoCancel(true);
    }

        /**
         * Pre-O path: the builder carries no channel id, which older platforms do not need.
         */
        public NotificationCompat.Builder getNotification_25(String title,String content) {
            return new NotificationCompat.Builder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.drawable.oa)
                    .setAutoCancel(true);
    }
    /**
     * Opens MainPageActivity through a launcher-style main intent. The notification id is random
     * in 0..999, so a post that draws an id already on screen replaces that notification.
     */
    public void sendNotification0(String title, String content) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);

        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        mainIntent.setClass(MyApplication.getContext(), MainPageActivity.class);

        // NEW_TASK is required when an activity is started from a non-activity context such as the
        // application context.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // From Android 12 (S) a PendingIntent must state its mutability, hence FLAG_IMMUTABLE
        // there and no flag below.
        PendingIntent mainPendingIntent =PendingIntent.getActivity(MyApplication.getContext(), 0, mainIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();

            Notification.Builder notification = getChannelNotification(title,content);
            notification.setContentIntent(mainPendingIntent);
            Notification channelNotification = notification.build();

            getManager().notify((int)(Math.random()*1000), channelNotification);
        } else {
            NotificationCompat.Builder notification = getNotification_25(title,content);
            notification.setContentIntent(mainPendingIntent);
            Notification notification25 = notification.build();

            getManager().notify((int)(Math.random()*1000), notification25);

        }
        }
    private static final int requestCode = 1;
    /**
     * Posts a notification with the default sound that opens StartActivity, and returns its id so
     * callers can cancel or replace it. On O and later the id is random in 0..99999. Below O the
     * method returns -1, and the id actually posted (0..999) is not returned.
     */
    public int sendNotification(String title, String content, String msgId){
        Intent mainIntent =new Intent();
        mainIntent.setClass(MyApplication.getContext(), StartActivity.class);
        int nid =-1;

        int r=-1;
        // A msgId of the form type:id is split at the first colon and passed to
        // NotificationAction.noticeClicked as the notification is posted. For example, "news:7:2"
        // gives type "news" and id "7:2". A null or colon-free msgId skips this step.
        if( msgId!=null){
            r = msgId.indexOf(":");
            if(r!=-1){
                String msgType = msgId.substring(0,r);
                String extId= msgId.substring(r+1);
                NotificationAction.noticeClicked(msgType,extId);
            }
        }
        // Seconds since the epoch serve as the request code, so sends in different seconds get
        // distinct PendingIntents. Within one second, FLAG_UPDATE_CURRENT updates the shared one.
        int rCode = (int) (System.currentTimeMillis()/1000);
        int mutable = 0;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ){
            mutable = PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent mainPendingIntent =PendingIntent.getActivity(MyApplication.getContext(), rCode,mainIntent,PendingIntent.FLAG_UPDATE_CURRENT|mutable);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();

            Notification.Builder notification = getChannelNotification(title,content);
            notification.setContentIntent(mainPendingIntent);
            Notification channelNotification = notification.build();
            // Assigning defaults after build adds the default sound to the built Notification
            // itself.
            channelNotification.defaults=Notification.DEFAULT_SOUND;
            nid = (int)(Math.random()*100000);

            getManager().notify(nid, channelNotification);
        } else {
            NotificationCompat.Builder notification = getNotification_25(title,content);
            notification.setContentIntent(mainPendingIntent);
            Notification notification25 = notification.build();
            notification25.defaults=Notification.DEFAULT_SOUND;
            getManager().notify((int)(Math.random()*1000), notification25);
        }

        return nid;
    }

    /**
     * Schedules a notification delay seconds from now. The RTC_WAKEUP alarm wakes the device and
     * broadcasts an intent with title and content extras to NotificationReceiver, which builds the
     * notification. Every call uses request code 0. AlarmManager fires a past trigger time at
     * once, and set is inexact on newer platforms, so delivery may come later than asked.
     */
    public static void addLocalNotication(String title, String content,int delay) {
        Log.e("test1","本地定时通知发送。。。");
        Calendar calendar= Calendar.getInstance();
        calendar.add(Calendar.SECOND,delay);

        Context context=MyApplication.getContext();
        Intent alamIntent=new Intent("net.peltevel.LocalAlert");
        alamIntent.putExtra("title",title);
        alamIntent.putExtra("content",content);
        alamIntent.setClass(context, NotificationReceiver.class);

        PendingIntent alerrtIntent=PendingIntent.getBroadcast(context, 0, alamIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
        AlarmManager alarmManager= (AlarmManager) context.getSystemService(ALARM_SERVICE);
        long milliSeconds=calendar.getTimeInMillis();
        alarmManager.set(AlarmManager.RTC_WAKEUP, milliSeconds, alerrtIntent);
    }
    }
