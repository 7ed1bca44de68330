package com.velvozo.carmode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObdServiceTest {
    @Test
    public void startShowsTheConnectedNotificationThatOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        ObdService service = Robolectric.buildService(ObdService.class, new Intent(app, ObdService.class))
                .create().startCommand(0, 1).get();

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("obd", n.getChannelId());
        assertEquals("وضع السيارة متصل بالسيارة", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("يراقب الأعطال وحرارة المحرك والبطارية", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, service.getForegroundServiceType());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }
}
