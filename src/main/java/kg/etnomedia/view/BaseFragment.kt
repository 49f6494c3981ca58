package kg.etnomedia.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * Keeps its root view across view re-creation (back from the back stack), so a subclass sets it
 * up once, guarded by hasInitializedRootView.
 */
open class BaseFragment : Fragment() {

    private var rootView: View? = null
    var hasInitializedRootView = false

    fun getPersistentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
        @LayoutRes layoutId: Int
    ): View {
        val view = rootView ?: inflater.inflate(layoutId, container, false)
        // The kept view still hangs in the container of its previous creation.
        (view.parent as? ViewGroup)?.removeView(view)
        rootView = view
        return view
    }
}
