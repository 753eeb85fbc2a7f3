/*
 * Shows the subscription logger's entries in a list. The view model comes lazily from viewModels,
 * through a SubscriptionViewModelFactory fed by SubscriptionServiceLocator. onCreate binds the
 * layout, toolbar and adapter, then feeds each emission of viewModel.logs to the adapter while the
 * activity is at least STARTED. Other screens open it with start().
 */
package io.gardenia.android.app.subscription.ui.logs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import io.gardenia.android.app.databinding.ActivityLogsBinding
import io.gardenia.android.app.subscription.data.SubscriptionServiceLocator
import io.gardenia.android.app.subscription.ui.SubscriptionViewModelFactory
import kotlinx.coroutines.launch

/**
 * Lists the subscription logger's entries, oldest first.
 */
class LogsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLogsBinding
    /**
     * Created with the activity and attached in onCreate before collection begins, so the first
     * submitted list always has a target.
     */
    private val adapter = LogsAdapter()

    /**
     * The lambda runs only when viewModel is first read, inside the coroutine started in onCreate,
     * so applicationContext is ready by then.
     */
    private val viewModel: LogsViewModel by viewModels {
        SubscriptionViewModelFactory(
            repository = SubscriptionServiceLocator.provideRepository(applicationContext),
            logger = SubscriptionServiceLocator.provideLogger(),
            configBuilder = SubscriptionServiceLocator.provideConfigBuilder(),
            userPreferences = SubscriptionServiceLocator.provideUserPreferences(applicationContext)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLogsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        // The toolbar's navigation icon closes the screen the same way as back.
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.logsRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.logsRecyclerView.adapter = adapter

        lifecycleScope.launch {
            // Collection stops when the activity drops below STARTED and starts again on return,
            // so the list is only updated while the screen is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.logs.collect { adapter.submitList(it) }
            }
        }
    }

    companion object {
        /**
         * Sends a plain intent with no extras; the screen needs no arguments.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, LogsActivity::class.java))
        }
    }
}
