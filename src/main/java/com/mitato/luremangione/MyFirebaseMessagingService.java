/*
 * Receives Firebase Cloud Messaging traffic for the app. A data payload with id, user_id, title
 * and message becomes a local notification. Tapping it opens MainActivity with a blog-post URL,
 * which MainActivity forwards to the web view. A refreshed token is stored and sent through
 * MenuApi in the same order MainActivity uses.
 */
package com.mitato.luremangione;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String NOTIFICATION_CHANNEL_ID = "MENU SERVICE CHANNEL ID";
    /**
     * This is fixed once per process from the current time in seconds. Notification ids therefore
     * shift between process starts, while repeats within one process reuse the same id.
     */
    private static int notificationIdBase = (int) (System.currentTimeMillis()/1000);
    private static final String TAG = "My Firebase";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {

            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // Data values arrive as strings; getInt still accepts numeric text such as "12". A
            // missing key or a non-numeric id throws JSONException, which is caught, so no
            // notification is shown.
            JSONObject jsonObject = new JSONObject(remoteMessage.getData());

            try {
                int id = jsonObject.getInt("id");
                int user_id = jsonObject.getInt("user_id");
                String title = jsonObject.getString("title");
                String message = jsonObject.getString("message");
                displayNewNotification(getApplicationContext(), id, user_id, title, message);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A notification payload is only logged here.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Saving before signing up lets a changed token raise NEW, so signupApi sends it to the
     * server.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token received");

        // Save the token.
        MenuApi.saveToken(getApplicationContext(), token);

        // Call signup api.
        MenuApi.signupApi(getApplicationContext());
    }

    public static void displayNewNotification(Context context, int id, int user_id, String title, String message) {
        // Generate Notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Log.d(TAG, "displayNewNotification" );

        NotificationCompat.Builder notificationBuilder;
        // Older versions have no channels and use the builder's priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Menu notifications", importance);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
        } else {
            notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            notificationBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
        }

        // Initialize Notification Layout
        notificationBuilder.setSmallIcon(R.drawable.playstore_icon);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.playstore_icon);
        notificationBuilder.setLargeIcon(largeIcon);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        notificationBuilder.setSound(soundUri);
        notificationBuilder.setAutoCancel(true);

        // Create and update Notification.
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra("url", "https://menu.example/site/shop/blog.php?nid=" + id);
        // NEW_TASK is required to start an activity from a service context. CLEAR_TASK replaces
        // any running task, so MainActivity starts fresh and reads the url extra in onCreate.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // One pending intent per post id, so a newer notification leaves an older one's tap working.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);
        // Example: with id 12 and user_id 3 the id is notificationIdBase + 300012. A second
        // message with the same pair in the same process replaces that notification instead of
        // adding one.
        notificationManager.notify(notificationIdBase + id + user_id * 100000, notificationBuilder.build());
    }
}
