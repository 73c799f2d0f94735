package com.zalvovan.plugin;

import android.net.Uri;

/**
 * A plug-in that takes the deep links (nm<gameCode>://<host>/...) whose host it owns.
 */
public interface IDeepLink {
    /**
     * Gets the whole URI, scheme and host included.
     */
    void onDeepLink(Uri uri);
}
