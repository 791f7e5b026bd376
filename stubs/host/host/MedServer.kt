/*
 * Replacement for the medication server that MedCore pairs with (the real one can't be had here). It
 * serves GET /doses to "Authorization: Bearer TOKEN" with the schedule in FOLDER/TOKEN.json, for example
 * [{"time":"08:00","name":"Ibalgin 400"}]; an unknown token gets 401. It listens on 127.0.0.1 only.
 * Run alone: MedServer FOLDER [PORT] (see README).
 */
package host

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class MedServer(private val folder: File, port: Int = 0) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/doses") { ex ->
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
            val file = File(folder, "$token.json")
            val (code, body) = when {
                ex.requestMethod != "GET" -> 405 to ""
                !token.matches(Regex("[A-Za-z0-9_-]+")) || !file.isFile -> 401 to ""
                else -> 200 to file.readText()
            }
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            ex.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = MedServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 8765)
            println("MedServer: ${server.url}")
        }
    }
}
