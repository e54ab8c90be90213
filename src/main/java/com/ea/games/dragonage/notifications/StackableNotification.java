/*
 * Holds one scheduled notification's data (ID, fire time, reason, icon, texts for single and
 * stacked display, badge count) plus three lifecycle flags. It travels in two encodings: a Parcel
 * inside broadcast intents and a PersistableBundle inside job extras. Each encoding has a
 * constructor that reads the same fields its matching writer emits. compareTo orders notifications
 * by fire time, so stacked lists appear oldest first. Setters return this for chaining.
 */
package com.ea.games.dragonage.notifications;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PersistableBundle;

import java.util.Locale;

// data structure for a "stackable" notification
@SuppressLint("NewApi")
public class StackableNotification implements Comparable<StackableNotification>, Parcelable {

    // flags are stored as ints in bundles and as bytes in parcels
    public boolean isShown;
    /**
     * Set when the user taps the notification; cancelNotification never cancels opened entries.
     */
    public boolean isOpened;
    /**
     * Set on dismissal; issue() leaves dismissed entries out of a stack.
     */
    public boolean isDismissed;
    /**
     * Keys for the three flags in a PersistableBundle, which holds each flag as a 1 or 0 int.
     */
    public static final String FIELD_SHOWN = "shown";
    public static final String FIELD_OPENED = "opened";
    public static final String FIELD_DISMISSED = "dismissed";

    /**
     * Extra key for the parcelled notification. It sits inside a Bundle that is itself stored in
     * the intent under BUNDLE_KEY.
     */
    public static final String KEY = StackableNotification.class.getSimpleName();
    public static final String BUNDLE_KEY = KEY + "_BUNDLE";

    public static final String FIELD_ID =            "id";
    public static final String FIELD_FIRE_TIME =     "fire_time";
    public static final String FIELD_REASON =        "reason";
    public static final String FIELD_ICON_ID =       "icon_id";
    public static final String FIELD_TITLE =         "title";
    public static final String FIELD_MESSAGE =       "message";
    public static final String FIELD_STACKED_TITLE = "stacked_title";
    public static final String FIELD_STACKED_MESSAGE = "stacked_message";
    public static final String FIELD_BADGE_NUMBER =  "badge_number";

    /**
     * Every posted notification uses this fixed ID with its reason as the tag, so at most one
     * system notification exists per reason. compareTo also sorts this ID ahead of others when
     * fire times are equal.
     */
    public static final int DEFAULT_ID = 0;
    /**
     * -1 marks an unset value here, as it does for fire time, icon ID and badge number.
     */
    private int mId = -1;
    private long mFireTime = -1;  // time of intended firing, in milliseconds since Unix epoch
    private String mReason = null;  // reason, also used as notification tag
    private int mIconId = -1;
    private String mTitle = null;
    private String mMessage = null;
    private String mStackedTitle = null;  // title of a stacked (grouped) notifications
    private String mStackedMessage = null;  // message of a stacked (grouped) notification
    private int mBadgeNumber = -1;

    // Instantiates a notification with only its ID and fire time set.
    public StackableNotification(int id, long fireTime) {
        mId = id;
        mFireTime = fireTime;
    };

    // standard constructor for 'Parcelable' objects
    public StackableNotification(Parcel in) {
        // The read order must match writeToParcel exactly: three flag bytes, then ID, fire time,
        // reason, icon, title, message, stacked title, stacked message and badge. Any mismatch
        // misreads every later field.
        isShown = in.readByte() == 1;
        isOpened = in.readByte() == 1;
        isDismissed = in.readByte() == 1;

        mId = in.readInt();
        mFireTime = in.readLong();
        mReason = in.readString();
        mIconId = in.readInt();
        mTitle = in.readString();
        mMessage = in.readString();

        mStackedTitle = in.readString();
        mStackedMessage = in.readString();
        mBadgeNumber = in.readInt();
    }

    // standard constructor for 'PersistableBundle' objects
    public StackableNotification(PersistableBundle in) {
        // A missing key reads as 0 from a PersistableBundle, so absent flags come back false and
        // absent ints come back as 0 rather than -1.
        isShown = in.getInt(FIELD_SHOWN) == 1;
        isOpened = in.getInt(FIELD_OPENED) == 1;
        isDismissed = in.getInt(FIELD_DISMISSED) == 1;

        mId = in.getInt(FIELD_ID);
        mFireTime = in.getLong(FIELD_FIRE_TIME);
        mReason = in.getString(FIELD_REASON);
        mIconId = in.getInt(FIELD_ICON_ID);
        mTitle = in.getString(FIELD_TITLE);
        mMessage = in.getString(FIELD_MESSAGE);

        mStackedTitle = in.getString(FIELD_STACKED_TITLE);
        mStackedMessage = in.getString(FIELD_STACKED_MESSAGE);
        mBadgeNumber = in.getInt(FIELD_BADGE_NUMBER);
    }

    // =============================================
    // Getter / setter methods
    // =============================================

    public int getId() {
        return mId;
    }

    public long getFireTime() {
        return mFireTime;
    }

