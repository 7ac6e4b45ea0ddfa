/*
 * Keeps a per-device identity (random id, key pair and a key id derived from the public key) in a
 * JSON file in the app's files directory, with the private key sealed by AES-GCM. loadOrCreate
 * either reads and checks that file or generates a key pair through CryptoApi and persists it. On
 * save, wrapPrivateKey gets the sealing key from getOrCreateKeystoreKey and records the level it
 * got in protection. On load, that stored level picks the same key source again. The in-memory
 * privateKey then serves decryptEnvelope, and wrapSecret/unwrapSecret reuse the same sealing key;
 * reset clears the file, the keystore entry and the fields.
 */
package cn.mimetra.clashclient.crypto

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * 设备身份。
 *
 * 设备私钥由 [CryptoApi] 生成，落盘时用一把 AES-256-GCM 密钥包一层：
 *   StrongBox（有）→ TEE 密钥 → 纯软件密钥。
 * 落盘文件 `device.json`（schemaVersion=2，记录保护等级 `protection`）。
 *
 * 字段：deviceId（"d_" + 32 hex）、keyId（"k1_" + 公钥 SHA-256 的 Base64 前 16 字符）、
 * 公钥、`privateKeyWrapped`、`privateKeyIv`、`protection`。
 */
class DeviceIdentity(private val context: Context) {

    /**
     * A computed getter, so each access builds a new File under filesDir.
     */
    private val file get() = File(context.filesDir, FILE_NAME)

    /**
     * These fields are empty until loadOrCreate, recreate or resetAndRecreate runs, and only
     * create, load and reset assign them.
     */
    var deviceId: String = ""
        private set
    var keyId: String = ""
        private set
    var publicKey: ByteArray = ByteArray(0)
        private set
    /**
     * Starts as "tee" until a wrap runs; wrapPrivateKey then overwrites it with the level actually
     * obtained.
     */
    var protection: String = PROTECTION_TEE
        private set
    private var privateKey: ByteArray = ByteArray(0)

    /**
     * False for "software" and for any other unrecognised string read back from the file.
     */
    val keystoreProtected: Boolean
        get() = protection == PROTECTION_STRONGBOX || protection == PROTECTION_TEE

    /** 最近一次 AES-GCM 探测日志（供日志面板展示）。 */
    fun getLastProbeLog(): String = AesGcmCipher.lastProbeLog()

    /** 读取已有身份，或首次创建。 */
    fun loadOrCreate() {
        // An existing but unreadable or invalid file throws from load rather than falling back to
        // create.
        if (file.exists()) load() else create()
    }

    /** 删除旧身份文件并创建新身份。 */
    fun recreate() {
        // Only the file is removed; the keystore entry survives, so the following wrap reuses it
        // and records "tee" (compare reset).
        file.delete()
        create()
    }

    private fun create() {
        // The key pair comes first because keyId is derived from the public key.
        val (priv, pub) = CryptoApi.generateKeyPair()
        // 16 random bytes become 32 hex characters, so deviceId is 34 characters long.
        deviceId = "d_" + randomHex(16)
        publicKey = pub
        privateKey = priv
        // The 32-byte digest encodes to 44 Base64 characters, of which the first 16 are kept; load
        // recomputes exactly this formula, so both must change together.
        keyId = "k1_" + Base64Compat.encode(sha256(pub)).substring(0, 16)
        // persist sets protection as a side effect, so the log below shows the level really used.
        persist()
        Log.i(TAG, "已创建设备身份 deviceId=$deviceId keyId=$keyId keystore=$keystoreProtected")
    }

