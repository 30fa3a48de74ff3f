// Stand-in for the Flutter engine's FlutterActivity: the engine is not rebuilt, this is a plain Activity.
package io.flutter.embedding.android

import android.app.Activity

open class FlutterActivity : Activity()
