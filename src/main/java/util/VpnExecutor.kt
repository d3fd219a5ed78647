/*
 * Wraps a coroutine scope in which a failing child cancels no siblings; close cancels them all.
 */
package util

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class VpnExecutor(dispatcher: CoroutineDispatcher) {
    val scope = CoroutineScope(SupervisorJob() + dispatcher)

    fun close() = scope.cancel()
}
