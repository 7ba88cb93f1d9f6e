// Stand-in for the cloud palm recognition server (a server that can't be had): a small HTTP server on
// 127.0.0.1 that stores users with their palm templates, identifies palm features by the scanner
// stand-ins' own matching rule and sends payments through RmozManager.
package stubs.cloud

import com.brilario.data.cloud.AuthSignRequest
import com.brilario.data.cloud.AuthSignResponse
import com.brilario.data.cloud.AuthenticateRequest
import com.brilario.data.cloud.AuthenticateResponse
import com.brilario.data.cloud.DeleteUserResponse
import com.brilario.data.cloud.RegisterRequest
import com.brilario.data.cloud.RegisterResponse
import com.brilario.data.cloud.UserInfo
import com.brilario.data.cloud.UserListResponse
import com.brilario.rmoz.RmozManager
import com.google.gson.Gson
import com.solderex.palmvein.service.SDPVServiceAgent
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import java.net.InetSocketAddress
import java.util.Base64

/**
 * Cloud palm server on 127.0.0.1:[port] (0 = any free port). Users are kept in memory.
 *
 * API (JSON bodies, the classes of com.brilario.data.cloud):
 * - POST   /api/v1/users/register         RegisterRequest -> RegisterResponse
 * - POST   /api/v1/authenticate           AuthenticateRequest -> AuthenticateResponse
 * - POST   /api/v1/authenticate-and-sign  AuthSignRequest -> AuthSignResponse
 * - GET    /api/v1/users                  -> UserListResponse
 * - GET    /api/v1/users/{userId}         -> UserInfo (404 for an unknown user)
 * - DELETE /api/v1/users/{userId}         -> DeleteUserResponse (404 for an unknown user)
 * - GET    /health                        -> {"status":"ok"}
 * A failed identification or a refused payment is a 200 answer with success=false and a message.
 */
class CloudPalmServerStub(private val rmoz: RmozManager, private val port: Int = 0) {

    /**
     * A registered user: what the server reports, plus the mnemonic and the template
     * (n ROI images of 128 x 128 bytes).
     */
    private class StoredUser(val info: UserInfo, val mnemonic: String, val template: ByteArray)

    private val gson = Gson()
    private val users = LinkedHashMap<String, StoredUser>()
    private var nextPalmId = 1
    private var server: HttpServer? = null

    /**
     * Binds to 127.0.0.1 and starts serving; returns the bound port.
     */
    fun start(): Int {
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        httpServer.createContext("/") { exchange -> handle(exchange) }
        httpServer.start()
        server = httpServer
        return httpServer.address.port
    }

