package com.zennetec.utility;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends one request to the server off the UI thread: the params as a form POST, or a GET when
 * they are null. The reply body goes to the Callback on the UI thread and is also the task's
 * result; a failed request gives "".
 */
public class DownloadJSONData extends AsyncTask<Void, Void, String> {

    private final String url;
    private final HashMap<String, String> params;
    private final Callback callback;

    public DownloadJSONData(String url, HashMap<String, String> params, Callback callback) {
        this.url = url;
        this.params = params;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            HttpURLConnection connection = open(url, params);
            return new String(read(connection.getInputStream()), "UTF-8");
        } catch (Exception e) {
            Log.e("DownloadJSONData", url, e);
            return "";
        }
    }

    @Override
    protected void onPostExecute(String body) {
        callback.getJSONData(body);
    }

    /**
     * Opens a connection to url, posting params form-encoded unless they are null.
     */
    static HttpURLConnection open(String url, Map<String, String> params) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (params != null) {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (form.length() > 0)
                    form.append('&');
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
        }
        return connection;
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
