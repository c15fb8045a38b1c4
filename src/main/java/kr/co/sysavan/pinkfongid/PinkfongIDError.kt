/*
 * Sorts failures from the sign-in flow into a closed set of error kinds, each of which may carry a
 * message for the user. from() classifies any Throwable: a PinkfongIDError passes through
 * unchanged, AppAuth exceptions are matched against specific constants, an IOException becomes a
 * network error, and anything else becomes EtcError. getErrorMessageForUser then reads the
 * subclass's localized text.
 */
package kr.co.sysavan.pinkfongid

import java.io.IOException

import kr.co.sysavan.sscore.SSShared

import net.openid.appauth.AuthorizationException

sealed class PinkfongIDError private constructor(th: Throwable) : Exception(th.message, th) {
    /**
     * Only NetworkError and ServerError override this, so AuthCancelled and EtcError give an empty
     * message for the user.
     */
    protected open val localizedErrorMessage: String = ""

    /**
     * Returns an empty string when there is no localized text. Otherwise, if the cause is an
     * AuthorizationException, its code is appended on a new line, e.g. "<network text>\nErrorCode:
     * <code>".
     */
    fun getErrorMessageForUser(): String {
        return if(localizedErrorMessage.isEmpty()) "" else if(cause is AuthorizationException) "${localizedErrorMessage}\nErrorCode: ${(cause as AuthorizationException).code}" else localizedErrorMessage
    }

    class NetworkError(th: Throwable) : PinkfongIDError(th) {
        override val localizedErrorMessage: String
            get() = SSShared.getAppctx().getString(R.string.pid_network_error)
    }

    class ServerError(th: Throwable) : PinkfongIDError(th) {
        override val localizedErrorMessage: String
            get() = SSShared.getAppctx().getString(R.string.pid_server_error)
    }

    class AuthCancelled(th: Throwable) : PinkfongIDError(th)

    class EtcError(th: Throwable) : PinkfongIDError(th)

    companion object {
        /**
         * AppAuth errors not listed below fall to EtcError.
         */
        fun from(th: Throwable): PinkfongIDError = when (th) {
            is PinkfongIDError -> th
            is AuthorizationException -> when (th) {
                AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW -> AuthCancelled(th)
                AuthorizationException.GeneralErrors.PROGRAM_CANCELED_AUTH_FLOW -> AuthCancelled(th)
                AuthorizationException.GeneralErrors.NETWORK_ERROR -> NetworkError(th)
                AuthorizationException.AuthorizationRequestErrors.SERVER_ERROR -> ServerError(th)
                AuthorizationException.AuthorizationRequestErrors.TEMPORARILY_UNAVAILABLE -> ServerError(th)
                else -> EtcError(th)
            }
            is IOException -> NetworkError(th)
            else -> EtcError(th)
        }
    }
}
