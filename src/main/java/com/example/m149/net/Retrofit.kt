/*
 * Passes an already obtained value to a callback on the IO dispatcher by emitting it through a
 * one-item flow. A ResultData whose code and status both differ from 200 is reported as failed and
 * its status logged, and any exception in the flow is logged under the Net139 tag.
 */
package com.example.m149.net

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

suspend fun <T> request(
    request: T,
    action: (T, Long, Boolean) -> Unit = { t: T, l: Long, b: Boolean -> },
    time: Long = 0L
) {
    withContext(Dispatchers.IO) {
        flow {
            emit(
                request
            )
        }.flowOn(Dispatchers.IO)
            .catch {
                Log.e("Net139", it.message.toString())
            }.collect {
                // A result counts as failed only when neither code nor status is 200
                if (it is ResultData<*>) {
                    // Example: code 500 with status 200 still counts as success; only code 500
                    // with status 404 reports false.
                    if (it.code != 200 && it.status != 200) {
                        action.invoke(it, time, false)
                        Log.e("Net139", "RequestError :${it.status}")
                    } else
                        action.invoke(it, time, true)
                } else {
                    // Values that are not ResultData are always reported as successful, with time
                    // passed through unchanged.
                    action.invoke(it, time, true)
                }
            }
    }
}
