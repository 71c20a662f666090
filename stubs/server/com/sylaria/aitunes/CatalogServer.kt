// Stand-in for the catalog server and the jingle host, which can't be reached here: a static
// file server on this machine's loopback address for the files in stubs/catalog. start() points
// the app's settings (aitunes.catalog.url, aitunes.jingle.base) at it.
package com.sylaria.aitunes

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

object CatalogServer {
    private val root = File("stubs/catalog")

    /** What /catalog.json answers instead of the file, while set. */
    @Volatile var catalogOverride: String? = null

    private val base: String by lazy {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/")
            val file = File(root, path)
            val body = catalogOverride?.takeIf { path == "catalog.json" }?.toByteArray()
                ?: file.takeIf { it.isFile && it.canonicalPath.startsWith(root.canonicalPath) }?.readBytes()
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
