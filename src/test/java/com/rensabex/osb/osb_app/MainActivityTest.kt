/*
 * Building MainActivity creates app_flutter/logs under the data directory. A later launch deletes
 * a log last modified 49 hours earlier and keeps one just written.
 */
package com.rensabex.osb.osb_app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun creatingTheActivityMakesTheLogFolderAndPrunesOldLogs() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val logs = File(activity.dataDir, "app_flutter/logs")
        assertTrue(logs.isDirectory)

        // 49 × 3600_000 ms puts the file 49 hours in the past.
        val old = File(logs, "old.txt").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 49 * 3600_000L) }
        val recent = File(logs, "recent.txt").apply { writeText("x") }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(old.exists())
        assertTrue(recent.exists())
    }
}
