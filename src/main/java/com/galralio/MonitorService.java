package com.galralio;

import app.bridge.EventEmitter;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import a.MathUtils;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Iterator;

public final class MonitorService extends Service {

    public static String logTag = "GALRALIO";

    public static String lastStatus = "";

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Notification notificationC = MathUtils.buildNotification(this);
        // Success flag: stays 1 unless every start attempt fails.
        int i2 = 1;
        if (Build.VERSION.SDK_INT >= 29) {
            boolean z = MathUtils.checkPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0 || MathUtils.checkPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0;
            // Foreground service types to try in order; the first that starts wins
            ArrayList arrayList = new ArrayList();
            if (z) {
                // 24 is location (8) plus connected device (16). The list falls back to location
                // only, then to connected device, which needs no location permission.
                arrayList.add(24);
            }
            if (z) {
                arrayList.add(8);
            }
            arrayList.add(16);
            Iterator it = arrayList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    // Every type threw, so the start counts as failed.
                    i2 = 0;
                    break;
                }
                int iIntValue = ((Number) it.next()).intValue();
                try {
                    startForeground(1, notificationC, iIntValue);
                    break;
                } catch (Exception unused) {
                }
            }
        } else {
            try {
                // Before API 29 the start takes no service type.
                startForeground(1, notificationC);
            } catch (Exception unused2) {
                i2 = 0;
            }
        }
        if (i2 != 0) {
            EventEmitter emitter = EventEmitter.instance;
            EventEmitter.send(MapsKt.mapOf(new Pair("type", "fgs_ready")));
        } else {
            EventEmitter emitter2 = EventEmitter.instance;
            EventEmitter.send(MapsKt.mapOf(new Pair("type", "fgs_failed")));
            // Without foreground status the service stops itself.
            stopSelf();
        }
        // 2 is START_NOT_STICKY: the system does not recreate the service after killing it.
        return 2;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        EventEmitter emitter = EventEmitter.instance;
        EventEmitter.send(MapsKt.mapOf(new Pair("type", "task_removed")));
        super.onTaskRemoved(rootIntent);
    }
}
