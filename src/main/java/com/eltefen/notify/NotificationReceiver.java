/*
 * Posts a system notification whenever this broadcast arrives, taking the ticker, title, message
 * and an int id from the intent extras. The notification uses the app's own icon, cancels itself
 * when tapped, and opens the app's launcher activity on a tap.
 */
package com.eltefen.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    	String ticker = intent.getStringExtra( "TICKER");
    	String title = intent.getStringExtra( "TITLE" );
    	String message = intent.getStringExtra( "MESSAGE" );
    	// The id selects which notification to post or replace, so a missing extra gives 0 and
    	// such broadcasts replace one another.
    	int primary_key = intent.getIntExtra( "PRIMARY_KEY", 0 );


        // OnClickでの処理
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName()),
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        // ApplicationInfoから大きいアイコンを取得
        PackageManager packageManager = context.getPackageManager();
        // The application info provides the icon id; if the package is not found the broadcast is
        // dropped without a notification.
        ApplicationInfo applicationInfo = null;
        try
        {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e){e.printStackTrace();return;}
        int applicationIcon = applicationInfo.icon;
        // The same resource id serves as the small icon and, decoded to a bitmap here, as the
        // large icon.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), applicationIcon);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(pendingIntent);
        builder.setTicker(ticker);
        builder.setSmallIcon(applicationIcon);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setLargeIcon(bitmap);
        builder.setWhen(System.currentTimeMillis());
        // Turns on the default sound, vibration and lights.
        builder.setDefaults( Notification.DEFAULT_ALL );
        builder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with an id that is already shown updates that notification instead of
        // adding a new one.
        notificationManager.notify(primary_key, builder.build());
    }

}
