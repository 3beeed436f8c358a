package app.launcher

/**
 * Joins both roles and declares no members of its own.
 */
interface WeatherDataSource : StateValue, ValueEmitter

/** The weather's state as a value to read; nothing in the launcher implements the source yet. */
interface StateValue

/** The weather's changes as values sent on. */
interface ValueEmitter
