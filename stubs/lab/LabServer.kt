// Stand-in for the lab's config server (config-server.example), its model host (kosher.example)
// and the store's checkout site (store.example), on 127.0.0.1:443 over HTTPS. The lab's side is a
// plain data file (devices.json: devices, pair codes, policies) that a person can edit; every
// request reads it afresh and what devices send is written back into it. Billing is not rebuilt:
// the checkout takes an order and always leaves it unpaid; only the lab's data moves a membership.
package co.torritro.kosher.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object LabServer {
    /** The data file in use, read on every request (a system property, so every class loader sees it). */
    const val DATA_PROPERTY = "lab.data.file"
    private val lock = Any()
    private var orders = 0

    val dataFile: File get() = File(System.getProperty(DATA_PROPERTY) ?: "target/lab/devices.json")
    /** The model files served under /model/. */
    val modelDir: File get() = File(System.getProperty("lab.model.dir") ?: "stubs/lab/model")

    /**
     * Serves [data] (copied from the seed stubs/lab/devices.json when missing). A server already
     * listening (another test class's) is kept: it reads the same data file.
     */
    fun start(data: File = dataFile, keyStore: File = File("target/stub-keys.jks")) {
        System.setProperty(DATA_PROPERTY, data.path)
        if (!data.exists()) { data.parentFile?.mkdirs(); File("stubs/lab/devices.json").copyTo(data) }
        val ssl = SSLContext.getInstance("TLS")
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(keyStore).use { load(it, PASS) } }
        ssl.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS) }.keyManagers, null, null)
        val server = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        } catch (_: BindException) {
            return
        }
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "lab-server").apply { isDaemon = true } }
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = ex.requestURI.path
        when {
            host == "kosher.example" && path.startsWith("/model/") -> model(ex, path.removePrefix("/model/"))
            host == "store.example" -> checkout(ex, path)
            path == "/api/pair" -> pair(ex)
            path == "/api/device-config" -> deviceConfig(ex)
            path == "/api/device-requests" -> authed(ex, body(ex)) { dev, b -> dev.append("requests", b.apply { remove("token") }) }
            path == "/api/device-inventory" -> authed(ex, body(ex)) { dev, b ->
                dev.put("inventory", b.getJSONArray("packages")).put("inventoryReports", dev.optInt("inventoryReports") + 1)
            }
            path == "/api/app-version" -> read().optJSONObject("latestVersion")?.let { send(ex, 200, it) } ?: send(ex, 404, err("no version"))
            else -> send(ex, 404, err("not found"))
        }
    }

    private fun pair(ex: HttpExchange) {
        val b = body(ex)
        val (status, reply) = update { data ->
            val dev = devices(data).firstOrNull {
                it.optString("phone") == b.optString("phone") && it.optString("pairCode") == b.optString("code")
            } ?: return@update 403 to err("wrong phone or pair code")
            val token = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
            dev.put("token", token)
            200 to JSONObject().put("deviceId", dev.getString("deviceId")).put("token", token)
        }
        send(ex, status, reply)
    }

    private fun deviceConfig(ex: HttpExchange) {
        val q = query(ex)
        val (status, reply) = update { data ->
            val dev = devices(data).firstOrNull { it.optString("deviceId") == q["deviceId"] } ?: return@update 404 to err("unknown device")
            if (dev.optString("token").isEmpty() || dev.optString("token") != q["token"]) return@update 401 to err("bad token")
            dev.put("seen", JSONObject().put("pin", q["pin"]).put("prot", q["prot"]?.toIntOrNull()).put("v", q["v"]))
            // A policy the lab left broken is the server's error, not the device's.
            val policy = dev.optJSONObject("policy") ?: return@update 500 to err("no policy for device")
            200 to JSONObject(policy.toString()).put("deviceId", dev.getString("deviceId"))
                .put("phone", dev.optString("phone")).put("shortCode", dev.optString("shortCode"))
        }
        send(ex, status, reply)
    }

    private fun authed(ex: HttpExchange, b: JSONObject, change: (JSONObject, JSONObject) -> Unit) {
        val (status, reply) = update { data ->
            val dev = devices(data).firstOrNull { it.optString("deviceId") == b.optString("deviceId") } ?: return@update 404 to err("unknown device")
            if (dev.optString("token").isEmpty() || dev.optString("token") != b.optString("token")) return@update 401 to err("bad token")
            change(dev, b)
            200 to JSONObject().put("ok", true)
        }
        send(ex, status, reply)
    }

    private fun model(ex: HttpExchange, name: String) {
        val f = File(modelDir, name)
        if (name.contains('/') || !f.isFile) return send(ex, 404, err("no model"))
        ex.responseHeaders.add("Content-Type", "application/octet-stream")
        ex.sendResponseHeaders(200, f.length())
        ex.responseBody.use { out -> f.inputStream().use { it.copyTo(out) } }
    }

    /** The checkout stand-in: an order form whose orders are received and never paid. */
    private fun checkout(ex: HttpExchange, path: String) {
        val html = when {
            ex.requestMethod == "POST" && path.startsWith("/checkout") -> {
                val n = synchronized(lock) { ++orders }
                ex.responseHeaders.add("Location", "/checkout/order-received/$n/")
                ex.sendResponseHeaders(302, -1); return
            }
            Regex("/checkout/order-received/\\d+").containsMatchIn(path) ->
                "<p>ההזמנה התקבלה וממתינה לתשלום.</p>"
            path.startsWith("/checkout") ->
                "<form method='post'><p>הזמנה: ${ex.requestURI.rawQuery.orEmpty().replace("<", "")}</p><button>ביצוע הזמנה</button></form>"
            else -> return send(ex, 404, err("not found"))
        }
        val bytes = "<!doctype html><html dir='rtl'><body>$html</body></html>".toByteArray()
        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** The lab's data as it is now. */
    fun read(): JSONObject = synchronized(lock) { JSONObject(dataFile.readText()) }

    /** Runs [change] on the data and writes it back. */
    fun <T> update(change: (JSONObject) -> T): T = synchronized(lock) {
        val data = JSONObject(dataFile.readText())
        change(data).also { dataFile.writeText(data.toString(2)) }
    }

    fun devices(data: JSONObject): List<JSONObject> =
        data.optJSONArray("devices")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList()

    private fun JSONObject.append(key: String, v: Any) = put(key, (optJSONArray(key) ?: JSONArray()).put(v))

    private fun body(ex: HttpExchange): JSONObject =
        runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrDefault(JSONObject())

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun err(msg: String) = JSONObject().put("error", msg)

    private fun send(ex: HttpExchange, status: Int, o: JSONObject) {
        val bytes = o.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private val PASS = "changeit".toCharArray()
}
