/*
 * open closes the resource at once and returns available() as its length; ExoPlayer keeps it open
 * for reading.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for ExoPlayer (2.10-era API), which no registry reached here serves: opens the raw resource that a
 * rawresource:///ID uri names.
 */
public final class RawResourceDataSource implements DataSource {

    public static final class RawResourceDataSourceException extends IOException {
        public RawResourceDataSourceException(Throwable cause) {
            super(cause);
        }
    }

    public static Uri buildRawResourceUri(int rawResourceId) {
        return Uri.parse("rawresource:///" + rawResourceId);
    }

    private final Context context;
    private Uri uri;

    public RawResourceDataSource(Context context) {
        this.context = context;
    }

    /**
     * Returns the resource's length in bytes.
     */
    public long open(DataSpec dataSpec) throws RawResourceDataSourceException {
        try (InputStream in = context.getResources().openRawResource(Integer.parseInt(dataSpec.uri.getLastPathSegment()))) {
            uri = dataSpec.uri;
            return in.available();
        } catch (Resources.NotFoundException | IOException | NumberFormatException e) {
            throw new RawResourceDataSourceException(e);
        }
    }

    public Uri getUri() {
        return uri;
    }

    public void close() throws RawResourceDataSourceException {
        uri = null;
    }
}
