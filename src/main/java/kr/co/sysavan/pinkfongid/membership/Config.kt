/*
 * Holds the fixed membership settings: the store market, how server requests time out and retry,
 * and screen orientation. Instances are made only through its Builder.
 */
package kr.co.sysavan.pinkfongid.membership

/**
 * The private constructor leaves Builder as the only way to make one.
 */
class Config private constructor(val market: Market, val server: Server, val isScreenVertical: Boolean) {
    sealed class Market {
        object Google : Market()
        class Amazon(val isTest: Boolean) : Market()
    }

    sealed class Server(val isTest: Boolean, val timeoutMillis: Long, val retryCount: Int) {
        /** Server requests use timeoutMillis per try and retry retryCount more times. */
        class Interactive(isTest: Boolean, timeoutMillis: Long, retryCount: Int) : Server(isTest, timeoutMillis, retryCount)
    }

    class Builder {
        private var market: Market = Market.Google
        /**
         * Defaults: the live server, 10 s per try and one retry, so two tries in all; the market
         * defaults to Google and isScreenVertical to false.
         */
        private var server: Server = Server.Interactive(false, 10000L, 1)
        private var vertical = false
        fun setMarket(market: Market) = apply { this.market = market }
        fun setServer(server: Server) = apply { this.server = server }
        /**
         * There is no way back to false; once set, a builder stays vertical.
         */
        fun setScreenVertical() = apply { vertical = true }
        fun build() = Config(market, server, vertical)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
