package com.velvozo.carmode;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start on these machines, which have no phone, adapter or car: under Robolectric (its
 * host) it does Android's part alone. It grants the permissions, pairs an adapter, attaches the
 * ELM327 stand-in with the car file of -Dcar, launches MainActivity, starts the service that it
 * asked for, lets it read, prints the screen and the notification, and closes the app.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> activity;
    ServiceController<ObdService> service;

    @Test
    public void start() throws Exception {
        launch(System.getProperty("car", "stubs/car.properties"), "OBDII");
        System.out.println(screen("الأعطال المعلّقة"));
        Notification n = notification();
        System.out.println(n == null ? "(no notification)"
                : n.extras.get(Notification.EXTRA_TITLE) + " — " + n.extras.get(Notification.EXTRA_TEXT));
        close();
    }

    /** Pairs a device of that name, with the stand-in behind it, and opens the app. */
    void launch(String carFile, String deviceName) throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        Properties car = new Properties();
        try (Reader in = new FileReader(carFile)) {
            car.load(in);
        }
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:1D:A5:68:98:8B");
        shadowOf(device).setName(deviceName);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        // Robolectric hands every caller the same socket, so this one is the app's.
        Thread adapterSide = new Thread(new Elm327StandIn(car, device.createRfcommSocketToServiceRecord(MainActivity.SPP)));
        adapterSide.setDaemon(true);
        adapterSide.start();

        activity = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service = Robolectric.buildService(ObdService.class, started).create().startCommand(0, 1);
        }
    }

    /** Idles the main looper until the screen shows {@code until} or the reading ends, 10 s at most. */
    String screen(String until) throws InterruptedException {
        Thread reader = activity.get().reader;
        long end = System.currentTimeMillis() + 10_000;
        while (!text().contains(until) && reader != null && reader.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return text();
    }

    String text() {
        return activity.get().text.getText().toString();
    }

    /** The notification that is up; as Android would, it ends the service that the app stopped. */
    Notification notification() {
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
        }
        StatusBarNotification[] up = app.getSystemService(NotificationManager.class).getActiveNotifications();
        return up.length == 0 ? null : up[0].getNotification();
    }

    void close() throws InterruptedException {
        activity.destroy();
        if (activity.get().reader != null) {
            activity.get().reader.join();
        }
    }
}
