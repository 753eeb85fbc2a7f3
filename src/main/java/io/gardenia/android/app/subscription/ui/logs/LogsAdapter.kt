/*
 * Renders LogEntry rows in a RecyclerView. Submitted lists are diffed by id and then by equality.
 * Each row shows a millisecond time, the level string, the message and optional details, and the
 * level string picks the text colours. LogsViewModel builds the level strings from enum names,
 * which is why this adapter matches on "ERROR" and "INFO".
 */
package io.gardenia.android.app.subscription.ui.logs

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import io.gardenia.android.app.databinding.ItemLogBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LogsAdapter : ListAdapter<LogEntry, LogsAdapter.LogViewHolder>(DiffCallback()) {

    /**
     * One formatter per adapter, shared by all its holders; epoch millis render in the device time
     * zone, so a timestamp at 14:03:07 plus 42 ms shows as 14:03:07.042.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder {
        val binding = ItemLogBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return LogViewHolder(binding)
    }

    override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class LogViewHolder(
        private val binding: ItemLogBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(logEntry: LogEntry) {
            binding.timeText.text = timeFormat.format(Date(logEntry.timestamp))
            binding.levelText.text = logEntry.level
            binding.messageText.text = logEntry.message
            
            // Цвет для разных уровней
            when (logEntry.level) {
                "ERROR" -> {
                    // Every branch sets both views' colours, so a recycled row never keeps a
                    // colour from an entry it showed earlier.
                    binding.levelText.setTextColor(android.graphics.Color.RED)
                    binding.messageText.setTextColor(android.graphics.Color.RED)
                }
                "INFO" -> {
                    binding.levelText.setTextColor(android.graphics.Color.BLUE)
                    binding.messageText.setTextColor(android.graphics.Color.BLACK)
                }
                else -> {
                    // Any level other than the two exact, case-sensitive strings above, such as
                    // "info", lands here.
                    binding.levelText.setTextColor(android.graphics.Color.GRAY)
                    binding.messageText.setTextColor(android.graphics.Color.GRAY)
                }
            }

            // Показываем детали, если есть
            if (!logEntry.details.isNullOrBlank()) {
                binding.detailsText.text = logEntry.details
                binding.detailsText.visibility = android.view.View.VISIBLE
            } else {
                // GONE rather than INVISIBLE, so rows without details take no vertical space.
                binding.detailsText.visibility = android.view.View.GONE
            }
        }
    }

    private class DiffCallback : DiffUtil.ItemCallback<LogEntry>() {
        override fun areItemsTheSame(oldItem: LogEntry, newItem: LogEntry): Boolean {
            // Rows are identified by id alone, so an entry whose other fields change is rebound in
            // place rather than removed and reinserted.
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: LogEntry, newItem: LogEntry): Boolean {
            return oldItem == newItem
        }
    }
}
