package dralalio.launcher.shortcut

import dralalio.launcher.util.EntityException

internal object IntentStringValidator : (String) -> CharSequence {
    // Newline serves as the field separator, so it must not appear in the value.
    override fun invoke(value: String): CharSequence {
        if (value.contains("\n")) {
            throw EntityException("intent contains separator")
        }
        // The value is returned unchanged once it holds no newline.
        return value
    }
}
