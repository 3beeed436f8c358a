package app

import android.content.Context

/** Builds an offer's label from its string resources: [labelRes] filled with [detailRes], itself filled with [valueRes]. */
object TextResolver {
    fun buildLabel(context: Context, labelRes: Int, detailRes: Int, valueRes: Int): CharSequence =
        context.getString(labelRes, context.getString(detailRes, context.getString(valueRes)))
}
