/*
 * Lets the user enter a key and start or stop a VPN tunnel through the hosting MainVpnActivity.
 * The connect button sends the trimmed key to VpnMainViewModel, and a ConnectVpn reply on its
 * liveEvent flow makes the activity connect. Connection state arrives on the view model's
 * connectionEvent flow and switches the loader and the two buttons. A visible loader means an
 * operation is in progress, and back presses are ignored during that time. Both flows are
 * collected in the view lifecycle scope, so collection stops when the view is destroyed.
 */
package io.gardenia.android.app.ui.vpn_main

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import io.gardenia.android.app.App
import io.gardenia.android.app.MainVpnActivity
import io.gardenia.android.app.databinding.FragmentVpnMainBinding
import io.gardenia.android.app.di.ApplicationComponent
import io.gardenia.android.core.events.ConnectionStateEvent
import io.gardenia.android.core.events.VpnMainEvent
import io.gardenia.android.core.ui.vpn_main.VpnMainViewModel
import io.gardenia.android.core.utils.applySystemBarInsetsAsPadding
import io.gardenia.android.core.utils.gone
import io.gardenia.android.core.utils.setThrottledClickListener
import io.gardenia.android.core.utils.visible
import kotlinx.coroutines.launch
import org.outline.TunnelConfig

class VpnMainFragment : Fragment() {
    private lateinit var binding: FragmentVpnMainBinding
    private var handler: Handler? = null

    /**
     * Looked up again on each access and needs the fragment attached, since requireActivity throws
     * otherwise.
     */
    private val component: ApplicationComponent get() = (requireActivity().applicationContext as App).appComponent
    /**
     * Created lazily on first use with the injected factory, and kept by the fragment across view
     * recreation.
     */
    private val viewModel: VpnMainViewModel by viewModels { component.viewModelFactory }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        component.inject(this)
        binding = FragmentVpnMainBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.root.applySystemBarInsetsAsPadding()
        observeEvents()
        // A new handler is made for each view and released in onDestroyView.
        handler = Handler(Looper.getMainLooper())
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back does nothing while a connect or disconnect is pending, so the user
                    // cannot leave mid-operation.
                    if (binding.loader.isVisible) return
                    findNavController().popBackStack()
                }
            })
        initViews()
    }

    private fun initViews() {
        binding.bConnect.setThrottledClickListener {
            // Surrounding whitespace is dropped, so "  abc " is sent as "abc"; blank input returns
            // early with the loader still hidden.
            val key = binding.etKeyInput.text.toString().trim()
            if (key.isEmpty()) return@setThrottledClickListener

            // Shown before the request; only a Connected, Disconnected or ConnectionFailure event
            // hides it again.
            binding.loader.visible()
            viewModel.handleEvent(VpnMainEvent.TryConnectVpn(key))

        }

        binding.bDisconnect.setThrottledClickListener {
            val activity = requireActivity() as MainVpnActivity
            // When the activity reports no connection, the click is a no-op and the loader stays
            // hidden.
            if (activity.isConnected()) {
                binding.loader.visible()
                disconnect()
            }
        }
    }


    private fun getParentActivity() = requireActivity() as MainVpnActivity

    private fun connect(config: TunnelConfig) {
        (requireActivity() as MainVpnActivity).connect()
    }
    
    private fun disconnect(subsId: String? = null) {
        (requireActivity() as MainVpnActivity).disconnect(subsId)
    }

    private fun isConnected() : Boolean {
        return (requireActivity() as MainVpnActivity).isConnected()
    }

    override fun onDestroyView() {
        handler?.apply {
            // A null token removes every pending callback and message, so none run against a
            // destroyed view.
            removeCallbacksAndMessages(null)
            handler = null
        }
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun observeEvents() {
        // Each flow gets its own coroutine because collect suspends for as long as its flow runs,
        // so a second collect in the same coroutine would not start until the first one finished.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.liveEvent.collect { event ->
                handleEvent(event)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.connectionEvent.collect { event ->
                handleConnectionEvents(event)
            }
        }
    }

    private fun handleEvent(event: VpnMainEvent) {
        // Only ConnectVpn is acted on here; every other event is ignored.
        when (event) {
            is VpnMainEvent.ConnectVpn -> connect(event.config)

            else -> {}
        }
    }

    private fun closeApp() {
        getParentActivity().finish()
    }

    private fun handleDisconnectVpn() {
        (requireActivity() as MainVpnActivity).disconnect(null)
    }

    private fun handleConnectionEvents(event: ConnectionStateEvent) {
        if (event == ConnectionStateEvent.Connected) {
            binding.loader.gone()
            binding.bConnect.gone()
            binding.bDisconnect.visible()
        } else if (event == ConnectionStateEvent.Disconnected) {
            binding.loader.gone()
            binding.bConnect.visible()
            binding.bDisconnect.gone()
        } else if (event == ConnectionStateEvent.ConnectionFailure) {
            // A failed connection shows a toast and restores the disconnected layout.
            Toast.makeText(requireContext(), "Ошибка подключения", Toast.LENGTH_LONG).show()
            binding.loader.gone()
            binding.bConnect.visible()
            binding.bDisconnect.gone()
        } else if (event == ConnectionStateEvent.Connecting) {
            // Connecting only shows the loader and leaves both buttons as they are.
            binding.loader.visible()
        }
    }


    private fun handleError() {

    }


}
