/*
 * Checks each repository method against a fake network that answers every request with the
 * currently set status and body and records the URL asked. Each test sets the body, runs the call
 * to completion, and compares both the parsed result and the exact URL. The last test walks
 * through the failure routes.
 */
package com.callavia.android.mainactivity.repository

import com.android.volley.ClientError
import com.android.volley.ExecutorDelivery
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BaseHttpStack
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HttpResponse
import com.android.volley.toolbox.NoCache
import com.callavia.android.config.model.LiveSchedule
import com.callavia.android.config.model.NotificationTopic
import com.callavia.android.feed.model.Marker
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repositories on a queue whose network records the URL asked (timestamp aside) and answers as told. */
@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    private val site = "https://publisher.example"
    private val api = "$site/tncms/webservice/v1"
    /**
     * Ends at the action key, so each test appends =register, =subscribe and so on; the profile
     * query always comes last.
     */
    private val action = "$api/app/notification?action"
    private val profile = "profile=YOUR_PROFILE_ID"
    private val json = """{"a":[1]}"""
    private val yes = """{"success":true}"""
    /**
     * Holds the last URL requested, with the timestamp digits replaced by T so the assertion does
     * not depend on the clock.
     */
    private var asked = ""
    private var status = 200
    private var body = ""
    /**
     * The stack answers every request with the current status and body, whatever the URL. One
     * network thread and delivery on that thread let runBlocking wait without a main looper.
     */
    private val queue = RequestQueue(NoCache(), BasicNetwork(object : BaseHttpStack() {
        override fun executeRequest(request: Request<*>, headers: Map<String, String>) =
            HttpResponse(status, emptyList(), body.toByteArray()).also { asked = request.url.replace(Regex("timestamp=\\d+"), "timestamp=T") }
    }), 1, ExecutorDelivery(Runnable::run)).apply { start() }
    private val main = MainRepositoryImpl(queue)
    private val notifications = NotificationRepositoryImpl(queue)
    private val weather = WeatherRepositoryImpl(queue)

    /**
     * Sets body before starting the job, so the reply matches this call; runBlocking returns once
     * the listener resumes the continuation.
     */
    private fun <T> call(answer: String, job: suspend () -> T) = runBlocking { body = answer; job() }

    /**
     * The result is checked first; asked then holds the URL of the job's latest request.
     */
    private fun <T> check(url: String, answer: String, expected: T, job: suspend () -> T) {
        assertEquals(expected, call(answer, job))
        assertEquals(url, asked)
    }

    /**
     * Version 3 adds a version parameter, while 0 leaves it out entirely.
     */
    @Test
    fun getProfileLeavesVersionZeroOut() {
        check("$api/app/profile?id=YOUR_PROFILE_ID&version=3", json, json) { main.getProfile(3) }
        check("$api/app/profile?id=YOUR_PROFILE_ID", json, json) { main.getProfile(0) }
    }

    /**
     * A bare name becomes a path under the site ending in index.json; a full URL is used as the
     * base instead.
     */
    @Test
    fun getMainConfigTakesASitePathOrAFullUrl() {
        check("$site/news/index.json", json, json) { main.getMainConfig("news") }
        check("http://a.example/index.json", json, json) { main.getMainConfig("http://a.example") }
    }

    @Test
    fun getSectionsConfig() = check("$site/news/sections/index.json", json, json) { main.getSectionsConfig("news") }

    /**
     * The feed URL is requested unchanged.
     */
    @Test
    fun getSectionFeed() = check("$site/f", json, json) { main.getSectionFeed("$site/f") }

    @Test
    fun getRecentMarkers() = check("$api/video/get_recent_markers?authtoken=t",
        """{"markers":[{"id":"1","title":"T","time":"9"}]}""", listOf(Marker("1", "T", "9"))) { main.getRecentMarkers("t") }

    @Test
    fun getLiveVideoSchedule() = check("$site/l", """{"schedule":[{"title":"T","start":"1","end":"2"}]}""",
        listOf(LiveSchedule("T", "1", "2"))) { main.getLiveVideoSchedule("$site/l") }

    @Test
    fun registerFirebaseToken() = check("$action=register&token=t&$profile", yes, true) {
        notifications.registerFirebaseToken("t") }

    /**
     * A false flag comes back as false, not as an exception.
     */
    @Test
    fun updateFirebaseTokenGivesFalseOnFailure() = check("$action=token_refresh&old_token=o&new_token=n&$profile",
        """{"success":false}""", false) { notifications.updateFirebaseToken("o", "n") }

    /**
     * Only this request carries a timestamp, which asked normalizes to T.
     */
    @Test
    fun getSubscribedTopics() = check("$action=topics&token=t&timestamp=T&$profile", """{"topics":[{"id":"n","title":"N","subscribed":true}]}""",
        listOf(NotificationTopic("n", "N", true))) { notifications.getSubscribedTopics("t") }

    @Test
    fun subscribe() = check("$action=subscribe&token=t&topic=n&$profile", yes, true) {
        notifications.subscribe("t", "n") }

    @Test
    fun unsubscribe() = check("$action=unsubscribe&token=t&topic=n&$profile", yes, true) {
        notifications.unsubscribe("t", "n") }

    /**
     * Hourly asks for period 48 with no vendor; daily, below, asks for period 7 with a vendor.
     */
    @Test
    fun getHourlyWeather() = check("$api/weather/forecast?type=hourly&period=48&zipcode=1",
        """{"forecast":[{"time":"9","temperature":41,"conditions":"C"}]}""", listOf(HourlyWeather("9", 41, "C"))) {
        weather.getHourlyWeather("1") }

    @Test
    fun getDailyWeather() = check("$api/weather/forecast?vendor=noaa&type=daily&period=7&zipcode=1",
        """{"forecast":[{"date":"9","high":45,"low":33,"conditions":"C"}]}""", listOf(DailyWeather("9", 45, 33, "C"))) {
        weather.getDailyWeather("1") }

    @Test
    fun failedRequestsReachTheCallerAsExceptions() {
        // A non-JSON body fails inside the request and reaches the caller as ParseError.
        assertThrows(ParseError::class.java) { call("<html>") { main.getSectionFeed(site) } }
        // Valid JSON that lacks temperature and conditions fails in the reader with JSONException.
        assertThrows(JSONException::class.java) { call("""{"forecast":[{"time":"1"}]}""") { weather.getHourlyWeather("1") } }
        // The 404 status lasts only for the rest of this test, since JUnit creates a fresh
        // instance for each test.
        status = 404
        assertThrows(ClientError::class.java) { call(json) { main.getSectionFeed(site) } }
    }
}
