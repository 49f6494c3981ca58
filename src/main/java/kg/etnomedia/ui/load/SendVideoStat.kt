/*
 * Sends a video's percent statistic on the IO dispatcher; its result is discarded.
 */
package kg.etnomedia.ui.load

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LoadViewModel.sendVideoStatRequest(percent: Int, videoId: Int) {
    withContext(Dispatchers.IO) { repository.sendVideoStat(percent, videoId) }
}
