/*
 * Builds backend, WebSocket and local PDF-viewer URLs and URL-encodes or decodes strings as UTF-8.
 */
package net.raltevo.mobile.data.request;

import android.content.SharedPreferences;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.ValidatorUtils;

public class UrlUtils {

    /**
     * Appends the absolute path unencoded as the viewer's file parameter. When
     * ValidatorUtils.isTrue rejects the file, the path is empty.
     */
    public static String makePdfURL(File file) {

        String filePath = (ValidatorUtils.isTrue(file)) ? file.getAbsolutePath() : "";

        return "file:///android_asset/pdfjs/web/viewer.html?file=" + filePath;
    }   //makePdfURL

    public static String makeBackendWsURL(String path) {

        SharedPreferences sharedPreferences = ApplicationUtils.getDefaultSharedPreferences();

        String backendUrl =
                sharedPreferences.getString("backend_url_preference",
                        "http://127.0.0.2:80/Backend2");

        backendUrl = backendUrl.replace("http://", "ws://").replace("https://", "wss://");

        return makeURL(backendUrl, path);
    }   //makeBackendWsURL

    /**
     * Plain concatenation with no separator added, so the caller must supply the slash.
     */
    public static String makeURL(String url, String path) {
        return url + path;
    }   //makeURL

    public static String makeBackendURL(String path) {

        SharedPreferences sharedPreferences = ApplicationUtils.getDefaultSharedPreferences();

        String backendUrl =
                sharedPreferences.getString("backend_url_preference",
                        "http://127.0.0.2:80/"
                );

        return makeURL(backendUrl, path);
    }   //makeBackendURL

    public static final String URL_CODING = "UTF-8";

    /**
     * A string rejected by ValidatorUtils.isTrue encodes as empty. If encoding fails, the input is
     * returned unchanged.
     */
    public static String encode(String string) {
        try {
            String encodingString = ValidatorUtils.isTrue(string) ? string + "" : "";

            return URLEncoder.encode(encodingString, URL_CODING);
        } catch (UnsupportedEncodingException e) {
            return string;
        }
    }

    /**
     * If the charset is unsupported, the input comes back undecoded.
     */
    public static String decode(String URLEncodedString) {
        try {
            return URLDecoder.decode(URLEncodedString, URL_CODING);
        } catch (UnsupportedEncodingException e) {
            return URLEncodedString;
        }
    }
}
