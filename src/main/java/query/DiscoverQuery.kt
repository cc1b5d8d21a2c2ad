// Written by hand: the Apollo compiler that generates this class is not served here.
package query

/** The most popular anime, of one genre when it is given. */
class DiscoverQuery(values: Map<String, Any>) : AniListQuery<DiscoverQuery.Data>(DOCUMENT, "DiscoverQuery", values, ::Data) {
    class Data(page: Page?) : PageData(page)

    class Builder {
        private val values = LinkedHashMap<String, Any>()
        fun genre(genre: String) = apply { values["genre"] = genre }
        fun build() = DiscoverQuery(values)
    }

    companion object {
        const val DOCUMENT = """
query DiscoverQuery(${'$'}genre: String) {
  Page(page: 1, perPage: 10) {
    media(type: ANIME, genre: ${'$'}genre, sort: [POPULARITY_DESC]) { ...media }
  }
}"""
        fun builder() = Builder()
    }
}
