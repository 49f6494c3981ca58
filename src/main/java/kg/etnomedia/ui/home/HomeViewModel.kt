/*
 * Takes a BaseRepository but adds no members to BaseViewModel.
 */
package kg.etnomedia.ui.home

import kg.etnomedia.di.BaseViewModel
import kg.etnomedia.repositories.BaseRepository

class HomeViewModel(private val repository: BaseRepository) : BaseViewModel() {

}
