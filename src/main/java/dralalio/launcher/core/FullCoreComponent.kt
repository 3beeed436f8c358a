package dralalio.launcher.core

import app.launcher.FeedManager
import app.launcher.OnboardingFlags
import app.launcher.ThemingManager
import app.launcher.UpdateChecker
import app.launcher.WorkspaceModel

import dralalio.launcher.lock_screen.LockScreenManager
import dralalio.launcher.notification.NotificationManager
import dralalio.launcher.purchase.PurchaseModel
import dralalio.launcher.text.FontManager

open class FullCoreComponent(args: LauncherComponent.Config) : CoreComponent(args) {
    var notificationController: NotificationManager = NotificationManager(this)
        private set
    val purchaseManager: PurchaseModel = PurchaseModel(this, args.source)
    val billingFlow: OnboardingFlags = OnboardingFlags(this, purchaseManager)
    val textEditor: FontManager = FontManager(this, context, preferences, purchaseManager, activityEventHub)
    val ratingPrompt: WorkspaceModel = WorkspaceModel(this, args.source)
    val shareHandler: FeedManager = FeedManager(this, ratingPrompt, args.source)
    val lifecycleHelper: ThemingManager = ThemingManager.getInstance(this)
    val lockScreen: LockScreenManager = LockScreenManager(this, purchaseManager)
    val wallpaperManager: UpdateChecker = UpdateChecker(this)
}
