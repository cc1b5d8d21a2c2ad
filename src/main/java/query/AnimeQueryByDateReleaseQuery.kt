// Written by hand: the Apollo compiler that generates this class is not served here.
package query

/** One page of the episodes not aired yet, the soonest first. */
class AnimeQueryByDateReleaseQuery(values: Map<String, Any>) :
    AniListQuery<AnimeQueryByDateReleaseQuery.Data>(DOCUMENT, "AnimeQueryByDateRelease", values, ::Data) {
    class Data(page: Page?) : PageData(page)

    class Builder {
        private val values = LinkedHashMap<String, Any>()
        fun page(page: Int) = apply { values["page"] = page }
        fun build() = AnimeQueryByDateReleaseQuery(values)
    }

    companion object {
        const val DOCUMENT = """
query AnimeQueryByDateRelease(${'$'}page: Int) {
  Page(page: ${'$'}page, perPage: 10) {
    pageInfo { hasNextPage }
    airingSchedules(notYetAired: true, sort: [TIME]) { episode timeUntilAiring media { ...media } }
  }
}"""
        fun builder() = Builder()
    }
}