    private fun load() {
        val text = try {
            file.readText(Charsets.UTF_8)
        } catch (e: Exception) {
            throw IllegalStateException("设备文件读取失败：${e.message}", e)
        }
        val obj = try {
            JSONObject(text)
        } catch (e: Exception) {
            throw IllegalStateException("设备文件已损坏，请清除应用数据后重试", e)
        }
        // A file without schemaVersion counts as 1 and is therefore rejected below.
        val schema = obj.optInt("schemaVersion", 1)
        // 旧格式不做升级，直接报错。
        if (schema < SCHEMA_VERSION) {
            throw IllegalStateException("设备文件是旧格式（v$schema），需要重建：请清除应用数据后重新登录")
        }
        val storedDeviceId = obj.optString("deviceId")
        val storedKeyId = obj.optString("keyId")
        val pubB64 = obj.optString("publicKey")
        val wrappedB64 = obj.optString("privateKeyWrapped")
        val ivB64 = obj.optString("privateKeyIv")
        // An empty or missing protection is read as "tee".
        val storedProtection = obj.optString("protection").ifEmpty { PROTECTION_TEE }

        // These are assigned before validation, so if a later check throws they keep the stored
        // values while publicKey and privateKey keep their previous ones.
        deviceId = storedDeviceId
        keyId = storedKeyId
        protection = storedProtection

        if (storedDeviceId.isEmpty() || storedKeyId.isEmpty() || pubB64.isEmpty()) {
            throw IllegalStateException("设备文件已损坏，请清除应用数据后重试")
        }
        if (wrappedB64.isEmpty() || ivB64.isEmpty()) {
            throw IllegalStateException("设备文件缺少私钥字段，请清除应用数据后重试")
        }

        publicKey = Base64Compat.decode(pubB64)
        if (publicKey.size != 32) {
            throw IllegalStateException("设备文件里的公钥长度不正确，请清除应用数据后重试")
        }

        // 解一层 AES-GCM 还原私钥；失败视为设备密钥失效。
        privateKey = try {
            unwrapPrivateKey(wrappedB64, ivB64, storedProtection)
        } catch (e: Exception) {
            Log.w(TAG, "解封私钥失败（protection=$storedProtection）：${e.message}")
            // Every unwrap failure (missing alias, tag mismatch, wrong length) becomes
            // KeystoreUnavailableException, which callers can catch apart from the plain
            // IllegalStateException of the parse checks.
            throw KeystoreUnavailableException("设备密钥已失效（可能被系统清除或换了签名），需要重新注册设备", e)
        }

        // 一致性校验：keyId 必须能从公钥复算出来；私钥必须与公钥匹配。
        val expectedKeyId =
            "k1_" + Base64Compat.encode(sha256(publicKey)).substring(0, 16)
        // Runs only after the private key was decrypted.
        if (storedKeyId != expectedKeyId) {
            throw IllegalStateException("设备文件的 keyId 与公钥不匹配，请清除应用数据后重试")
        }
        // Re-deriving the public key from the decrypted private key proves that the pair belongs
        // together.
        val derivedPublic = CryptoApi.publicKeyFromPrivate(privateKey)
        if (!derivedPublic.contentEquals(publicKey)) {
            throw IllegalStateException("设备私钥与公钥不匹配，请清除应用数据后重试")
        }
        Log.i(TAG, "设备身份已就绪 deviceId=$deviceId keystore=$keystoreProtected")
    }

    private fun persist() {
        val (wrapped, iv) = wrapPrivateKey(privateKey)
        val obj = JSONObject().apply {
            put("schemaVersion", SCHEMA_VERSION)
            put("deviceId", deviceId)
            put("keyId", keyId)
            put("publicKey", Base64Compat.encode(publicKey))
            put("privateKeyWrapped", Base64Compat.encode(wrapped))
            put("privateKeyIv", Base64Compat.encode(iv))
            put("protection", protection)
            // createdAt is written here but load never reads it.
            put("createdAt", System.currentTimeMillis())
        }
        // 原子写：先写临时文件再改名，避免半写入。
        val tmp = File(context.filesDir, "$FILE_NAME.tmp")
        // The temp file is renamed over the real file; if the rename fails, the temp file is
        // deleted and nothing is replaced.
        tmp.writeText(obj.toString(), Charsets.UTF_8)
        if (!tmp.renameTo(file)) {
            tmp.delete()
            throw IllegalStateException("设备文件写入失败")
        }
    }

    /** 将保护等级映射为本次实际使用的密钥后端。 */
    private fun keySourceFor(protection: String): AesGcmCipher.KeySource = when (protection) {
        // "strongbox", "tee" and any other string all map to the keystore source.
        PROTECTION_SOFTWARE -> AesGcmCipher.KeySource.SOFTWARE
        else -> AesGcmCipher.KeySource.ANDROID_KEYSTORE
    }

    /** 用 Keystore（或软件保底）密钥做 AES-GCM 加密，同时更新保护等级。返回 (密文, IV)。 */
    private fun wrapPrivateKey(plain: ByteArray): Pair<ByteArray, ByteArray> {
        // The first call may generate the keystore key; later calls reuse it.
        val (key, protection) = getOrCreateKeystoreKey()
        // This also runs through wrapSecret, so sealing a secret updates the instance's protection
        // too.
        this.protection = protection

        val cipher = AesGcmCipher.create(keySourceFor(protection), Cipher.ENCRYPT_MODE, key)
        val ciphertext = cipher.doFinal(plain)
        // No IV is passed in: randomized encryption is required for the keystore key, so the
        // cipher generates the IV and it is read back here.
        val iv = cipher.iv

        // GCM here uses a 12-byte IV; any other size aborts before anything is stored.
        check(iv != null && iv.size == GCM_IV_LENGTH) {
            "GCM IV 异常：${iv?.size ?: "null"}"
        }
        return ciphertext to iv
    }

