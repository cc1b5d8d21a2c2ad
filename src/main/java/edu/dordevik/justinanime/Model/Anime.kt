/*
 * Holds one anime's details, with a default for each field, and passes it between components as a
 * Parcelable. writeToParcel and the Parcel constructor must keep the same field order. CREATOR
 * rebuilds instances through that constructor, which also strips some tags from the description.
 */
package edu.dordevik.justinanime.Model

import android.os.Parcel
import android.os.Parcelable

class Anime(
    var id:Int = 0,
    var title:String? = "",
    var image:String? = "",
    var description:String?="",
    var status:String?="",
    var startDate:String?="",
    var endDate:String?="",
    var season:String?="",
    var episode:Int?=1,
    var duration:Int?=1,
    var trailer:String?="",
    var cover:String?="",
    var banner:String?="",
    var genreList:List<String>? = ArrayList<String>(),
    var avgScore:Float?=1F
):Parcelable{
    /**
     * Reads fields in the order writeToParcel writes them. Tag removal ignores case except for
     * "<i>", so "A<BR>B<I>c" becomes "AB<I>c".
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()?.replace("<br>", "", true)
            ?.replace("</br>", "", true)
            ?.replace("</i>", "", true)
            ?.replace("<i>", ""),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.createStringArrayList()?.filterNotNull(),
        parcel.readFloat()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeString(image)
        parcel.writeString(description)
        parcel.writeString(status)
        parcel.writeString(startDate)
        parcel.writeString(endDate)
        parcel.writeString(season)
        // After a round trip, a null episode or duration comes back as 0, not null and not the
        // constructor default of 1, because the reader always calls readInt.
        if(episode!=null)
            parcel.writeInt(episode!!)
        else parcel.writeInt(0)
        if(duration!=null)
            parcel.writeInt(duration!!)
        else parcel.writeInt(0)
        parcel.writeString(trailer)
        parcel.writeString(cover)
        parcel.writeString(banner)
        // Read back with createStringArrayList, after which filterNotNull drops any null entries.
        parcel.writeStringList(genreList)
        // A null score is written as 0, like episode and duration, as the reader always reads one.
        if(avgScore!=null)
            parcel.writeFloat(avgScore!!)
        else parcel.writeFloat(0F)
    }

    override fun describeContents(): Int {
        TODO("not implemented")
    }

    /**
     * Named CREATOR so the Parcelable framework finds it. Each parcel is turned back into an Anime
     * through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<Anime> {
        override fun createFromParcel(parcel: Parcel): Anime {
            return Anime(parcel)
        }

        override fun newArray(size: Int): Array<Anime?> {
            return arrayOfNulls(size)
        }
    }


}
