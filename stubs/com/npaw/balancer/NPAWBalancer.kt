// Stand-in for the analytics SDK (not the maker's code): no CDN balancing, the balancer only holds
// the OkHttpClient that requests go through.
package com.npaw.balancer

import okhttp3.OkHttpClient

class NPAWBalancer(val balancer: Balancer? = Balancer()) {

    class Balancer(var client: OkHttpClient? = null) {
        fun setCustomOkHttpClient(client: OkHttpClient) {
            this.client = client
        }
    }
}
