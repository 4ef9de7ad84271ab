/*
 * Asks the API client for the site's weather and, when some arrives, writes one line of text in
 * the unit chosen in Settings. It records the refresh time only after a successful update.
 */
package com.ixlatix.storagesmartentry.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.ixlatix.storagesmartentry.R
import com.ixlatix.storagesmartentry.api.ApiClient
import com.ixlatix.storagesmartentry.controllers.WeatherRefreshCache
import com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelper
import java.util.Date
import kotlin.math.roundToInt

/** The selected site's current temperature and conditions, in the unit chosen in Settings. */
class WeatherWidget(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    fun fetchSiteWeather(activity: Activity) {
        ApiClient(activity).getSiteWeather { error, weather ->
            weather ?: return@getSiteWeather
            val celsius = weather.getDouble("temperature")
            val fahrenheit = SharedPreferencesHelper(activity).getTemperatureDisplay() == "fahrenheit"
            // The server value is in Celsius and is converted only for Fahrenheit. For example,
            // 21.5 °C gives 70.7 °F, which rounds to 71.
            val degrees = (if (fahrenheit) celsius * 9 / 5 + 32 else celsius).roundToInt()
            // The text and refresh time are set through runOnUiThread, so the view is touched on
            // the main thread whatever thread the callback runs on.
            activity.runOnUiThread {
                text = activity.getString(if (fahrenheit) R.string.weather_fahrenheit else R.string.weather_celsius, degrees, weather.getString("condition"))
                WeatherRefreshCache.setLastRefreshTime(Date())
            }
        }
    }
}
