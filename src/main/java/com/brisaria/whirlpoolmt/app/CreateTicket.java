/*
 * Sends helpdesk ticket requests with Apache HttpClient: createTicket POSTs a multipart ticket,
 * updateTicket PUTs to the ticket's own path, and sendFreshDeskNote POSTs to its notes path. Each
 * method takes the endpoint and API key from the caller's JSON and builds a new client. That
 * client uses Basic auth with the key as user name and "X" as password, sent with the first
 * request. Each method then reads the whole reply, closes the client, and returns JSON carrying
 * response_status. The update and note calls need a numeric tokenID, which createTicket stores
 * after a 201 reply. The two private builders fill the text parts before any attachments are
 * added.
 */
package com.brisaria.whirlpoolmt.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.auth.BasicSchemeHC4;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProviderHC4;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields. Each call builds and closes its own client, so calls share no connection state.
 */
public class CreateTicket {

	/**
	 * Create Ticket on FreshDesk
	 */ 
	public JSONObject createTicket(JSONObject json) throws IOException, URISyntaxException, JSONException {
		// A missing apiEndPoint becomes "", and new URL("") then throws MalformedURLException,
		// which is an IOException.
		String apiEndPoint = json.optString("apiEndPoint", "");
		String apiKey = json.optString("apiKey", "");
		HttpClientBuilder httpClient = HttpClientBuilder.create();
		RequestBuilder httppost = RequestBuilder.post();
		RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
		URL url = new URL(apiEndPoint);
		String host = url.getHost();
		// getPort gives -1 when the URL has no explicit port. AuthScope treats -1 as any port.
		int port = url.getPort();
		String schema = url.getProtocol();
		httppost.setUri(url.toURI());
		List<String> authSchemes = new ArrayList<String>();
		authSchemes.add("Basic");
		requestConfigBuilder.setTargetPreferredAuthSchemes(authSchemes);
		BasicCredentialsProviderHC4 basicCredentialsProviderHC4 = new BasicCredentialsProviderHC4();
		basicCredentialsProviderHC4.setCredentials(new AuthScope(host, port, AuthScope.ANY_REALM),
				new UsernamePasswordCredentials(apiKey, "X"));
		httpClient.setDefaultCredentialsProvider(basicCredentialsProviderHC4);
		// The auth cache is filled with a Basic scheme for this host ahead of time. Credentials
		// then go out with the first request instead of only after a 401 challenge.
		AuthCache basicAuthCache = new BasicAuthCache();
		BasicSchemeHC4 basicAuth = new BasicSchemeHC4();
		basicAuthCache.put(new HttpHost(host, port, schema), basicAuth);
		HttpClientContext basicHttpContext = HttpClientContext.create();
		basicHttpContext.setAuthCache(basicAuthCache);
		MultipartEntityBuilder meb = MultipartEntityBuilder.create();
		HttpEntity reqEntity = null;
		ContentType contentType;
		// BROWSER_COMPATIBLE mode writes simple part headers.
		meb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		// Text parts are added first. createFreshDeskBody throws a JSONException if name, email,
		// priorityCnt, statusCnt or responderId is missing.
		meb = createFreshDeskBody(meb, json);
		// image1 to image4 all go under the same part name "attachments[]", so the server sees
		// them as one array. They are labelled text/plain whatever their content. The file is
		// opened only when the body is written, so a bad path shows up as an IOException from
		// execute.
		if (json.has("image1")) {
			File file = new File(json.optString("image1", ""));
			contentType = ContentType.TEXT_PLAIN.withCharset("utf-8");
			meb.addBinaryBody("attachments[]", file, contentType, file.getName());
		}
		if (json.has("image2")) {
			File file = new File(json.optString("image2", ""));
			contentType = ContentType.TEXT_PLAIN.withCharset("utf-8");
			meb.addBinaryBody("attachments[]", file, contentType, file.getName());
		}

		if (json.has("image3")) {
			File file = new File(json.optString("image3", ""));
			contentType = ContentType.TEXT_PLAIN.withCharset("utf-8");
			meb.addBinaryBody("attachments[]", file, contentType, file.getName());
		}

		if (json.has("image4")) {
			File file = new File(json.optString("image4", ""));
			contentType = ContentType.TEXT_PLAIN.withCharset("utf-8");
			meb.addBinaryBody("attachments[]", file, contentType, file.getName());
		}
		reqEntity = meb.build();
		httppost.setEntity(reqEntity);
		httppost.setConfig(requestConfigBuilder.build());
		CloseableHttpClient client = httpClient.build();
		// The context carries the auth cache, which is what makes the Basic header go out on the
		// first request.
		HttpResponse response = client.execute(httppost.build(), basicHttpContext);
		InputStream is = response.getEntity().getContent();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")));
		StringBuilder builder = new StringBuilder();
		String aux = "";
		// readLine drops line breaks, so a body of "{" and "}" on two lines becomes "{}". This is
		// harmless for JSON parsing.
		while ((aux = reader.readLine()) != null) {
			builder.append(aux);
		}
		reader.close();
		// The whole body has already been read into builder, so closing the client here loses
		// nothing. The status line read next is already held by the response object.
		client.close();
		int code = response.getStatusLine().getStatusCode();
		String responseString = "";
		responseString = builder.toString();
		// Any status other than 201 replaces json with a new object holding only response and
		// response_status, so the caller's fields are not echoed back. A status of exactly 400
		// takes the last branch and prints no request id, and one above 400 prints it only when
		// the server sent one.
		if (code > 400) {
			json = new JSONObject();
			json.put("response", responseString);
			json.put("response_status", code);
			if (response.getFirstHeader("x-request-id") != null) {
				System.out.println("X-Request-Id: " + response.getFirstHeader("x-request-id").getValue());
			}
		} else if (code == 201) {
			try {
				JSONObject tokenResponse = new JSONObject(builder.toString());
				json.put("tokenID", tokenResponse.get("id"));
				json.put("ticketIdLoc", response.getFirstHeader("location").getValue());
				json.put("fStatus", "success");
				json.put("response_status", code);
			} catch (JSONException e) {
				JSONObject jsonErr = new JSONObject();
				jsonErr.put("response_status", code);
				e.printStackTrace();
				return jsonErr;
			}
		} else {
			json = new JSONObject();
			json.put("response", responseString);
			json.put("response_status", code);
		}
		return json;
	}

