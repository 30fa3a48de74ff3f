// Stand-in for the Sunmi printer library's manager: binds to the printer service through Android.
package com.sunmi.peripheral.printer

import android.content.Context
import android.content.Intent

class InnerPrinterManager private constructor() {
    fun bindService(context: Context, callback: InnerPrinterCallback): Boolean =
        context.bindService(Intent("woyou.printer.BIND").setPackage("woyou.printer"), callback.connection, Context.BIND_AUTO_CREATE)

    fun unBindService(context: Context, callback: InnerPrinterCallback) {
        context.unbindService(callback.connection)
    }

    companion object {
        private val instance = InnerPrinterManager()

        fun getInstance() = instance
    }
}
