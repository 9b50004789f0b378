/*
 * Registers push tokens and manages topic subscriptions through one notification endpoint,
 * choosing the operation by the action query parameter. Each method wraps a Volley GET in
 * suspendCoroutine. The matching listener receives the continuation, and the request carrying both
 * is added to the shared RequestQueue. The coroutine resumes only when that continuation is
 * resumed. Every call sends the same profile parameter, and tokens and topic ids travel in the
 * query string, encoded by Uri.Builder.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.callavia.android.config.model.NotificationTopic
import com.callavia.android.utilities.network.VolleyGetRequest
import com.android.volley.RequestQueue
import javax.inject.Inject
import kotlin.coroutines.suspendCoroutine

class NotificationRepositoryImpl @Inject constructor(
    private val requestQueue: RequestQueue
) : NotificationRepository {

    /**
     * Complete endpoint rather than a base path; every method here adds only query parameters to
     * it.
     */
    private val baseUrl = "https://publisher.example/tncms/webservice/v1/app/notification"

    override suspend fun registerFirebaseToken(token: String) = suspendCoroutine<Boolean> { continuation ->

        val completionHandler = RegisterFirebaseTokenResponseListener(continuation)

        val uri = Uri.parse(baseUrl).buildUpon()
            .appendQueryParameter("action", "register")
            .appendQueryParameter("token", token)
            .appendQueryParameter("profile", "YOUR_PROFILE_ID")
            .build()

        val jsObjRequest = VolleyGetRequest(uri, continuation, completionHandler)

        requestQueue.add(jsObjRequest)

    }

    /**
     * Old and new tokens go together in one token_refresh request. The Boolean result is whatever
     * UpdateFirebaseTokenResponseListener resumes the continuation with.
     */
    override suspend fun updateFirebaseToken(oldToken: String, newToken: String) = suspendCoroutine<Boolean> { continuation ->

        val completionHandler = UpdateFirebaseTokenResponseListener(continuation)

        val uri = Uri.parse(baseUrl).buildUpon()
            .appendQueryParameter("action", "token_refresh")
            .appendQueryParameter("old_token", oldToken)
            .appendQueryParameter("new_token", newToken)
            .appendQueryParameter("profile", "YOUR_PROFILE_ID")
            .build()

        val jsObjRequest = VolleyGetRequest(uri, continuation, completionHandler)

        requestQueue.add(jsObjRequest)

    }

    override suspend fun getSubscribedTopics(token: String) = suspendCoroutine<List<NotificationTopic>> { continuation ->

        val completionHandler = SubscribedTopicsResponseListener(continuation)

        // Milliseconds since the epoch, taken per call, so two calls for the same token never
        // build the same URL, e.g. timestamp=1700000000000 then a later value.
        val timeStamp = System.currentTimeMillis().toString()

        val uri = Uri.parse(baseUrl).buildUpon()
            .appendQueryParameter("action", "topics")
            .appendQueryParameter("token", token)
            .appendQueryParameter("timestamp", timeStamp)
            .appendQueryParameter("profile", "YOUR_PROFILE_ID")
            .build()

        val jsObjRequest = VolleyGetRequest(uri, continuation, completionHandler)

        requestQueue.add(jsObjRequest)

    }

    override suspend fun subscribe(token: String, topicId: String) = suspendCoroutine<Boolean> { continuation ->

        val completionHandler = SubscribeResponseListener(continuation);

        // Apart from the action value this URL matches unsubscribe, e.g.
        // action=subscribe&token=...&topic=42&profile=....
        val uri = Uri.parse(baseUrl).buildUpon()
            .appendQueryParameter("action", "subscribe")
            .appendQueryParameter("token", token)
            .appendQueryParameter("topic", topicId)
            .appendQueryParameter("profile", "YOUR_PROFILE_ID")
            .build();

        val jsObjRequest = VolleyGetRequest(uri, continuation, completionHandler);

        requestQueue.add(jsObjRequest);

    }

    override suspend fun unsubscribe(token: String, topicId: String) = suspendCoroutine<Boolean> { continuation ->

        val completionHandler = UnsubscribeResponseListener(continuation);

        // Takes the same token and topic pair as subscribe, so a topic id from getSubscribedTopics
        // can be passed to either call.
        val uri = Uri.parse(baseUrl).buildUpon()
            .appendQueryParameter("action", "unsubscribe")
            .appendQueryParameter("token", token)
            .appendQueryParameter("topic", topicId)
            .appendQueryParameter("profile", "YOUR_PROFILE_ID")
            .build();

        val jsObjRequest = VolleyGetRequest(uri, continuation, completionHandler);

        requestQueue.add(jsObjRequest);

    }

}
