/*
 * A sealed base for font choices: the choice by font file or by integer font type.
 */
package dralalio.launcher.text

sealed class FontOption
