package com.renvato.app.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.renvato.api.model.User;
import com.renvato.app.util.ApplicationContextHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    @Test
    public void savesEncryptedReloadsAndDeletesTheUser() throws Exception {
        User user = new User();
        user.setUserType("facebook");
        user.setFullName("Test User");
        user.setAccessToken("secret-access-token");
        new UserManager().setCurrentUser(user);

        User reloaded = new UserManager().getCurrentUser();
        assertEquals("Test User", reloaded.getFullName());
        assertEquals("secret-access-token", reloaded.getAccessToken());
        for (File file : ApplicationContextHelper.getApplicationContextDontThrow().getFilesDir().listFiles()) {
            assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("secret-access-token"));
        }

        new UserManager().setCurrentUser(null);
        assertNull(new UserManager().getCurrentUser());
    }
}
