package dralalio.launcher.backend.model.common

/**
 * Converts a temperature value from Celsius to Fahrenheit.
 *
 * @receiver The temperature value in Celsius.
 * @return The converted temperature in Fahrenheit.
 */
fun Float.toFahrenheit(): Float = this * 1.8f + 32f
