package cn.mimetra.clashclient.core

import android.content.Context
import cn.mimetra.clashclient.BuildConfig
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * Persistent app settings:
 *  - the account's eyes-only password, stored in app-private preferences; and
 *  - the user's non-secret preferences (account remembrance, selected node/plan, theme, ...).
 */
class AppSettings(private val context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val serverUrl: String
        get() {
            // Only an HTTPS override is used; anything else falls back to the built-in base.
            val stored = prefs.getString(KEY_PANEL_BASE_OVERRIDE, "")?.trim().orEmpty()
            return if (stored.startsWith("https://")) stored.trimEnd('/') else BuildConfig.PANEL_URL.trim().trimEnd('/')
        }

    var rememberAccount: Boolean
        get() = prefs.getBoolean(KEY_REMEMBER_ACCOUNT, true)
        set(value) = prefs.edit().putBoolean(KEY_REMEMBER_ACCOUNT, value).apply()

    // Default on, but INERT unless both account + password are remembered (see [canAutoLogin]).
    var autoLogin: Boolean
        get() = prefs.getBoolean(KEY_AUTO_LOGIN, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_LOGIN, value).apply()

    var rememberedEmail: String
        get() = prefs.getString(KEY_REMEMBERED_EMAIL, "") ?: ""
        set(value) = prefs.edit().putString(KEY_REMEMBERED_EMAIL, value).apply()

    var themeMode: ThemeMode
        get() = ThemeMode.fromWire(prefs.getString(KEY_THEME_MODE, "") ?: "")
        set(value) = prefs.edit().putString(KEY_THEME_MODE, value.wireValue).apply()

    var cardStyle: String
        get() = prefs.getString(KEY_CARD_STYLE, CARD_SOLID) ?: CARD_SOLID
        set(value) {
            val safe = if (value == CARD_GLASS) CARD_GLASS else CARD_SOLID
            prefs.edit().putString(KEY_CARD_STYLE, safe).apply()
        }

    var paletteStyle: String
        get() = prefs.getString(KEY_COLOR_STYLE, PALETTE_STYLE_DEFAULT) ?: PALETTE_STYLE_DEFAULT
        set(value) = prefs.edit().putString(KEY_COLOR_STYLE, value.ifBlank { PALETTE_STYLE_DEFAULT }).apply()

    var keyColor: Int
        get() = prefs.getInt(KEY_KEY_COLOR, 0)
        set(value) = prefs.edit().putInt(KEY_KEY_COLOR, value).apply()

    var contrastLevel: String
        get() = prefs.getString(KEY_CONTRAST, CONTRAST_DEFAULT) ?: CONTRAST_DEFAULT
        set(value) = prefs.edit().putString(KEY_CONTRAST, value.ifBlank { CONTRAST_DEFAULT }).apply()

    var buttonStyle: String
        get() = prefs.getString(KEY_BUTTON_STYLE, BUTTON_STYLE_DEFAULT) ?: BUTTON_STYLE_DEFAULT
        set(value) = prefs.edit().putString(KEY_BUTTON_STYLE, value.ifBlank { BUTTON_STYLE_DEFAULT }).apply()

    // The plugin catalogue URL. Empty/blank → use the official default. Persisted so it survives restarts.
    var pluginSourceUrl: String
        get() {
            val stored = prefs.getString(KEY_PLUGIN_SOURCE, "").orEmpty()
            return stored.ifBlank { DEFAULT_PLUGIN_SOURCE }
        }
        set(value) = prefs.edit().putString(KEY_PLUGIN_SOURCE, value.trim()).apply()

    var mode: ProxyMode
        get() = ProxyMode.fromWire(prefs.getString(KEY_MODE, "") ?: "")
        set(value) = prefs.edit().putString(KEY_MODE, value.wireValue).apply()

    // Per-app proxy split: blacklist / whitelist of installed apps + explicit consent.
    var splitMode: String  // SPLIT_OFF / SPLIT_BLACKLIST / SPLIT_WHITELIST
        get() = prefs.getString(KEY_SPLIT_MODE, SPLIT_OFF) ?: SPLIT_OFF
        set(value) = prefs.edit().putString(KEY_SPLIT_MODE, if (value == SPLIT_BLACKLIST || value == SPLIT_WHITELIST) value else SPLIT_OFF).apply()

    var splitConsent: Boolean
        get() = prefs.getBoolean(KEY_SPLIT_CONSENT, false)
        set(value) = prefs.edit().putBoolean(KEY_SPLIT_CONSENT, value).apply()

    var splitApps: Set<String>
        get() = prefs.getStringSet(KEY_SPLIT_APPS, emptySet()) ?: emptySet()
        set(value) = prefs.edit().putStringSet(KEY_SPLIT_APPS, value).apply()

    // Full-screen background beneath the app shell.
    // mode: none / random / server / url (custom, URL kept in backgroundCustomUrl) / local.
    var backgroundSource: String
        get() = prefs.getString(KEY_BG_SOURCE, BG_SOURCE_NONE) ?: BG_SOURCE_NONE
        set(value) = prefs.edit().putString(
            KEY_BG_SOURCE,
            value.takeIf { it == BG_SOURCE_NONE || it == BG_SOURCE_RANDOM || it == BG_SOURCE_SERVER || it == BG_SOURCE_URL || it == BG_SOURCE_LOCAL }
                ?: BG_SOURCE_NONE,
        ).apply()

    // Pasted online image URL (mode=url). Persisted so the choice survives restart.
    var backgroundCustomUrl: String
        get() = prefs.getString(KEY_BG_CUSTOM_URL, "") ?: ""
        set(value) = prefs.edit().putString(KEY_BG_CUSTOM_URL, value.trim()).apply()

    // Reference to the locally chosen background picture (mode=local).
    var backgroundLocalUri: String
        get() = prefs.getString(KEY_BG_LOCAL_URI, "") ?: ""
        set(value) = prefs.edit().putString(KEY_BG_LOCAL_URI, value).apply()

    // Index of a pinned server background image; -1 = no pin.
    var backgroundPinnedIndex: Int
        get() = prefs.getInt(KEY_BG_PINNED_INDEX, -1)
        set(value) = prefs.edit().putInt(KEY_BG_PINNED_INDEX, value).apply()

    // When true the split-app picker also lists system apps.
    var splitShowSystem: Boolean
        get() = prefs.getBoolean(KEY_SPLIT_SHOW_SYSTEM, false)
        set(value) = prefs.edit().putBoolean(KEY_SPLIT_SHOW_SYSTEM, value).apply()

    var selectedNode: String
        get() = prefs.getString(KEY_SELECTED_NODE, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SELECTED_NODE, value).apply()

    // The currently selected plan id; empty when none is chosen.
    var selectedPlanId: String
        get() = prefs.getString(KEY_SELECTED_PLAN_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SELECTED_PLAN_ID, value).apply()

    // --- eyes-only password: plaintext in private storage ---
    // The password is stored directly (KEY_PASSWORD_PLAIN); the eyes toggle reveals it. Any legacy
    // cipher fields are cleaned up.
    private var passwordPlain: String
        get() = prefs.getString(KEY_PASSWORD_PLAIN, "") ?: ""
        set(value) = prefs.edit().putString(KEY_PASSWORD_PLAIN, value).apply()

    val hasPassword: Boolean get() = passwordPlain.isNotEmpty()

    fun savePassword(password: String): Boolean {
        if (password.isEmpty()) {
            clearPassword()
            return true
        }
        passwordPlain = password
        clearLegacyCipher()
        return true
    }

    fun loadPassword(): String {
        return passwordPlain
    }

    fun clearPassword() {
        passwordPlain = ""
        clearLegacyCipher()
    }

    /** Drop any leftover state from the old encrypted build (ciphertext, IV, legacy flag). No keystore needed. */
    private fun clearLegacyCipher() {
        if (!prefs.contains(KEY_PASSWORD_CIPHER) && !prefs.contains(KEY_PASSWORD_IV) && !prefs.contains(KEY_PASSWORD_PROTECTION)) return
        prefs.edit()
            .remove(KEY_PASSWORD_CIPHER)
            .remove(KEY_PASSWORD_IV)
            .remove(KEY_PASSWORD_PROTECTION)
            .apply()
    }

    // Connect passwords are stored per account, keyed by the trimmed, lower-cased account name.
    fun connectPassword(account: String): String {
        val key = connectPasswordKey(account) ?: return ""
        return prefs.getString(key, "") ?: ""
    }

    fun saveConnectPassword(account: String, password: String) {
        val key = connectPasswordKey(account) ?: return
        if (password.isEmpty()) {
            prefs.edit().remove(key).apply()
        } else {
            prefs.edit().putString(key, password).apply()
        }
    }

    fun clearConnectPassword(account: String) {
        val key = connectPasswordKey(account) ?: return
        prefs.edit().remove(key).apply()
    }

    fun clearAllConnectPasswords() {
        val editor = prefs.edit()
        for (key in prefs.all.keys) {
            if (key.startsWith(KEY_CONNECT_PASSWORD_PREFIX)) {
                editor.remove(key)
            }
        }
        editor.apply()
    }

    private fun connectPasswordKey(account: String): String? {
        val normalized = account.trim().lowercase(Locale.ROOT)
        return if (normalized.isEmpty()) null else KEY_CONNECT_PASSWORD_PREFIX + normalized
    }

    // --- forget = wipe account + password + autologin, but KEEP theme/node prefs ---
    fun forgetAccount() {
        rememberAccount = false
        rememberedEmail = ""
        autoLogin = false
        clearPassword()
        clearAllConnectPasswords()
    }

    /**
     * Auto-login fires only when it is enabled AND both account + password are
     * remembered. Remembering the email alone (or the password without the email) is inert — there is
     * no "accidental autologin" path.
     */
    fun canAutoLogin(): Boolean =
        autoLogin && rememberedEmail.isNotEmpty() && loadPassword().isNotEmpty()

    var feedbackGroup: String
        get() = prefs.getString(KEY_FEEDBACK_GROUP, "") ?: ""
        set(value) = prefs.edit().putString(KEY_FEEDBACK_GROUP, value).apply()

    var panelBaseOverride: String
        get() = prefs.getString(KEY_PANEL_BASE_OVERRIDE, "") ?: ""
        set(value) = prefs.edit().putString(KEY_PANEL_BASE_OVERRIDE, value).apply()

    var remoteTextsJson: String?
        get() = prefs.getString(KEY_REMOTE_TEXTS, null)
        set(value) = prefs.edit().putString(KEY_REMOTE_TEXTS, value).apply()

    // Per-announcement "last shown" bookkeeping for the force-read popup.
    fun loadPopupMemory(): ForcePopupMemory {
        val lastId = prefs.getString(KEY_POPUP_ID, "") ?: ""
        val lastVersion = prefs.getString(KEY_POPUP_VERSION, "") ?: ""
        val shownEver = prefs.getBoolean(KEY_POPUP_SHOWN, false)
        return ForcePopupMemory(lastId, lastVersion, shownEver)
    }

    fun savePopupMemory(memory: ForcePopupMemory) {
        prefs.edit()
            .putString(KEY_POPUP_ID, memory.lastShownId)
            .putString(KEY_POPUP_VERSION, memory.lastShownVersion)
            .putBoolean(KEY_POPUP_SHOWN, memory.shownEver)
            .apply()
    }

    /** Redacted export snapshot — never includes the password or any token. */
    @Throws(JSONException::class)
    fun snapshot(): JSONObject = JSONObject().apply {
        put("serverUrl", serverUrl)
        put("rememberAccount", rememberAccount)
        put("autoLogin", autoLogin)
        put("rememberedEmail", rememberedEmail)
        put("hasPassword", hasPassword)
        put("passwordStorage", "plaintext")
        put("mode", mode.wireValue)
        put("selectedNode", selectedNode)
    }

    companion object {
        const val PREFS_NAME = "clashclient_settings"
        const val KEY_REMEMBER_ACCOUNT = "rememberAccount"
        const val KEY_AUTO_LOGIN = "autoLogin"
        const val KEY_REMEMBERED_EMAIL = "rememberedEmail"
        const val KEY_THEME_MODE = "themeMode"
        const val KEY_CARD_STYLE = "cardStyle"
        const val KEY_COLOR_STYLE = "colorStyle"
        const val KEY_KEY_COLOR = "keyColor"
        const val KEY_CONTRAST = "contrast"
        const val KEY_BUTTON_STYLE = "buttonStyle"
        const val KEY_PLUGIN_SOURCE = "pluginSourceUrl"
        const val KEY_BG_SOURCE = "backgroundSource"
        const val KEY_BG_CUSTOM_URL = "backgroundCustomUrl"
        const val KEY_BG_LOCAL_URI = "backgroundLocalUri"
        const val KEY_BG_PINNED_INDEX = "backgroundPinnedIndex"
        const val BG_SOURCE_NONE = "none"
        const val BG_SOURCE_RANDOM = "random"
        const val BG_SOURCE_SERVER = "server"
        const val BG_SOURCE_URL = "url"
        const val BG_SOURCE_LOCAL = "local"
        const val KEY_MODE = "mode"
        const val KEY_SPLIT_MODE = "splitMode"
        const val KEY_SPLIT_CONSENT = "splitConsent"
        const val KEY_SPLIT_APPS = "splitApps"
        const val KEY_SPLIT_SHOW_SYSTEM = "splitShowSystem"
        const val KEY_SELECTED_NODE = "selectedNode"
        const val KEY_SELECTED_PLAN_ID = "selectedPlanId"
        const val KEY_PASSWORD_CIPHER = "passwordCipher"
        const val KEY_PASSWORD_IV = "passwordIv"
        const val KEY_PASSWORD_PROTECTION = "passwordProtection"
        const val KEY_CONNECT_PASSWORD_PREFIX = "connectPassword."
        const val KEY_PASSWORD_PLAIN = "passwordPlain"
        const val SPLIT_OFF = "off"
        const val SPLIT_BLACKLIST = "blacklist"  // selected apps bypass the proxy
        const val SPLIT_WHITELIST = "whitelist"  // only selected apps go through the proxy
        const val KEY_FEEDBACK_GROUP = "feedbackGroup"
        const val KEY_PANEL_BASE_OVERRIDE = "panelBaseOverride"
        const val KEY_REMOTE_TEXTS = "remoteTextsJson"
        const val KEY_POPUP_ID = "popupLastId"
        const val KEY_POPUP_VERSION = "popupLastVersion"
        const val KEY_POPUP_SHOWN = "popupShownEver"
        // The official public plugin repo. Overridable.
        const val DEFAULT_PLUGIN_SOURCE = "https://raw.githubusercontent.com/sample-dev/cncp-plugins/main/index.json"
        const val DEFAULT_PLUGIN_SOURCE_MIRROR = "https://ghproxy.net/https://raw.githubusercontent.com/sample-dev/cncp-plugins/main/index.json"
        const val COMMUNITY_PLUGIN_SOURCE = "https://raw.githubusercontent.com/sample-dev/cncp-Unofficial-Plugin/main/cncp-source.json"
        const val COMMUNITY_PLUGIN_SOURCE_MIRROR = "https://ghproxy.net/https://raw.githubusercontent.com/sample-dev/cncp-Unofficial-Plugin/main/cncp-source.json"
        const val CARD_SOLID = "solid"
        const val CARD_GLASS = "glass"
        const val PALETTE_STYLE_DEFAULT = "TonalSpot"
        const val CONTRAST_DEFAULT = "Soft"
        const val BUTTON_STYLE_DEFAULT = "Filled"
    }
}
