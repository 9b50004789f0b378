/*
 * Turns a JSON object reply into the value a suspended caller is waiting for. Each listener pairs
 * a continuation with a reader, and the reader's result or thrown exception resumes the caller.
 * Subclasses fix the reader for each reply shape: the whole object as text, a success flag, or a
 * list built from a named array.
 */
package com.callavia.android.mainactivity.repository

import com.android.volley.Response
import com.callavia.android.config.model.LiveSchedule
import com.callavia.android.config.model.NotificationTopic
import com.callavia.android.feed.model.Marker
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import org.json.JSONObject
import kotlin.coroutines.Continuation

/** Resumes the caller with the value read, or with the exception where a field is missing. */
open class ResponseListener<T>(
    private val continuation: Continuation<T>,
    private val read: (JSONObject) -> T
) : Response.Listener<JSONObject> {
    /**
     * runCatching catches any exception from read, such as a JSONException for a missing key, and
     * resumes the caller with it as a failure, so it does not escape from the response callback.
     */
    override fun onResponse(response: JSONObject) = continuation.resumeWith(runCatching { read(response) })
}

/**
 * Maps each element of the named array, in order, through item, and an empty array gives an empty
 * list. A missing key, a value that is not an array or an element that is not an object throws
 * JSONException.
 */
private fun <T> JSONObject.list(name: String, item: JSONObject.() -> T): List<T> =
    getJSONArray(name).let { array -> List(array.length()) { array.getJSONObject(it).item() } }

/**
 * Returns the parsed object serialized again, so a compact body such as {"a":[1]} comes back
 * unchanged, as the tests expect.
 */
open class JsonStringResponseListener(continuation: Continuation<String>) :
    ResponseListener<String>(continuation, { it.toString() })

/**
 * A reply of {"success":false} resumes with false rather than an exception; only a missing success
 * key, or one that cannot be read as a boolean, fails.
 */
open class SuccessResponseListener(continuation: Continuation<Boolean>) :
    ResponseListener<Boolean>(continuation, { it.getBoolean("success") })

/**
 * These four add nothing to the parent and read replies identically.
 */
class ProfileResponseListener(continuation: Continuation<String>) : JsonStringResponseListener(continuation)
class MainConfigResponseListener(continuation: Continuation<String>) : JsonStringResponseListener(continuation)
class SectionsConfigResponseListener(continuation: Continuation<String>) : JsonStringResponseListener(continuation)
class SectionFeedResponseListener(continuation: Continuation<String>) : JsonStringResponseListener(continuation)

class RegisterFirebaseTokenResponseListener(continuation: Continuation<Boolean>) : SuccessResponseListener(continuation)
class UpdateFirebaseTokenResponseListener(continuation: Continuation<Boolean>) : SuccessResponseListener(continuation)
class SubscribeResponseListener(continuation: Continuation<Boolean>) : SuccessResponseListener(continuation)
class UnsubscribeResponseListener(continuation: Continuation<Boolean>) : SuccessResponseListener(continuation)

/**
 * Each element of markers must carry id, title and time, or the whole call fails.
 */
class RecentMarkersResponseListener(continuation: Continuation<List<Marker>>) : ResponseListener<List<Marker>>(continuation, {
    it.list("markers") { Marker(getString("id"), getString("title"), getString("time")) }
})

class LiveVideoScheduleResponseListener(continuation: Continuation<List<LiveSchedule>>) : ResponseListener<List<LiveSchedule>>(continuation, {
    it.list("schedule") { LiveSchedule(getString("title"), getString("start"), getString("end")) }
})

class SubscribedTopicsResponseListener(continuation: Continuation<List<NotificationTopic>>) : ResponseListener<List<NotificationTopic>>(continuation, {
    it.list("topics") { NotificationTopic(getString("id"), getString("title"), getBoolean("subscribed")) }
})

/**
 * Hourly and daily replies share the forecast key but need different fields, so reading one with
 * the other's listener fails on the first missing field.
 */
class HourlyWeatherResponseListener(continuation: Continuation<List<HourlyWeather>>) : ResponseListener<List<HourlyWeather>>(continuation, {
    it.list("forecast") { HourlyWeather(getString("time"), getInt("temperature"), getString("conditions")) }
})

class DailyWeatherResponseListener(continuation: Continuation<List<DailyWeather>>) : ResponseListener<List<DailyWeather>>(continuation, {
    it.list("forecast") { DailyWeather(getString("date"), getInt("high"), getInt("low"), getString("conditions")) }
})
