/*
 * Sends login or registration credentials and reports the server's verdict to a tag listener as a
 * string map. The caller's tag decides the body. "registrazione", in any letter case, adds the
 * name field in front of email and password; any other tag sends only email and password.
 * doInBackground returns the raw body. onPostExecute dismisses the progress dialog, copies
 * success, message and, when present, token into the map, and passes the map with the same tag to
 * OnCompleted. The map is empty when no status code was read or the body is not JSON.
 */
package it.soldenex.technews.Task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import it.soldenex.technews.utils.HashMapTagListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in (tag "login": email, password) or registers (tag "registrazione": name, email, password).
 */
public class LoginTask extends AsyncTask<String, String, String> {

    private Activity parentActivity;
    private ProgressDialog progressDialog;
    private HashMapTagListener listener;
    private String url;
    /**
     * Used only when the tag is registrazione.
     */
    private String name;
    private String email;
    private String password;
    /**
     * Chooses the body format and is handed back unchanged to the listener.
     */
    private String tag;
    private StringBuilder answer;

    public LoginTask(final HashMapTagListener listener, final Activity parentActivity, final String name, final String email, final String password, final String url, final String tag) {
        this.listener = listener;
        this.parentActivity = parentActivity;
        this.name = name;
        this.email = email;
        this.password = password;
        this.url = url;
        this.tag = tag;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(parentActivity);
        progressDialog.setMessage("Caricamento...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        String result = new String();
        String response;
        try {
            URL url = new URL(this.url);
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("PICOAPI-SHARED-KEY", "YOUR_PICOAPI_SHARED_KEY");
                conn.connect();

                // written by hand as a=1&b=2, values URL-encoded
                OutputStream os = conn.getOutputStream();
                // URLEncoder turns spaces into + and reserved characters into %XX escapes, so @ is
                // sent as %40.
                String body = "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
                if (tag.equalsIgnoreCase("registrazione")) {
                    body = "name=" + URLEncoder.encode(name, "UTF-8") + "&" + body;
                }
                os.write(body.getBytes("UTF-8"));
                os.flush();
                os.close();
            } catch (Exception exc) {
                // Only logged, for example when a null field reaches URLEncoder. The code then
                // goes on to read the response code.
                Log.d("Scaricamento dati exc", "LoginTask");
            }

            int responseCode = conn.getResponseCode();
            answer = new StringBuilder();
            // not JSON: parsing fails and the listener gets what could be built
            response = "No connection";

            // Only 200 is read; other statuses return the text set above.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                if (in != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line;
                    try {
                        while ((line = reader.readLine()) != null) {
                            answer.append(line);
                        }
                        result = answer.toString();
                        in.close();
                    } catch (Exception exception) {
                        Log.d("readJSONFeed", "" + exception.getLocalizedMessage());
                    }
                    response = result;
                }
            } else {
                conn.disconnect();
            }
        } catch (Exception exception) {
            // on errors only what was read so far is returned
            response = result;
            exception.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(final String result) {
        progressDialog.dismiss();

        // Stays empty when no status was read or the body is not JSON, and it is still delivered.
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            if (answer != null) {
                JSONObject json = new JSONObject(result);
                // success is a number: getString gives "1" or "0"
                map.put("success", json.getString("success"));
                // A missing message throws here, so the map keeps only success.
                map.put("message", json.getString("message"));
                // Without a token field, the map holds just success and message.
                if (json.has("token")) {
                    map.put("token", json.getString("token"));
                }
            }
        } catch (JSONException exc) {}

        if (listener != null) {
            // The tag is passed back as given, so one listener can handle both login and
            // registration.
            listener.OnCompleted(map, tag);
        }
        super.onPostExecute(result);
    }
}
