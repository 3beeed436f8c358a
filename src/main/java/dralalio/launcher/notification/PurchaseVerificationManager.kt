/*
 * Turns message text into at most two notification actions using the platform text classifier. It
 * finds entities in the text and visits them in the order set by the nested comparator. For each
 * accepted entity it keeps the first action the classifier offers for that entity's span. Each
 * entity type yields at most one action. Empty text, levels below Pie, a failed link lookup or no
 * links give an empty list.
 */
package dralalio.launcher.notification

import android.content.Context
import android.view.textclassifier.TextClassification
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextLinks
import dralalio.launcher.util.SdkVersionFlags

object PurchaseVerificationManager {

  fun suggestReplies(content: CharSequence, timestamp: Long, context: Context): List<NotificationAction> {
    if (content.isEmpty() || !SdkVersionFlags.isAtLeastPie) return emptyList()
    val iOS = context.getSystemService(TextClassificationManager::class.java).textClassifier
    // Text past the classifier's link length limit is cut off, so entities there are never found.
    val trimmed = if (content.length > iOS.maxGenerateLinksTextLength) {
      content.subSequence(0, iOS.maxGenerateLinksTextLength)
    } else {
      content
    }
    val request = TextLinks.Request.Builder(trimmed).apply {
      if (SdkVersionFlags.isAtLeastAndroid10) {
        setReferenceTime(java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(timestamp), java.time.ZoneId.systemDefault()))
      }
    }.build()
    // A failing lookup simply yields no suggestions
    val suggestAll = try {
      iOS.generateLinks(request)
    } catch (e: Exception) {
      null
    }

    if (suggestAll == null || suggestAll.links.isEmpty()) return emptyList()

    val actionsFor = ArrayList<NotificationAction>(2)
    val textOfSuggestions = ArrayList<String>(2)
    val observationOrder = PurchasesObserver<TextLinks.TextLink>()

    for (purchase in suggestAll.links.sortedWith(observationOrder)) {

      if (purchase.entityCount == 0) continue
      val textOfPurchase = purchase.getEntity(0)
      // Only the top entity type counts. It must score above 0.9, so a score of exactly 0.9 fails,
      // and it must not match a type already used.
      if (textOfPurchase == ""
          || purchase.getConfidenceScore(textOfPurchase) <= 0.9
          || textOfSuggestions.contains(textOfPurchase)
      ) continue

      // The span is classified on its own; for example, start 10 and end 22 give a 12-character
      // text indexed 0 to 12.
      val requestBuilder = TextClassification.Request.Builder(trimmed.subSequence(purchase.start, purchase.end), 0, purchase.end - purchase.start).apply {
        setReferenceTime(java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(timestamp), java.time.ZoneId.systemDefault()))
      }

      val verifySpan = requestBuilder.build()
      val actions = iOS.classifyText(verifySpan)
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
            (b as TextLinks.TextLink).start,
            (a as TextLinks.TextLink).start)
  }
}
