/*
 * Stand-in for Facebook's deferred app links, an ad service that can't be had here. The deferred
 * link is the system property fb.deferred.link; without it there is none.
 */
package com.facebook.applinks

import android.content.Context
import android.net.Uri

class AppLinkData private constructor(val targetUri: Uri) {

    interface CompletionHandler {
        fun onDeferredAppLinkDataFetched(appLinkData: AppLinkData?)
    }

    companion object {

        fun fetchDeferredAppLinkData(context: Context, completionHandler: CompletionHandler) {
            val link = System.getProperty("fb.deferred.link")
            completionHandler.onDeferredAppLinkDataFetched(link?.let { AppLinkData(Uri.parse(it)) })
        }
    }
}
