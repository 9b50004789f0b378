/*
 * Turns Volley GET requests for the publisher's web service and JSON config files into suspending
 * calls. Each method follows the same order. It wraps the coroutine's continuation in a response
 * listener, builds the Uri, passes both to a VolleyGetRequest, and adds that request to the shared
 * RequestQueue. The caller stays suspended until that continuation is resumed outside this class.
 * suspendCoroutine ignores cancellation, and resuming one continuation twice throws.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.callavia.android.config.model.LiveSchedule
import com.callavia.android.feed.model.Marker
import com.callavia.android.utilities.network.VolleyGetRequest
import com.android.volley.RequestQueue
import javax.inject.Inject
import kotlin.coroutines.suspendCoroutine

class MainRepositoryImpl @Inject constructor(
    private val requestQueue: RequestQueue
) : MainRepository {

    /**
     * Shared root for the profile and marker endpoints; the config methods build from their own
     * site prefix instead.
     */
    private val baseUrl: String = "https://publisher.example/tncms/webservice/v1";

    override suspend fun getProfile(versionSelected: Int) = suspendCoroutine<String> { continuation ->

        val completionHandler = ProfileResponseListener(continuation)

        val builder: Uri.Builder = Uri.parse("${baseUrl}/app/profile").buildUpon()
        builder.appendQueryParameter("id", "YOUR_PROFILE_ID")

        // A version of 0 means no version parameter: getProfile(0) requests
        // .../app/profile?id=..., while getProfile(3) appends &version=3.
        if (versionSelected != 0) {
            builder.appendQueryParameter("version", versionSelected.toString());
        }

        val url = builder.build()

        // Create the request
        val jsObjRequest = VolleyGetRequest(url, continuation, completionHandler)

        requestQueue.add(jsObjRequest)
    }

    override suspend fun getMainConfig(suffix: String) = suspendCoroutine<String> { continuation ->

        val completionHandler = MainConfigResponseListener(continuation)

        var prefix = "https://publisher.example/"

        // A suffix that already holds a full URL is used without the site prefix
        if (suffix.contains("http")) {
            prefix = ""
        }

        val uri = Uri.parse("${prefix}${suffix}/index.json").buildUpon().build()

        val jsObjRequest = VolleyGetRequest(uri, continuation, completionHandler)

        requestQueue.add(jsObjRequest)

    }

    override suspend fun getSectionsConfig(suffix: String) = suspendCoroutine<String> { continuation ->

        val completionHandler = SectionsConfigResponseListener(continuation)

        var prefix = "https://publisher.example/"

        if (suffix.contains("http")) {
            prefix = ""
        }

        // Same prefix rule as getMainConfig, but the path ends in /sections/index.json instead of
        // /index.json.
        val uri = Uri.parse("${prefix}${suffix}/sections/index.json").buildUpon().build()

        val jsObjRequest = VolleyGetRequest(uri, continuation, completionHandler)

        requestQueue.add(jsObjRequest)

    }

    override suspend fun getRecentMarkers(authToken: String) = suspendCoroutine<List<Marker>> { continuation ->

        val completionHandler = RecentMarkersResponseListener(continuation)

        // The auth token is sent in the query string, and Uri.Builder percent-encodes its value.
        val uri = Uri.parse("${baseUrl}/video/get_recent_markers").buildUpon()
            .appendQueryParameter("authtoken", authToken)
            .build()

        val jsObjRequest = VolleyGetRequest(uri, continuation, completionHandler);

        requestQueue.add(jsObjRequest);

    }

    override suspend fun getLiveVideoSchedule(url: String) = suspendCoroutine<List<LiveSchedule>> { continuation ->

        val completionHandler = LiveVideoScheduleResponseListener(continuation)

        // The caller supplies the complete URL; no base path or query parameters are added here.
        val uri = Uri.parse(url).buildUpon().build();

        val jsObjRequest = VolleyGetRequest(uri, continuation, completionHandler);

        requestQueue.add(jsObjRequest);

    }

    override suspend fun getSectionFeed(url: String) = suspendCoroutine<String> { continuation ->

        val completionHandler = SectionFeedResponseListener(continuation)

        // Same full-URL pattern as getLiveVideoSchedule; only the listener and the String result
        // type differ.
        val uri = Uri.parse(url).buildUpon().build();

        val jsObjRequest = VolleyGetRequest(uri, continuation, completionHandler);

        requestQueue.add(jsObjRequest);

    }
}
