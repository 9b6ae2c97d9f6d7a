/*
 * Turns incoming GCM messages into a system notification that opens the game activity when tapped.
 * onMessageReceived drops messages with no "message" value or an empty one; sendNotification
 * builds the tap intent and a builder with icons, then splits the text into title, text and
 * sub-text lines. Every notification is posted with id 0, so a new message replaces the one before
 * it.
 */
package com.selvotro.warspear;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class GCMListenerService extends GcmListenerService {

    private static final String TAG = "GCMListenerService";
    private static final String LINE_SEPARATOR = "\n";
    private static final String CARRIAGE_RETURN = "\r";
    /**
     * The activity is loaded by name through reflection, and the same name is the prefix of the
     * extra key set on the tap intent.
     */
    private static final String ACTIVITY_CLASS = "com.selvotro.warspear.MDActivity";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "Message received from:" + from);

        // get the message
        String message = data.getString("message");
        if (message == null || message.isEmpty()) {
            Log.e(TAG, "Empty message received");
            return;
        }

        // generate notification
        sendNotification(message);

    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String message) {
        Log.d(TAG, "Message:" + message);

        PendingIntent pendingIntent = createPendingIntent();
        // The notification is skipped when the activity class cannot be loaded.
        if (pendingIntent == null)
            return;

        NotificationCompat.Builder notificationBuilder = createNotificationBuilder(pendingIntent);

        // Remove carriage return so we can split lines
        message = message.replace(CARRIAGE_RETURN, "");

        // For example, "Sale\r\nNew items\r\nToday" becomes "Sale\nNew items\nToday" and then
        // gives the title "Sale", the text "New items" and the sub-text "Today"; any line after
        // the third is ignored.
        String[] listSplices = message.split(LINE_SEPARATOR);
        notificationBuilder.setContentTitle(listSplices[0]);
        if (listSplices.length > 1) {
            notificationBuilder.setContentText(listSplices[1]);
            if (listSplices.length > 2)
                notificationBuilder.setSubText(listSplices[2]);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            // Replace any existing notification with this one.
            notificationManager.notify(0 , notificationBuilder.build());
    }

    /**
     * Returns null when the activity class is not found.
     */
    private PendingIntent createPendingIntent(){
        Class<?> activityType;
        // TODO: This should probably be handled with a class factory?
        try {
            activityType = Class.forName(ACTIVITY_CLASS);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "generateNotification fail. Class not found.");
            return null;
        }
        Intent intent = new Intent(this, activityType);
        // Reuse the activity if it is already on top
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(ACTIVITY_CLASS+ ".notifyId", "GCM received");
        // With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused for every
        // notification, with its extras replaced each time.
        return PendingIntent.getActivity(this, 0,   intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private NotificationCompat.Builder createNotificationBuilder(PendingIntent pendingIntent){
        NotificationCompat.Builder notificationBuilder =  new NotificationCompat.Builder(this)
                .setSmallIcon(com.selvotro.warspear.gcm.R.drawable.ic_stat_icon)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // The large icon is decoded from resources each time a notification is built.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), com.selvotro.warspear.gcm.R.drawable.ic_action_icon);
        notificationBuilder.setLargeIcon(bm);
        return notificationBuilder;
    }

}
