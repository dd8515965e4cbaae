// Stand-in for the app's backend: the four fixed https://…example URLs of SoftSleepAPI (ingest, widget,
// bulk-ingest-sleeps, bulk-ingest-queries). The real service is not part of this project and no run may call
// an outside address, so this JDK HttpServer listens on 127.0.0.1 (ephemeral port), records every POST
// (path, headers, body) and answers /widget with a DailyDerivedData worked out from the posted query by the
// plain rule in widgetAnswer. start() also installs a Fuel request interceptor that sends the four fixed URLs
// here, keeping their path; the app code keeps its URLs.
package backend.standin

import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList

class BackendStandIn private constructor(private val server: HttpServer) {

    data class Recorded(val path: String, val headers: Map<String, String>, val body: String)

    private val recorded = CopyOnWriteArrayList<Recorded>()

    /** Every POST received so far, in arrival order. */
    val requests: List<Recorded> get() = recorded.toList()

    val port: Int get() = server.address.port

    private val interceptor: ((Request) -> Request) -> ((Request) -> Request) = { next ->
        { request: Request ->
            if (request.url.toString() in FIXED_URLS) {
                request.url = URL("http", "127.0.0.1", port, request.url.path)
            }
            next(request)
        }
    }

    fun stop() {
        FuelManager.instance.removeRequestInterceptor(interceptor)
        server.stop(0)
    }

    companion object {
        val FIXED_URLS = setOf(
            "https://ingest-gateway.example/ingest",
            "https://ingest-gateway.example/widget",
            "https://api.example/api/bulk-ingest-sleeps",
            "https://api.example/api/bulk-ingest-queries"
        )

        fun start(): BackendStandIn {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val standIn = BackendStandIn(server)
            server.createContext("/") { exchange ->
                val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                val headers = exchange.requestHeaders.mapValues { it.value.joinToString(",") }
                val path = exchange.requestURI.path
                if (exchange.requestMethod == "POST") {
                    standIn.recorded.add(Recorded(path, headers, body))
                }
                val answer = if (path == "/widget") widgetAnswer(body) else "{}"
                val bytes = answer.toByteArray(Charsets.UTF_8)
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            server.start()
            FuelManager.instance.addRequestInterceptor(standIn.interceptor)
            return standIn
        }

        /**
         * The rule: the wake time is the end of the first posted sleepActivities entry (else 07:00 on
         * sleepDate in tz); the day's zones follow from it at fixed offsets (sleep inertia the first hour,
         * bedtime window 14-15 h after waking); the need is 480 min and the debt is what the posted sleep
         * falls short of it; the delta is the change in debt, need less sleep (positive when the debt grew).
         */
        fun widgetAnswer(body: String): String {
            val query = JsonParser.parseString(body).asJsonObject
            val tz = ZoneId.of(query.str("tz") ?: "UTC")
            val sleepDate = query.str("sleepDate") ?: LocalDate.now(tz).toString()
            val sleep = query.getAsJsonArray("sleepActivities")?.firstOrNull()?.asJsonObject
            val format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")
            val wake = sleep?.str("endDate")?.let { ZonedDateTime.parse(it, format).toInstant() }
                ?: ZonedDateTime.of(LocalDate.parse(sleepDate), LocalTime.of(7, 0), tz).toInstant()
            val sleptMinutes = sleep?.str("startDate")
                ?.let { (wake.toEpochMilli() - ZonedDateTime.parse(it, format).toInstant().toEpochMilli()) / 60_000 }
                ?: 0L
            val needMinutes = 480

            val hour = 3_600_000L
            val w = wake.toEpochMilli()
            val zones = JsonArray()
            listOf(
                Triple("sleep_inertia", 0L, 1L), Triple("morning_peak_ramp_up", 1L, 2L),
                Triple("morning_peak", 2L, 5L), Triple("morning_ramp_down", 5L, 6L),
                Triple("midday_dip", 6L, 8L), Triple("afternoon_peak_ramp_up", 8L, 9L),
                Triple("afternoon_peak", 9L, 11L), Triple("late_day_ramp_down", 11L, 14L),
                Triple("bedtime_window", 14L, 15L)
            ).forEachIndexed { i, (key, from, to) ->
                zones.add(JsonObject().apply {
                    addProperty("levelFrom", 10 * i)
                    addProperty("levelTo", 10 * (i + 1))
                    addProperty("key", key)
                    addProperty("label", key.replace('_', ' '))
                    addProperty("from", w + from * hour)
                    addProperty("to", w + to * hour)
                    addProperty("appearInLegend", true)
                    addProperty("duration", ((to - from) * 60).toInt())
                    add("comparison", null)
                })
            }
            val now = Instant.now()
            val answer = JsonObject().apply {
                add("circadianCurve", JsonObject().apply {
                    addProperty("id", 1)
                    addProperty("timezone", tz.id)
                    add("pushDate", JsonObject().apply {
                        addProperty("seconds", now.epochSecond)
                        addProperty("nanoseconds", 0)
                    })
                    add("zones", zones)
                    addProperty("sleepDate", sleepDate)
                    addProperty("personID", query.str("personId")?.toIntOrNull() ?: 0)
                })
                add("sleepDebt", JsonObject().apply {
                    val debt = maxOf(0L, needMinutes - sleptMinutes)
                    addProperty("debtMinutes", debt)
                    addProperty("energyPotential", 1.0 - debt.toDouble() / needMinutes)
                    addProperty("lowStreak", 0)
                    addProperty("sleepDate", sleepDate)
                    addProperty("pushDate", Instant.ofEpochSecond(now.epochSecond).toString())
                    addProperty("deltaMinutes", needMinutes - sleptMinutes)
                })
                add("sleepNeed", JsonObject().apply { addProperty("needMinutes", needMinutes) })
            }
            return Gson().toJson(answer)
        }

        private fun JsonObject.str(name: String): String? =
            get(name)?.takeIf { it.isJsonPrimitive }?.asString
    }
}
