/*
 * Captures the home screen's root view as a PNG and stores it, and adds a toggleable on-screen
 * control that starts the capture. Building a saver runs installListenerView. If the root already
 * holds a view with the screenshotUi id, that view is removed; otherwise the layout is inflated
 * and added. Long press and click on the new view share two AtomicReference holders, one for the
 * view and one for the running job, with LaunchJobClickListener. createAndSaveScreenshot draws the
 * view into a bitmap on the caller's thread, then writeImage stores it through MediaStore on
 * Android 10 and later, or in the app's external Pictures directory before that.
 */
package dralalio.launcher.util

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.provider.MediaStore
import android.text.format.DateFormat
import android.view.View

import dralalio.launcher.R
import dralalio.launcher.ui.HomeActivity

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class ScreenshotSaver(private val activity: HomeActivity) {

    /**
     * Resolved on first use and then reused, both for writing files and for the path shown in the
     * success toast.
     */
    private val outputDirLazy = lazy { File("${activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)}") }

    init {
        // add the screenshot UI to the home screen layout
        installListenerView(activity)
    }

    private fun installListenerView(activity: HomeActivity) {
        // Held in an AtomicReference so the click listener reads the view that this method stores
        // with set.
        val screenshotView = AtomicReference<View?>(activity.findRootView().findViewById<View>(R.id.screenshotUi))
        val existingView = screenshotView.get()
        if (existingView != null) {
            // if the screenshot UI already exists, remove it
            activity.findRootView().removeView(existingView)
        } else {
            // Inflating with attachToRoot false returns the new view itself, which is then added
            // to the root explicitly.
            val newScreenshotView = activity.layoutInflater.inflate(R.layout.screenshot_ui, activity.findRootView(), false)
            screenshotView.set(newScreenshotView)
            activity.findRootView().addView(newScreenshotView)

            val screenshotJob = AtomicReference<Job?>(null)
            // long press removes the screenshot UI and cancels a running screenshot job
            newScreenshotView.setOnLongClickListener { view ->
                activity.findRootView().removeView(view)
                // The holder is null until a job has been stored, so the safe call skips
                // cancelling when nothing was started.
                screenshotJob.get()?.cancel()
                true
            }
            // click to initiate the screenshot process
            newScreenshotView.setOnClickListener(LaunchJobClickListener(this, screenshotJob, activity, screenshotView))
        }
    }

    suspend fun createAndSaveScreenshot(view: View): Boolean {

        // Create a bitmap the size of the view.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Names have one-second resolution, so two captures within the same second get the same
        // file name.
        val timeNow = DateFormat.format("yyMMdd-HHmmss", Calendar.getInstance()).toString()
        val filename = "Screenshot_$timeNow.png"

        // Draw the view into the bitmap, then write it off the main thread.
        view.draw(Canvas(bitmap))
        // Drawing must finish before the switch so the view is only touched on the calling thread;
        // only compression and writing run on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                writeImage(filename) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
                return@withContext true
            } catch (e: Exception) {
            }
            // Reached only when an exception escapes writeImage; the Android 10+ branch returning
            // early without writing still yields true.
            return@withContext false
        }
    }

    internal fun getOutputDir() = outputDirLazy.value

    private fun writeImage(name: String, writer: (OutputStream) -> Unit) {
        if (isAtLeastAndroid10) {
            val resolver = activity.contentResolver ?: return
            val contentValues = ContentValues().apply {
                put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name)
                put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png")
                // The entry stays pending while the stream is written, and is cleared by the
                // update below once the bitmap has been written.
                put(MediaStore.MediaColumns.IS_PENDING, true)
            }
            val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            if (imageUri != null) {
                val openOutputStream = resolver.openOutputStream(imageUri)
                if (openOutputStream != null) {
                    openOutputStream.use {
                        writer.invoke(it)
                        // The update runs inside use, after the writer returns but before the
                        // stream is closed.
                        contentValues.put(MediaStore.Images.ImageColumns.IS_PENDING, false)
                        resolver.update(imageUri, contentValues, null, null)
                    }
                }
            }
        } else {
            getOutputDir().mkdirs()
            val file = File(getOutputDir(), name)
            // Deleting first means a capture with a repeated timestamp overwrites the older file.
            if (file.exists()) {
                // replace an existing file with the same name
                file.delete()
            }
            try {
                val streamOut = FileOutputStream(file)
                streamOut.use {
                    writer.invoke(it)
                }
            } catch (e: Exception) {
                // Exceptions here are printed and not rethrown, so the caller still reports
                // success.
                e.printStackTrace()
            }
        }
    }

}

/** The screenshot tool's other names: the helper that the secret command starts, the controller that its button calls. */
typealias ScreenshotHelper = ScreenshotSaver
typealias ScreenshotUiController = ScreenshotSaver

/**
 * Chooses the storage branch in writeImage and the message text in the toggle coroutine.
 */
internal val isAtLeastAndroid10 get() = SdkVersionFlags.isAtLeastAndroid10
