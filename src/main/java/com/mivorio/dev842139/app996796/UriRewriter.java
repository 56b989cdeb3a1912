/*
 * Both methods return the very Uri object they receive, and rewrite ignores its code.
 */
package com.mivorio.dev842139.app996796;

import android.net.Uri;

// The codes are opaque tracking tags; no link is tagged, so URIs pass unchanged.
public final class UriRewriter {
    private UriRewriter() {
    }

    public static Uri rewrite(Uri uri, int code) {
        return uri;
    }

    public static Uri rewriteExternal(Uri uri) {
        return uri;
    }
}
