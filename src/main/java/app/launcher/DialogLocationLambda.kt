/*
 * Runs a location search inside an action sheet: when invoked, it launches a coroutine on the
 * dialog's scope that plays a searching animation, requests the current location and, if one
 * arrives, resolves an address on the IO dispatcher. Each step waits for the one before it, with
 * fixed delays between them. The animation is then swapped for a locality, formatted coordinates
 * or fallback text, and the dialog dismisses itself.
 */
package app.launcher

import android.location.Location
import android.view.View
import android.widget.TextView
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.util.ViewAnimations
import com.airbnb.lottie.LottieAnimationView
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DialogLocationLambda(
	internal val prompt: AutomaticLocationPrompt,
) : (ActionSheetDialog, View) -> Unit {
	override fun invoke(dialog: ActionSheetDialog, view: View) {
		dialog.coroutineScope.launch {
			delay(600)

			val lottie: LottieAnimationView = view.findViewById(R.id.location_placeholder)
			val text: TextView = view.findViewById(R.id.text_location)

			lottie.setAnimation(R.raw.animation_searching)
			lottie.playAnimation()
			ViewAnimations.fadeInLong(lottie).awaitAnimatorEnd()

			val location = AtomicReference<Location?>()
			// A null result skips the whole lookup block and leaves textLocation null.
			location.set(prompt.manager.requestCurrentLocation(prompt.dialogRef))

			// Without a location the dialog still shows the fallback text before closing.
			var textLocation: String? = null
			if (location.get() != null) {
				prompt.manager.setLocationDynamic(prompt.dynamic)

				// The IO dispatcher keeps the address lookup off the main thread, and a null
				// address falls back to reporting the raw location.
				val address = withContext(Dispatchers.IO, FixedLocationAddressCoroutine(prompt.manager, Coordinates(location.get()!!)))

				if (address != null) {
					prompt.manager.onAddressResolved(address)
				} else {
					prompt.manager.onLocationChanged(location.get()!!)
				}

				// A missing address or a null locality both fall back to formatted coordinates.
				textLocation = address?.locality ?: prompt.manager.formatCoordinates(Coordinates(location.get()!!))
			}

			delay(600)

			ViewAnimations.fadeOut(lottie).awaitAnimatorEnd()
			lottie.visibility = View.GONE
			lottie.cancelAnimation()

			text.text = textLocation ?: view.context.getText(R.string.weather_location_unknown)
			ViewAnimations.fadeIn(text).awaitAnimatorEnd()

			// The result stays on screen for two seconds before dismissal.
			delay(2_000)

			dialog.dismiss()
		}
	}
}
