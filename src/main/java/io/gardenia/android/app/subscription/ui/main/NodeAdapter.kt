/*
 * Shows MainViewModel.NodeItem rows, each with an icon, the node name, a fixed latency
 * placeholder, an active marker and a connect button. Tapping the button passes the node's id to
 * the onConnect callback given at construction, and the caller decides what follows. Diffing
 * identifies rows by node id and compares whole items, so a change in isActive alone rebinds the
 * row.
 */
package io.gardenia.android.app.subscription.ui.main

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import io.gardenia.android.app.R
import io.gardenia.android.app.databinding.ItemNodeBinding

class NodeAdapter(
    private val onConnect: (Long) -> Unit,
) : ListAdapter<MainViewModel.NodeItem, NodeAdapter.NodeViewHolder>(DiffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NodeViewHolder {
        val binding = ItemNodeBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return NodeViewHolder(binding)
    }

    override fun onBindViewHolder(holder: NodeViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Declared inner so the holder can call the adapter's onConnect.
     */
    inner class NodeViewHolder(
        private val binding: ItemNodeBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: MainViewModel.NodeItem) {
            binding.textEmoji.setText(item.leadingIcon)
            binding.textName.setText(item.node.name)
            binding.textLatency.setText("Latency: -- ms")
            binding.textActive.isVisible = item.isActive
            // The listener is replaced on each bind and captures this item's id, so a recycled
            // holder never connects to a node it showed before.
            binding.buttonConnect.setOnClickListener {
                onConnect(item.node.id)
            }
            // Active nodes get the reconnect label and all others the connect label; both call the
            // same onConnect with the node id.
            binding.buttonConnect.setText(
                if (item.isActive) {
                    binding.buttonConnect.context.getString(R.string.node_reconnect)
                } else {
                    binding.buttonConnect.context.getString(R.string.node_connect)
                }
            )
        }
    }

    private object DiffCallback : DiffUtil.ItemCallback<MainViewModel.NodeItem>() {
        override fun areItemsTheSame(oldItem: MainViewModel.NodeItem, newItem: MainViewModel.NodeItem): Boolean {
            return oldItem.node.id == newItem.node.id
        }

        override fun areContentsTheSame(oldItem: MainViewModel.NodeItem, newItem: MainViewModel.NodeItem): Boolean {
            return oldItem == newItem
        }
    }
}
