// Written by hand: the Apollo compiler that generates this class is not served here.
package query

import query.type.MediaStatus

/** One page of anime, filtered by genre, status and title when they are given. */
class AnimeQuery(values: Map<String, Any>) : AniListQuery<AnimeQuery.Data>(DOCUMENT, "AnimeQuery", values, ::Data) {
    class Data(page: Page?) : PageData(page)

    class Builder {
        private val values = LinkedHashMap<String, Any>()
        fun page(page: Int) = apply { values["page"] = page }
        fun genre(genre: String) = apply { values["genre"] = genre }
        fun status(status: MediaStatus) = apply { values["status"] = status }
        fun title(title: String) = apply { values["title"] = title }
        fun build() = AnimeQuery(values)
    }

    companion object {
        const val DOCUMENT = """
query AnimeQuery(${'$'}page: Int, ${'$'}genre: String, ${'$'}status: MediaStatus, ${'$'}title: String) {
  Page(page: ${'$'}page, perPage: 9) {
    pageInfo { hasNextPage }
    media(type: ANIME, genre: ${'$'}genre, status: ${'$'}status, search: ${'$'}title, sort: [POPULARITY_DESC]) { ...media }
  }
}"""
        fun builder() = Builder()
    }
}
