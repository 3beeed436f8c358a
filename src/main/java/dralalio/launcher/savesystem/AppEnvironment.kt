/*
 * Wraps Firebase Remote Config. The constructor initializes Firebase. The typed getters return a
 * value only when it came from fetched remote config, and null otherwise. fetch() activates new
 * values and then notifies every registered listener. The list getters split a comma-separated
 * string and fall back to a caller's default when there is no remote value.
 */
package dralalio.launcher.savesystem

import android.content.Context
import app.launcher.logError
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue

class AppEnvironment(context: Context) {
    private val remoteConfig: FirebaseRemoteConfig
    private val listeners: MutableCollection<OnConfigUpdatedListener>

    init {
        FirebaseApp.initializeApp(context)

        remoteConfig = FirebaseRemoteConfig.getInstance()

        this.listeners = mutableListOf()
    }

    private fun getRemoteValue(key: String): FirebaseRemoteConfigValue? {
        val value = remoteConfig.getValue(key)
        // Only values whose source is the remote config (2) count
        if (value.source != 2) {
            return null
        }
        return value
    }

    fun getString(key: String): String? {
        return getRemoteValue(key)?.asString()
    }

    /**
     * Listeners are notified only when the task succeeds and its result is true, which means newly
     * fetched values were activated. A failed fetch notifies no one.
     */
    fun fetch() {
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(object : OnCompleteListener<Boolean> {
                    override fun onComplete(task: Task<Boolean>) {
                        if (!task.isSuccessful()) return
                        val isBoolean = task.result
                        if (isBoolean) {
                            for (listener in listeners) {
                                listener.onConfigUpdated()
                            }
                        }
                    }
                })
    }

    /**
     * Each item from getStringList is parsed with parseInt. One bad item logs the error and makes
     * the whole result null. For example, "1, 2" fails on " 2", because split does not trim.
     */
    fun getIntList(key: String, defValue: String? = null): List<Int>? {
        val list = getStringList(key, defValue)
        if (list != null) {
            if (list.isEmpty()) {
                return emptyList()
            }
            try {
                val dest = list.mapTo(mutableListOf<Int>()) { str -> Integer.parseInt(str) }
                return dest
            } catch (exception: NumberFormatException) {
                exception.logError()
            }
        }
        return null
    }

    fun getLong(key: String): Long? {
        return getRemoteValue(key)?.asLong()
    }

    fun addListener(listener: OnConfigUpdatedListener) {
        this.listeners.add(listener)
    }

    /**
     * toInt keeps only the low 32 bits of the long, so values outside the Int range wrap.
     */
    fun getNumber(key: String): Int? = getLong(key)?.toInt()

    operator fun get(key: String): Boolean? = getBoolean(key)

    fun getBoolean(key: String): Boolean? {
        return getRemoteValue(key)?.asBoolean()
    }

    /**
     * A remote string takes precedence over defValue. An empty string gives an empty list rather
     * than [""], and "a,b" gives [a, b].
     */
    fun getStringList(key: String, defValue: String? = null): List<String>? {
        val value = getString(key) ?: defValue
        if (value != null) {
            if (value.isEmpty()) {
                return emptyList()
            }
            val dest = value.split(",")
            return dest
        }
        return null
    }

}

/** A list value of the remote config; null when it is not set. */
fun AppEnvironment.getStringList(key: String): List<String>? = getStringList(key, null)
