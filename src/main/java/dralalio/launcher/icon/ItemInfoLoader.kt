/*
 * Builds the item list for the preview dots dialog. It looks up a customization record for
 * PreviewComponent under the current user and loads that record's item if there is one. It then
 * appends whatever YCUirnFrLPSW.qcZmAGsKKuSHUh8P0aMxFCKs1AHO returns for the host model's allApps
 * items.
 */
package dralalio.launcher.icon

import app.launcher.ItemInfo
import app.launcher.PreviewComponent
import app.launcher.YCUirnFrLPSW

import kotlinx.coroutines.CoroutineScope

/**
 * Loads the item infos shown in the preview dots dialog.
 */
internal class ItemInfoLoader(private val scope: PreviewDotsLoop) :
    suspend (CoroutineScope) -> ArrayList<ItemInfo> {
    override suspend fun invoke(coroutineScope: CoroutineScope): ArrayList<ItemInfo> {
        val dao = scope.launcher.app.database.customizationDao()
        val component = PreviewComponent
        val tempInfo = dao.find(
            component.componentName.packageName,
            component.componentName.className,
            scope.launcher.app.users.myUser
        )
        // If find returns null or the record has no id, infoLoader stays null and the list holds
        // only the allApps-derived items.
        val infoLoader = tempInfo?.id?.let {
            scope.launcher.app.itemLoader.loadItem(it, true)
        }
        // The preview item, if any, comes before the other items.
        return ArrayList<ItemInfo>().apply {
            infoLoader?.let {
                add(
                    it
                ) }
            addAll(
                YCUirnFrLPSW.qcZmAGsKKuSHUh8P0aMxFCKs1AHO(
                    scope.parent.dialog.factory.host.model.allApps.items
                )
            )
        }
    }
}
