// Stands for: the map tile server (tile.openstreetmap.org), which no run may reach. Serves every
// /{z}/{x}/{y}.png as one plain placeholder tile (a solid 256 px PNG). start() binds 127.0.0.1 on a
// free port and sets the system property `zenranex.tiles`, which TileStore.server reads (the
// default address stays otherwise); stop() gives back the address set before.
package com.zenranex.stubs

import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class TileServer(argb: Int = PLACEHOLDER) {

    /** Paths of the tiles served so far, e.g. `/16/39613/20483.png`. */
    val served = CopyOnWriteArrayList<String>()

    private val png: ByteArray = run {
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = java.awt.Color(argb, true); fillRect(0, 0, 256, 256); dispose() }
        ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private var server: HttpServer? = null

    /** The address the app had before start(), given back by stop(). */
    private var before: String? = null

    /** Base address of the running server, e.g. `http://127.0.0.1:40123`. */
    var baseUrl: String = ""
        private set

    fun start(): TileServer {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            if (TILE.matches(path)) {
                served += path
                exchange.responseHeaders.add("Content-Type", "image/png")
                exchange.sendResponseHeaders(200, png.size.toLong())
                exchange.responseBody.use { it.write(png) }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        http.start()
        server = http
        baseUrl = "http://127.0.0.1:${http.address.port}"
        before = System.getProperty(PROPERTY)
        System.setProperty(PROPERTY, baseUrl)
        return this
    }

    fun stop() {
        if (System.getProperty(PROPERTY) == baseUrl) before?.let { System.setProperty(PROPERTY, it) } ?: System.clearProperty(PROPERTY)
        server?.stop(0)
        server = null
    }

    companion object {
        /** The system property that TileStore.server reads. */
        const val PROPERTY = "zenranex.tiles"

        /** A pale green land colour. */
        const val PLACEHOLDER = 0xFFD8E8C8.toInt()

        private val TILE = Regex("""/\d+/\d+/\d+\.png""")
    }
}
