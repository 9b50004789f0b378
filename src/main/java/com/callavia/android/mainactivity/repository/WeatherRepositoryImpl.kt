/*
 * Fetches hourly and daily forecasts for a zip code from the forecast endpoint as suspending
 * calls. Each method gives the continuation to a listener that produces the typed list. It then
 * adds a Volley GET carrying both to the shared RequestQueue and stays suspended until that
 * continuation is resumed.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import com.callavia.android.utilities.network.VolleyGetRequest
import com.android.volley.RequestQueue
import javax.inject.Inject
import kotlin.coroutines.suspendCoroutine

class WeatherRepositoryImpl @Inject constructor(
    private val requestQueue: RequestQueue
) : WeatherRepository {

    private val baseUrl: String = "https://publisher.example/tncms/webservice/v1";

    override suspend fun getHourlyWeather(zipcode: String) = suspendCoroutine<List<HourlyWeather>> { continuation ->

        val completionHandler = HourlyWeatherResponseListener(continuation)

        // Hourly request for a 48-period window; the zipcode is passed as given and is
        // percent-encoded by Uri.Builder.
        val uri = Uri.parse("${baseUrl}/weather/forecast").buildUpon()
            .appendQueryParameter("type", "hourly")
            .appendQueryParameter("period", "48")
            .appendQueryParameter("zipcode", zipcode)
            .build()

        val jsObjRequest = VolleyGetRequest(uri, continuation, completionHandler);

        requestQueue.add(jsObjRequest);

    }

    override suspend fun getDailyWeather(zipcode: String) = suspendCoroutine<List<DailyWeather>> { continuation ->

        val completionHandler = DailyWeatherResponseListener(continuation)

        // Unlike the hourly call, this one names a vendor and asks for period=7 instead of 48.
        // Both calls share the same forecast path and zipcode handling.
        val uri = Uri.parse("${baseUrl}/weather/forecast").buildUpon()
            .appendQueryParameter("vendor", "noaa")
            .appendQueryParameter("type", "daily")
            .appendQueryParameter("period", "7")
            .appendQueryParameter("zipcode", zipcode)
            .build();

        val jsObjRequest = VolleyGetRequest(uri, continuation, completionHandler);

        requestQueue.add(jsObjRequest);

    }

}
