/*
 * A host reply carries either a JSON string or an error message.
 */
package cn.mimetra.clashclient.core.plugin.engine

sealed interface HostReply {
    data class Ok(val json: String) : HostReply
    data class Error(val message: String) : HostReply
}
