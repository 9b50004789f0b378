package com.callavia.android.utilities.network

import android.net.Uri
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/** A GET for a JSON object; an error (no answer, HTTP error, no JSON object) resumes the caller. */
class VolleyGetRequest<T>(
    uri: Uri,
    continuation: Continuation<T>,
    listener: Response.Listener<JSONObject>
) : JsonObjectRequest(Method.GET, uri.toString(), null, listener, { continuation.resumeWithException(it) })
