/*
 * Fetches the status page at the root of a stream's server, strips any HTML from it and parses the
 * comma-separated values into a new StreamInfo, which it stores in the inherited info field. Any
 * failure is thrown out of load, whether it comes from the connection or from a short or
 * non-numeric line.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads a live stream's status from its server's 7.html page, whose text is one line
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle"
 * (the song title may hold commas).
 */
public class StreamMetadataLoader extends LoaderTask<String> {
    public StreamMetadataLoader(LoaderListener listener) {
        super(listener);
    }

    @Override
    void load(String streamUrl) throws Exception {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try (InputStream in = open(new URL(new URL(streamUrl), "/7.html").toString())) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
        }
        // fromHtml removes the markup around the line. The limit of 7 stops splitting after the
        // sixth comma, so for 3,1,10,100,7,128,Song, Part Two the last value holds the whole
        // title, comma included.
        String[] values = Html.fromHtml(page.toString("UTF-8")).toString().trim().split(",", 7);
        StreamInfo streamInfo = new StreamInfo();
        streamInfo.currentListeners = Integer.parseInt(values[0].trim());
        streamInfo.status = Integer.parseInt(values[1].trim());
        streamInfo.peakListeners = Integer.parseInt(values[2].trim());
        streamInfo.maxListeners = Integer.parseInt(values[3].trim());
        streamInfo.uniqueListeners = Integer.parseInt(values[4].trim());
        streamInfo.bitrate = Integer.parseInt(values[5].trim());
        streamInfo.songTitle = values[6].trim();
        info = streamInfo;
    }
}