    /**
     * Stops serving at once.
     */
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        val method = exchange.requestMethod
        try {
            when {
                method == "GET" && path == "/health" -> reply(exchange, 200, mapOf("status" to "ok"))
                method == "POST" && path == "/api/v1/users/register" ->
                    reply(exchange, 200, register(body(exchange, RegisterRequest::class.java)))
                method == "POST" && path == "/api/v1/authenticate" ->
                    reply(exchange, 200, authenticate(body(exchange, AuthenticateRequest::class.java)))
                method == "POST" && path == "/api/v1/authenticate-and-sign" ->
                    reply(exchange, 200, authenticateAndSign(body(exchange, AuthSignRequest::class.java)))
                method == "GET" && path == "/api/v1/users" ->
                    reply(exchange, 200, UserListResponse(true, synchronized(users) { users.values.map { it.info } }))
                method == "GET" && path.startsWith("/api/v1/users/") -> {
                    val user = synchronized(users) { users[path.substringAfterLast('/')] }
                    if (user != null) reply(exchange, 200, user.info)
                    else reply(exchange, 404, mapOf("success" to false, "message" to "User not found"))
                }
                method == "DELETE" && path.startsWith("/api/v1/users/") -> {
                    val removed = synchronized(users) { users.remove(path.substringAfterLast('/')) }
                    if (removed != null) reply(exchange, 200, DeleteUserResponse(true, "User deleted"))
                    else reply(exchange, 404, DeleteUserResponse(false, "User not found"))
                }
                else -> reply(exchange, 404, mapOf("success" to false, "message" to "Not found"))
            }
        } catch (e: Throwable) {
            // Errors too (a missing native library): the client gets an answer instead of a hang.
            reply(exchange, 500, mapOf("success" to false, "message" to (e.message ?: e.toString())))
        }
    }

    /**
     * Stores the user (replacing one with the same id) and gives its template a new palm id.
     */
    private fun register(request: RegisterRequest): RegisterResponse {
        val template = Base64.getDecoder().decode(request.template)
        val palmId = synchronized(users) {
            val id = "palm-${nextPalmId++}"
            val info = UserInfo(request.userId, request.name, request.walletAddress, request.publicKeyHex, id)
            users[request.userId] = StoredUser(info, request.mnemonic, template)
            id
        }
        return RegisterResponse(true, palmId, "User registered")
    }

    private fun authenticate(request: AuthenticateRequest): AuthenticateResponse {
        val (user, score) = bestMatch(request.feature, request.threshold)
            ?: return AuthenticateResponse(success = false, message = NO_MATCH)
        return AuthenticateResponse(true, user.info.palmId, user.info, score, user.mnemonic, "Authenticated")
    }

    /**
     * Identifies the palm, then pays amount (major units) from the matched user's wallet to toAddress.
     * The node gives one transaction id; it is answered as both txId and txHash.
     */
    private fun authenticateAndSign(request: AuthSignRequest): AuthSignResponse {
        val (user, _) = bestMatch(request.feature, request.threshold)
            ?: return AuthSignResponse(success = false, message = NO_MATCH)
        val result = runBlocking {
            rmoz.sendAtomicPayment(
                user.mnemonic,
                request.toAddress,
                rmoz.toMinorUnits(request.amount.toDouble()),
                request.memo ?: "RMOZ Pay Transaction"
            )
        }
        return result.fold(
            onSuccess = { tx -> AuthSignResponse(true, "Transaction sent", user.info, tx.txId, tx.txId) },
            onFailure = { e -> AuthSignResponse(false, e.message ?: "Payment failed") }
        )
    }

    /**
     * The stored user whose template scores highest against the probe (base64 of one ROI), if that
     * score is at least threshold.
     */
    private fun bestMatch(featureBase64: String, threshold: Int): Pair<StoredUser, Int>? {
        val probe = Base64.getDecoder().decode(featureBase64)
        val candidates = synchronized(users) { users.values.toList() }
        if (candidates.isEmpty()) return null
        val probeFeature = PalmMatcher.feature(probe.copyOf(PalmMatcher.ROI_SIZE)) ?: return null
        return candidates
            .mapNotNull { user -> PalmMatcher.score(probeFeature, user.template)?.let { user to it } }
            .filter { it.second >= threshold }
            .maxByOrNull { it.second }
    }

    private fun <T> body(exchange: HttpExchange, type: Class<T>): T =
        exchange.requestBody.reader(Charsets.UTF_8).use { gson.fromJson(it, type) }

    private fun reply(exchange: HttpExchange, status: Int, value: Any) {
        val bytes = gson.toJson(value).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /**
     * The scanner stand-ins' matching rule, through the native service library. In its own object so
     * that SDPVServiceAgent, whose static init loads libSDPVServiceJNI, is first touched when matching.
     */
    private object PalmMatcher {
        const val ROI_SIZE = 128 * 128
        private const val FEATURE_SIZE = 4096
        private const val TEMPLATE_SIZE = 20480

        /** The native functions do not validate the handle; any non-zero value serves. */
        private const val HANDLE = 1L

        /**
         * Traditional feature (4096 bytes) of one 128 x 128 ROI, or null if extraction fails.
         */
        fun feature(roi: ByteArray): ByteArray? {
            val feature = ByteArray(FEATURE_SIZE)
            val code = SDPVServiceAgent.getInstance()
                .sdpv_service_extract_feature(HANDLE, roi, 128, 128, feature, IntArray(1))
            return if (code == 0) feature else null
        }

        /**
         * Match score 0..100 of probeFeature against the template merged from the stored ROIs, or
         * null if they do not match.
         */
        fun score(probeFeature: ByteArray, rois: ByteArray): Int? {
            val count = rois.size / ROI_SIZE
            if (count == 0) return null
            val features = ByteArray(count * FEATURE_SIZE)
            for (i in 0 until count) {
                val feature = feature(rois.copyOfRange(i * ROI_SIZE, (i + 1) * ROI_SIZE)) ?: return null
                feature.copyInto(features, i * FEATURE_SIZE)
            }
            val agent = SDPVServiceAgent.getInstance()
            val template = ByteArray(TEMPLATE_SIZE)
            if (agent.sdpv_service_merge_feature(HANDLE, features, FEATURE_SIZE, count, 0, template, IntArray(1)) != 0) {
                return null
            }
            val indexMatch = IntArray(2)
            val code = agent.sdpv_service_identify_feature(
                HANDLE, probeFeature, FEATURE_SIZE, template, TEMPLATE_SIZE, 1,
                indexMatch, ByteArray(TEMPLATE_SIZE), IntArray(1)
            )
            return if (code == 0) indexMatch[1] else null
        }
    }

    companion object {
        private const val NO_MATCH = "No matching palm found"
    }
}
