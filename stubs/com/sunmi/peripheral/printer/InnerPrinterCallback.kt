// Stand-in for the Sunmi printer library's connection callback.
package com.sunmi.peripheral.printer

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

abstract class InnerPrinterCallback {
    internal val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Ignores the binder; the Sunmi library wraps it as the service.
            onConnected(SunmiPrinterService())
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            onDisconnected()
        }
    }

    abstract fun onConnected(service: SunmiPrinterService)

    abstract fun onDisconnected()
}
