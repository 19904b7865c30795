package com.zennevex.ifishtank;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// Resources only: a plain Application, so the app's start-up (IFishTankApp) is not needed here.
@Config(application = android.app.Application.class)
public class SmokeTest {
    @Test
    public void appNameResolves() {
        assertEquals("iFishTank", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
