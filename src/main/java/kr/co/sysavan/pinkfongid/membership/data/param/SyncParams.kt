/*
 * Carries the optional callback that MembershipManager.sync reports to, set through the Builder.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.Result

/**
 * A null callback means the sync result is dropped.
 */
class SyncParams private constructor(val callback: ((Result<List<String>>) -> Unit)?) {
    class Builder {
        private var callback: ((Result<List<String>>) -> Unit)? = null
        fun setCallback(callback: (Result<List<String>>) -> Unit) = apply { this.callback = callback }
        fun build() = SyncParams(callback)
    }
}
