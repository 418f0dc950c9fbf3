package com.torlevo.data.cloud

import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * HTTP client for the pay server: JSON bodies posted to {baseUrl}/api/...
 */
class CloudApiClient(private val baseUrl: String) {

    private val gson = Gson()

    suspend fun register(request: RegisterRequest): RegisterResponse =
        post("/api/register", request, RegisterResponse::class.java)

    suspend fun authenticate(request: AuthenticateRequest): AuthenticateResponse =
        post("/api/authenticate", request, AuthenticateResponse::class.java)

    /**
     * Posts the body as JSON on an IO thread and parses a 2xx answer. A non-2xx answer throws an
     * exception with the server's message, read from its {success:false,message} body.
     */
    private suspend fun <T> post(path: String, body: Any, type: Class<T>): T = withContext(Dispatchers.IO) {
        val url = baseUrl.trimEnd('/') + path
        val connection = URL(url).openConnection() as HttpURLConnection
        val (code, text) = try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(gson.toJson(body).toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // A non-2xx status has its body on errorStream, which may be null when there is no
            // body. That case reads as "" and ends in the generic "Server error" message.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            status to (stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
        } catch (e: IOException) {
            // Keeps the exception's class in the message: on the JVM an UnknownHostException
            // carries only the host name, which ErrorTranslator could not recognise.
            throw IOException(e.toString(), e)
        } finally {
            // Runs after the body has been read inside try, so all reading of the stream must stay
            // inside try.
            connection.disconnect()
        }
        Timber.d("POST $url -> HTTP $code")

        if (code !in 200..299) {
            val message = try {
                // A body that is not JSON, or has no "message" field, falls back to the HTTP-code
                // message.
                JsonParser.parseString(text).asJsonObject.get("message")?.asString
            } catch (e: Exception) {
                null
            }
            throw Exception(message ?: "Server error (HTTP $code)")
        }
        // Gson returns null for an empty body, so a 2xx answer with no text also throws.
        gson.fromJson(text, type) ?: throw Exception("Empty answer from server (HTTP $code)")
    }
}
