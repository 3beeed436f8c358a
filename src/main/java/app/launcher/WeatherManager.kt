package app.launcher

import android.location.Geocoder
import android.text.InputType
import android.view.View
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.dialog.ActionSheetDialog
import com.google.android.material.textfield.TextInputEditText
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WeatherManager {

    /**
     * 位置固定確認ダイアログの処理.
     */
    inner class LocationFixedDialog constructor(
        private val weakRef: WeakReference<ActionSheetDialog>
    ) {
        /**
         * 確認ボタンクリック時の処理.
         */
        inner class ConfirmClick : (ActionSheetDialog, View) -> Unit {
            override fun invoke(dialog: ActionSheetDialog, v: View) {
                showLocationDialog(weakRef)
            }
        }

        /**
         * キャンセルボタンクリック時の処理.
         */
        inner class CancelClick : (ActionSheetDialog, View) -> Unit {
            override fun invoke(dialog: ActionSheetDialog, v: View) {
                checkLocationPermissionAndOpenRequestLocationDialog(
                    weakRef = weakRef, closeOnDeny = false
                )
            }
        }
    }

    /**
     * 位置入力ダイアログの処理.
     */
    private inner class DialogBuilder constructor(
        private val weakRef: WeakReference<ActionSheetDialog>
    ) : (ActionDialog.Builder) -> Unit {
        override fun invoke(builder: ActionDialog.Builder) {
            builder.setTitle(R.string.edittext_location)
            builder.setCancelButton(LocationChoiceClickHandler(this))
            builder.setContentLayout(R.layout.dialog_weather_location) { dialog, v ->
                val locationEdit = v.findViewById<TextInputEditText>(R.id.weather_location)

                // 住所入力用の入力タイプを設定する。
                locationEdit.inputType = InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS

                dialog.focusAndShowInput(locationEdit)

                locationEdit.debounceTextInput(2) {
                    val query = locationEdit.text?.toString() ?: ""

                    val coordinates = parseCoordinates(query)
                    dialog.coroutineScope.launch {
                        if (coordinates != null) {
                            // 座標として認識できた場合
                            val address = withContext(Dispatchers.IO, FixedLocationAddressCoroutine(this))
                            showLocationConfirmationDialog(weakRef, address, coordinates)
                        } else {
                            // 地名として検索する場合
                            val addresses = withContext(Dispatchers.IO, FixedLocationAddressesCoroutine(this))

                            val resId = when {
                                query.isEmpty() -> {
                                    // なにも入力されていない
                                    R.string.edittext_location_error_invalid
                                }
                                addresses == null -> {
                                    if (!Geocoder.isPresent()) {
                                        // 位置検索は利用できない
                                        R.string.edittext_location_error_invalid_noservice
                                    } else {
                                        // 検索結果を取得できなかった
                                        R.string.edittext_location_error_notfound
                                    }
                                }
                                addresses.isEmpty() -> {
                                    // なにもみつからない
                                    R.string.edittext_location_error_invalid
                                }
                                else -> {
                                    null
                                }
                            }

                            locationEdit.error = resId?.run {
                                dialog.controller.getText(resId)
                            }

                            if (addresses != null && addresses.isNotEmpty()) {
                                val firstAddress = addresses.first()

                                showLocationConfirmationDialog(
                                    weakRef = weakRef,
                                    address = firstAddress,
                                    coordinates = Coordinates(
                                        lat = firstAddress.latitude.toFloat(),
                                        lng = firstAddress.longitude.toFloat()
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
