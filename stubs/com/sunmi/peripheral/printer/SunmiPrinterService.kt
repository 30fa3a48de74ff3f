// Stand-in for the Sunmi printer library's service and the handset's built-in printer:
// each printed text is written, with its font size, to the Android log under the tag "Printer".
package com.sunmi.peripheral.printer

import android.util.Log

class SunmiPrinterService {
    private var fontSize = 24f

    fun printerInit(callback: Any?) {}

    fun setPrinterStyle(key: Int, value: Int) {}

    fun sendRAWData(data: ByteArray, callback: Any?) {}

    fun setAlignment(alignment: Int, callback: Any?) {}

    fun setFontSize(size: Float, callback: Any?) {
        fontSize = size
    }

    fun printText(text: String, callback: Any?) {
        Log.i("Printer", "$fontSize: $text")
    }

    fun lineWrap(lines: Int, callback: Any?) {}

    fun updatePrinterState(): Int = 1
}
