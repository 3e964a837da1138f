/*
 * Stand-in for the Cloudinary client (an image host). No served version of cloudinary-android has
 * the static Cloudinary.emptyMap() and an upload() returning org.json.JSONObject that the app
 * calls, so the app uses this small working client instead. It reads
 * cloudinary://API_KEY:API_SECRET@CLOUD_NAME[?upload_prefix=URL] (without upload_prefix, uploads
 * go to https://api.cloudinary.com); see Uploader for the upload itself.
 */
package com.cloudinary;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class Cloudinary {

    final String apiKey;
    final String apiSecret;
    final String cloudName;
    final String uploadPrefix;

    public Cloudinary(String cloudinaryUrl) {
        URI uri;
        try {
            uri = new URI(cloudinaryUrl);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid cloudinary url: " + cloudinaryUrl, e);
        }
        String userInfo = uri.getRawUserInfo();
        if (!"cloudinary".equals(uri.getScheme()) || userInfo == null || !userInfo.contains(":")
                || uri.getHost() == null) {
            throw new IllegalArgumentException("Invalid cloudinary url: " + cloudinaryUrl);
        }
        int colon = userInfo.indexOf(':');
        apiKey = decode(userInfo.substring(0, colon));
        apiSecret = decode(userInfo.substring(colon + 1));
        cloudName = uri.getHost();
        String prefix = "https://api.cloudinary.com";
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && "upload_prefix".equals(decode(pair.substring(0, eq)))) {
                    prefix = decode(pair.substring(eq + 1));
                }
            }
        }
        uploadPrefix = prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new, changeable map for upload options. */
    public static Map<String, Object> emptyMap() {
        return new HashMap<>();
    }

    public Uploader uploader() {
        return new Uploader(this);
    }
}
