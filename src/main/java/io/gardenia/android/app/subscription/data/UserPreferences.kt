/*
 * Wraps the private "vpn_simple_prefs" SharedPreferences file. It holds a selected node, stored as
 * five separate keys that are always written and removed together, and an auto-connect flag.
 * Writes use apply(), so the in-memory values change immediately while saving to disk happens in
 * the background.
 */
package io.gardenia.android.app.subscription.data

import android.content.Context
import android.content.SharedPreferences

class UserPreferences(context: Context) {
    
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "vpn_simple_prefs",
        Context.MODE_PRIVATE
    )
    
    // Selected node storage
    data class SelectedNode(
        val subscriptionId: Long,
        val nodeId: Long,
        val nodeName: String,
        val host: String,
        val configJson: String
    )
    
    fun saveSelectedNode(node: SelectedNode) {
        prefs.edit()
            .putLong("selected_subscription_id", node.subscriptionId)
            .putLong("selected_node_id", node.nodeId)
            .putString("selected_node_name", node.nodeName)
            .putString("selected_node_host", node.host)
            .putString("selected_node_config", node.configJson)
            .apply()
    }
    
    fun getSelectedNode(): SelectedNode? {
        val subId = prefs.getLong("selected_subscription_id", -1)
        val nodeId = prefs.getLong("selected_node_id", -1)
        val name = prefs.getString("selected_node_name", null)
        val host = prefs.getString("selected_node_host", null)
        val config = prefs.getString("selected_node_config", null)
        
        // A node is returned only if all five keys are present. An id of -1 is read as absent, so
        // it also yields null.
        return if (subId != -1L && nodeId != -1L && name != null && host != null && config != null) {
            SelectedNode(subId, nodeId, name, host, config)
        } else {
            null
        }
    }
    
    /**
     * Removing all five keys makes getSelectedNode return null until a node is saved again.
     */
    fun clearSelectedNode() {
        prefs.edit()
            .remove("selected_subscription_id")
            .remove("selected_node_id")
            .remove("selected_node_name")
            .remove("selected_node_host")
            .remove("selected_node_config")
            .apply()
    }

    fun setAutoConnectEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_CONNECT_ENABLED, enabled).apply()
    }

    fun isAutoConnectEnabled(): Boolean {
        // Defaults to true when the flag has never been set.
        return prefs.getBoolean(KEY_AUTO_CONNECT_ENABLED, true)
    }

    companion object {
        private const val KEY_AUTO_CONNECT_ENABLED = "auto_connect_enabled"
    }
}
