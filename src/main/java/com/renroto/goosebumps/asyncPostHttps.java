/*
 * POSTs a JSON object to a URL on a background thread and hands the response code and parsed JSON
 * body to a listener on the main thread. doInBackground makes up to RETRY_COUNT attempts, each on
 * a new connection with TIMEOUT ms connect and read timeouts. It stops early once a 200 response
 * carries "success": true, and onPostExecute passes the result on.
 */
package com.renroto.goosebumps;

import android.os.AsyncTask;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class asyncPostHttps extends AsyncTask<Object, Object, Pair<Integer, JSONObject>> {

    private static final int TIMEOUT = 5000;
    private static final int RETRY_COUNT = 3;
    private String mUrlStr;
    private JSONObject mJsonData;
    private asyncPostHttpsListener mListener;

    public interface asyncPostHttpsListener {
        void onRequestFinish(int iResponseCode, JSONObject jResponseBody);
    }

    public asyncPostHttps(String urlStr, JSONObject jsonData, asyncPostHttpsListener listener) {
        super();

        mUrlStr = urlStr;
        mJsonData = jsonData;
        mListener = listener;
    }

    @Override
    protected Pair<Integer, JSONObject> doInBackground(Object... params) {
        HttpURLConnection connection;

        // Both stay at 0 and null until a 200 response is read.
        int iResponseCode = 0;
        JSONObject jResponseBody = null;

        boolean isSuccess = false;

        try {

            int retryCount = 0;

            // Retry until the server reports success or the retries run out
            do {

                URL url = new URL(mUrlStr);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");

                connection.setRequestProperty("Content-Type", "application/json");

                connection.setUseCaches(false);
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setDoOutput(true);
                connection.connect();

                DataOutputStream wr = new DataOutputStream(
                        connection.getOutputStream());

                wr.writeBytes(mJsonData.toString());
                wr.flush();
                wr.close();

                iResponseCode = connection.getResponseCode();

                // Only a 200 response is read and parsed, and any other code counts as a failed
                // attempt. A body that is not JSON, or that lacks a boolean "success", throws and
                // ends all attempts.
                if (iResponseCode == 200) {

                    String responseBodyStr = "";
                    InputStream responseBody = connection.getInputStream();

                    InputStreamReader responseBodyReader =
                            new InputStreamReader(responseBody);

                    BufferedReader bufferedReader = new BufferedReader(responseBodyReader);

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        responseBodyStr += line;

                    }
                    bufferedReader.close();
                    jResponseBody = new JSONObject(responseBodyStr);

                    isSuccess = jResponseBody.getBoolean("success");
                }
                connection.disconnect();

                retryCount++;

            } while (!isSuccess && retryCount < RETRY_COUNT);
            // After three attempts that each return 500, this returns (500, null).
            return new Pair<>(iResponseCode, jResponseBody);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception, such as a timeout or a bad URL, gives (0, null), so a code of 0 means no
        // usable response.
        return new Pair<>(0, null);
    }

    @Override
    protected void onPostExecute(Pair<Integer, JSONObject> res) {
        // AsyncTask runs this on the main thread, so the listener may touch UI directly.
        sendResult(res.first, res.second);
    }

    private void sendResult(int responseCode, JSONObject responseBody) {
        // A null listener makes this throw.
        mListener.onRequestFinish(responseCode, responseBody);
    }
}
