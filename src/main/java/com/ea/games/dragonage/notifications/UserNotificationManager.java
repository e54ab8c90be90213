/*
 * Schedules, posts and cancels the game's local notifications, all through static state that the
 * static initializer sets up once. scheduleNotification builds a StackableNotification with a
 * fresh ID, stores it in the shared cache and hands it to JobScheduler (API 21 and above) or to
 * AlarmManager. On SHOW, NotificationReceiver calls issue(), which stacks every shown, undismissed
 * notification of the same reason into one system notification tagged with that reason. cancel()
 * clears the posted notification, the pending job or alarm, and the cache entry.
 */
package com.ea.games.dragonage.notifications;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.ea.games.dragonage.DragonAgeApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class UserNotificationManager {

    /**
     * Gives each job a two-minute window after its delay.
     */
    private static final int ONE_MINUTE = 1000 * 60;  // in milliseconds

    private static final String DEFAULT_ICON_ID = "pn_icon";
    private static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "hoda_default_channel";
    private static final String LOG_TAG = UserNotificationManager.class.getSimpleName();

    /**
     * Package context from the application class, read once in the static initializer and used by
     * every later call.
     */
    private static Context sContext = null;

    private static AlarmManager sAlarmManager = null;
    private static NotificationManager sNotificationManager = null;
    private static JobScheduler sJobScheduler = null;

    /**
     * Resource ID of the drawable named by DEFAULT_ICON_ID, stamped on each new notification as
     * its small icon.
     */
    private static int sIconId = -1;

    // IDs for JobScheduler/AlarmManager scheduling
    private static int sNotificationId = 0;

    // sparse array, keyed by 'StackableNotification.mId'
    private static SparseArray<StackableNotification> sNotificationCache = new SparseArray<>();


    static {
        // Runs on first use of the class, so the application's package context must already be
        // available then.
        sContext = DragonAgeApplication.getPackageContext();
        sAlarmManager = (AlarmManager)sContext.getSystemService(Context.ALARM_SERVICE);
        sNotificationManager = (NotificationManager)sContext.getSystemService(Context.NOTIFICATION_SERVICE);
        sIconId = sContext.getResources().getIdentifier(DEFAULT_ICON_ID, "drawable", sContext.getPackageName());

        // create default notification channel, which will be used later on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when it is missing, so later processes reuse the
            // existing one.
            final NotificationChannel defaultChannel = sNotificationManager.getNotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID);
            if (defaultChannel == null) {
                final int stringId = sContext.getResources().getIdentifier("notification_group_name", "string", sContext.getPackageName());
                // The channel name comes from the string resource "notification_group_name",
                // looked up by name.
                final CharSequence group = sContext.getString(stringId);
                final NotificationChannel channel = new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID, group, NotificationManager.IMPORTANCE_DEFAULT);
                sNotificationManager.createNotificationChannel(channel);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A non-null JobScheduler is the test the rest of the class uses to choose jobs over
            // alarms.
            sJobScheduler = (JobScheduler)sContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
        else {
            sJobScheduler = null;
        }
    }

    public static SparseArray<StackableNotification> getNotificationCache() {
        // Returns the live array itself; NotificationReceiver inserts into it and changes the
        // flags of its entries.
        return sNotificationCache;
    }

    // =============================================
    // Scheduling and issuing
    // =============================================

    // Creates a scheduled notification.
    // For API level 21 and above, wraps it in a job and schedules via job scheduler;
    // for older API levels, via 'AlarmManager'.
    public static void scheduleNotification(final long delay,
                                            final String reason,
                                            final String title,
                                            final String message,
                                            final String stackedTitle,
                                            final String stackedMessage,
                                            final int badge) {
        // The wall-clock fire time is stored on the notification and orders stacked lists; the
        // scheduling itself works from the delay.
        final long fireTime = System.currentTimeMillis() + delay;

        log(String.format(Locale.ENGLISH,
                "scheduleNotification(): current time = %d, fire time = %d",
                System.currentTimeMillis(), fireTime));

        // Jobs that an earlier process left pending keep their IDs, so the counter moves past them
        // rather than replace one.
        if (sJobScheduler != null) {
            for (JobInfo pendingJob : sJobScheduler.getAllPendingJobs()) {
                sNotificationId = Math.max(sNotificationId, pendingJob.getId() + 1);
            }
        }

        // Post-increment: IDs run 0, 1, 2... from zero or from the last cancelAllNotifications,
        // past any pending job. The same ID serves as job ID, PendingIntent request code and
        // cache key.
        final StackableNotification notification = new StackableNotification(sNotificationId++, fireTime)
                .setReason(reason)
                .setIconId(sIconId)
                .setTitle(title)
                .setMessage(message)
                .setStackedTitle(stackedTitle)
                .setStackedMessage(stackedMessage)
                .setBadgeNumber(badge);

        // trigger time for the alarm-based scheduling, based on time since boot
        final long elapsedFireTime = SystemClock.elapsedRealtime() + delay;

        if (sJobScheduler != null) {
            final PersistableBundle bundle = new PersistableBundle();
            notification.writeToBundle(bundle);
            final ComponentName jobService = new ComponentName(sContext, NotificationJob.class);
            // The job ID equals the notification ID, which lets cancel() remove the job by that
            // ID. Example: a delay of 60000 ms gives a minimum latency of 60000 and a deadline of
            // 180000, so the job runs between one and three minutes out.
            final JobInfo.Builder builder = new JobInfo.Builder(notification.getId(), jobService)
                    .setMinimumLatency(delay)
                    .setOverrideDeadline(delay + 2 * ONE_MINUTE)
                    .setExtras(bundle);
            // A failed schedule is only logged; the notification still goes into the cache below.
            if (sJobScheduler.schedule(builder.build()) == JobScheduler.RESULT_FAILURE) {
                warn("scheduleNotification(): Failed to schedule notification job");
            }
            else {
                log("scheduleNotification(): notification scheduled");
            }
        }
        else {
            // OS below Lollipop
            sAlarmManager.set(AlarmManager.ELAPSED_REALTIME,
                    elapsedFireTime,
                    PendingIntent.getBroadcast(
                            sContext,
                            notification.getId(),
                            NotificationReceiver.Action.SHOW.newIntent(notification),
                            PendingIntent.FLAG_UPDATE_CURRENT));

            log("scheduleNotification(): notification scheduled");
        }
        // The notification is cached in both branches, so issue() and the cancel methods can find
        // it by ID.
        sNotificationCache.put(notification.getId(), notification);
    }

    // creates a notification and issues it immediately
    @SuppressWarnings("deprecation")
    public static void issue(final StackableNotification notification) {
        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // the default notification channel is created in the static initializer
            builder = new Notification.Builder(sContext, DEFAULT_NOTIFICATION_CHANNEL_ID);
        }
        else {
            builder = new Notification.Builder(sContext);
        }

        // Tapping sends OPEN (which launches the game) and dismissing sends DELETE, each under the
        // notification's ID as request code, the way cancel() looks them up.
        final PendingIntent intent = PendingIntent.getBroadcast(sContext, notification.getId(),
                NotificationReceiver.Action.OPEN.newIntent(notification), PendingIntent.FLAG_UPDATE_CURRENT);
        final PendingIntent deleteIntent = PendingIntent.getBroadcast(sContext, notification.getId(),
                NotificationReceiver.Action.DELETE.newIntent(notification), PendingIntent.FLAG_UPDATE_CURRENT);

        // Auto-cancel removes the notification when it is tapped; the content and delete intents
        // carry OPEN and DELETE back to NotificationReceiver.
        builder.setSmallIcon(notification.getIconId())
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(intent)
                .setDeleteIntent(deleteIntent);

        // list of notifications, sorted by time of firing
        List<StackableNotification> stackedNotifications = new ArrayList<>();
        int badgeNumber = 0;

        // collect shown, not dismissed notifications with the same reason
        for (int i = 0; i < sNotificationCache.size(); i++) {
            // The cache includes the notification being issued, because the receiver looks it up
            // there and sets isShown before calling. A lone notification therefore yields a list
            // of one.
            final StackableNotification cachedNotification = sNotificationCache.valueAt(i);
            @SuppressWarnings("ConstantConditions")  // 'notification' cannot be null
            final boolean isReasonEqual = cachedNotification.getReason().equalsIgnoreCase(notification.getReason());
            if (isReasonEqual && cachedNotification.isShown && !cachedNotification.isDismissed) {
                // Badges add up over the group: two shown notifications with badge 1 each give 2,
                // which becomes the count. A total of 0 or 1 sets no count.
                badgeNumber += cachedNotification.getBadgeNumber();
                stackedNotifications.add(cachedNotification);
            }
        }

        if (badgeNumber > 1) {
            builder.setNumber(badgeNumber);
        }

        // order by time of firing
        Collections.sort(stackedNotifications);

        // More than one entry switches to the stacked title and message; a single entry uses the
        // notification's own texts.
        final boolean isStacked = stackedNotifications.size() > 1;
        builder.setContentTitle(isStacked ? notification.getStackedTitle() : notification.getTitle());
        builder.setContentText(isStacked ? notification.getStackedMessage() : notification.getMessage());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (isStacked) {
                // The inbox lines are the titles in fire-time order, as sorted by compareTo.
                final Notification.InboxStyle inboxStyle = new Notification.InboxStyle()
                        .setBigContentTitle(notification.getStackedTitle());
                for (StackableNotification singleNotification : stackedNotifications) {
                    inboxStyle.addLine(singleNotification.getTitle());
                }
                builder.setStyle(inboxStyle);
            }
            else {
                builder.setStyle(new Notification.BigTextStyle()
                        .setBigContentTitle(notification.getTitle())
                        .bigText(notification.getMessage()));
            }
        }
        // The tag is the reason and the ID is always DEFAULT_ID, so this post replaces any earlier
        // one for the same reason.
        sNotificationManager.notify(notification.getReason(), StackableNotification.DEFAULT_ID, builder.build());
    }

    public static void cancelAllNotifications() {
        log("cancelAllNotifications()...");
        while (sNotificationCache.size() > 0) {
            // cancel() removes index 0 from the cache each time, so the loop ends once the cache
            // is empty.
            cancel(sNotificationCache.valueAt(0));
        }
        // Resets the ID counter; scheduleNotification still moves it past any job that is still
        // pending.
        sNotificationId = 0;
        // Also clears posted notifications that the cache does not hold.
        sNotificationManager.cancelAll();
        log("...cancelAllNotifications()");
    }

    /**
     * Reasons are matched ignoring case. With considerShownOnly true, only shown entries qualify.
     * Opened entries are never cancelled here, so an opened notification survives the DELETE that
     * follows OPEN.
     */
    public static void cancelNotification(final String reason, final boolean considerShownOnly) {
        int i = 0;
        while (i < sNotificationCache.size()) {
            final StackableNotification notification = sNotificationCache.valueAt(i);
            if (notification.getReason().equalsIgnoreCase(reason)) {
                if (considerShownOnly == false || notification.isShown) {
                    if (notification.isOpened == false) {
                        cancel(notification);
                        // cancel() removes the current entry, so the next one shifts down to index
                        // i. The decrement offsets the increment below, so that entry is not
                        // skipped.
                        i--;
                    }
                }
            }
            i++;
        }
    }

    // cancels notification, and ensures there will be no caller alarms/tasks set up
    private static void cancel(StackableNotification notification) {
        // Clears the posted group for this reason, which may also stand for other stacked entries.
        sNotificationManager.cancel(notification.getReason(), StackableNotification.DEFAULT_ID);
        // Each action's intent is looked up with FLAG_NO_CREATE, which returns null rather than
        // creating an intent when none exists with this request code and action.
        for (NotificationReceiver.Action action : NotificationReceiver.Action.values()) {
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    sContext,
                    notification.getId(),
                    action.newIntent(),
                    PendingIntent.FLAG_NO_CREATE);

            if (sJobScheduler != null) {  // Lollipop and above
                // Runs once per action with the same ID; cancelling a job that is already gone has
                // no effect.
                sJobScheduler.cancel(notification.getId());
            }
            else if (pendingIntent != null) {  // below Lollipop
                sAlarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }
        // The cache entry is removed last, after the system-side cleanup.
        sNotificationCache.remove(notification.getId());
    }

    public static String[] getReceivedNotificationReasons() {
        List<String> reasons = new ArrayList<>();
        int i = 0;
        while (i < sNotificationCache.size()) {
            final StackableNotification notification = sNotificationCache.valueAt(i);
            // The first opened entry in key order wins: it discards any reasons gathered so far,
            // and the method returns just its reason.
            if (notification.isOpened) {
                reasons.clear();
                reasons.add(notification.getReason());
                break;
            }
            else if (notification.isShown == true && notification.isDismissed == false) {
                if (reasons.contains(notification.getReason()) == false) {
                    reasons.add(notification.getReason());
                }
            }
            i++;
        }
        return reasons.toArray(new String[reasons.size()]);
    }


    // =============================================
    // Logging utility methods
    // =============================================

    private static void log(final String msg) {
        Log.d(LOG_TAG, msg);
    }

    private static void info(final String msg) {
        Log.i(LOG_TAG, msg);
    }

    private static void warn(final String msg) {
        Log.w(LOG_TAG, msg);
    }

    private static void error(final String msg) {
        Log.e(LOG_TAG, msg);
    }

    private static void error(final String msg, final Throwable throwable) {
        Log.e(LOG_TAG, msg, throwable);
    }
}
