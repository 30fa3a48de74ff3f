/*
 * Drives MainActivity under Robolectric through a file exchange. A JSON request is written to
 * mk_printer_request.json under the app's files folder, the paused main looper is advanced, and a
 * JSON answer is read back from mk_printer_response.json in the same folder. Printing is checked
 * through the stub printer service's log lines. Each test calls setup() on the shared controller
 * before writing a request, and one test first makes the bind action unbindable; send() bundles
 * write, poll and response into one round trip.
 */
package com.brararen.svouchermk

import android.os.Looper

import java.io.File
import java.time.Duration

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh controller.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    /**
     * With an empty folder the path is "/name", which File joins straight under filesDir; parent
     * folders are created so that requests can sit in subfolders.
     */
    private fun file(name: String, folder: String = "") =
        File(controller.get().filesDir, "$folder/$name").apply { parentFile!!.mkdirs() }

    /**
     * age moves the modification time back by that many milliseconds, so a request can look
     * already old, e.g. 6000 for six seconds.
     */
    private fun write(json: String, age: Long = 0, folder: String = "") =
        file("mk_printer_request.json", folder).apply {
            writeText(json)
            setLastModified(System.currentTimeMillis() - age)
        }

    /**
     * Advances the paused main looper by 250 ms of simulated time, running whatever the activity
     * scheduled in that span.
     */
    private fun poll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))

    /**
     * Reading also deletes the answer, so a later request in the same test can't be checked
     * against a stale file; a missing file makes readText throw.
     */
    private fun response(folder: String = "") = file("mk_printer_response.json", folder).let {
        JSONObject(it.readText()).also { _ -> it.delete() }
    }

    private fun send(json: String): JSONObject {
        write(json)
        poll()
        return response()
    }

    /**
     * The stub printer service logs each text as "size: text"; joining all the messages lets one
     * contains check span several lines.
     */
    private fun printed() = ShadowLog.getLogsForTag("Printer").joinToString("") { it.msg }

    @Test
    fun voucherPrintsPasswordPlanAndPrice() {
        controller.setup()
        val request = write("""{"operation":"voucher","password":" abc123 ","plan":"basico 1h","price":"5,00"}""")
        poll()
        assertTrue(response().getBoolean(""))
        assertFalse(request.exists())
        // The password is sent with spaces around it and expected trimmed, at size 38, followed by
        // two newlines.
        assertTrue(printed(), printed().contains("38.0: abc123\n\n"))
        assertTrue(printed(), printed().contains("34.0: BASICO 1H\n\n"))
        assertTrue(printed(), printed().contains("5,00\n"))
    }

    @Test
    fun planFontShrinksWithItsLength() {
        controller.setup()
        // Log lines pile up across rounds, but each expected string carries its own size and
        // length: a 14-character plan at 34, 22 characters at 28, 23 at 23.
        for ((length, size) in listOf(14 to 34.0, 22 to 28.0, 23 to 23.0)) {
            send("""{"operation":"voucher","password":"p","plan":"${"a".repeat(length)}","price":"1"}""")
            assertTrue(printed(), printed().contains("$size: ${"A".repeat(length)}\n\n"))
        }
    }

    @Test
    fun testPrintsTheTestReceipt() {
        controller.setup()
        assertTrue(send("""{"operation":"test"}""").getBoolean(""))
        assertTrue(printed(), printed().contains("IMPRESSAO DE TESTE"))
    }

    @Test
    fun detectTellsTheConnectedPrinterState() {
        controller.setup()
        val response = send("""{"operation":"detect"}""")
        assertTrue(response.getBoolean("connected"))
        assertEquals("Impressora integrada conectada (estado 1).", response.getString("message"))
    }

    @Test
    fun unknownOperationIsRefused() {
        controller.setup()
        val response = send("""{"operation":"cut"}""")
        assertFalse(response.getBoolean(""))
        assertEquals("Comando de impressao invalido.", response.getString("message"))
    }

    @Test
    fun refusedPrinterAnswersOnlyRequestsOlderThanFiveSeconds() {
        // Makes bindService for the printer's bind action return false, so the activity never gets
        // a printer service.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("woyou.printer.BIND")
        controller.setup()
        val request = write("""{"operation":"detect"}""")
        poll()
        // While the service is missing, a request just written gets no answer and stays in place.
        assertFalse(file("mk_printer_response.json").exists())
        assertTrue(request.exists())
        // Backdating the request by six seconds makes the next poll answer it.
        request.setLastModified(System.currentTimeMillis() - 6000)
        poll()
        val detect = response()
        assertFalse(detect.getBoolean("connected"))
        assertTrue(detect.getString("message").endsWith("bind=false; O Android recusou a conexao com o servico Woyou/Sunmi."))
        write("""{"operation":"voucher"}""", age = 6000)
        poll()
        assertEquals(
            "Falha na impressora integrada: servico Woyou/Sunmi nao conectado; aguarde alguns segundos",
            response().getString("message")
        )
    }

    @Test
    fun requestThatIsNotJsonIsAnsweredAndDeleted() {
        controller.setup()
        val request = write("not json")
        poll()
        val response = response()
        assertFalse(response.getBoolean(""))
        assertTrue(response.getString("message").startsWith("Falha na impressora integrada: "))
        assertFalse(request.exists())
    }

    @Test
    fun responseIsWrittenBesideARequestInASubfolder() {
        controller.setup()
        write("""{"operation":"detect"}""", folder = "dart/queue")
        poll()
        // The answer is written beside the request in dart/queue, not in the top folder.
        assertTrue(response("dart/queue").getBoolean("connected"))
    }

    @Test
    fun lostServiceIsBoundAgain() {
        controller.setup()
        // Fires the disconnect callback of the most recently bound connection, as if the printer
        // service had been lost.
        shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.last().onServiceDisconnected(null)
        write("""{"operation":"voucher","password":"again","plan":"p","price":"1"}""")
        // The answer may need more than one poll, so each round waits 100 ms of real time and
        // idles the looper; rounds stop waiting once the response file exists.
        repeat(50) {
            if (!file("mk_printer_response.json").exists()) {
                Thread.sleep(100)
                poll()
            }
        }
        assertTrue(response().getBoolean(""))
        assertTrue(printed(), printed().contains("again"))
    }

    @Test
    fun destroyedActivityLeavesRequestsUnanswered() {
        controller.setup().destroy()
        write("""{"operation":"detect"}""")
        // Four polls give the destroyed activity a full simulated second.
        repeat(4) { poll() }
        assertFalse(file("mk_printer_response.json").exists())
    }
}
