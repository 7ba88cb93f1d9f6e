package com.brilario.rmoz

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.spongycastle.crypto.Digest
import org.spongycastle.crypto.digests.RIPEMD160Digest
import org.spongycastle.crypto.digests.SHA256Digest
import org.spongycastle.crypto.digests.SHA512Digest
import org.spongycastle.crypto.ec.CustomNamedCurves
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.spongycastle.crypto.params.ECDomainParameters
import org.spongycastle.crypto.params.ECPrivateKeyParameters
import org.spongycastle.crypto.params.KeyParameter
import org.spongycastle.crypto.signers.ECDSASigner
import org.spongycastle.crypto.signers.HMacDSAKCalculator
import org.spongycastle.util.encoders.Hex
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.text.Normalizer

/**
 * A wallet's keys: the compressed secp256k1 public key (hex), its RMOZ address, and the private
 * key that signs its transfers.
 */
data class KeyPairInfo(
    val publicKeyHex: String,
    val addressRmz: String,
    internal val privateKey: BigInteger
)

/** A transfer the node accepted, under its transaction id. */
data class TxResult(val txId: String)

/**
 * Client of an RMOZ node at "$apiBaseUrl:$port": derives wallet keys from a mnemonic, checks
 * addresses, converts amounts, reads balances and sends signed transfers. Every call carries
 * apiToken in the X-Api-Token header.
 *
 * Node API: GET /balance/{address} answers {"address", "balance"}; POST /transfer takes
 * {"from", "to", "amount", "note", "nonce", "publicKey", "signature"} and answers {"txId"}.
 * A refusal is a 4xx status with {"error": message}.
 */
class RmozManager(apiBaseUrl: String, private val apiToken: String, port: String) {

    private val nodeUrl = "$apiBaseUrl:$port"
    private val http = OkHttpClient()
    private val gson = Gson()

    /**
     * The key pair of a mnemonic: the BIP-39 seed (PBKDF2-HMAC-SHA512 over the NFKD mnemonic,
     * salt "mnemonic", 2048 rounds); its first 32 bytes are the private key. Same mnemonic, same keys.
     */
    fun getKeyPairFromSeed(mnemonic: String): KeyPairInfo {
        val generator = PKCS5S2ParametersGenerator(SHA512Digest())
        val password = Normalizer.normalize(mnemonic, Normalizer.Form.NFKD).toByteArray()
        generator.init(password, "mnemonic".toByteArray(), 2048)
        val seed = (generator.generateDerivedMacParameters(512) as KeyParameter).key
        val privateKey = BigInteger(1, seed.copyOf(32))
        val publicKeyHex = Hex.toHexString(CURVE.g.multiply(privateKey).getEncoded(true))
        return KeyPairInfo(publicKeyHex, addressOf(publicKeyHex), privateKey)
    }

    /** True for "RMZ" followed by the Base58 of a 20-byte key hash and its 4-byte checksum. */
    fun isValidAddress(address: String): Boolean {
        if (!address.startsWith(ADDRESS_PREFIX)) return false
        val bytes = base58Decode(address.substring(ADDRESS_PREFIX.length)) ?: return false
        return bytes.size == 24 && checksum(bytes.copyOf(20)).contentEquals(bytes.copyOfRange(20, 24))
    }

    /** The address's balance on the node, in halalas. */
    suspend fun getBalance(address: String): Result<Long> = withContext(Dispatchers.IO) {
        runCatching { call(Request.Builder().url("$nodeUrl/balance/$address")).get("balance").asLong }
    }

    /** SAR to halalas (100 to the SAR), rounded half up to the halala. */
    fun toMinorUnits(amount: Double): Long =
        BigDecimal.valueOf(amount).movePointRight(2).setScale(0, RoundingMode.HALF_UP).toLong()

    /** Halalas to SAR. */
    fun toMajorUnits(halalas: Long): Double = BigDecimal.valueOf(halalas, 2).toDouble()

