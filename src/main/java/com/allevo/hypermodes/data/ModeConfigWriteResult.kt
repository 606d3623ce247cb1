package com.allevo.hypermodes.data

/** Result of one atomic compare-and-set attempt for the shared mode config. */
enum class ModeConfigWriteResult {
    WRITTEN,
    /**
     * The stored value changed since it was read; callers retry with a fresh read.
     */
    CONFLICT,
    FAILED
}
