// A stand-in for a Supabase server, because no real one can be had here. It listens on the
// loopback address only, takes its users, table rows and storage objects from a seed JSON file,
// and does only what the app's supabase-kt client calls: password sign-in, token refresh,
// current user and logout (Auth); GET and PATCH with eq/gt filters (PostgREST); object upload
// and download (Storage). Rows and objects are kept in memory and never written back.
package supabase.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class SupabaseStandIn(seed: File, port: Int = 0) {

    private val seedJson = Json.parseToJsonElement(seed.readText()).jsonObject
    private val users: List<JsonObject> = seedJson["users"]?.jsonArray?.map { it.jsonObject }.orEmpty()

    /** Live rows by table name. Tests may read and replace rows; writes synchronize on this map. */
    val tables: MutableMap<String, MutableList<JsonObject>> =
        seedJson["tables"]?.jsonObject.orEmpty()
            .mapValuesTo(LinkedHashMap()) { (_, rows) -> rows.jsonArray.mapTo(ArrayList()) { it.jsonObject } }

    /** Storage objects by "<bucket>/<object path>". */
    private val objects = ConcurrentHashMap<String, ByteArray>().apply {
        seedJson["storage"]?.jsonObject.orEmpty().forEach { (key, file) ->
            put(key, File(seed.absoluteFile.parentFile, file.jsonPrimitive.content).readBytes())
        }
    }

    /** One signed-in session: its tokens and the seed user they stand for. */
    private class Grant(val access: String, val refresh: String, val user: JsonObject)

    private val byAccess = ConcurrentHashMap<String, Grant>()
    private val byRefresh = ConcurrentHashMap<String, Grant>()

    private val loopback = InetAddress.getLoopbackAddress()
    private val server = HttpServer.create(InetSocketAddress(loopback, port), 0).apply {
        createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
    }

    val url: String = run {
        val host = loopback.hostAddress.let { if (loopback is Inet6Address) "[$it]" else it }
        "http://$host:${server.address.port}"
    }

    fun start(): SupabaseStandIn = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path.startsWith("/auth/v1/") -> auth(ex, path.removePrefix("/auth/v1/"))
            path.startsWith("/rest/v1/") -> rest(ex, path.removePrefix("/rest/v1/"))
            path.startsWith("/storage/v1/object/") -> storage(ex, path.removePrefix("/storage/v1/object/"))
            else -> ex.reply(404, buildJsonObject { put("message", "No route for $path") })
        }
    }

    // ---- Auth (GoTrue) ----

    private fun auth(ex: HttpExchange, route: String) {
        val grantType = query(ex).firstOrNull { it.first == "grant_type" }?.second
        when {
            ex.requestMethod == "POST" && route == "token" && grantType == "password" -> {
                val body = ex.jsonBody().jsonObject
                val user = users.firstOrNull {
                    it.string("email") == body.string("email") && it.string("password") == body.string("password")
                }
                if (user == null) ex.authError(400, "invalid_credentials", "Invalid login credentials")
                else ex.reply(200, newSession(user))
            }
            ex.requestMethod == "POST" && route == "token" && grantType == "refresh_token" -> {
                val old = byRefresh.remove(ex.jsonBody().jsonObject.string("refresh_token"))
                if (old == null) {
                    ex.authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                } else {
                    byAccess.remove(old.access)
                    ex.reply(200, newSession(old.user))
                }
            }
            ex.requestMethod == "GET" && route == "user" -> {
                val grant = byAccess[bearer(ex)]
                if (grant == null) ex.authError(401, "bad_jwt", "Invalid or unknown access token")
                else ex.reply(200, userJson(grant.user))
            }
            ex.requestMethod == "POST" && route == "logout" -> {
                byAccess.remove(bearer(ex))?.let { byRefresh.remove(it.refresh) }
                ex.reply(204, null)
            }
            else -> ex.authError(404, "not_found", "Unsupported auth route ${ex.requestMethod} $route")
        }
    }

    private fun newSession(user: JsonObject): JsonObject {
        // Tokens here are random UUID strings kept in two maps, whereas Supabase Auth issues
        // signed JWT access tokens. An access token also stays valid until a refresh or logout
        // removes it, whatever expires_at reports.
        val grant = Grant(UUID.randomUUID().toString(), UUID.randomUUID().toString(), user)
        byAccess[grant.access] = grant
        byRefresh[grant.refresh] = grant
        return buildJsonObject {
            put("access_token", grant.access)
            put("token_type", "bearer")
            put("expires_in", 3600)
            put("expires_at", System.currentTimeMillis() / 1000 + 3600)
            put("refresh_token", grant.refresh)
            put("user", userJson(user))
        }
    }

    private fun userJson(user: JsonObject) = buildJsonObject {
        put("id", user.getValue("id"))
        put("aud", "authenticated")
        put("role", "authenticated")
        put("email", user.getValue("email"))
        // user_metadata is always an empty object, while Supabase Auth returns what was stored for
        // the user.
        put("app_metadata", user["app_metadata"] ?: JsonObject(emptyMap()))
        put("user_metadata", JsonObject(emptyMap()))
    }

    private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun HttpExchange.authError(status: Int, code: String, message: String) =
        reply(status, buildJsonObject { put("code", status); put("error_code", code); put("msg", message) })

    // ---- PostgREST ----

    private fun rest(ex: HttpExchange, table: String) {
        // select, order, limit, offset and columns are dropped before filtering. A GET therefore
        // always answers with whole rows in stored order, never trimmed or paged, unlike
        // PostgREST, which applies each of them.
        val filters = query(ex).filter { it.first !in setOf("select", "order", "limit", "offset", "columns") }
        filters.firstOrNull { !it.second.startsWith("eq.") && !it.second.startsWith("gt.") }?.let {
            return ex.restError(400, "PGRST100", "The stand-in supports only eq and gt filters, not ${it.first}=${it.second}")
        }
        fun JsonObject.matches() = filters.all { (col, f) -> compare(this[col], f.substring(3), f.substring(0, 2)) }
        synchronized(tables) {
            val rows = tables[table]
                ?: return ex.restError(404, "PGRST205", "Could not find the table 'public.$table' in the schema cache")
            when (ex.requestMethod) {
                "GET" -> ex.reply(200, JsonArray(rows.filter { it.matches() }))
                "PATCH" -> {
                    val change = ex.jsonBody().jsonObject
                    val updated = ArrayList<JsonObject>()
                    rows.replaceAll { row -> if (row.matches()) JsonObject(row + change).also { updated += it } else row }
                    val representation = ex.requestHeaders["Prefer"].orEmpty()
                        .any { prefer -> prefer.split(',').any { it.trim() == "return=representation" } }
                    if (representation) ex.reply(200, JsonArray(updated)) else ex.reply(204, null)
                }
                else -> ex.restError(405, "PGRST117", "Unsupported HTTP method: ${ex.requestMethod}")
            }
        }
    }

    /** Null or missing values never match; numbers compare as numbers, everything else as strings. */
    private fun compare(value: JsonElement?, wanted: String, op: String): Boolean {
        val primitive = value as? JsonPrimitive ?: return false
        if (primitive is JsonNull) return false
        val number = if (primitive.isString) null else primitive.content.toBigDecimalOrNull()
        val wantedNumber = wanted.toBigDecimalOrNull()
        // Strings compare by code points, so timestamps order correctly here only when all are
        // written in one format; PostgreSQL compares timestamptz values by instant.
        val order = if (number != null && wantedNumber != null) number.compareTo(wantedNumber) else primitive.content.compareTo(wanted)
        return if (op == "eq") order == 0 else order > 0
    }

    private fun HttpExchange.restError(status: Int, code: String, message: String) =
        reply(status, buildJsonObject { put("code", code); put("details", JsonNull); put("hint", JsonNull); put("message", message) })

    // ---- Storage ----

    private fun storage(ex: HttpExchange, route: String) {
        when (ex.requestMethod) {
            "POST", "PUT" -> {
                // Stores the body under the route as sent and replaces any existing object,
                // whereas Supabase Storage rejects an upload onto an existing path unless upsert
                // is requested.
                objects[route] = ex.requestBody.readBytes()
                ex.reply(200, buildJsonObject { put("Key", route); put("Id", UUID.randomUUID().toString()) })
            }
            "GET" -> {
                val key = route.removePrefix("authenticated/").removePrefix("public/")
                val bytes = objects[key] ?: return ex.reply(404, buildJsonObject {
                    put("statusCode", "404"); put("error", "not_found"); put("message", "Object not found")
                })
                ex.responseHeaders.set("Content-Type", "application/octet-stream")
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
            else -> ex.reply(405, buildJsonObject {
                put("statusCode", "405"); put("error", "method_not_allowed"); put("message", "Unsupported method")
            })
        }
    }

    // ---- plumbing ----

    private fun query(ex: HttpExchange): List<Pair<String, String>> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            val parts = it.split('=', limit = 2)
            decode(parts[0]) to decode(parts.getOrElse(1) { "" })
        }

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    private fun HttpExchange.jsonBody(): JsonElement = Json.parseToJsonElement(requestBody.readBytes().decodeToString())

    private fun JsonObject.string(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    private fun HttpExchange.reply(status: Int, body: JsonElement?) {
        if (body == null) return sendResponseHeaders(status, -1)
        val bytes = body.toString().encodeToByteArray()
        responseHeaders.set("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    require(args.size == 2) { "usage: SupabaseStandIn <port> <seed.json path>" }
    val standIn = SupabaseStandIn(File(args[1]), args[0].toInt()).start()
    println("Supabase stand-in serving ${args[1]} at ${standIn.url}")
}
