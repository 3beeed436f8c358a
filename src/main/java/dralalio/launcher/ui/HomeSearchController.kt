package dralalio.launcher.ui

import android.content.res.ColorStateList
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import app.launcher.ArtworkListener
import app.launcher.HighlightState
import app.launcher.ResultItem
import app.launcher.SearchScreen
import app.launcher.setEditorActionListener
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.settings.SecretCommandHelper

/**
 * The search bar over the home list: shown when home search is switched on, and while the search
 * page is up. Tapping it opens the search page; what is typed is the page's query, and Enter runs
 * it as a typed command or else opens the first result (the row that the page marks for the hotkey).
 */
class HomeSearchController(
    private val activity: HomeActivity,
    private val component: LauncherComponent,
    private val recyclerView: RecyclerView
) {
    val searchContainer: View = activity.findViewById(R.id.search_container)
    private val searchField: EditText = activity.findViewById(R.id.search_field)
    private val searchPage get() = component.modelManager.currentScreen as? SearchScreen

    init {
        // Each page that shows publishes its bar state (the search page its query)
        component.themeHelper.settings.observe(activity) { refreshLayout() }
        searchField.setOnFocusChangeListener { _, focused ->
            if (focused && searchPage == null) component.modelManager.openDefaultScreenWithAnimation()
        }
        searchField.doAfterTextChanged { text ->
            searchPage?.takeIf { it.query != text.toString() }?.setQuery(text.toString())
        }
        searchField.setEditorActionListener(EditorInfo.IME_ACTION_GO) {
            // A typed command runs first (its toast shows) and clears the field
            if (SecretCommandHelper(activity, component).handleCommand(searchField.text.toString())) {
                searchField.text.clear()
                return@setEditorActionListener
            }
            searchPage?.items?.firstOrNull { it is ResultItem && it.highlightState == HighlightState.SE_HI_OPEN_HOTKEY }
                ?.let { (it as ResultItem).entry.onOpen(component, searchField, it) }
        }
    }

    fun shouldShowSearch(): Boolean =
        component.preferences.getBoolean("dralalio.launcher.key.HOME_SEARCH", false)

    fun refreshLayout() {
        val page = searchPage
        searchContainer.visibility = if (page != null || shouldShowSearch()) View.VISIBLE else View.GONE
        val keyboard = activity.getSystemService(InputMethodManager::class.java)
        if (page != null) {
            if (searchField.text.toString() != page.query) searchField.setText(page.query)
            searchField.requestFocus()
            keyboard.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT)
        } else {
            searchField.text.clear()
            searchField.clearFocus()
            keyboard.hideSoftInputFromWindow(searchField.windowToken, 0)
        }
    }

    /** The bar takes the wallpaper's tint. */
    fun applyState(colors: ArtworkListener) {
        searchContainer.backgroundTintList = ColorStateList.valueOf(colors.tint)
    }
}
