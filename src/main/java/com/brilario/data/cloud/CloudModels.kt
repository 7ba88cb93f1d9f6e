package com.brilario.data.cloud

/*
 * Request and response bodies of the cloud palm server, sent and read as JSON by Gson.
 * Every property has a default, so Kotlin generates a no-argument constructor and Gson keeps the
 * default for a field the JSON leaves out.
 */

/**
 * Registration of a user and the palm template made by the SDK (base64, no line breaks).
 */
data class RegisterRequest(
    val userId: String = "",
    val name: String = "",
    val phone: String = "",
    val walletAddress: String = "",
    val publicKeyHex: String = "",
    val mnemonic: String = "",
    val template: String = ""
)

/**
 * Answer to a registration: the palm id the server gave the template, or a message on failure.
 */
data class RegisterResponse(
    val success: Boolean = false,
    val palmId: String? = null,
    val message: String? = null
)

/**
 * 1:N identification of a probe feature (base64). threshold is the lowest score (0..100) that
 * counts as a match; terminalId names the scanner that took the palm.
 */
data class AuthenticateRequest(
    val feature: String = "",
    val threshold: Int = 60,
    val terminalId: String? = null
)

/**
 * Answer to an identification: the matched palm, its user, the match score (0..100) and the
 * user's mnemonic, or a message on failure.
 */
data class AuthenticateResponse(
    val success: Boolean = false,
    val palmId: String? = null,
    val user: UserInfo? = null,
    val confidence: Int? = null,
    val mnemonic: String? = null,
    val message: String? = null
)

/**
 * Identification followed by a payment from the matched user's wallet on the given chain.
 * amount is in major units as text; fee is an optional network fee, also as text.
 */
data class AuthSignRequest(
    val feature: String = "",
    val threshold: Int = 60,
    val chain: String = "rmoz",
    val terminalId: String? = null,
    val toAddress: String = "",
    val amount: String = "",
    val asset: String? = null,
    val memo: String? = null,
    val fee: String? = null
)

/**
 * Answer to authenticate-and-sign: the matched user and the transaction's id and hash, or a
 * message on failure.
 */
data class AuthSignResponse(
    val success: Boolean = false,
    val message: String? = null,
    val user: UserInfo? = null,
    val txId: String? = null,
    val txHash: String? = null
)

/**
 * A registered user as the server reports it.
 */
data class UserInfo(
    val userId: String = "",
    val name: String = "",
    val walletAddress: String = "",
    val publicKeyHex: String? = null,
    val palmId: String = ""
)

/**
 * Answer to listing all users.
 */
data class UserListResponse(
    val success: Boolean = false,
    val users: List<UserInfo> = emptyList()
)

/**
 * Answer to deleting a user.
 */
data class DeleteUserResponse(
    val success: Boolean = false,
    val message: String? = null
)
