/*
 * Builds the ongoing notification that keeps the app in the foreground, the notification channel
 * it is posted to, and the fixed id it is shown under. On Android O and later, callers should run
 * createNotificationChannel before posting the result of getNotification, because the builder
 * targets that same channel id. getNotificationId supplies the id to post it with.
 */
package fr.beldelin.wear.watch.frameworkmobile.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.R;

/**
 * Creator of the background notification to foreground the app, be sure to be kept alive.
 */
public class NotificationCreator {

    /**
     * The builder and the channel creation share this id. Changing it makes the next
     * createNotificationChannel call create a new channel instead of altering the existing one.
     */
    private static final String CHANNEL_ID = "my_channel_01";
    /**
     * Because the id is fixed, each post with it replaces the previous notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 12345678;

    private static Notification notification;

    /**
     * Gets the notification to foreground the app, be sure to be kept alive.
     *
     * @param context Contextual.
     * @return The notification.
     */
    public static Notification getNotification(Context context) {
        // Tapping the notification opens whatever activity class the application instance reports
        // as its config class.
        final Intent intent = new Intent(context, AbstractMobileApplication.getInstance().getConfigClass());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across calls and
        // refreshes its extras. FLAG_IMMUTABLE stops the receiver from changing it.
        final PendingIntent pendingIntent = TaskStackBuilder.create(context)
                .addNextIntent(intent)
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing means the user cannot swipe it away. The text is repeated in the big text style
        // so it still shows in full when expanded. The timestamp is taken on each call.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.bg_notif))
                .setContentText(context.getString(R.string.bg_notif_text))
                .setSmallIcon(R.drawable.ic_watch_face)
                .setOngoing(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.bg_notif_text)))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setTicker(context.getString(R.string.bg_notif_text))
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis());

        // Secret visibility hides the notification entirely on a secure lock screen.
        builder.setVisibility(Notification.VISIBILITY_SECRET);

        return builder.build();
    }

    /**
     * Creates the Notification Channel if not exists.
     *
     * @param context Contextual.
     */
    public static void createNotificationChannel(Context context) {
        // Channels exist only from Android O. On older versions nothing is created and the
        // builder's channel id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created once. An existing channel is left untouched, so settings the
            // user changed on it survive.
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                // Low importance shows the notification without making a sound or popping up.
                final NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.bg_notif_channel_title), NotificationManager.IMPORTANCE_LOW);

                notificationChannel.setDescription(context.getString(R.string.bg_notif_channel_text));
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                notificationChannel.setShowBadge(false);
                // Passing null for the sound removes any sound from the channel.
                notificationChannel.setSound(null, null);

                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Gets the identifier of the notification to foreground the app, be sure to be kept alive.
     *
     * @return Identifier of the notification.
     */
    public static int getNotificationId() {
        return NOTIFICATION_ID;
    }

}
