/*
 * Runs a foreground location service that feeds GPS or network fixes into the current session from
 * Graph.activitySessions and refreshes the ongoing notification whenever a point is accepted.
 * onStartCommand first checks that a session exists, then promotes the service to the foreground,
 * and only then subscribes to updates. Each fix passes through onLocationChanged into
 * sessions.append, and onDestroy unsubscribes. The notification text reads cachedPetName, which is
 * shared state set from outside the service.
 */
package com.zenranex.app.service

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.zenranex.app.Graph
import com.zenranex.app.domain.activity.TrackPoint
import com.zenranex.app.notify.ActivityNotifications

/**
 * Фоновое слежение за треком тренировки: работает на переднем плане и копит точки.
 */
class ActivityTrackingService : Service(), LocationListener {

    /**
     * This is a getter, so every access sees whatever session object Graph holds at that moment.
     */
    private val sessions get() = Graph.activitySessions
    /**
     * It is kept only so onDestroy can remove this listener, and stays null if the permission or
     * manager checks fail before it is assigned.
     */
    private var locationManager: LocationManager? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Нет активной сессии — отслеживать нечего.
        if (sessions.current == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Foreground promotion comes before subscribing; if startForeground throws (no location
        // permission, or a start from the background), the service stops instead of tracking.
        if (!startForegroundSafely()) {
            stopSelf()
            return START_NOT_STICKY
        }
        requestUpdates()
        // When the system recreates the sticky service, it goes through the same session check, so
        // the service stops if no session remains.
        return START_STICKY
    }

    private fun startForegroundSafely(): Boolean {
        val active = sessions.current ?: return false
        val notification = ActivityNotifications.build(this, active, petName())
        // Any exception from startForeground becomes false, which makes the caller stop the
        // service.
        return runCatching {
            ServiceCompat.startForeground(
                this,
                ActivityNotifications.ONGOING_ID,
                notification,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                else 0,
            )
        }.isSuccess
    }

    private fun petName(): String? = cachedPetName

    private fun requestUpdates() {
        if (!hasLocationPermission()) return
        val manager = getSystemService(LocationManager::class.java) ?: return
        locationManager = manager
        // GPS is preferred over network. If neither provider is enabled, the method returns
        // without subscribing and the service stays in the foreground with no updates.
        val provider = when {
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> return
        }
        runCatching {
            // Updates arrive every 3 s with no distance threshold, so a stationary device still
            // produces points.
            manager.requestLocationUpdates(provider, INTERVAL_MS, MIN_DISTANCE_M, this)
        }
    }

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    override fun onLocationChanged(location: Location) {
        val now = System.currentTimeMillis()
        // Время точки вне 1..(сейчас + 5 с) заменяется текущим.
        val pointTime = location.time.takeIf { it in 1..(now + 5_000) } ?: now
        val point = TrackPoint(
            timestamp = pointTime,
            lat = location.latitude,
            lon = location.longitude,
            accuracy = if (location.hasAccuracy()) location.accuracy else 0f,
        )
        // Уведомление обновляется, только если сессия приняла точку.
        if (sessions.append(point)) {
            sessions.current?.let { ActivityNotifications.showOngoing(this, it, petName()) }
        }
    }

    @Deprecated("Требуется старым API провайдера")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit

    override fun onDestroy() {
        // The call is wrapped so that a failed removal still lets super.onDestroy run.
        runCatching { locationManager?.removeUpdates(this) }
        locationManager = null
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "com.zenranex.app.action.START_TRACKING"
        private const val INTERVAL_MS = 3_000L
        private const val MIN_DISTANCE_M = 0f

        /** Имя питомца для уведомления. */
        @Volatile
        var cachedPetName: String? = null
    }
}
