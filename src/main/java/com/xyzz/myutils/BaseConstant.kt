package com.xyzz.myutils

/**
 * Build-wide constants of the util library.
 */
object BaseConstant {
    /**
     * Distribution channel of this build; callers strip the leading "_" where they need the bare name.
     */
    const val CHANNEL = "_official"
}
