package app.launcher

/**
 * Marker interface without members.
 */
interface ItemMarker
