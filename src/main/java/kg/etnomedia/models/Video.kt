/*
 * Holds one video's metadata and lets it pass between Android components as a Parcelable or a
 * Serializable. writeToParcel writes the fields in a fixed order, and CREATOR reads them back in
 * that same order, so the two must always change together. Nested thumbs, categories and cast
 * entries go through Java serialization. Lists carry their length first, and the optional cast
 * carries a presence flag.
 */
package kg.etnomedia.models

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

data class Video(
    val videoid: Int,
    val title: String,
    val tags: String,
    val short_description: String,
    val description: String,
    val trailer: String?,
    val duration: String,
    val thumbs: Thumbs,
    val portrait_thumbs: PortraitThumbs,
    val logo: String?,
    val rating: Float,
    val rated_by: String,
    val series_id: Int,
    val film_crew: String,
    val categories: List<Category>,
    val is_premium: String,
    val is_paid: Boolean,
    val credits_required: Int,
    val files: List<String>,
    val cast: List<Cast>?
): Serializable, Parcelable{
    /**
     * Returns 0, which means the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order of these writes is the parcel format, and any write that is added or moved without
     * the same change in createFromParcel shifts every later read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(videoid)
        dest.writeString(title)
        dest.writeString(tags)
        dest.writeString(short_description)
        dest.writeString(description)
        dest.writeString(trailer)
        dest.writeString(duration)
        // Written as Serializable, so Thumbs and PortraitThumbs must implement Serializable for
        // this call and for the cast when reading.
        dest.writeSerializable(thumbs)
        dest.writeSerializable(portrait_thumbs)
        dest.writeString(logo)
        dest.writeFloat(rating)
        dest.writeString(rated_by)
        dest.writeInt(series_id)
        dest.writeString(film_crew)
        // The count comes before the items so the reader knows how many to read; two categories
        // give the int 2, then two serialized objects.
        dest.writeInt(categories.size)
        for (i in categories){
            dest.writeSerializable(i)
        }
        dest.writeString(is_premium)
        // Stored as 1 or 0, and the reader treats any non-zero value as true.
        dest.writeInt(if (is_paid) 1 else 0)
        dest.writeInt(credits_required)
        dest.writeStringList(files)
        // cast is optional: a presence flag precedes the size and items
        if (cast != null){
            dest.writeInt(1)
            dest.writeInt(cast.size)
            for (i in cast){
                dest.writeSerializable(i)
            }
        } else {
            dest.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<Video> {
        override fun createFromParcel(parcel: Parcel): Video {
            val videoid = parcel.readInt()
            val title = parcel.readString()
            val tags = parcel.readString()
            val shortDesc = parcel.readString()
            val longDesc = parcel.readString()
            val trailer = parcel.readString()
            val duration = parcel.readString()
            val thumbs = parcel.readSerializable() as Thumbs
            val portraitThumbs = parcel.readSerializable() as PortraitThumbs
            val logo = parcel.readString()
            val rating = parcel.readFloat()
            val ratedBy = parcel.readString()
            val seriesId = parcel.readInt()
            val filmCrew = parcel.readString()
            val categories = mutableListOf<Category>()
            val catSize = parcel.readInt()
            for (i in 0 until catSize){
                categories.add(parcel.readSerializable() as Category)
            }
            val isPremium = parcel.readString()
            val isPaid = parcel.readInt() != 0
            val creditsRequired = parcel.readInt()
            val files = parcel.createStringArrayList()
            var cast: ArrayList<Cast>? = null
            val hasCast = parcel.readInt() != 0
            if (hasCast){
                cast = arrayListOf<Cast>()
                val castSize = parcel.readInt()
                for (i in 0 until castSize){
                    cast.add(parcel.readSerializable() as Cast)
                }
            }
            // Fields declared non-null are unwrapped with !!, so a null string in any of those
            // positions throws NullPointerException.
            return Video(
                videoid, title!!, tags!!, shortDesc!!, longDesc!!, trailer, duration!!, thumbs, portraitThumbs,
                logo, rating, ratedBy!!, seriesId, filmCrew!!, categories, isPremium!!, isPaid, creditsRequired, files!!, cast
            )
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<Video?> {
            return arrayOfNulls(size)
        }
    }

}
