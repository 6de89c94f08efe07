/*
 * Handles Firebase Cloud Messaging events. A new token resubscribes the app to the "watchface"
 * topic. Every incoming message is logged as an analytics event. If its data payload carries a
 * non-empty theme namespace, name and notification id, it becomes a local notification through
 * NotificationHelper. A message missing any of these fields is dropped after logging.
 */
package fr.beldelin.wear.watch.frameworkmobile.service;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fr.beldelin.wear.watch.framework.utils.Firebase;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.utils.NotificationHelper;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingServ";
    /**
     * WatchFaceDataService also subscribes to this topic, at most once a day, when battery
     * messages arrive.
     */
    public static final String TOPIC_SUBSCRIPTION_NAME = "watchface";

    @Override
    public void onNewToken(String token) {
        Logger.d(TAG, "Refreshed token");

        // Now subscribe to topic
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_SUBSCRIPTION_NAME);

        sendRegistrationToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.d(TAG, "onMessageReceived: From: " + remoteMessage.getFrom());

        // This event is logged for every message before any validation, including messages that
        // are later dropped.
        Firebase.getInstance().logEvent("notif", "reception");

        Map<String, String> data = remoteMessage.getData();

        // The fields are checked in the order namespace, name, notification id. The first null or
        // empty one returns at once, so no notification is shown and the notification-payload log
        // below is also skipped.
        if (data.size() > 0) {
            Logger.d(TAG, "onMessageReceived: Message data payload: " + data);

            String namespace = data.get("thema_namespace");

            if (namespace == null || namespace.length() == 0) {
                Logger.d(TAG, "onMessageReceived: thema_namespace invalid...");
                return;
            }

            Logger.d(TAG, "onMessageReceived: thema_namespace= " + namespace);

            String name = data.get("thema_name");
            if (name == null || name.length() == 0) {
                Logger.d(TAG, "onMessageReceived: thema_name invalid...");
                return;
            }

            Logger.d(TAG, "onMessageReceived: thema_name= " + name);

            String notifId = data.get("thema_notif_id");
            if (notifId == null || notifId.length() == 0) {
                Logger.d(TAG, "onMessageReceived: thema_notif_id invalid...");
                return;
            }

            Logger.d(TAG, "onMessageReceived: thema_notif_id= " + notifId);

            // The image and isbis fields are optional. imageUri may be null, and isBis is true
            // only for the exact string "1", so "true" or "01" give false.
            String imageUri = data.get("image");
            Logger.d(TAG, "onMessageReceived: imageUri= " + imageUri);

            boolean isBis = "1".equals(data.get("thema_notif_isbis"));
            Logger.d(TAG, "onMessageReceived: thema_notif_isbis= " + isBis);

            NotificationHelper notificationHelper = new NotificationHelper();
            notificationHelper.notify(this, notifId, name, namespace, isBis, imageUri);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Logger.d(TAG, "onMessageReceived: Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    // The token is not sent anywhere.
    private void sendRegistrationToServer(String token) {
    }
}
