/*
 * Sends one of three moderation requests to the server as a form POST (reporting a comment,
 * reporting a user, or muting a user) and passes the parsed JSON reply to a HashMapTagListener.
 * AsyncTask calls onPreExecute on the UI thread to show a progress dialog, then doInBackground on
 * a worker thread to build the form from the tag and read the reply, then onPostExecute on the UI
 * thread to close the dialog and parse the reply. The answer field carries state from the worker
 * step to the UI step.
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

public class SegnalaTask extends AsyncTask<String, String, String> {

    private ProgressDialog progressDialog=null;
    private HashMapTagListener listener=null;
    private String url;
    private String token;
    private Activity parentActivity=null;
    private String comment_id;
    private String text;
    private String user_id;
    /**
     * Created only after a status code has been read, so a null value in onPostExecute means the
     * connect or write step failed.
     */
    private StringBuilder answer;
    /**
     * Chooses the form fields in doInBackground, matched ignoring case, and is handed back
     * unchanged to the listener so one listener can tell the three actions apart.
     */
    private String tag;
    private String tipo;

    /**
     * Only the fields the chosen tag uses need values: comment_id for reporting a comment, user_id
     * for both user actions, text for the two reports, and tipo for muting.
     */
    public SegnalaTask(HashMapTagListener listener, Activity paActivity,String comment_id ,String text ,String user_id ,String tipo, String url, String token, String tag)
    {
        this.listener=listener;
        this.parentActivity = paActivity;
        this.comment_id = comment_id;
        this.text = text;
        this.url = url;
        this.token = token;
        this.tag = tag;
        this.user_id = user_id;
        this.tipo = tipo;
    }

    @Override
    protected void onPreExecute() {
        progressDialog=new ProgressDialog(parentActivity);
        progressDialog.setMessage("Caricamento...");
        // Touches outside the dialog do not close it, so it stays up until onPostExecute dismisses
        // it.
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
            Log.e("URL RECOVER PASSWORD", urlrequest.toString());
            StringBuffer dataString = null;
            try {
                urlConnection = (HttpURLConnection) urlrequest.openConnection();
                // Each phase gets 5000 ms; a timeout throws into the outer catch, which returns an
                // empty string.
                urlConnection.setReadTimeout(5000);
                urlConnection.setConnectTimeout(5000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("PICOAPI-SHARED-KEY", "PICOAPI_SHARED_KEY_PLACEHOLDER");
                urlConnection.setRequestProperty("PICOAPI-ACCESS-TOKEN", token);
                // Method, timeouts and both headers are set before connect(), because
                // HttpURLConnection rejects these changes once it is connected.
                urlConnection.connect();
                outputStream = urlConnection.getOutputStream();


                // Only text is URL-encoded; ids and tipo are inserted as given. For example,
                // "Silenzia utente" with user_id 42 and tipo 1 sends user_id=42&tipo=1.
                if(tag.equalsIgnoreCase("Segnala commento")){
                    dataString = new StringBuffer(
                            "comment_id="+comment_id+
                                    "&text="+URLEncoder.encode(text, "UTF-8"));
                }
                else if(tag.equalsIgnoreCase("Segnala utente")){
                    dataString = new StringBuffer(
                            "user_id="+user_id+
                                    "&text="+URLEncoder.encode(text, "UTF-8"));
                }
                else if(tag.equalsIgnoreCase("Silenzia utente")){
                    dataString = new StringBuffer(
                            "user_id="+user_id+
                                    "&tipo="+tipo);
                }

                Log.e("TO SEND STRING ", dataString.toString());
                outputStream.write(dataString.toString().getBytes());
                outputStream.flush();
                outputStream.close();

            }
            catch (Exception e) {
                // A failed connect or write ends the request; the outer catch sets the result to "".
                Log.d("Scaricamento dati exc", " Login Task");
                throw e;
            }

            int response = urlConnection.getResponseCode();
            Log.d("RESPONSE CODE ", "" + response);

            //Converto il risultato in una stringa
            answer = new StringBuilder();

            // A status other than 200 leaves "No connection" here, which is not valid JSON, so
            // onPostExecute ends with a null map.
            result = "No connection";
            if (response == HttpURLConnection.HTTP_OK) {
                in = urlConnection.getInputStream();
                Log.d("RESPONSE CODE OK ", "OK CONNECTION");
                if (in != null) {
                    reader = new BufferedReader(new InputStreamReader(in));
                    // Reset before reading, so a read error partway through returns an empty
                    // string instead of a partial body.
                    result = "";
                    try {
                        String line = "";
                        // readLine() drops line breaks, so a reply spread over several lines is
                        // joined into one string before it is parsed as JSON.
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
                // The connection is disconnected only on a non-200 status; on 200 only the input
                // stream is closed.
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
                Log.e("SEGNALA COMMENT OBJ", json.toString());
                // Both keys must be present, or a JSONException leaves map null; success is stored
                // as decimal text, so 1 becomes "1".
                int success = json.getInt("success");
                String message = json.getString("message");

                map = new HashMap<>();
                map.put("success",String.valueOf(success));
                map.put("message" ,message);

            } catch (JSONException e) {}

        }
            // The map is null whenever connecting, the status or parsing failed, so the listener
            // must check it before reading success or message.
            if(listener!=null)
                listener.OnCompleted(map,tag);
            else
                listener.OnCancelled("ERRORE DI RETE");

            super.onPostExecute(result);
        }

    }
