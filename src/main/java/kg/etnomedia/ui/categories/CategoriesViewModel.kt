/*
 * A ViewModel with no state or behaviour of its own.
 */
package kg.etnomedia.ui.categories

import androidx.lifecycle.ViewModel

class CategoriesViewModel : ViewModel()
