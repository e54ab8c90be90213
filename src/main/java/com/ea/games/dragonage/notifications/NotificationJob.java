package com.ea.games.dragonage.notifications;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The job that UserNotificationManager.scheduleNotification schedules. When it runs, it hands the
 * notification in its extras to NotificationReceiver as the SHOW broadcast.
 */
@SuppressLint("NewApi")
public class NotificationJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        final StackableNotification notification = new StackableNotification(params.getExtras());
        sendBroadcast(NotificationReceiver.Action.SHOW.newIntent(notification));
        // false: the work is done, so the job finishes here and is not rescheduled
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
