/*
 * Talks to a single HTTP listener endpoint for the messaging feature. fetchMessages asks for
 * messages newer than the stored last id, and sendMessage posts a form-encoded message. Both read
 * the application id, user name, fallback reply string and last message id from the default shared
 * preferences, then hand the response stream to readResponse. readResponse classifies the reply
 * text and leaves the outcome in the status, response and message fields, which callers read
 * through the getters after the call returns. One instance keeps only the latest outcome, so a
 * caller must read the getters before starting another request on the same client.
 */
package com.valterix.message.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class MessageClient {

    private int status; // 0 - connection error, 1 - error, 2 - no new messages, 3 - messages received, 4 - message sent
    private String response;
    private String message;
    /**
     * Holds the most recently opened response stream; readResponse closes it once the body has
     * been read.
     */
    private InputStream stream;

    public int getStatus() {
        return status;
    }

    public String getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Queries for new messages, passing the user name, last message id and the caller's runCount
     * as query parameters. readResponse is called with type "0", which is what lets it report "No
     * New Messages" or "Messages Received" rather than "Message Sent".
     */
    public void fetchMessages(Context context, int runCount) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int applicationId = settings.getInt("applicationID_new", -1);
        String userName = settings.getString("userName", "");
        String replString = settings.getString("replString", "");
        long lastMessID = settings.getLong("lastMessID", 0);

        HttpURLConnection httpConnection = null;
        try {
            URL url = new URL("http://www.messages.example/ars/listener?applicationId="+applicationId+"&sender="+encode(userName)+"&type=request&lastMessage="+lastMessID+"&runCount="+runCount);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setConnectTimeout(10000);
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(false);
            httpConnection.connect();
            stream = httpConnection.getInputStream();
            readResponse(stream, "0");
        } catch (Exception e) {
            status = 0;
            response = replString;
            message = "Connection Error";
        }
        // Disconnect runs after both success and failure. Any exception here, including when no
        // connection was ever opened, is swallowed so it cannot replace the outcome already
        // stored.
        try {
            httpConnection.disconnect();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the whole stream as UTF-8 and decides the status from markers in the text. Without
     * "<data tabs=" the reply is an error (status 1); otherwise type "0" gives 2 or 3 depending on
     * "<tab type=", and any other type gives 4. A null stream yields status 1 with "Unknown Error"
     * and leaves response unchanged.
     */
    public void readResponse(InputStream stream, String type) throws IOException {

        if (stream != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                // Closing in finally releases the stream even when decoding fails; the exception
                // still propagates to the caller.
                stream.close();
            }
            response = writer.toString();

            log("SERVER CALLBACK="+response.trim());
            message = "";

            if (response.indexOf("<data tabs=") < 0) {
                status = 1;
                int errStartInd;
                if ((errStartInd = response.indexOf("<error>")) < 0) {
                    message = "Unknown Error";
                } else {
                    // Example: for "<data/><error> Bad login </error>" the start index moves past
                    // the opening tag, the text up to "</error>" is trimmed to "Bad login", and
                    // status stays 1.
                    errStartInd += "<error>".length();
                    int errEndInd = response.indexOf("</error>");
                    message = errEndInd < 0 ? "Unknown Error" : response.substring(errStartInd, errEndInd).trim();
                    // Error texts over 50 characters, like a missing closing tag, fall back to the
                    // generic message.
                    if (message.length() > 50) {
                        message = "Unknown Error";
                    }
                }
            } else {
                if (type.trim().equals("0")) {
                    if (response.indexOf("<tab type=") < 0) {
                        status = 2;
                        message = "No New Messages";
                    } else {
                        status = 3;
                        message = "Messages Received";
                    }
                } else {
                    status = 4;
                    message = "Message Sent";
                }
            }
        } else {
            status = 1;
            message = "Unknown Error";
        }
        log("Mess to Client="+message);
    }

    /**
     * Posts one message as an application/x-www-form-urlencoded body. Every string value goes
     * through encode, while the numeric id and last message id are written as plain digits. The
     * given type is passed on to readResponse, so any type other than "0" reports "Message Sent"
     * on success.
     */
    public void sendMessage(Context context, String type, String receiver, String body, String multiChoice, String dropdown, String dropMessage) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int applicationId = settings.getInt("applicationID_new", -1);
        String userName = settings.getString("userName", "");
        String replString = settings.getString("replString", "");
        long lastMessID = settings.getLong("lastMessID", 0);

        StringBuilder data = new StringBuilder();
        HttpURLConnection httpConnection = null;
        try {
            data.append("applicationId").append("=").append(Integer.toString(applicationId));
            data.append("&").append("sender").append("=").append(encode(userName));
            data.append("&").append("type").append("=").append(encode(type));
            data.append("&").append("lastMessage").append("=").append(Long.toString(lastMessID));
            data.append("&").append("receiver").append("=").append(encode(receiver));
            data.append("&").append("body").append("=").append(encode(body));
            data.append("&").append("multiChoice").append("=").append(encode(multiChoice));
            data.append("&").append("dropdown").append("=").append(encode(dropdown));
            data.append("&").append("dropMessage").append("=").append(encode(dropMessage));
            log(data.toString());

            // Content-Length must count bytes, not characters, so the length is taken from the
            // UTF-8 bytes; a body containing "é" is one byte longer than its character count.
            byte[] postData = data.toString().getBytes("UTF-8");
            int postDataLength = postData.length;

            URL url = new URL("http://www.messages.example/ars/listener");
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setDoOutput(true);
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpConnection.setRequestProperty("charset", "utf-8");
            httpConnection.setRequestProperty("Content-Length", String.valueOf(postDataLength));
            DataOutputStream outStream = new DataOutputStream(httpConnection.getOutputStream());
            outStream.write(postData);
            outStream.flush();
            outStream.close();

            stream = httpConnection.getInputStream();
            readResponse(stream, type);
            httpConnection.getResponseCode();

            httpConnection.disconnect();
        } catch (Exception e) {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            status = 0;
            response = replString;
            message = "Connection Error";
        }
    }

    // Encodes a parameter value so that characters like '&' or '=' cannot alter the request
    private static String encode(String value) throws UnsupportedEncodingException {
        // String.valueOf turns a null value into the text "null" instead of throwing. For example,
        // "a&b=c" becomes "a%26b%3Dc" and a space becomes "+".
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    void log(String str) {
    }
}
