// Stand-in for Flutter's MethodChannel: only the Result interface that the project implements.
package io.flutter.plugin.common

class MethodChannel {
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}
