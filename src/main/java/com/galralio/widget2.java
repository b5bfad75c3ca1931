package com.galralio;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public final class widget2 extends AppWidgetProvider {
    @Override
    public final void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // 268435456 is FLAG_ACTIVITY_NEW_TASK, required when starting an activity from outside
        // one.
        Intent intentAddFlags = new Intent(context, (Class<?>) MainActivity.class).addFlags(268435456);
        // 201326592 is FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE. One intent is shared by every widget
        // id.
        PendingIntent activity = PendingIntent.getActivity(context, 1, intentAddFlags, 201326592);
        for (int i : ids) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), 2131296265);
            remoteViews.setOnClickPendingIntent(2131165230, activity);
            manager.updateAppWidget(i, remoteViews);
        }
    }
}
