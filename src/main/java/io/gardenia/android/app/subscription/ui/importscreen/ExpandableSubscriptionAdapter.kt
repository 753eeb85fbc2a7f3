/*
 * Renders a flat list of subscription headers, their location nodes and promo banners in a
 * RecyclerView, choosing one of three layouts for each item by its subtype. getItemViewType maps
 * each item to a type code, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * casts the holder back and fills it, so these three mappings must stay in step. Each holder
 * forwards clicks to the constructor lambdas with a subscription id, a node or a banner URL,
 * leaving expansion, selection and network actions to the caller. DiffCallback lets each submitted
 * list update only the rows that changed.
 */
package io.gardenia.android.app.subscription.ui.importscreen

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import io.gardenia.android.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Unit suffix appended to every traffic figure that formatDataUsage returns, including the null
 * and unlimited cases.
 */
private const val GB = "Гб"

/**
 * Callers supply one lambda per user action; the adapter keeps no selection or expansion state of
 * its own and only shows what each submitted item says.
 */
class ExpandableSubscriptionAdapter(
    private val onSubscriptionToggle: (Long, Boolean) -> Unit,
    private val onNodeSelect: (ExpandableSubscriptionItem.LocationNode) -> Unit,
    private val onSubscriptionRefresh: (Long) -> Unit,
    private val onSubscriptionDelete: (Long) -> Unit,
    private val onSubscriptionPing: (Long) -> Unit,
    private val onPromoBannerClick: (String) -> Unit
) : ListAdapter<ExpandableSubscriptionItem, RecyclerView.ViewHolder>(DiffCallback()) {

    companion object {
        /**
         * View type codes; any value outside these three makes onCreateViewHolder throw
         * IllegalArgumentException.
         */
        private const val TYPE_SUBSCRIPTION_HEADER = 0
        private const val TYPE_LOCATION_NODE = 1
        private const val TYPE_PROMO_BANNER = 2
    }

    override fun getItemViewType(position: Int): Int {
        // The when has no else branch, so the compiler requires these three cases to cover every
        // subtype of ExpandableSubscriptionItem; a new subtype must be added here and in both
        // methods below.
        return when (getItem(position)) {
            is ExpandableSubscriptionItem.SubscriptionHeader -> TYPE_SUBSCRIPTION_HEADER
            is ExpandableSubscriptionItem.LocationNode -> TYPE_LOCATION_NODE
            is ExpandableSubscriptionItem.PromoBannerItem -> TYPE_PROMO_BANNER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_SUBSCRIPTION_HEADER -> {
                // Inflating with the parent but with attachToRoot false gives the row the parent's
                // layout params and leaves attaching it to RecyclerView.
                val view = inflater.inflate(R.layout.item_subscription_header, parent, false)
                SubscriptionHeaderViewHolder(view)
            }
            TYPE_LOCATION_NODE -> {
                val view = inflater.inflate(R.layout.item_location_node, parent, false)
                LocationNodeViewHolder(view)
            }
            TYPE_PROMO_BANNER -> {
                val view = inflater.inflate(R.layout.item_promo_banner, parent, false)
                PromoBannerViewHolder(view)
            }
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts succeed only because onCreateViewHolder built the holder for the same view
        // type that getItemViewType returned for this position.
        when (val item = getItem(position)) {
            is ExpandableSubscriptionItem.SubscriptionHeader -> {
                (holder as SubscriptionHeaderViewHolder).bind(item)
            }
            is ExpandableSubscriptionItem.LocationNode -> {
                (holder as LocationNodeViewHolder).bind(item)
            }
            is ExpandableSubscriptionItem.PromoBannerItem -> {
                (holder as PromoBannerViewHolder).bind(item)
            }
        }
    }

    /**
     * Inner so that bind can reach the adapter's callbacks; views are looked up once per holder
     * and reused across rebinds.
     */
    inner class SubscriptionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val expandIcon: ImageView = itemView.findViewById(R.id.expandIcon)
        private val subscriptionName: TextView = itemView.findViewById(R.id.subscriptionName)
        private val subscriptionDetails: TextView = itemView.findViewById(R.id.subscriptionDetails)
        private val subscriptionExpiry: TextView = itemView.findViewById(R.id.subscriptionExpiry)
        private val pingButton: ImageButton = itemView.findViewById(R.id.buttonPingSubscription)
        private val refreshButton: ImageButton = itemView.findViewById(R.id.buttonRefreshSubscription)
        private val deleteButton: ImageButton = itemView.findViewById(R.id.buttonDeleteSubscription)

        fun bind(item: ExpandableSubscriptionItem.SubscriptionHeader) {
            subscriptionName.text = item.title
            
            // Парсим данные о трафике из строк
            val dataUsedGB = formatDataUsage(item.dataUsed)
            val dataLimitGB = formatDataUsage(item.dataLimit)
            // Used and limit are formatted independently, so "27.25 GB" and "unlimited" show as
            // "27 Гб/∞ Гб".
            subscriptionDetails.text = "$dataUsedGB/$dataLimitGB"
            
            // Парсим дату истечения и показываем дату
            updateExpiryDate(item.expirationDate)

            expandIcon.setImageResource(
                if (item.isExpanded) R.drawable.ic_expand_less else R.drawable.ic_expand_more
            )

            // Обработчики кликов - вся строка кликабельна для сворачивания
            itemView.setOnClickListener {
                // Passes the wanted new state, the inverse of the bound one; listeners are
                // replaced on every bind, so a recycled holder reports the id of the item it now
                // shows.
                onSubscriptionToggle(item.subscriptionId, !item.isExpanded)
            }
            pingButton.setOnClickListener { onSubscriptionPing(item.subscriptionId) }
            refreshButton.setOnClickListener { onSubscriptionRefresh(item.subscriptionId) }
            deleteButton.setOnClickListener { onSubscriptionDelete(item.subscriptionId) }
        }

        /**
         * Only the first number followed by GB counts, and its fraction is truncated: "30.0
         * GB/30.0 GB" gives "30 Гб" and "1,9 GB" gives "1 Гб".
         */
        private fun formatDataUsage(dataString: String?): String {
            if (dataString == null) return "0 $GB"
            
            // Парсим строку типа "27.25 GB/unlimited" или "30.0 GB/30.0 GB"
            val regex = Regex("([0-9]+(?:[.,][0-9]+)?)\\s*GB", RegexOption.IGNORE_CASE)
            val matchResult = regex.find(dataString)
            
            // Without a GB figure, an infinity sign or the word unlimited in any letter case gives
            // the infinity label; anything else, including an empty string, shows zero.
            return if (matchResult != null) {
                // A comma decimal separator is turned into a dot before parsing; a value that
                // still fails to parse falls back to 0.0.
                val gbValue = matchResult.groupValues[1].replace(",", ".").toDoubleOrNull() ?: 0.0
                val gbInt = gbValue.toInt()
                "$gbInt $GB"
            } else if (dataString.contains("∞") || dataString.lowercase().contains("unlimited")) {
                "∞ $GB"
            } else {
                "0 $GB"
            }
        }

        private fun updateExpiryDate(expirationDate: String?) {
            // A missing date shows a placeholder in the normal color, not the expired one.
            if (expirationDate == null) {
                subscriptionExpiry.text = "Истекает: --"
                subscriptionExpiry.setTextColor(ContextCompat.getColor(itemView.context, R.color.on_surface_variant))
                return
            }

            // If parsing throws, the catch shows the input cut before its last colon, so "x
            // 10:20:30" shows as "x 10:20"; a string with no colon is shown whole.
            try {
                // Парсим дату в формате "yyyy-MM-dd HH:mm:ss"
                val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val outputFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                
                val date = inputFormat.parse(expirationDate)
                val now = Date()

                if (date != null) {
                    val formattedDate = outputFormat.format(date)

                    // Any instant earlier than the moment of binding counts as expired; the label
                    // is fixed at bind time and changes only when the row is bound again.
                    if (date.before(now)) {
                        subscriptionExpiry.text = "Истекла"
                        subscriptionExpiry.setTextColor(ContextCompat.getColor(itemView.context, R.color.expired))
                    } else {
                        subscriptionExpiry.text = "Истекает: $formattedDate"
                        subscriptionExpiry.setTextColor(ContextCompat.getColor(itemView.context, R.color.on_surface_variant))
                    }
                } else {
                    subscriptionExpiry.text = "Истекает: --"
                    subscriptionExpiry.setTextColor(ContextCompat.getColor(itemView.context, R.color.on_surface_variant))
                }
            } catch (e: Exception) {
                // Если не удалось распарсить, показываем строку без части после последнего ':'
                subscriptionExpiry.text = "Истекает: ${expirationDate.substringBeforeLast(":")}"
                subscriptionExpiry.setTextColor(ContextCompat.getColor(itemView.context, R.color.on_surface_variant))
            }
        }
    }

    /**
     * Shows the selection and ping state of one node exactly as the item gives it, keeping nothing
     * between binds.
     */
    inner class LocationNodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val locationName: TextView = itemView.findViewById(R.id.locationName)
        private val selectionIndicator: View = itemView.findViewById(R.id.selectionIndicator)
        private val pingText: TextView = itemView.findViewById(R.id.pingText)
        private val pingProgress: ProgressBar = itemView.findViewById(R.id.pingProgress)

        fun bind(item: ExpandableSubscriptionItem.LocationNode) {
            locationName.text = item.name

            // INVISIBLE rather than GONE keeps the indicator's space, so names stay aligned
            // whether or not a row is selected; itemView.isSelected lets state-based backgrounds
            // follow the same flag.
            selectionIndicator.visibility = if (item.isSelected) View.VISIBLE else View.INVISIBLE
            itemView.isSelected = item.isSelected

            // Обрабатываем состояние ping
            when {
                // Branch order sets priority: an ongoing measurement hides any earlier result, a
                // known latency beats a failed attempt, and a row never pinged shows neither text
                // nor spinner. For example, pingMs = 42 with isPingMeasuring false shows "42мс" in
                // green.
                item.isPingMeasuring -> {
                    pingProgress.visibility = View.VISIBLE
                    pingText.visibility = View.GONE
                }

                item.pingMs != null -> {
                    pingProgress.visibility = View.GONE
                    pingText.visibility = View.VISIBLE
                    pingText.text = "${item.pingMs}мс"
                    pingText.setTextColor(itemView.context.getColor(android.R.color.holo_green_dark))
                }

                // An attempt that produced no latency shows N/A in red.
                item.hasPingAttempted -> {
                    pingProgress.visibility = View.GONE
                    pingText.visibility = View.VISIBLE
                    pingText.text = "N/A"
                    pingText.setTextColor(itemView.context.getColor(android.R.color.holo_red_dark))
                }

                else -> {
                    pingProgress.visibility = View.GONE
                    pingText.visibility = View.GONE
                }
            }

            // Обработчик клика
            itemView.setOnClickListener {
                // Hands the whole node to the caller; the indicator moves only when a list with
                // updated isSelected values is bound.
                onNodeSelect(item)
            }
        }
    }

    /**
     * Binds the banner texts; the button passes the item's telegramUrl string to the callback
     * unchanged.
     */
    inner class PromoBannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val promoTitle: TextView = itemView.findViewById(R.id.promoTitle)
        private val promoDescription: TextView = itemView.findViewById(R.id.promoDescription)
        private val promoButton: MaterialButton = itemView.findViewById(R.id.promoButton)

        fun bind(item: ExpandableSubscriptionItem.PromoBannerItem) {
            promoTitle.text = item.title
            promoDescription.text = item.description
            promoButton.text = item.buttonText
            
            promoButton.setOnClickListener {
                onPromoBannerClick(item.telegramUrl)
            }
        }
    }

    private class DiffCallback : DiffUtil.ItemCallback<ExpandableSubscriptionItem>() {
        /**
         * Identity is checked within each subtype by its own id, so a header and a node that share
         * a numeric value are never treated as one item.
         */
        override fun areItemsTheSame(
            oldItem: ExpandableSubscriptionItem,
            newItem: ExpandableSubscriptionItem
        ): Boolean {
            return when {
                oldItem is ExpandableSubscriptionItem.SubscriptionHeader && newItem is ExpandableSubscriptionItem.SubscriptionHeader -> {
                    oldItem.subscriptionId == newItem.subscriptionId
                }
                oldItem is ExpandableSubscriptionItem.LocationNode && newItem is ExpandableSubscriptionItem.LocationNode -> {
                    oldItem.nodeId == newItem.nodeId
                }
                oldItem is ExpandableSubscriptionItem.PromoBannerItem && newItem is ExpandableSubscriptionItem.PromoBannerItem -> {
                    oldItem.id == newItem.id
                }
                else -> false
            }
        }

        override fun areContentsTheSame(
            oldItem: ExpandableSubscriptionItem,
            newItem: ExpandableSubscriptionItem
        ): Boolean {
            // Relies on the items' equals; any difference that equals reports makes RecyclerView
            // rebind that row through onBindViewHolder.
            return oldItem == newItem
        }
    }

    // Метод для обновления конкретного узла
    fun updateNodePing(nodeId: Long, pingMs: Long?) {
        // Finds the first row that holds a node with this id; an id not in currentList gives -1,
        // and nothing is notified.
        val position = currentList.indexOfFirst { item ->
            item is ExpandableSubscriptionItem.LocationNode && item.nodeId == nodeId
        }
        if (position != -1) {
            notifyItemChanged(position)
        }
    }
}