    /** 软件保底密钥：SHA-256(包名 + 首个签名的 Base64 + 固定盐)。 */
    private fun deriveSoftwareKey(): ByteArray {
        val sb = StringBuilder()
        // If the signature cannot be read, the key comes from the package name and salt alone; the
        // input stays the same on each call, so decryption rebuilds the same 32-byte AES-256 key.
        sb.append(context.packageName)
        try {
            @Suppress("DEPRECATION")
            val pkg = context.packageManager.getPackageInfo(
                context.packageName, PackageManager.GET_SIGNATURES
            )
            @Suppress("DEPRECATION")
            pkg.signatures?.firstOrNull()?.toByteArray()?.let {
                sb.append(Base64Compat.encode(it))
            }
        } catch (e: Exception) {
            Log.w(TAG, "读取应用签名失败：${e.message}")
        }
        sb.append(SOFTWARE_KEY_SALT)
        return sha256(sb.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * 用设备密钥（Keystore AES 或软件保底密钥）加密一段 secret。
     *
     * 返回 (b64(密文), b64(IV), protection)。
     */
    fun wrapSecret(plain: ByteArray): Triple<String, String, String> {
        // The returned protection is the level just used, and unwrapSecret must later receive that
        // same string.
        val (ct, iv) = wrapPrivateKey(plain)
        return Triple(Base64Compat.encode(ct), Base64Compat.encode(iv), protection)
    }

    /** 解封 [wrapSecret] 封装的 secret；expectedSize > 0 时校验长度。 */
    fun unwrapSecret(
        wrappedB64: String,
        ivB64: String,
        protectionLevel: String,
        expectedSize: Int = 0
    ): ByteArray {
        val bytes = decryptWrapped(wrappedB64, ivB64, protectionLevel)
        // An expectedSize of 0 or below skips the length check.
        if (expectedSize > 0 && bytes.size != expectedSize) {
            throw IllegalStateException("解出的内容长度不正确：${bytes.size}（期望 $expectedSize）")
        }
        return bytes
    }

    private fun unwrapPrivateKey(wrappedB64: String, ivB64: String, protection: String): ByteArray {
        val plain = decryptWrapped(wrappedB64, ivB64, protection)
        // The private key must decrypt to exactly 32 bytes.
        if (plain.size != 32) throw IllegalStateException("解出的私钥长度不正确：${plain.size}")
        return plain
    }

    /** 按当前保护等级取对应 KEK，AES-GCM 解密（供解私钥 / 解 secret 共用）。 */
    private fun decryptWrapped(wrappedB64: String, ivB64: String, protection: String): ByteArray {
        val encRaw = Base64Compat.decode(wrappedB64)
        val iv = Base64Compat.decode(ivB64)
        // Both checks run before any key lookup or keystore access.
        if (encRaw.isEmpty()) throw IllegalStateException("密文是空的")
        if (iv.size != GCM_IV_LENGTH) throw IllegalStateException("IV 长度不正确：${iv.size}")

        val key: javax.crypto.SecretKey = when (protection) {
            PROTECTION_SOFTWARE -> SecretKeySpec(deriveSoftwareKey(), "AES")
            PROTECTION_TEE, PROTECTION_STRONGBOX -> {
                // AndroidKeyStore must be loaded with null before entries can be read.
                val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
                (ks.getKey(KEY_ALIAS, null) as? javax.crypto.SecretKey)
                    ?: throw IllegalStateException("Keystore 里找不到设备密钥")
            }
            else -> throw IllegalStateException("未知的密钥保护方式：$protection")
        }
        return AesGcmCipher.create(
            keySourceFor(protection),
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(GCM_TAG_BITS, iv)
        ).doFinal(encRaw)
    }

    /** 获取或创建 AES 密钥（Keystore 优先 / 软件保底）。返回 (密钥, 保护等级字串)。 */
    private fun getOrCreateKeystoreKey(): Pair<javax.crypto.SecretKey, String> {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }

        // 已有 Keystore 密钥：直接沿用，按 TEE 记录。
        (ks.getKey(KEY_ALIAS, null) as? javax.crypto.SecretKey)?.let {
            // An existing entry is reported as "tee" whatever level it was created with.
            return it to PROTECTION_TEE
        }

        // 1) StrongBox（API 28+）。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // Catching Throwable also covers devices whose StrongBox rejects the spec, so the
                // TEE attempt still runs.
                return generateAesKey(strongBox = true) to PROTECTION_STRONGBOX
            } catch (e: Throwable) {
                Log.i(TAG, "StrongBox 不可用，退回 TEE：${e.javaClass.simpleName} ${e.message}")
            }
        }
        // 2) TEE。
        try {
            return generateAesKey(strongBox = false) to PROTECTION_TEE
        } catch (e: Throwable) {
            // After this, the software key is used and protection becomes "software".
            Log.w(TAG, "Keystore 完全不可用，退回软件密钥：${e.javaClass.simpleName} ${e.message}")
        }
        // 3) 最后手段：纯软件对称密钥。
        return SecretKeySpec(deriveSoftwareKey(), "AES") to PROTECTION_SOFTWARE
    }

    /** 生成 AES-256-GCM 密钥（不需要用户认证）。strongBox=true 走 StrongBox。 */
    private fun generateAesKey(strongBox: Boolean): javax.crypto.SecretKey {
        // Both levels use the same alias, so decryptWrapped finds the key by KEY_ALIAS alone.
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(false)
            .apply { if (strongBox) setIsStrongBoxBacked(true) }
            .build()
        // With randomized encryption required, encrypting with a caller-supplied IV is refused,
        // which is why wrapPrivateKey reads cipher.iv instead.
        kg.init(spec)
        return kg.generateKey()
    }

    /** 用设备私钥解开 envelope，返回明文。 */
    fun decryptEnvelope(
        ephPubBase64: String,
        ivBase64: String,
        tagBase64: String,
        ciphertextBase64: String,
        info: String
    ): String {
        // Needs an identity loaded or created first; otherwise privateKey is still the empty
        // array.
        return CryptoApi.decryptEnvelope(privateKey, ephPubBase64, ivBase64, tagBase64, ciphertextBase64, info)
    }

    /** 清除旧身份（含 Keystore 密钥）后重新创建。 */
    fun resetAndRecreate() {
        // reset deletes the alias first, so create generates a fresh key and can reach StrongBox
        // again.
        reset()
        create()
        Log.i(TAG, "设备身份已重建 deviceId=$deviceId protection=$protection")
    }

    /** 清除身份文件、Keystore 密钥与内存中的字段。 */
    fun reset() {
        file.delete()
        // A temp file left by a failed persist is removed as well.
        File(context.filesDir, "$FILE_NAME.tmp").delete()
        // A keystore failure is only logged; the in-memory fields are still cleared below.
        try {
            val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
            ks.deleteEntry(KEY_ALIAS)
        } catch (e: Exception) {
            Log.w(TAG, "删除 Keystore 密钥失败：${e.message}")
        }
        deviceId = ""
        keyId = ""
        publicKey = ByteArray(0)
        privateKey = ByteArray(0)
        protection = PROTECTION_TEE
    }

    private fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    private fun randomHex(byteCount: Int): String {
        val b = ByteArray(byteCount)
        SecureRandom().nextBytes(b)
        // Each byte gives two lowercase hex digits, e.g. -1 becomes "ff" and 10 becomes "0a".
        return b.joinToString("") { "%02x".format(it) }
    }

    /** 表示设备密钥存储已经失效。 */
    class KeystoreUnavailableException(message: String, cause: Throwable? = null) :
        IllegalStateException(message, cause)

    companion object {
        private const val TAG = "DeviceIdentity"
        private const val FILE_NAME = "device.json"
        private const val KEYSTORE = "AndroidKeyStore"
        /**
         * A single alias is shared by the StrongBox and TEE keys, so deleting it in reset removes
         * whichever one exists.
         */
        private const val KEY_ALIAS = "clashclient_device_key_v1"
        /**
         * A 12-byte IV and a 128-bit tag are checked on wrap and enforced on unwrap.
         */
        private const val GCM_IV_LENGTH = 12
        private const val GCM_TAG_BITS = 128
        private const val SCHEMA_VERSION = 2

        // 保护等级标识。
        private const val PROTECTION_STRONGBOX = "strongbox"
        private const val PROTECTION_TEE = "tee"
        private const val PROTECTION_SOFTWARE = "software"

        // 软件保底密钥的衍生盐。
        private const val SOFTWARE_KEY_SALT = "cncp-android-software-kek-v1"
    }
}
