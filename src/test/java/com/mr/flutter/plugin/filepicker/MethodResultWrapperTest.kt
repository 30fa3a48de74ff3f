/*
 * Checks that MethodResultWrapper, wrapped around a MethodChannel.Result, hands calls made on a
 * worker thread over to the main thread in the order they were made. Each callback of the fake
 * result records its arguments and whether it ran on the test's main thread.
 */
package com.mr.flutter.plugin.filepicker

import android.os.Looper

import io.flutter.plugin.common.MethodChannel

import kotlin.concurrent.thread

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MethodResultWrapperTest {
    @Test
    fun callsFromAWorkerReachTheResultOnTheMainThread() {
        val main = Thread.currentThread()
        val calls = mutableListOf<String>()
        val wrapper = MethodResultWrapper(object : MethodChannel.Result {
            override fun success(result: Any?) {
                calls += "success $result ${Thread.currentThread() == main}"
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                calls += "error $errorCode $errorMessage $errorDetails ${Thread.currentThread() == main}"
            }

            override fun notImplemented() {
                calls += "notImplemented ${Thread.currentThread() == main}"
            }
        })
        thread {
            wrapper.success(1)
            wrapper.error("E", "message", 2)
            wrapper.notImplemented()
        }.join()
        // The worker has finished, yet nothing has been recorded, because the calls wait on the
        // paused main looper.
        assertEquals(listOf<String>(), calls)
        shadowOf(Looper.getMainLooper()).idle()
        // Idling the looper runs the three queued calls, each on the main thread, in submission
        // order.
        assertEquals(listOf("success 1 true", "error E message 2 true", "notImplemented true"), calls)
    }
}
