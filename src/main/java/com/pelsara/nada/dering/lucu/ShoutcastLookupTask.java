package com.pelsara.nada.dering.lucu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status on its server's 7.html page. The page holds one line of
 * comma-separated values, possibly wrapped in HTML tags: current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate and the song title (which may hold commas).
 * Both callbacks run on the main thread. On failure onError comes first, then
 * onResult(ShoutcastInfo.empty()), so the caller's progress dialog still closes.
 */
public class ShoutcastLookupTask extends TrackInfoTask<String, ShoutcastInfo>
{
    static final int ERROR_MALFORMED_PAGE = -1;
    static final int ERROR_IO = -2;
    static final int ERROR_NO_PAGE = -3;

    public interface ResultCallback
    {
        void onResult(ShoutcastInfo info);

        /**
         * url is the stream URL that was looked up. code: -1 the page is not a 7.html line, -2 the
         * server could not be reached or read (a later try may work), -3 the server answered with
         * an HTTP status other than 200, so it has no status page.
         */
        void onError(String url, int code);
    }

    private final ResultCallback callback;
    private String url;
    private int errorCode;

    public ShoutcastLookupTask(ResultCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params)
    {
        url = params[0];
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // The server sends the audio stream instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_NO_PAGE;
                    return null;
                }
                StringBuilder body = new StringBuilder();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    body.append(line);
                }
                reader.close();
                return parse(body.toString());
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        }
    }

    /** Parses the page's line, or gives null (with ERROR_MALFORMED_PAGE) when it has no such line. */
    private ShoutcastInfo parse(String page)
    {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length == 7) {
            try {
                return new ShoutcastInfo(Integer.parseInt(fields[0].trim()),
                        Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                        Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                        Integer.parseInt(fields[5].trim()), fields[6]);
            }
            catch (NumberFormatException e) {
                // Falls through to the malformed-page error.
            }
        }
        errorCode = ERROR_MALFORMED_PAGE;
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        if (info == null) {
            callback.onError(url, errorCode);
            info = ShoutcastInfo.empty();
        }
        callback.onResult(info);
    }
}
