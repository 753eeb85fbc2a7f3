/*
 * Exception that hands the caller the system intent for granting VPN permission.
 */
package io.gardenia.android.app.subscription.ui.main.vpn

import android.content.Intent

class VpnPermissionRequiredException(
    val permissionIntent: Intent,
) : Exception("VPN permission required")
