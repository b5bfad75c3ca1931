/*
 * Runs as a foreground service with a single notification and reports to Dart whether it reached
 * the foreground. On API 29 and later it tries foreground service types in order and keeps the
 * first one the system accepts. Types that include location are tried only if a location
 * permission is granted. Earlier versions use the untyped startForeground. Success sends
 * fgs_ready; total failure sends fgs_failed and stops the service.
 */
package com.galralio;

import app.bridge.EventEmitter;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import a.PlatformCompat;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MonitorService extends Service {

    public static String notificationTitle = "GALRALIO";

    public static String notificationText = "";

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service, only start it.
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = PlatformCompat.buildNotification(this);
        // Stays true unless every start attempt fails.
        boolean started = true;
        if (Build.VERSION.SDK_INT >= 29) {
            // Either fine or coarse location is enough to attempt the location types.
            boolean hasLocation = PlatformCompat.checkPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                    || PlatformCompat.checkPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
            // Foreground service types to try in order; the first that starts wins
            List<Integer> types = new ArrayList<>();
            if (hasLocation) {
                // Location plus connected device first. The list falls back to location only, then
                // to connected device, which needs no location permission.
                types.add(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            }
            if (hasLocation) {
                types.add(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            }
            // With coarse location granted, the list is [LOCATION|CONNECTED_DEVICE, LOCATION,
            // CONNECTED_DEVICE]; without any location permission, only CONNECTED_DEVICE is tried.
            types.add(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            Iterator<Integer> it = types.iterator();
            while (true) {
                if (!it.hasNext()) {
                    started = false;
                    break;
                }
                int type = it.next();
                try {
                    // A rejected type throws and the loop moves on to the next one. Every attempt
                    // uses notification id 1 and the same notification.
                    startForeground(1, notification, type);
                    break;
                } catch (Exception unused) {
                }
            }
        } else {
            try {
                startForeground(1, notification);
            } catch (Exception unused2) {
                started = false;
            }
        }
        if (started) {
            EventEmitter.send(MapsKt.mapOf(new Pair("type", "fgs_ready")));
        } else {
            EventEmitter.send(MapsKt.mapOf(new Pair("type", "fgs_failed")));
            // Stopping ensures a service that never reached the foreground does not remain
            // started.
            stopSelf();
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // The event is sent before the superclass call, and the service is not stopped here.
        EventEmitter.send(MapsKt.mapOf(new Pair("type", "task_removed")));
        super.onTaskRemoved(rootIntent);
    }
}
