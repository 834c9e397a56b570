// Stand-in for PickImage's PickResult: the picked picture's Uri, or the error (cancelled, no
// app to pick with, ...).
package com.vansuita.pickimage.bean;

import android.net.Uri;

public class PickResult {
    private final Uri uri;
    private final Exception error;

    public PickResult(Uri uri, Exception error) {
        this.uri = uri;
        this.error = error;
    }

    public Uri getUri() {
        return uri;
    }

    /** Null when a picture was picked. */
    public Exception getError() {
        return error;
    }
}
