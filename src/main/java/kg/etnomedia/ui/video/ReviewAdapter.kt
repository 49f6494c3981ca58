package kg.etnomedia.ui.video

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kg.etnomedia.R
import kg.etnomedia.models.Review

class ReviewAdapter(
    context: Context,
    private val list: List<Review>
) : RecyclerView.Adapter<ReviewAdapter.ViewHolder>() {
    private val inflater = LayoutInflater.from(context)

    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.list_review, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position])
    }

    // Masks the middle part of the username (for e-mails, the part before '@') with asterisks;
    // a name with no middle stays as it is
    fun hiddenUsername(username: String): String {
        if(username.contains("@")) {
            val middle = username.substringBefore("@").drop(2).dropLast(1)
            return username.replace(middle, "*".repeat(middle.length))
        }
        else {
            // Keeps the first three and last two characters. For example, "alexander" becomes
            // "ale****er".
            val middle = username.drop(3).dropLast(2)
            return username.replace(middle, "*".repeat(middle.length))
        }
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(review: Review) {
            itemView.findViewById<TextView>(R.id.textTime).text = review.created_at
            itemView.findViewById<TextView>(R.id.textUsername).text = hiddenUsername(review.user.username)
            itemView.findViewById<TextView>(R.id.textReview).text = review.text
        }
    }
}
