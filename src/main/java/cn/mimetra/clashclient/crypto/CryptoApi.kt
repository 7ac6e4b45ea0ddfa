/*
 * Decrypts a server envelope. The device's X25519 private key combined with the server's ephemeral
 * public key gives a shared secret, and HKDF-SHA256 with the info string turns that secret into a
 * 32-byte AES key. AES-GCM, obtained from `AesGcmCipher` with the `SOFTWARE` source, then decrypts
 * the ciphertext with the tag appended. Key pairs are generated from `SecureRandom` with the same
 * `x25519` routine applied to base point 9. All curve math is `BigInteger` arithmetic modulo 2^255
 * − 19. Lengths are checked before any cipher work, and bad Base64 or wrong lengths raise
 * `ProtocolException`.
 */
package cn.mimetra.clashclient.crypto

import java.math.BigInteger
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min

/**
 * 订阅密文解密（"cncp/v1"）：
 * 1. 按 RFC 7748 计算 sharedSecret = X25519(priv, ephPub)；
 * 2. 用 HKDF-SHA256(salt = zeroes(32), info, length = 32) 派生 AES 密钥；
 * 3. AES-256-GCM(key, nonce = 12 B, tag = 16 B 拼到 ciphertext 后) 解出明文。
 *
 * X25519 使用 BigInteger 的纯 Kotlin 实现。
 */
object CryptoApi {
    /** 协议数据不合法时抛出的异常。 */
    class ProtocolException(
        message: String,
    ) : Exception(message)

    private val secureRandom = SecureRandom()

    /** 生成一对 X25519 临时密钥：私钥随机 32 B，公钥按标准流程推导。 */
    fun generateKeyPair(): Pair<ByteArray, ByteArray> {
        /**
         * The random bytes are returned unclamped. Clamping happens inside `x25519` on every use,
         * so the stored private key stays raw.
         */
        val priv = ByteArray(KEY_SIZE).also { secureRandom.nextBytes(it) }
        val pub = publicKeyFromPrivate(priv)
        return priv to pub
    }

    /** 由 32 B 私钥推导 X25519 公钥。 */
    fun publicKeyFromPrivate(privateKey: ByteArray): ByteArray {
        require(privateKey.size == KEY_SIZE) { "X25519 私钥必须是 32 字节" }
        // u = 9 的小端编码（公钥基点的固定坐标）。
        val nineBytes = ByteArray(32).also { it[0] = 9 }
        // The base point is u = 9, which is byte 0 set to 9 in little-endian order with the other
        // 31 bytes zero.
        return x25519(privateKey, nineBytes)
    }

    /**
     * 完整解密入口。
     *
     * @param privateKey 设备端 32 B 私钥。
     * @param ephPubBase64 服务端 32 B 临时公钥（Base64）。
     * @param ivBase64 12 B GCM nonce（Base64）。
     * @param tagBase64 16 B 鉴权标签（Base64）。
     * @param ciphertextBase64 不含 tag 的密文（Base64）。
     * @param info HKDF info 上下文字符串。
     * @return 解出的 UTF-8 字符串；长度不合法时抛 [ProtocolException]。
     */
    fun decryptEnvelope(
        privateKey: ByteArray,
        ephPubBase64: String,
        ivBase64: String,
        tagBase64: String,
        ciphertextBase64: String,
        info: String,
    ): String {
        val ephemeralPublicRaw = Base64Compat.decode(ephPubBase64)
        // The ephemeral key is checked before the private key, so when both are wrong only the
        // ephemeral length is reported.
        if (ephemeralPublicRaw.size != KEY_SIZE) {
            throw ProtocolException("服务端临时公钥长度不正确：${ephemeralPublicRaw.size}")
        }
        if (privateKey.size != KEY_SIZE) {
            throw ProtocolException("设备私钥长度不正确：${privateKey.size}")
        }

        // ECDH 阶段
        val sharedSecret = x25519(privateKey, ephemeralPublicRaw)
        // No salt is passed, so `hkdfSha256` uses 32 zero bytes. With `KEY_SIZE` 32, exactly one
        // HMAC block is produced.
        val aesKey = hkdfSha256(sharedSecret, info.toByteArray(Charsets.UTF_8), KEY_SIZE)

        // AES-GCM 解密
        val nonce = Base64Compat.decode(ivBase64)
        val tag = Base64Compat.decode(tagBase64)
        val ciphertext = Base64Compat.decode(ciphertextBase64)
        // All three fields are decoded first, but the checks cover only the nonce and tag lengths.
        // Ciphertext of any length, including empty, goes on to the cipher.
        if (nonce.size != GCM_IV_LENGTH) {
            throw ProtocolException("GCM nonce 长度不正确：${nonce.size}（应为 $GCM_IV_LENGTH）")
        }
        if (tag.size != GCM_TAG_LENGTH) {
            throw ProtocolException("GCM tag 长度不正确：${tag.size}（应为 $GCM_TAG_LENGTH）")
        }

        val secretSpec = SecretKeySpec(aesKey, "AES")
        // The tag length is given in bits: 16 × 8 = 128.
        val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH * 8, nonce)
        val cipher = AesGcmCipher.create(AesGcmCipher.KeySource.SOFTWARE, Cipher.DECRYPT_MODE, secretSpec, gcmSpec)

