/*
 * Runs MainActivity once for a request taken from the system property "request". If the property
 * is missing, the !! throws. The run then waits up to 100 rounds of real sleep plus looper time
 * for the answer, and prints it along with every "Printer" log line.
 */
package com.brararen.svouchermk

import android.os.Looper

import java.io.File
import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

// The app's start: Robolectric plays Android and launches MainActivity, this class plays the Dart side.
// mvn -q test -Dtest=Start -Drequest='{"operation":"detect"}'
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        File(activity.filesDir, "mk_printer_request.json").writeText(System.getProperty("request")!!)
        val response = File(activity.filesDir, "mk_printer_response.json")
        repeat(100) {
            if (!response.exists()) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            }
        }
        println(response.readText())
        // trimEnd drops the blank lines that follow each printed text.
        ShadowLog.getLogsForTag("Printer").forEach { println(it.msg.trimEnd()) }
    }
}
