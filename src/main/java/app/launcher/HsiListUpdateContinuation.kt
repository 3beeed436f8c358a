/*
 * Suspend function object that reads the current search term and asks SearchScreen to build search
 * items for it within the given coroutine scope.
 */
package app.launcher

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class HsiListUpdateContinuation(
        private val searchScreen: SearchScreen,
        private val searchTerm: AtomicReference<String?>
) : suspend (CoroutineScope) -> Any?
{
    override suspend fun invoke(scope: CoroutineScope): Any?
    {
        // The term must be set before invoke, because a null value makes this cast throw.
        val input = searchTerm.get() as String
        val fastscroll = searchScreen.normalizer

        return searchScreen.buildSearchItems(input, null, scope)
    }
}
