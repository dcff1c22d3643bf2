/*
 * Fetches a URL with GET and returns the body as text, decoded with the charset named in the
 * Content-type header, or UTF-8 when none is given.
 */
package com.evtevio.spiraapps.trans.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class TranslationUtils {


    public static final int HTTP_TIMEOUT = 1500;

    public static final String getStringResponse(String urlStr) throws Exception {
        URL                   url = new URL(urlStr);
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        con.setRequestMethod("GET");
        String      encoding = "UTF-8";

        String ct = con.getHeaderField("Content-type");

        final String charsetKEY = "charset=";
        int          icharset = 0;

        // Use the charset from the content type when it is given
        if(ct != null && (icharset = ct.indexOf(charsetKEY)) >= 0) {
            // Everything after the key is taken, e.g. text/html; charset=ISO-8859-1 gives
            // ISO-8859-1.
            encoding = ct.substring(icharset + charsetKEY.length());
        }

        try {
            return inputStreamToString(con.getInputStream(), encoding);
        } finally {
            // Runs once reading ends, successful or not, closing the body stream and any error
            // stream.
            con.getInputStream().close();
            if (con.getErrorStream() != null) con.getErrorStream().close();
        }
    }

    /**
     * Reads the whole stream line by line into a string.
     *
     * @param inputStream stream to read, may be null.
     * @param encoding Encoding that should be used.
     */
    private static String inputStreamToString(final InputStream inputStream, String encoding) throws Exception {

        StringBuilder inputStringBuilder = new StringBuilder();
        if(inputStream != null) {
            BufferedReader bufferedReader = null;

            try {
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, encoding));
                String line = bufferedReader.readLine();
                // Line breaks are normalised: every line gets one newline, so a non-empty body
                // always ends in one, and a null stream gives an empty string.
                while(line != null) {
                    inputStringBuilder.append(line);
                    inputStringBuilder.append('\n');
                    line = bufferedReader.readLine();
                }
            } catch (Exception e) {
                // Any read or decoding failure, including an unknown charset name, is rethrown
                // wrapped with its cause.
                throw new Exception("[google-api-translate-java] Error reading translation stream.", e);
            }
        }

        return inputStringBuilder.toString();
    }

}
