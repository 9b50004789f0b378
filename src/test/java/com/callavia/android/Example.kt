/*
 * Runs every repository call once against a configurable server and prints each result or failure.
 * A URL rewriter redirects the fixed publisher host, and the calls run in an order where later
 * ones depend on earlier token changes.
 */
package com.callavia.android

import com.android.volley.ExecutorDelivery
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache
import com.callavia.android.mainactivity.repository.MainRepositoryImpl
import com.callavia.android.mainactivity.repository.NotificationRepositoryImpl
import com.callavia.android.mainactivity.repository.WeatherRepositoryImpl
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs the repositories against the publisher's stand-in (stubs/server.py) and prints the answers. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking {
        val publisher = System.getProperty("publisher", "http://localhost:8080")
        // Rewrites each request URL so the fixed publisher host points at the publisher property,
        // which defaults to localhost:8080.
        val network = BasicNetwork(HurlStack { it.replace("https://publisher.example", publisher) })
        // Responses are delivered directly on the network thread, because runBlocking holds the
        // test thread that main-looper delivery would need; start() must run before any request
        // can dispatch.
        val queue = RequestQueue(NoCache(), network, 1, ExecutorDelivery(Runnable::run)).apply { start() }
        val main = MainRepositoryImpl(queue)
        val notifications = NotificationRepositoryImpl(queue)
        val weather = WeatherRepositoryImpl(queue)
        // The site, token and zipcode system properties override the defaults; for example,
        // -Dsite=sports makes page end in /sports.
        val site = System.getProperty("site", "news")
        val page = "https://publisher.example/$site"
        val token = System.getProperty("token", "reader-token")
        val zipcode = System.getProperty("zipcode", "60601")
        // Calls run strictly in order: the token is registered and subscribed before it is
        // replaced by its -new form, which the last notification calls use. runCatching lets a
        // failure print and the remaining calls continue.
        listOf<suspend () -> Any>({ main.getProfile(0) }, { main.getMainConfig(site) }, { main.getSectionsConfig(site) },
            { main.getSectionFeed("$page/local.json") }, { main.getLiveVideoSchedule("$page/live.json") },
            { main.getRecentMarkers(token) },
            { notifications.registerFirebaseToken(token) }, { notifications.subscribe(token, "breaking") },
            { notifications.updateFirebaseToken(token, "$token-new") }, { notifications.getSubscribedTopics("$token-new") },
            { notifications.unsubscribe("$token-new", "breaking") },
            { weather.getHourlyWeather(zipcode) }, { weather.getDailyWeather(zipcode) }
        ).forEach { println(runCatching { it() }.getOrElse { error -> "failed: $error" }) }
    }
}
