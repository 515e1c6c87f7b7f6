/*
 * Sends JSON POST requests to a remote user API and turns each reply into an ApiResponse. The
 * endpoint helpers build key/value maps holding the stored username and token. They flatten each
 * map into an alternating list for jsonify and pass the resulting JSON to sendPost. Before
 * posting, sendPost waits on a shared, lock-guarded timestamp, so calls from all threads start at
 * least one second apart. It then reads the body from the success or error stream and parses a
 * top-level JSON object into a map.
 */
package main.VpcSpigotIntegration

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import org.bukkit.command.CommandSender

class VpcApi {
    companion object {

        // Rate limit configuration
        private val rateLimitLock = Any()
        /**
         * Start time of the most recent request; read and written only inside the rateLimitLock
         * block.
         */
        private var lastExecutionTime: Long = 0L
        private const val MIN_INTERVAL_MILLIS = 1000L // 1 request per second

        /**
         * Pairs the list as key, value, key, value. An odd trailing element is dropped, and a
         * repeated key keeps its last value, so ["a","1","b"] gives {"a":"1"}.
         */
        fun jsonify(args: List<String>): String {
            val jsonData = mutableMapOf<String, String>()
            for (i in args.indices step 2) {
                if (i + 1 < args.size) {
                    jsonData[args[i]] = args[i + 1]
                }
            }
            val gson = Gson()
            return gson.toJson(jsonData)
        }

        private fun enforceRateLimit() {
            // The sleep happens while the lock is held, so concurrent callers queue up and each
            // one waits for the caller ahead of it.
            synchronized(rateLimitLock) {
                val now = System.currentTimeMillis()
                val timeSinceLastExecution = now - lastExecutionTime

                if (timeSinceLastExecution < MIN_INTERVAL_MILLIS) {
                    // With the last call at 1000 ms and now at 1300 ms, this sleeps 700 ms.
                    val sleepTime = MIN_INTERVAL_MILLIS - timeSinceLastExecution
                    try {
                        Thread.sleep(sleepTime)
                    } catch (e: InterruptedException) {
                        // An interrupted wait restores the interrupt flag and goes on without
                        // waiting out the rest of the interval.
                        Thread.currentThread().interrupt()
                    }
                }

                // The time is taken after the sleep, so the next interval counts from when this
                // request actually starts.
                lastExecutionTime = System.currentTimeMillis()
            }
        }

        fun sendPost(urlPoint: String, json: String, customUrl: Boolean = false, baseurl: String = ""): ApiResponse {
            enforceRateLimit()

            val uri = try {
                // Without customUrl, baseurl is ignored and the path is appended to the configured
                // API root.
                if (customUrl) URI("$baseurl$urlPoint")
                else URI("${VpcServerIntegration.USER_API_URL}$urlPoint")
            } catch (e: URISyntaxException) {
                // Status -1 marks a failure that happened before any HTTP exchange.
                return ApiResponse(-1, null, "Error: Invalid URL syntax")
            }

            var connection: HttpURLConnection? = null

            try {
                connection = uri.toURL().openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json; utf-8")
                connection.doOutput = true

                val os: OutputStream = connection.outputStream
                val input: ByteArray = json.toByteArray(Charsets.UTF_8)
                os.write(input)

                os.close()

                val responseCode = connection.responseCode
                // Non-2xx replies carry their body on the error stream; reading inputStream for
                // them would throw.
                val inputStream = if (responseCode in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }

                val response = if (inputStream != null) {
                    BufferedReader(InputStreamReader(inputStream, "utf-8")).readText()
                } else {
                    ""
                }

                val jsonParser = JsonParser()
                val jsonObject = try {
                    val element = jsonParser.parse(response)
                    if (element.isJsonObject) {
                        // Only a top-level object yields a map. Each value is the element's JSON
                        // text with surrounding quotes trimmed, so 5 becomes "5" and a nested
                        // object stays as JSON text.
                        element.asJsonObject.entrySet().associate { it.key to it.value.toString().trim('"') }
                    } else {
                        null
                    }
                } catch (e: JsonSyntaxException) {
                    null
                }

                // The raw text has every double quote removed, including quotes inside values.
                return ApiResponse(responseCode, jsonObject, response.replace("\"", ""))

            } catch (e: Exception) {
                // Any I/O or connection failure is reported as status -1 with the exception
                // message instead of being thrown.
                return ApiResponse(-1, null, "Error: ${e.message}")
            } finally {
                connection?.disconnect()
            }
        }

        /**
         * Status is the HTTP code, or -1 on failure. Data is null when the body is not a JSON
         * object.
         */
        data class ApiResponse(
            val status: Int,
            val data: Map<String, Any>?,
            val rawResponse: String
        ) {
            fun get(key: String): Any? {
                return data?.get(key)
            }
        }

        fun user_in_db(source: CommandSender? = null, username: String? = null): Map<String, Any>? {
            val response = if (username != null) {
                val map = mapOf(
                    "user_token" to VpcServerIntegration.USER_TOKEN,
                    "username" to username
                )
                sendPost("user_in_db/", jsonify(map.flatMap { listOf(it.key, it.value) }))
            } else {
                // Only username is checked; a call with source alone still ends here.
                throw IllegalArgumentException("Either source or username must be provided")
            }

            // A non-200 reply and a failed call both give null.
            return if (response.status == 200) response.data else null
        }

        fun transfer_coins(dst_username: String, amount: Double): Any? {
            val map = mapOf(
                "username" to VpcServerIntegration.USERNAME,
                "user_token" to VpcServerIntegration.USER_TOKEN,
                "dst_username" to dst_username,
                "amount" to amount.toString()
            )

            val response = sendPost("transfer_coins/", jsonify(map.flatMap { listOf(it.key, it.value) }))

            // On success, returns the quote-stripped body text. Otherwise, returns the "detail"
            // field of the error body, or null when there is none.
            return if (response.status == 200) response.rawResponse else response.data?.get("detail")
        }

        fun create_invoice(amount: Double): Any? {
            val map = mapOf(
                "username" to VpcServerIntegration.USERNAME,
                "user_token" to VpcServerIntegration.USER_TOKEN,
                "amount" to amount.toString()
            )

            val response = sendPost("create_invoice/", jsonify(map.flatMap { listOf(it.key, it.value) }))

            return if (response.status == 200) response.rawResponse else response.data?.get("detail")
        }

        fun delete_invoice(invoice_id: String): Any? {
            val map = mapOf(
                "username" to VpcServerIntegration.USERNAME,
                "user_token" to VpcServerIntegration.USER_TOKEN,
                "invoice_id" to invoice_id
            )

            val response = sendPost("delete_invoice/", jsonify(map.flatMap { listOf(it.key, it.value) }))

            return if (response.status == 200) response.rawResponse else response.data?.get("detail")
        }

        fun get_invoice(invoice_id: String): Any? {
            val map = mapOf(
                "username" to VpcServerIntegration.USERNAME,
                "user_token" to VpcServerIntegration.USER_TOKEN,
                "invoice_id" to invoice_id
            )

            val response = sendPost("get_invoice/", jsonify(map.flatMap { listOf(it.key, it.value) }))

            // Unlike the other helpers, success returns the parsed map rather than the raw text.
            return if (response.status == 200) response.data else response.data?.get("detail")
        }
    }
}
