/*
 * Hosts the launcher home screen: it inflates the layout, connects the app grid, scrollbar, search
 * bar and floating button to controllers from appComponent, and keeps their padding and guidelines
 * in step with window insets. Layout work waits for the first global layout pass, which sets
 * layoutReady; after that, inset changes and vertical size changes of the container each rerun
 * applyLayoutInsets. Status-bar hiding is recomputed whenever the preference, the purchase state
 * or the home mode changes. The preference, purchase and layout-calculator listeners added in
 * onCreate are removed in onDestroy. Event flows from the activity event hub are collected on the
 * lifecycle scope to drive scrolling, touch interception, settings launches and restarts.
 */
package dralalio.launcher.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.edit
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.dialog.SheetTab
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.purchase.PurchaseStateStore
import dralalio.launcher.scrollbar.ScrollbarController
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.ViewUtil
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.launcher.CloseEvent
import app.launcher.ErrorReporter
import app.launcher.FeatureFlags
import app.launcher.HomeGridController
import app.launcher.ComponentKey
import app.launcher.EventBus
import app.launcher.clampSize
import dralalio.launcher.ui.HomeController
import app.launcher.FavoritesLayout
import dralalio.launcher.ui.OverlayController
import app.launcher.RecreateAction
import app.launcher.ShortcutResolver
import app.launcher.StatusBarAction
import app.launcher.TapGestureDetector
import app.launcher.windowToken
import app.launcher.AttributeUtils
import kotlin.math.abs
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Launcher home screen activity.
 */
