/*
 * Keeps the app running as a started-only foreground service while connected to the car. Each
 * start makes sure a low-importance notification channel exists, builds an ongoing notification
 * that reopens MainActivity when tapped, and moves the service to the foreground, using the
 * connected-device type where the platform supports it. If that move throws, the service stops
 * itself.
 */
package com.velvozo.carmode;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * خدمة مقدّمة (Foreground) من نوع {@code connectedDevice} تعرض إشعاراً دائماً
 * أثناء الاتصال بالسيارة.
 */
public class ObdService extends Service {
    private static final String CHANNEL = "obd";
    /**
     * The notification id passed to startForeground; the platform requires a non-zero value.
     */
    private static final int ID = 7;

    @Override
    public IBinder onBind(Intent intent) {
        return null; // بدء فقط
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created only on the first start; later starts reuse the existing one.
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    "الاتصال بالسيارة", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("يظهر أثناء قراءة بيانات السيارة من قطعة OBD");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }

        Intent open = new Intent(this, MainActivity.class);
        // Tapping the notification brings an existing MainActivity to the front instead of
        // stacking a new instance.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on, and UPDATE_CURRENT
        // refreshes the extras of a matching existing PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("وضع السيارة متصل بالسيارة")
                .setContentText("يراقب الأعطال وحرارة المحرك والبطارية")
                .setContentIntent(pi)
                .setOngoing(true)
                .build();

        try {
            // The overload that takes a service type exists only from Android Q, so older versions
            // use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(ID, n);
            }
        } catch (RuntimeException securityOrDenied) {
            stopSelf(); // تعذّر البدء في المقدّمة؛ إيقاف الخدمة
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it.
        return START_NOT_STICKY; // لا يُعاد التشغيل تلقائياً
    }
}
