package com.sydelio.feature.session

/**
 * State of the account status refresh: whether a refresh is running and the
 * outcome of the last attempt, if any.
 */
data class AccountStatusRefresh(
    val isRefreshing: Boolean = false,
    val outcome: Outcome? = null,
) {
    /**
     * Null outcome means no attempt has finished yet.
     */
    enum class Outcome {
        STILL_INACTIVE,
        FAILED,
    }

    companion object {
        /**
         * Shared by all instances; equals, hashCode and copy ignore it.
         */
        @JvmField
        var counter: Int = 0
    }
}
