/*
 * Stand-in for ModernAndroidPreferences' preference kinds (see stubs/app/launcher/ModernPreferences.kt):
 * a two-state switch kept in the SharedPreferences under its key, a category header and a row whose
 * text expands on a tap. Their callers name them by their obfuscated names (the aliases below).
 */
package de.Maxr1998.modernpreferences.preferences

import android.content.SharedPreferences
import android.view.View
import app.launcher.ItemClickView
import app.launcher.PreferenceItem
import app.launcher.PreferenceItemAdapter

/** A switch; a change that its listener refuses is not stored. */
open class xsOLTBRsQzwPf8qkUg(key: String) : PreferenceItem(key) {
    fun interface JLOFkjOEyVOGegK75YZ7mfznjFNFY {
        fun mrmNB15F79oeiqV8FtoMMOXdvKIas(preference: xsOLTBRsQzwPf8qkUg, holder: ItemClickView, checked: Boolean): Boolean
    }

    private var defaultValue = false
    private var preferences: SharedPreferences? = null
    private var checkedChangeListener: JLOFkjOEyVOGegK75YZ7mfznjFNFY? = null
    private var value: Boolean? = null

    /** The stored value once the switch is attached to the preferences, before that the value set here. */
    var checked: Boolean
        get() = preferences?.getBoolean(key, defaultValue) ?: value ?: defaultValue
        set(checked) {
            val preferences = preferences
            if (preferences != null) preferences.edit().putBoolean(key, checked).apply() else value = checked
        }

    fun setDefaultValue(value: Boolean) { defaultValue = value }
    fun djUf1ydzhBiupwcZUKT9bSWDd1(value: Boolean) = setDefaultValue(value)
    fun QGel7iwPN35kVmzrsR(): Boolean = checked
    fun rZbZD055ExNalbJxWv5k(checked: Boolean) { this.checked = checked }
    fun YJbsiBz43R() = requestRebind()
    fun setCheckedChangeListener(listener: JLOFkjOEyVOGegK75YZ7mfznjFNFY?) { checkedChangeListener = listener }
    fun HHJgtMw9VlWzOirpkUt76XgFGLdE(listener: JLOFkjOEyVOGegK75YZ7mfznjFNFY?) = setCheckedChangeListener(listener)

    /** From now on the value is read from and written to [preferences]. */
    internal fun attach(preferences: SharedPreferences) {
        this.preferences = preferences
    }

    override fun performClick(holder: PreferenceItemAdapter.ItemClickView) {
        val newValue = !checked
        if (checkedChangeListener?.mrmNB15F79oeiqV8FtoMMOXdvKIas(this, holder, newValue) != false) {
            checked = newValue
        }
        requestRebind()
        super.performClick(holder)
    }

    override fun bind(holder: PreferenceItemAdapter.ItemClickView) {
        super.bind(holder)
        holder.switch.visibility = View.VISIBLE
        holder.switch.isChecked = checked
    }
}

typealias TwoStatePreference = xsOLTBRsQzwPf8qkUg

class SwitchPreference(key: String) : xsOLTBRsQzwPf8qkUg(key)
typealias Y55klEfCeW7M = SwitchPreference

/** A section title between rows. */
class CategoryHeader(key: String) : PreferenceItem(key)
typealias JLOFkjOEyVOGegK75YZ7mfznjFNFY = CategoryHeader

/** A row whose [text] shows under it once it is tapped. */
class ExpandableTextPreference(key: String) : PreferenceItem(key) {
    private var text: CharSequence? = null
    private var expanded = false

    fun setText(text: CharSequence?) { this.text = text }
    fun QGel7iwPN35kVmzrsR(text: CharSequence?) = setText(text)

    override fun performClick(holder: PreferenceItemAdapter.ItemClickView) {
        expanded = !expanded
        requestRebind()
        super.performClick(holder)
    }

    override fun bind(holder: PreferenceItemAdapter.ItemClickView) {
        super.bind(holder)
        if (expanded) {
            holder.summary.text = text
            holder.summary.maxLines = Int.MAX_VALUE
            holder.summary.visibility = View.VISIBLE
        }
    }
}
typealias cYLXYiQGpgOitR0 = ExpandableTextPreference
