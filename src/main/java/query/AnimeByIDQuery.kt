// Written by hand: the Apollo compiler that generates this class is not served here.
package query

/** The anime with one id. */
class AnimeByIDQuery(values: Map<String, Any>) : AniListQuery<AnimeByIDQuery.Data>(DOCUMENT, "AnimeByIDQuery", values, ::Data) {
    class Data(page: Page?) : PageData(page)

    class Builder {
        private val values = LinkedHashMap<String, Any>()
        fun id(id: Int) = apply { values["id"] = id }
        fun build() = AnimeByIDQuery(values)
    }

    companion object {
        const val DOCUMENT = """
query AnimeByIDQuery(${'$'}id: Int) {
  Page(page: 1, perPage: 1) {
    media(id: ${'$'}id, type: ANIME) { ...media }
  }
}"""
        fun builder() = Builder()
    }
}
