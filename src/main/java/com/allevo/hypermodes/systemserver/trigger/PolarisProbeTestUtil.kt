package com.allevo.hypermodes.systemserver.trigger

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

/**
 * Checks whether the system's geofencing service can serve location triggers: it registers a
 * one-off geofence (a proximity alert) with the location service and removes it again.
 */
object PolarisProbeTestUtil {
    private const val PROBE_ACTION = "io.github.example.hypermodes.GEOFENCE_PROBE"

    sealed class ProbeResult {
        data class Supported(val message: String) : ProbeResult()
        data class Unsupported(val resultType: String, val failureReason: String?, val message: String) : ProbeResult()
        data class Error(val message: String) : ProbeResult()
    }

    /** Reports through [callback] exactly once, on the main thread. */
    fun runProbe(context: Context, callback: (ProbeResult) -> Unit) {
        val result = try {
            probe(context)
        } catch (e: Exception) {
            ProbeResult.Error(e.toString())
        }
        Handler(Looper.getMainLooper()).post { callback(result) }
    }

    private fun probe(context: Context): ProbeResult {
        val locationManager = context.getSystemService(LocationManager::class.java)
            ?: return ProbeResult.Unsupported("no_location_service", null, "LocationManager is not available")
        // Mutable: addProximityAlert refuses an immutable PendingIntent.
        val intent = PendingIntent.getBroadcast(
            context, 0, Intent(PROBE_ACTION).setPackage(context.packageName),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return try {
            locationManager.addProximityAlert(0.0, 0.0, 100f, 60_000L, intent)
            locationManager.removeProximityAlert(intent)
            ProbeResult.Supported("The location service accepted a geofence.")
        } catch (e: SecurityException) {
            ProbeResult.Unsupported("permission_denied", e.message, "The location permission is missing.")
        } finally {
            intent.cancel()
        }
    }
}
