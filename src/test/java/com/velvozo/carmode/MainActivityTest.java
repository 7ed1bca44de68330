package com.velvozo.carmode;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each reading job from the app's start, against the ELM327 stand-in and the tests' car. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CAR = "src/test/resources/car.properties";
    private final Start start = new Start();

    private String read(String carFile, String deviceName) throws Exception {
        start.launch(carFile, deviceName);
        return start.screen("الأعطال المعلّقة");
    }

    @After
    public void close() throws InterruptedException {
        if (start.activity != null) {
            start.close();
        }
    }

    @Test
    public void refusedPermissionIsShownAndNothingStarts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertThat(String.join(",", asked), containsString(Manifest.permission.BLUETOOTH_CONNECT));

        activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertThat(activity.text.getText().toString(), containsString("يلزم إذن"));
        assertNull(shadowOf(start.app).getNextStartedService());
    }

    @Test
    public void connectsToAPairedAdapterAndShowsTheProtocolWhileTheNotificationIsUp() throws Exception {
        assertThat(read(CAR, "vLinker elm327"), containsString("البروتوكول: ISO 15765-4 CAN (11 bit, 500 kbaud)\n"));
        assertNotNull(start.notification());
    }

    @Test
    public void noPairedAdapterIsShownAndStopsTheService() throws Exception {
        assertThat(read(CAR, "Headphones"), containsString("لا توجد قطعة OBD"));
        assertNull(start.notification());
    }

    @Test
    public void ignitionOffIsShownAndStopsTheService() throws Exception {
        Path off = Files.createTempFile("off", ".properties");
        Files.writeString(off, "protocol=\n");
        assertThat(read(off.toString(), "OBDII"), containsString("UNABLE TO CONNECT"));
        assertNull(start.notification());
    }

    @Test
    public void showsTheBatteryVoltage() throws Exception {
        assertThat(read(CAR, "OBDII"), containsString("جهد البطارية: 12.4 V\n"));
    }

    @Test
    public void showsTheVinFromAMultiFrameReply() throws Exception {
        assertThat(read(CAR, "OBDII"), containsString("رقم الهيكل: WVWZZZ1JZXW000001\n"));
    }

    @Test
    public void findsSupportedPidsInLaterRanges() throws Exception {
        assertThat(read(CAR, "OBDII"), containsString("odometer: 1234.5\n"));
    }

    @Test
    public void showsLiveValuesUnderTheirKeys() throws Exception {
        String screen = read(CAR, "OBDII");
        assertThat(screen, containsString("coolant: 50.0\n"));
        assertThat(screen, containsString("rpm: 1000.0\n"));
    }

    @Test
    public void showsTheFaultLampAndCount() throws Exception {
        assertThat(read(CAR, "OBDII"), containsString("مصباح الأعطال: مضاء، عدد الأعطال 2\n"));
    }

    @Test
    public void showsStoredAndPendingCodes() throws Exception {
        String screen = read(CAR, "OBDII");
        assertThat(screen, containsString("الأعطال المخزّنة: P0133 U0123\n"));
        assertThat(screen, containsString("الأعطال المعلّقة: لا توجد\n"));
    }

    @Test
    public void showsNoDataForASupportedPidWithoutData() throws Exception {
        assertThat(read(CAR, "OBDII"), containsString("maf: NO DATA\n"));
    }
}
