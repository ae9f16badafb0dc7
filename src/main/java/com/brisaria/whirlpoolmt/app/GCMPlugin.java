/*
 * Bridges a Cordova web layer to native Android services. execute compares the action string
 * against one branch per action; each branch reads positional entries from args and replies
 * through the CallbackContext it was given. Many branches hand the work on rather than doing it:
 * they queue jobs in JobsQueue or DownloaderQueue, call Database, or start NewLocationService, so
 * the reply often only confirms the hand-off. Most branches catch and print their own exceptions,
 * and several send no reply on failure. Calls that don't return early reach a shared tail that
 * stores their callback in a field. There the "user" action saves credentials into CommonUtilities
 * and starts registerTimerTask, which later posts the last known location and answers on that
 * stored callback.
 */
package com.brisaria.whirlpoolmt.app;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.CellInfoGsm;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.brisaria.whirlpoolmt.db.Database;
import com.brisaria.whirlpoolmt.db.SQLiteTableSchema;
import com.wezka.nativecamera.CameraActivity;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.acra.ACRA;
import org.apache.commons.lang.StringUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves every action the web layer sends to this plugin. The only per-instance state
 * that carries over between calls is in the callbackContext, registeration, pushClientManager and
 * spreference fields.
 */
public class GCMPlugin extends CordovaPlugin
{
	/**
	 * Holds the callback of the latest call that reached the tail of execute. registerTimerTask
	 * copies it into a local before starting its task, so a later call that overwrites this field
	 * doesn't redirect that task's reply.
	 */
	private CallbackContext callbackContext;
	private CallbackContext startupCallbackContext;
	private static JSONArray messages = new JSONArray();
	private static final String LOG_TAG = "TTS";
	private int state = STOPPED; // Engine is stopped
	private static final int STOPPED = 0;
	private static final int INITIALIZING = 1;
	private static final int STARTED = 2;
	private GCMClientManager pushClientManager;

	/**
	 * Accuracy limit in the same units as Location.getAccuracy, used by getGPSThroughService. For
	 * example, a cached fix with accuracy 750 is over 500, so it goes to
	 * NewLocationService.resolveGPS instead of being returned directly. It is static, so every
	 * instance shares any change to it.
	 */
	public static double gps_desiredaccuracy = 500;

	PluginResult.Status SUCCESS = PluginResult.Status.OK;
	PluginResult.Status ERROR = PluginResult.Status.ERROR;
	String PROJECT_NUMBER = Constants.SENDER_ID;

	/**
	 * Written only by the getRegisterationId success handler. The getRegisterationId reply carries
	 * whatever this holds at the moment the reply is built, and it starts out empty.
	 */
	String registeration = "";
	Logger logger = LoggerFactory.getLogger(GCMPlugin.class);
	/**
	 * Loaded lazily by the AppUpdate branch on its first use, then reused by later AppUpdate calls
	 * on the same instance.
	 */
	SharedPreferences spreference = null;