    public String getReason() {
        return mReason;
    }

    /**
     * Setters return this so that scheduleNotification can chain them after the constructor.
     */
    public StackableNotification setReason(String reason) {
        mReason = reason;
        return this;
    }

    public int getIconId() {
        return mIconId;
    }

    public StackableNotification setIconId(int iconId) {
        mIconId = iconId;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    public StackableNotification setTitle(String title) {
        mTitle = title;
        return this;
    }

    public String getMessage() {
        return mMessage;
    }

    public StackableNotification setMessage(String message) {
        mMessage = message;
        return this;
    }

    public String getStackedTitle() {
        return mStackedTitle;
    }

    public StackableNotification setStackedTitle(String stackedTitle) {
        mStackedTitle = stackedTitle;
        return this;
    }

    public String getStackedMessage() {
        return mStackedMessage;
    }

    public StackableNotification setStackedMessage(String stackedMessage) {
        mStackedMessage = stackedMessage;
        return this;
    }

    public int getBadgeNumber() {
        return mBadgeNumber;
    }

    public StackableNotification setBadgeNumber(int badgeNumber) {
        mBadgeNumber = badgeNumber;
        return this;
    }


    // Store data in a bundle object
    public void writeToBundle(final PersistableBundle outBundle) {
        // Flags are written as 1 or 0 ints, which the PersistableBundle constructor decodes with
        // == 1.
        outBundle.putInt(FIELD_SHOWN, isShown ? 1 : 0);
        outBundle.putInt(FIELD_OPENED, isOpened ? 1 : 0);
        outBundle.putInt(FIELD_DISMISSED, isDismissed ? 1 : 0);

        outBundle.putInt(FIELD_ID, mId);
        outBundle.putLong(FIELD_FIRE_TIME, mFireTime);
        outBundle.putString(FIELD_REASON, mReason);
        outBundle.putInt(FIELD_ICON_ID, mIconId);
        outBundle.putString(FIELD_TITLE, mTitle);
        outBundle.putString(FIELD_MESSAGE, mMessage);

        outBundle.putString(FIELD_STACKED_TITLE, mStackedTitle);
        outBundle.putString(FIELD_STACKED_MESSAGE, mStackedMessage);
        outBundle.putInt(FIELD_BADGE_NUMBER, mBadgeNumber);
    }

    // =============================================
    // Interface methods
    // =============================================

    @Override
    public String toString() {
        // Leaves out the icon, the stacked texts and the opened and dismissed flags; the receiver
        // uses this string in log lines.
        return String.format(Locale.ENGLISH, "ID = %d, fireTime = %d, reason = %s, " +
                "title = %s, message = %s, badge = %d, isShown = %b", mId, mFireTime, mReason,
                mTitle, mMessage, mBadgeNumber, isShown);
    }


    // Orders by fire time first; on equal fire times, a notification with DEFAULT_ID
    // comes first, otherwise the lesser ID comes first.
    public int compareTo(StackableNotification comparedNotification) {
        // Example: with equal fire times, IDs 0 and 4 give -1 for the ID-0 side. IDs 2 and 5 give
        // -1, IDs 5 and 2 give 1, and only an identical fire time and ID give 0.
        int ret;
        if (mFireTime < comparedNotification.mFireTime) {
            ret = -1;
        }
        else if (mFireTime == comparedNotification.mFireTime) {
            ret = 0;
        }
        else {
            ret = 1;
        }
        if (ret == 0) {
            if (mId == DEFAULT_ID) {
                ret = comparedNotification.mId == DEFAULT_ID ? 0 : -1;
            }
            else {
                ret = comparedNotification.mId == DEFAULT_ID ? 1 : 0;
            }
            if (ret == 0) {
                ret = mId >= comparedNotification.mId ? (mId == comparedNotification.mId ? 0 : 1) : -1;
            }
        }
        return ret;
    }


    // =============================================
    // Methods, inherited from 'Parcelable' interface
    // =============================================

    @Override
    public int describeContents() {
        // Nothing special such as a file descriptor is written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as single bytes and read back with == 1.
        dest.writeByte((byte) (isShown ? 1 : 0));
        dest.writeByte((byte) (isOpened ? 1 : 0));
        dest.writeByte((byte) (isDismissed ? 1 : 0));

        dest.writeInt(mId);
        dest.writeLong(mFireTime);
        dest.writeString(mReason);
        dest.writeInt(mIconId);
        dest.writeString(mTitle);
        dest.writeString(mMessage);

        dest.writeString(mStackedTitle);
        dest.writeString(mStackedMessage);
        dest.writeInt(mBadgeNumber);
    }

    // needed as a part of 'Parcelable' interface
    public static final Parcelable.Creator<StackableNotification> CREATOR = new Parcelable.Creator<StackableNotification>() {
        // Rebuilds the object through the Parcel constructor; Android uses this CREATOR field when
        // NotificationReceiver reads the parcelled extra.
        public StackableNotification createFromParcel(Parcel in) {
            return new StackableNotification(in);
        }

        public StackableNotification[] newArray(int size) {
            return new StackableNotification[size];
        }
    };
}
