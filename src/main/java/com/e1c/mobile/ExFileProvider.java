package com.e1c.mobile;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Shares the app's files with other apps as content: URIs, under the authority
 * "<package>.exfileprovider" (the paths are in res/xml/exfile_paths.xml).
 */
public class ExFileProvider extends FileProvider {

    /**
     * A file: URL or an absolute path becomes a content: URI; any other URL (http:, tel:,
     * content:) is passed through unchanged.
     */
    public static Uri getUri(Context context, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            return getUriForPath(context, uri.getPath());
        }
        if (scheme == null && url.startsWith("/")) {
            return getUriForPath(context, url);
        }
        return uri;
    }

    public static Uri getUriForPath(Context context, String path) {
        return getUriForFile(context, context.getPackageName() + ".exfileprovider", new File(path));
    }
}
