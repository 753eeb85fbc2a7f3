/*
 * Dagger scope annotation tying bindings to the lifetime of ApplicationComponent.
 */
package io.gardenia.android.app.di.scopes

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

import javax.inject.Scope

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class AppScope
