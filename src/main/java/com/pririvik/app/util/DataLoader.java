package com.pririvik.app.util;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.pririvik.app.Callback;
import com.pririvik.app.PririvikApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches JSON documents over HTTP. A "google_apis_url" string in the default preferences (e.g.
 * "http://127.0.0.1:8090") replaces the scheme and host of every URL, so a run can point the
 * Google API calls at another server.
 */
public class DataLoader {

    private DataLoader() {

    }

    /**
     * Blocking: call it off the main thread. Null when the request or the parsing fails.
     */
    @Nullable
    public static JSONObject getJsonObject(String url) {
        String host = PreferenceManager.getDefaultSharedPreferences(PririvikApplication.getContext()).getString("google_apis_url", null);
        if (Utils.isNotEmpty(host)) {
            url = url.replaceFirst("^[a-zA-Z]+://[^/]+", host);
        }
        // A raw '|' (place types) is not a legal URL character; encoded, it means the same.
        url = url.replace("|", "%7C");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            Utils.logException(e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Fetches in the background and hands the result, or null, to the callback on the main thread.
     */
    public static void getJsonObject(final String url, final Callback<JSONObject> callback) {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return getJsonObject(url);
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                callback.call(jsonObject);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
