package im.weshine.gamebox.net.http

import im.weshine.gamebox.net.ex.ExceptionHandle
import im.weshine.kkbase.util.LogUtils
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * launch whose uncaught exceptions go through ExceptionHandle to onError instead of crashing the
 * scope's thread.
 */
fun CoroutineScope.safeLaunch(
    block: suspend CoroutineScope.() -> Unit,
    onError: (ExceptionHandle.ResponseThrowable) -> Unit = { LogUtils.e("safeLaunch: ${it.message}") }
): Job = launch(CoroutineExceptionHandler { _, e -> onError(ExceptionHandle.handleException(e)) }, block = block)
