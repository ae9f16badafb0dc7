/*
 * Turns incoming cloud messages into stored updates and system notifications. onMessageReceived
 * reads the user name, the JSON info text and the category from the bundle, optionally stores the
 * info as a latestUpdate row and shrinks it to a notification payload, then passes all three to
 * GCMPlugin.addMessage and hands the returned JSON to generateNotification. generateNotification
 * builds a notification that opens ApplicateProject with that JSON, choosing a long-text or
 * picture style; the picture comes from getBitmapFromURL, which downloads it on the calling
 * thread.
 */
package com.brisaria.whirlpoolmt.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.brisaria.whirlpoolmt.db.Database;
import com.brisaria.whirlpoolmt.db.SQLiteHelper;
import com.google.android.gms.gcm.GcmListenerService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmMessageHandler extends GcmListenerService {

    public static final int MESSAGE_NOTIFICATION_ID = 435345;
    /**
     * Each notification takes the next value, so earlier ones are not replaced; the counter
     * restarts at 0 with the process.
     */
    private static int id=0; 

    /**
     * Synchronized, so concurrent messages do not interleave their database writes or id
     * increments.
     */
    @Override
    public synchronized void onMessageReceived(String from, Bundle data) {

        String recipient = data.getString("userName");
        String message = data.getString("info");
        String type = data.getString("category");
        // Set before the null check, so even a message without info marks an update.
        Constants.lastUpdateNotification=true;
        // Without "info" there is nothing to parse or show, so the message is skipped.
        if(message == null)
            return;
        try {
            // Creates the shared helper when none exists yet, since Database.insert below needs
            // it.
            if(Database.dbHelper ==null)
                Database.dbHelper = new SQLiteHelper(this.getApplication().getBaseContext());
            JSONObject latestUpdate = new JSONObject();
            JSONObject msgInfo = new JSONObject(message);
            msgInfo.put("recipient",recipient);
            // otherTypeNotify is moved out so it is not stored with the row but still reaches the
            // notification payload built below.
            if(msgInfo.has("otherTypeNotify")) {
                latestUpdate.put("otherTypeNotify",msgInfo.get("otherTypeNotify"));
                msgInfo.remove("otherTypeNotify");
            }
            JSONArray msgInfoArray = new JSONArray();
            msgInfoArray.put(msgInfo);
            // equals compares against the string "true", so only a string value matches; a JSON
            // boolean true fails the test and the raw info text is forwarded unchanged.
            if(msgInfo.has("isInsert") && msgInfo.get("isInsert").equals("true")) {
                // latestUpdate has no isInsert column, so the flag is not part of the stored row.
                msgInfo.remove("isInsert");
                Database.insert("latestUpdate", msgInfoArray);
                // A missing key is left out of the notification (opt gives null, and put drops it).
                latestUpdate.put("payload", msgInfo.opt("description"));
                latestUpdate.put("category", msgInfo.opt("category"));
                latestUpdate.put("sender", msgInfo.opt("userName"));
                latestUpdate.put("subcategory",msgInfo.opt("subcategory"));
                latestUpdate.put("blobKey", msgInfo.opt("blobKey"));
                // Only this branch replaces message; otherwise the original info string goes on,
                // including any otherTypeNotify it held.
                message=latestUpdate.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println("notification error123==="+e.getMessage());
        }
        // All three fields must be present and non-empty, otherwise no notification is built.
        if(recipient != null && message !=null && type !=null
                && !recipient.isEmpty() && !message.isEmpty() && !type.isEmpty()) {

        JSONObject result = GCMPlugin.addMessage(recipient, message, type);
        try {
                result.put("type", "notification");
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println("notification error==="+e.getMessage());
        }


    generateNotification(this.getBaseContext(), result);
        
    }

    }

    /**
     * Needs sender and payload keys in message; if either is missing, get throws JSONException and
     * no notification is posted.
     */
    private void generateNotification(Context context, JSONObject message) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
        String appName = context.getString(R.string.app_notificationName);
        Intent intent = new Intent(context, ApplicateProject.class);
        intent.removeExtra("sender");
        intent.removeExtra("message");
        intent.putExtra("sender", message.get("sender").toString());
        intent.putExtra("message", message.toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The current time as request code gives each notification its own PendingIntent, so
        // tapping an older one opens its own message; the int cast keeps only the low 32 bits.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
         intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = null;
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
            Bitmap logo = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
            int height = (int) this.getResources().getDimension(android.R.dimen.notification_large_icon_height);
            int width = (int) this.getResources().getDimension(android.R.dimen.notification_large_icon_width);
            logo = Bitmap.createScaledBitmap(logo, height, width, false);
            builder = new NotificationCompat.Builder(context).setLargeIcon(logo)
                    .setSmallIcon(R.drawable.icon).setContentTitle(appName)
                    .setContentText(message.get("payload").toString())
                    .setContentIntent(pendingIntent);
        }
        else {
            builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon)
                    .setContentTitle(appName).setPriority(Notification.PRIORITY_MAX)
                    .setContentText(message.get("payload").toString())
                    .setContentIntent(pendingIntent);
        }
        // Parsed as no blobKey OR (payload present AND longer than the limit). Example: no blobKey
        // gives long text; blobKey "a.jpg" with a payload at or under
        // Constants.Push_Notification_Txt_Length gives the downloaded picture; the same blobKey
        // with a longer payload gives long text.
        if (!message.has("blobKey") || message.has("payload") &&
                 message.getString("payload").length() > Constants.Push_Notification_Txt_Length)
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(message.get("payload").toString()));
        else if(message.has("blobKey"))
        {
            // Only keys containing .png or .jpg are fetched; other blobKeys keep the default
            // style.
            if(message.getString("blobKey").contains(".png") ||
                    message.getString("blobKey").contains(".jpg"))
            {

                Bitmap bmp = getBitmapFromURL(message.getString("blobKey"));

                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp).setBigContentTitle(appName)
                        .setSummaryText(message.get("payload").toString()));
            }
        }
        builder.setAutoCancel(true);
        Uri uri = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
        builder.setSound(uri);
        // Alternating off and on durations in milliseconds: start at once, vibrate 100, pause 200,
        // vibrate 300.
        long[] pattern = { 0, 100, 200, 300 };
        builder.setVibrate(pattern);
        builder.setColor(Color.GRAY);
        notificationManager.notify(id++, builder.build());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Blocks the calling thread for the whole HTTP download and returns null on an I/O failure;
     * decodeStream also yields null when the bytes are not an image.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


}
