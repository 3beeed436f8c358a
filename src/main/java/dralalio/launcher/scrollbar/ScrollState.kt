/*
 * Three scroll states: idle, blocked scrolling, and scrolled.
 */
package dralalio.launcher.scrollbar

enum class ScrollState { IDLE, BLOCKED_SCROLL, SCROLLED }
