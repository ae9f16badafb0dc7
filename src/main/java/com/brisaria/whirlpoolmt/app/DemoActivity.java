package com.brisaria.whirlpoolmt.app;

import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DemoActivity {

	/**
	 * Returns null when the value is not JSON, when a key a branch needs is missing, or when
	 * saveUserAction throws.
	 */
	public String getEntryURL(String value) {

		String uri = null;
		JSONObject obj = null;
		try {
			obj = new JSONObject(value);
            // The property must be exactly "true"; "TRUE" or a missing property skip the save.
            if(ReadPropertyFile.getProperty("SAVE_ACTION")!=null && ReadPropertyFile.getProperty("SAVE_ACTION").equals("true"))
                saveUserAction(obj);

            String otherTypeNotify="";
			if(obj.has("otherTypeNotify"))
				otherTypeNotify=obj.getString("otherTypeNotify");
			// Spaces become "+", so "Store Visit" gives "Store+Visit". This form is used only by
			// the feature and default branches.
			String categoryRoute = obj.get("category").toString().replaceAll(" ", "+");
			// The checks run in order, and "category" must exist or the get throws. The feature
			// branch is reached only when category is none of the first five values, so a "Store
			// Out" notification with a feature still goes to the store pages.
			if (obj.get("category").toString().equals("Store Out")) {

				if(Constants.CLIENT_NAME.equals("AppsDaily")){//AppsDaily client

					// A payload of "ABC~TL" splits into "ABC" and "TL" and opens
					// storeinout.html#ABC. A payload with no "~" has no second part, so the index
					// throws and the result is null.
					String[] payloadParts = obj.get("payload").toString().split("~");

					if(payloadParts[1].equals("TL") || payloadParts[1].equals("TRAINER"))
						uri = "file:///android_asset/www/"+Constants.CLIENT_NAME+"/storeinout.html#"+ URLEncoder.encode(payloadParts[0]);
					else{
						uri = "file:///android_asset/www/"+Constants.CLIENT_NAME+"/SelectStore.html#"+ URLEncoder.encode(payloadParts[0]);
					}

				}else{

					uri = "file:///android_asset/www/index.html#SelectStore#"
						+ URLEncoder.encode(obj.get("payload").toString());	
				
				}


			} else if (obj.get("category").toString().equals("PJPChange")) {
				// Payload and category are joined with no separator before encoding: payload "P1"
				// gives "SelectStore.html#P1PJPChange".
				uri = "file:///android_asset/www/SelectStore.html#"
						+ URLEncoder.encode(obj.get("payload").toString() + obj.get("category").toString());
			} else if (obj.get("category").toString().equals("Allocated")) {
				uri = "file:///android_asset/www/Relaxo/OrderInvoiceStatus.html#"
						+ URLEncoder.encode(obj.get("category").toString());
			} else if (obj.get("category").toString().equals("Sukam_Edited")) {
				uri = "file:///android_asset/www/SuKam/OrderInvoiceStatus.html#"
						+ URLEncoder.encode(obj.get("category").toString());
			} else if (obj.get("category").toString().equals("DataChange")) {
				uri = "file:///android_asset/www/" + Constants.CLIENT_NAME + "/index.html#"
						+ URLEncoder.encode(obj.get("category").toString());
			} else if (obj.has("feature")) {
				// get returns the stored object, so this matches only when feature is the String
				// "sellina".
				if (obj.get("feature").equals("sellina")) {
					// Unlike the other feature branch, the payload here is inserted without URL
					// encoding.
					if (obj.has("subcategory"))
						uri = Constants.ENTRY_PAGE + "#openFeature#" + obj.get("feature").toString() + "#"
								+ "Sellina-Notification#true#notification#" + obj.get("payload").toString() + "#"
								+ "sendQuestion#showQuestion#" + obj.get("subcategory").toString();
					else
						uri = Constants.ENTRY_PAGE + "#openFeature#" + obj.get("feature").toString() + "#"
								+ "Sellina-Notification#true#notification#" + obj.get("payload").toString() + "#"
								+ "sendQuestion#loginsellinausermob";
				} else {
					// optString gives "" for a missing payload, so this branch still builds a URL
					// without one.
					uri = Constants.ENTRY_PAGE + "#openFeature#" + obj.get("feature").toString() + "#" + categoryRoute + "#"
							+ "true#notification#" + URLEncoder.encode(obj.optString("payload"));
				}
			} else if (obj.get("category").toString().equals("OrderStatus")) {
				// Needs both ordNo and userName; either one missing makes the result null.
				uri = "file:///android_asset/www/index.html#OrderStatus#"
						+ URLEncoder.encode(obj.get("ordNo").toString()) + "#"
						+ URLEncoder.encode(obj.get("userName").toString());
			} else if (obj.get("category").toString().equals("OrderTracking")) {
				uri = "file:///android_asset/www/index.html#openFeature#orderTracking#true#orderTracking";

			} else if (obj.get("category").toString().equals("Opinion")) {
				uri = Constants.ENTRY_PAGE
						+ "#openFeature#Opinion#true#Opinion";

			} else if (obj.get("category").toString().equals("None")) {

				uri = "file:///android_asset/www/index.html";
			} else {
				// Default route: category "New Scheme" gives ENTRY_PAGE +
				// "#New+Scheme#true#notification".
				uri = Constants.ENTRY_PAGE + "#" + categoryRoute
						+ "#true#notification";
			}
		} catch (Exception e) {
			e.printStackTrace();
			uri = null;
		}
		return uri;
	}

    public void saveUserAction(JSONObject notification) throws JSONException {
        // Copied by serializing and reparsing, so the fields added below do not change the
        // caller's notification.
        JSONObject actionJson = new JSONObject(notification.toString());

        actionJson.put("actionId", "notificationView");
        // "recipi" is required; without it getString throws and getEntryURL returns null.
        actionJson.put("userName", notification.getString("recipi"));
        actionJson.put("actionTime", (new Date().getTime()));

        JSONObject json = new JSONObject();
        JSONObject objects = new JSONObject();
        JSONArray arr = new JSONArray();
        JSONObject arrObj = new JSONObject();
        arrObj.put("data", actionJson);
        arr.put(arrObj);
        objects.put("objects", arr);
        json.put("details", objects);
        String targetUrl = "";
        // This picks which property to read, not a URL. ALTSERVERURL is used when it is set and
        // non-empty; otherwise the SERVER_URL property from the file is used, not
        // Constants.SERVER_URL.
        String serverURL = (ReadPropertyFile.getProperty("ALTSERVERURL") == null
                || ReadPropertyFile.getProperty("ALTSERVERURL").equals("")) ? "SERVER_URL" : "ALTSERVERURL";
        targetUrl = ReadPropertyFile.getProperty(serverURL)
                + "/bulkdataRS?operationName=saveAction&key=ActionPersist&isStageWise=true&lob=ITCLOYALTY";
        json.put("targetUrl", targetUrl);
        json.put("postParametrName", "SimpleUpload");
        json.put("imageURIAttribute", JSONObject.NULL);
        json.put("date", new Date());
        json.put("isEditalbeNode", true);
        json.put("currDate", new Date());
        json.put("upChoice", "Send");
        json.put("nodeID", JSONObject.NULL);
        json.put("userName", notification.getString("recipi"));
        json.put("categoryName", "userAction");
        json.put("logCategory", "userAction");
        json.put("methodName", "serializeData");
        json.put("pKey", "N/A");
        json.put("fKey", "N/A");
        String postReqID = JSONObject.NULL.toString();
        String notificationText = notification.toString();
        // With REQIDIGNORE false and an objects array in the notification, the request id is the
        // first key name of objects[0].data. Otherwise postReqID is still the string "null", so it
        // is replaced by the current time in milliseconds.
        if (!Constants.REQIDIGNORE && notification.has("objects")) {
            JSONObject notificationCopy = new JSONObject(notificationText);
            JSONArray objectsArray = notificationCopy.getJSONArray("objects");
            // Needs objects[0].data to exist as an object, or getJSONArray or getJSONObject
            // throws.
            JSONObject firstObject = objectsArray.getJSONObject(0);
            JSONObject firstData = firstObject.getJSONObject("data");

            postReqID = firstData.names().getString(0);
        } else if ((postReqID == null) || postReqID.equals("") || postReqID.equals("null")) {
            postReqID = System.currentTimeMillis() + "";
        }
        json.put("postReqID", postReqID);
        json.put("postStatus", "Pending");
        json.put("postReason", "N/A");
        json.put("postBlobUpload", "N/A");
        json.put("postBlobUploadURL", "N/A");
        if (!json.getString("fKey").equals("N/A"))
            DataInventoryXML.checkPkeystatus(json.getString("fKey"));
        // The job is queued with postStatus "Pending". Sending it is left to JobsQueue.
        JobsQueue.addJob(json);
    }
}
