package com.pririvik.app.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import server.ApiServer;

/**
 * Users of the stand-in server made over plain HTTP, as another phone running the app would.
 */
public final class ServerUsers {

    private ServerUsers() {
    }

    /**
     * Registers a user and verifies its phone with the PIN of the SMS the server sent; the
     * profile fields (JSON members, e.g. "\"birth_date\":\"1990-05-04\"") are stored with it.
     * Answers the user's profile, with its id and api_key.
     */
    public static JsonObject verified(ApiServer server, String name, String phone, String moreFields) throws IOException {
        String key = call(server, "POST", "/registerUser", null, "{}").getAsJsonObject("user_profile").get("api_key").getAsString();
        call(server, "POST", "/user", key, "{\"name\":\"" + name + "\",\"phone_no\":\"" + phone + "\""
                + (moreFields == null ? "" : "," + moreFields) + "}");
        String pin = server.lastSms(phone).replaceAll("\\D", "");
        return call(server, "POST", "/user/login", key, "pin=" + pin);
    }

    /**
     * A JSON (or, for "pin=", form) request with the api key; the JSON object answered.
     */
    public static JsonObject call(ApiServer server, String method, String path, String key, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestMethod(method);
        if (key != null) {
            connection.setRequestProperty("Authorization", key);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", body.startsWith("pin=")
                    ? "application/x-www-form-urlencoded" : "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            if (status >= 400) {
                throw new IOException(method + " " + path + ": " + status + " " + bytes);
            }
            return new JsonParser().parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