	/**
	 * Update Ticket on FreshDesk
	 */
	public JSONObject updateTicket(JSONObject json) throws IOException, URISyntaxException, JSONException {
		// The ticket id is appended to the path: an endpoint ending ".../tickets" with tokenID 42
		// gives ".../tickets/42". getInt throws a JSONException if tokenID is missing or not
		// numeric.
		String apiEndPoint = json.optString("apiEndPoint", "") + "/" + json.getInt("tokenID");
		String apiKey = json.optString("apiKey", "");
		HttpClientBuilder httpClient = HttpClientBuilder.create();
		// Attachments come from localImage and localImage1 to localImage3.
		RequestBuilder httpput = RequestBuilder.put();
		RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
		URL url = new URL(apiEndPoint);
		String host = url.getHost();
		int port = url.getPort();
		String schema = url.getProtocol();

		httpput.setUri(url.toURI());
		List<String> authSchemes = new ArrayList<String>();
		authSchemes.add("Basic");
		requestConfigBuilder.setTargetPreferredAuthSchemes(authSchemes);
		BasicCredentialsProviderHC4 basicCredentialsProviderHC4 = new BasicCredentialsProviderHC4();
		basicCredentialsProviderHC4.setCredentials(new AuthScope(host, port, AuthScope.ANY_REALM),
				new UsernamePasswordCredentials(apiKey, "X"));
		httpClient.setDefaultCredentialsProvider(basicCredentialsProviderHC4);
		AuthCache basicAuthCache = new BasicAuthCache();
		BasicSchemeHC4 basicAuth = new BasicSchemeHC4();
		basicAuthCache.put(new HttpHost(host, port, schema), basicAuth);
		HttpClientContext basicHttpContext = HttpClientContext.create();
		basicHttpContext.setAuthCache(basicAuthCache);
		MultipartEntityBuilder meb = MultipartEntityBuilder.create();
		HttpEntity reqEntity = null;
		ContentType contentType;
		meb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		// Adds status and description. status is required and must be a string in the JSON.
		meb = createUpdateFreshDeskBody(meb, json);
		if (json.has("localImage")) {
			File file = new File(json.optString("localImage", ""));
			contentType = ContentType.TEXT_PLAIN.withCharset("utf-8");
			meb.addBinaryBody("attachments[]", file, contentType, file.getName());
		}
		if (json.has("localImage1")) {
			File file = new File(json.optString("localImage1", ""));
			contentType = ContentType.TEXT_PLAIN.withCharset("utf-8");
			meb.addBinaryBody("attachments[]", file, contentType, file.getName());
		}

		if (json.has("localImage2")) {
			File file = new File(json.optString("localImage2", ""));
			contentType = ContentType.TEXT_PLAIN.withCharset("utf-8");
			meb.addBinaryBody("attachments[]", file, contentType, file.getName());
		}

		if (json.has("localImage3")) {
			File file = new File(json.optString("localImage3", ""));
			contentType = ContentType.TEXT_PLAIN.withCharset("utf-8");
			meb.addBinaryBody("attachments[]", file, contentType, file.getName());
		}
		reqEntity = meb.build();
		httpput.setEntity(reqEntity);
		httpput.setConfig(requestConfigBuilder.build());
		CloseableHttpClient client = httpClient.build();
		HttpResponse response = client.execute(httpput.build(), basicHttpContext);
		InputStream is = response.getEntity().getContent();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")));
		StringBuilder builder = new StringBuilder();
		String aux = "";
		while ((aux = reader.readLine()) != null) {
			builder.append(aux);
		}
		reader.close();
		client.close();
		int code = response.getStatusLine().getStatusCode();
		// Both branches store the code the same way, so the caller's JSON comes back with
		// response_status added. The response body read above is not kept.
		if (code == 200) {
			json.put("response_status", code);
		} else {
			json.put("response_status", code);
		}
		return json;
	}

