package com.npaw.media3.exoplayer

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.npaw.balancer.NPAWBalancer
import com.npaw.balancer.utils.extensions.Log.balancer
import com.npaw.shared.extensions.Log
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * Wraps an optional plugin so Media3 can load media over the plugin's OkHttp client, or over a
 * logging fallback client when that client can't be reached.
 */
class Media3ExoPlayerBalancer(private val npawPlugin: NPAWBalancer?) {

    /**
     * Base for fallback clients; with no plugin, setCustomOkHttpClient replaces it, so call that
     * before building factories.
     */
    private var fallbackClient: OkHttpClient = OkHttpClient()
    private val fallbackInterceptor = Interceptor {chain ->
        chain.request().also {
            Log.balancer.debug("Cannot intercept $it with Balancer due to null reference")
        }.let {
            chain.proceed(it)
        }
    }

    private fun getHttpClient(): OkHttpClient {
        // Falls back when the plugin, its balancer or its client is null; each fallback call
        // builds a new client and logs an error.
        return npawPlugin?.balancer?.client ?: (fallbackClient.newBuilder().also {
            Log.balancer.error("Cannot intercept requests with Balancer due to null reference")
        }.addInterceptor(fallbackInterceptor).build())
    }

    @OptIn(UnstableApi::class)
    fun getDataSourceFactory(): DataSource.Factory {
        val client = getHttpClient()

        // The client is resolved once here, so later client changes don't reach a factory that
        // already exists.
        return OkHttpDataSource.Factory(client::newCall)
    }

    @OptIn(UnstableApi::class)
    fun getDataSourceFactory(headers: Map<String, String>?): DataSource.Factory {
        // A null or empty map gives the plain factory with no header interceptor.
        headers ?: return getDataSourceFactory()
        if (headers.isEmpty()) return getDataSourceFactory()

        val okHttpClient = getHttpClient()
            .newBuilder().addInterceptor { chain ->
                val original = chain.request()
                val requestBuilder = original.newBuilder()
                // addHeader appends, so a header already on the request keeps its old value and
                // gains a second one.
                headers.forEach { (key, value) ->
                    requestBuilder.addHeader(key, value)
                }
                val request = requestBuilder.build()
                chain.proceed(request)
            }.build()

        return OkHttpDataSource.Factory(okHttpClient::newCall)
    }

    fun setCustomOkHttpClient(okHttpClient: OkHttpClient): Media3ExoPlayerBalancer {
        if (npawPlugin == null) {
            fallbackClient = okHttpClient
        } else {
            npawPlugin.balancer!!.setCustomOkHttpClient(okHttpClient)
        }
        return this
    }

    /**
     * Uses the headerless factory.
     */
    fun getMediaSourceFactory(): DefaultMediaSourceFactory {
        return DefaultMediaSourceFactory(getDataSourceFactory())
    }

}
