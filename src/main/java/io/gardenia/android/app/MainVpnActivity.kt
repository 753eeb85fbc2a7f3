package io.gardenia.android.app

/**
 * Key under which a tunnel id is passed. Writers and readers must use this same string.
 */
internal const val TUNNEL_ID_KEY = "id"
