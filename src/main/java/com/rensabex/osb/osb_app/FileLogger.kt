/*
 * Keeps a log directory under the app data dir. setup records the directory and creates it if it
 * is missing. If it already exists, setup prunes it instead: first files older than 48 hours, then
 * the oldest files beyond the count limit. directory stays null until setup has run.
 */
package com.rensabex.osb.osb_app

import android.content.Context
import java.io.File
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object FileLogger {

    private const val maxLogsCount: Int = 1000

    /**
     * The limit is in milliseconds, so it can be compared directly with System.currentTimeMillis
     * minus lastModified.
     */
    private const val maxLogLifetime: Long = 1000 * 60 * 60 * 48 // 48 h

    var directory: File? = null
        private set

    fun setup(context: Context) {
        val directory = File(context.dataDir, "app_flutter/logs")
        this.directory = directory

        if (directory.exists()) {
            cleanup(directory)
        } else {
            directory.mkdirs()
        }
    }

    private fun cleanup(directory: File) {
        removeOldLogs(directory)
        removeOverflowingLogs(directory)
    }

    private fun removeOldLogs(directory: File) {
        // listFiles returns null if the directory can't be listed, and then nothing is deleted.
        directory.listFiles()?.filter { file ->
            (System.currentTimeMillis() - file.lastModified()) > maxLogLifetime
        }?.forEach { it.delete() }
    }

    private fun removeOverflowingLogs(directory: File) {
        val files = directory.listFiles()
        // Example: with 1000 files, sorting newest first and dropping 999 deletes the single
        // oldest file, which leaves 999.
        if ((files?.size ?: 0) >= maxLogsCount) {
            files?.sortedByDescending {
                it.lastModified()
            }?.drop(maxLogsCount - 1)?.forEach { it.delete() }
        }
    }

    private fun startLogging() {
        val currentDateTime = LocalDateTime.now()
        val formatter = DateTimeFormatter.ofPattern("dd-EEE-MMM-yyyy-HH:mm:ss")
        val filePath = String.format(
            "%s/%s.txt",
            directory?.absolutePath,
            currentDateTime.format(formatter)
        )
        val command = arrayOf("logcat", "-v", "time", "-f", filePath)

        try {
            Runtime.getRuntime().exec(command)
        } catch (e: IOException) {
            // logging to file is best-effort
        }
    }
}
