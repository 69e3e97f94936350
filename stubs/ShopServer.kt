// Stand-in for the shop's server at diagnostics.example (stubs/hosts points that name here): answers the
// diagnostics downloads and keeps screens and bindings in memory for the products of stubs/products.json.
package stubs

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date

object ShopServer {
    private val mapper = ObjectMapper()
    private val data = mapper.readTree(File("stubs/products.json"))
    private val screens = HashMap<String, JsonNode>()
    private val bindings = HashMap<String, String>()
    private val speedFile by lazy { "0123456789 тестовые данные\n".repeat(200_000).toByteArray() }
    private var server: HttpServer? = null

    fun start(port: Int = 80) {
        screens.clear()
        bindings.clear()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange ->
                try { answer(exchange) } finally { exchange.close() }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    private fun answer(exchange: HttpExchange) {
        val body: Any? = when (exchange.requestURI.path) {
            "/remote_addr" -> (exchange.remoteAddress.address.hostAddress + "\n").toByteArray()
            "/media/test_speed.txt" -> speedFile
            "/api/screen/create" -> create(mapper.readTree(exchange.requestBody))
            "/api/screen/bind" -> bind(mapper.readTree(exchange.requestBody))
            "/api/content/delete" -> delete(mapper.readTree(exchange.requestBody))
            else -> null
        }
        if (body == null) return exchange.sendResponseHeaders(404, -1)
        val bytes = body as? ByteArray ?: mapper.writeValueAsBytes(body)
        exchange.responseHeaders.add("Connection", "close")
        exchange.responseHeaders.add("Content-Type", if (body is ByteArray) "text/plain" else "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun product(request: JsonNode) = data["products"].find { it["code"].asText() == request["product"].asText() }

    private fun create(request: JsonNode): Map<String, Any?> {
        if (data["showcases"].none { it.asText() == request["showcase"].asText() })
            return mapOf("error" to "Магазин ${request["showcase"].asText()} не найден")
        val product = product(request) ?: return mapOf("error" to "Товар ${request["product"].asText()} не найден")
        screens[request["screen"].asText()] = request
        return mapOf("product" to product)
    }

    private fun bind(request: JsonNode): Map<String, Any?> {
        val screen = screens[request["screen"].asText()] ?: return mapOf("error" to "Экран не зарегистрирован")
        val product = product(request) ?: return mapOf("error" to "Товар ${request["product"].asText()} не найден")
        bindings[request["screen"].asText()] = product["code"].asText()
        val lastUpdate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        return mapOf("product" to product, "screen" to mapOf("showcase" to screen["showcase"], "last_update" to lastUpdate))
    }

    private fun delete(request: JsonNode): Map<String, Any?> {
        val screen = request["screen"].asText()
        if (bindings[screen] != request["product"].asText()) return mapOf("error" to "Привязка не найдена")
        bindings.remove(screen)
        return mapOf("product" to request["product"].asText(), "screen" to screen)
    }
}
