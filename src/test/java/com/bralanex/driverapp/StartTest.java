package com.bralanex.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.bralanex.driverapp.activity.LoginActivity;
import com.bralanex.driverapp.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void firstStartOpensLoginScreen() {
        Intent next = startApp();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = launch(LoginActivity.class, next);
        assertNotNull(login.findViewById(R.id.username));
    }

    @Test
    public void loginOpensMainScreen() {
        MainActivity main = loginToMain(DRIVER, DRIVER_PASSWORD);
        assertNotNull(main.findViewById(R.id.nav_view1));
    }
}
