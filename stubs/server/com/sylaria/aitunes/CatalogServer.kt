// Stand-in for the catalog server and the jingle host, which can't be reached here: a server on
// this machine's loopback address for stubs/catalog/catalog.json. The catalog it serves points
// each track's url at itself; every track's audio (/audio/...) and every jingle (/jingles/...) is
// a tone made here as a 16-bit PCM WAV, 5 s for a track (longer than the 4 s crossfade window),
// 1 s for a jingle. start() points the app's settings (aitunes.catalog.url, aitunes.jingle.base)
// at it.
package com.sylaria.aitunes

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

object CatalogServer {
    private val root = File("stubs/catalog")

    /** What /catalog.json answers instead of the file, while set. */
    @Volatile var catalogOverride: String? = null

    /** A 440 Hz tone of [seconds], mono 16-bit PCM at 22.05 kHz, in a WAV file. */
    private fun tone(seconds: Int): ByteArray {
        val rate = 22_050
        val samples = rate * seconds
        val wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray()).putInt(36 + 2 * samples).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(2 * rate).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(2 * samples)
        repeat(samples) { wav.putShort((8_000 * sin(2 * PI * 440 * it / rate)).toInt().toShort()) }
        return wav.array()
    }

    // Made once; every track and every jingle is the same tone.
    private val trackAudio by lazy { tone(5) }
    private val jingleAudio by lazy { tone(1) }

    private val base: String by lazy {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/")
            val body = when {
                path.startsWith("audio/") -> trackAudio
                path.startsWith("jingles/") -> jingleAudio
                path == "catalog.json" ->
                    (catalogOverride ?: File(root, path).readText()).replace("https://catalog.example/audio/", "$base/audio/").toByteArray()
                else -> null
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        server.start()
        "http://127.0.0.1:${server.address.port}"
    }

    fun start() {
        System.setProperty("aitunes.catalog.url", "$base/catalog.json")
        System.setProperty("aitunes.jingle.base", "$base/jingles")
    }
}