        // JCA 的 GCM 解密输入为 ciphertext || tag。
        val merged = ciphertext + tag
        // `doFinal` verifies the tag before returning any plaintext, so a wrong key or altered
        // data throws instead of yielding bytes. Invalid UTF-8 is replaced rather than rejected.
        return String(cipher.doFinal(merged), Charsets.UTF_8)
    }

    /* -------------------------------------------------------------------------------------------- */
    /* HKDF（RFC 5869，使用 HmacSHA256）                                                              */
    /* -------------------------------------------------------------------------------------------- */

    /**
     * 标准 HKDF-Extract + Expand。
     * - Extract：PRK = HMAC-SHA256(salt = zeros(32), IKM = ikm)
     * - Expand：T(1) = HMAC-SHA256(PRK, info || 0x01)，... 直到输出 [length] 字节。
     */
    fun hkdfSha256(
        ikm: ByteArray,
        info: ByteArray,
        length: Int,
        salt: ByteArray? = null,
    ): ByteArray {
        // A fresh `Mac` is used per call, so concurrent callers share no HMAC state.
        val mac = Mac.getInstance("HmacSHA256")
        val saltBytes = salt ?: ByteArray(32)
        mac.init(SecretKeySpec(saltBytes, "HmacSHA256"))
        // The extracted PRK is 32 bytes and becomes the HMAC key for the expand loop.
        val prk = mac.doFinal(ikm)

        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        val output = ByteArray(length)
        var prevBlock = ByteArray(0)
        var written = 0
        var counter = 1
        // For length 32, one block is computed and all 32 bytes are taken. For length 40, T(1)
        // gives 32 bytes, and T(2) = HMAC(T(1) ‖ info ‖ 0x02) supplies the last 8.
        while (written < length) {
            // `prevBlock` starts empty, so T(1) covers only `info` and the counter byte 0x01.
            mac.update(prevBlock)
            mac.update(info)
            mac.update(counter.toByte())
            val nextBlock = mac.doFinal()
            val take = min(nextBlock.size, length - written)
            System.arraycopy(nextBlock, 0, output, written, take)
            prevBlock = nextBlock
            written += take
            counter += 1
        }
        return output
    }

    /* -------------------------------------------------------------------------------------------- */
    /* 纯 Kotlin X25519（RFC 7748）：用 BigInteger 在 Curve25519 的蒙哥马利曲线上做梯子运算。     */
    /* -------------------------------------------------------------------------------------------- */

    fun x25519(
        scalar: ByteArray,
        uCoordinate: ByteArray,
    ): ByteArray {
        require(scalar.size == 32 && uCoordinate.size == 32) {
            "X25519 的标量与 u 坐标都必须是 32 字节"
        }

        val p = P25519
        val a24 = A24

        // Both inputs are copied before masking, so the caller's arrays are never modified.
        val k = clampScalar(scalar)
        val u = decodeUCoordinate(uCoordinate)

        // x_2 = 1, z_2 = 0, x_3 = u, z_3 = 1
        var x2 = BigInteger.ONE
        var z2 = BigInteger.ZERO
        var x3 = u
        var z3 = BigInteger.ONE
        var swap = 0

        // Bit 255 is always cleared by clamping, so the ladder starts at bit 254, which clamping
        // always sets.
        for (t in 254 downTo 0) {
            // Byte index `t shr 3` and bit `t and 7`. For example, t = 254 reads byte 31, bit 6,
            // and t = 3 reads byte 0, bit 3, which clamping clears.
            val bit = ((k[t shr 3].toInt() shr (t and 7)) and 1)
            // `swap` holds the previous bit, so the pair is exchanged only when consecutive scalar
            // bits differ.
            swap = swap xor bit
            // cswap
            if (swap == 1) {
                val tmpX = x2
                x2 = x3
                x3 = tmpX
                val tmpZ = z2
                z2 = z3
                z3 = tmpZ
            }
            // The current bit is remembered so that the next step, or the final step, can undo
            // this exchange.
            swap = bit

            val a = (x2 + z2).mod(p)
            val aa = (a * a).mod(p)
            val b = (x2 - z2).add(p).mod(p)
            val bb = (b * b).mod(p)
            val e = (aa - bb).add(p).mod(p)
            val c = (x3 + z3).mod(p)
            val d = (x3 - z3).add(p).mod(p)
            val da = (d * a).mod(p)
            val cb = (c * b).mod(p)
            val sumSquare = (da + cb).mod(p)
            x3 = (sumSquare * sumSquare).mod(p)
            val diffSquare = (da - cb).add(p).mod(p)
            // The differential addition multiplies by the base u, which stays fixed for the whole
            // ladder.
            z3 = (u * ((diffSquare * diffSquare).mod(p))).mod(p)
            x2 = (aa * bb).mod(p)
            // `z2` = E · (AA + a24 · E) finishes the doubling of the point held in `x2`/`z2`.
            z2 = (e * ((aa + (a24 * e).mod(p)).mod(p))).mod(p)
        }

        // Undoes a swap still pending from bit 0, so `x2`/`z2` hold the result.
        if (swap == 1) {
            x2 = x3
            z2 = z3
        }

        val z2Inverse = modInverse(z2)
        // Converts from projective form: u = x2 / z2 mod p.
        val result = (x2 * z2Inverse).mod(p)
        return encodeUCoordinate(result)
    }

    private fun clampScalar(scalarRaw: ByteArray): ByteArray {
        val clone = scalarRaw.copyOf()
        // Clears the low 3 bits, so 0xFF becomes 0xF8.
        clone[0] = (clone[0].toInt() and 0xf8).toByte()
        // Clears bit 7 and sets bit 6 of the top byte: 0xFF becomes 0x7F, and 0x00 becomes 0x40.
        clone[31] = ((clone[31].toInt() and 0x7f) or 0x40).toByte()
        return clone
    }

    private fun decodeUCoordinate(uRaw: ByteArray): BigInteger {
        val clone = uRaw.copyOf()
        // The top bit of the u coordinate is ignored, so inputs differing only in bit 255 decode
        // to the same value.
        clone[31] = (clone[31].toInt() and 0x7f).toByte()
        return littleEndianToBigInteger(clone)
    }

    private fun encodeUCoordinate(value: BigInteger): ByteArray {
        // Values are reduced modulo p first, so a result between p and 2^255 − 1 is written in its
        // reduced form.
        var remaining = value.mod(P25519)
        val out = ByteArray(32)
        var idx = 0
        // Writes bytes least-significant first and stops once the value is used up, leaving the
        // higher bytes zero.
        while (remaining.signum() != 0 && idx < 32) {
            out[idx] = remaining.and(BigInteger.valueOf(0xFFL)).toByte()
            remaining = remaining.shiftRight(8)
            idx += 1
        }
        return out
    }

    private fun littleEndianToBigInteger(bytesLE: ByteArray): BigInteger {
        // BigInteger 期望 big-endian；首位补 0x00 保证结果为正数。
        val withSign = ByteArray(bytesLE.size + 1)
        for (i in bytesLE.indices) {
            // Reverses the order and leaves `withSign[0]` as 0x00. For example, input byte 0 =
            // 0x09 lands at index 32, the least-significant end.
            withSign[bytesLE.size - i] = bytesLE[i]
        }
        return BigInteger(withSign)
    }

    private fun modInverse(value: BigInteger): BigInteger {
        // p 是质数，根据费马小定理 value^(p-2) 即模逆。
        if (value.signum() == 0) return BigInteger.ZERO
        val exponent = P25519.subtract(BigInteger.valueOf(2))
        // Raising to p − 2 gives the inverse because p is prime.
        return value.modPow(exponent, P25519)
    }

    /** 曲线参数 p = 2^255 - 19。 */
    private val P25519: BigInteger =
        BigInteger.valueOf(2).pow(255).subtract(BigInteger.valueOf(19))

    /** 曲线常数 (A-2)/4 = (486662 - 2) / 4 = 121665。 */
    private val A24: BigInteger = BigInteger.valueOf(121665)

    /* -------------------------------------------------------------------------------------------- */

    // 协议常量
    const val PROTOCOL = "cncp/v1"
    /**
     * Expands to "cncp/v1/config".
     */
    const val HKDF_INFO_CONFIG = "$PROTOCOL/config"
    /**
     * Used as the X25519 key length, the scalar and u-coordinate length, and the derived AES key
     * length.
     */
    private const val KEY_SIZE = 32
    private const val GCM_IV_LENGTH = 12
    /**
     * Also converted to bits for `GCMParameterSpec`: 16 × 8 = 128.
     */
    private const val GCM_TAG_LENGTH = 16
}