	/**
	 * Send Ticket Note to FreshDesk
	 */
	public JSONObject sendFreshDeskNote(JSONObject json) throws IOException, URISyntaxException, JSONException {
		// Posts to the notes path under the ticket: ".../tickets" with tokenID 42 gives
		// ".../tickets/42/notes".
		String apiEndPoint = json.optString("apiEndPoint", "") + "/" + json.getInt("tokenID") + "/notes";
		String apiKey = json.optString("apiKey", "");
		HttpClientBuilder httpClient = HttpClientBuilder.create();
		RequestBuilder httppost = RequestBuilder.post();
		RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
		URL url = new URL(apiEndPoint);
		String host = url.getHost();
		int port = url.getPort();
		String schema = url.getProtocol();
		httppost.setUri(url.toURI());
		List<String> authSchemes = new ArrayList<String>();
		authSchemes.add("Basic");
		requestConfigBuilder.setTargetPreferredAuthSchemes(authSchemes);
		BasicCredentialsProviderHC4 basicCredentialsProviderHC4 = new BasicCredentialsProviderHC4();
		basicCredentialsProviderHC4.setCredentials(new AuthScope(host, port, AuthScope.ANY_REALM),
				new UsernamePasswordCredentials(apiKey, "X"));
		httpClient.setDefaultCredentialsProvider(basicCredentialsProviderHC4);
		AuthCache basicAuthCache = new BasicAuthCache();
		BasicSchemeHC4 basicAuth = new BasicSchemeHC4();
		basicAuthCache.put(new HttpHost(host, port, schema), basicAuth);
		HttpClientContext basicHttpContext = HttpClientContext.create();
		basicHttpContext.setAuthCache(basicAuthCache);
		MultipartEntityBuilder meb = MultipartEntityBuilder.create();
		HttpEntity reqEntity = null;
		meb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		// A missing note sends a single space rather than an empty body.
		meb.addTextBody("body", json.optString("note", " "));
		// Every note is sent as public.
		meb.addTextBody("private", "false");
		reqEntity = meb.build();
		httppost.setEntity(reqEntity);
		httppost.setConfig(requestConfigBuilder.build());
		CloseableHttpClient client = httpClient.build();
		HttpResponse response = client.execute(httppost.build(), basicHttpContext);
		InputStream is = response.getEntity().getContent();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")));
		StringBuilder builder = new StringBuilder();
		String aux = "";
		while ((aux = reader.readLine()) != null) {
			builder.append(aux);
		}
		reader.close();
		client.close();
		int code = response.getStatusLine().getStatusCode();
		// As in updateTicket, the status is stored whatever it is, and the reply body is
		// discarded.
		if (code == 201) {
			json.put("response_status", code);
		} else {
			json.put("response_status", code);
		}
		return json;
	}

	/**
	 * The cast throws ClassCastException if status is stored as a number, and get throws
	 * JSONException if it is absent. The description falls back to a fixed placeholder when
	 * complaintKey is missing.
	 */
	private MultipartEntityBuilder createUpdateFreshDeskBody(MultipartEntityBuilder meb, JSONObject json)
			throws JSONException {
		String status = (String) json.get("status");
		String description = json.optString("complaintKey", "Some details on the issue ...");
		meb.addTextBody("status", status);
		meb.addTextBody("description", description);
		return meb;
	}

	/**
	 * name, priorityCnt, statusCnt and responderId must be present and stored as strings, or the
	 * get or the cast throws. email goes through getString, so a number there is turned into text.
	 * subject falls back to "HelpDesk", and source is always "3".
	 */
	private MultipartEntityBuilder createFreshDeskBody(MultipartEntityBuilder meb, JSONObject json)
			throws JSONException {
		meb.addTextBody("name", (String) json.get("name"));
		meb.addTextBody("description", json.optString("complaintKey", "Some details on the issue ..."));
		meb.addTextBody("subject", json.optString("complaintType", "HelpDesk"));
		meb.addTextBody("email", json.getString("email"));
		meb.addTextBody("source", "3");
		meb.addTextBody("priority", (String) json.get("priorityCnt"));
		meb.addTextBody("status", (String) json.get("statusCnt"));
		meb.addTextBody("responder_id", (String) json.get("responderId"));
		return meb;
	}
}
