/*
 * Builds initialized AES-GCM `Cipher` objects by probing transformation and provider pairs. The
 * outer loop runs over the transformations and the inner loop over the key source's provider list.
 * The first pair that both instantiates and initializes is cached per key source. `create`,
 * `lastProbeLog` and `resetProbeForTest` are synchronized on this object, so the cache map and the
 * probe log change under one lock. If a cached pair throws, it is dropped and full probing runs
 * again. `probeLog` keeps only the most recent probing outcome for diagnostics.
 */
package cn.mimetra.clashclient.crypto

import java.security.Key
import java.security.NoSuchAlgorithmException
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.Cipher

/**
 * 统一管理 AES-GCM Cipher 实例化。
 *
 * 按“密钥来源”选择 provider 候选链，逐一尝试 transformation 与 provider 的组合：
 *  - [KeySource.SOFTWARE]：默认 provider → BC；
 *  - [KeySource.ANDROID_KEYSTORE]：默认 provider → BC → AndroidKeyStore。
 * 每种来源记住首个可用组合，后续直接复用；复用失败时重新探测。
 */
object AesGcmCipher {
    /** 密钥的来源，决定 provider 兜底是否允许使用 AndroidKeyStore。 */
    enum class KeySource(
        val label: String,
    ) {
        /** 内存中的软件密钥。 */
        SOFTWARE("软件密钥"),

        /** AndroidKeyStore 中的 AES 密钥。 */
        ANDROID_KEYSTORE("AndroidKeyStore 密钥"),
    }

    /**
     * This is also the first entry of `TRANSFORMATIONS`, so it is always tried first.
     */
    const val TRANSFORMATION = "AES/GCM/NoPadding"
    const val ANDROID_KEYSTORE_PROVIDER = "AndroidKeyStore"
    const val LEGACY_BC_PROVIDER = "BC"

    /** 软件密钥：默认 → BC。 */
    private val SOFT_KEY_PROVIDERS: List<String?> =
        listOf(
            null,
            LEGACY_BC_PROVIDER,
        )

    /** KeyStore 密钥：默认 → BC → AndroidKeyStore。 */
    private val KEYSTORE_KEY_PROVIDERS: List<String?> =
        listOf(
            null,
            LEGACY_BC_PROVIDER,
            ANDROID_KEYSTORE_PROVIDER,
        )

    /** 逐一尝试的 transformation 标识，覆盖不同 provider 的写法差异。 */
    private val TRANSFORMATIONS =
        listOf(
            TRANSFORMATION,
            "AES/GCM/PKCS5Padding",
            "AES_256/GCM/NoPadding",
            "AES/GCM/NoPadding/NoPadding",
        )

    /**
     * A null provider means `Cipher.getInstance` is called without a provider name, which lets the
     * platform pick its default.
     */
    private class Choice(
        val transformation: String,
        val provider: String?,
    )

    /** 每种密钥来源各自记忆首个可用组合（两者走的 provider 链不同，必须分开）。 */
    private val choices = HashMap<KeySource, Choice>(2)
    /**
     * Overwritten on a cache failure, a probe success or a total failure. A call served from the
     * cache leaves the earlier message in place.
     */
    private var probeLog = ""

    /** 创建并初始化一个 AES-GCM 加密/解密 Cipher；全部组合都不可用时抛 [NoSuchAlgorithmException]。 */
    @Synchronized
    @Throws(NoSuchAlgorithmException::class)
    fun create(
        source: KeySource,
        mode: Int,
        key: Key,
        spec: AlgorithmParameterSpec? = null,
    ): Cipher {
        val cached = choices[source]
        if (cached != null) {
            try {
                return initCipher(cached, mode, key, spec)
            } catch (error: Exception) {
                // Dropping the pair keeps later calls from retrying it. The probe below then runs
                // with the same mode, key and spec.
                choices.remove(source)
                probeLog = "缓存组合 ${describe(cached)} 本次不可用（${error.javaClass.simpleName}），重新探测"
            }
        }

        // Collects every failed pair with its exception class. This text goes into both the
        // success log and the final exception.
        val attempts = StringBuilder()
        val providers = providerCandidates(source)
        // For `ANDROID_KEYSTORE` there are up to 4 × 3 = 12 attempts. The order is `NoPadding`
        // with the default provider, then with BC, then with AndroidKeyStore, and only after that
        // `PKCS5Padding` with the default provider, and so on.
        for (transformation in TRANSFORMATIONS) {
            for (provider in providers) {
                val candidate = Choice(transformation, provider)
                try {
                    val cipher = initCipher(candidate, mode, key, spec)
                    // Only a pair whose `init` also succeeded is cached, so a provider that has
                    // the algorithm but rejects this key is skipped.
                    choices[source] = candidate
                    probeLog = "使用 ${describe(candidate)}（${source.label}；探测记录：$attempts）"
                    return cipher
                } catch (error: Exception) {
                    attempts.append("${describe(candidate)}=${error.javaClass.simpleName}; ")
                }
            }
        }
        // This point is reached only when every transformation and provider pair threw.
        probeLog = "全部失败（${source.label}）：$attempts"
        throw NoSuchAlgorithmException(
            "找不到可用的 AES-GCM 实现（${source.label}）。$attempts" +
                "请把这条日志发给站长。",
        )
    }

    /** 最近一次探测的记录。 */
    @Synchronized
    fun lastProbeLog(): String = probeLog

    /** 密钥来源对应的 provider 候选链。 */
    fun providerCandidates(source: KeySource): List<String?> =
        when (source) {
            KeySource.SOFTWARE -> SOFT_KEY_PROVIDERS
            KeySource.ANDROID_KEYSTORE -> KEYSTORE_KEY_PROVIDERS
        }

    private fun initCipher(
        choice: Choice,
        mode: Int,
        key: Key,
        spec: AlgorithmParameterSpec?,
    ): Cipher {
        val cipher =
            when (val provider = choice.provider) {
                null -> Cipher.getInstance(choice.transformation)
                else -> Cipher.getInstance(choice.transformation, provider)
            }
        // Without a spec, `init` is called with the key alone, and any parameters are left to the
        // provider.
        if (spec != null) {
            cipher.init(mode, key, spec)
        } else {
            cipher.init(mode, key)
        }
        return cipher
    }

    /**
     * For example, a null provider with `AES/GCM/NoPadding` gives "默认provider/AES/GCM/NoPadding".
     */
    private fun describe(choice: Choice): String = "${choice.provider ?: "默认provider"}/${choice.transformation}"

    /** 测试专用：清空缓存，让下一次 [create] 重新探测可用组合。 */
    @Synchronized
    fun resetProbeForTest() {
        // Clears the caches of both key sources together.
        choices.clear()
        probeLog = ""
    }

    /**
     * Returns the same list that the probing loop walks, in the same order.
     */
    fun transformationCandidates(): List<String> = TRANSFORMATIONS
}