    /**
     * Sends amountInHalalas from the mnemonic's address to toAddress, signed with the mnemonic's
     * key (ECDSA over SHA-256 of [transferMessage]). A refusal by the node is a failure carrying
     * the node's error message.
     */
    suspend fun sendAtomicPayment(
        mnemonic: String,
        toAddress: String,
        amountInHalalas: Long,
        note: String
    ): Result<TxResult> = withContext(Dispatchers.IO) {
        runCatching {
            val keyPair = getKeyPairFromSeed(mnemonic)
            val nonce = System.currentTimeMillis()
            val message = transferMessage(keyPair.addressRmz, toAddress, amountInHalalas, note, nonce)
            val transfer = mapOf(
                "from" to keyPair.addressRmz,
                "to" to toAddress,
                "amount" to amountInHalalas,
                "note" to note,
                "nonce" to nonce,
                "publicKey" to keyPair.publicKeyHex,
                "signature" to sign(message, keyPair.privateKey)
            )
            val body = RequestBody.create(JSON, gson.toJson(transfer))
            TxResult(call(Request.Builder().url("$nodeUrl/transfer").post(body)).get("txId").asString)
        }
    }

    /** Runs a request with the token header; a refusal throws the node's "error" text. */
    private fun call(request: Request.Builder): JsonObject {
        http.newCall(request.header(TOKEN_HEADER, apiToken).build()).execute().use { response ->
            val text = response.body()?.string().orEmpty()
            if (!response.isSuccessful) {
                val error = runCatching { JsonParser.parseString(text).asJsonObject.get("error").asString }
                throw Exception(error.getOrNull() ?: "Node answered HTTP ${response.code()}")
            }
            return JsonParser.parseString(text).asJsonObject
        }
    }

    /** ECDSA signature of SHA-256(message): r and s, 64 hex digits each. */
    private fun sign(message: String, privateKey: BigInteger): String {
        val signer = ECDSASigner(HMacDSAKCalculator(SHA256Digest()))
        signer.init(true, ECPrivateKeyParameters(privateKey, DOMAIN))
        val (r, s) = signer.generateSignature(digest(SHA256Digest(), message.toByteArray()))
        return "%064x%064x".format(r, s)
    }

    companion object {
        private const val ADDRESS_PREFIX = "RMZ"
        private const val TOKEN_HEADER = "X-Api-Token"
        private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"
        private val JSON = MediaType.get("application/json; charset=utf-8")
        private val CURVE = CustomNamedCurves.getByName("secp256k1")
        private val DOMAIN = ECDomainParameters(CURVE.curve, CURVE.g, CURVE.n, CURVE.h)
        private val BASE = BigInteger.valueOf(58)

        /**
         * The address of a compressed public key (hex): "RMZ" + Base58(h + checksum), where
         * h = RIPEMD-160(SHA-256(key)) and checksum = the first 4 bytes of SHA-256(SHA-256(h)).
         */
        fun addressOf(publicKeyHex: String): String {
            val hash = digest(RIPEMD160Digest(), digest(SHA256Digest(), Hex.decode(publicKeyHex)))
            return ADDRESS_PREFIX + base58Encode(hash + checksum(hash))
        }

        /** The text a transfer's signature covers: its fields, one a line. */
        fun transferMessage(from: String, to: String, amount: Long, note: String, nonce: Long): String =
            listOf(from, to, amount, note, nonce).joinToString("\n")

        private fun digest(digest: Digest, data: ByteArray): ByteArray {
            digest.update(data, 0, data.size)
            return ByteArray(digest.digestSize).also { digest.doFinal(it, 0) }
        }

        private fun checksum(payload: ByteArray): ByteArray =
            digest(SHA256Digest(), digest(SHA256Digest(), payload)).copyOf(4)

        private fun base58Encode(bytes: ByteArray): String {
            val text = StringBuilder()
            var n = BigInteger(1, bytes)
            while (n.signum() > 0) {
                val (quotient, digit) = n.divideAndRemainder(BASE)
                text.append(ALPHABET[digit.toInt()])
                n = quotient
            }
            repeat(bytes.takeWhile { it == 0.toByte() }.size) { text.append('1') }
            return text.reverse().toString()
        }

        /** The bytes of a Base58 text, or null when it holds a character outside the alphabet. */
        private fun base58Decode(text: String): ByteArray? {
            var n = BigInteger.ZERO
            for (c in text) {
                val digit = ALPHABET.indexOf(c)
                if (digit < 0) return null
                n = n * BASE + BigInteger.valueOf(digit.toLong())
            }
            val body = n.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
            return ByteArray(text.takeWhile { it == '1' }.length) + body
        }
    }
}
