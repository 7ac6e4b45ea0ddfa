/*
 * Decides whether a failure while fetching or validating a config should offer the user a feedback
 * entry. It checks the exception type first: keystore unavailability, linkage errors, JCA and
 * cipher exceptions, and the crypto layer's protocol exception all count. Any other throwable
 * counts only if its message contains one of a fixed set of substrings.
 */
package cn.mimetra.clashclient.core

import cn.mimetra.clashclient.crypto.CryptoApi
import cn.mimetra.clashclient.crypto.DeviceIdentity
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.ProviderException
import java.security.UnrecoverableKeyException
import java.security.spec.InvalidKeySpecException
import javax.crypto.AEADBadTagException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * 决定一次配置获取/校验失败是否值得提供反馈入口：
 * 设备密钥、加解密、协议一致性或内核拒绝这类设备侧失败返回 true。
 */
object ConfigFailurePolicy {

    /**
     * Branches are tried top to bottom and any listed type yields true. Everything else falls to
     * the message check. There a null message becomes an empty string, matches no marker and
     * yields false. LinkageError includes cases such as UnsatisfiedLinkError.
     */
    fun shouldOfferFeedback(error: Throwable): Boolean = when (error) {
        is DeviceIdentity.KeystoreUnavailableException,
        is LinkageError ->
            true
        is NoSuchAlgorithmException,
        is NoSuchProviderException,
        is NoSuchPaddingException,
        is AEADBadTagException,
        is BadPaddingException,
        is IllegalBlockSizeException,
        is InvalidKeyException,
        is InvalidAlgorithmParameterException,
        is InvalidKeySpecException,
        is KeyStoreException,
        is UnrecoverableKeyException,
        is ProviderException ->
            true
        is CryptoApi.ProtocolException ->
            true
        else ->
            error.message.orEmpty().let { message ->
                UNRECOVERABLE_MARKERS.any { message.contains(it) }
            }
    }

    /**
     * Each marker is matched with a case-sensitive contains anywhere in the message, so a marker
     * wrapped inside longer error text still returns true.
     */
    private val UNRECOVERABLE_MARKERS = listOf(
        "信封缺少 info",
        "配置校验失败",
        "配置不被内核接受",
        "本版本客户端只支持",
        "请清除应用数据",
        "设备文件",
        "请更新应用",
    )
}
