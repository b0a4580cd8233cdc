/*
 * Uploads a profile image string to the server as a single form field and passes the returned
 * profile data to a HashMapTagListener. AsyncTask shows a progress dialog in onPreExecute on the
 * UI thread, posts the form and collects the reply in doInBackground on a worker thread, and in
 * onPostExecute on the UI thread dismisses the dialog and extracts success, message, logged_in and
 * the new image value. The answer field is shared across these steps and stays null if the request
 * fails before a status code is read.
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

public class SendProfileImageTask extends AsyncTask<String, String, String> {

    private ProgressDialog progressDialog=null;
    private HashMapTagListener listener=null;
    private String url;
    private String token;
    private String mail;
    private Activity parentActivity=null;
    /**
     * Sent URL-encoded, so characters such as + and / in the string go out as %2B and %2F.
     */
    private String image;
    /**
     * Assigned only after getResponseCode() returns, so onPostExecute treats null as a failed
     * connect or write.
     */
    private StringBuilder answer;

    /**
     * No text is taken here; token comes before url, as in the other send tasks.
     */
    public SendProfileImageTask(HashMapTagListener listener, Activity paActivity ,String image, String token, String url)
    {
        this.listener=listener;
        parentActivity=paActivity;
        this.image=image;
        this.token = token;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        progressDialog=new ProgressDialog(parentActivity);
        progressDialog.setMessage("Caricamento...");
        // Outside touches do not close the dialog; it stays until onPostExecute dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(String... params) {

        URL urlrequest = null;
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        BufferedReader reader;
        OutputStream outputStream = null;
        String result = "";

        try {

            urlrequest = new URL(url);
            Log.e("URL SEND IMAGE", urlrequest.toString());
            StringBuffer dataString = null;
            try {
                urlConnection = (HttpURLConnection) urlrequest.openConnection();
                // Both timeouts are 10000 ms; a slow upload that times out reaches the outer catch
                // and returns "".
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("PICOAPI-SHARED-KEY", "PICOAPI_SHARED_KEY_PLACEHOLDER");
                urlConnection.setRequestProperty("PICOAPI-ACCESS-TOKEN", token);
                // All settings and headers must come before connect(), since HttpURLConnection
                // does not accept them later.
                urlConnection.connect();
                outputStream = urlConnection.getOutputStream();



                // The image string is URL-encoded as the whole form value.
                dataString = new StringBuffer(
                        "picocms_user_image_data="+URLEncoder.encode(image, "UTF-8"));


                Log.e("TO SEND STRING ", dataString.toString());
                outputStream.write(dataString.toString().getBytes());
                outputStream.flush();
                outputStream.close();

            }
            catch (Exception e) {
                // A failed connect or write ends the request; the outer catch returns "".
                Log.d("Scaricamento dati exc", " Login Task");
                throw e;
            }

            int response = urlConnection.getResponseCode();
            Log.d("RESPONSE CODE ", "" + response);

            //Converto il risultato in una stringa
            answer = new StringBuilder();

            // Any status but 200 keeps this non-JSON text, which makes onPostExecute hand the
            // listener a null map.
            result = "No connection";
            if (response == HttpURLConnection.HTTP_OK) {
                in = urlConnection.getInputStream();
                Log.d("RESPONSE CODE OK ", "OK CONNECTION");
                if (in != null) {
                    reader = new BufferedReader(new InputStreamReader(in));
                    // Cleared before reading, so a read error returns "" instead of a partial
                    // reply.
                    result = "";
                    try {
                        String line = "";
                        // readLine() strips line breaks, so a multi-line reply is joined before
                        // JSON parsing.
                        while ((line = reader.readLine()) != null) {
                            answer.append(line);
                        }
                        result = answer.toString();
                        Log.d("RESULT LOGIN", result);
                        in.close();
                    }catch (Exception e){
                        Log.d("readJSONFeed", e.getLocalizedMessage());
                    }

                }
            }
            else
            {
                // Only non-200 responses disconnect; after a 200 the input stream is closed
                // instead.
                urlConnection.disconnect();
            }

        }catch(Exception e)
        {
            result = "";
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {

        progressDialog.dismiss();

        HashMap<String,String> map = null;
        if(answer!=null){
            try {
                JSONObject json = null;
                json = new JSONObject(result);

                Log.e("SEND IMAGE JSON OBJ",json.toString());

                int success = json.getInt("success");
                String message = json.getString("message");
                // All four values are required, including image inside the nested user_profile
                // object; a single missing key throws JSONException and drops the whole map, even
                // after success was read. getString converts non-string values, so a boolean true
                // is stored as "true".
                String logged_in = json.getString("logged_in");
                JSONObject user_profile = json.getJSONObject("user_profile");
                String  image = user_profile.getString("image");

                map = new HashMap<>();
                map.put("success",String.valueOf(success));
                map.put("logged_in",logged_in);
                map.put("image" ,image);
                map.put("message" ,message);

            } catch (JSONException e) {}

        }
        // The listener receives the tag "send" with a map holding success, logged_in, image and
        // message, or null after any failure.
        if(listener!=null)
            listener.OnCompleted(map,"send");
        else
            listener.OnCancelled("ERRORE DI RETE");

        super.onPostExecute(result);
    }

}
