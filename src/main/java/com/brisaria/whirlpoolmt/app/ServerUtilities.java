/*
 * Sends app records to a server as URL-form POSTs, uploads their image files to blob storage, and
 * turns each answer into status and reason jobs on JobsQueue or into a result JSON object. The
 * server's verdict arrives in the response's Content-Type header, which may also carry a new
 * session token; that token is kept in the static token field and reused by every later post. For
 * a record with images, processDataInventoryModel first posts the data with planned blob URLs,
 * which moves it to Phase-2, and a later call uploads the images and marks it submitted.
 * immediateMultiPartPost does both steps in one call and returns the outcome.
 */
package com.brisaria.whirlpoolmt.app;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.brisaria.whirlpoolmt.db.Database;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServerUtilities
{
	/**
	 * Base retry delay in ms. Each wait adds 0–999 ms of jitter; the post retries double it after
	 * use.
	 */
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	/**
	 * Number of post attempts in postGcmRegistration. With a 2500 ms start, the waits before
	 * attempts two to five are 2500, 5000, 10000 and 20000 ms, since each failed attempt doubles
	 * the wait.
	 */
	private static final int MAX_ATTEMPTS = 5;
	/**
	 * Number of times postGcmRegistration checks whether a user id has been set, sleeping between
	 * checks while it is still empty.
	 */
	private static final int USERID_MAX_ATTEMPTS = 20;
	private static final Random random = new Random();
	static Logger log = LoggerFactory.getLogger(ServerUtilities.class);
	/**
	 * Passes every check to the platform's default hostname verifier, so
	 * HTTPS hosts are checked exactly as they would be without it.
	 */
	final static HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier()
	{
		public boolean verify(String hostname, SSLSession session)
		{
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(
					hostname, session);
		}

	};
	/**
	 * Session token last issued by a server in an EncrytedToken~ Content-Type answer. It is null
	 * until then, and while null every post leaves the token field out. Each post method that sees
	 * a new token overwrites it, and the last value written is the one sent next.
	 */
	public static String token;
	/**
	 * Device id sent as the deviceID form field by every data post. If it is still null, the body
	 * carries the text null, because StringBuilder appends a null string that way.
	 */
	public static String deviceID;

	/**
	 * Register this account/device pair within the server.
	 * 
	 * @return whether the registration request was started or not.
	 */
	private static boolean postGcmRegistration(final String regId)
	{
		// When this property is set, the shared SERVER_URL is replaced by the property's URL plus
		// a query string holding the registration id and the credentials. The replacement stays
		// for every later reader of SERVER_URL, updateUserContext included.
		String lambdaUrl = ReadPropertyFile
				.getProperty("AWS_LAMBDA_URL");

		if (lambdaUrl != null)
		{
			CommonUtilities.SERVER_URL = lambdaUrl
					+ "?action=userContextUpdate&regId=" + regId
					+ "&user=" + CommonUtilities.USER_ID + "&tokenUser="
					+ CommonUtilities.USER_ID + "&tokenPass="
					+ CommonUtilities.PASS_ID;
		}

		// Built after the possible replacement above, so the action path is appended to whatever
		// base SERVER_URL now holds.
		String serverUrl = CommonUtilities.SERVER_URL
				+ "index?action=userContextUpdate";

		// Every wait is the same, for example 2500 ms, so the user id is awaited for about a
		// minute.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		// Polls for USER_ID to be filled in by other code and leaves the loop as soon as it is
		// non-empty.
		for (int i = 0; i < USERID_MAX_ATTEMPTS; i++)
		{
			Log.d("GCMPost", "Attempt #" + i + " to get userID");
			log.debug("Attempt #" + i + " to get userID");
			if ((CommonUtilities.USER_ID.isEmpty()
					|| "".equals(CommonUtilities.USER_ID)
					|| CommonUtilities.USER_ID == null)
					&& i != USERID_MAX_ATTEMPTS)
			{
				try
				{
					// Sleeps on the calling thread. runAsync(String) runs this method inside a
					// background task, so the wait does not block the thread that asked for
					// registration.
					Thread.sleep(backoff);
				} catch (InterruptedException e1)
				{
					// Restores the interrupt flag so code further up can still see it, then gives
					// up without posting.
					Thread.currentThread().interrupt();
					return false;
				}
			} else
			{
				break;
			}
		}

		// Still no user id after the last wait: no registration is attempted and false is
		// returned.
		if (CommonUtilities.USER_ID.isEmpty()
				|| "".equals(CommonUtilities.USER_ID))
		{
			return false;
		}
		// The same values as the query string built for the property URL, sent here as form fields
		// as well.
		Map<String, String> params = new HashMap<String, String>();
		params.put("regId", regId);
		params.put("user", CommonUtilities.USER_ID);
		params.put("tokenUser", CommonUtilities.USER_ID);
		params.put("tokenPass", CommonUtilities.PASS_ID);

		backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

		// runAsync only schedules a background post and returns at once, so the first attempt
		// returns true unless scheduling throws IOException. Whether the server accepted the post
		// is not visible here.
		for (int i = 1; i <= MAX_ATTEMPTS; i++)
		{
			Log.d("GCMPost", "Attempt #" + i + " to post");
			log.debug("Attempt #" + i + " to post");
			try
			{
				runAsync(serverUrl, params);
				return true;
			} catch (IOException e)
			{
				// retry on any error
				Log.e("GCMDemo", "Failed to register on attempt " + i, e);
				// No sleep follows the last attempt; the loop ends and false is returned.
				if (i == MAX_ATTEMPTS)
				{
					break;
				}
				try
				{
					Log.d("GCMDemo", "Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1)
				{
					Log.d("GCMDemo", "Thread interrupted: abort remaining retries!");
					Thread.currentThread().interrupt();
					return false;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		return false;
	}

	/**
	 * Issue a POST request to the server.
	 * 
	 * @param endpoint
	 *            POST address.
	 * @param params
	 *            request parameters.
	 * 
	 * @throws IOException
	 *             propagated from POST.
	 */
	static void post(String endpoint, Map<String, String> params)
			throws IOException
	{
		// A malformed endpoint becomes an unchecked IllegalArgumentException, so a caller that
		// catches only IOException will not see it.
		URL url;
		try
		{
			url = new URL(endpoint);
		} catch (MalformedURLException e)
		{
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}
		// Values go in as given, with no URL encoding here, so callers must encode any value that
		// may hold &, = or spaces. For example, entries user=u7 and regId=r1 give user=u7&regId=r1
		// or the reverse, because HashMap order is not insertion order.
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet()
				.iterator();
		// constructs the POST body using the parameters
		while (iterator.hasNext())
		{
			Map.Entry<String, String> param = iterator.next();
			bodyBuilder.append(param.getKey()).append('=')
					.append(param.getValue());
			if (iterator.hasNext())
			{
				bodyBuilder.append('&');
			}
		}
		String body = bodyBuilder.toString();
		Log.v("GCMDemo", "Posting to " + url.getHost() + url.getPath());
		byte[] bytes = body.getBytes();
		HttpURLConnection conn = null;
		OutputStream out = null;
		try
		{
			// For HTTPS, the process-wide default socket factory is set again first, so the
			// connection opened next uses it.
			if (url.getProtocol().toLowerCase().equals("https"))
			{
				trustAllHosts();
				conn = (HttpsURLConnection) url.openConnection();
				((HttpsURLConnection) conn).setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);

			} else
			{
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// The body length is fixed before connecting, so the connection streams exactly these
			// bytes without buffering them; writing a different number of bytes fails.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			// post the request
			out = conn.getOutputStream();
			out.write(bytes);

			// handle the response
			int status = conn.getResponseCode();
			// Any status other than 200, redirects included, is reported as an IOException, which
			// the retry logic in postGcmRegistration treats as a failed attempt.
			if (status != 200)
			{
				throw new IOException("Post failed with error code " + status);
			}
		} finally
		{
			// Runs on success and on failure, closing the output stream and releasing the
			// connection.
			Utils.closeTheResorceStream(out);
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}

	/**
	 * Posts the user's coordinates to the current SERVER_URL on the calling thread, blocking it
	 * for the whole request. Errors are only printed, and the method returns false on every path,
	 * so its result says nothing about the outcome.
	 */
	static boolean updateUserContext(String lat, String lon)
	{
		String serverUrl = CommonUtilities.SERVER_URL
				+ "index?action=userLocationUpdate";
		Map<String, String> params = new HashMap<String, String>();
		params.put("user", CommonUtilities.USER_ID);
		params.put("latitude", lat);
		params.put("longitude", lon);

		try
		{
			post(serverUrl, params);

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Runs the callback's goAsync on an AsyncTask background thread and returns at once. The
	 * callback receives a single null argument, and nothing about its outcome comes back to the
	 * caller.
	 */
	public static void runAsync(final ExecuteWithAsync exec)
	{
		new AsyncTask<Object, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Object... params)
			{
				exec.goAsync(params);
				return true;
			}
		}.execute(new Object[] { null });
	}

	/**
	 * Schedules post on a background task and returns before the request runs. Failures inside the
	 * task are only printed; the task's boolean result is not read anywhere, so nothing reaches
	 * the caller.
	 */
	public static void runAsync(final String serverUrl,
			final Map<String, String> params) throws IOException
	{
		new AsyncTask<Object, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Object... params1)
			{
				try
				{
					post(serverUrl, params);
					return true;
				} catch (Exception e)
				{
					e.printStackTrace();
					return false;
				}

			}
		}.execute(null, null, null);
	}

	/**
	 * Runs postGcmRegistration inside a background task, so its user-id waits and retry sleeps
	 * happen off the caller's thread. Its boolean result is dropped.
	 */
	public static void runAsync(final String GCMId) throws IOException
	{
		new AsyncTask<Object, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Object... params1)
			{
				try
				{
					postGcmRegistration(GCMId);
					return true;
				} catch (Exception e)
				{
					e.printStackTrace();
					return false;
				}

			}
		}.execute(null, null, null);
	}

	/**
	 * Joins entries as key=value pairs separated by &, as post does, but returns the text null for
	 * an empty map or on any exception. Every caller checks for that text and throws. Example:
	 * {nodeTime=17, tokenUser=u7} gives nodeTime=17&tokenUser=u7, in HashMap order.
	 */
	private static String buildRequestBody(Map<String, String> inputMap)
	{
		try
		{
			StringBuilder bodyBuilder = new StringBuilder();
			Iterator<Map.Entry<String, String>> iterator = inputMap.entrySet()
					.iterator();
			// constructs the POST body using the parameters
			while (iterator.hasNext())
			{
				Map.Entry<String, String> param = iterator.next();
				bodyBuilder.append(param.getKey()).append('=')
						.append(param.getValue());
				if (iterator.hasNext())
				{
					bodyBuilder.append('&');
				}
			}
			String body = bodyBuilder.toString();
			// An empty map yields the marker instead of an empty body.
			if (body.isEmpty())
			{
				body = "null";
			}
			return body;
		} catch (Exception e)
		{
			return "null";
		}
	}

	/**
	 * Handles one stored record in one of two phases, chosen from its blobUpload flag and its
	 * stored blob URL list (N/A when there is none). With URLs stored and blobUpload false or N/A,
	 * it uploads the images. With no URLs and blobUpload false or N/A, or with blobUpload true and
	 * URLs stored, it posts the data. Outcomes are queued as JobsQueue updates keyed by reqid.
	 * When blobUpload is true and no URLs are stored, neither branch matches and nothing happens.
	 */
	public static void processDataInventoryModel(
			DataInventoryXML.DataInventoryModel dataInventoryModel) throws Exception
	{

		String blobUpload, blopUploadUrls;
		ArrayList<String> uploadedPaths = new ArrayList<String>();
		blobUpload = dataInventoryModel.getBlopUpload();
		blopUploadUrls = dataInventoryModel.getBlopUploadUrls();

		// Decrypts the container name and the blob base URL from CommonUtilities for the upload
		// and URL-building steps below.
		CrenDentialEncryption enc = new CrenDentialEncryption();

	
		// Upload phase: an earlier data post stored the blob URLs, and the images are not yet
		// marked as uploaded.
		if (!"N/A".equalsIgnoreCase(blopUploadUrls) && ("false".equalsIgnoreCase(blobUpload)
				|| "N/A".equalsIgnoreCase(blobUpload)))
		{
			JSONArray objects;
			if (dataInventoryModel.getImageURIAttribute() != null
					&& dataInventoryModel.getImageURIAttribute() != "null")
			{
				// The record data is JSON whose objects array holds one entry per item; each
				// entry's image attribute holds a local file path.
				JSONObject obj = new JSONObject(dataInventoryModel.getData());
				if (obj.has("objects"))
				{
					objects = obj.getJSONArray("objects");
					ArrayList<String> uploadedNames = new ArrayList<String>();
					boolean uploadFailed = false;

					for (int i = 0; i < objects.length(); i++)
					{
						String imagePath;
						try
						{
							// An entry without the attribute makes get throw, and the catch below
							// skips just that entry.
							imagePath = objects.getJSONObject(i)
									.get(dataInventoryModel
											.getImageURIAttribute())
									.toString();

							if (imagePath != null && !imagePath.isEmpty())
							{
								File file = new File(imagePath);
								String success;
								if (file.exists())
								{
									// Each blob is named as the user id, an underscore and the
									// file name, for example u7_img1.jpg. This matches the URL
									// that the data post placed in BlobUploadUrls for the same
									// file.
									String blobkey = enc
											.decrypt(CommonUtilities.Container);

									success = putBlob(
											blobkey,
											DownloadService.USER_ID + "_"
													+ file.getName(), file,
											file.length());
								} else
								{
									// A missing file gives an empty result. It counts neither as
									// uploaded nor as a failure, so a record whose files are all
									// missing is never marked as uploaded.
									success = "";
								}
								// Only the reason phrase Created counts as success; a null from a
								// failed request, or any other phrase, does not.
								if (!"".equals(success) && success != null
										&& success.equalsIgnoreCase("Created"))
								{
									uploadedPaths.add(imagePath);
									uploadedNames.add(file.getName());
								} else if (file.exists())
								{
									uploadFailed = true;
								}
							}

						} catch (Exception e)
						{
							// skip entries whose image could not be read or uploaded
						}
					}
					// Every existing image was uploaded, so the record is marked uploaded. A Phase-2
					// record, whose data post has already succeeded, moves to submitted. After a
					// failed upload the record stays as it was, and all its images are tried again.
					if (uploadedPaths.size() > 0 && !uploadFailed)
					{
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("methodName", "updateblopUploadByID");
						jsonObject.put("reqID", dataInventoryModel.getReqid());
						jsonObject.put("blopUpload", "true");
						JobsQueue.addJob(jsonObject);
						// Records in any other status keep it, and only the uploaded flag changes
						// for them.
						if (dataInventoryModel.getStatus().equalsIgnoreCase(
								"Phase-2"))
						{
							JSONObject jsonObject1 = new JSONObject();
							jsonObject1.put("methodName", "updateStatusByID");
							jsonObject1.put("reqID",
									dataInventoryModel.getReqid());
							jsonObject1.put("status", "submitted");
							JobsQueue.addJob(jsonObject1);
						}
						boolean deleted;
						// Deletes the uploaded local copies but keeps any whose name contains
						// .jso, .xml or .txt, for example data.json or notes.txt.
						for (String img : uploadedPaths)
						{
							System.out.println(img);
							File fileDel = new File(img);
							String fileDelLastPath = fileDel.getName()
									.toLowerCase();
							if (!fileDelLastPath.contains(".jso")
									&& !fileDelLastPath.contains(".xml") && !fileDelLastPath.contains(".txt"))
							{
								deleted = fileDel.delete();
								System.out
										.println("Compressed delete Status "
												+ deleted);
							}
						}
						// After that, files in Teem/Images on external storage named like the ones
						// uploaded above are deleted too, with the same name exceptions. Other
						// records' images there are kept.
						File dir = new File(
								Environment.getExternalStorageDirectory().getPath(),
								"Teem/Images");
						if (dir.exists())
						{
							if (dir.list().length > 0)
							{
								for (String image : dir.list())
								{
									File file = new File(dir, image);
									String fileLastPath = file.getName().toLowerCase();
									if (!fileLastPath.contains(".jso")
											&& !fileLastPath.contains(".xml")
											&& !fileLastPath.contains(".txt")
											&& uploadedNames.contains(image))
									{
										file.delete();
									}
								}
							}
						}
					}
				}
			}
		} else if (("false".equalsIgnoreCase(blobUpload) || "N/A".equalsIgnoreCase(blobUpload))
				&& "N/A".equalsIgnoreCase(blopUploadUrls)
				|| "true".equalsIgnoreCase(blobUpload) && !"N/A".equalsIgnoreCase(blopUploadUrls))
		{
			// Data-post phase: maps each existing image's file name to the blob URL it will have
			// after upload, for example img1.jpg to the base URL plus u7_img1.jpg.
			JSONObject objBlobUrls = new JSONObject();
			URL url;
			Map<String, String> params;
			// This is the same object as the argument, not a copy, so the target URL change below
			// stays on the caller's model.
			DataInventoryXML.DataInventoryModel dataInventoryModel2 = dataInventoryModel;
			String interServerUrl = "";
			// With inter-server routing, the request goes to the inter-server URL, and the real
			// target is sent as the targetUrl header added by appendMetaDataToInterServer.
			if (dataInventoryModel2.getInterServerEnable() != null && dataInventoryModel2.getInterServerEnable()
					.equals("true"))
			{
				interServerUrl = dataInventoryModel2.getTargetUrl();
				dataInventoryModel2.setTargetUrl(dataInventoryModel2.getInterServerURL());
			}
			try
			{
				// Parsed before any network work; a bad URL throws out of the method without
				// queuing any status.
				url = new URL(dataInventoryModel2.getTargetUrl());
			} catch (MalformedURLException e)
			{
				throw new IllegalArgumentException(
						"invalid url: " + dataInventoryModel2.getTargetUrl());
			}
			if (dataInventoryModel2.getImageURIAttribute() != null
					&& dataInventoryModel2.getImageURIAttribute() != "null")
			{
				JSONObject obj = new JSONObject(dataInventoryModel2.getData());
				if (obj.has("objects"))
				{
					JSONArray objects = obj.getJSONArray("objects");

					for (int i = 0; i < objects.length(); i++)
					{
						String imagePath;
						try
						{
							imagePath = objects.getJSONObject(i)
									.get(dataInventoryModel2.getImageURIAttribute())
									.toString();
							if (imagePath != null && !imagePath.isEmpty())
							{
								File file = new File(imagePath);
								if (file.exists())
								{
									String blobkey = enc
											.decrypt(CommonUtilities.Blob_Url)
											+ (DownloadService.USER_ID + "_" + file.getName());
									objBlobUrls.put(file.getName(),
											blobkey);
								} else
								{
									// A missing file still adds an entry with an empty value under
									// a key holding its index, for example FILE_NOT_EXISTS_2, so
									// the missing image stays recorded.
									objBlobUrls.put(
											"FILE_NOT_EXISTS_" + i, "");
								}
							}

						} catch (Exception e)
						{
							// skip entries whose blob url could not be built
						}
					}
				}
			}
			// The data value and the blob URLs are URL-encoded. The other values go into the body
			// unchanged.
			String data = URLEncoder.encode(dataInventoryModel2.getData(),
					"UTF-8");
			params = new HashMap<String, String>();
			// set parameter
			params.put(dataInventoryModel2.getDataParam(), data);
			// set nodeTime (used to calculate ResponseTime)
			params.put("nodeTime", dataInventoryModel2.getDateInMilli());

			params.put("BlobUploadUrls", URLEncoder.encode(objBlobUrls.toString(), "UTF-8"));

			params.put("tokenUser", CommonUtilities.USER_ID);
			params.put("deviceID", deviceID);
			params.put("tokenPass", CommonUtilities.PASS_ID);
			// No token field is sent until some server has issued one.
			if (token != null)
			{
				params.put("token", token);
			}
			String newBody = buildRequestBody(params);
			HttpURLConnection conn = null;
			OutputStream out = null;
			// Since the map always has entries, only an exception inside buildRequestBody gives
			// the marker here. It is thrown before the try below, so no Failed status is queued.
			if (newBody.equals("null"))
			{
				throw new Exception();
			}
			byte[] bytes = newBody.getBytes();
			try
			{
				if (url.getProtocol().toLowerCase().equals("https"))
				{
					trustAllHosts();
					conn = (HttpsURLConnection) url.openConnection();
					((HttpsURLConnection) conn)
							.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);

				} else
				{
					conn = (HttpURLConnection) url.openConnection();
				}
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setFixedLengthStreamingMode(bytes.length);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded;charset=UTF-8");

				// Headers must be set before getOutputStream connects, because setting request
				// properties on a connected HttpURLConnection throws IllegalStateException.
				if (dataInventoryModel2.getInterServerEnable() != null && dataInventoryModel2.getInterServerEnable()
						.equals("true"))
				{
					appendMetaDataToInterServer(conn, dataInventoryModel2, interServerUrl,
							dataInventoryModel2.getStatus());
				}
				// post the request
				out = conn.getOutputStream();
				out.write(bytes);
				out.flush();
				// The server's answer is carried in the Content-Type header; the response body is
				// never read.
				String contentResponse = conn.getContentType();
				boolean emptyContentType = "".equals(contentResponse);
				// A null Content-Type passes the empty-string test and then makes indexOf throw,
				// which the catch turns into a Failed status.
				if (!emptyContentType
						&& contentResponse.indexOf("EncrytedToken~") != -1)
				{
					// the server issued a new token: resend the request with it
					String tokenNew = contentResponse.split("~")[1]
							.split(";")[0];

					// Example: a Content-Type of text/plain;EncrytedToken~t1;x gives t1, the text
					// after the first ~ up to the next ;. Because the field is shared, every later
					// post also sends this new token.
					token = tokenNew;
					params.put("token", token);
					newBody = buildRequestBody(params);
					if (newBody.equals("null"))
					{
						throw new Exception();
					}
					bytes = newBody.getBytes();
					if (url.getProtocol().toLowerCase().equals("https"))
					{
						trustAllHosts();
						// The first connection is not reused after its request. A new one is
						// opened and set up the same way, and only this second answer decides the
						// status.
						conn = (HttpsURLConnection) url.openConnection();
						((HttpsURLConnection) conn)
								.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);

					} else
					{
						conn = (HttpURLConnection) url.openConnection();
					}

					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setFixedLengthStreamingMode(bytes.length);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded;charset=UTF-8");
					if (dataInventoryModel2.getInterServerEnable() != null && dataInventoryModel2.getInterServerEnable()
							.equals("true"))
					{
						appendMetaDataToInterServer(conn, dataInventoryModel2, interServerUrl,
								dataInventoryModel2.getStatus());
					}

					// post the request
					out = conn.getOutputStream();
					out.write(bytes);
					out.flush();
					int status = conn.getResponseCode();
					if (status == 200)
					{
						// For successful delivery
						String responseMsg = conn.getContentType();
						// Date mismatch is matched against the whole header value, so the header
						// must be exactly that text.
						if ("Server-Client Date Mismatch".equals(responseMsg))
						{
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("methodName", "updateStatusByID");
							jsonObject.put("reqID", dataInventoryModel2.getReqid());
							jsonObject.put("status", "Failed");
							JobsQueue.addJob(jsonObject);
							JSONObject jsonObject2 = new JSONObject();
							jsonObject2.put("methodName", "updateReasonByID");
							jsonObject2.put("reqID", dataInventoryModel2.getReqid());
							jsonObject2.put("reason", "Server-Client Date Mismatch");
							JobsQueue.addJob(jsonObject2);
						} else
						{
							// A 200 whose header contains neither text leaves the record's status
							// unchanged, so the record is handled again on a later run.
							if (responseMsg != null
									&& responseMsg.indexOf("success") > -1)
							{
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("methodName",
										"updateStatusByID");
								jsonObject.put("reqID",
										dataInventoryModel2.getReqid());
								// Data sent after its images were uploaded completes the record.
								// Otherwise the record moves to Phase-2, and the URLs stored below
								// send it to the upload branch on its next run.
								if ("true".equalsIgnoreCase(blobUpload) && !"N/A".equalsIgnoreCase(blopUploadUrls))
								{

									jsonObject.put("status", "submitted");
								} else
								{
									jsonObject.put("status", "Phase-2");
								}
								JobsQueue.addJob(jsonObject);
								// successful update reason
								JSONObject jsonObject1 = new JSONObject();
								jsonObject1.put("methodName",
										"updateReasonByID");
								jsonObject1.put("reqID",
										dataInventoryModel2.getReqid());
								jsonObject1.put("reason", "N/A");
								JobsQueue.addJob(jsonObject1);
								JSONObject jsonObject0 = new JSONObject();
								jsonObject0.put("methodName",
										"updateblopUploadUrlsByID");
								jsonObject0.put("reqID",
										dataInventoryModel2.getReqid());
								jsonObject0.put("blopUploadUrls",
										objBlobUrls.toString());
								JobsQueue.addJob(jsonObject0);
							}
						}
					}
				} else
				{
					// The failure marker is checked before the status code, so even a non-200
					// answer carrying it marks the record Failed.
					if (contentResponse.indexOf("FAiLUreERrOR@@@@~~~~") != -1)
					{
						// update the status to failed
						log.info("Server returned failure for node" + dataInventoryModel2.getReqid());
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("methodName", "updateStatusByID");
						jsonObject.put("reqID", dataInventoryModel2.getReqid());
						jsonObject.put("status", "Failed");
						JobsQueue.addJob(jsonObject);
						JSONObject jsonObject2 = new JSONObject();
						jsonObject2.put("methodName", "updateReasonByID");
						jsonObject2.put("reqID", dataInventoryModel2.getReqid());
						jsonObject2.put("reason", "N/A");
						JobsQueue.addJob(jsonObject2);
					} else
					{
						// Without a new token, this first connection's answer is final. A non-200
						// status queues nothing and leaves the record for a later run.
						int status = conn.getResponseCode();
						if (status == 200)
						{
							if ("Server-Client Date Mismatch".equals(contentResponse))
							{
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("methodName", "updateStatusByID");
								jsonObject.put("reqID", dataInventoryModel2.getReqid());
								jsonObject.put("status", "Failed");
								JobsQueue.addJob(jsonObject);
								JSONObject jsonObject2 = new JSONObject();
								jsonObject2.put("methodName", "updateReasonByID");
								jsonObject2.put("reqID", dataInventoryModel2.getReqid());
								jsonObject2.put("reason", "Server-Client Date Mismatch");
								JobsQueue.addJob(jsonObject2);
							} else
							{
								if (contentResponse != null
										&& contentResponse.indexOf("success") > -1)
								{
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("methodName","updateStatusByID");
									jsonObject.put("reqID",
											dataInventoryModel2.getReqid());
									if ("true".equalsIgnoreCase(blobUpload) && !"N/A".equalsIgnoreCase(blopUploadUrls))
									{

										jsonObject.put("status", "submitted");
									} else
									{
										jsonObject.put("status", "Phase-2");
									}
									JobsQueue.addJob(jsonObject);
									// successful update reason
									JSONObject jsonObject1 = new JSONObject();
									jsonObject1.put("methodName","updateReasonByID");
									jsonObject1.put("reqID",dataInventoryModel2.getReqid());
									jsonObject1.put("reason", "N/A");
									JobsQueue.addJob(jsonObject1);
									JSONObject jsonObject0 = new JSONObject();
									jsonObject0.put("methodName","updateblopUploadUrlsByID");
									jsonObject0.put("reqID",
											dataInventoryModel2.getReqid());
									jsonObject0.put("blopUploadUrls",
											objBlobUrls.toString());
									JobsQueue.addJob(jsonObject0);
								}
							}
						}
					}
				}
			} catch (Exception e)
			{
				// post fail
				log.info("Exception for node" + dataInventoryModel2.getReqid() + "is" + e);
				// Network errors, header parsing errors and JSON errors all end here and mark the
				// record Failed with reason N/A.
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("methodName", "updateStatusByID");
				jsonObject.put("reqID", dataInventoryModel2.getReqid());
				jsonObject.put("status", "Failed");
				JobsQueue.addJob(jsonObject);
				JSONObject jsonObject2 = new JSONObject();
				jsonObject2.put("methodName", "updateReasonByID");
				jsonObject2.put("reqID", dataInventoryModel2.getReqid());
				jsonObject2.put("reason", "N/A");
				JobsQueue.addJob(jsonObject2);
			} finally
			{
				Utils.closeTheResorceStream(out);
				if (conn != null)
				{
					conn.disconnect();

				}
			}
		}
	}

	/**
	 * Posts a record that has no images and queues its final status. The request and the token
	 * resend match the data phase of processDataInventoryModel. Here the answer can also be
	 * NO_ACCESS, a submitted or rejected order with a reference number, or a client-specific
	 * success text, and any success moves the record straight to submitted.
	 */
	public static void processSimpleInventoryModel(
			DataInventoryXML.DataInventoryModel dataInventoryModel) throws Exception
	{
		URL url;
		Map<String, String> params;
		DataInventoryXML.DataInventoryModel dataInventoryModel2 = dataInventoryModel;
		String interServerUrl="";
		// Changes the caller's model, as in processDataInventoryModel, because dataInventoryModel2
		// is the same object.
		if(dataInventoryModel2.getInterServerEnable() != null && dataInventoryModel2.getInterServerEnable().equals("true"))
		{
			interServerUrl = dataInventoryModel2.getTargetUrl();
			dataInventoryModel2.setTargetUrl(dataInventoryModel2.getInterServerURL());
		}
		try
		{
			url = new URL(dataInventoryModel2.getTargetUrl());
		} catch (MalformedURLException e)
		{
			throw new IllegalArgumentException("invalid url: " + dataInventoryModel2.getTargetUrl());
		}
		// The record data is URL-encoded so that its JSON characters survive the form body; the
		// other values go in unencoded.
		String data = URLEncoder.encode(dataInventoryModel2.getData(), "UTF-8");
		params = new HashMap<String, String>();
		// set parameter
		params.put(dataInventoryModel2.getDataParam(), data);
		// set nodeTime (used to calculate ResponseTime)
		params.put("nodeTime", dataInventoryModel2.getDateInMilli());
		params.put("tokenUser", CommonUtilities.USER_ID);
		params.put("deviceID", deviceID);
		params.put("tokenPass", CommonUtilities.PASS_ID);
		if (token != null)
			params.put("token", token);
		String newBody = buildRequestBody(params);
		HttpURLConnection conn = null;
		OutputStream out = null;

		// Thrown before the try, so this failure reaches the caller instead of queuing a Failed
		// status.
		if (newBody.equals("null"))
		{
			throw new Exception();
		}
		byte[] bytes = newBody.getBytes();

		try
		{
			if (url.getProtocol().toLowerCase().equals("https"))
			{
				trustAllHosts();
				conn = (HttpsURLConnection) url.openConnection();
				((HttpsURLConnection) conn).setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);

			} else
			{
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");

			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			if (dataInventoryModel2.getInterServerEnable() != null && dataInventoryModel2.getInterServerEnable()
					.equals("true"))
			{
				appendMetaDataToInterServer(conn, dataInventoryModel2, interServerUrl,
						dataInventoryModel2.getStatus());
			}
			// post the request
			out = conn.getOutputStream();
			out.write(bytes);
			out.flush();
			String content = conn.getContentType();
			// contentType is the header text before the first ;, for example Order Submitted~R12
			// from Order Submitted~R12;charset=UTF-8. A null header throws here, and the catch
			// marks the record Failed.
			String contentType = content.split(";")[0];
			boolean emptyContent = "".equals(content);
			if (!emptyContent && content.indexOf("EncrytedToken~") != -1)
			{
				// the server issued a new token: resend the request with it
				String tokenNew = content.split("~")[1].split(";")[0];

				// The new token replaces the shared one for all later posts. This request is then
				// rebuilt with it and sent again.
				token = tokenNew;
				params.put("token", token);
				newBody = buildRequestBody(params);
				if (newBody.equals("null"))
				{
					throw new Exception();
				}
				bytes = newBody.getBytes();
				if (url.getProtocol().toLowerCase().equals("https"))
				{
					trustAllHosts();
					conn = (HttpsURLConnection) url.openConnection();
					((HttpsURLConnection) conn)
							.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);

				} else
				{
					conn = (HttpURLConnection) url.openConnection();
				}
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setFixedLengthStreamingMode(bytes.length);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded;charset=UTF-8");
				if (dataInventoryModel2.getInterServerEnable() != null && dataInventoryModel2.getInterServerEnable()
						.equals("true"))
				{
					appendMetaDataToInterServer(conn, dataInventoryModel2, interServerUrl,
							dataInventoryModel2.getStatus());
				}

				// post the request
				out = conn.getOutputStream();
				out.write(bytes);
				out.flush();

				int status = conn.getResponseCode();
				if (status == 200)
				{
					// For successful delivery
					content = conn.getContentType();
					contentType = content.split(";")[0];
					// NO_ACCESS is searched for in the full header; the other texts are matched
					// against the part before ;.
					if (content != null
							&& content.contains("NO_ACCESS"))
					{
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("methodName", "updateStatusByID");
						jsonObject.put("reqID", dataInventoryModel2.getReqid());
						jsonObject.put("status", "Failed");
						JobsQueue.addJob(jsonObject);
						JSONObject jsonObject1 = new JSONObject();
						jsonObject1.put("methodName", "updateReasonByID");
						jsonObject1.put("reqID", dataInventoryModel2.getReqid());
						jsonObject1.put("reason", "NO_ACCESS");
						JobsQueue.addJob(jsonObject1);
					} else if ("Server-Client Date Mismatch".equals(contentType))
					{
						// Exact match on the part before ;, unlike processDataInventoryModel,
						// which compares the whole header.
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("methodName", "updateStatusByID");
						jsonObject.put("reqID", dataInventoryModel2.getReqid());
						jsonObject.put("status", "Failed");
						JobsQueue.addJob(jsonObject);
						JSONObject jsonObject2 = new JSONObject();
						jsonObject2.put("methodName", "updateReasonByID");
						jsonObject2.put("reqID", dataInventoryModel2.getReqid());
						jsonObject2.put("reason", "Server-Client Date Mismatch");
						JobsQueue.addJob(jsonObject2);
					} else if (contentType != null
							&& contentType.contains("Order Submitted"))
					{
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("methodName", "updateStatusByID");
						jsonObject.put("reqID", dataInventoryModel2.getReqid());
						jsonObject.put("status", "submitted");
						JobsQueue.addJob(jsonObject);
						// The reference number is the text after the first ~, for example R12 from
						// Order Submitted~R12. Matching rejected-order rows are deleted, and
						// quotes are doubled so the number stays inside the SQL string literal.
						String referenceNo = (contentType.split("~"))[1];
						Database.executeRawQuery("DELETE FROM REJECTEDORDERDETAILS where referenceNo='"
										+ referenceNo.replace("'", "''") + "'");
						JSONObject jsonObject2 = new JSONObject();
						jsonObject2.put("methodName", "updateReasonByID");
						jsonObject2.put("reqID", dataInventoryModel2.getReqid());
						jsonObject2.put("reason", "N/A");
						JobsQueue.addJob(jsonObject2);
					} else if (contentType != null
							&& contentType.contains("Order Rejected"))
					{
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("methodName", "updateStatusByID");
						jsonObject.put("reqID", dataInventoryModel2.getReqid());
						jsonObject.put("status", "Failed");
						JobsQueue.addJob(jsonObject);
						// Rejected answers carry the reference and a message: Order
						// Rejected~R12~Out of stock gives R12 and the reason Out of stock. The
						// local row is marked rejected.
						String referenceNo = (contentType.split("~"))[1];
						Database.executeRawQuery("UPDATE REJECTEDORDERDETAILS set ordSta='rejected' where referenceNo='"
										+ referenceNo.replace("'", "''") + "'");
						String msg = (contentType.split("~"))[2];
						JSONObject jsonObject2 = new JSONObject();
						jsonObject2.put("methodName", "updateReasonByID");
						jsonObject2.put("reqID", dataInventoryModel2.getReqid());
						jsonObject2.put("reason", msg);
						JobsQueue.addJob(jsonObject2);
					} else
					{
						// For the four listed client names, Order records need upper-case SUCCESS
						// and are marked Failed without it. Their other categories, and all other
						// clients, need lower-case success, and without it the status is left
						// unchanged.
						if (Constants.CLIENT_NAME.equalsIgnoreCase("Relaxo")
								|| Constants.CLIENT_NAME.equalsIgnoreCase("Britannia")
								|| Constants.CLIENT_NAME.equalsIgnoreCase("ims")
								|| Constants.CLIENT_NAME.equalsIgnoreCase("Whirlpool"))
						{
							if (dataInventoryModel2.getCategoryName().equalsIgnoreCase("Order"))
							{
								if (content != null
										&& !"".equals(content)
										&& content.indexOf("SUCCESS") != -1)
								{
									// For successful delivery
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("methodName", "updateStatusByID");
									jsonObject.put("reqID", dataInventoryModel2.getReqid());
									jsonObject.put("status", "submitted");
									JobsQueue.addJob(jsonObject);
									JSONObject jsonObject1 = new JSONObject();
									jsonObject1.put("methodName", "updateReasonByID");
									jsonObject1.put("reqID", dataInventoryModel2.getReqid());
									jsonObject1.put("reason", "N/A");
									JobsQueue.addJob(jsonObject1);
								} else
								{
									// update the status to failed
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("methodName", "updateStatusByID");
									jsonObject.put("reqID", dataInventoryModel2.getReqid());
									jsonObject.put("status", "Failed");
									JobsQueue.addJob(jsonObject);
									JSONObject jsonObject2 = new JSONObject();
									jsonObject2.put("methodName", "updateReasonByID");
									jsonObject2.put("reqID", dataInventoryModel2.getReqid());
									jsonObject2.put("reason", "N/A");
									JobsQueue.addJob(jsonObject2);
								}
							} else
							{
								if (content != null
										&& content.indexOf("success") > -1)
								{
									// For successful delivery
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("methodName", "updateStatusByID");
									jsonObject.put("reqID", dataInventoryModel2.getReqid());
									jsonObject.put("status", "submitted");
									JobsQueue.addJob(jsonObject);
									JSONObject jsonObject1 = new JSONObject();
									jsonObject1.put("methodName","updateReasonByID");
									jsonObject1.put("reqID",dataInventoryModel2.getReqid());
									jsonObject1.put("reason", "N/A");
									JobsQueue.addJob(jsonObject1);
								}
							}
						} else
						{

							if (content != null
									&& content.indexOf("success") > -1)
							{
								// For successful delivery
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("methodName","updateStatusByID");
								jsonObject.put("reqID",dataInventoryModel2.getReqid());
								jsonObject.put("status", "submitted");
								JobsQueue.addJob(jsonObject);
								JSONObject jsonObject2 = new JSONObject();
								jsonObject2.put("methodName","updateReasonByID");
								jsonObject2.put("reqID",dataInventoryModel2.getReqid());
								jsonObject2.put("reason", "N/A");
								JobsQueue.addJob(jsonObject2);
							}
						}
					}

				}
			}
			// For rejected case
			else if (content.indexOf("FAiLUreERrOR@@@@~~~~") != -1)
			{
				// update the status to failed
				log.info("Server returned failure for node" + dataInventoryModel.getReqid());
				// Reached only when no token was issued. The failure marker marks the record
				// Failed whatever the status code.
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("methodName", "updateStatusByID");
				jsonObject.put("reqID", dataInventoryModel2.getReqid());
				jsonObject.put("status", "Failed");
				JobsQueue.addJob(jsonObject);
				JSONObject jsonObject2 = new JSONObject();
				jsonObject2.put("methodName", "updateReasonByID");
				jsonObject2.put("reqID", dataInventoryModel2.getReqid());
				jsonObject2.put("reason", "N/A");
				JobsQueue.addJob(jsonObject2);
			} else
			{
				// Applies the same classification as the resend branch to this first connection's
				// answer.
				int status = conn.getResponseCode();
				if (status == 200)
				{
					if (content != null
							&& content.contains("NO_ACCESS"))
					{
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("methodName", "updateStatusByID");
						jsonObject.put("reqID", dataInventoryModel2.getReqid());
						jsonObject.put("status", "Failed");
						JobsQueue.addJob(jsonObject);
						JSONObject jsonObject1 = new JSONObject();
						jsonObject1.put("methodName", "updateReasonByID");
						jsonObject1.put("reqID", dataInventoryModel2.getReqid());
						jsonObject1.put("reason", "NO_ACCESS");
						JobsQueue.addJob(jsonObject1);
					} else if ("Server-Client Date Mismatch".equals(contentType))
					{
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("methodName", "updateStatusByID");
						jsonObject.put("reqID", dataInventoryModel2.getReqid());
						jsonObject.put("status", "Failed");
						JobsQueue.addJob(jsonObject);
						JSONObject jsonObject2 = new JSONObject();
						jsonObject2.put("methodName", "updateReasonByID");
						jsonObject2.put("reqID", dataInventoryModel2.getReqid());
						jsonObject2.put("reason", "Server-Client Date Mismatch");
						JobsQueue.addJob(jsonObject2);
					} else if (contentType != null
							&& contentType.contains("Order Submitted"))
					{
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("methodName", "updateStatusByID");
						jsonObject.put("reqID", dataInventoryModel2.getReqid());
						jsonObject.put("status", "submitted");
						JobsQueue.addJob(jsonObject);
						String referenceNo = (contentType.split("~"))[1];
						Database.executeRawQuery("DELETE FROM REJECTEDORDERDETAILS where referenceNo='"
										+ referenceNo.replace("'", "''") + "'");
						JSONObject jsonObject2 = new JSONObject();
						jsonObject2.put("methodName", "updateReasonByID");
						jsonObject2.put("reqID", dataInventoryModel2.getReqid());
						jsonObject2.put("reason", "N/A");
						JobsQueue.addJob(jsonObject2);
					} else if (contentType != null
							&& contentType.contains("Order Rejected"))
					{
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("methodName", "updateStatusByID");
						jsonObject.put("reqID", dataInventoryModel2.getReqid());
						jsonObject.put("status", "Failed");
						JobsQueue.addJob(jsonObject);
						String referenceNo = (contentType.split("~"))[1];
						Database.executeRawQuery("UPDATE REJECTEDORDERDETAILS set ordSta='rejected' where referenceNo='"
										+ referenceNo.replace("'", "''") + "'");
						String msg = (contentType.split("~"))[2];
						JSONObject jsonObject2 = new JSONObject();
						jsonObject2.put("methodName", "updateReasonByID");
						jsonObject2.put("reqID", dataInventoryModel2.getReqid());
						jsonObject2.put("reason", msg);
						JobsQueue.addJob(jsonObject2);
					} else
					{
						if (Constants.CLIENT_NAME.equalsIgnoreCase("Relaxo")
								|| Constants.CLIENT_NAME
										.equalsIgnoreCase("Britannia")
								|| Constants.CLIENT_NAME
										.equalsIgnoreCase("ims")
										|| Constants.CLIENT_NAME.equalsIgnoreCase("Whirlpool"))
						{

							if (dataInventoryModel2.getCategoryName()
									.equalsIgnoreCase("Order"))
							{
								if (content != null
										&& !"".equals(content)
										&& content.indexOf("SUCCESS") != -1)
								{
									// For successful delivery
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("methodName",
											"updateStatusByID");
									jsonObject.put("reqID",
											dataInventoryModel2.getReqid());
									jsonObject.put("status", "submitted");
									JobsQueue.addJob(jsonObject);
									JSONObject jsonObject1 = new JSONObject();
									jsonObject1.put("methodName",
											"updateReasonByID");
									jsonObject1.put("reqID",
											dataInventoryModel2.getReqid());
									jsonObject1.put("reason", "N/A");
									JobsQueue.addJob(jsonObject1);
								} else
								{
									// update the status to failed
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("methodName",
											"updateStatusByID");
									jsonObject.put("reqID",
											dataInventoryModel2.getReqid());
									jsonObject.put("status", "Failed");
									JobsQueue.addJob(jsonObject);
									JSONObject jsonObject2 = new JSONObject();
									jsonObject2.put("methodName",
											"updateReasonByID");
									jsonObject2.put("reqID",
											dataInventoryModel2.getReqid());
									jsonObject2.put("reason", "N/A");
									JobsQueue.addJob(jsonObject2);
								}
							} else
							{
								if (content != null
										&& content.indexOf("success") > -1)
								{
									// For successful delivery

									JSONObject jsonObject = new JSONObject();
									jsonObject.put("methodName",
											"updateStatusByID");
									jsonObject.put("reqID",
											dataInventoryModel2.getReqid());
									jsonObject.put("status", "submitted");
									JobsQueue.addJob(jsonObject);
									JSONObject jsonObject2 = new JSONObject();
									jsonObject2.put("methodName",
											"updateReasonByID");
									jsonObject2.put("reqID",
											dataInventoryModel2.getReqid());
									jsonObject2.put("reason", "N/A");
									JobsQueue.addJob(jsonObject2);
								}
							}
						} else
						{

							if (content != null
									&& content.indexOf("success") > -1)
							{
								// For successful delivery

								JSONObject jsonObject = new JSONObject();
								jsonObject.put("methodName", "updateStatusByID");
								jsonObject.put("reqID",
										dataInventoryModel2.getReqid());
								jsonObject.put("status", "submitted");
								JobsQueue.addJob(jsonObject);
								JSONObject jsonObject2 = new JSONObject();
								jsonObject2
										.put("methodName", "updateReasonByID");
								jsonObject2.put("reqID",
										dataInventoryModel2.getReqid());
								jsonObject2.put("reason", "N/A");
								JobsQueue.addJob(jsonObject2);
							}
						}
					}
				}
			}

		} catch (Exception e)
		{
			// post fail
			log.info("Exception for node" + dataInventoryModel.getReqid() + "is" + e);
			// Any failure after the body is built, a null header included, marks the record Failed
			// with reason N/A.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("methodName", "updateStatusByID");
			jsonObject.put("reqID", dataInventoryModel2.getReqid());
			jsonObject.put("status", "Failed");
			JobsQueue.addJob(jsonObject);
			JSONObject jsonObject2 = new JSONObject();
			jsonObject2.put("methodName", "updateReasonByID");
			jsonObject2.put("reqID", dataInventoryModel2.getReqid());
			jsonObject2.put("reason", "N/A");
			JobsQueue.addJob(jsonObject2);

		} finally
		{
			Utils.closeTheResorceStream(out);
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}

	/**
	 * This method is to validate every server with the platform's trust managers
	 */
	private static void trustAllHosts()
	{
		// Install the platform's default trust managers
		try
		{
			// A TLS context given null key and trust managers uses the platform defaults, so
			// servers are checked against the normal trust store. Setting it as the default
			// affects every HttpsURLConnection opened afterwards in the process. A failure is only
			// printed and leaves the previous default in place.
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc
					.getSocketFactory());
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds an Apache HTTP client for HTTP/1.1 with UTF-8 content. It uses plain sockets on port
	 * 80, and on 443 the default SSL factory with browser-compatible hostname checks. The
	 * thread-safe connection manager lets one client be shared across threads, and any setup error
	 * falls back to a default client.
	 */
	public static HttpClient getNewHttpClient()
	{
		try
		{
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			BasicHttpParams params = new BasicHttpParams();
			HttpProtocolParams
					.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e)
		{
			return new DefaultHttpClient();
		}
	}

	/**
	 * Signs the canonical request text with HMAC-SHA256, keyed by the decrypted account key after
	 * Base64 decoding. It returns SharedKey, a space, the account name, a colon and the Base64
	 * signature. Every error is caught, so none of the declared exceptions escapes and null is
	 * returned instead.
	 */
	private static String createAuthorizationHeader(String canonicalizedString)
			throws NoSuchAlgorithmException, InvalidKeyException,
			IllegalStateException, UnsupportedEncodingException
	{
		String authorizationHeader;
		try
		{
			CrenDentialEncryption crenDentialEncryption = new CrenDentialEncryption();

			Mac mac = null;
			byte[] data = null;
			mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(Base64.decode(
					crenDentialEncryption
							.decrypt(CommonUtilities.Account_Key),
					Base64.NO_WRAP), "HmacSHA256"));

			// The signature covers the UTF-8 bytes of the text, so any change to the text putBlob
			// builds changes the header.
			data = mac.doFinal(canonicalizedString.getBytes("UTF-8"));
			String cananicalizedBase64String = new String(
					Base64.encode(data, Base64.NO_WRAP));

			String accountName = crenDentialEncryption
					.decrypt(CommonUtilities.Account_Name);
			authorizationHeader = "SharedKey " + accountName + ":"
					+ cananicalizedBase64String;
		} catch (Exception e)
		{
			authorizationHeader = null;
			System.out.println("Error");
		}
		return authorizationHeader;
	}

	/**
	 * Uploads a file as a block blob named blobName with a single PUT. It returns the reply's
	 * reason phrase, such as Created, or null if the request failed. The signed text must list
	 * exactly the header values that are sent, so the date, blob type and version are each
	 * computed once and used for both.
	 */
	public static String putBlob(String blobKey, String blobName, File file,
			long filelen) throws Exception
	{
		String version = "2009-09-19";

		SimpleDateFormat sdf = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		// This one date string is both signed and sent as x-ms-date, so the two always agree.
		String date = sdf.format(Calendar.getInstance().getTime()) + " GMT";

		CrenDentialEncryption crenDentialEncryption = new CrenDentialEncryption();

		// Custom headers in the signed text are written as name:value, one per line, sorted by
		// name.
		String canonicalizedHeaders = "x-ms-blob-type:BlockBlob\n"
				+ "x-ms-date:" + date + "\n" + "x-ms-version:2009-09-19";
		String blobType = "BlockBlob";
		// The resource part is a slash, the account name, a slash, the container, a slash and the
		// blob name, for example /acct/imgs/u7_img1.jpg.
		String CanonicalizedResources = "/"
				+ crenDentialEncryption
						.decrypt(CommonUtilities.Account_Name)
				+ "/"
				+ crenDentialEncryption
						.decrypt(CommonUtilities.Container)
				+ "/" + blobName;
		// The file length is the fourth line of the signed text, after the verb and two empty
		// lines, and nine newlines leave the remaining fixed fields empty. The length must equal
		// the body length that FileEntity sends.
		String canonicalizedString = "PUT\n\n\n" + filelen
				+ "\n\n\n\n\n\n\n\n\n" + canonicalizedHeaders + "\n"
				+ CanonicalizedResources;
		String result = null;
		URI uri = null;
		String authorizationHeader = null;
		try
		{
			authorizationHeader = createAuthorizationHeader(canonicalizedString);

			uri = new URI(
					crenDentialEncryption
							.decrypt(CommonUtilities.Blob_Url)
							+ blobName);
		} catch (InvalidKeyException | NoSuchAlgorithmException
				| IllegalStateException | UnsupportedEncodingException
				| URISyntaxException e)
		{
			e.printStackTrace();
		}

		// A new client is made for each upload and shut down in the finally block, so its
		// connections are freed even after errors.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPut put = new HttpPut(uri);
		put.setHeader("x-ms-blob-type", blobType);
		put.setHeader("x-ms-date", date);
		put.setHeader("x-ms-version", version);
		put.setHeader("Authorization", authorizationHeader);

		// Uses an empty content type, which matches the empty content-type field in the signed
		// text.
		FileEntity fileEntity = new FileEntity(file, "");
		put.setEntity(fileEntity);
		try
		{
			result = client.execute(put).getStatusLine().getReasonPhrase();

		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			client.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * Sends the same request as post but returns the response's Content-Type, which carries the
	 * server's answer. A non-200 status throws IOException.
	 */
	static String simplePost(String endpoint, Map<String, String> params)
			throws IOException
	{
		URL url;
		try
		{
			url = new URL(endpoint);
		} catch (MalformedURLException e)
		{
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet()
				.iterator();
		// constructs the POST body using the parameters
		while (iterator.hasNext())
		{
			Map.Entry<String, String> param = iterator.next();
			bodyBuilder.append(param.getKey()).append('=')
					.append(param.getValue());
			if (iterator.hasNext())
			{
				bodyBuilder.append('&');
			}
		}
		String body = bodyBuilder.toString();
		Log.v("GCMDemo", "Posting to " + url.getHost() + url.getPath());
		byte[] bytes = body.getBytes();
		HttpURLConnection conn = null;
		OutputStream out = null;
		try
		{
			if (url.getProtocol().toLowerCase().equals("https"))
			{
				trustAllHosts();
				conn = (HttpsURLConnection) url.openConnection();
				((HttpsURLConnection) conn).setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);

			} else
			{
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			// post the request
			out = conn.getOutputStream();
			out.write(bytes);

			// handle the response
			int status = conn.getResponseCode();
			if (status != 200)
			{
				throw new IOException("Post failed with error code " + status);
			}
			return conn.getContentType();
		} finally
		{
			Utils.closeTheResorceStream(out);
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}

	/**
	 * Posts a record with images and returns its outcome as JSON instead of queuing jobs. The
	 * result holds reqID, status (submitted or Failed), reason, blobUpload (true, false or N/A)
	 * and blobUrls (the URL map or N/A). The data post comes first, and the images are uploaded
	 * only after the server reports success. A record with no image entries comes back as Failed
	 * without any request being sent.
	 */
	public static JSONObject immediateMultiPartPost(JSONObject objectNodes)
			throws Exception
	{
		URL url;
		String path, blobUpLoad = "N/A", intrespMsg, reason = "N/A", urlNew;
		JSONObject objBlobUrls;
		JSONObject jsonObject = new JSONObject();
		Map<String, String> params;
		OutputStream out = null;
		HttpURLConnection conn = null;
		// A missing key makes JSONObject.get throw, which leaves the method before any request is
		// sent.
		String nodeDetails = objectNodes.get("details").toString();
		String nodeID = objectNodes.get("postReqID").toString();
		String postTargetUrl = objectNodes.get("targetUrl").toString();
		String postParamName = objectNodes.get("postParametrName")
				.toString();
		String imageURIAttribute = objectNodes.get("imageURIAttribute")
				.toString();
		// nodeTime here is the send time, taken now.
		String dateInMilli = "" + new Date().getTime();
		String categ = objectNodes.get("categoryName").toString();
		CrenDentialEncryption enc = new CrenDentialEncryption();
		JSONArray objects;
		objBlobUrls = new JSONObject();
		if (imageURIAttribute != null && imageURIAttribute != "null")
		{
			JSONObject obj = new JSONObject(nodeDetails);
			if (obj.has("objects"))
			{
				objects = obj.getJSONArray("objects");
				for (int m = 0; m < objects.length(); m++)
				{
					try
					{
						path = objects.getJSONObject(m)
								.get(imageURIAttribute).toString();

						if (path != null && !path.isEmpty())
						{
							File file = new File(path);

							if (file.exists())
							{
								String blobkey = enc
										.decrypt(CommonUtilities.Blob_Url)
										+ (DownloadService.USER_ID + "_" + file.getName());
								objBlobUrls.put(file.getName(),
										blobkey);
							} else
							{
								objBlobUrls.put("FILE_NOT_EXISTS_" + m,
										"");
							}

						}

					} catch (Exception e)
					{
						log.error("Exception while creating blobkeys in immPost for id "
								+ nodeID);
					}
				}
			}
		}
		// When there is nothing to upload, the else branch below returns Failed with reason N/A.
		if (objBlobUrls.length() > 0)
		{
			// With inter-server routing, the original target is kept for the targetUrl header.
			// Otherwise it is cleared, and no routing headers are added.
			if (objectNodes.has("interServerEnable")
					&& objectNodes.get("interServerEnable").toString()
							.equals("true"))
			{
				urlNew = objectNodes.get("interServerURL").toString();
			} else
			{
				urlNew = postTargetUrl;
				postTargetUrl = "";
			}
			try
			{
				url = new URL(urlNew);
			} catch (MalformedURLException e)
			{
				throw new IllegalArgumentException("invalid url: "
						+ urlNew);
			}
			String data = URLEncoder.encode(nodeDetails, "UTF-8");
			params = new HashMap<String, String>();
			params.put(postParamName, data);
			params.put("nodeTime", dateInMilli);
			params.put("BlobUploadUrls", URLEncoder.encode(objBlobUrls.toString(), "UTF-8"));
			params.put("tokenUser", CommonUtilities.USER_ID);
			params.put("deviceID", deviceID);
			params.put("tokenPass", CommonUtilities.PASS_ID);
			if (token != null)
				params.put("token", token);
			String newBody = buildRequestBody(params);

			if (newBody.equals("null"))
			{
				throw new Exception();
			}
			byte[] bytes = newBody.getBytes();
			try
			{
				if (url.getProtocol().toLowerCase().equals("https"))
				{
					trustAllHosts();
					conn = (HttpsURLConnection) url.openConnection();
					((HttpsURLConnection) conn)
							.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
				} else
				{
					conn = (HttpURLConnection) url.openConnection();
				}
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setFixedLengthStreamingMode(bytes.length);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded;charset=UTF-8");
				if (objectNodes.has("interServerEnable")
						&& objectNodes.get("interServerEnable").toString()
								.equals("true"))
				{
					// The first request reports requestStatus Pending, while the resend below
					// sends the record's own status value. A missing status key there throws and
					// ends as Failed.
					appendMetaDataToInterServer(conn, objectNodes,
							postTargetUrl, "Pending");
				}
				// post the request
				out = conn.getOutputStream();
				out.write(bytes);
				out.flush();
				// A null Content-Type makes indexOf throw in the test below and ends in the catch
				// as Failed.
				String content = conn.getContentType();
				// handle the response
				if (!"".equals(content)
						&& content.indexOf("EncrytedToken~") != -1)
				{
					// the server issued a new token: resend the request with it
					String tokenNew = content.split("~")[1].split(";")[0];

					token = tokenNew;
					params.put("token", token);
					newBody = buildRequestBody(params);
					if (newBody.equals("null"))
					{
						throw new Exception();
					}
					bytes = newBody.getBytes();

					if (url.getProtocol().toLowerCase().equals("https"))
					{
						trustAllHosts();
						conn = (HttpsURLConnection) url
								.openConnection();
						((HttpsURLConnection) conn)
								.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);

					} else
					{
						conn = (HttpURLConnection) url.openConnection();
					}

					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setFixedLengthStreamingMode(bytes.length);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded;charset=UTF-8");
					if (objectNodes.has("interServerEnable")
							&& objectNodes.get("interServerEnable")
									.toString().equals("true"))
					{
						appendMetaDataToInterServer(conn, objectNodes,
								postTargetUrl,
								objectNodes.get("status").toString());
					}
					// post the request
					out = conn.getOutputStream();
					out.write(bytes);
					out.flush();
					int statusNew = conn.getResponseCode();
					if (statusNew == 200)
					{
						intrespMsg = conn.getContentType();
						// Date mismatch and NO_ACCESS fail first. The remaining checks follow the
						// client and category rules of processSimpleInventoryModel, except that a
						// missing success text gives Failed here.
						boolean chk = "Server-Client Date Mismatch"
								.equals(intrespMsg);
						if (chk)
						{
							reason = "Server-Client Date Mismatch";
							intrespMsg = "Failed";
						} else if (intrespMsg.contains("NO_ACCESS"))
						{
							reason = "NO_ACCESS";
							intrespMsg = "Failed";
						} else
						{
							if (Constants.CLIENT_NAME
									.equalsIgnoreCase("Relaxo")
									|| Constants.CLIENT_NAME
											.equalsIgnoreCase("Britannia")
									|| Constants.CLIENT_NAME
											.equalsIgnoreCase("ims")
									|| Constants.CLIENT_NAME.equalsIgnoreCase("Whirlpool"))
							{

								if (categ.equalsIgnoreCase("Order"))
								{
									if (intrespMsg != null
											&& !"".equals(intrespMsg)
											&& intrespMsg
													.indexOf("SUCCESS") != -1)
									{
										reason = "N/A";
										intrespMsg = "submitted";
									} else
									{
										reason = "N/A";
										intrespMsg = "Failed";
									}
								} else
								{
									if (intrespMsg != null
											&& intrespMsg
													.indexOf("success") > -1)
									{
										reason = "N/A";
										intrespMsg = "submitted";
									} else
									{
										reason = "N/A";
										intrespMsg = "Failed";
									}
								}
							} else
							{
								if (intrespMsg != null
										&& intrespMsg
												.indexOf("success") > -1)
								{
									reason = "N/A";
									intrespMsg = "submitted";
								} else
								{
									reason = "N/A";
									intrespMsg = "Failed";
								}
							}
						}

						// Images are uploaded only after the data post has succeeded. uploadBlobs
						// runs on this thread and may delete the local copies.
						if ("submitted".equals(intrespMsg))
						{
							// perform the hash key generation and its
							// upload here
							JSONObject jsonObj = new JSONObject(
									nodeDetails);
							blobUpLoad = uploadBlobs(
									imageURIAttribute, jsonObj);
						} else
						{
							// The blob URLs are dropped, so blobUrls is N/A in the result.
							objBlobUrls = new JSONObject();
							blobUpLoad = "N/A";

						}
					} else
					{
						blobUpLoad = "N/A";
						reason = "N/A";
						intrespMsg = "Failed";
					}
				} else
				{
					// Applies only when no new token was issued: the failure marker fails the
					// record whatever the status code.
					if (content.indexOf("FAiLUreERrOR@@@@~~~~") != -1)
					{
						log.info("Server returned failure for imm_post node_id "
								+ nodeID);
						objBlobUrls = new JSONObject();
						blobUpLoad = "N/A";
						reason = "N/A";
						intrespMsg = "Failed";
					} else
					{
						int status = conn.getResponseCode();
						if (status == 200)
						{
							// Both intrespMsg and content come from this first connection's
							// header, so they hold the same text here.
							intrespMsg = conn.getContentType();
							boolean chk = "Server-Client Date Mismatch"
									.equals(content);
							if (chk)
							{
								reason = "Server-Client Date Mismatch";
								intrespMsg = "Failed";
							} else if (content.contains("NO_ACCESS"))
							{
								reason = "NO_ACCESS";
								intrespMsg = "Failed";
							} else
							{
								if (Constants.CLIENT_NAME
										.equalsIgnoreCase("Relaxo")
										|| Constants.CLIENT_NAME
												.equalsIgnoreCase("Britannia")
										|| Constants.CLIENT_NAME
												.equalsIgnoreCase("ims")
										|| Constants.CLIENT_NAME.equalsIgnoreCase("Whirlpool"))
								{

									if (categ.equalsIgnoreCase("Order"))
									{
										if (intrespMsg != null
												&& !"".equals(intrespMsg)
												&& intrespMsg
														.indexOf("SUCCESS") != -1)
										{
											reason = "N/A";
											intrespMsg = "submitted";
										} else
										{
											reason = "N/A";
											intrespMsg = "Failed";
										}
									} else
									{
										if (content != null
												&& content
														.indexOf("success") > -1)
										{
											reason = "N/A";
											intrespMsg = "submitted";
										} else
										{
											reason = "N/A";
											intrespMsg = "Failed";
										}
									}
								} else
								{
									if (content != null
											&& content.indexOf("success") > -1)
									{
										reason = "N/A";
										intrespMsg = "submitted";
									} else
									{
										reason = "N/A";
										intrespMsg = "Failed";
									}
								}
							}

							if ("submitted".equals(intrespMsg))
							{
								// perform the hash key generation and its
								// upload here
								JSONObject jsonObj = new JSONObject(
										nodeDetails);
								blobUpLoad = uploadBlobs(
										imageURIAttribute, jsonObj);
							} else
							{
								objBlobUrls = new JSONObject();
								blobUpLoad = "N/A";

							}
						} else
						{
							blobUpLoad = "N/A";
							reason = "N/A";
							intrespMsg = "Failed";
						}
					}
				}

			} catch (Exception e)
			{

				// Any error, including one thrown out of uploadBlobs, returns Failed and drops the
				// blob URLs.
				log.info("Exception for imm_post node id " + nodeID
						+ " is " + e.getMessage());
				objBlobUrls = new JSONObject();
				blobUpLoad = "N/A";
				reason = "N/A";
				intrespMsg = "Failed";
			} finally
			{
				Utils.closeTheResorceStream(out);
				if (conn != null)
				{
					conn.disconnect();
				}
			}
		} else
		{
			blobUpLoad = "N/A";
			reason = "N/A";
			intrespMsg = "Failed";
		}

		// The result always carries these five keys. blobUrls is N/A whenever the map is empty,
		// including after a failure has cleared it.
		jsonObject.put("reqID", nodeID);
		jsonObject.put("status", intrespMsg);
		jsonObject.put("reason", reason);
		jsonObject.put("blobUpload", blobUpLoad);
		if (objBlobUrls.length() == 0)
		{
			jsonObject.put("blobUrls", "N/A");
		} else
		{
			jsonObject.put("blobUrls", objBlobUrls.toString());
		}
		return jsonObject;
	}

	/**
	 * Uploads each existing image file named under imageURIAttribute in objects. Returns true once
	 * any upload has succeeded and none failed, false when an upload did not return Created, and
	 * N/A when no existing file was found. An upload that throws leaves the value unchanged.
	 */
	public static String uploadBlobs(String imageURIAttribute,
			JSONObject jsonObj) throws Exception
	{
		String path;
		ArrayList<String> uploadedPaths = new ArrayList<String>();
		CrenDentialEncryption enc = new CrenDentialEncryption();
		JSONArray objects;
		String blobUpLoad = "N/A";
		ArrayList<String> uploadedNames = new ArrayList<String>();
		if (jsonObj.has("objects"))
		{
			objects = jsonObj.getJSONArray("objects");
			for (int m = 0; m < objects.length(); m++)
			{
				try
				{
					path = objects.getJSONObject(m).get(imageURIAttribute)
							.toString();
					if (path != null && !path.isEmpty())
					{
						File file = new File(path);
						if (file.exists())
						{
							// The decrypted container name is passed on, but putBlob builds the
							// blob path itself from the account, the container and the blob name.
							String blobkey = enc
									.decrypt(CommonUtilities.Container);
							String success = putBlob(
									blobkey,
									DownloadService.USER_ID + "_"
											+ file.getName(), file,
									file.length());
							if (!"".equals(success) && success != null
									&& success.equalsIgnoreCase("Created"))
							{
								uploadedPaths.add(path);
								uploadedNames.add(file.getName());
							} else
							{
								// A reply other than Created sets false, and later successes
								// cannot turn it back to true.
								blobUpLoad = "false";
							}
						}
					}
					// This block sits inside the entry loop, so after each entry every path
					// uploaded so far is deleted again. Deleting a file that is already gone just
					// returns false.
					if (uploadedPaths.size() > 0)
					{
						// True once any file is uploaded, unless an upload failed, which leaves
						// false so the images are tried again.
						if (!"false".equals(blobUpLoad))
						{
							blobUpLoad = "true";
						}

						for (String img : uploadedPaths)
						{
							System.out.println(img);
							File fileDel = new File(img);
							String fileDelLastPath = fileDel.getName()
									.toLowerCase();
							if (!fileDelLastPath.contains(".jso")
									&& !fileDelLastPath.contains(".xml") && !fileDelLastPath.contains(".txt"))
							{
								boolean deleted = fileDel.delete();
								System.out
										.println("Compressed delete Status "
												+ deleted);
							}
						}
						// Copies in Teem/Images that carry the uploaded names are removed too,
						// except names containing .jso, .xml or .txt.
						File dir = new File(
								Environment.getExternalStorageDirectory().getPath(),
								"Teem/Images");
						if (dir.exists())
						{
							if (dir.list().length > 0)
							{
								for (String image : dir.list())
								{
									File file = new File(dir, image);
									String fileLastPath = file.getName().toLowerCase();
									if (!fileLastPath.contains(".jso")
											&& !fileLastPath.contains(".xml")
											&& !fileLastPath.contains(".txt")
											&& uploadedNames.contains(image))
									{
										file.delete();
									}
								}
							}
						}
					}

				} catch (Exception e)
				{
					// An error on one entry is logged, and the loop goes on with the next entry.
					log.error("Exception while deleting images in immPost");
				}

			}
		}
		return blobUpLoad;
	}

	/**
	 * Adds inter-server routing headers from a JSON record. clientLob, online and referenceId are
	 * copied from it, targetUrl is the original destination, and requestTime is the current epoch
	 * milliseconds. It must be called before the connection's output stream is opened, and a
	 * missing key throws JSONException.
	 */
	public static void appendMetaDataToInterServer(HttpURLConnection conn,
			JSONObject obj, String actAddress, String status)
			throws JSONException
	{
		conn.setRequestProperty("clientLob", obj.get("clientLob").toString());
		conn.setRequestProperty("online", obj.get("online").toString());
		conn.setRequestProperty("referenceId", obj.get("referenceId")
				.toString());
		conn.setRequestProperty("targetUrl", actAddress);
		conn.setRequestProperty("requestStatus", status);
		conn.setRequestProperty("requestTime",
				"" + System.currentTimeMillis());

	}

	/**
	 * Adds the same headers as the JSON variant, taken from a stored model; the queued post
	 * methods use this one.
	 */
	public static void appendMetaDataToInterServer(HttpURLConnection conn,
			DataInventoryXML.DataInventoryModel obj, String actAddress, String status)
			throws JSONException
	{
		conn.setRequestProperty("clientLob", obj.getClientLob());
		conn.setRequestProperty("online", obj.getOnline());
		conn.setRequestProperty("referenceId", obj.getReferenceId());
		conn.setRequestProperty("targetUrl", actAddress);
		conn.setRequestProperty("requestStatus", status);
		conn.setRequestProperty("requestTime",
				"" + System.currentTimeMillis());

	}

	/**
	 * Posts a record without images and returns its outcome as JSON: reqID, status submitted or
	 * Failed, and reason, with blobUpload and blobUrls always N/A. Order answers also update or
	 * delete the local rejected-order row. Unlike processSimpleInventoryModel, a 200 answer
	 * without any success text gives Failed.
	 */
	public static JSONObject immediateSimplePost(JSONObject objectNodes)
			throws Exception
	{
		URL url;
		Map<String, String> params;
		OutputStream out = null;
		HttpURLConnection conn = null;
		JSONObject jsonObject = new JSONObject();

		String intrespMsg, reason = "N/A";
		String data, urlNew;
		String nodeDetails = objectNodes.get("details").toString();
		String nodeID = objectNodes.get("postReqID").toString();
		String postTargetUrl = objectNodes.get("targetUrl").toString();
		String postParamName = objectNodes.get("postParametrName")
				.toString();
		String dateInMilli = "" + new Date().getTime();
		String categ = objectNodes.get("categoryName").toString();
		// Inter-server routing sends the request to interServerURL and keeps targetUrl for the
		// header; otherwise targetUrl is cleared.
		if (objectNodes.has("interServerEnable")
				&& objectNodes.get("interServerEnable").toString()
						.equals("true"))
		{
			urlNew = objectNodes.get("interServerURL").toString();
		} else
		{
			urlNew = postTargetUrl;
			postTargetUrl = "";
		}

		try
		{
			url = new URL(urlNew);
		} catch (MalformedURLException e)
		{
			throw new IllegalArgumentException("invalid url: " + urlNew);
		}
		data = URLEncoder.encode(nodeDetails, "UTF-8");
		params = new HashMap<String, String>();
		// set parameter
		params.put(postParamName, data);
		// set nodeTime (used to calculate ResponseTime)
		params.put("nodeTime", dateInMilli);
		params.put("tokenUser", CommonUtilities.USER_ID);
		params.put("deviceID", deviceID);
		params.put("tokenPass", CommonUtilities.PASS_ID);
		if (token != null)
			params.put("token", token);
		String newBody = buildRequestBody(params);

		// Thrown before the try, so this failure reaches the caller instead of becoming a Failed
		// result.
		if (newBody.equals("null"))
		{
			throw new Exception();
		}
		byte[] bytes = newBody.getBytes();
		try
		{
			if (url.getProtocol().toLowerCase().equals("https"))
			{
				trustAllHosts();
				conn = (HttpsURLConnection) url.openConnection();
				((HttpsURLConnection) conn)
						.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);

			} else
			{
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			if (objectNodes.has("interServerEnable")
					&& objectNodes.get("interServerEnable").toString()
							.equals("true"))
			{
				appendMetaDataToInterServer(conn, objectNodes,
						postTargetUrl, "Pending");
			}
			// post the request
			out = conn.getOutputStream();
			out.write(bytes);
			out.flush();
			String content = conn.getContentType();
			// A null header throws here, and the catch returns Failed.
			String contentType = content.split(";")[0];

			boolean emptyContent = "".equals(content);
			if (!emptyContent && content.indexOf("EncrytedToken~") != -1)
			{
				// the server issued a new token: resend the request with it
				String tokenNew = content.split("~")[1].split(";")[0];

				token = tokenNew;
				params.put("token", token);
				newBody = buildRequestBody(params);
				if (newBody.equals("null"))
				{
					throw new Exception();
				}
				bytes = newBody.getBytes();
				if (url.getProtocol().toLowerCase().equals("https"))
				{
					trustAllHosts();
					conn = (HttpsURLConnection) url.openConnection();
					((HttpsURLConnection) conn)
							.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);

				} else
				{
					conn = (HttpURLConnection) url.openConnection();
				}

				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setFixedLengthStreamingMode(bytes.length);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded;charset=UTF-8");
				if (objectNodes.has("interServerEnable")
						&& objectNodes.get("interServerEnable")
								.toString().equals("true"))
				{
					// The resend reports requestStatus pending in lower case, while the first
					// request sends Pending.
					appendMetaDataToInterServer(conn, objectNodes,
							postTargetUrl, "pending");
				}
				// post the request
				out = conn.getOutputStream();
				out.write(bytes);
				out.flush();
				int status = conn.getResponseCode();
				if (status == 200)
				{

					content = conn.getContentType();
					contentType = content.split(";")[0];

					// Checked in this order: date mismatch, order submitted, order rejected,
					// NO_ACCESS, then the client rules, and the first match wins. So an Order
					// Rejected text that also contains NO_ACCESS keeps the rejection message as
					// its reason.
					if ("Server-Client Date Mismatch"
							.equals(contentType))
					{
						reason = "Server-Client Date Mismatch";
						intrespMsg = "Failed";
					} else if (contentType != null
							&& contentType.contains("Order Submitted"))
					{
						// The reference is the text after the first ~, and the matching
						// rejected-order row is deleted.
						String referenceNo = (contentType.split("~"))[1];
						Database.executeRawQuery("DELETE FROM REJECTEDORDERDETAILS where referenceNo='"
										+ referenceNo.replace("'", "''") + "'");
						reason = "N/A";
						intrespMsg = "submitted";
					} else if (contentType.contains("Order Rejected"))
					{
						String referenceNo = (contentType.split("~"))[1];
						Database.executeRawQuery("UPDATE REJECTEDORDERDETAILS set ordSta='rejected' where referenceNo='"
										+ referenceNo.replace("'", "''") + "'");
						// The third ~ part is the server's rejection message, returned as the
						// reason.
						reason = (contentType.split("~"))[2];
						intrespMsg = "Failed";
					} else if (content.contains("NO_ACCESS"))
					{
						reason = "NO_ACCESS";
						intrespMsg = "Failed";
					} else
					{

						// For the four listed client names, Order records need upper-case SUCCESS.
						// Everything else needs lower-case success, and a missing text gives
						// Failed.
						if (Constants.CLIENT_NAME
								.equalsIgnoreCase("Relaxo")
								|| Constants.CLIENT_NAME
										.equalsIgnoreCase("Britannia")
								|| Constants.CLIENT_NAME
										.equalsIgnoreCase("ims")
								|| Constants.CLIENT_NAME.equalsIgnoreCase("Whirlpool"))
						{

							if (categ.equalsIgnoreCase("Order"))
							{
								if (content != null
										&& !"".equals(content)
										&& content.indexOf("SUCCESS") != -1)
								{
									intrespMsg = "submitted";
									reason = "N/A";
								} else
								{
									intrespMsg = "Failed";
									reason = "N/A";
								}
							} else
							{

								if (content != null
										&& content.indexOf("success") > -1)
								{
									intrespMsg = "submitted";
									reason = "N/A";
								} else
								{
									intrespMsg = "Failed";
									reason = "N/A";
								}
							}
						} else
						{

							if (content != null
									&& content.indexOf("success") > -1)
							{
								intrespMsg = "submitted";
								reason = "N/A";
							} else
							{
								intrespMsg = "Failed";
								reason = "N/A";
							}
						}
					}

				} else
				{
					intrespMsg = "Failed";
					reason = "N/A";
				}
			}
			// For rejected case
			else if (!emptyContent
					&& content.indexOf("FAiLUreERrOR@@@@~~~~") != -1)
			{
				log.info("Server returned failure for immediate post node "
						+ nodeID);
				intrespMsg = "Failed";
				reason = "N/A";
			} else
			{
				// No new token was issued, so this first answer is classified with the same rules.
				int status = conn.getResponseCode();
				if (status == 200)
				{

					if ("Server-Client Date Mismatch".equals(contentType))
					{
						reason = "Server-Client Date Mismatch";
						intrespMsg = "Failed";
					} else if (contentType != null
							&& contentType.contains("Order Submitted"))
					{
						String referenceNo = (contentType.split("~"))[1];
						Database.executeRawQuery("DELETE FROM REJECTEDORDERDETAILS where referenceNo='"
										+ referenceNo.replace("'", "''") + "'");
						reason = "N/A";
						intrespMsg = "submitted";
					} else if (contentType.contains("Order Rejected"))
					{
						String referenceNo = (contentType.split("~"))[1];
						Database.executeRawQuery("UPDATE REJECTEDORDERDETAILS set ordSta='rejected' where referenceNo='"
										+ referenceNo.replace("'", "''") + "'");
						reason = (contentType.split("~"))[2];
						intrespMsg = "Failed";
					} else if (contentType.contains("NO_ACCESS"))
					{
						reason = "NO_ACCESS";
						intrespMsg = "Failed";
					} else
					{
						if (Constants.CLIENT_NAME
								.equalsIgnoreCase("Relaxo")
								|| Constants.CLIENT_NAME
										.equalsIgnoreCase("Britannia")
								|| Constants.CLIENT_NAME
										.equalsIgnoreCase("ims")
										|| Constants.CLIENT_NAME.equalsIgnoreCase("Whirlpool"))
						{

							if (categ.equalsIgnoreCase("Order"))
							{
								if (content != null
										&& !"".equals(content)
										&& content.indexOf("SUCCESS") != -1)
								{
									intrespMsg = "submitted";
									reason = "N/A";
								} else
								{
									intrespMsg = "Failed";
									reason = "N/A";
								}
							} else
							{

								if (content != null
										&& content.indexOf("success") > -1)
								{
									intrespMsg = "submitted";
									reason = "N/A";
								} else
								{
									intrespMsg = "Failed";
									reason = "N/A";
								}
							}
						} else
						{

							if (content != null
									&& content.indexOf("success") > -1)
							{
								intrespMsg = "submitted";
								reason = "N/A";
							} else
							{
								intrespMsg = "Failed";
								reason = "N/A";
							}
						}
					}
				} else
				{
					/*
					 * post fail
					 */
					intrespMsg = "Failed";
					reason = "N/A";
				}
			}
		} catch (Exception e)
		{
			log.info("Exception for immdiate post node " + nodeID
					+ " is " + e.getMessage());
			intrespMsg = "Failed";
			reason = "N/A";

		} finally
		{
			Utils.closeTheResorceStream(out);
			if (conn != null)
			{
				conn.disconnect();
			}
		}

		// Uses the same keys as the result of immediateMultiPartPost.
		jsonObject.put("reqID", nodeID);
		jsonObject.put("status", intrespMsg);
		jsonObject.put("reason", reason);
		jsonObject.put("blobUpload", "N/A");
		jsonObject.put("blobUrls", "N/A");

		return jsonObject;
	}

	/**
	 * Opens a GET to the URL and returns the response body stream, or null after any error, which
	 * is only printed. The connection is left open because the caller reads from the stream, so
	 * the caller must close it. A 4xx or 5xx status makes getInputStream throw, so it also yields
	 * null.
	 */
	public static InputStream commonGET(String makeUrl) throws Exception
	{
		URL url;
		HttpURLConnection conn = null;
		OutputStream out = null;
		InputStream inputStream = null;
		try
		{
			url = new URL(makeUrl);
			if (url.getProtocol().toLowerCase().equals("https"))
			{
				trustAllHosts();
				conn = (HttpsURLConnection) url.openConnection();
				((HttpsURLConnection) conn).setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);

			} else
			{
				conn = (HttpURLConnection) url.openConnection();
			}
			// No output: with it the platform's connection sends a POST instead of the GET.
			conn.setDoOutput(false);
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");
			inputStream = conn.getInputStream();

		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{

			Utils.closeTheResorceStream(out);
		}
		return inputStream;
	}
}
