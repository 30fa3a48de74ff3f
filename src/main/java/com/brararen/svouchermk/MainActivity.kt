/*
 * Hosts the Flutter UI and serves as a file-based bridge to the built-in receipt printer service.
 * On creation it asks to bind the service, then starts a poller on the main looper that runs every
 * 250 ms, retries binding at most every 1.5 s and looks for a request JSON under filesDir. Each
 * request names an operation (detect, test or voucher), which is run against the connected
 * service. The result is written as a response JSON in the request's folder, and the request file
 * is deleted. Connection state is shared between the service callback and the poller through
 * volatile fields.
 */
package com.brararen.svouchermk

import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService

import io.flutter.embedding.android.FlutterActivity

import java.io.File

import org.json.JSONObject

class MainActivity : FlutterActivity() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only when the service connects, and cleared on disconnect or when a bind call throws;
     * while it is null every print call throws and detect reports not connected.
     */
    @Volatile private var printer: SunmiPrinterService? = null
    @Volatile private var bindAccepted = false
    /**
     * Time in ms of the last bind call, used to space out retries.
     */
    private var lastBindAttempt = 0L
    @Volatile private var bindError = ""

    private val printerCallback = object : InnerPrinterCallback() {
        override fun onConnected(service: SunmiPrinterService) {
            printer = service
            bindAccepted = true
            bindError = ""
            try {
                // A failing init is swallowed, so the connection is still recorded.
                service.printerInit(null)
            } catch (_: Exception) {
            }
        }

        override fun onDisconnected() {
            printer = null
            bindAccepted = false
            // Kept so a later detect request can report why the printer is missing.
            bindError = "Servico da impressora foi desconectado."
        }
    }

    private val poller = object : Runnable {
        override fun run() {
            bindPrinter()
            processPrinterRequest()
            // Reschedules itself, so the loop keeps running until onDestroy removes it.
            handler.postDelayed(this, 250)
        }
    }

    private fun bindPrinter(force: Boolean = false) {
        if (printer != null) return
        val now = System.currentTimeMillis()
        // Without force, calls within 1500 ms of the last attempt do nothing: attempts at t=0 and
        // t=1000 bind once, and the next bind happens at t=1500 or later.
        if (!force && now - lastBindAttempt < 1500) return
        lastBindAttempt = now
        try {
            // True only means the request was accepted; the printer stays null until onConnected
            // arrives.
            bindAccepted = InnerPrinterManager.getInstance().bindService(this, printerCallback)
            bindError = if (bindAccepted) {
                "Conexao solicitada; aguardando o servico da impressora."
            } else {
                "O Android recusou a conexao com o servico Woyou/Sunmi."
            }
        } catch (exc: Exception) {
            printer = null
            bindAccepted = false
            // Falls back to the exception's class name when it has no message.
            bindError = exc.message ?: exc.javaClass.simpleName
        }
    }

    private fun printReceipt(title: String, subtitle: String, body: String) {
        // Throwing here makes processPrinterRequest reply with a failure response instead of
        // printing.
        val service = printer ?: throw IllegalStateException(
            "servico Woyou/Sunmi nao conectado; aguarde alguns segundos"
        )
        service.printerInit(null)
        // A style failure is ignored so the receipt still prints.
        try {
            service.setPrinterStyle(1002, 1)
        } catch (_: Exception) {
        }
        service.sendRAWData(byteArrayOf(), null)
        service.setAlignment(1, null)
        service.setFontSize(30f, null)
        service.printText(title, null)
        service.setFontSize(24f, null)
        service.printText(subtitle, null)
        service.setAlignment(0, null)
        service.setFontSize(22f, null)
        service.printText(body, null)
        service.printText("", null)
        service.setAlignment(1, null)
        service.printText("Desenvolvido por BraraRen\n", null)
        service.lineWrap(4, null)
        service.sendRAWData(byteArrayOf(), null)
    }

    private fun printVoucher(password: String, plan: String, price: String) {
        val service = printer ?: throw IllegalStateException(
            "servico Woyou/Sunmi nao conectado; aguarde alguns segundos"
        )
        val cleanPlan = plan.trim().uppercase()
        // Longer plan names get a smaller font so they fit on the line
        val planSize = when {
            // For example, a 14-character plan prints at 34, a 20-character one at 28, and
            // anything over 22 at 23.
            cleanPlan.length <= 14 -> 34f
            cleanPlan.length <= 22 -> 28f
            else -> 23f
        }
        val cleanPrice = price.trim().let { value ->
            if (value.isBlank()) value else "" + value
        }

        service.printerInit(null)
        // Nothing in this method changes the alignment afterwards, so the whole voucher uses
        // alignment 1.
        service.setAlignment(1, null)
        service.sendRAWData(byteArrayOf(), null)

        service.setFontSize(28f, null)
        service.printText("SVOUCHER MK\n", null)
        service.setFontSize(21f, null)
        service.printText("", null)
        service.sendRAWData(byteArrayOf(), null)

        service.setFontSize(20f, null)
        service.printText("", null)
        service.sendRAWData(byteArrayOf(), null)

        service.setFontSize(20f, null)
        service.printText("SENHA\n", null)
        service.setFontSize(38f, null)
        // The password gets the largest font on the voucher and a blank line after it.
        service.printText("${password.trim()}\n\n", null)

        service.setFontSize(20f, null)
        service.printText("PLANO\n", null)
        service.setFontSize(planSize, null)
        service.printText("$cleanPlan\n\n", null)

        service.setFontSize(20f, null)
        service.printText("VALOR\n", null)
        service.setFontSize(32f, null)
        service.printText("$cleanPrice\n", null)
        service.sendRAWData(byteArrayOf(), null)

        service.setFontSize(20f, null)
        service.printText("", null)
        service.setFontSize(18f, null)
        service.printText("Desenvolvido por BraraRen\n", null)
        service.lineWrap(4, null)
    }

    // Picks up a request file under filesDir, runs it and writes the response file beside it
    private fun processPrinterRequest() {
        // Searches the whole filesDir tree and takes the first matching file, so the request may
        // sit in any subfolder. With none found, the method returns until the next tick.
        val request = filesDir.walkTopDown()
            .firstOrNull { it.isFile && it.name == "mk_printer_request.json" }
            ?: return

        try {
            val json = JSONObject(request.readText(Charsets.UTF_8))
            val requestId = json.optString("")
            val operation = json.optString("operation")
            val response = JSONObject().put("", requestId)

            // Keep a fresh request waiting while the printer service is still connecting
            if (
                printer == null &&
                setOf("detect", "test", "voucher").contains(operation) &&
                System.currentTimeMillis() - request.lastModified() < 5000
            ) {
                // A printer request younger than 5 s is left in place and retried on the next
                // tick. After 5 s it runs anyway: detect then reports not connected, and test or
                // voucher fail through the printer check.
                bindPrinter()
                return
            }

            when (operation) {
                "detect" -> {
                    val service = printer
                    val connected = service != null
                    val state = try {
                        // Any state value is turned into text, and a throwing call becomes
                        // "indisponivel".
                        service?.updatePrinterState()?.toString() ?: "sem servico"
                    } catch (_: Exception) {
                        "indisponivel"
                    }
                    response
                        .put("", true)
                        .put("connected", connected)
                        .put(
                            "message",
                            if (connected) {
                                "Impressora integrada conectada (estado $state)."
                            } else {
                                "Servico Woyou/Sunmi nao conectado. " +
                                    "bind=$bindAccepted; $bindError"
                            }
                        )
                }
                "test" -> {
                    printReceipt(
                        title = "SVOUCHER MK\n\n",
                        subtitle = "IMPRESSAO DE TESTE\n",
                        body = "Impressora integrada configurada\ncom sucesso.\n"
                    )
                    response.put("", true).put("message", "")
                }
                "voucher" -> {
                    val password = json.optString("password")
                    val plan = json.optString("plan")
                    val price = json.optString("price")
                    printVoucher(password, plan, price)
                    response.put("", true).put("message", "")
                }
                else -> response.put("", false).put(
                    "message",
                    "Comando de impressao invalido."
                )
            }

            // The response goes next to the request, or into filesDir when the request has no
            // parent folder.
            writeResponse(request.parentFile ?: filesDir, response)
            // Deleting the request keeps the next tick from running it again.
            request.delete()
        } catch (exc: Exception) {
            // Reached on bad JSON or on any printer exception. The file is read again only to
            // recover the request id, which keeps its default if the file still can't be parsed.
            var fallbackRequestId = ""
            try {
                fallbackRequestId = JSONObject(request.readText()).optString("")
            } catch (_: Exception) {
            }
            writeResponse(
                request.parentFile ?: filesDir,
                JSONObject()
                    .put("", fallbackRequestId)
                    .put("", false)
                    .put(
                        "message",
                        "Falha na impressora integrada: ${exc.message ?: "servico indisponivel"}"
                    )
            )
            // The request is removed even after a failure, so a broken file is not retried on
            // every tick.
            request.delete()
        }
    }

    private fun writeResponse(directory: File, response: JSONObject) {
        val temporary = File(directory, "mk_printer_response.tmp")
        val final = File(directory, "mk_printer_response.json")
        // The response is written to a temporary name and then renamed, so when the rename
        // succeeds a reader never sees a half-written response file.
        temporary.writeText(response.toString(), Charsets.UTF_8)
        if (!temporary.renameTo(final)) {
            // If the rename fails, the response is written directly to the final name and the
            // temporary file is removed.
            final.writeText(response.toString(), Charsets.UTF_8)
            temporary.delete()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Force skips the retry throttle for the first bind.
        bindPrinter(force = true)
        handler.post(poller)
    }

    override fun onDestroy() {
        // The poller is stopped before unbinding, so no tick runs while the service is being
        // released.
        handler.removeCallbacks(poller)
        try {
            // Unbind errors are ignored so that super.onDestroy still runs.
            InnerPrinterManager.getInstance().unBindService(this, printerCallback)
        } catch (_: Exception) {
        }
        super.onDestroy()
    }
}
