/*
 * Stand-in for the check server (https://api.chatbackend.example/), which can't be had here: the
 * JDK's own HTTP server on loopback. A referrer query value enables the user, with a track URL made
 * from it; without one the user is not enabled.
 */
package com.obnotro.chatin2019

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder

object CheckServerVol2LightBlue {

    /** Serves the check on a loopback port (0: any free one). */
    fun start(port: Int = 0): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange ->
            val referrer = URLDecoder.decode(
                    exchange.requestURI.rawQuery?.substringAfter("referrer=", "")?.substringBefore('&').orEmpty(), "UTF-8")
            val body = if (referrer.isEmpty()) """{"enabled":"false"}""" else
                """{"enabled":"true","track":"https://track.chatbackend.example/?referrer=${URLEncoder.encode(referrer, "UTF-8")}"}"""
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return server
    }
}