class HomeActivity : ImmersiveLauncherActivity(), ViewTreeObserver.OnGlobalLayoutListener,
	View.OnApplyWindowInsetsListener, PurchaseStateStore.PurchaseStateListener,
	SharedPreferences.OnSharedPreferenceChangeListener, View.OnLayoutChangeListener
{
	override lateinit var container: ViewGroup
	lateinit var scrollbarModel: ScrollbarController
	lateinit var gridController: HomeGridController
	private lateinit var layoutCalculator: FavoritesLayout
	private lateinit var homeController: HomeController
	private val eventBus = EventBus()
	private lateinit var overlayController: OverlayController
	private lateinit var scrollView: ScrollbarView
	private lateinit var scrollbarHandle: ScrollbarHandle
	private lateinit var searchController: HomeSearchController
	private lateinit var fab: FloatingActionButton
	private lateinit var topGuideline: Guideline
	private lateinit var bottomGuideline: Guideline
	private lateinit var bottomScrim: View
	private lateinit var spacerView: View
	// Kept current by onWindowFocusChanged and read by onNewIntent to tell onHomeIntent whether
	// the screen already had focus when the home intent arrived.
	private var hasWindowFocus = false
	// Stays false until the first onGlobalLayout. Inset and layout-change callbacks skip
	// applyLayoutInsets until then, because it passes container.height, which is zero before the
	// first layout.
	private var layoutReady = false
	// Read by extraSystemUiFlags and updateStatusBar; when true, immersive mode is forced on
	// regardless of the preference or purchase state.
	private var homeMode = false

	override val sheetTab: SheetTab get() = SheetTab.HOME

	// In home mode the navigation bar is hidden as well as laid out behind; otherwise content is
	// only laid out behind it.
	override val extraSystemUiFlags: Int get() = if (homeMode) {
		View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	} else View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

	// The field is assigned first so that updateStatusBar, called afterwards, sees the new mode.
	fun setHomeMode(homeMode: Boolean) {
		this.homeMode = homeMode
		onHomeModeChanged(homeMode)
		updateStatusBar()
	}

	// UNSPECIFIED lets the system pick the orientation, while NOSENSOR ignores the rotation
	// sensor.
	private fun setRequestedOrientationFor(rotationAllowed: Boolean) {
		requestedOrientation = if (rotationAllowed) {
			ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
		} else {
			ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
		}
	}

	// Does nothing unless AppCloseRequest builds a request from the intent. Existing close
	// animations are dismissed first so the new one is not drawn over older ones.
	private fun handleCloseAppIntent(intent: Intent) {
		AppCloseRequest.fromIntent(intent)?.let {
			dismissCloseAnimations()
			CloseAppAnimationView.show(this, it)
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private fun bindViews() {
		container = findViewById(R.id.container)
		scrollView = container.findViewById(R.id.scrollView)
		scrollbarHandle = container.findViewById(R.id.scrollbarHandle)
		val recyclerView = scrollView.findViewById<RecyclerView>(R.id.recyclerView)
		fab = container.findViewById(R.id.button)
		topGuideline = container.findViewById(R.id.topInset)
		bottomGuideline = container.findViewById(R.id.bottomInset)
		val fabTapGestureDetector = TapGestureDetector(this,
			object : GestureDetector.OnGestureListener {
				override fun onDown(e: MotionEvent) = false
				override fun onShowPress(e: MotionEvent) {}
				override fun onSingleTapUp(e: MotionEvent): Boolean {
					// Guards against taps that arrive after the activity is destroyed, when
					// appComponent work would be wasted.
					if (!isDestroyed) {
						appComponent.modelManager.onTapAt(fab)
					}
					return true
				}

				override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float) = false
				override fun onLongPress(e: MotionEvent) {
					appComponent.modelManager.onLongPressAt(fab)
				}

				// A fling counts only when it goes upward and is more vertical than horizontal,
				// and modelManager then allows it. For example, vx=200, vy=-500 passes, while
				// vy=-150 fails because 150 < 200.
				override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float) = (velocityY
					< 0
					&& -velocityY > abs(velocityX)
					&& !isDestroyed
					&& appComponent.modelManager.onFlingAllowed(fab))
			})
		fabTapGestureDetector.isEnabled = true
		// Every touch on the button goes to the detector, and its return value decides whether the
		// event is consumed.
		fab.setOnTouchListener { _, event -> fabTapGestureDetector.onTouchEvent(event) }
		bottomScrim = container.findViewById(R.id.boxHType)
		spacerView = container.findViewById(R.id.gap)
		applyBackgroundTint(spacerView, bottomScrim)
		searchController = HomeSearchController(this, appComponent, recyclerView)
		gridController = HomeGridController(appComponent, recyclerView, scrollView, scrollbarHandle, searchController)
	}

	// Recomputes guidelines, paddings and scrim sizes from layoutCalculator. With density 2.75,
	// insetTop 60 and insetBottom 40: extraBottomPadding is 22, clampSize receives 62, the spacer
	// input is 150 (60 × 2.5), and the top bar height is 90.
	private fun applyLayoutInsets() {
		val insetTop = layoutCalculator.contentTop
		val insetBottom = layoutCalculator.bottomInset
		val paramsTopH = topGuideline.layoutParams as ConstraintLayout.LayoutParams
		// Layout params are reassigned only when the value differs, so unchanged insets do not
		// trigger another layout request.
		if (paramsTopH.guideBegin != insetTop) {
			paramsTopH.guideBegin = layoutCalculator.contentTop
			topGuideline.layoutParams = paramsTopH
		}

		val paramsBottomH = bottomGuideline.layoutParams as ConstraintLayout.LayoutParams
		if (paramsBottomH.guideEnd != insetBottom) {
			paramsBottomH.guideEnd = layoutCalculator.bottomInset
			bottomGuideline.layoutParams = paramsBottomH
		}
		// Bottom inset plus 8 dp of extra padding
		val extraBottomPadding = (layoutCalculator.density * 8f).toInt()
		val verticalInsetBottom = clampSize(extraBottomPadding + insetBottom, layoutCalculator.density)
		val paddingTop = insetTop * 2.5
		val verticalPaddingBottom = clampSize(paddingTop.toInt(), layoutCalculator.bottomInset)
		gridController.setVerticalPadding(insetTop, verticalInsetBottom)
		spacerView.updateLayoutParams { height = verticalPaddingBottom }
		// The scrim shows only when the bottom inset exceeds a dimension resource; when hidden,
		// the scrollbar gets a bottom bar height of 0.
		val useBottomScrim = insetBottom > AttributeUtils.getDimensionPixelSize(this, 2131165406)
		bottomScrim.isVisible = useBottomScrim
		if (useBottomScrim) {
			bottomScrim.updateLayoutParams { height = verticalInsetBottom }
		}
		scrollView.setBarHeights((insetTop * 1.5f).toInt(), if (useBottomScrim) verticalInsetBottom else 0)
		// Needs the measured container height, which is why callers wait for layoutReady.
		layoutCalculator.onScreenSizeChanged(container.height)
		searchController.refreshLayout()
		// Runs after searchController.refreshLayout so the clip uses the search container's
		// refreshed position.
		updateClipBounds()
		container.requestLayout()
		container.invalidate()
	}

	// The order matters. The theme is set before setContentView, and bindViews must create
	// gridController before scrollbarModel is read from it and registered with layoutCalculator.
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		ViewUtil.updateLayoutDirection(resources)
		// Rotation is allowed when the boolean resource is true or FeatureFlags.isEnabled is set.
		setRequestedOrientationFor(resources.getBoolean(2131034115) || FeatureFlags.isEnabled)
		setTheme(appComponent.wallpaperManager.themeTextRes)
		setContentView(2131558496)
		homeController = HomeController(this, appComponent)
		layoutCalculator = appComponent.favoritesLayout
		bindViews()
		scrollbarModel = gridController.scrollbar
		overlayController = OverlayController(appComponent, this)
		layoutCalculator.addListener(scrollbarModel, false)
		container.setOnApplyWindowInsetsListener(this)
		container.addOnLayoutChangeListener(this)
		container.viewTreeObserver.addOnGlobalLayoutListener(this)
		observeModels()
		appComponent.preferences.registerOnSharedPreferenceChangeListener(this)
		appComponent.purchaseManager.addPurchaseStateListener(this, false)
		appComponent.eventLogger.logOpenAction()
		updateStatusBar()
		homeController.refresh()
		Configuration(resources.configuration)
		// Each CloseEvent from modelManager is given this activity and then finishes it.
		Observer<CloseEvent> { event ->
			event.close(this@HomeActivity)
			finish()
		}.also { appComponent.modelManager.subscribe().observe(this, it) }

		// Only the edit-setting action reaches the shortcut handler, and only when
		// ShortcutResolver.isEditSetting returns false for the intent.
		if (intent.action == "com.twofortyfouram.locale.intent.action.EDIT_SETTING" && !ShortcutResolver.isEditSetting(intent)) {
			appComponent.shortcutHandler.handleEditIntent(this)
		}
	}

	fun dismissCloseAnimations() {
		val container = getContentContainer()
		// Walks children from last to first, so that a dismiss which removes its view does not
		// shift the indices of children not yet visited.
		for (index in container.childCount - 1 downTo 0) {
			val child = container.getChildAt(index)
			if (child is CloseAppAnimationView) {
				child.dismiss(false)
			}
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		// Releases the grid and detaches every listener added in onCreate, so none of them calls
		// back into a destroyed activity.
		gridController.release()
		appComponent.preferences.unregisterOnSharedPreferenceChangeListener(this)
		appComponent.purchaseManager.removePurchaseStateListener(this)
		layoutCalculator.removeListener(scrollbarModel)
		homeController.dispose()
	}

	override fun onEnterAnimationComplete() {
		super.onEnterAnimationComplete()
		// On Android 11 and later, leftover close animations are cleared once the enter animation
		// ends.
		if (SdkVersionFlags.isAtLeastAndroid11) {
			dismissCloseAnimations()
		}
	}

	override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
		// Applies the layout only when layoutCalculator.applyWindowInsets returns true and the
		// first layout has finished. The insets are returned as received so child views still get
		// them.
		if (!isDestroyed && layoutCalculator.applyWindowInsets(insets) && layoutReady) {
			applyLayoutInsets()
		}
		return insets
	}

	override fun onAttachedToWindow() {
		windowToken?.let {
			appComponent.wallpaperManager.setWallpaperOffset(it)
		}
	}

	override fun onGlobalLayout() {
		// Runs once: the listener removes itself, and layoutReady is set even if the activity has
		// already been destroyed.
		container.viewTreeObserver.removeOnGlobalLayoutListener(this)
		layoutReady = true
		if (isDestroyed) {
			return
		}
		applyLayoutInsets()
		windowToken?.let {
			appComponent.wallpaperManager.setWallpaperOffset(it)
		}
	}

	override fun onLayoutChange(
		v: View, left: Int, top: Int, right: Int, bottom: Int,
		oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
	) {
		// Only top or bottom changes matter, since the insets and paddings depend on vertical
		// size; width changes are ignored.
		if (layoutReady && (oldTop != top || oldBottom != bottom)) {
			applyLayoutInsets()
		}
	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		// Any action other than MAIN is ignored.
		if (Intent.ACTION_MAIN != intent.action) {
			return
		}
		if (SdkVersionFlags.isAtLeastAndroid11) {
			handleCloseAppIntent(intent)
		}
		intent.categories?.let {
			if (it.contains(Intent.CATEGORY_HOME)) {
				// The second argument is true only when the window had focus and the intent lacks
				// FLAG_ACTIVITY_BROUGHT_TO_FRONT, that is, when home is pressed while this screen
				// is already shown. The masked flags are compared before && applies.
				homeController.onHomeIntent(
					this,
					hasWindowFocus && intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
				)
			} else if (it.contains(Intent.CATEGORY_LAUNCHER)) {
				homeController.onLauncherIntent()
			}
		}
	}

	override fun onPause() {
		// Widget listening stops before super.onPause and restarts in onResume, pairing the two
		// across the paused state.
		appComponent.widgetManager.onStop()
		super.onPause()
	}

	override fun onResume() {
		super.onResume()
		appComponent.widgetManager.startListening()
		searchController.refreshLayout() // the search setting may have changed meanwhile
	}

	override fun onPurchaseStateChanged(purchaseState: PurchaseFlags) {
		updateStatusBar()
	}

	override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
		// Other preference keys are ignored; only this one affects immersive mode.
		if (key == "dralalio.launcher.key.HIDE_STATUS_BAR") {
			updateStatusBar()
		}
	}

	override fun onStart() {
		super.onStart()
		scrollView.startRecyclerScroll()
		homeController.onStart()
	}

	override fun onStop() {
		super.onStop()
		homeController.onStop()
	}

	override fun onWindowFocusChanged(hasFocus: Boolean) {
		super.onWindowFocusChanged(hasFocus)
		hasWindowFocus = hasFocus
	}

	// Immersive mode applies when the preference is on and the purchase flags are enabled, or when
	// homeMode is true. For example, preference on with purchase disabled and homeMode false gives
	// false.
	private fun updateStatusBar() {
		setImmersiveEnabled(
			(appComponent.preferences
				.getBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", false)
				&& appComponent.purchaseManager.getPurchaseFlags().enabled)
				|| homeMode
		)
	}

	private fun observeModels() {
		val homeViewModels = appComponent.scrollBar
		// Null LiveData values are skipped, so the scrollbar keeps its last sections and
		// visibility state.
		homeViewModels.itemsData.observe(this) { if (it != null) scrollbarModel.setSections(it) }
		homeViewModels.visibilityData.observe(this) {
			if (it != null) scrollbarModel.setRecyclerScrolling(it)
		}
		val themeCoordinator = appComponent.themeHelper
		themeCoordinator.bindLifecycle(this, fab)
		appComponent.wallpaperManager.themeLiveDataValue.observe(this) {
			it?.let {
				scrollbarModel.resolve(it.lightColor, it.darkColor)
				searchController.applyState(it)
				appComponent.themeHelper.applyConfig(fab, it)
			}
		}
		lifecycleScope.launch {
			// While the hub reports busy, grid animations are turned off.
			appComponent.activityEventHub.busy.collect {
				gridController.setAnimationEnabled(!it)
			}
		}
		lifecycleScope.launch {
			appComponent.activityEventHub.launchActivity.collect {
				when (it) {
					StatusBarAction.SCROLL_TO_TOP -> gridController.scrollToTop()
					StatusBarAction.BLOCK_TOUCH_INTERCEPTION -> gridController.setDisallowIntercept(true)
					StatusBarAction.ALLOW_TOUCH_INTERCEPTION -> gridController.setDisallowIntercept(false)
					StatusBarAction.LAUNCH_SETTINGS -> {
						// The first settings launch records SETTINGS_OPENED. A failure to start
						// the activity is reported instead of crashing the collector.
						if (!appComponent.preferences.getBoolean("dralalio.launcher.key.SETTINGS_OPENED", false)) {
							appComponent.preferences.edit {
								putBoolean("dralalio.launcher.key.SETTINGS_OPENED", true)
							}
						}

						appComponent.eventLogger.logEvent("hsi_open_settings")
						try {
							startActivity(Intent(this@HomeActivity, SettingsActivity::class.java))
							overridePendingTransition(2130772037, 2130772040)
						} catch (e: Exception) {
							ErrorReporter.reportException(e)
						}
					}
					StatusBarAction.SMOOTH_SCROLL_TO_TOP -> scrollbarModel.scrollToStart()
					StatusBarAction.SCROLL_CANCEL -> scrollbarModel.endDrag(false)
					StatusBarAction.SCROLL_RECYCLER_VIEW_CANCEL -> scrollbarModel.invalidateRecycler()
					StatusBarAction.SCROLL_TO_ITEM_INFO -> appComponent.scrollBar.scrollToPendingItem(
						scrollbarModel)
					StatusBarAction.PEEK_STATUS_BAR -> updateStatusBarFlags(false, false)
					StatusBarAction.HIDE_STATUS_BAR -> updateStatusBarFlags(true, false)
					else -> {}
				}
			}
		}
		// launchWhenStarted suspends collection below STARTED, so a restart request is handled
		// only while the activity is started.
		lifecycleScope.launchWhenStarted {
			appComponent.activityEventHub.recreateActivity.collect {
				when (it) {
					RecreateAction.RECREATE_HOME_ACTIVITY -> restart()
					else -> {}
				}
			}
		}
	}

	// Back is always consumed; when super does not handle it, homeController.onBack runs instead.
	override fun consumeBackPress(): Boolean {
		if (super.consumeBackPress()) {
			return true
		}
		homeController.onBack()
		return true
	}

	fun getContentContainer(): ViewGroup = container

	fun updateClipBounds() {
		// With search shown, drawing is clipped from the vertical middle of the search container
		// downward. For example, y=100 and height=40 give a clip top of 120. A null clip removes
		// any clipping.
		scrollView.setClipBounds(
			if (searchController.shouldShowSearch()) {
				val view = searchController.searchContainer
				Rect(0, (view.y + view.height / 2f).toInt(),
					scrollView.width, scrollView.height)
			} else null
		)
	}

	fun getEventBus() = eventBus

	// Both this method and overlayController() return the same instance.
	fun getOverlayController() = overlayController
	fun overlayController() = overlayController

	// Returns null whenever the wallpaper has a dark background; otherwise it asks the grid for
	// the item's view.
	fun findItemView(item: ComponentKey): View? {
		if (appComponent.wallpaperManager.isWallpaperDarkBackground) {
			return null
		}
		return gridController.findItemView(item)
	}

	// Returns the same view as getContentContainer.
	fun findRootView(): ViewGroup = container
}
