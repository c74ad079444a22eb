/*
 * Reports which LocationIssue, if any, blocks track recording, by reading the permission and
 * provider state without requesting anything. It also builds the settings intent for the screen
 * that can clear that issue. check tests permission first, so a user facing both problems is first
 * sent to grant access.
 */
package com.zenranex.app.domain.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat

/**
 * Готовность геоданных. Чистое чтение состояния системы — без запросов и без побочных эффектов.
 */
object LocationReadiness {

    /** Что мешает записывать трек. null — всё готово и можно начинать. */
    fun check(context: Context): LocationIssue? = when {
        !hasPermission(context)  -> LocationIssue.NO_PERMISSION
        !providersEnabled(context) -> LocationIssue.PROVIDERS_OFF
        else                       -> null
    }

    /**
     * A fine or a coarse grant is enough, so a coarse-only grant passes.
     */
    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun providersEnabled(context: Context): Boolean {
        // A missing LocationManager service counts as providers being off.
        val manager = context.getSystemService(LocationManager::class.java) ?: return false
        // Any exception from the provider queries gives false, which check reports as
        // PROVIDERS_OFF.
        return runCatching {
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }.getOrDefault(false)
    }

    /** Куда вести кнопку: туда, где реально меняется то, что мешает. */
    fun settingsIntent(context: Context, issue: LocationIssue): Intent = when (issue) {
        // The package URI opens this app's own details page, where location permission can be
        // granted.
        LocationIssue.NO_PERMISSION ->
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", context.packageName, null))
        // Both intents get FLAG_ACTIVITY_NEW_TASK, which Android needs to start an activity from a
        // non-Activity Context.
        LocationIssue.PROVIDERS_OFF ->
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
    }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
