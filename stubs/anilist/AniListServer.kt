// Stand-in for the AniList GraphQL API, which can't be reached here: an HTTP server on 127.0.0.1
// that executes the app's queries with graphql-java over schema.graphqls, on the anime of
// anime.json. Airing times in the data are seconds from the server's start.
package anilist

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpServer

import graphql.ExecutionInput
import graphql.GraphQL
import graphql.schema.DataFetchingEnvironment
import graphql.schema.idl.RuntimeWiring
import graphql.schema.idl.SchemaGenerator
import graphql.schema.idl.SchemaParser

import java.io.InputStreamReader
import java.net.InetSocketAddress

class AniListServer(port: Int = 0) {
    private val gson = Gson()
    private val started = System.currentTimeMillis()
    private val data: Map<String, List<Map<String, Any?>>> = read("anime.json") { gson.fromJson(it, object : TypeToken<Map<String, List<Map<String, Any?>>>>() {}.type) }
    private val media = data.getValue("media")
    private val graphQL = GraphQL.newGraphQL(SchemaGenerator().makeExecutableSchema(
        read("schema.graphqls") { SchemaParser().parse(it) },
        RuntimeWiring.newRuntimeWiring().type("Query") { it.dataFetcher("Page", ::page) }.build()
    )).build()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The URL to point the app at. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val request: Map<String, Any?> = gson.fromJson(InputStreamReader(exchange.requestBody), object : TypeToken<Map<String, Any?>>() {}.type)
            @Suppress("UNCHECKED_CAST")
            val result = graphQL.execute(ExecutionInput.newExecutionInput(request["query"] as String)
                .variables(request["variables"] as? Map<String, Any?> ?: emptyMap()).build())
            val body = gson.toJson(result.toSpecification()).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** Answers a page at once, so that its pageInfo knows whether the list it holds goes on. */
    private fun page(env: DataFetchingEnvironment): Map<String, Any?> {
        val page = env.getArgument<Int>("page") ?: 1
        val perPage = env.getArgument<Int>("perPage") ?: 50
        val mediaField = env.selectionSet.getFields("media").firstOrNull()
        val selected = mediaField?.let { filterMedia(it.arguments) }
            ?: env.selectionSet.getFields("airingSchedules").firstOrNull()?.let { airingSchedules(it.arguments) }
            ?: emptyList()
        val key = if (mediaField != null) "media" else "airingSchedules"
        return mapOf(
            "pageInfo" to mapOf("hasNextPage" to (selected.size > page * perPage)),
            key to selected.drop((page - 1) * perPage).take(perPage)
        )
    }

    private fun filterMedia(arguments: Map<String, Any?>): List<Map<String, Any?>> {
        val search = (arguments["search"] as String?)?.lowercase()
        // Only id, genre, status and search narrow the list in this stub, and any other Media
        // argument is ignored, whereas AniList applies its other filters too.
        var found = media.filter { anime ->
            (arguments["id"] == null || (anime["id"] as Number).toInt() == arguments["id"]) &&
                (arguments["genre"] == null || (anime["genres"] as List<*>).contains(arguments["genre"])) &&
                (arguments["status"] == null || anime["status"] == arguments["status"]) &&
                (search == null || title(anime).lowercase().contains(search))
        }
        // Only POPULARITY_DESC is honoured here, and every other sort value orders by title,
        // unlike AniList, which sorts by the named field (SCORE_DESC by score, for example).
        for (sort in (arguments["sort"] as List<*>?).orEmpty().reversed()) {
            found = when (sort) {
                "POPULARITY_DESC" -> found.sortedByDescending { (it["popularity"] as Number).toInt() }
                else -> found.sortedBy { title(it) }
            }
        }
        return found
    }

    private fun airingSchedules(arguments: Map<String, Any?>): List<Map<String, Any?>> {
        val now = System.currentTimeMillis()
        var schedules = data.getValue("airingSchedules").map { schedule ->
            val airingAt = started + (schedule["airingIn"] as Number).toLong() * 1000
            mapOf(
                "episode" to schedule["episode"],
                "timeUntilAiring" to ((airingAt - now) / 1000).toInt(),
                "media" to media.first { it["id"] == schedule["mediaId"] }
            )
        }
        if (arguments["notYetAired"] == true) schedules = schedules.filter { (it["timeUntilAiring"] as Int) > 0 }
        // Any sort argument gives soonest-first order in this stub, whereas AniList follows the
        // value given, so TIME_DESC there puts the latest airing first.
        if (arguments["sort"] != null) schedules = schedules.sortedBy { it["timeUntilAiring"] as Int }
        return schedules
    }

    private fun title(anime: Map<String, Any?>) = (anime["title"] as Map<*, *>)["userPreferred"] as String

    private fun <T> read(name: String, parse: (InputStreamReader) -> T): T =
        InputStreamReader(AniListServer::class.java.getResourceAsStream(name)!!, Charsets.UTF_8).use(parse)
}
