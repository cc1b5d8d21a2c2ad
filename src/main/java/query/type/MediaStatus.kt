// Written by hand: the Apollo compiler that generates this class is not served here.
package query.type

enum class MediaStatus { FINISHED, RELEASING, NOT_YET_RELEASED, CANCELLED, HIATUS }
