package dralalio.launcher.notification

import android.content.Context
import app.launcher.ConfigProvider
import app.launcher.SmartReplyModel
import app.launcher.TextSplitter

object PurchaseVerificationManager {

  fun suggestReplies(content: CharSequence, timestamp: Long, context: Context): List<NotificationAction> {
    if (content.isEmpty()) return emptyList()
    val iOS = ConfigProvider.get(context).config
    val trimmed = if (content.length > iOS.maxLength) {
      content.subSequence(0, iOS.maxLength)
    } else {
      content
    }
    val request = SmartReplyModel.Request.Builder(trimmed).apply {
      setTimestamp(timestamp)
    }.build()
    // A failing lookup simply yields no suggestions
    val suggestAll = try {
      iOS.suggest(request)
    } catch (e: Exception) {
      null
    }

    if (suggestAll == null || suggestAll.suggestions.isEmpty()) return emptyList()

    val actionsFor = ArrayList<NotificationAction>(2)
    val textOfSuggestions = ArrayList<String>(2)
    val observationOrder = PurchasesObserver<SmartReplyModel.Suggestion>()

    for (purchase in suggestAll.suggestions.sortedWith(observationOrder)) {

      if (purchase.size == 0) continue
      val textOfPurchase = purchase.getText(0)
      if (textOfPurchase == ""
          || purchase.getConfidence(textOfPurchase) <= 0.9
          || textOfSuggestions.contains(textOfPurchase)
      ) continue

      val requestBuilder = TextSplitter.Span.Builder(trimmed.subSequence(purchase.start, purchase.end), 0, purchase.end - purchase.start).apply {
        setTimestamp(timestamp)
      }

      val verifySpan = requestBuilder.build()
      val actions = iOS.actionsFor(verifySpan)
      val first = actions.actions.firstOrNull() ?: continue

      actionsFor.add(NotificationAction.fromCompat(first, context))
      textOfSuggestions.add(textOfPurchase)

      if (actionsFor.size >= 2) break
    }
    return actionsFor
  }

  // Orders suggestions by descending start offset
  class PurchasesObserver<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(
            (b as SmartReplyModel.Suggestion).start,
            (a as SmartReplyModel.Suggestion).start)
  }
}
