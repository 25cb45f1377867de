package com.tellavik;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.tellavik.a1step.Launcher;
import com.tellavik.a1step.Login;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends AppTestBase {

    @Test
    public void withNoOneSignedInLoginOpensAfterTheSplash() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();

        Intent next = waitForStarted(launcher);

        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }
}
