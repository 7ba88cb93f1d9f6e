package com.brilario.data.cloud

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * HTTP API of the cloud palm server. Paths are relative to the client's base URL.
 */
interface CloudApi {

    /**
     * Register a user with the palm template.
     */
    @POST("api/v1/users/register")
    suspend fun registerUser(@Body request: RegisterRequest): Response<RegisterResponse>

    /**
     * Identify a palm feature among all registered users.
     */
    @POST("api/v1/authenticate")
    suspend fun authenticateUser(@Body request: AuthenticateRequest): Response<AuthenticateResponse>

    /**
     * Identify a palm feature and send a payment from the matched user's wallet.
     */
    @POST("api/v1/authenticate-and-sign")
    suspend fun authenticateAndSign(@Body request: AuthSignRequest): Response<AuthSignResponse>

    /**
     * List all registered users.
     */
    @GET("api/v1/users")
    suspend fun getAllUsers(): Response<UserListResponse>

    /**
     * Get one user; the server answers 404 for an unknown id.
     */
    @GET("api/v1/users/{userId}")
    suspend fun getUser(@Path("userId") userId: String): Response<UserInfo>

    /**
     * Delete one user and its palm template.
     */
    @DELETE("api/v1/users/{userId}")
    suspend fun deleteUser(@Path("userId") userId: String): Response<DeleteUserResponse>

    /**
     * Health check; any 2xx answer means the server is up. The body is not read.
     */
    @GET("health")
    suspend fun health(): Response<Unit>
}
