package com.brisaria.whirlpoolmt.app;

import needle.Needle;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts a just-saved record at once, off the main thread, and queues the updates of its stored
 * status and reason (and, for records with images, its blob upload state and URLs) from the
 * server's answer.
 */
public class ImmediatePostHelper {
	private static final Logger log = LoggerFactory.getLogger(ImmediatePostHelper.class);

	public void postAsync(final JSONObject record, final String targetUrl, final String nodeID) {
		Needle.onBackgroundThread().execute(new Runnable() {
			@Override
			public void run() {
				try {
					boolean withImages = "MultiUpload".equals(record.optString("postParametrName"));
					JSONObject result = withImages ? ServerUtilities.immediateMultiPartPost(record)
							: ServerUtilities.immediateSimplePost(record);
					log.info("Immediate post of " + nodeID + " to " + targetUrl + ": " + result);
					queueUpdate(nodeID, "updateStatusByID", "status", result.getString("status"));
					queueUpdate(nodeID, "updateReasonByID", "reason", result.getString("reason"));
					if (withImages) {
						queueUpdate(nodeID, "updateblopUploadByID", "blopUpload", result.getString("blobUpload"));
						queueUpdate(nodeID, "updateblopUploadUrlsByID", "blopUploadUrls", result.getString("blobUrls"));
					}
				} catch (Exception e) {
					log.error("Immediate post of " + nodeID + " failed", e);
				}
			}
		});
	}

	private static void queueUpdate(String nodeID, String methodName, String key, String value) throws JSONException {
		JSONObject job = new JSONObject();
		job.put("methodName", methodName);
		job.put("reqID", nodeID);
		job.put(key, value);
		JobsQueue.addJob(job);
	}
}
