package net.peltevel.main;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import net.peltevel.MyApplication;

/**
 * Job that asks AndroidWebSocket to check its connection, every two minutes.
 */
public class MessageJobService extends JobService {

    public static void startJobService(Context ctx) {
        try {
            JobScheduler js = (JobScheduler) MyApplication.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Job id 1 is fixed, so each call replaces the previously scheduled job rather than
            // adding another. The job runs once, 120000 ms (two minutes) on, on any network; each
            // run schedules the next, as the platform stretches a periodic job to 15 minutes.
            JobInfo ji = new JobInfo.Builder(1, new ComponentName(ctx, MessageJobService.class))
                    .setMinimumLatency(120000)
                    .setRequiresCharging(false)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setRequiresDeviceIdle(false)
                    .build();
            js.schedule(ji);
        } catch (Exception e) {
            Log.e("test1", "调用任务失败，" + e.getMessage() + "。。。");
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        AndroidWebSocket.notifyValidConnect();
        startJobService(this);
        // False: the work is finished on return, so jobFinished is never needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False: an interrupted run is not rescheduled beyond the next check.
        return false;
    }
}
