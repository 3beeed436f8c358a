/*
 * Builds the licenses sub-screen under the key "KEY_LICENSES", with one entry per library. Each
 * entry is made with cYLXYiQGpgOitR0 from its own key string, given a title and summary resource,
 * and passed a detail text through QGel7iwPN35kVmzrsR. Every entry except jwt_decode gets one
 * shared HTML-parsed SpannableString, built once. The jwt_decode entry parses its own
 * licence_detail_jwt_decode string instead. Entries are added in the order written.
 */
package app.launcher

import android.text.Html
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import dralalio.launcher.core.LauncherComponent
import de.Maxr1998.modernpreferences.preferences.cYLXYiQGpgOitR0

class LicensesPreference(context: LauncherComponent) : BasePreferenceScreen(context, "KEY_LICENSES") {

    /**
     * Null here; the sub-screen sets its heading separately through
     * title(R.string.licenses_options).
     */
    override val title: String? = null

    /**
     * Opens a sub-screen under the key given to the base constructor, then fills it inside the
     * builder block.
     */
    override fun buildPreference(screenBuilder: PreferenceScreenBuilder): PreferenceScreen =
        screenBuilder.openSubScreen(key) {
            title(R.string.licenses_options)
            attached = true
            // Shared license text, centered over its first 70 characters
            val infoText = SpannableString.valueOf(Html.fromHtml(context.getString(R.string.license_info)))
                .also { it.setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, 70, 0) }

            // Every entry repeats this shape; to add one, copy a block with a fresh key string
            // plus its title and summary resources, and pass infoText unless the library needs its
            // own text.
            addPreferenceItem(cYLXYiQGpgOitR0("license_aosp").apply {
                title(R.string.licence_title_aosp)
                summary(R.string.licence_summary_aosp)
                // This same infoText object, built once above, is passed to each entry that shows
                // the shared text.
                QGel7iwPN35kVmzrsR(infoText)
            })

            addPreferenceItem(cYLXYiQGpgOitR0("license_androidx").apply {
                title(R.string.licence_title_androidx)
                summary(R.string.licence_summary_androidx)
                QGel7iwPN35kVmzrsR(infoText)
            })

            addPreferenceItem(cYLXYiQGpgOitR0("license_jwt_decode").apply {
                title(R.string.licence_title_jwt_decode)
                summary(R.string.licence_summary_jwt_decode)
                // The jwt_decode entry alone parses its own HTML string, so it gets neither the
                // shared text nor its centered span.
                QGel7iwPN35kVmzrsR(Html.fromHtml(context.getString(R.string.licence_detail_jwt_decode)))
            })

            addPreferenceItem(cYLXYiQGpgOitR0("license_kotlin").apply {
                title(R.string.licence_title_kotlin)
                summary(R.string.licence_summary_kotlin)
                QGel7iwPN35kVmzrsR(infoText)
            })

            addPreferenceItem(cYLXYiQGpgOitR0("license_launcher_3").apply {
                title(R.string.licence_title_launcher_3)
                summary(R.string.licence_summary_launcher_3)
                QGel7iwPN35kVmzrsR(infoText)
            })

            addPreferenceItem(cYLXYiQGpgOitR0("license_libsu").apply {
                title(R.string.licence_title_libsu)
                summary(R.string.licence_summary_libsu)
                QGel7iwPN35kVmzrsR(infoText)
            })

            addPreferenceItem(cYLXYiQGpgOitR0("license_muzei").apply {
                title(R.string.licence_title_muzei)
                summary(R.string.licence_summary_muzei)
                QGel7iwPN35kVmzrsR(infoText)
            })

            addPreferenceItem(cYLXYiQGpgOitR0("license_modern_android_preferences").apply {
                title(R.string.licence_title_modern_android_preferences)
                summary(R.string.licence_summary_modern_android_preferences)
                QGel7iwPN35kVmzrsR(infoText)
            })

            addPreferenceItem(cYLXYiQGpgOitR0("license_ok_http").apply {
                title(R.string.licence_title_ok_http)
                summary(R.string.licence_summary_ok_http)
                QGel7iwPN35kVmzrsR(infoText)
            })

            addPreferenceItem(cYLXYiQGpgOitR0("license_rounded_image_view").apply {
                title(R.string.licence_title_rounded_image_view)
                summary(R.string.licence_summary_rounded_image_view)
                QGel7iwPN35kVmzrsR(infoText)
            })

            addPreferenceItem(cYLXYiQGpgOitR0("license_plaid").apply {
                title(R.string.licence_title_plaid)
                summary(R.string.licence_summary_plaid)
                QGel7iwPN35kVmzrsR(infoText)
            })

            // Last entry; when the block ends, buildPreference returns the PreferenceScreen that
            // openSubScreen produces.
            addPreferenceItem(cYLXYiQGpgOitR0("license_timber").apply {
                title(R.string.licence_title_timber)
                summary(R.string.licence_summary_timber)
                QGel7iwPN35kVmzrsR(infoText)
            })
        }
}
