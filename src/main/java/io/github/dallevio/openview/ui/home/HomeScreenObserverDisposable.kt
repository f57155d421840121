/*
 * Packages lifecycle observer removal as a Compose effect result.
 */
package io.github.dallevio.openview.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class HomeScreenObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) :
    DisposableEffectResult {
    override fun dispose() {
        // Called when Compose disposes the effect, so the observer stops getting lifecycle events.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
