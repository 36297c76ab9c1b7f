package com.elrilix.whitelabel.util

/** A value holder that other threads read. */
class Variable<T>(initial: T) {
    /**
     * Volatile makes a write on one thread visible to readers on others; a read followed by a
     * write is still not atomic.
     */
    @Volatile
    var value: T = initial
}
