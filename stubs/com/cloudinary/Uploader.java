/*
 * Stand-in for the Cloudinary uploader (see Cloudinary for why). upload(file, options) sends one
 * signed multipart/form-data POST to {upload_prefix}/v1_1/{cloud}/image/upload with the fields
 *   every option (as text), timestamp (Unix seconds), api_key, signature, file (the bytes),
 * where signature = lower-case SHA-1 hex of the options and timestamp that are not empty, as
 * "k=v" sorted by key and joined with "&", followed directly by the API secret. The reply (JSON,
 * e.g. with "url") is returned as a JSONObject. Any failure (network, HTTP status 400 or more,
 * a reply that is not a JSON object) is an IOException. file is an InputStream (read to its end).
 */
package com.cloudinary;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class Uploader {

    private final Cloudinary mCloudinary;

    Uploader(Cloudinary cloudinary) {
        mCloudinary = cloudinary;
    }

    public JSONObject upload(Object file, Map options) throws IOException {
        if (!(file instanceof InputStream)) {
            throw new IllegalArgumentException("file must be an InputStream");
        }
        TreeMap<String, String> params = new TreeMap<>();
        if (options != null) {
            for (Object entry : options.entrySet()) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
                if (e.getValue() != null && !e.getValue().toString().isEmpty()) {
                    params.put(e.getKey().toString(), e.getValue().toString());
                }
            }
        }
        params.put("timestamp", Long.toString(System.currentTimeMillis() / 1000L));
        StringBuilder toSign = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (toSign.length() > 0) {
                toSign.append('&');
            }
            toSign.append(e.getKey()).append('=').append(e.getValue());
        }
        params.put("signature", sha1Hex(toSign + mCloudinary.apiSecret));
        params.put("api_key", mCloudinary.apiKey);

        String boundary = "----standin" + UUID.randomUUID().toString().replace("-", "");
        URL url = new URL(mCloudinary.uploadPrefix + "/v1_1/" + mCloudinary.cloudName + "/image/upload");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            for (Map.Entry<String, String> e : params.entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                        + e.getKey() + "\"\r\n\r\n" + e.getValue() + "\r\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; "
                    + "filename=\"file\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            ((InputStream) file).transferTo(out);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            out.close();

            int status = conn.getResponseCode();
            InputStream replyStream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String reply = replyStream == null ? "" : readAll(replyStream);
            if (status >= 400) {
                throw new IOException("Upload failed: HTTP " + status + " " + reply);
            }
            try {
                return new JSONObject(reply);
            } catch (JSONException e) {
                throw new IOException("Upload reply is not JSON: " + reply, e);
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String sha1Hex(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
