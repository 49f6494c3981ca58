/*
 * Groups three mutable lists: Category entries, featured Video entries and editor-pick Video
 * entries.
 */
package kg.etnomedia.models

import java.util.ArrayList

data class HomePageData(
        val videos_by_category: ArrayList<Category>,
        val featured: ArrayList<Video>,
        val editor_picks: ArrayList<Video>
)
