// Written by hand: the Apollo compiler that generates these classes from AniList's schema is not
// served here. What the four queries share: the operation itself, its page and the media fields.
package query

import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Query
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.ScalarTypeAdapters
import com.apollographql.apollo.api.internal.InputFieldMarshaller
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer
import com.apollographql.apollo.api.internal.QueryDocumentMinifier
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser

import okio.Buffer
import okio.BufferedSource
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8

import query.type.MediaSeason
import query.type.MediaStatus

/** The media fields that every query asks for, spread into each document as ...media. */
internal const val MEDIA_FRAGMENT = """
fragment media on Media {
  id title { userPreferred } coverImage { extraLarge } description status
  startDate { day month year } endDate { day month year } season episodes duration
  trailer { id site } bannerImage genres averageScore isAdult
}"""

/**
 * Each helper describes a field whose response name and schema name are the same, with no
 * arguments and no conditions; the true marks it optional, so a missing value reads as null
 * instead of failing.
 */
private fun string(name: String) = ResponseField.forString(name, name, null, true, null)
private fun int(name: String) = ResponseField.forInt(name, name, null, true, null)
private fun boolean(name: String) = ResponseField.forBoolean(name, name, null, true, null)
private fun enum(name: String) = ResponseField.forEnum(name, name, null, true, null)
private fun list(name: String) = ResponseField.forList(name, name, null, true, null)

/**
 * Reads one nested object through the given constructor; returns null when the field is null or
 * absent.
 */
private fun <T : Any> ResponseReader.child(name: String, read: (ResponseReader) -> T): T? =
    readObject(ResponseField.forObject(name, name, null, true, null)) { read(it) }
/**
 * Reads a list of objects and drops null items; a null list stays null rather than becoming empty.
 */
private fun <T : Any> ResponseReader.children(name: String, read: (ResponseReader) -> T): List<T>? =
    readList(list(name)) { item -> item.readObject { read(it) } }?.filterNotNull()

/**
 * Shared base of the queries: each subclass gives its document, its operation name, the variables
 * its Builder set and a wrap function that turns the parsed Page into its own Data type.
 */
abstract class AniListQuery<D : Operation.Data>(
    document: String,
    operationName: String,
    private val values: Map<String, Any>,
    private val wrap: (Page?) -> D
) : Query<D, D, Operation.Variables> {
    // The fragment is appended because every document spreads ...media; without it the server
    // would reject the unknown fragment. The minified text is also what operationId hashes.
    private val document = QueryDocumentMinifier.minify(document + MEDIA_FRAGMENT)

    private val variables = object : Operation.Variables() {
        override fun valueMap() = values
        // Only variables the Builder set are written, so unset filters are absent from the
        // request. Ints go out as ints and everything else as its toString(), so
        // MediaStatus.RELEASING is sent as the string "RELEASING".
        override fun marshaller() = InputFieldMarshaller { writer ->
            for ((name, value) in values) {
                if (value is Int) writer.writeInt(name, value) else writer.writeString(name, value.toString())
            }
        }
    }

    override fun queryDocument() = document
    override fun variables() = variables
    // The response's top-level "Page" object becomes a Page and is handed to wrap; a null Page
    // still gives a Data, whose Page() returns null.
    override fun responseFieldMapper() = ResponseFieldMapper { reader -> wrap(reader.child("Page") { Page(it) }) }
    // Data needs no conversion because the query's Data type and its wrapped type are the same D.
    override fun wrapData(data: D?) = data
    private val name = object : OperationName { override fun name() = operationName }

    override fun name() = name
    // The SHA-256 hex of the minified document, so it changes whenever the document or the
    // fragment text changes.
    override fun operationId() = document.encodeUtf8().sha256().hex()

    // The parser calls back into responseFieldMapper to build Data; the overloads below only turn
    // a ByteString into a buffer or supply ScalarTypeAdapters.DEFAULT.
    override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<D> =
        SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)
    override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters) = parse(Buffer().write(byteString), scalarTypeAdapters)
    override fun parse(source: BufferedSource) = parse(source, ScalarTypeAdapters.DEFAULT)
    override fun parse(byteString: ByteString) = parse(byteString, ScalarTypeAdapters.DEFAULT)

    override fun composeRequestBody(autoPersistQueries: Boolean, withQueryDocument: Boolean, scalarTypeAdapters: ScalarTypeAdapters) =
        OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters)
    // With no flags the body sends the full document and does not ask for automatic persisted
    // queries.
    override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters) = composeRequestBody(false, true, scalarTypeAdapters)
    override fun composeRequestBody() = composeRequestBody(ScalarTypeAdapters.DEFAULT)
}

