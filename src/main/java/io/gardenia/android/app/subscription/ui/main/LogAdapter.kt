/*
 * Binds MainViewModel.LogItem rows for a RecyclerView, diffing by id and then by equality. Each
 * row shows the level, a locale-formatted time, the message, and details only when they are
 * present. Unlike LogsAdapter, it switches on the level enum itself, applies no colours and drops
 * milliseconds from the time.
 */
package io.gardenia.android.app.subscription.ui.main

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import io.gardenia.android.app.databinding.ItemLogEntryBinding
import io.gardenia.android.app.subscription.logging.SubscriptionLogLevel
import java.text.DateFormat
import java.util.Date

class LogAdapter : ListAdapter<MainViewModel.LogItem, LogAdapter.LogViewHolder>(DiffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder {
        val binding = ItemLogEntryBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return LogViewHolder(binding)
    }

    override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class LogViewHolder(private val binding: ItemLogEntryBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(item: MainViewModel.LogItem) {
            // A when expression without else must cover every SubscriptionLogLevel value, so
            // adding a level stops this from compiling until the level gets a label.
            binding.textLevel.text = when (item.level) {
                SubscriptionLogLevel.INFO -> "INFO"
                SubscriptionLogLevel.ERROR -> "ERROR"
            }
            binding.textTimestamp.text = TIME_FORMAT.format(Date(item.timestamp))
            binding.textMessage.text = item.message
            // Visibility is recomputed on every bind, so details from a recycled row never show on
            // a row that has none.
            binding.textDetails.isVisible = !item.details.isNullOrBlank()
            binding.textDetails.text = item.details
        }
    }

    private object DiffCallback : DiffUtil.ItemCallback<MainViewModel.LogItem>() {
        override fun areItemsTheSame(oldItem: MainViewModel.LogItem, newItem: MainViewModel.LogItem): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: MainViewModel.LogItem, newItem: MainViewModel.LogItem): Boolean {
            return oldItem == newItem
        }
    }

    companion object {
        /**
         * Shared by every instance of this adapter; the MEDIUM time style follows the default
         * locale, giving for example 2:03:07 PM or 14:03:07.
         */
        private val TIME_FORMAT: DateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM)
    }
}
