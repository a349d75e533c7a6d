package com.velravel.physicaldistancing;

import static org.junit.Assert.assertTrue;

import com.velravel.physicaldistancing.activity.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationAndActivityStartWithAllChannels() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof VelravelSafeApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        for (String name : new String[]{"beacon", "bluetooth", "notification", "wristband", "network"}) {
            assertTrue(name, messenger.hasHandler("com.velravel.physicaldistancing/" + name));
        }
    }
}
