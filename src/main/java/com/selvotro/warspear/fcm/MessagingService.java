/*
 * Turns incoming Firebase Cloud Messaging data messages into Android notifications and forwards
 * token refreshes. onMessageReceived wraps the message's data map in a NotificationHelper. Its
 * sendNotification reads the text, builds a notification that opens the game activity, makes sure
 * the target channel exists and posts it. The data map also chooses the channel id, name and
 * importance, each falling back to a default when absent.
 */
package com.selvotro.warspear.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.selvotro.utils.LogEx;
import com.selvotro.utils.SysServiceHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "fcm.MessagingService";


    private class NotificationHelper {
        private final Context mContext;
        private final Map<String,String> mMessageData;
        private final String LINE_SEPARATOR = "\n";
        private final String CARRIAGE_RETURN = "\r";
        private final String ACTIVITY_CLASS = "com.selvotro.warspear.MDActivity";
        private final String DEFAULT_CHANNEL_ID  = "1";
        private final CharSequence DEFAULT_CHANNEL_NAME = "Default";

        private final String MSG_DATA_MESSAGE_KEY = "message";
        private final String MSG_DATA_CHANNEL_ID_KEY = "notification_channel_id";
        private final String MSG_DATA_CHANNEL_NAME_KEY = "notification_channel_name";
        private final String MSG_DATA_CHANNEL_IMPORTANCE_KEY = "notification_channel_importance";


        NotificationHelper(Context context, Map<String,String> messageData) {
            mContext = context;
            mMessageData = messageData;
        }

        private String getChannelId() {
            String channelId = mMessageData.get(MSG_DATA_CHANNEL_ID_KEY);
            return (channelId == null) ? DEFAULT_CHANNEL_ID : channelId;
        }

        private CharSequence getChannelName() {
            CharSequence channelName = mMessageData.get(MSG_DATA_CHANNEL_NAME_KEY);
            return (channelName == null) ? DEFAULT_CHANNEL_NAME : channelName;
        }

        private int getChannelImportance() {
            String importanceString = mMessageData.get(MSG_DATA_CHANNEL_IMPORTANCE_KEY);

            if (importanceString == null)
                return NotificationManager.IMPORTANCE_DEFAULT;

            int value;
            try {
                // Any integer is passed through as given; a non-numeric string such as "high"
                // falls back to IMPORTANCE_DEFAULT.
                value = Integer.parseInt(importanceString);
            } catch (NumberFormatException e) {
                value = NotificationManager.IMPORTANCE_DEFAULT;
            }
            return value;
        }

        private boolean hasNotificationChannel(String channelId) {
            // Notification channels exist only from Android 8.0 (API 26); below that there is
            // nothing to look up, and createNotificationChannel returns early as well.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                return false;

            NotificationManager notificationManager = SysServiceHelper.getNotificationManager(mContext);
            if (notificationManager == null)
                return false;

            try {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
                return (notificationChannel != null);
            } catch (Exception e) {
                return false;
            }
        }

        private void createNotificationChannel() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                return;

            // An existing channel is left as it is, so a later message with another name or
            // importance for the same id does not alter it.
            if (hasNotificationChannel(getChannelId()))
                return;

            try {
                NotificationManager notificationManager = SysServiceHelper.getNotificationManager(mContext);
                if (notificationManager == null)
                    return;

                LogEx.d(TAG, "createNotificationChannel()");
                NotificationChannel channel = new NotificationChannel(
                        getChannelId(),
                        getChannelName(),
                        getChannelImportance());
                notificationManager.createNotificationChannel(channel);
            } catch (Exception e) {
                // Failures are only logged; sendNotification goes on to post the notification even
                // when the channel could not be created.
                LogEx.d(TAG, e, "createNotificationChannel()");
            }
        }

        private int getSmallIcon() {
            return R.drawable.ic_stat_icon;
        }

        private Bitmap getLargeIcon() {
            return BitmapFactory.decodeResource(MessagingService.this.getResources(), R.drawable.ic_action_icon);
        }

        private PendingIntent createPendingIntent() {
            Class<?> activityCls;
            try {
                // The activity is looked up by name at run time; if it cannot be found, no intent
                // is built and sendNotification posts nothing.
                activityCls = Class.forName(ACTIVITY_CLASS);
            } catch (ClassNotFoundException e) {
                LogEx.e(TAG, e, "createPendingIntent()");
                return null;
            }

            Intent intent = new Intent(mContext, activityCls);
            // With SINGLE_TOP, an instance already at the top of its task receives the intent
            // through onNewIntent instead of a new instance being started.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("com.selvotro.warspear.MDActivity.notifyId", "Cloud Messaging received");

            // FLAG_IMMUTABLE is required when targeting Android 12 and later; FLAG_UPDATE_CURRENT
            // with the fixed request code 0 reuses one PendingIntent and refreshes its extras each
            // time.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            return PendingIntent.getActivity(mContext, 0, intent, flags);
        }

        private NotificationCompat.Builder createNotificationBuilder(PendingIntent pendingIntent) {
            // Auto-cancel removes the notification once the user taps it and the content intent
            // fires.
            return new NotificationCompat.Builder(mContext, getChannelId())
                    .setSmallIcon(getSmallIcon())
                    .setLargeIcon(getLargeIcon())
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
        }

        void sendNotification() {
            // Data messages carrying this key are skipped without any notification.
            if (mMessageData.containsKey("af-uninstall-tracking"))
                return;

            String message = mMessageData.get(MSG_DATA_MESSAGE_KEY);

            if ((message == null) || message.isEmpty()) {
                LogEx.e(TAG, "sendNotification() -> Empty message.");
                return;
            }

            LogEx.d(TAG, "sendNotification() -> Message: '%s'", message);

            PendingIntent pendingIntent = createPendingIntent();
            if (pendingIntent == null)
                return;

            // Lines of the message: title, text, sub text
            NotificationCompat.Builder builder = createNotificationBuilder(pendingIntent);
            // Carriage returns are removed first so CRLF text splits on the newlines:
            // "Title\r\nBody\r\nNote" gives title "Title", text "Body" and sub text "Note"; a
            // fourth line and beyond are not shown.
            String replacement = message.replace(CARRIAGE_RETURN, "");
            String[] parts = replacement.split(LINE_SEPARATOR);
            builder.setContentTitle(parts[0]);

            if (parts.length > 1) {
                // BigTextStyle lets the expanded notification show the whole second line rather
                // than one truncated row.
                builder.setContentText(parts[1])
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(parts[1]));

                if (parts.length > 2) {
                    builder.setSubText(parts[2]);
                }
            }

            // The channel is ensured just before posting because on Android 8.0 and later a
            // notification sent to a channel that does not exist is not shown.
            createNotificationChannel();

            NotificationManager notificationManager = SysServiceHelper.getNotificationManager(mContext);
            if (notificationManager == null)
                return;

            // A fixed id means each new message replaces the notification still showing from the
            // previous one.
            final int ID = 0;
            try {
                // An IllegalStateException while posting is swallowed, so that message is dropped
                // without a log entry.
                notificationManager.notify(ID, builder.build());
            } catch (IllegalStateException ignored) {
            }
        }
    }


    @Override
    public void onNewToken(String token) {
        LogEx.d(TAG, "onNewToken() -> Token: %s", token);
        // The token passed in is only logged; the fetch that follows delivers the token to the
        // listeners held by RegistrationToken.
        RegistrationToken.updateToken();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogEx.d(TAG, "onMessageReceived() -> From: %s", remoteMessage.getFrom());
        Map<String,String> messageData = remoteMessage.getData();
        Context context = getApplicationContext();
        NotificationHelper helper = new NotificationHelper(context, messageData);
        helper.sendNotification();
    }
}
