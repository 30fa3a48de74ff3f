/*
 * Wraps a MethodChannel.Result and forwards each success, error or notImplemented call by posting
 * it to the main looper, so a result produced on another thread is delivered on the main thread.
 */
package com.mr.flutter.plugin.filepicker

import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.MethodChannel

class MethodResultWrapper(private val methodResult: MethodChannel.Result) : MethodChannel.Result {

    private val handler: Handler = Handler(Looper.getMainLooper())

    override fun success(result: Any?) {
        handler.post { methodResult.success(result) }
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        handler.post { methodResult.error(errorCode, errorMessage, errorDetails) }
    }

    override fun notImplemented() {
        handler.post { methodResult.notImplemented() }
    }
}
