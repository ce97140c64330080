// Stand-in for the GitHub REST API, which can't be reached here: an HTTPS server on this machine that
// answers the calls CopiedSiteTask makes through github-api (repository, releases and their assets,
// refs, blobs, trees, commits). It keeps what it's sent under its data folder: release assets in
// <owner>/<repo>/releases/<tag>/, and each branch's files in <owner>/<repo>/branches/<branch>/.
// Clients reach it through the hosts file and trust store beside this file.
package stubs.github

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Path
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.HexFormat
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.io.path.createDirectories
import kotlin.io.path.inputStream
import kotlin.io.path.writeBytes

class GitHubStub(private val dataDir: Path, repoNames: List<String>) : HttpHandler {
    private val api = "https://api.github.com/repos"
    private val blobs = HashMap<String, ByteArray>()
    private val trees = HashMap<String, Map<String, String>>(mapOf("" to emptyMap()))
    private val commits = HashMap<String, String>()
    private var nextId = 1
    private val repos = repoNames.associateWith { Repo(it) }

    private fun sha(bytes: ByteArray) = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes))
    private fun newSha() = sha("object ${nextId++}".toByteArray())

    private inner class Repo(val name: String) {
        val refs = hashMapOf("heads/main" to newSha().also { commits[it] = "" })
        val releases = HashMap<String, Map<String, Any?>>()

        fun ref(ref: String) = mapOf("ref" to "refs/$ref", "url" to "$api/$name/git/refs/$ref",
            "object" to mapOf("type" to "commit", "sha" to refs[ref], "url" to "$api/$name/git/commits/${refs[ref]}"))

        /** Writes the files of [ref]'s commit to branches/<branch>. */
        fun checkOut(ref: String): Map<String, Any?> {
            val dir = dataDir.resolve("$name/branches/${ref.removePrefix("heads/")}").apply { toFile().deleteRecursively() }
            for ((path, blob) in trees[commits[refs[ref]]]!!) dir.resolve(path).apply { parent.createDirectories() }.writeBytes(blobs[blob]!!)
            return ref(ref)
        }
    }

    override fun handle(exchange: HttpExchange) = try {
        val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override") ?: exchange.requestMethod
        val (code, response) = synchronized(this) { route(method, exchange.requestURI, exchange.requestBody.readBytes()) }
        val bytes = json(response).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    } finally {
        exchange.close()
    }

    private fun json(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to json(it.value) })
        is List<*> -> JsonArray(value.map(::json))
        else -> JsonPrimitive(value.toString())
    }

    private fun route(method: String, uri: URI, body: ByteArray): Pair<Int, Any?> {
        val notFound = 404 to mapOf("message" to "Not Found")
        val match = Regex("/repos/([^/]+/[^/]+)(/.*)?").matchEntire(uri.path) ?: return notFound
        val repo = repos[match.groupValues[1]] ?: return notFound
        val path = match.groupValues[2]
        val request = runCatching { Json.parseToJsonElement(String(body)).jsonObject }.getOrElse { JsonObject(emptyMap()) }
        fun field(name: String) = request[name]?.jsonPrimitive?.content
        fun on(verb: String, pattern: String) = if (method == verb) Regex(pattern).matchEntire(path)?.groupValues else null
        val name = repo.name

        on("GET", "")?.let {
            return 200 to mapOf("id" to 1, "name" to name.substringAfter('/'), "full_name" to name, "owner" to mapOf("login" to name.substringBefore('/')),
                "default_branch" to "main", "url" to "$api/$name", "html_url" to "https://github.com/$name")
        }
        on("GET", "/releases/tags/(.+)")?.let { return repo.releases[it[1]]?.let { release -> 200 to release } ?: notFound }
        on("POST", "/releases")?.let {
            val tag = field("tag_name")!!
            if (tag in repo.releases) return 422 to mapOf("message" to "Validation Failed",
                "errors" to listOf(mapOf("resource" to "Release", "code" to "already_exists", "field" to "tag_name")))
            val id = nextId++
            dataDir.resolve("$name/releases/$tag").createDirectories()
            return 201 to mapOf("id" to id, "tag_name" to tag, "name" to field("name"), "body" to field("body"), "url" to "$api/$name/releases/$id",
                "upload_url" to "https://uploads.github.com/repos/$name/releases/$id/assets{?name,label}", "assets" to emptyList<Any>()).also { repo.releases[tag] = it }
        }
        on("POST", "/releases/(\\d+)/assets")?.let {
            val tag = repo.releases.values.firstOrNull { release -> release["id"].toString() == it[1] }?.get("tag_name") ?: return notFound
            val file = URLDecoder.decode(Regex("(?:^|&)name=([^&]*)").find(uri.rawQuery ?: "")!!.groupValues[1], Charsets.UTF_8)
            dataDir.resolve("$name/releases/$tag/$file").writeBytes(body)
            return 201 to mapOf("id" to nextId++, "name" to file, "size" to body.size, "state" to "uploaded", "url" to "$api/$name/releases/assets/$nextId")
        }
        on("GET", "/git/refs/(.+)")?.let { return if (it[1] in repo.refs) 200 to repo.ref(it[1]) else notFound }
        on("POST", "/git/refs")?.let {
            val ref = field("ref")!!.removePrefix("refs/")
            if (ref in repo.refs) return 422 to mapOf("message" to "Reference already exists")
            repo.refs[ref] = field("sha")!!
            return 201 to repo.checkOut(ref)
        }
        on("PATCH", "/git/refs/(.+)")?.let {
            if (it[1] !in repo.refs) return 422 to mapOf("message" to "Reference does not exist")
            repo.refs[it[1]] = field("sha")!!
            return 200 to repo.checkOut(it[1])
        }
        on("POST", "/git/blobs")?.let {
            val content = field("content")!!
            val bytes = if (field("encoding") == "base64") Base64.getMimeDecoder().decode(content) else content.toByteArray()
            return 201 to mapOf("sha" to sha(bytes).also { sha -> blobs[sha] = bytes }, "url" to "$api/$name/git/blobs/${sha(bytes)}")
        }
        on("POST", "/git/trees")?.let {
            val entries = request["tree"]!!.jsonArray.map { it.jsonObject }
            val tree = trees[field("base_tree") ?: ""]!! + entries.associate { entry ->
                val content = entry["content"]?.jsonPrimitive?.content?.toByteArray()
                entry["path"]!!.jsonPrimitive.content to (content?.let { bytes -> sha(bytes).also { blobs[it] = bytes } } ?: entry["sha"]!!.jsonPrimitive.content)
            }
            val sha = newSha().also { trees[it] = tree }
            return 201 to mapOf("sha" to sha, "url" to "$api/$name/git/trees/$sha", "truncated" to false,
                "tree" to tree.map { (path, blob) -> mapOf("path" to path, "mode" to "100644", "type" to "blob", "sha" to blob) })
        }
        on("POST", "/git/commits")?.let {
            val sha = newSha().also { sha -> commits[sha] = field("tree")!! }
            return 201 to mapOf("sha" to sha, "url" to "$api/$name/git/commits/$sha", "message" to field("message"),
                "tree" to mapOf("sha" to field("tree")), "parents" to request["parents"]!!.jsonArray.map { mapOf("sha" to it.jsonPrimitive.content) })
        }
        return notFound
    }

    companion object {
        /** Serves [repos] ("owner/name") on 127.0.0.1:[port] with the key in [keyStore], keeping what it's sent in [dataDir]. */
        fun start(port: Int, keyStore: Path, dataDir: Path, repos: List<String>): HttpsServer {
            val password = "changeit".toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }
            val ssl = SSLContext.getInstance("TLS").apply { init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null) }
            return HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                httpsConfigurator = HttpsConfigurator(ssl)
                createContext("/", GitHubStub(dataDir, repos))
                start()
            }
        }
    }
}

/** Arguments: the data folder, then the repositories to serve as owner/name. */
fun main(args: Array<String>) {
    GitHubStub.start(443, Path.of(System.getProperty("stub.keystore", "stubs/github/server.p12")), Path.of(args[0]), args.drop(1))
    println("GitHub stand-in serving ${args.drop(1)} on https://api.github.com (127.0.0.1:443)")
}
