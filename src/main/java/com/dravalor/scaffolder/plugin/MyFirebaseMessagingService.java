/*
 * Receives push messages, optionally saves them as rows of the latestUpdate table, and shows a
 * system notification. onMessageReceived turns the message data map into JSON and parses its
 * 'info' string. An isInsert flag decides whether selected fields are stored through Database. A
 * reduced notification object is built from info and passed with the sender and category to
 * GCMPlugin.addMessage. The resulting item goes to an AsyncTask that loads the image named by
 * blobKey off the main thread, whose onPostExecute calls generateNotification to read that image
 * from the shared notificationImage field.
 */
package com.dravalor.scaffolder.plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.brisaria.whirlpoolmt.app.ApplicateProject;
import com.brisaria.whirlpoolmt.app.Constants;
import com.brisaria.whirlpoolmt.app.GCMPlugin;
import com.brisaria.whirlpoolmt.app.R;
import com.brisaria.whirlpoolmt.app.ReadPropertyFile;
import com.brisaria.whirlpoolmt.db.Database;
import com.brisaria.whirlpoolmt.db.SQLiteHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "FCMPlugin";
	public static final String NOTIF_CHANNEL_ID = "my_channel_01";
	/**
	 * This is a single field written by each background task and read by generateNotification, so
	 * each task overwrites what the previous one stored.
	 */
	private Bitmap notificationImage = null;

	private static Logger logger = LoggerFactory
			.getLogger(MyFirebaseMessagingService.class);

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "==> MyFirebaseMessagingService onMessageReceived");

		if (remoteMessage == null) {
			Log.d(TAG, "\tError: Message comes with null value");
			return;
		}

		// Any JSONException from parsing or from a missing key ends the handling of this message;
		// it is printed and no notification is shown.
		try {
			JSONObject data = getDataFromRemoteMessage(remoteMessage);
			storeDataAndMakeNotification(data);
		} catch (JSONException ex1) {
			ex1.printStackTrace();
			System.out.println("notification error===>" + ex1.getMessage());
		}
	}

	private JSONObject getDataFromRemoteMessage(RemoteMessage remoteMessage)
	{
		Map<String, String> dataMap = remoteMessage.getData();
		// Every value in the data map is a String, so nested JSON such as 'info' arrives as text
		// and is parsed separately.
		return new JSONObject(dataMap);
	}

	private void storeDataAndMakeNotification(JSONObject data) throws JSONException{
		// The flag is set before any parsing, so it is raised even when the message later fails.
		Constants.lastUpdateNotification = true;
		JSONObject infoData = getInfoData(data);

		// is table update and store data
		if (infoData.has("isInsert")) {

			// get returns the stored value as is, so only the string "true" passes. A JSON boolean
			// true is a Boolean and does not equal the string.
			if (infoData.get("isInsert").equals("true")) 
			{
				// prepareDatabase runs first so Database.dbHelper is set before storeDataLocally
				// inserts.
				prepareDatabase();
				storeDataLocally(getDataForStore(infoData));
			}
		}

		// Data set for notification
		JSONObject dataForNotification = getDataForNotfication(infoData);

		String sender = null;
		String message = null;
		String category = null;

		// sender and category are read from the top-level data map, not from info. getString
		// throws if either key is missing.
		sender = data.getString("userName");
		// message is the JSON text of the reduced object, which is never shorter than "{}".
		message = dataForNotification.toString();
		category = data.getString("category");

		if (sender != null && message != null && category != null
				&& !sender.isEmpty() && !message.isEmpty() && !category.isEmpty()) 
		{
			// The item returned by GCMPlugin.addMessage is tagged as a notification. Its blobKey
			// (null if absent) and its JSON text become urls[0] and urls[1] of the background
			// task.
			JSONObject item = GCMPlugin.addMessage(sender, message,
					category);
			item.put("type", "notification");

			Context context = getBaseContext();

			// starts background thread to fetch bitmap for blobkey
			new BlobKeyLoaderInBackground().execute(item.optString(
					"blobKey", null), item.toString());

		}
	}

	private JSONObject getInfoData(JSONObject data) throws JSONException {
		String notificationInfo = data.getString("info");
		return new JSONObject(notificationInfo);
	}

	/**
	 * This method changes infoData as well as copying from it, so the recipi key it adds is later
	 * picked up by getDataForNotfication. get throws if info lacks recipient or userName.
	 */
	private JSONObject getDataForStore(JSONObject infoData) throws JSONException
	{
		// Collect the columns of the 'latestUpdate' table

		JSONObject jsonForStorage = new JSONObject();

		// original recipient is kept as 'recipi'; recipient becomes the sender's userName
		infoData.put("recipi", infoData.get("recipient"));
		infoData.put("recipient", infoData.get("userName"));

		// Only keys present in info are copied, so absent columns are left out of the stored row.
		// _id, although a latestUpdate column, is not in this list.
		String keyList[] = {"description","userName","subcategory","notificationNumber",
				"recipient","blobKey","category","fileName","thumbFileName",
				"thumbBlobKey","sourceFileSize","contactNo","email","creationDateStr"};

		for (int index = 0; index < keyList.length; index++)
		{
			if(infoData.has(keyList[index])){
				jsonForStorage.put(keyList[index], infoData.get(keyList[index]));
			}
		}

		return  jsonForStorage; 
	}

	private void storeDataLocally(JSONObject dataJson){
		JSONArray data = new JSONArray();
		data.put(dataJson);
		// The row is wrapped in a one-element array. A negative return from Database.insert is
		// logged and otherwise ignored.
		if (Database.insert("latestUpdate", data) < 0L) {
			Log.d(TAG, "Error something happend while storing data");
		} 
	}

	/**
	 * Copies a fixed set of fields into a fresh object. opt returns null for a missing key, and
	 * putting null removes the key, so absent fields are simply left out. payload falls back from
	 * description to payload to an empty string, and sender from userName to sender.
	 * otherTypeNotify is moved rather than copied, since it is removed from infoData.
	 */
	public JSONObject getDataForNotfication(JSONObject infoData)
			throws JSONException {
		JSONObject dataForNotification = new JSONObject();

		if (infoData.has("otherTypeNotify")) {
			dataForNotification.put("otherTypeNotify",
					infoData.get("otherTypeNotify"));
			infoData.remove("otherTypeNotify");
		}

		String description = infoData.optString("description", infoData.optString("payload", ""));

		dataForNotification.put("payload", description);

		dataForNotification.put("sender",
				infoData.optString("userName", infoData.optString("sender", "")));

		dataForNotification.put("subcategory",
				infoData.opt("subcategory"));

		dataForNotification.put("blobKey", 
				infoData.optString("blobKey", ""));

		dataForNotification.put("feature",
				infoData.opt("feature"));

		dataForNotification.put("notificationNumber", 
				infoData.opt("notificationNumber"));

		dataForNotification.put("recipi", 
				infoData.opt("recipi"));

		dataForNotification.put("category", 
				infoData.opt("category"));
		return dataForNotification;
	}

	private void prepareDatabase(){
		//prepare database
		if (Database.dbHelper == null) 
		{
			// A helper is created only when none is set yet, so later messages reuse the same one.
			Database.dbHelper = new SQLiteHelper(getApplication()
					.getBaseContext());
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private void createNotifChannel(Context ctx) {
		// Importance HIGH lets the notification pop up on screen. The channel hides badges and
		// shows full content on the lock screen.
		NotificationChannel notifCh = new NotificationChannel(MyFirebaseMessagingService.NOTIF_CHANNEL_ID,
				"MyApp events", NotificationManager.IMPORTANCE_HIGH);
		notifCh.setDescription("MyApp event controls");

		notifCh.setShowBadge(false);
		notifCh.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

		NotificationManager notifMgr = ctx.getSystemService(NotificationManager.class);
		notifMgr.createNotificationChannel(notifCh);
		Log.d(TAG, "createNotifChannel: created=" + notifCh.getId());
	}

	private  void generateNotification(JSONObject item) throws JSONException{
		Context context = getBaseContext();
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		String title = null;
		try{
			JSONObject propertyJSON = ReadPropertyFile.getAllProperty();

			// The app's notification name is used when the property file gives nothing or the
			// category is SmartTrigger. Otherwise PUSHUP_NOTIFICATION_TITLE_KEY names a field of
			// item, and if that field exists and is non-empty its value becomes the title.
			// Example: with the property set to "category" and the item's category "Sales", the
			// title is "Sales".
			if(propertyJSON == null ||!(propertyJSON instanceof JSONObject) || propertyJSON.length()<1 ||
					item.optString("category").equals("SmartTrigger")){
				title = context.getString(R.string.app_notificationName);
			}
			else if(propertyJSON.has("PUSHUP_NOTIFICATION_TITLE_KEY") && !propertyJSON.get("PUSHUP_NOTIFICATION_TITLE_KEY").equals("") 
					&& item.opt(propertyJSON.get("PUSHUP_NOTIFICATION_TITLE_KEY").toString()) != null){
				if(item.opt(propertyJSON.get("PUSHUP_NOTIFICATION_TITLE_KEY").toString()).equals("")){
					title = context.getString(R.string.app_notificationName);
				}
				else{
					title = item.optString(propertyJSON.optString("PUSHUP_NOTIFICATION_TITLE_KEY"));
				}
			}
			else{
				title = context.getString(R.string.app_notificationName);
			}


			Intent mIntent = new Intent(context, ApplicateProject.class);
			mIntent.removeExtra("sender");
			mIntent.removeExtra("message");

			// get throws JSONException, caught below, if item has no sender; payload is read the
			// same way when the builder is set up.
			mIntent.putExtra("sender", item.get("sender").toString());
			mIntent.putExtra("message", item.toString());
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// The current time cast to int gives each PendingIntent its own request code.
			// FLAG_CANCEL_CURRENT replaces any matching earlier one, so each notification opens
			// the activity with its own extras.
			int reqCode = (int) System.currentTimeMillis();
			PendingIntent pendingIntent = PendingIntent.getActivity(context, reqCode,
					mIntent, PendingIntent.FLAG_CANCEL_CURRENT); 

			NotificationCompat.Builder builder;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.icon);
				// The app icon is scaled to the platform's large-icon dimensions to serve as the
				// large icon.
				largeIcon = Bitmap.createScaledBitmap(largeIcon,
						(int) getResources().getDimension(android.R.dimen.notification_large_icon_height),
						(int) getResources().getDimension(android.R.dimen.notification_large_icon_width), false);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
				{
					// On Android O and later a channel is required; it is created only when the
					// manager does not already have it.
					NotificationChannel channel = mNotificationManager.getNotificationChannel(NOTIF_CHANNEL_ID);
					if (channel == null) 
					{
						// create only if we don't already have it
						createNotifChannel(this);
					}
				}

				builder = new NotificationCompat.Builder(context,NOTIF_CHANNEL_ID)
						.setLargeIcon(largeIcon)
						.setSmallIcon(R.drawable.icon)
						.setContentTitle(title)
						.setContentText(item.get("payload").toString())
						.setContentIntent(pendingIntent);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					builder.setChannelId(NOTIF_CHANNEL_ID);
			}
			else{
				// Before Lollipop there is no channel, so priority MAX is set instead.
				builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon)
						.setContentTitle(title)
						.setPriority(Notification.PRIORITY_MAX)
						.setContentText(item.get("payload").toString())
						.setContentIntent(pendingIntent);
			}

			// Text longer than Constants.Push_Notification_Txt_Length, or an item with no blobKey,
			// gets expandable text. Otherwise a picture is shown only when blobKey names a .png or
			// .jpg and the background load produced a bitmap; if not, the default style stays.
			if (!item.has("blobKey")
					|| (item.has("payload") && item.getString("payload")
							.length() > Constants.Push_Notification_Txt_Length)) {


				builder.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(item.get("payload").toString()));

			} else {

				// image attached in payload
				if (item.has("blobKey")
						&& (item.getString("blobKey").contains(".png") || item
								.getString("blobKey").contains(".jpg"))
								&& notificationImage != null)
				{

					builder.setStyle (
							new NotificationCompat.BigPictureStyle ()
							.bigPicture ( notificationImage )
							.setBigContentTitle ( title )
							.setSummaryText(item.get("payload").toString()));
				}
			}

			builder.setAutoCancel(true);
			builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
			builder.setVibrate(new long[] { 0, 100, 200, 300 });
			builder.setColor(Color.GRAY);
			// Notifications are posted only when the application_data table returns at least one
			// record; otherwise the built notification is dropped.
			JSONArray dbArray = Database.readRecords(
					"application_data", "");
			boolean isAllowedToShowNotification = false;
			if (dbArray.length() > 0) {
				isAllowedToShowNotification = true;
			}

			if (isAllowedToShowNotification) {
				// The static id grows by one per posted notification, so each one gets a new id
				// and none replaces an earlier one.
				mNotificationManager.notify(id++, builder.build());
			}
		}catch (JSONException je) {
			je.printStackTrace();
		}
	}

	private static int id = 0;

	/**
	 * Opens the URL, decodes the response body into a bitmap, and closes the stream and
	 * connection. An IOException yields null, and decodeStream also returns null for data that is
	 * not an image. The call blocks on the network, so it must not run on the main thread.
	 */
	public static Bitmap getBitmapFromURL(String strURL) {
		try {
			URL url = new URL(strURL);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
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

	/**
	 * urls[0] is the blobKey and urls[1] is the item JSON. The value handed to onPostExecute is
	 * urls[1].
	 */
	private class BlobKeyLoaderInBackground extends
	AsyncTask<String, String, String> 
	{

		/**
		 * Loads the notification image in background thread
		 * */
		@Override
		protected String doInBackground(String... urls) {
			try {
				// The fetch is skipped for a null, empty or DefaultNoImage key. urls[1] is
				// returned even if loading fails, so the notification still appears without an
				// image (notificationImage is cleared first, so no earlier message's image is shown).
				notificationImage = null;
				if (urls[0] != null && !urls[0].equals("")
						&& !urls[0].contains("DefaultNoImage")) {
					logger.info("<<<<<<<<<<<=================================>>>>>>>>>>>>>>");
					// Picasso's get() loads synchronously, which is why it runs in doInBackground
					// rather than on the main thread.
					notificationImage = Picasso.with(getApplicationContext()).load(urls[0]).get();
				}
			} catch (IOException ex) {
				logger.error("Exception : ", ex);
			}
			return urls[1];
		}

		/**
		 * After completing background task
		 * **/
		protected void onPostExecute(String itemJson) {

			try {
				// onPostExecute runs on the main thread after doInBackground has set
				// notificationImage, so generateNotification sees this task's image, or null.
				JSONObject item = new JSONObject(itemJson);
				generateNotification(item);

			} catch (JSONException je) {
				logger.error("Exception : ", je);
			}

		}

	}

}
