/*
 * Resolves the device's position once, as a suspend call that runs on the main thread. It first
 * requires coarse permission and picks the enabled providers other than passive and GPS. It
 * returns the newest last-known fix from those providers if that fix is under two minutes old.
 * Otherwise it asks every chosen provider for a single update, takes the first fix that arrives,
 * and gives up after 25 seconds. Each failure is thrown with a user-facing message.
 */
package de.zalverex.here

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Liest den aktuellen Standort über mehrere Provider und vermeidet unnötiges GPS-Warten. */
suspend fun locateOnce(context: Context): Location = withContext(Dispatchers.Main) {
    // Only coarse permission is checked, and without it the call fails before any LocationManager
    // call.
    val hasCoarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    if (!hasCoarse) throw IllegalArgumentException("Erlaube den ungefähren Standort, um Beiträge in deiner Nähe zu sehen.")

    val manager = context.getSystemService(LocationManager::class.java)
    // getProviders(true) lists only enabled providers, so if GPS is the only one enabled the list
    // is empty and the check below throws.
    val providers = manager.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER && it != LocationManager.GPS_PROVIDER }
    if (providers.isEmpty()) throw IllegalArgumentException("Aktiviere die Standortdienste in den Android-Einstellungen.")

    // The age limit is 120_000_000_000 ns, or 120 s, on the elapsed-realtime clock: a fix from 90
    // s ago is kept, one from 150 s ago is dropped, and the most recent survivor wins.
    val cached = providers.mapNotNull { provider -> manager.getLastKnownLocation(provider) }
        .filter { location -> SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos < 120_000_000_000L }
        .maxByOrNull { location -> location.elapsedRealtimeNanos }
    if (cached != null) return@withContext cached

    // When the 25_000 ms run out, the inner coroutine is cancelled and the null result becomes the
    // IllegalStateException below.
    withTimeoutOrNull(25_000) {
        suspendCancellableCoroutine<Location> { continuation ->
            val listener = object : LocationListener {
                // One listener serves every provider, so the first fix unregisters it everywhere,
                // and the isActive guard stops a second provider from resuming twice.
                override fun onLocationChanged(location: Location) {
                    manager.removeUpdates(this)
                    if (continuation.isActive) continuation.resume(location)
                }

                override fun onProviderEnabled(provider: String) = Unit
                override fun onProviderDisabled(provider: String) = Unit

                @Deprecated("Diese Methode ist nur für ältere Android-Versionen erforderlich.")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            }

            // This is registered before any request, so a timeout or a caller's cancellation
            // always unregisters the listener.
            continuation.invokeOnCancellation { manager.removeUpdates(listener) }
            try {
                // Callbacks run on the main looper, the same thread that
                // withContext(Dispatchers.Main) uses.
                providers.forEach { provider ->
                    manager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                }
            } catch (exception: Exception) {
                // If a later request throws, the registrations that already succeeded are removed
                // and the exception reaches the caller.
                manager.removeUpdates(listener)
                if (continuation.isActive) continuation.resumeWithException(exception)
            }
        }
    } ?: throw IllegalStateException("Dein Standort konnte noch nicht ermittelt werden. Versuche es im Freien erneut.")
}
