/*
 * Flutter host activity that sets up the file log directory, pruning it if it already exists, each
 * time the activity is created.
 */
package com.rensabex.osb.osb_app

import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FileLogger.setup(this)
    }
}
