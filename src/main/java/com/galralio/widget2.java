/*
 * Home-screen widget provider. On each update it gives every listed widget instance the same
 * layout, with a click target that opens MainActivity.
 */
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
        // NEW_TASK is required when starting an activity from outside one.
        Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // One intent is shared by every widget id.
        PendingIntent openApp = PendingIntent.getActivity(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // An empty ids array leaves every widget unchanged.
        for (int i : ids) {
            // A new RemoteViews is built for each id. The layout and the clicked view are given as
            // literal resource ids.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), 2131296265);
            remoteViews.setOnClickPendingIntent(2131165230, openApp);
            manager.updateAppWidget(i, remoteViews);
        }
    }
}
