/*
 * Animates RecyclerView additions and moves with spring animations on alpha and translation,
 * leaving other animations to DefaultItemAnimator. animateAdd and animateMove only set each view's
 * starting offset and queue its holder in a pending list. runPendingAnimations drains those lists
 * into running lists and aims the springs at rest, and each spring group's completion callback
 * dispatches the finish and drops the holder. endAnimation and endAnimations cut this short, and
 * isRunning counts all four lists plus the superclass.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.view.View
import androidx.dynamicanimation.animation.DynamicAnimation.ALPHA
import androidx.dynamicanimation.animation.DynamicAnimation.TRANSLATION_X
import androidx.dynamicanimation.animation.DynamicAnimation.TRANSLATION_Y
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.launcher.getOrCreateSpring

class FadeItemAnimator(private val slideDistance: Float) : DefaultItemAnimator()
{
    /**
     * Holders queued by animateAdd wait here for runPendingAnimations; additionAnimations holds
     * those whose springs are in flight.
     */
    private val pendingAdditions = arrayListOf<ViewHolder>()
    private val additionAnimations = arrayListOf<ViewHolder>()
    /**
     * Holders queued by animateMove, already offset back to their old position; moveAnimations
     * holds those whose springs are in flight.
     */
    private val pendingMoves = arrayListOf<ViewHolder>()
    private val moveAnimations = arrayListOf<ViewHolder>()

    /**
     * removeFromList is false only when endAnimations iterates this list and clears it afterwards,
     * so the list is not modified during iteration.
     */
    private fun endRunningMove(holder : ViewHolder, removeFromList : Boolean = true)
    {
        holder.itemView.getOrCreateSpring(TRANSLATION_Y).start()
        holder.itemView.getOrCreateSpring(TRANSLATION_X).start()
        if (removeFromList) moveAnimations.remove(holder)
    }

    private fun endRunningAdd(holder : ViewHolder, removeFromList : Boolean = true)
    {
        holder.itemView.getOrCreateSpring(ALPHA).start()
        holder.itemView.getOrCreateSpring(TRANSLATION_Y).start()
        holder.itemView.getOrCreateSpring(TRANSLATION_X).start()
        if (removeFromList) additionAnimations.remove(holder)
    }

    private fun dispatchFinishedWhenIdle()
    {
        if (!isRunning) {
            dispatchAnimationsFinished()
        }
    }

    /**
     * A pending add never started its springs, so the view is snapped to rest and the finish is
     * dispatched directly.
     */
    private fun endPendingAdd(holder : ViewHolder, removeFromList : Boolean = true)
    {
        holder.itemView.resetView()
        dispatchAddFinished(holder)
        if (removeFromList) pendingAdditions.remove(holder)
    }

    private fun View.resetView()
    {
        alpha = 1f
        translationX = 0f
        translationY = 0f
    }

    private fun endPendingMove(holder : ViewHolder, removeFromList : Boolean = true)
    {
        holder.itemView.resetView()
        dispatchMoveFinished(holder)
        if (removeFromList) pendingMoves.remove(holder)
    }

    /**
     * Springs both translations toward zero, closing the offset set in animateMove; the callback
     * reports the move finished and resets the view when its flag is true.
     */
    private fun animateChangeImpl(holder : ViewHolder)
    {
        val springY = holder.itemView.getOrCreateSpring(TRANSLATION_Y)
        val springX = holder.itemView.getOrCreateSpring(TRANSLATION_X)
        SpringAnimations.awaitAnimations({
            if (it) holder.itemView.resetView()
            dispatchMoveFinished(holder)
            dispatchFinishedWhenIdle()
            moveAnimations.remove(holder)
        }, springY, springX)
        springY.finalPosition = 0f
        springX.finalPosition = 0f
        dispatchMoveStarting(holder)
        moveAnimations.add(holder)
    }

    /**
     * Drives the view from transparent and offset (see animateAdd) to fully opaque at rest.
     */
    private fun animateAddImpl(holder : ViewHolder)
    {
        val springAlpha = holder.itemView.getOrCreateSpring(ALPHA)
        val springY = holder.itemView.getOrCreateSpring(TRANSLATION_Y)
        val springX = holder.itemView.getOrCreateSpring(TRANSLATION_X)
        SpringAnimations.awaitAnimations({
            if (it) holder.itemView.resetView()
            dispatchAddFinished(holder)
            dispatchFinishedWhenIdle()
            additionAnimations.remove(holder)
        }, springAlpha, springY, springX)

        springAlpha.finalPosition = 1f
        springY.finalPosition = 0f
        springX.finalPosition = 0f
        dispatchAddStarting(holder)
        additionAnimations.add(holder)
    }

    /**
     * Each custom list is flushed before super.endAnimations ends the animations the superclass
     * queued itself.
     */
    override fun endAnimations()
    {
        pendingAdditions.forEach { endPendingAdd(it, false) }
        additionAnimations.forEach { endRunningAdd(it, false) }
        pendingMoves.forEach { endPendingMove(it, false) }
        moveAnimations.forEach { endRunningMove(it, false) }
        pendingAdditions.clear()
        additionAnimations.clear()
        pendingMoves.clear()
        moveAnimations.clear()
        super.endAnimations()
    }

    override fun endAnimation(item : ViewHolder)
    {
        if (pendingAdditions.contains(item)) endPendingAdd(item)
        if (additionAnimations.contains(item)) endRunningAdd(item)
        if (pendingMoves.contains(item)) endPendingMove(item)
        if (moveAnimations.contains(item)) endRunningMove(item)
        super.endAnimation(item)
    }

    override fun animateMove(item : ViewHolder?, oldX : Int, oldY : Int, newX : Int, newY : Int) : Boolean
    {
        // A null holder is not animated and returns false.
        return item?.run {
            val view = itemView
            // Adding the current translation continues an interrupted move from where the view is
            // drawn: oldX 100 with translationX -20 gives fromX 80, so newX 150 gives deltaX 70
            // and a new translationX of -70.
            val fromX = oldX + itemView.translationX.toInt()
            val fromY = oldY + itemView.translationY.toInt()
            // Must follow the reads above, because ending a pending or running move can reset the
            // translation to zero.
            endAnimation(item)
            val deltaX = newX - fromX
            val deltaY = newY - fromY
            // No distance to travel, so the move is finished at once and false tells RecyclerView
            // nothing was queued.
            if (deltaX == 0 && deltaY == 0) {
                dispatchMoveFinished(item)
                false
            } else {
                // Keep the view visually at its old position; the pending springs move it back to zero
                if (deltaX != 0) view.translationX = -deltaX.toFloat()
                if (deltaY != 0) view.translationY = -deltaY.toFloat()
                pendingMoves.add(item)
                true
            }
        } ?: false
    }

    override fun isRunning() : Boolean
    {
        // Pending lists count as running so RecyclerView keeps waiting until every queued holder
        // has finished.
        return pendingAdditions.isNotEmpty()
                || additionAnimations.isNotEmpty()
                || pendingMoves.isNotEmpty()
                || moveAnimations.isNotEmpty()
                || super.isRunning()
    }

    override fun runPendingAnimations()
    {
        // The superclass first runs the animations it queued itself.
        super.runPendingAnimations()
        if (pendingAdditions.isNotEmpty()) {
            // Walking indices from the end keeps removeAt from shifting the entries still to be
            // visited.
            for (i in pendingAdditions.indices.reversed()) {
                animateAddImpl(pendingAdditions.removeAt(i))
            }
        }
        if (pendingMoves.isNotEmpty()) {
            for (i in pendingMoves.indices.reversed()) {
                animateChangeImpl(pendingMoves.removeAt(i))
            }
        }
    }


    @SuppressLint("RtlHardcoded")
    override fun animateAdd(holder : ViewHolder) : Boolean
    {
        // Starts invisible and shifted down by slideDistance; returning true asks RecyclerView to
        // call runPendingAnimations.
        holder.itemView.alpha = 0f
        holder.itemView.translationY = slideDistance
        pendingAdditions.add(holder)
        return true
    }
}
