/*
 * Opens the connection and reads the whole body through DownloadJSONData's helpers, picks a file
 * name, writes the bytes to the Downloads folder and reports the outcome in a toast. Any exception
 * along the way ends in the same failure message.
 */
package com.zennetec.utility;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Downloads the document at extra "url" into the public Downloads folder, posting extra
 * "parameters" when there are any, and names it by extra "filename" or, when that is empty, by
 * the server's Content-Disposition or the URL. Each start is handled in turn off the UI thread.
 */
public class DownloadDocumentManager extends IntentService {

    public DownloadDocumentManager() {
        super("DownloadDocumentManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        String filename = intent.getStringExtra("filename");
        HashMap<String, String> parameters = (HashMap<String, String>) intent.getSerializableExtra("parameters");
        String message;
        try {
            HttpURLConnection connection = DownloadJSONData.open(url,
                    parameters == null || parameters.isEmpty() ? null : parameters);
            byte[] data = DownloadJSONData.read(connection.getInputStream());
            // The name is only chosen after the body is read, and comes from the reply when the
            // caller gave none.
            if (filename == null || filename.equals(""))
                filename = serverFileName(connection, url);
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            folder.mkdirs();
            FileOutputStream out = new FileOutputStream(new File(folder, filename));
            out.write(data);
            out.close();
            message = filename + " is saved in Downloads";
        } catch (Exception e) {
            message = "Download failed!";
        }
        final String text = message;
        // onHandleIntent runs on the service's worker thread, so the toast is posted to the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private static String serverFileName(HttpURLConnection connection, String url) {
        String disposition = connection.getHeaderField("Content-Disposition");
        if (disposition != null && disposition.contains("filename=")) {
            // Takes the text after "filename=" (9 characters) and drops the quotes: attachment;
            // filename="A101.pdf" gives A101.pdf.
            return disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").trim();
        }
        // Without that header the URL's last path segment is used, so a URL ending in
        // /catalogues/A101.pdf also gives A101.pdf.
        return Uri.parse(url).getLastPathSegment();
    }
}
