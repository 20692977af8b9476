package com.dorlaza.radio51409;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the station API; call it off the main thread.
 */
public class APIManager {

    /**
     * Returns the JSON object of the named API resource, or null when the station cannot be
     * reached or does not answer with one.
     */
    public static JSONObject getDataFromServer(String name) {
        try {
            // The resource name is appended to the configured API URL as is, so the URL must
            // already end where the name begins.
            InputStream input = new URL(ConfigSingleton.getInstance().getApiUrl() + name).openStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            input.close();
            // The whole body is decoded as UTF-8; an empty body or any JSON that is not an object
            // throws JSONException and yields null.
            return new JSONObject(body.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
