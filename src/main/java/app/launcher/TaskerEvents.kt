package app.launcher

import dralalio.launcher.core.LauncherComponent

/** A request that the contextual profiles be shown again. */
class RefreshEvent

/** Tells the home page's contextual section about the automation apps and the profiles that they edit. */
class TaskerEvents(private val launcher: LauncherComponent) {
    private val section get() = launcher.modelManager.fabState.getWidgetsController()

    fun getDispatcher() = this

    /** An automation app is installed: the profiles' cards load. */
    fun postInstalled() {
        section.reset()
        section.initialize()
    }

    /** No automation app is left: the cards go. */
    fun postNotInstalled() = section.reset()

    /** A profile was edited: its card shows its new apps. */
    fun saveProfile(task: ContextualProfile) = section.replaceCard(task, launcher.shareModel.createFeed(task.feedType))

    fun dispatch(event: RefreshEvent) = postInstalled()
}