	@Override
	@SuppressWarnings("unchecked")
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
	{
		// Expects 18 positional args in the order of saveData below. The built record is queued as
		// a job, and it is also posted at once when the device is online and the user chose to
		// send.
		if (action.equalsIgnoreCase("saveInventoryXML")) {
			try {
				// Position i here names args[i]. For example, args[8] is stored under "nodeID" and
				// args[13] under "fKey", so callers must keep exactly this order.
				String[] saveData = new String[] { "details", "targetUrl", "postParametrName", "imageURIAttribute", "date", "isEditalbeNode", "currDate",
							"upChoice", "nodeID", "userName", "categoryName", "logCategory", "pKey", "fKey", "interServerEnable", "interServerURL",
							"clientLob", "online" };
					JSONObject inventoryJSON = new JSONObject();

					for (int loop = 0; loop < saveData.length; loop++) {
						// optString falls back to "N/A" for positions past the end of args. If a
						// caller passes only 10 entries, every key from interServerEnable onward
						// is stored as "N/A".
						inventoryJSON.put(saveData[loop], args.optString(loop, "N/A"));
					}

					// Replaces the string copy stored by the loop with a real boolean. getBoolean
					// throws if args[5] can't be read as a boolean, and the catch below then
					// replies ERROR with the exception message.
					boolean isEditable = args.getBoolean(5);
					inventoryJSON.put(saveData[5], isEditable);
					// The queued object carries its operation in methodName. The deleteLogs and
					// saveOrsend branches queue jobs with the same key but different values.
					inventoryJSON.put("methodName", "serializeData");

					String targetUrl = args.get(1).toString();
					String upChoice = args.get(7).toString();
					String nodeID = args.get(8).toString();

					String details = args.get(0).toString();
					// When request ids aren't ignored, nodeID comes from the details JSON rather
					// than args[8]: it is the first name that names() returns for objects[0].data.
					// For example, {"objects":[{"data":{"R42":{}}}]} gives "R42", and a details
					// string without that shape throws and replies ERROR.
					if (!Constants.REQIDIGNORE) {
						JSONArray nodeJson = new JSONObject(details).getJSONArray("objects");
						nodeID = nodeJson.getJSONObject(0).getJSONObject("data").names().getString(0);
					} else {
						// Blank or literal "null" ids are replaced by the current time in
						// milliseconds, so every saved record ends up with some postReqID.
						if ((nodeID == null) || nodeID.equals("") || nodeID.equals("null")) {
							nodeID = "" + System.currentTimeMillis();
						}
					}
					// The same nodeID is stored here and passed to postAsync below, so the queued
					// record and the immediate post share one request id.
					inventoryJSON.put("postReqID", nodeID);

					inventoryJSON.put("postStatus", "Pending");
					inventoryJSON.put("postReason", "N/A");
					inventoryJSON.put("postBlobUpload", "N/A");
					inventoryJSON.put("postBlobUploadURL", "N/A");
					// A fresh random UUID is generated on every save, so saving the same node
					// twice gives two different referenceId values.
					inventoryJSON.put("referenceId", UUID.randomUUID() + "");

					/*
					 * pKeyFlag is use to check whether fKey related parent
					 * record present in node table or not. if parent record
					 * not present then set pKeyFlag as false and always set
					 * pKeyFlag as true if no pKey is associated with the
					 * record.
					 */
					boolean pKeyFlag = true;
					// "N/A" means args[12] was missing, so the record has no parent and pKeyFlag
					// stays true. Any other value is checked for a matching parent record.
					if (!inventoryJSON.getString("fKey").equals("N/A")) {
						pKeyFlag = DataInventoryXML.checkPkeystatus(inventoryJSON.getString("fKey"));
					}

					boolean IMMEDIATE_PUSH = false;
					// All three conditions must hold for an immediate push: isOnline true,
					// upChoice equal to "Send" ignoring case, and the parent check passed. A
					// "Save" choice, or a missing parent, leaves the record only in the queue.
					if ((isOnline()) && (upChoice.equalsIgnoreCase("Send")) && pKeyFlag) {
						IMMEDIATE_PUSH = true;
						// These fields are set before addJob so the queued record already shows
						// that an immediate post was started for it.
						inventoryJSON.put("engageStatus", "Y");
						inventoryJSON.put("engagedAt", "" + System.currentTimeMillis());
					}
					// The job is queued in every case. The immediate post is an extra path
					// alongside the queue, not a replacement for it.
					JobsQueue.addJob(inventoryJSON);
					if (IMMEDIATE_PUSH) {
						ImmediatePostHelper immediatePostHelper = new ImmediatePostHelper();
						immediatePostHelper.postAsync(inventoryJSON, targetUrl, nodeID);
					}

					// The OK reply carries no data and says nothing about how the immediate post
					// turns out.
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));

				} catch (Exception e) {
					e.printStackTrace();
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
				}
				return true;
			} else if (action.equalsIgnoreCase("getRegisterationId")) {
			try {
				// A new GCMClientManager is built on every call and stored in the field, replacing
				// any manager from an earlier call.
				pushClientManager = new GCMClientManager(this.cordova.getActivity(), PROJECT_NUMBER);

				pushClientManager.registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler()
				{
					@Override
					public void onSuccess(final String registrationId, final boolean isNewRegistration)
					{
						// The id is kept in registeration for later getRegisterationId replies.
						registeration = registrationId;
						logger.info("GCM Registration Successfully Done.. " + registrationId + " and isNewRegistration " + isNewRegistration);
						// An empty id skips the server call, and when the device is offline the id
						// is only logged and kept in the field.
						if (!registrationId.isEmpty()) {
							try {
								if (isOnline()) {
									ServerUtilities.runAsync(registrationId);
								}
							} catch (final IOException e1) {
								e1.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(final String reason)
					{
						super.onFailure(reason);
						logger.info("GCM Registration Failed..");
					}
				});

				// The reply sends registeration as it stands when this line runs. This branch has
				// no early return, so it goes on to the tail of execute.
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, registeration));

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action.equalsIgnoreCase("deleteLogs")) {
			try {

				JSONObject json = new JSONObject();
				json.put("methodName", "deleteSelectedNodes");
				// Only args[1] is used, as the list of request ids to delete; args[0] is ignored.
				// The delete runs as a queued job, so OK means queued, not done.
				json.put("reqIdList", args.get(1).toString());
				JobsQueue.addJob(json);

				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));

			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		} else if (action.equalsIgnoreCase("download")) {
			try {
				String fileName = args.getString(0);
				String url = args.getString(1);
				String mDir = args.getString(2);

				FileDownloadData fileDownloadData = new FileDownloadData();
				fileDownloadData.setFileName(fileName);
				fileDownloadData.setTargetDirectory(mDir);
				fileDownloadData.setUrl(url);

				// checkElementExist keeps the same file from being queued twice, but the reply is
				// the same whether or not it was already queued.
				if (!DownloaderQueue.checkElementExist(fileDownloadData)) {
					DownloaderQueue.addJob(fileDownloadData);
				}
				// Directory and name are joined with no separator, so mDir is expected to end with
				// "/". For example, "/sdcard/app/" plus "a.png" gives "/sdcard/app/a.png".
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, mDir + fileName));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		} else if (action.equalsIgnoreCase("removeCorruptedImage")) {
				try {
					String blobKey = args.getString(0);
					String fileName = args.getString(1);
					String mDir = args.getString(2);
					String fileSize = args.getString(3);

					/* Getting Parent Path */
					try {
						// Walks mDir up one level, so "/a/b/c.jpg" becomes "/a/b".
						// java.io.File.getParent returns null for a path with no separator, and
						// the queued target directory is then null.
						mDir = new File(mDir).getParent();
					} catch (Exception e) {
						e.printStackTrace();
					}

					FileDownloadData fileDownloadData = new FileDownloadData();
					fileDownloadData.setFileName(fileName);
					fileDownloadData.setTargetDirectory(mDir);
					// Here the blob key, not a URL, is the download source, and the expected size
					// is passed along with the job.
					fileDownloadData.setUrl(blobKey);
					fileDownloadData.setFilesize(fileSize);

					if (!DownloaderQueue.checkElementExist(fileDownloadData)) {
						DownloaderQueue.addJob(fileDownloadData);
					}
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "SUCCESS"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			} else if (action.equalsIgnoreCase("autoDeleteFiles")) {
			try {
				JSONArray fileName = args.getJSONArray(0);
				for (int i = 0; i < fileName.length(); i++) {
					String mFileName = fileName.get(i).toString();
					if (mFileName.contains("file://")) {
						mFileName = mFileName.replace("file://", "");
					}
					File autoDeleteFile = new File(mFileName);
					if (autoDeleteFile.exists()) {
						// The result of delete is ignored, so a file that can't be removed still
						// leads to a "success" reply.
						autoDeleteFile.delete();
					}
				}
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, "success"));

			} catch (JSONException e) {
				e.printStackTrace();
				// Failures still reply with status OK; only the "failure" text tells the caller
				// apart from success.
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, "failure"));
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, "failure"));
			}
		} else if (action.equalsIgnoreCase("size")) {
			try {
				String fileName = args.getString(0);
				if (fileName.contains("file://")) {
					fileName = fileName.replace("file://", "");
				}
				File autoDeleteFile = new File(fileName);
				long fileSize = 0;

				// A missing file reports "0", the same as an empty file, so callers can't tell the
				// two apart from this value.
				if (autoDeleteFile.exists()) {
					fileSize = autoDeleteFile.length();
				}
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, fileSize + ""));
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, "0"));
			}
		} else if (action.equalsIgnoreCase("check")) {
			try {
				String fileName = args.getString(0);

				// The answer goes back as the text "true" or "false", not as a JSON boolean.
				boolean isExist = DownloadService.isDownloaded(fileName);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isExist + ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		} else if (action.equalsIgnoreCase("checkongoingdownload")) {
			try {
				JSONObject responseObj = new JSONObject(args.getString(0));

				String fileName = responseObj.getString("path");
				if (fileName.contains("file://")) {
					fileName = fileName.replace("file://", "");
				}
				File autoDeleteFile = new File(fileName);

				// java.io.File.length gives 0 for a missing file, so an ongoing download that
				// hasn't created its file yet reports currSize 0 instead of failing.
				long fileSize = autoDeleteFile.length();
				responseObj.put("currSize", fileSize);
				responseObj.put("path", fileName);
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, responseObj.toString()));
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, "null"));
			}
		} else if (action.equalsIgnoreCase("queuesize")) {
			try {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, DownloadService.downloadHistory.size() + ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		} else if (action.equalsIgnoreCase("deleteNotificationFile")) {
			try {
				String tempDir = args.getString(0);
				String fileName = args.getString(1);
				String baseLocation = args.getString(2);
				// Builds the path external storage root + "/" + baseLocation + "/" + tempDir + "/"
				// + fileName. This branch sends no reply on success or on failure.
				String deletePath = android.os.Environment.getExternalStorageDirectory().getPath() + "/";
				deletePath = deletePath + baseLocation + "/" + tempDir + "/" + fileName;

				try {
					File autoDeleteFile = new File(deletePath);
					if (autoDeleteFile.exists()) {
						autoDeleteFile.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else if (action.equals("notificationXml")) {
			try {
				String notification_obj = args.getString(0);
				DownloadService.notificationConfig(notification_obj);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else if (action.equalsIgnoreCase("getNotfFilePath")) {
			try {
				String mPath = android.os.Environment.getExternalStorageDirectory().getPath() + "/";
				if (mPath != null) {
					callbackContext.sendPluginResult(new PluginResult(SUCCESS, mPath + ""));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action.equalsIgnoreCase("camera")) {
			try {
				// args[1] turns selfie mode on only when it equals "true" ignoring case. With a
				// single argument getString throws, and the catch turns selfie mode off.
				if ((args != null) && (args.length() != 0)) {
					String mode = args.getString(1);
					if ((mode == null) || !mode.equalsIgnoreCase("true")) {
						CameraActivity.setSelfiMode(false);
					} else {
						CameraActivity.setSelfiMode(true);
					}
				}
			} catch (Exception e1) {
				/* Selfie Mode is off */
				CameraActivity.setSelfiMode(false);
				e1.printStackTrace();
			}
			try {
				Intent intent = new Intent(this.cordova.getActivity(), CameraActivity.class);
				// CameraActivity receives the callback and activity through static fields. These
				// must be set before startActivity, because the new activity replies through them,
				// not through this plugin.
				CameraActivity.callbackContext = callbackContext;
				CameraActivity.mActivity = this.cordova.getActivity();
				this.cordova.getActivity().startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		} else if (action.equalsIgnoreCase("messages")) {
			// Nothing to do for messages
		} else if (action.equals("isGPSEnabled")) {
			boolean GPSEnabled = false;
			LocationManager lma = (LocationManager) this.cordova.getActivity()
					.getSystemService(Context.LOCATION_SERVICE);
			// exceptional case when enable gps in app and we disable GPS then lma.getAllProviders() or lma.isProviderEnabled(PROVIDER) throw an exception 
			try {
				// A device with no GPS provider at all counts as enabled here, while the Status
				// branch treats the same case as "NETWORK". If the lookup throws, GPSEnabled stays
				// false and the reply is ERROR.
				GPSEnabled = lma.getAllProviders().contains(LocationManager.GPS_PROVIDER)?lma.isProviderEnabled(LocationManager.GPS_PROVIDER):true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			callbackContext.sendPluginResult(GPSEnabled ? new PluginResult(PluginResult.Status.OK)
					: new PluginResult(PluginResult.Status.ERROR));
		} else if (action.equals("redirectToSettings")) {
			launchGpsSettings();
		} else if (action.equals("Status")) {
			LocationManager lma = (LocationManager) this.cordova.getActivity()
					.getSystemService(Context.LOCATION_SERVICE);
			boolean GPSEnabled = false;
			// exceptional case when enable gps in app and we disable GPS then
			// lma.getAllProviders() or lma.isProviderEnabled(PROVIDER) throw an exception 
			try {
				// With no GPS provider this gives false, so the reply is "NETWORK".
				GPSEnabled = lma.getAllProviders().contains(LocationManager.GPS_PROVIDER)?lma.isProviderEnabled(LocationManager.GPS_PROVIDER):false;
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
			if (GPSEnabled) {
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, "GPS"));
			} else {

				callbackContext.sendPluginResult(new PluginResult(SUCCESS, "NETWORK"));
			}
		} else if (action.equals("netDate")) {
			try {
				Location location = null;
				// Uses LocationService's shared manager when periodic location is on, and
				// otherwise the app's own manager. Both paths try GPS first and fall back to the
				// network provider only when GPS has no fix.
				if (Constants.PERIODIC_LOCATION_SERVICES_REQUIRED) {
					if (LocationService.locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
						location = LocationService.locationManager
								.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					}

					if ((location == null) && LocationService.locationManager.getAllProviders().contains(
							LocationManager.NETWORK_PROVIDER)) {
						location = LocationService.locationManager
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				} else {

					LocationManager locManager = (LocationManager) this.cordova.getActivity()
							.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
					if (locManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
						location = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					}

					if ((location == null) && locManager.getAllProviders().contains(
							LocationManager.NETWORK_PROVIDER))
					{
						location = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				}

				// The reply is the fix time in epoch milliseconds as text. When neither provider
				// has a fix, no reply is sent.
				if (location != null) {
					long mTime = location.getTime();
					callbackContext.sendPluginResult(new PluginResult(SUCCESS, mTime + ""));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action.equalsIgnoreCase("userNameInCrashReport")) {
			try {
				// Adding user name to crash report
				ACRA.getErrorReporter().putCustomData("userName", args.getString(0));
				callbackContext.sendPluginResult(new PluginResult(SUCCESS));
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (action.equalsIgnoreCase("getdeviceID")) {
			PluginResult.Status status = PluginResult.Status.OK;
			try {
				final JSONObject jso = new JSONObject();
				final GCMClientManager pushClientManager;
				pushClientManager = new GCMClientManager(this.cordova.getActivity(), Constants.SENDER_ID);
				pushClientManager.registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler()
				{
					@Override
					public void onSuccess(String registrationId, boolean isNewRegistration)
					{
						// registrationId is stored only for an existing registration. A new
						// registration is reported as regId "".
						if (!isNewRegistration) {
							try {
								jso.put("regId", registrationId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							try {
								jso.put("regId", "");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});

				// jso is serialised at this moment, so the reply holds only what the handler has
				// already put in it. If the handler hasn't run yet, the reply is "{}".
				callbackContext.sendPluginResult(new PluginResult(status, jso.toString()));

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (action.equalsIgnoreCase("getEncryptedData")) {
			try {
				// args[0] is encrypted by CrenDentialEncryption and the result is returned as
				// text.
				String encryptVal = new CrenDentialEncryption().encrypt(args.getString(0));
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, encryptVal + ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action.equalsIgnoreCase("deleteFile")) {
			try {

				JSONArray fileJson = args.getJSONArray(0);
				String storagePath = android.os.Environment.getExternalStorageDirectory().getPath() + "/";
				// With a folder name configured, the base becomes external
				// storage/Android/data/<package>/<folder>/. Otherwise it is the storage root. Each
				// entry of args[0] is a path relative to that base.
				if (Constants.Files_Folder_Name != null) {
					storagePath = android.os.Environment.getExternalStorageDirectory().getPath() + "/"
							+ "Android/data/" + Constants.PACKAGE_NAME + "/" + Constants.Files_Folder_Name + "/";
				}

				for (int i = 0; i < fileJson.length(); i++) {
					String mPath = storagePath + fileJson.get(i).toString();

					// A failure on one file is caught here, so the loop goes on to the remaining
					// files. No reply is sent for this action.
					try {
						File autoDeleteFile = new File(mPath);
						if (autoDeleteFile.exists()) {
							autoDeleteFile.delete();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else if (action.equalsIgnoreCase("getFilePath")) {
			try {
				String mPath;
				// Uses the same base-path rule as deleteFile, so the paths the caller gets from
				// here line up with the relative paths deleteFile expects.
				if (Constants.Files_Folder_Name == null) {

					mPath = android.os.Environment.getExternalStorageDirectory().getPath() + "/";
				} else {
					mPath = android.os.Environment.getExternalStorageDirectory().getPath() + "/" + "Android/data/"
							+ Constants.PACKAGE_NAME + "/" + Constants.Files_Folder_Name + "/";
				}

				if (mPath != null) {
					callbackContext.sendPluginResult(new PluginResult(SUCCESS, mPath + ""));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (action.equalsIgnoreCase("getdeviceDetails")) {
			try {
				TelephonyManager tm = (TelephonyManager) this.cordova.getActivity().getSystemService(
						Context.TELEPHONY_SERVICE);
				// TelephonyManager and the Cordova interface are passed to DeviceDetails, which
				// builds the returned string.
				String deviceDetails = new DeviceDetails().getdeviceDetails(tm, cordova);
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, deviceDetails + ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action.equalsIgnoreCase("dateSettingRedirect")) {
			Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
			// FLAG_ACTIVITY_NEW_TASK is required because the settings screen is started from the
			// application context, not from an activity. No reply is sent.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Setting the
															// flag for the
															// new task.
			this.cordova.getActivity().getApplicationContext().startActivity(intent);
		} else if (action.equalsIgnoreCase("getRamDetails")) {
			try {
				Debug.MemoryInfo[] memInfo = null;
				final ActivityManager activityManager = (ActivityManager) this.cordova.getActivity()
						.getApplicationContext().getSystemService(
								this.cordova.getActivity().getApplicationContext().ACTIVITY_SERVICE);

				// Get a list of running apps
				final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

				// Make a list of the running apps and sort it
				final Map<Integer, String> pidMap = new TreeMap<Integer, String>();
				for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos) {
					pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
				}

				// Get the ACTUAL app memory usage
				final Iterator<Integer> itr = pidMap.keySet().iterator();
				while (itr.hasNext()) {
					final int[] pids = new int[1];
					pids[0] = itr.next();

					memInfo = activityManager.getProcessMemoryInfo(pids);
					for (Debug.MemoryInfo memoryInfo : memInfo) {
						final String tag = String.format("** MEMINFO in pid %d [%s] **\n", pids[0],
								pidMap.get(pids[0]));
						final int total_pss_memory = memoryInfo.getTotalPrivateDirty();
						final int total_pss = memoryInfo.getTotalPss();
						final int total_shared = memoryInfo.getTotalSharedDirty();

					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (action.equalsIgnoreCase("getGPS")) {
			double longitude = 0.0;
			double latitude = 0.0;
			double accuracy = 0.0;
			double altitude = 0.0;

			LocationManager locationManager = (LocationManager) this.cordova.getActivity().getSystemService(
					Context.LOCATION_SERVICE);
			List<String> providers = locationManager.getProviders(true);

			// Starts far above any real accuracy value, so the first fix found is taken. After
			// that only a smaller, more accurate value replaces it. For example, GPS at 12 beats
			// network at 40.
			float bestAccuracy = 1000000;
			// Keep the most accurate last known location of all enabled providers
			for (String provider : providers) {
				Location l = locationManager.getLastKnownLocation(provider);

				if (l == null) {
					continue;
				}
				float accuracy_f = l.getAccuracy();
				if ((bestAccuracy > accuracy_f)) {
					latitude = l.getLatitude();

					longitude = l.getLongitude();
					accuracy = l.getAccuracy();
					altitude = l.getAltitude();
					bestAccuracy = (float) accuracy;
				}
			}

			// Replies "lat~lng~accuracy~altitude". With no fix from any enabled provider it sends
			// "0.0~0.0~0.0~0.0".
			callbackContext.sendPluginResult(new PluginResult(SUCCESS, latitude + "~" + longitude + "~"
					+ accuracy + "~" + altitude));

		} else if (action.equalsIgnoreCase("saveOrsend")) {
			try {
				// Extracts every double-quoted substring of args[0]'s text, so ["A1","B2"] gives
				// A1 and B2. Each id gets a queued job that sets its uploadChoice to "Send". No
				// reply is sent.
				String[] reqIds = StringUtils.substringsBetween(args.get(0).toString(), "\"", "\"");
				for (int loop = 0; loop < reqIds.length; loop++) {
					JSONObject queryObj = new JSONObject();
					queryObj.put("methodName", "changeAttributeValue");
					queryObj.put("reqID", reqIds[loop]);
					queryObj.put("attributeName", "uploadChoice");
					queryObj.put("attributeValue", "Send");
					JobsQueue.addJob(queryObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (action.equalsIgnoreCase("networkStrength")) {
			try {
				ConnectivityManager conMgr = (ConnectivityManager) this.cordova.getActivity().getSystemService(
						Context.CONNECTIVITY_SERVICE);
				// Connected means an active network exists that is both available and connected.
				// Connecting doesn't count, which is stricter than isOnline.
				boolean isConnected = (conMgr.getActiveNetworkInfo() == null) || !conMgr.getActiveNetworkInfo().isAvailable()
						|| !conMgr.getActiveNetworkInfo().isConnected() ? false
						: true;
				int signalStrength = 0;
				if (isConnected) {
					NetworkInfo activeNetworkInfo = conMgr.getActiveNetworkInfo();
					if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						WifiManager wifiManager;
						wifiManager = (WifiManager) this.cordova.getActivity().getApplicationContext().getSystemService(
								Context.WIFI_SERVICE);
						if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
							List<ScanResult> scanResults = wifiManager.getScanResults();
							for (ScanResult result : scanResults) {
								if (result.BSSID.equals(wifiManager.getConnectionInfo().getBSSID())) {
									int level = WifiManager.calculateSignalLevel(
											wifiManager.getConnectionInfo().getRssi(), result.level);
									signalStrength = (level * 100) / result.level;
								}
							}

						}
					} else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						TelephonyManager mTelephonyManager = (TelephonyManager) this.cordova.getActivity()
								.getSystemService(Context.TELEPHONY_SERVICE);
						if (mTelephonyManager.getAllCellInfo() != null) {
							// Reads the first cell entry as GSM. Any exception on this path, such
							// as a cast or index failure, falls to the catch and replies ERROR
							// with its message.
							CellInfoGsm cellinfogsm = (CellInfoGsm) mTelephonyManager.getAllCellInfo().get(0);
							CellSignalStrengthGsm cellSignalStrengthGsm = cellinfogsm.getCellSignalStrength();
							signalStrength = cellSignalStrengthGsm.getDbm();
						} else {
							NeighboringCellInfo neighboringCellInfo = mTelephonyManager
									.getNeighboringCellInfo().get(0);
							signalStrength = neighboringCellInfo.getRssi();
						}
						mTelephonyManager.listen(new PhoneStateListener()
						{
							@Override
							public void onSignalStrengthsChanged(SignalStrength signalStrength)
							{
								int signalStrengthValue = signalStrength.getGsmSignalStrength();
								super.onSignalStrengthsChanged(signalStrength);
							}
						}, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
					}
				}
				// Disconnected devices get 0. Mobile networks report a dBm or RSSI value from the
				// platform, so the number's meaning depends on the network type.
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, signalStrength));

			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.sendPluginResult(new PluginResult(ERROR, e.getMessage()));
			}
		} else if (action.equals("redirectToAppStore")) {
			launchAppStore();
		} else if (action.equals("checkNetworkStatus")) {
			ConnectivityManager conMgr = (ConnectivityManager) this.cordova.getActivity().getSystemService(
					Context.CONNECTIVITY_SERVICE);
			// Same rule as networkStrength: available and connected, not just connecting. The
			// reply is "true" or "false" as text.
			boolean isConnected = (conMgr.getActiveNetworkInfo() == null) || !conMgr.getActiveNetworkInfo().isAvailable()
					|| !conMgr.getActiveNetworkInfo().isConnected() ? false : true;
			callbackContext.sendPluginResult(new PluginResult(SUCCESS, isConnected + ""));
		} else if (action.equals("latestUpdate")) {
			// Read and delete together make this one-shot: a second call returns an empty array
			// until new rows arrive, and the notification flag is cleared.
			JSONArray readResult = Database.readRecords("latestUpdate", "");
			Database.delete("latestUpdate", "");
			Constants.lastUpdateNotification = false;
			callbackContext.sendPluginResult(new PluginResult(SUCCESS, readResult));
		} else if (action.equals("latestUpdateRequired")) {
			// Replies with the flag that latestUpdate clears and readAppJobsTable may reset.
			callbackContext.sendPluginResult(new PluginResult(SUCCESS, Constants.lastUpdateNotification));
		} else if (action.equals("fetchAppsJob")) {
			String condition = "";
			JSONObject responseObj = null;
			try {
				if (args.length() > 0) {
					responseObj = args.getJSONObject(0);
				}
				if (responseObj == null) {
					condition = "";
				} else {
					// Turns each key/value pair into key = 'value', joined with AND, doubling
					// single quotes inside values. For example, {"status":"Pending","user":"o'k"}
					// gives WHERE status = 'Pending' AND user = 'o''k'. Keys are used as column
					// names exactly as given.
					condition = "WHERE ";
					Iterator<String> iter = responseObj.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						condition += key + " = '" + responseObj.getString(key).replace("'", "''") + "'";
						if (iter.hasNext()) {
							condition += " AND ";
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The ordering is appended even when there are no filters, so an empty args gives just
			// " ORDER BY reqId DESC".
			condition += " ORDER BY reqId DESC";
			JSONArray readResult = Database.readRecords("AppsJobs", condition);
			callbackContext.sendPluginResult(new PluginResult(SUCCESS, readResult));
		} else if (action.equals("fetchAppsJobwithCondition")) {
			String condition = "";
			JSONObject responseObj = null;
			try {
				if (args.length() > 0) {
					responseObj = args.getJSONObject(0);
				}
				if (responseObj != null) {
					// The condition text is passed to readRecords unchanged, so the caller
					// supplies any WHERE or ORDER BY clause itself.
					condition = responseObj.get("condition").toString();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			JSONArray readResult = Database.readRecords("AppsJobs", condition);
			callbackContext.sendPluginResult(new PluginResult(SUCCESS, readResult));
		} else if (action.equalsIgnoreCase("geofenceTransitionHandler")) {
			/** Open Code For Geofencing **/
			try {
				String message = "";
				String input = args.getString(0);
				if (input != null) {
					// args[1] is the transition type; anything other than ENTER or EXIT leaves
					// message empty and replies "".
					String transistionType = args.getString(1);
					GeofenceTransitionHandler transitionHandler = new GeofenceTransitionHandler();
					if ((transistionType != null) && transistionType.equalsIgnoreCase("ENTER")) {
						String enterEntry = transitionHandler.handleEnterTransition(input);
						if (!enterEntry.equals("EMPTY")) {
							// input is split on "@@" and its third field is used as the place name
							// in the message. Input with fewer than three fields throws, and then
							// no reply is sent.
							message = input.split("@@")[2] + " ENTERED";
						} else {
							message = "You've already entered " + input.split("@@")[2];
						}
					} else if ((transistionType != null) && transistionType.equalsIgnoreCase("EXIT")) {
						message = transitionHandler.handleExitTransition(input);
					}
				}
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
			} catch (Exception e) {
				e.printStackTrace();
			}
			/** Close Code For Geofencing **/
			return true;
		} else if (action.equalsIgnoreCase("clientFilesConfiguration")) {
			try {
				String project = args.get(0).toString();
				JSONObject resultObj = new JSONObject();
				if ((project != null) && (project != "null")) {
					// A project name selects that project's properties; otherwise all properties
					// are read without a project.
					resultObj = ReadPropertyFile.getAllProperty(project);
				} else {
					resultObj = ReadPropertyFile.getAllProperty();
				}
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, resultObj));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action.equalsIgnoreCase("readAppJobsTable")) {
			// For each schema entry whose table exists, an empty table is dropped and recreated
			// from the current DDL. A non-empty table gets a trial insert of dummyData: success
			// means the table accepts the current shape and the dummy row is removed with
			// deleteQuery. Failure (-1) rebuilds the table and re-inserts the old rows.
			try {
				SQLiteTableSchema schemaObj = new SQLiteTableSchema();
				JSONObject tableSchemas = schemaObj.tableSchema();
				Iterator<String> schemakeys = tableSchemas.keys();
				while (schemakeys.hasNext()) {
					String key = schemakeys.next();
					JSONObject ddl_query_set = tableSchemas.getJSONObject(key);
					if (Database.checkExistingTables(ddl_query_set.get("tableName").toString())) {
						JSONArray tableRecords = Database.readRecords(
								ddl_query_set.get("tableName").toString(), "");
						if ((tableRecords == null) || (tableRecords.length() == 0)) {
							Database.dropTable(ddl_query_set.get("tableName").toString());
							Database.createNewTables(ddl_query_set.get("query").toString(), Boolean
									.parseBoolean(ddl_query_set.get("indexReq").toString()), ddl_query_set
									.get("indexName").toString(), ddl_query_set.get("tableName").toString(),
									ddl_query_set.get("indexCols").toString());

							if (ddl_query_set.get("tableName").toString().equalsIgnoreCase(
									"latestUpdate")) {
								// After latestUpdate is rebuilt, the notification flag is cleared
								// if the table has no rows, so latestUpdateRequired doesn't report
								// an update that no longer exists.
								if (Database.getCount("latestUpdate", "") == 0) {
									Constants.lastUpdateNotification = false;
								}
							}
						} else {
							JSONArray dummyArray = new JSONArray();
							dummyArray.put(ddl_query_set.getJSONObject("dummyData"));
							long insertStatus = Database.insert(ddl_query_set.get("tableName").toString(),
									dummyArray);
							if (insertStatus != -1) {
								String deleteQuery = ddl_query_set.get("deleteQuery").toString();
								Database.delete(ddl_query_set.get("tableName").toString(), deleteQuery);
							} else if ((tableRecords != null) && (tableRecords.length() > 0)) {
								Database.dropTable(ddl_query_set.get("tableName").toString());
								Database.createNewTables(ddl_query_set.get("query").toString(), Boolean
										.parseBoolean(ddl_query_set.get("indexReq").toString()),
										ddl_query_set.get("indexName").toString(), ddl_query_set.get(
												"tableName").toString(), ddl_query_set.get("indexCols")
												.toString());
								Database.insert(ddl_query_set.get("tableName").toString(), tableRecords);

								if (ddl_query_set.get("tableName").toString().equalsIgnoreCase(
										"latestUpdate")) {
									if (Database.getCount("latestUpdate", "") == 0) {
										Constants.lastUpdateNotification = false;
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The reply is always OK with empty text, even when the loop above stopped on an
			// exception.
			callbackContext.sendPluginResult(new PluginResult(SUCCESS, ""));
		} else if ("checkFilePathExistOrNot".equalsIgnoreCase(action)) {
			try {
				String filePath = args.getString(0);

				if (filePath.contains("file://")) {
					filePath = filePath.replace("file://", "");
				}
				File mFile = new File(filePath);

				boolean isFileExists = mFile.exists();
				// Unlike the "check" branch, this one replies with a JSON boolean, not text.
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, isFileExists));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ("JAVADB".equalsIgnoreCase(action)) {
			try {
				// args[0] is passed as-is, and a null result becomes "".
				Object returnObject = SQLiteOperations.executeSqliteOperations(args.get(0));
				if (returnObject == null) {
					returnObject = "";
				}
				String resultText = returnObject.toString();
				PluginResult pluginResult = new PluginResult(SUCCESS, resultText);
				// keepCallback leaves the JavaScript callback registered, so it can receive more
				// results after this one.
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		} else if ("getGPSThroughService".equals(action)) {
			// Starts NewLocationService only when no instance is running, so repeated calls don't
			// send it extra start commands.
			if (!isServiceRunning(NewLocationService.class)) {
				Context mContext = this.cordova.getActivity().getApplicationContext();
				Intent locationObj = new Intent(mContext.getApplicationContext(), NewLocationService.class);
				mContext.startService(locationObj);
			}

			SingletonGtrStr singletonGtrStr = SingletonGtrStr.getInstance();

			String Latitude = "" + singletonGtrStr.getLatitude();
			String Longitude = "" + singletonGtrStr.getLongitude();
			String Accuracy = "" + singletonGtrStr.getAccuracy();
			String lastGpsUpdateTime = "" + singletonGtrStr.getGPSUpdateTimeInMl();
			double mAccuracy = singletonGtrStr.getAccuracy();

			// A latitude of "0.0" stands for no fix yet. That case, or accuracy above
			// gps_desiredaccuracy, hands the callback to resolveGPS, which then owns the reply.
			if (Latitude.equals("0.0") || (mAccuracy > gps_desiredaccuracy)) {
				NewLocationService.resolveGPS(mAccuracy, callbackContext);
			} else {
				callbackContext
						.sendPluginResult(new PluginResult(SUCCESS, Latitude + "~" + Longitude + "~" + Accuracy
								+ "~" + lastGpsUpdateTime));
			}
		} else if ("NewLocationService".equals(action)) {
			Context mContext = this.cordova.getActivity().getApplicationContext();
			Intent locationObj = new Intent(mContext.getApplicationContext(), NewLocationService.class);
			mContext.startService(locationObj);
			callbackContext.sendPluginResult(new PluginResult(SUCCESS, "true"));
		} else if ("DOWNLOAD_IMAGE_IN_BACKGROUND".equalsIgnoreCase(action)) {
			// Runs on an AsyncTask so the table scans and file checks stay off the calling thread.
			// The reply is sent as soon as the task starts.
			AsyncTask<Object, Void, Boolean> downloadTask = new AsyncTask<Object, Void, Boolean>()
			{
				@Override
				protected Boolean doInBackground(Object... params)
				{
					/** Background DownLoad Task **/
					try {

						JSONObject userData = (JSONObject) params[0];
						// Both values come from "dirName". fileName has the scheme removed and is
						// used for local paths and existence checks, while mDir keeps it and
						// becomes the download target directory.
						String fileName = userData.getString("dirName");
						String mDir = userData.getString("dirName");
						if (fileName.contains("file://")) {
							fileName = fileName.replace("file://", "");
						}

						// downloadImgConfig maps each table name to an array of column suffixes.
						// Every suffix p stands for the column triple fileName p, blobKey p and
						// filePath p.
						JSONObject tableCol = userData.getJSONObject("downloadImgConfig");

						String customQuery = "";
						if (userData.has("filterCond")) {
							customQuery = userData.getString("filterCond");
						}

						for (Iterator<String> iter = tableCol.keys(); iter.hasNext();) {

							String tableName = iter.next();

							JSONArray colName = tableCol.getJSONArray(tableName);

							String condition = "";
							String columnName = "";

							for (int counter = 0; counter < colName.length(); counter++) {

								String prefix = colName.getString(counter);
								columnName += "fileName" + prefix + ",";
								columnName += "blobKey" + prefix + ",";
								columnName += "filePath" + prefix + ",";

								if (counter == 0) {
									condition += " WHERE (";
								}

								// Each suffix adds filePath p = '' OR, so the query picks rows
								// where any image path is still empty.
								condition += "filePath" + prefix + " = '' OR ";

							}
							// Cuts the final " OR " (4 characters) and closes the bracket. For
							// example, suffixes ["1","2"] give " WHERE (filePath1 = '' OR
							// filePath2 = '')". It needs at least one suffix: an empty array makes
							// substring throw, and the outer catch then ends the whole task.
							condition = condition.substring(0, condition.length() - 4) + ")";

							// filterCond is appended straight after the closing bracket, so it has
							// to start with its own connector, such as " AND ...".
							condition += customQuery;

							columnName = columnName.substring(0, columnName.length() - 1);

							if (Database.checkExistingTables(tableName)) {

								String selectQuery = "SELECT DISTINCT " + columnName + " FROM " + tableName
										+ condition;
								JSONArray tableResult = (JSONArray) Database.executeRawQuery(selectQuery);
								for (int counter = 0; counter < tableResult.length(); counter++) {
									JSONObject tableObj = tableResult.getJSONObject(counter);
									for (int colCounter = 0; colCounter < colName.length(); colCounter++) {
										String prefix = colName.getString(colCounter);

										// Only empty path columns are handled. A missing file is
										// queued for download along with the update data, while a
										// file already on disk only has its path written back.
										if (tableObj.optString("filePath" + prefix, "").equals("")) {
											String ImageName = tableObj.optString("fileName" + prefix, "");
											String BlobURL = tableObj.optString("blobKey" + prefix, "");

											if (!ImageName.equals("") && !BlobURL.equals("")) {
												String filepath = fileName + ImageName;

												File file = new File(filepath);

												if (!file.exists()) {
													// The update matches rows by file name, so every row
													// that shares that image name gets the new path.
													String fileCondition = "where fileName" + prefix + " = '"
															+ ImageName.replace("'", "''") + "'";
													JSONObject filePathObj = new JSONObject();
													filePathObj.put("filePath" + prefix, filepath);
													FileDownloadData fileDownloadData = new FileDownloadData();
													fileDownloadData.setFileName(ImageName);
													fileDownloadData.setTargetDirectory(mDir);
													fileDownloadData.setUrl(BlobURL);
													fileDownloadData.setCondition(fileCondition);
													fileDownloadData.setFilePathObj(filePathObj);
													// These settings ask the download job to write
													// filePathObj into tableName, for rows matching
													// fileCondition, after the download finishes.
													fileDownloadData.setUpdateFilePathAfterDownload(true);
													fileDownloadData.setTableName(tableName);

													if (!DownloaderQueue.checkElementExist(fileDownloadData)) {
														DownloaderQueue.addJob(fileDownloadData);
													}
												} else {

													JSONObject filePathObj = new JSONObject();
													filePathObj.put("filePath" + prefix, filepath);
													String fileCondition = "where fileName" + prefix + " = '"
															+ ImageName.replace("'", "''") + "'";

													try {

														Database.update(tableName, filePathObj, fileCondition);

													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}
										}
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The Boolean result isn't used; the caller gets its reply right after
					// execute.
					return null;
				}
			};

			try {
				downloadTask.execute(args.get(0));
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, "SUCCESS"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ("CHANGE_JAVA_CONFIGURATION".equals(action)) {
			try {
				JSONObject config = (JSONObject) args.get(0);
				String enableString = config.getString("key");
				// Only "enableSqliteConnection" changes anything, and only toward enabled. Any
				// other key still replies SUCCESS.
				if ("enableSqliteConnection".equals(enableString)) {
					Constants.isSqliteEnabled = true;
				}
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, "SUCCESS"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ("START_BACKGROUND_DATASYNC_ON_LOGIN".equals(action)) {
			try {
				DownloadService downloadService = new DownloadService();
				Context mContext = this.cordova.getActivity().getApplicationContext();
				// Runs the DownloadService background job at once with the application context.
				downloadService.runBackgroundJobNow(mContext);
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, "SUCCESS"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action.equalsIgnoreCase("getdevicePermissionsInfo")) {
			try {
				DeviceDetails permissionObj = new DeviceDetails();
				String[] permissionString = { "android.permission.ACCESS_WIFI_STATE",
						"android.permission.INTERNET", "android.permission.ACCESS_COARSE_LOCATION",
						"android.permission.ACCESS_LOCATION_EXTRA_COMMANDS",
						"android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA",
						"android.permission.ACCESS_NETWORK_STATE", "android.permission.WRITE_EXTERNAL_STORAGE",
						"android.permission.READ_EXTERNAL_STORAGE", };
				// Checks a fixed list of nine permissions and returns the DeviceDetails result as
				// text.
				String hasPermission = permissionObj.hasPermissions(this.cordova.getActivity().getApplicationContext(),
						permissionString);
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, hasPermission + ""));
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.sendPluginResult(new PluginResult(ERROR, "Failed to get permissions"));
			}
		} else if (action.equalsIgnoreCase("automaticDateTime")) {
			boolean isTimeAutomatic = false;
			String action_value = args.optString(0, "null");
			// "true" opens the date settings, and "false" asks whether automatic time is on.
			// Anything else, including a missing arg ("null"), just replies "true".
			if (action_value.equalsIgnoreCase("true")) {
				DeviceDetails deviceObj = new DeviceDetails();
				deviceObj.goToDateSetting(this.cordova.getActivity().getApplicationContext());
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, "true"));
			} else if (action_value.equalsIgnoreCase("false")) {
				try {
					DeviceDetails deviceObj = new DeviceDetails();
					isTimeAutomatic = deviceObj.isTimeAutomatic(this.cordova.getActivity()
							.getApplicationContext());
					callbackContext.sendPluginResult(new PluginResult(SUCCESS, isTimeAutomatic + ""));
				} catch (Exception e) {
					e.printStackTrace();
					callbackContext.sendPluginResult(new PluginResult(ERROR, "Failed"));
				}
			} else {
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, "true"));
			}
			/** Open Code For Geofencing **/
		} else if (action.equalsIgnoreCase("InitalizeOrResetGeofence")) {
			String action_value = args.optString(0, "");
			/**
			 * DATA ->
			 * [InitalizeOrResetGeo,USERNAME,GEOFENCE_RADIUS,LOCATION_MODE,GEOFENCINGDISTANCE
			 * ,T2S_ENABLE] ;
			 **/
			if (action_value.equalsIgnoreCase("Initialize")) {
				Context mContext = this.cordova.getActivity().getApplicationContext();
				SharedPreferences locationPreference = mContext.getSharedPreferences("ApplicateGeofence",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor locationEditor = locationPreference.edit();
				boolean geoFENCE_ENABLE = locationPreference.getBoolean("IS_ENABLE", false);
				String geoFENCE_USERNAME = locationPreference.getString("USERNAME", null);
				// Initializes only on first use, when geofencing isn't enabled and no user is
				// stored. Otherwise the stored settings are kept and the reply is plain "true".
				if (!geoFENCE_ENABLE && (geoFENCE_USERNAME == null)) {
					locationEditor.clear();
					locationEditor.putBoolean("IS_ENABLE", true);
					locationEditor.putString("USERNAME", args.optString(1, null));
					// A literal "null" radius becomes "500.0". A missing arg falls to optString's
					// own "500.0" default in the else branch.
					if (args.optString(2, "").equals("null")) {
						locationEditor.putString("RADIUS", "500.0");
					} else {
						locationEditor.putString("RADIUS", args.optString(2, "500.0"));
					}
					locationEditor.putString("MODE", args.optString(3, "AUTO"));
					locationEditor.putString("GEODISTANCE", args.optString(4, "DEFAULT"));
					locationEditor.putBoolean("T2S", args.optBoolean(5, true));
					locationEditor.commit();
					// The "~SHOWINSTRUCTIONS" suffix lets the caller tell a first initialization
					// apart from the plain "true" of later calls.
					callbackContext.sendPluginResult(new PluginResult(SUCCESS, "true~SHOWINSTRUCTIONS"));
				} else {
					callbackContext.sendPluginResult(new PluginResult(SUCCESS, "true"));
				}
			} else if (action_value.equalsIgnoreCase("Reset")) {
				Context mContext = this.cordova.getActivity().getApplicationContext();
				SharedPreferences locationPreference = mContext.getSharedPreferences("ApplicateGeofence",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor locationEditor = locationPreference.edit();
				// Reset clears the stored settings, empties both geofence tables, then sends the
				// STOP action to NewLocationService.
				locationEditor.clear();
				locationEditor.commit();
				// Clearing All Old data from SQLITE Database
				Database.executeRawQuery("DELETE FROM NewGeofence");
				Database.executeRawQuery("DELETE FROM " + ReadPropertyFile.getProperty("GEOFENCE_DATA_TABLE"));
				// Stopping Old Service immediately
				Context context = this.cordova.getActivity().getApplicationContext();
				Intent stopIntent = new Intent(context, NewLocationService.class);
				stopIntent.setAction("STOP");
				context.startService(stopIntent);
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, "true"));
			} else if (action_value.equalsIgnoreCase("Status")) {
				String status = Geofence.getStatusOfOutlet(args.optString(1, "NA"));
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, status));
			} else if (action_value.equalsIgnoreCase("Insert")) {
				Geofence geofence = Geofence.getInstance();
				// manualInOut's result is returned as text through String.valueOf.
				String entryFlag = String.valueOf(geofence.manualInOut(args.optString(1, "NULL")));
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, entryFlag));
			} else {
				callbackContext.sendPluginResult(new PluginResult(ERROR, "false"));
			}
			/** Close Code For Geofencing **/
		} else if (action.equalsIgnoreCase("FetchOutletDistanceThroughJava")) {
			OutletDistanceCalculator distanceCalculator = new OutletDistanceCalculator();
			// The result of isEligibleToRun is ignored, and the reply is always "true".
			distanceCalculator.isEligibleToRun();
			callbackContext.sendPluginResult(new PluginResult(SUCCESS, "true"));
		}
		else if("CREATE_FRESHDESK_TICKET".equals(action)) {
			try {
				// args[0] must already be a JSON object. A string payload makes the cast throw,
				// and the catch replies ERROR.
				JSONObject requestJson = (JSONObject) args.get(0);
				CreateTicket ticketObj = new CreateTicket();
				JSONObject jsonData = ticketObj.createTicket(requestJson);
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, jsonData));
			}catch (Exception e) {
				callbackContext.sendPluginResult(new PluginResult(ERROR, "Ticket Creation Failed...!"));
				e.printStackTrace();
			}
		}
		else if("UPDATE_FRESHDESK_TICKET".equals(action)) {
			try {
				JSONObject requestJson = (JSONObject) args.get(0);
				CreateTicket ticketObj = new CreateTicket();
				JSONObject jsonData = ticketObj.updateTicket(requestJson);
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, jsonData));
			}catch (Exception e) {
				callbackContext.sendPluginResult(new PluginResult(ERROR, "Ticket Updation Failed...!"));
				e.printStackTrace();
			}
		}
		else if("UPDATE_NOTE_FRESHDESK_TICKET".equals(action)) {
			try {
				JSONObject requestJson = (JSONObject) args.get(0);
				CreateTicket ticketObj = new CreateTicket();
				JSONObject jsonData =  ticketObj.sendFreshDeskNote(requestJson);
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, jsonData));
			}catch (Exception e) {
				callbackContext.sendPluginResult(new PluginResult(ERROR, "Ticket Updation Failed...!"));
				e.printStackTrace();
			}
		}
		else if("START_BACKGROUND_DATASYNC".equals(action)) {
			try {
				String userName = args.getString(0);
				// userName is captured by the thread, so sync runs in the background. If it fails,
				// the thread sends ERROR on the same callback after SUCCESS has already gone out
				// below.
				Thread serviceObj = new Thread() {
					public void run() {
						try {
							BackendUserDataSynchroniser.synchroniseUserData(userName, 1000, false, "", 10000, true);
						} catch (Exception e) {
							PluginResult mPlugResult = new PluginResult(ERROR, "Stock Updation Failed...!");
							callbackContext.sendPluginResult(mPlugResult);
							e.printStackTrace();
						}
					};
				};
				serviceObj.start();
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, "SUCCESS"));
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if("AppUpdate".equals(action))
		{
			// Opens the APP_DETAILS preferences once per plugin instance.
			if(spreference==null)
			{
				Context mContext = this.cordova.getActivity().getApplicationContext();
				spreference = mContext.getSharedPreferences("APP_DETAILS", Context.MODE_PRIVATE);
			}
			String data="SUCCESS";
			// args[0] chooses the operation: store a skipped version, read it (default "NA"), read
			// the DropTables flag (default "false"), or remove that flag. Writes reply "SUCCESS".
			if(args.optString(0, "").equalsIgnoreCase("NoUpdate"))
			{
				SharedPreferences.Editor spEditor = spreference.edit();
				spEditor.putString("NO_UPDATE_VERSION", args.optString(1, "NA"));
				spEditor.commit();
			}else if (args.optString(0, "").equalsIgnoreCase("NoUpdateVersion"))
			{
				data = spreference.getString("NO_UPDATE_VERSION", "NA");
			}else if (args.optString(0, "").equalsIgnoreCase("DropTables"))
			{
				data = spreference.getString("DropTables", "false");
			}else if(args.optString(0, "").equalsIgnoreCase("ResetDropTables"))
			{
				SharedPreferences.Editor sp =spreference.edit();
				sp.remove("DropTables");
				sp.commit();
			}
			callbackContext.sendPluginResult(new PluginResult(SUCCESS, data));
		}
		// Reached only by branches without an early return. Their callback replaces the stored one
		// before the "user" check below.
		this.callbackContext = callbackContext;
		if ((args != null) && (args.length() > 0)) {
			try {
				if (action.equalsIgnoreCase("user")) {
					// "user" args, in order: user id, password, timeout, account name, account
					// key, container, blob URL.
					String timeOutTime = args.getString(2);
					CommonUtilities.USER_ID = args.getString(0);
					// The password is stored URL-encoded so it can go into request parameters
					// as-is.
					CommonUtilities.PASS_ID = URLEncoder.encode(args.getString(1));
					CommonUtilities.Account_Name = args.getString(3);
					CommonUtilities.Account_Key = args.getString(4);
					CommonUtilities.Container = args.getString(5);
					CommonUtilities.Blob_Url = args.getString(6);
					DownloadService.USER_ID = CommonUtilities.USER_ID;
					// Keep only the digits of the timeout value
					DownloadService.timeOut = timeOutTime.replaceAll("[^\\d]", "");
					if (!isOnline()) {
						this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,
								"Registration Failed due to Network Connection Unavailability"));
						// Credentials are already stored before this check, so they stay set even
						// when registration fails offline.
						return false;
					}

					// Starts the background location post, which replies on this call's callback
					// once it finishes.
					registerTimerTask();
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();

				// Any missing arg ends up here. Fields read before it stay set; for example,
				// without args[4] the id, password and account name are already stored.
				this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
			}

		}
		return true;

	}

	private void checkNotNull(Object reference, String errorMessage)
	{
		if (reference == null) {
			throw new NullPointerException();

		}

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	private boolean isReady()
	{
		return true;
	}

	// implecation of asynk task that called on registration when device is
	// online to register it's locataion.
	AsyncTask<Void, Void, Void> mRegisterTask;

	private void registerTimerTask()
	{
		// The user call's own callback: every later call replaces the field, and may come before the task runs.
		final CallbackContext callbackContext = this.callbackContext;
		// Uses the same GPS-then-network lookup as netDate. It then posts the fix with the user's
		// credentials and always replies "User Location Updated!!".
		mRegisterTask = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				Location location = null;
				try {
				if (Constants.PERIODIC_LOCATION_SERVICES_REQUIRED) {
					if (LocationService.locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
						location = LocationService.locationManager
								.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					}
					if ((location == null) && LocationService.locationManager.getAllProviders().contains(
							LocationManager.NETWORK_PROVIDER)) {
						location = LocationService.locationManager
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				} else {
					LocationManager lma = (LocationManager) cordova.getActivity().getApplicationContext()
							.getSystemService(Context.LOCATION_SERVICE);
					if (lma.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
						location = lma.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					}
					if ((location == null) && lma.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
						location = lma.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				}
				}catch (Exception e) {
					
				}
				if (location != null) {
					long mTime = location.getTime();
					Map<String, String> locationParams = new HashMap<String, String>();
					locationParams.put("user", CommonUtilities.USER_ID);
					locationParams.put("latitude", "" + location.getLatitude());
					locationParams.put("longitude", "" + location.getLongitude());
					locationParams.put("lastLocationTime", "" + mTime);
					locationParams.put("tokenUser", CommonUtilities.USER_ID);
					locationParams.put("tokenPass", CommonUtilities.PASS_ID);
					try {
						if (Constants.PERIODIC_LOCATION_SERVICES_REQUIRED) {
							// Both branches post to the same userLocationUpdate address under the
							// SERVER_URL property.
							ServerUtilities.runAsync(ReadPropertyFile.getProperty("SERVER_URL") + "/index?action=userLocationUpdate", locationParams);
						} else {
							ServerUtilities.runAsync(ReadPropertyFile.getProperty("SERVER_URL") + "/index?action=userLocationUpdate", locationParams);
						}

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, "User Location Updated!!"));
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				// Runs on the main thread after the background work and clears the field when the
				// task is done.
				mRegisterTask = null;
			}

		};

		mRegisterTask.execute(null, null, null);
	}

	/**
	 * Normalizes an incoming message to JSON. Text that isn't JSON is wrapped, so "hello" becomes
	 * {"payload":"hello","id":<millis>,"contentType":category,"sender":sender}. Every result then
	 * gets category and time.
	 */
	public static JSONObject addMessage(String sender, String data, String category)
	{
		JSONObject obj = null;
		try {
			obj = new JSONObject(data);
		} catch (Exception e) {
			// Not a JSON payload, wrapped below
		}

		try {
			if (obj == null) {
				obj = new JSONObject();
				obj.put("payload", data);
				obj.put("id", System.currentTimeMillis());
				obj.put("contentType", category);
				obj.put("sender", sender);
			}
			obj.put("category", category);

			if ((obj != null) && obj.has("from")) {
				// A JSON payload with "from" gets sender set to that value. Wrapped payloads
				// already have sender set from the argument.
				obj.put("sender", obj.get("from"));
			}

			if ((obj != null) && obj.has("url")) {
				obj.put("url", obj.get("url"));
			}
			obj.put("time", new Date().toString());
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while building the object returns null instead of a partial object.
			obj = null;
		}

		return obj;

	}

	public void launchGpsSettings()
	{
		// FLAG_ACTIVITY_NEW_TASK is required because the settings screen is started from the
		// application context.
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Setting the flag for
														// the new task.
		this.cordova.getActivity().getApplicationContext().startActivity(intent);
	}

	public void launchAppStore()
	{
		String packageName = Constants.PACKAGE_NAME;
		// Tries the market: link first. The https store page is used only when no app handles that
		// scheme.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
				+ packageName));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Setting the flag for
														// the new task.
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Setting the
																// flag for the
																// new
																// task.
		try {
			this.cordova.getActivity().getApplicationContext().startActivity(intent);
		} catch (ActivityNotFoundException E) {
			// ActivityNotFoundException means nothing can open market: links, so the web page
			// opens in a browser instead.
			this.cordova.getActivity().getApplicationContext().startActivity(browserIntent);
		}
	}

	public boolean isOnline()
	{
		ConnectivityManager cm = (ConnectivityManager) cordova.getActivity().getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Counts a network that is still connecting as online, which is looser than the checks in
		// networkStrength and checkNetworkStatus.
		if ((netInfo != null) && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String newMessage = intent.getExtras().getString("message");
		}
	};

	private boolean isServiceRunning(Class<?> serviceClass)
	{
		// Uses the application-wide ApplicateProject context, not the Cordova activity, to query
		// running services.
		ActivityManager manager = (ActivityManager) ApplicateProject.instance.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			// Services are matched by fully qualified class name, so a service with the same
			// simple name in another package doesn't match.
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