/** Each query's Data: the page it asked for. Nothing writes it back to a cache. */
abstract class PageData(private val page: Page?) : Operation.Data {
    /**
     * Returns the page given to the constructor, which is null when the response had no Page.
     */
    fun Page() = page
    /**
     * Writing Data back (for a normalized cache) throws, so these queries work only without such a
     * cache.
     */
    override fun marshaller() = ResponseFieldMarshaller { throw UnsupportedOperationException("no normalized cache") }
}

/**
 * Each field is read on its own and is null when the query did not ask for it: AnimeByIDQuery and
 * DiscoverQuery have no pageInfo, and only AnimeQueryByDateReleaseQuery has airingSchedules.
 */
class Page(reader: ResponseReader) {
    private val pageInfo = reader.child("pageInfo") { PageInfo(it) }
    private val media = reader.children("media") { Media(it) }
    private val airingSchedules = reader.children("airingSchedules") { AiringSchedule(it) }
    fun pageInfo() = pageInfo
    fun media() = media
    fun airingSchedules() = airingSchedules
}

class PageInfo(reader: ResponseReader) {
    private val hasNextPage = reader.readBoolean(boolean("hasNextPage"))
    fun hasNextPage() = hasNextPage
}

class AiringSchedule(reader: ResponseReader) {
    /**
     * Both ints are required: a null episode or timeUntilAiring throws while the response is
     * parsed.
     */
    private val episode = reader.readInt(int("episode"))!!
    private val timeUntilAiring = reader.readInt(int("timeUntilAiring"))!!
    private val media = reader.child("media") { Media(it) }
    fun episode() = episode
    fun timeUntilAiring() = timeUntilAiring
    fun media() = media
}

class Media(reader: ResponseReader) {
    /**
     * The id is required; every other Media field may be null.
     */
    private val id = reader.readInt(int("id"))!!
    private val title = reader.child("title") { Title(it) }
    private val coverImage = reader.child("coverImage") { CoverImage(it) }
    private val description = reader.readString(string("description"))
    /**
     * valueOf throws IllegalArgumentException for a status name that MediaStatus lacks, which
     * fails the whole parse; season below behaves the same way.
     */
    private val status = reader.readString(enum("status"))?.let { MediaStatus.valueOf(it) }
    private val startDate = reader.child("startDate") { FuzzyDate(it) }
    private val endDate = reader.child("endDate") { FuzzyDate(it) }
    private val season = reader.readString(enum("season"))?.let { MediaSeason.valueOf(it) }
    private val episodes = reader.readInt(int("episodes"))
    private val duration = reader.readInt(int("duration"))
    private val trailer = reader.child("trailer") { Trailer(it) }
    private val bannerImage = reader.readString(string("bannerImage"))
    /**
     * Null entries are dropped from the genre names, while a null list stays null.
     */
    private val genres: List<String>? = reader.readList(list("genres")) { it.readString() }?.filterNotNull()
    private val averageScore = reader.readInt(int("averageScore"))
    /**
     * Unlike the other fields, isAdult is a public property with no getter function.
     */
    val isAdult: Boolean? = reader.readBoolean(boolean("isAdult"))

    fun id() = id
    fun title() = title
    fun coverImage() = coverImage
    fun description() = description
    fun status() = status
    fun startDate() = startDate
    fun endDate() = endDate
    fun season() = season
    fun episodes() = episodes
    fun duration() = duration
    fun trailer() = trailer
    fun bannerImage() = bannerImage
    fun genres() = genres
    fun averageScore() = averageScore
}

class Title(reader: ResponseReader) {
    private val userPreferred = reader.readString(string("userPreferred"))
    fun userPreferred() = userPreferred
}

class CoverImage(reader: ResponseReader) {
    private val extraLarge = reader.readString(string("extraLarge"))
    fun extraLarge() = extraLarge
}

/**
 * Each part is read separately and may be null, so a date known only to the year has null day and
 * month.
 */
class FuzzyDate(reader: ResponseReader) {
    private val day = reader.readInt(int("day"))
    private val month = reader.readInt(int("month"))
    private val year = reader.readInt(int("year"))
    fun day() = day
    fun month() = month
    fun year() = year
}

class Trailer(reader: ResponseReader) {
    private val id = reader.readString(string("id"))
    fun id() = id
}
