/*
 * Fills a fixed four-row list whose rows are chosen by position alone, with no backing data set.
 * Each row inflates list_detail and the holder writes hardcoded text into its textView. Positions
 * 0 and 1 get blocks of Kotlin source text, while positions 2 and 3 match no branch and keep
 * whatever text their view already shows.
 */
package kg.etnomedia.ui.video

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kg.etnomedia.R

class DetailsAdapter(private val context: Context): RecyclerView.Adapter<DetailsAdapter.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    /**
     * Five string resource ids in a fixed order; they are Ints, so turning one into text needs
     * context.getString.
     */
    private val titles = arrayOf(R.string.e, R.string.films, R.string.serials, R.string.balapan, R.string.show)

    /**
     * Every row uses the same list_detail layout, since the adapter declares only one view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.list_detail, parent, false)

        return ViewHolder(view)
    }

    /**
     * Binding passes only the position; no item object exists to hand over.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    /**
     * The count is the constant 4, independent of the data, so 4 rows always show; with titles
     * holding 5 ids, indexing titles by any bound position stays in range.
     */
    override fun getItemCount() = 4

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The when has no else branch, so any position other than 0 or 1 leaves the TextView
         * exactly as it was, including text left by an earlier bind of a recycled holder.
         */
        fun bind(position: Int) {
            when(position){
                0 -> {
                    // Row 0 shows one four-line block: an inflater declaration followed by an
                    // onCreateViewHolder body.
                    itemView.findViewById<TextView>(R.id.textView).text = "private val inflater = LayoutInflater.from(context)\n" +
                            "    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {\n" +
                            "        return ViewHolder(inflater.inflate(R.layout.list_video, parent, false))\n" +
                            "    }"
                }
                1 -> {
                    // Row 1 repeats that block ten times; after the first, each closing brace runs
                    // straight into the next declaration with no newline between them, so the text
                    // spans 31 lines rather than 40.
                    itemView.findViewById<TextView>(R.id.textView).text = "private val inflater = LayoutInflater.from(context)\n" +
                            "    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {\n" +
                            "        return ViewHolder(inflater.inflate(R.layout.list_video, parent, false))\n" +
                            "    }private val inflater = LayoutInflater.from(context)\n" +
                            "    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {\n" +
                            "        return ViewHolder(inflater.inflate(R.layout.list_video, parent, false))\n" +
                            "    }private val inflater = LayoutInflater.from(context)\n" +
                            "    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {\n" +
                            "        return ViewHolder(inflater.inflate(R.layout.list_video, parent, false))\n" +
                            "    }private val inflater = LayoutInflater.from(context)\n" +
                            "    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {\n" +
                            "        return ViewHolder(inflater.inflate(R.layout.list_video, parent, false))\n" +
                            "    }private val inflater = LayoutInflater.from(context)\n" +
                            "    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {\n" +
                            "        return ViewHolder(inflater.inflate(R.layout.list_video, parent, false))\n" +
                            "    }private val inflater = LayoutInflater.from(context)\n" +
                            "    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {\n" +
                            "        return ViewHolder(inflater.inflate(R.layout.list_video, parent, false))\n" +
                            "    }private val inflater = LayoutInflater.from(context)\n" +
                            "    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {\n" +
                            "        return ViewHolder(inflater.inflate(R.layout.list_video, parent, false))\n" +
                            "    }private val inflater = LayoutInflater.from(context)\n" +
                            "    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {\n" +
                            "        return ViewHolder(inflater.inflate(R.layout.list_video, parent, false))\n" +
                            "    }private val inflater = LayoutInflater.from(context)\n" +
                            "    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {\n" +
                            "        return ViewHolder(inflater.inflate(R.layout.list_video, parent, false))\n" +
                            "    }private val inflater = LayoutInflater.from(context)\n" +
                            "    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {\n" +
                            "        return ViewHolder(inflater.inflate(R.layout.list_video, parent, false))\n" +
                            "    }"
                }
            }

        }
    }
}
