// Stand-in for the RMOZ node (a server that can't be had): an HTTP server on loopback holding balances, answering balance queries and applying signed transfers.
package stubs.rmoz

import com.brilario.rmoz.RmozManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.spongycastle.crypto.digests.SHA256Digest
import org.spongycastle.crypto.ec.CustomNamedCurves
import org.spongycastle.crypto.params.ECDomainParameters
import org.spongycastle.crypto.params.ECPublicKeyParameters
import org.spongycastle.crypto.signers.ECDSASigner
import org.spongycastle.util.encoders.Hex
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * An RMOZ node on 127.0.0.1 holding the balances (halalas) it is started with.
 * Every request must carry apiToken in the X-Api-Token header.
 * - GET /balance/{address}: {"address", "balance"} (0 for an unknown address).
 * - POST /transfer {"from", "to", "amount", "note", "nonce", "publicKey", "signature"}: checks that
 *   publicKey gives the from address and signs the transfer, and that from holds the amount; then
 *   moves it and answers {"txId"}.
 * Refusals are a 4xx status with {"error": message}.
 */
class RmozNodeStub(private val apiToken: String, balances: Map<String, Long>, private val port: Int = 0) {

    private val balances = HashMap(balances)
    private val gson = Gson()
    private var server: HttpServer? = null

    /** Starts serving; returns the bound port. */
    fun start(): Int {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        this.server = server
        return server.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The address's balance in halalas. */
    fun balanceOf(address: String): Long = synchronized(balances) { balances[address] ?: 0L }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val (status, answer) = try {
            when {
                (exchange.requestHeaders.getFirst("X-Api-Token") ?: "") != apiToken ->
                    401 to error("Invalid API token")
                exchange.requestMethod == "GET" && path.startsWith("/balance/") -> {
                    val address = path.removePrefix("/balance/")
                    200 to mapOf("address" to address, "balance" to balanceOf(address))
                }
                exchange.requestMethod == "POST" && path == "/transfer" ->
                    transfer(JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject)
                else -> 404 to error("Not found")
            }
        } catch (e: Exception) {
            400 to error("Bad request: ${e.message}")
        }
        val bytes = gson.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Checks and applies one transfer: (status, answer). */
    private fun transfer(tx: JsonObject): Pair<Int, Map<String, Any>> {
        val from = tx.get("from").asString
        val to = tx.get("to").asString
        val amount = tx.get("amount").asLong
        val publicKey = tx.get("publicKey").asString
        val signature = tx.get("signature").asString
        val message = RmozManager.transferMessage(from, to, amount, tx.get("note").asString, tx.get("nonce").asLong)
        if (RmozManager.addressOf(publicKey) != from) return 400 to error("Public key does not match sender address")
        if (!verify(publicKey, message, signature)) return 400 to error("Invalid signature")
        synchronized(balances) {
            val funds = balances[from] ?: 0L
            if (funds < amount) return 400 to error("Insufficient balance: $funds halalas, $amount needed")
            balances[from] = funds - amount
            balances[to] = (balances[to] ?: 0L) + amount
        }
        return 200 to mapOf("txId" to Hex.toHexString(sha256(message + signature)))
    }

    /** Whether signature (r and s, 64 hex digits each) is the public key's ECDSA over SHA-256(message). */
    private fun verify(publicKeyHex: String, message: String, signature: String): Boolean {
        if (signature.length != 128) return false
        val point = DOMAIN.curve.decodePoint(Hex.decode(publicKeyHex))
        val verifier = ECDSASigner()
        verifier.init(false, ECPublicKeyParameters(point, DOMAIN))
        return verifier.verifySignature(
            sha256(message),
            BigInteger(signature.substring(0, 64), 16),
            BigInteger(signature.substring(64), 16)
        )
    }

    private fun sha256(text: String): ByteArray {
        val digest = SHA256Digest()
        val data = text.toByteArray()
        digest.update(data, 0, data.size)
        return ByteArray(digest.digestSize).also { digest.doFinal(it, 0) }
    }

    private fun error(message: String): Map<String, Any> = mapOf("error" to message)

    companion object {
        private val CURVE = CustomNamedCurves.getByName("secp256k1")
        private val DOMAIN = ECDomainParameters(CURVE.curve, CURVE.g, CURVE.n, CURVE.h)
    }
}
