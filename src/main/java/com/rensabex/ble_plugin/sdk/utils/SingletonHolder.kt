/*
 * Lazily creates one shared instance from the argument of the first getInstance call. A volatile
 * field with double-checked locking lets later calls return without locking; their arguments are
 * ignored, and the creator is dropped once used.
 */
package com.rensabex.ble_plugin.sdk.utils

public open class SingletonHolder<out T: Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!(arg)
                instance = created
                creator = null
                created
            }
        }
    }
}
