/*
 * Handles the three broadcast actions in a notification's life: SHOW posts it, OPEN launches the
 * app and then rebroadcasts DELETE, and DELETE clears the rest of its reason group. Each broadcast
 * carries a StackableNotification inside a nested bundle. onReceive swaps it for the instance held
 * in UserNotificationManager's shared cache, so flag changes are seen by later issue, cancel and
 * reason queries. Action builds these intents and uses its own formatted string as the intent
 * action.
 */
package com.ea.games.dragonage.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = NotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // retrieve notification's data by ID saved in the intent's bundle, or create it anew
        final Bundle bundle = intent.getBundleExtra(StackableNotification.BUNDLE_KEY);
        final StackableNotification notification = bundle.getParcelable(StackableNotification.KEY);

        final SparseArray<StackableNotification> cache = UserNotificationManager.getNotificationCache();
        // The cache lives in memory, so after a process restart it can be empty. The parcelled
        // copy is inserted so that the flags set below land on a cached entry.
        if (cache.get(notification.getId()) == null) {
            warn("onReceive(): notification is absent from cache: " + notification.toString());
            cache.put(notification.getId(), notification);
        }
        final StackableNotification cachedNotification = cache.get(notification.getId(), notification);

        final String actionStr = intent.getAction();
        final Action action = Action.get(actionStr);

        switch(action) {
            case SHOW:
                // The entry is marked shown even when it is not posted, so it still counts for
                // stacking and for received reasons.
                cachedNotification.isShown = true;
                // The notification is posted only when no game activity exists or the activity
                // lacks window focus.
                if (UnityPlayer.currentActivity == null || UnityPlayer.currentActivity.hasWindowFocus() == false) {
                    log("onReceive(): notification shown, reason = " + cachedNotification.getReason());
                    UserNotificationManager.issue(cachedNotification);
                }
                else {
                    log("onReceive(): activity has focus, not showing notification");
                }
                break;

            case OPEN:
                cachedNotification.isOpened = true;
                log("onReceive(): notification opened, reason = " + cachedNotification.getReason());
                context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
                // The DELETE pass cancels the other shown notifications of this reason but keeps
                // this one, since it is now flagged opened.
                context.sendBroadcast(Action.DELETE.newIntent(cachedNotification));
                break;

            case DELETE:
                cachedNotification.isDismissed = true;
                log("onReceive(): notification dismissed, reason = " + cachedNotification.getReason());
                // all dismissed stacked notifications should go as well
                UserNotificationManager.cancelNotification(cachedNotification.getReason(), true);
                break;
        }
    }


    // =============================================
    // Logging utility methods
    // =============================================

    private static void log(final String msg) {
        Log.d(LOG_TAG, msg);
    }

    private static void warn(final String msg) {
        Log.w(LOG_TAG, msg);
    }


    // =============================================
    // Constants
    // =============================================

    public enum Action {
        SHOW,
        OPEN,
        DELETE;

        /**
         * Builds an intent with no payload. cancel() uses it to look up pending intents, which
         * match on action and request code, not on extras.
         */
        public Intent newIntent() {
            return newIntent(null);
        }

        public Intent newIntent(StackableNotification notification) {
            // The action string comes from toString(); for example, SHOW becomes
            // "com.ea.games.dragonage.notifications.action.SHOW".
            final Intent intent = new Intent(this.toString());
            if (notification != null) {
                final Bundle bundle = new Bundle();
                bundle.putParcelable(StackableNotification.KEY, notification);
                intent.putExtra(StackableNotification.BUNDLE_KEY, bundle);
            }
            return intent;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH,
                    "%s.%s.%S",
                    getClass().getPackage().getName(),
                    getClass().getSimpleName().toLowerCase(Locale.ENGLISH),
                    this.name());
        }

        /**
         * Matches case-insensitively against the full formatted action string, not the bare name,
         * so "SHOW" alone finds nothing.
         */
        public static Action get(String name) {
            for (Action action : Action.values()) {
                if (action.toString().equalsIgnoreCase(name)) {
                    return action;
                }
            }
            return null;
        }
    }
}
