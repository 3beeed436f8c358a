package core

/** The product of a promotion (ShortcutEntity's): the offer, which ends at its endTime. */
typealias PurchaseProduct = dralalio.launcher.purchase.PromotionOffer
