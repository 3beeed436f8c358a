package app.launcher

import dralalio.launcher.core.CoreComponent

/**
 * The hidden apps (section 9): a root feed whose items the most-used, recent and all-apps feeds
 * leave out; its items are the workspace's apps that the user hid.
 */
class WidgetFeed(manager: FeedManager, val workspace: WorkspaceModel, core: CoreComponent) : Feed(manager, core, 9, 0)
