/*
 * Holds one message from a messaging-style notification: its text, timestamp, sender and optional
 * attached data. fromParcelables walks the raw extras array and converts each Bundle through
 * fromBundle. Entries that are not Bundles, or that lack text or time, are skipped. The class
 * extends Notification.Style so that areNotificationsVisiblyDifferent can compare two messages.
 * Data is attached after construction through setData, and loadImage reads it through the content
 * resolver.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.Person
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import app.launcher.FeatureFlags
import dralalio.launcher.util.SdkVersionFlags
import java.io.IOException

class NotificationMessage(
    val text: CharSequence?,
    private val timestamp: Long,
    val sender: androidx.core.app.Person?
) : Notification.Style() {

    private var dataMimeType: String? = null
    private var imageUri: Uri? = null

    /**
     * Both a URI and an image MIME type are needed; for example, "image/png" passes and
     * "video/mp4" does not.
     */
    fun hasImage() = imageUri != null && dataMimeType?.startsWith("image/") == true

    fun setData(dataMimeType: String?, imageUri: Uri?): NotificationMessage {
        this.dataMimeType = dataMimeType
        this.imageUri = imageUri
        return this
    }

    fun loadImage(context: Context): Drawable? {
        return try {
            // The stream is opened with the application context and closed by use. The result is
            // null when there is no URI or the resolver returns no stream.
            imageUri?.run { context.applicationContext.contentResolver.openInputStream(this)?.use { Drawable.createFromStream(it, null) } }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: SecurityException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Null when there is no sender; otherwise the sender's name, which may itself be null.
     */
    fun getSenderName(): CharSequence? {
        val sender = sender ?: return null
        return if (sender.name == null) sender.name
        else sender.name
    }

    override fun areNotificationsVisiblyDifferent(other: Notification.Style?): Boolean =
        other !is NotificationMessage || other.text != text || other.sender?.name != sender?.name

    override fun toString(): String {
        return "AAL53xy6dtcgdkQFfw(OQLy2A=" + this.text + ", OQ7nyQ6pcvk/=" + this.timestamp + ", PgLkyBiv=" + this.sender + ")"
    }

    companion object {
        private fun fromBundle(bundle: Bundle): NotificationMessage? {
            @Suppress("DEPRECATION") return try {
                // Both "text" and "time" are required; without either, the bundle gives no
                // message.
                if (bundle.containsKey("text") && bundle.containsKey("time")) {
                    // On Pie and later only the "sender_person" Person is read and converted.
                    // Earlier releases build a name-only Person from the "sender" char sequence.
                    val sender = if (SdkVersionFlags.isAtLeastPie) {
                        val senderPerson = bundle.getParcelable<Person>("sender_person")
                        senderPerson?.let { androidx.core.app.Person.fromAndroidPerson(it) }
                    } else {
                        bundle.getCharSequence("sender")?.let { name ->
                            androidx.core.app.Person.Builder().let {
                                it.setName(name)
                                it.build()
                            }
                        }
                    }
                    NotificationMessage(
                        bundle.getCharSequence("text"),
                        bundle.getLong("time"),
                        sender
                    ).let {
                        // Data is attached only when the feature flag is on and both the "type"
                        // and "uri" keys are present.
                        if (FeatureFlags.isMessageImageEnabled() && bundle.containsKey("type") && bundle.containsKey("uri")) {
                            it.setData(bundle.getString("type"), bundle.getParcelable("uri"))
                        }
                        it
                    }
                } else null
            } catch (e: ClassCastException) {
                // A value of the wrong type under one of these keys makes the bundle count as
                // unreadable, and it is skipped.
                null
            }
        }

        fun fromParcelables(parcelables: Array<Parcelable>): List<NotificationMessage> {
            // The capacity matches the input, but the result can be shorter because skipped
            // entries are not added.
            return ArrayList<NotificationMessage>(parcelables.size).apply {
                for (i in parcelables.indices) {
                    if (parcelables[i] is Bundle) fromBundle(parcelables[i] as Bundle)?.let {
                        add(it)
                    }
                }
            }
        }
    }
}
