/*
 * Fetches server constants on a background thread and saves MIN_TIME_IN_OUTLET into constantTable,
 * which GeofenceTransitionHandler reads when its class initializes. The request is an empty POST
 * to the first URL argument; the reply must be a JSON array of objects with "property" and
 * "value".
 */
package com.brisaria.whirlpoolmt.app;

import android.os.AsyncTask;

import com.brisaria.whirlpoolmt.db.Database;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONTokener;

// Fetches constants from the server and stores MIN_TIME_IN_OUTLET locally
class HttpAsyncTask extends AsyncTask<String, Void, Boolean>
{

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Boolean doInBackground(String... inputURL) {

        // Only the first argument is used, and an empty argument list throws before the try block.
        String responseString = "", urlString = inputURL[0];
        URL url;

        try
        {
            JSONArray valueArray = null;

            url = new URL(urlString);

            X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

            DefaultHttpClient client = new DefaultHttpClient();

            SchemeRegistry registry = new SchemeRegistry();
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            socketFactory.setHostnameVerifier(hostnameVerifier);
            // Only the URL's own scheme is registered, on port 443 or 80. Any other scheme leaves
            // the registry empty and the request fails.
            if (url.getProtocol().toLowerCase().equals("https")) {
                registry.register(new Scheme("https", socketFactory, 443));
            } else if (url.getProtocol().toLowerCase().equals("http")) {
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            }
            SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
            DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());

            // Set verifier
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

            HttpPost httpPost = new HttpPost(urlString);

            HttpResponse httpResponse = httpClient.execute(httpPost);

            HttpEntity httpEntity = httpResponse.getEntity();

            responseString = EntityUtils.toString(httpEntity);
            // The connection manager is shut down only after the body has been read into a string.
            mgr.shutdown();

            // Parsing and storing happen only for the matching client name. For other clients, the
            // response is fetched and then dropped.
            if (Constants.CLIENT_NAME.equals("Whirlpool")) {
                        JSONTokener tokener = new JSONTokener(responseString);

                        valueArray = new JSONArray(tokener);

                        for (int y = 0; y < valueArray.length(); y++) {
                            if (valueArray.getJSONObject(y).getString("property").equals("MIN_TIME_IN_OUTLET")) {

                                // Parsing the value as an integer before building the SQL keeps
                                // the inserted text numeric. A non-integer value throws and ends
                                // the loop.
                                Database.execSQL("INSERT OR REPLACE INTO constantTable (Identifier, value) VALUES ('MIN_TIME_IN_OUTLET', '" + Integer.parseInt(valueArray.getJSONObject(y).get("value").toString()) + "')");
                            }
                        }
                    }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // True is returned even after an error, so the result does not show whether anything was
        // stored.
        return true;
    }


    @Override
    protected void onPostExecute(Boolean result) {

    }
}
