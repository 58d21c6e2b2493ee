/*
 * Each scan filter mode has a fixed integer code, returned by value(). The codes match the order
 * up to AUTO2, which is 5, but ILLUSTRATION is 8, not 6, so anything that needs the code must call
 * value() rather than use ordinal.
 */
package de.dalrerex.sdk.ui

import androidx.annotation.Keep

@Keep
enum class ScanFilter {
    AUTO {
        override fun value(): Int {
            return 0
        }
    },
    GRAY {
        override fun value(): Int {
            return 1
        }
    },
    BLACKWHITE {
        override fun value(): Int {
            return 2
        }
    },
    ORIGINAL {
        override fun value(): Int {
            return 3
        }
    },
    TEXT {
        override fun value(): Int {
            return 4
        }
    },
    AUTO2 {
        override fun value(): Int {
            return 5
        }
    },
    ILLUSTRATION {
        override fun value(): Int {
            return 8
        }
    };

    abstract fun value(): Int
}
