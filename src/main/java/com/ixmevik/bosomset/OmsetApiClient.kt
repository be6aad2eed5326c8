/*
 * Fetches one day's omset summary from a remote JSON endpoint and turns it into a DailyOmsetResult
 * with a list of outlets. The single call builds the query, sends a GET with a key header, and
 * checks both the HTTP code and the JSON status field, throwing IllegalStateException on either
 * failure. It then maps fields with defaults, so missing keys give zero or empty values instead of
 * errors. The network I/O blocks the calling thread.
 */
package com.ixmevik.bosomset

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object OmsetApiClient {
    private const val BASE_URL = "https://omset-api.example/api/data"
    private const val API_KEY = "YOUR_API_KEY"

    fun fetchDailyOmset(outletId: String): DailyOmsetResult {
        // A blank or whitespace-only id becomes "all", so the query never carries an empty
        // outletId. Encoding then escapes characters such as spaces or & so they cannot break the
        // query string.
        val safeOutletId = outletId.ifBlank { "all" }
        val encodedOutletId = URLEncoder.encode(safeOutletId, "UTF-8")
        val endpoint = "$BASE_URL?action=getDailyOmset&outletId=$encodedOutletId"
        val connection = URL(endpoint).openConnection() as HttpURLConnection

        connection.requestMethod = "GET"
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        connection.setRequestProperty("X-BJP-API-KEY", API_KEY)
        connection.setRequestProperty("Accept", "application/json")

        try {
            val code = connection.responseCode
            // Non-2xx responses deliver their body on the error stream, so reading from there lets
            // the thrown message include the server's text; without a body there is no error
            // stream, and the text is empty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()

            if (code !in 200..299) {
                throw IllegalStateException("HTTP $code: $body")
            }

            val json = JSONObject(body)
            // A 2xx response can still report failure in its body. Any status other than "success"
            // throws, using the server's message or a fixed fallback.
            if (json.optString("status") != "success") {
                throw IllegalStateException(json.optString("message", "Response API gagal"))
            }

            // A missing outlets array yields an empty list rather than an exception.
            val outletsJson = json.optJSONArray("outlets") ?: JSONArray()
            val outlets = ArrayList<OutletOmset>()
            for (i in 0 until outletsJson.length()) {
                val item = outletsJson.getJSONObject(i)
                outlets.add(
                    OutletOmset(
                        id = item.optString("id"),
                        name = item.optString("name"),
                        address = item.optString("address"),
                        omset = item.optLong("omset", 0L),
                        txCount = item.optInt("txCount", 0)
                    )
                )
            }

            return DailyOmsetResult(
                dateWib = json.optString("dateWib", OmsetPrefs.currentWibDateKey()),
                selectedOutletId = json.optString("selectedOutletId", "all"),
                omset = json.optLong("omset", 0L),
                txCount = json.optInt("txCount", 0),
                totalAllOmset = json.optLong("totalAllOmset", 0L),
                totalAllTxCount = json.optInt("totalAllTxCount", 0),
                outlets = outlets
            )
        } finally {
            // Runs in finally, so the connection is released even when the status check or JSON
            // parsing throws.
            connection.disconnect()
        }
    }
}
