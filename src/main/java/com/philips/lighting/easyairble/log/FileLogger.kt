package com.philips.lighting.easyairble.log

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.util.Log

import androidx.core.app.ActivityCompat

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.io.use

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FileLogger constructor(private val logMode: LogMode?,
                        directoryName: String? = "",
                        appContext : Context) {
    /**
     * A null logMode falls to else and leaves both flags unchanged.
     */
    fun enableFileLogger() {
        when (logMode) {
            LogMode.CONSOLE -> {
                enableLogging(true, false)
            }
            LogMode.FILE -> {
                enableLogging(false, true)
            }
            LogMode.CONSOLE_AND_FILE -> {
                enableLogging(true, true)
            }
            LogMode.NONE -> {
                enableLogging(false, false)
            }
            else -> {}
        }
    }

    /**
     * The flags are set before the storage check, so this can throw after console logging has
     * already been switched on.
     */
    private fun enableLogging(enableLogging: Boolean, enableSDCardLogging: Boolean) {
        isLoggingEnabled = enableLogging
        isSDCardLoggingEnabled = enableSDCardLogging
        enableSDCardLogging()
    }

    /**
     * CONSOLE and FILE clear only their own flag; the other flag keeps its value.
     */
    fun disableFileLogger() {
        when (logMode) {
            LogMode.CONSOLE -> {
                isLoggingEnabled = false
            }
            LogMode.FILE -> {
                isSDCardLoggingEnabled = false
            }
            LogMode.CONSOLE_AND_FILE -> {
                isLoggingEnabled = false
                isSDCardLoggingEnabled = false
            }
            LogMode.NONE -> {
                isLoggingEnabled = false
                isSDCardLoggingEnabled = false
            }
            else -> {}
        }
    }

    /**
     * The logging flags live here, so they are shared by all instances and all static log calls.
     */
    companion object {
        private const val TAG = "FileLogger"

        /**
         * Application context
         */
        internal var context : Context? = null

        /**
         * True if logging to console is enabled
         */
        private var isLoggingEnabled = false

        /**
         * True if logging to SD card is enabled
         */
        private var isSDCardLoggingEnabled = false

        /**
         * Filename extension
         */
        private const val LOG_FILE_EXT = ".txt"

        /**
         * Directory name to create the log files
         */
        internal var directory : String? = ""

        private fun enableSDCardLogging() {
            val state = Environment.getExternalStorageState()
            if (isSDCardLoggingEnabled) {
                // The file flag is cleared before throwing, so later log calls skip file writes
                // instead of failing.
                if (null == state || !state.equals(Environment.MEDIA_MOUNTED, ignoreCase = true) || !hasWritePermission()) {
                    isSDCardLoggingEnabled = false
                    throw BLELoggerException("SD card media is not mounted to save the log file. Please insert SD card.")
                }
            }
        }

        private fun hasWritePermission(): Boolean {
            // Before API 23 the permission is granted at install time. From API 23 the check needs
            // a context set by a constructed FileLogger, or the !! throws.
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) true else PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        /**
         * Write a debug log message to console and file
         * if the respective logging is enabled
         *
         * @param tag     Source of a log message. It usually identifies the class or
         * activity where the log call occurs.
         * @param message Message you would like logged
         */
        @JvmStatic
        fun d(tag: String, message: String?) {
            if (isLoggingEnabled) {
                // A null message is printed as the text "null".
                Log.d(tag, message ?: NULL)
            }
            if (isSDCardLoggingEnabled) {
                logToFile(tag, message, LOG_DEBUG)
            }
        }

        /**
         * Write an error log message to console and file
         * if the respective logging is enabled
         *
         * @param tag     Source of a log message. It usually identifies the class or
         * activity where the log call occurs.
         * @param message Message you would like logged
         * @param tr      A throwable exception for logging stack traces.
         */
        @JvmStatic
        fun e(tag: String, message: String?, tr: Throwable) {
            if (isLoggingEnabled) {
                // This overload passes the message and throwable to Log.e. Only the message
                // reaches the file, not the stack trace.
                Log.e(tag, message, tr)
            }
            if (isSDCardLoggingEnabled) {
                logToFile(tag, message, LOG_ERROR)
            }
        }

        /**
         * Write an error log message to console and file
         * if the respective logging is enabled
         *
         * @param tag     Source of a log message. It usually identifies the class or
         * activity where the log call occurs.
         * @param message Message you would like logged
         */
        @JvmStatic
        fun e(tag: String, message: String?) {
            if (isLoggingEnabled) {
                Log.e(tag, message ?: NULL)
            }
            if (isSDCardLoggingEnabled) {
                logToFile(tag, message, LOG_ERROR)
            }
        }

        /**
         * Write an info log message to console and file
         * if the respective logging is enabled
         *
         * @param tag     Source of a log message. It usually identifies the class or
         * activity where the log call occurs.
         * @param message Message you would like logged
         */
        @JvmStatic
        fun i(tag: String, message: String?) {
            if (isLoggingEnabled) {
                Log.i(tag, message ?: NULL)
            }
            if (isSDCardLoggingEnabled) {
                logToFile(tag, message, LOG_INFO)
            }
        }

        /**
         * Write a verbose log message to console and file
         * if the respective logging is enabled
         *
         * @param tag     Source of a log message. It usually identifies the class or
         * activity where the log call occurs.
         * @param message Message you would like logged
         */
        @JvmStatic
        fun v(tag: String, message: String?) {
            if (isLoggingEnabled) {
                Log.v(tag, message ?: NULL)
            }
            if (isSDCardLoggingEnabled) {
                logToFile(tag, message, LOG_VERBOSE)
            }
        }

        /**
         * Write a warning log message to console and file
         * if the respective logging is enabled
         *
         * @param tag     Source of a log message. It usually identifies the class or
         * activity where the log call occurs.
         * @param message Message you would like logged
         */
        @JvmStatic
        fun w(tag: String, message: String?) {
            if (isLoggingEnabled) {
                Log.w(tag, message ?: NULL)
            }
            if (isSDCardLoggingEnabled) {
                logToFile(tag, message, LOG_WARNING)
            }
        }

        /**
         * Coroutine for logging
         * This function handles the actual logging operation
         *
         * @param tag            Source of a log message.
         * @param message        Message you would like logged
         * @param logLevel       Level of logging
         */
        @Synchronized
        private fun logToFile(tag: String?, message: String?, logLevel: String) {
            // This throws on the caller's thread from d/e/i/v/w, before any write is scheduled.
            if (directory == null || directory!!.isEmpty()) {
                throw BLELoggerException("Directory name should not be null or empty. It is required " +
                        "to save your log file in the specified directory.")
            }
            // Each call gets its own scope and Job. With no dispatcher given, the write runs on
            // Dispatchers.Default after this method returns, so @Synchronized covers only the
            // check and the launch.
            val scope = CoroutineScope(Job())
            scope.launch {
                try {
                    // One Date feeds both the file name and the line timestamp, so a line always
                    // lands in the file of its own day.
                    val currentDate = Date()

                    val fileNameDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    var file : File? = null
                    // From API 30 the app-specific Documents folder on the first external volume
                    // is used. Earlier versions use the shared external storage root.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        file = context?.getExternalFilesDirs(
                            Environment.DIRECTORY_DOCUMENTS)?.get(0)
                    } else {
                        file = Environment.getExternalStorageDirectory()
                    }
                    val logDirectory = File(file, directory!!)
                    // This creates only the last path level and ignores the result, so an existing
                    // folder is fine.
                    logDirectory.mkdir()
                    val readyPath = "$file/$directory"
                    // For directory "ble" the name is "bleLog" + yyyy-MM-dd + ".txt", giving one
                    // file per day.
                    val fileName = "${directory}$LOG${fileNameDateFormat.format(currentDate)}$LOG_FILE_EXT"
                    val logFile = File(readyPath, fileName)
                    // Opened in append mode, so each call adds one line to that day's file.
                    FileOutputStream(logFile, true).use { fout ->
                        val osw = OutputStreamWriter(fout)
                        val bw = BufferedWriter(osw)
                        val logDateFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault())
                        // A null tag or message is written as the text "null".
                        bw.write(logDateFormat.format(currentDate) + ": " + logLevel + "/" + tag + ": " + message)
                        bw.newLine()
                        bw.close()
                        osw.close()
                    }
                } catch (e: Exception) {
                    // A failed write is not rethrown. It is reported to the console only, so it
                    // starts no further file write.
                    if (isLoggingEnabled) {
                        Log.i(TAG, "Exception :: $e")
                    }
                }
            }
        }

        private const val LOG_DEBUG = "D"
        private const val LOG_ERROR = "E"
        private const val LOG_INFO = "I"
        private const val LOG_VERBOSE = "V"
        private const val LOG_WARNING = "W"
        private const val NULL = "null"
        private const val LOG = "Log"
    }

    /**
     * This is unchecked, so callers of enableFileLogger and the log methods are not forced to
     * catch it.
     */
    private class BLELoggerException(message: String) : RuntimeException(message)

    /**
     * These are companion fields, so each new FileLogger replaces the directory and context used
     * by every logging call.
     */
    init {
        directory = directoryName
        context = appContext
    }
}
