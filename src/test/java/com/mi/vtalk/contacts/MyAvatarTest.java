/*
 * Checks the avatar change from the Me tab. A media provider from AvatarTest is registered first.
 * My avatar opens UserProfileImageActivity, and the camera entry of its change dialog starts an
 * image-capture intent. AvatarTest.photoAndCrop then answers that intent and the crop. After that
 * the account manager's avatar URL must become non-empty and equal the icon the server stored for
 * my account.
 */
package com.mi.vtalk.contacts;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.provider.MediaStore;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.R;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.activity.UserProfileImageActivity;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.login.AvatarTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Me tab's avatar opens my picture; a new photo is cropped, uploaded and bound to my account. */
@RunWith(RobolectricTestRunner.class)
public class MyAvatarTest extends WithServer {

    @Test
    public void newPhotoBecomesMyAvatar() throws Exception {
        // Registers AvatarTest's MediaScan provider under the MediaStore authority, so the photo
        // flow has a media provider to work against.
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(AvatarTest.MediaScan.class).create(media);
        Accounts.Account me = SignIn.as("13800000001");
        MiVTalkMainActivity main = AppHost.launch(MiVTalkMainActivity.class, null);
        main.changeCurrentTab(2);
        AppHost.idle(300);
        ContactsHost.tap(main.findViewById(R.id.my_avatar));
        UserProfileImageActivity mine = (UserProfileImageActivity) AppHost.follow(main);

        ContactsHost.tap(mine.findViewById(R.id.change_img));
        // Index 1 of chatting_image_changes is the entry that must start the camera, as the next
        // line checks.
        ContactsHost.chooseInDialog(mine.getResources().getStringArray(R.array.chatting_image_changes)[1]);
        Intent camera = ContactsHost.started(mine, MediaStore.ACTION_IMAGE_CAPTURE);
        AvatarTest.photoAndCrop(mine, camera);
        // The screen has to finish once the cropped photo is handed back.
        assertTrue(mine.isFinishing());

        ContactsHost.until("the new avatar bound", 10000, () -> !VTAccountManager.getInstance().getAvatarUrl().isEmpty());
        String icon;
        // The server field is read under the accounts lock, then compared with what the app kept.
        synchronized (AppHost.server().accounts()) {
            icon = me.icon;
        }
        assertFalse(icon.isEmpty());
        assertEquals(icon, VTAccountManager.getInstance().getAvatarUrl());
    }
}
