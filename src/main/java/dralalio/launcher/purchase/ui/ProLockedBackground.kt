/*
 * Builds the locked-purchase background: a list with an optional promotion countdown, benefit and
 * work-in-progress sections, text rows and two buttons that open web pages in a custom tab. The
 * list's top padding is increased by the height of the fixed upper views, and drawing is clipped
 * above half that height, so rows start below the header and are hidden as they scroll up under
 * it. That setup runs once, either in the constructor if the list is already laid out or on its
 * first layout change. onResize pads the list bottom, and fade animations wrap the inherited start
 * and destroy steps.
 */
package dralalio.launcher.purchase.ui

import android.graphics.Rect
import android.view.View
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.RecyclerView
import app.launcher.awaitAnimatorEnd
import app.launcher.setInsetsListener
import dralalio.launcher.R
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.purchase.ProLockedAdapter
import dralalio.launcher.ui.MotionLayoutRubberBandChild
import dralalio.launcher.util.LinkOpener
import dralalio.launcher.util.ViewAnimations

class ProLockedBackground(session: BillingSession) : PurchaseBackground(
    session, R.layout.purchase_background_locked,
) {
    /**
     * The list's bottom padding as captured during the clip setup; onResize adds it to the
     * remaining height so the original padding is kept.
     */
    var bottomInset = 0

    private val appComponent = session.uiConnection.component
    val context = appComponent.context

    private val recyclerView = contentView.findViewById<RecyclerView>(R.id.recycler_view)

    init {
        // Starts hidden so that the fade-in in startAnimation reveals it.
        contentView.alpha = 0f
        val adapter = ProLockedAdapter(session.uiConnection.component, session.uiConnection)
        val promotion = ownerContext.promotion
        // IDs advance only for items that are created, so with no promotion the first section gets
        // 0, and with one the countdown gets 0 and the first section gets 1.
        var itemId = 0
        val items = arrayOf(
            if (promotion != null) {
                ProLockedAdapter.CountdownItem(itemId++, promotion.summary, promotion.loadIcon(), promotion.product.endTime)
            } else {
                null
            },
            ProLockedAdapter.SectionItem(itemId++, context.getString(R.string.page_prolocked_benefit_1), ProLockedAdapter.PromotionKind.BENEFIT),
            ProLockedAdapter.SectionItem(itemId++, context.getString(R.string.page_prolocked_benefit_2), ProLockedAdapter.PromotionKind.BENEFIT),
            ProLockedAdapter.SectionItem(itemId++, context.getString(R.string.page_prolocked_benefit_3), ProLockedAdapter.PromotionKind.BENEFIT),
            ProLockedAdapter.SectionItem(itemId++, context.getString(R.string.page_prolocked_benefit_4), ProLockedAdapter.PromotionKind.BENEFIT),
            ProLockedAdapter.TextItem(itemId++, context.getString(R.string.page_prolocked_wip)),
            ProLockedAdapter.SectionItem(itemId++, context.getString(R.string.page_prolocked_wip_1), ProLockedAdapter.PromotionKind.WIP),
            ProLockedAdapter.SectionItem(itemId++, context.getString(R.string.page_prolocked_wip_2), ProLockedAdapter.PromotionKind.WIP),
            ProLockedAdapter.SectionItem(itemId++, context.getString(R.string.page_prolocked_wip_3), ProLockedAdapter.PromotionKind.WIP),
            ProLockedAdapter.TextItem(itemId++, context.getString(R.string.page_prolocked_tip)),
            ProLockedAdapter.ButtonItem(itemId++, context.getString(R.string.page_prolocked_about_pro)) {
                LinkOpener.openCustomTab(
                    context,
                    "https://help.launcher.example/article/pro-features"
                )
            },
            ProLockedAdapter.ButtonItem(itemId++, context.getString(R.string.page_prolocked_manifesto)) {
                LinkOpener.openCustomTab(
                    context,
                    "https://blog.launcher.example/announcing-pro"
                )
            },
        )
        // The null placeholder for a missing promotion is dropped here.
        adapter.submitItems(items.filterNotNull())
        recyclerView.adapter = adapter

        // Sizes are only valid after a finished layout; otherwise the same setup waits for the
        // first layout pass.
        if (recyclerView.isLaidOut && !recyclerView.isLayoutRequested) {
            bottomInset = recyclerView.paddingBottom
            val viewportHeight = contentView.findViewById<View>(R.id.fixed_upper_views).height
            // For example, a 600 px header clips everything above y = 300, while the Int.MAX_VALUE
            // bottom leaves the lower edge unclipped.
            recyclerView.clipBounds = Rect(
                0,
                (viewportHeight / 2f).toInt(),
                recyclerView.width,
                Int.MAX_VALUE,
            )

            // Add list item padding for the part of the list that will be hidden
            recyclerView.updatePadding(top = recyclerView.paddingTop + viewportHeight)
            // Scrolls to the first row, so the list starts at the top with the new padding
            // applied.
            recyclerView.scrollToPosition(0)
        } else {
            recyclerView.addOnLayoutChangeListener(ClipPaddingLayoutListener(recyclerView, this))
        }

        val motionLayoutRubberBandChild = contentView
            .findViewById<MotionLayoutRubberBandChild>(R.id.motion_layout)
        // Pads the motion layout by the top system inset so its content stays clear of the status
        // area.
        motionLayoutRubberBandChild.setInsetsListener { view, insets ->
            view.updatePadding(top = insets.top)
        }
        motionLayoutRubberBandChild.rubberBandLayout = contentView
            .findViewById(R.id.rubber_band_layout)
    }

    /**
     * remainingY is the space left below, so a 200 px remainder with a 48 px inset gives 248 px of
     * bottom padding.
     */
    override fun onResize(remainingY: Int) {
        recyclerView.updatePadding(bottom = remainingY + bottomInset)
    }

    /**
     * Runs the inherited start first, then suspends until the fade-in finishes.
     */
    override suspend fun startAnimation() {
        super.startAnimation()
        ViewAnimations.fadeIn(contentView).awaitAnimatorEnd()
    }

    /**
     * Performs the clip and padding setup after the list's first layout, once real heights exist.
     */
    private class ClipPaddingLayoutListener(
        private val recyclerView: RecyclerView,
        private val owner: ProLockedBackground,
    ) : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int,
        ) {
            // Removed first so later layouts do not add the header height to the top padding
            // again.
            v.removeOnLayoutChangeListener(this)
            owner.bottomInset = recyclerView.paddingBottom
            val viewportHeight = owner.contentView
                .findViewById<View>(R.id.fixed_upper_views).height
            recyclerView.clipBounds = Rect(
                0,
                (viewportHeight / 2f).toInt(),
                recyclerView.width,
                Int.MAX_VALUE,
            )

            // Add list item padding for the part of the list that will be hidden
            recyclerView.updatePadding(top = recyclerView.paddingTop + viewportHeight)
            recyclerView.scrollToPosition(0)
        }
    }

    /**
     * Fades out and waits for it to finish before the inherited teardown runs.
     */
    override suspend fun destroyAndWaitForAnimation() {
        ViewAnimations.fadeOut(contentView).awaitAnimatorEnd()
        super.destroyAndWaitForAnimation()
    }
}
