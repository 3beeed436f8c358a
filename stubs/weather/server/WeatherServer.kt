package weather.server

import com.sun.net.httpserver.HttpServer
import dralalio.launcher.backend.model.common.CurrentWeatherDataPoint
import dralalio.launcher.backend.model.common.DailyTemperatures
import dralalio.launcher.backend.model.common.DailyWeatherDataPoint
import dralalio.launcher.backend.model.common.HourlyWeatherDataPoint
import dralalio.launcher.backend.model.common.MinutelyWeatherDataPoint
import dralalio.launcher.backend.model.common.WeatherCondition
import dralalio.launcher.backend.model.common.WeatherForecast
import dralalio.launcher.backend.model.common.WeatherResponse
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan
import kotlinx.serialization.json.Json

/**
 * Stand-in for the launcher's weather server (`/api/weather2?lat&long&lang`), which cannot be had here.
 * It serves that route on this machine and computes the forecast from the request: the temperature
 * from the latitude, the season and the local hour; clouds and rain from a weather front that moves
 * over the position; sunrise and sunset from the sun's declination; descriptions in the language
 * asked for (English, German or French). A request without a bearer token is refused (401).
 */
class WeatherServer private constructor(private val server: HttpServer) {
    val address get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    companion object {
        fun start(port: Int = 0): WeatherServer {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            server.createContext("/api/weather2") { exchange ->
                val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
                val lat = query["lat"]?.toDoubleOrNull()
                val lon = query["long"]?.toDoubleOrNull()
                val (code, body) = when {
                    token.isNullOrEmpty() -> 401 to "{\"error\":\"unauthorized\"}"
                    lat == null || lon == null -> 400 to "{\"error\":\"lat and long are required\"}"
                    else -> 200 to Json.encodeToString(WeatherResponse.serializer(),
                        forecast(lat, lon, query["lang"] ?: "en", System.currentTimeMillis() / 1000))
                }
                val bytes = body.toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(code, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            server.start()
            return WeatherServer(server)
        }

        fun forecast(lat: Double, lon: Double, lang: String, now: Long): WeatherResponse {
            val model = Model(lat, lon, lang)
            val hour = now - now % 3600
            val dayStart = now - Math.floorMod(now + (lon / 15 * 3600).toLong(), 86400L)
            return WeatherResponse(now, "stand-in", WeatherForecast(
                current = CurrentWeatherDataPoint(now, model.temperature(now), model.temperature(now) - 1, listOf(model.condition(now))),
                minutely = (0..60).map { MinutelyWeatherDataPoint(now + it * 60L, model.precipitation(now + it * 60L)) },
                hourly = (0 until 48).map { i -> (hour + i * 3600L).let { t ->
                    HourlyWeatherDataPoint(t, model.temperature(t), model.temperature(t) - 1, model.chance(t), listOf(model.condition(t))) } },
                daily = (0 until 8).map { i -> (dayStart + i * 86400L).let { t ->
                    val temps = (0 until 24).map { h -> model.temperature(t + h * 3600L) }
                    val (rise, set) = model.sun(t)
                    DailyWeatherDataPoint(t, rise, set, DailyTemperatures(temps.min(), temps.max()),
                        (0 until 24).maxOf { h -> model.chance(t + h * 3600L) }, listOf(model.condition(t + 13 * 3600L)))
                } }
            ))
        }
    }

    private class Model(val lat: Double, val lon: Double, val lang: String) {
        fun localHour(t: Long) = ((t / 3600.0 + lon / 15) % 24 + 24) % 24

        fun dayOfYear(t: Long) = (t / 86400 % 365).toInt()

        fun temperature(t: Long): Float {
            val season = -cos(2 * PI * (dayOfYear(t) + 10) / 365) * Math.signum(lat) * abs(lat) / 90 * 12
            val mean = 27 - 0.45 * abs(lat) + season
            return (mean + 5 * sin(2 * PI * (localHour(t) - 9) / 24) - 4 * cloud(t)).toFloat()
        }

        /** The sky's cover, 0 to 1, as a front passes every 18 hours. */
        fun cloud(t: Long) = (sin(lat * 0.7 + lon * 0.3 + t / 10800.0) + 1) / 2

        fun chance(t: Long) = ((cloud(t) - 0.6) / 0.4).coerceIn(0.0, 1.0).toFloat()

        fun precipitation(t: Long) = if (cloud(t) > 0.8) (chance(t) * 3) else 0f

        fun sun(dayStart: Long): Pair<Long, Long> {
            val declination = 23.44 * PI / 180 * sin(2 * PI * (284 + dayOfYear(dayStart)) / 365)
            val halfDay = acos((-tan(lat * PI / 180) * tan(declination)).coerceIn(-1.0, 1.0)) * 12 / PI
            return (dayStart + ((12 - halfDay) * 3600).toLong()) to (dayStart + ((12 + halfDay) * 3600).toLong())
        }

        fun condition(t: Long): WeatherCondition {
            val (rise, set) = sun(t - Math.floorMod(t + (lon / 15 * 3600).toLong(), 86400L))
            val day = if (t in rise until set) "d" else "n"
            val cloud = cloud(t)
            val (id, icon) = when {
                cloud < 0.25 -> 800 to "01"
                cloud < 0.45 -> 801 to "02"
                cloud < 0.65 -> 802 to "03"
                cloud < 0.8 -> 803 to "04"
                cloud < 0.9 -> 500 to "10"
                else -> 501 to "10"
            }
            return WeatherCondition(id, describe(id), icon + day)
        }

        fun describe(id: Int): String {
            val words = when (lang) {
                "de" -> listOf("klarer Himmel", "ein paar Wolken", "aufgelockerte Bewölkung", "bedeckt", "leichter Regen", "mäßiger Regen")
                "fr" -> listOf("ciel dégagé", "peu nuageux", "partiellement nuageux", "couvert", "légère pluie", "pluie modérée")
                else -> listOf("clear sky", "few clouds", "scattered clouds", "overcast clouds", "light rain", "moderate rain")
            }
            return words[listOf(800, 801, 802, 803, 500, 501).indexOf(id)]
        }
    }
}
