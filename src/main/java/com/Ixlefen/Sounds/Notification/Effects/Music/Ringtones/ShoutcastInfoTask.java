package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream server's SHOUTcast statistics page (/7.html on the stream's host and port)
 * and answers with the parsed ListenerStats.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MS = 5000;
    /** The page is one short line; anything longer is cut here. */
    private static final int MAX_CHARS = 16 * 1024;

    private final ListenerStatsCallback callback;
    private ListenerStats stats;

    public ShoutcastInfoTask(ListenerStatsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        HttpURLConnection conn = null;
        try {
            URL stream = new URL(params[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            conn = (HttpURLConnection) page.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers answer this page only to browsers
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;

            StringBuilder body = new StringBuilder();
            Reader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
            try {
                char[] buf = new char[1024];
                int n;
                while (!isCancelled() && body.length() < MAX_CHARS && (n = in.read(buf)) != -1) {
                    body.append(buf, 0, n);
                }
            } finally {
                in.close();
            }
            stats = parse(body.toString());
            return stats != null;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Parses a /7.html body: after stripping the tags, seven comma-separated fields, namely current
     * listeners, server status, peak, max and unique listeners, bitrate and the song title (the rest
     * of the line, commas included). Returns null when a field is missing; throws
     * NumberFormatException when a number is not one.
     */
    static ListenerStats parse(String body) {
        if (body == null) return null;
        String text = body.replaceAll("<[^>]*>", "").trim();
        String[] f = text.split(",", 7);
        if (f.length < 7) return null;
        String title = f[6];
        int eol = title.indexOf('\n');
        if (eol >= 0) title = title.substring(0, eol);
        return new ListenerStats(num(f[0]), num(f[1]), num(f[2]), num(f[3]), num(f[4]), num(f[5]), title.trim());
    }

    private static int num(String s) {
        return Integer.parseInt(s.trim());
    }

    @Override
    protected void onSuccess() {
        if (callback != null) callback.onListenerStats(stats);
    }

    @Override
    protected void onFailure() {
        if (callback != null) callback.onListenerStatsError();
    }
}
