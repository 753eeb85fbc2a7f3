package io.gardenia.android.core.utils
