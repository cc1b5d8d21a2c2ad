// Written by hand: the Apollo compiler that generates this class is not served here.
package query.type

enum class MediaSeason { WINTER, SPRING, SUMMER, FALL }
