/*
 * Shows the static about screen on TV from fragment_about_tv.
 */
package kg.etnomedia.tv

import androidx.fragment.app.Fragment

import kg.etnomedia.R

class AboutTvFragment: Fragment(R.layout.fragment_about_tv) {

}
