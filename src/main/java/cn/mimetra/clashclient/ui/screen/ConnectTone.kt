/*
 * Connection phases; ConnectCard compares tone only against Connecting.
 */
package cn.mimetra.clashclient.ui.screen

enum class ConnectTone {
    Idle,
    Connecting,
    Connected,
}
