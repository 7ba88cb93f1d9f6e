package com.brilario.data.cloud

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit client for the cloud palm server at [url].
 */
class CloudApiClient(url: String) {

    /**
     * Retrofit needs a base URL that ends with "/"; one is added when missing, so
     * "http://host:port" and "http://host:port/" reach the same paths.
     */
    val api: CloudApi = Retrofit.Builder()
        .baseUrl(if (url.endsWith("/")) url else "$url/")
        .client(OkHttpClient())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(CloudApi::class.java)

    /**
     * Calls the health endpoint: true for a 2xx answer, false for any other answer or failure.
     */
    suspend fun testConnection(): Boolean {
        return try {
            api.health().isSuccessful
        } catch (e: Exception) {
            false
        }
    }
}
