package com.mi.vtalk.contacts;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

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
import org.robolectric.RuntimeEnvironment;


import java.io.File;
import java.io.FileOutputStream;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Me tab's avatar opens my picture; a new photo is cropped, uploaded and bound to my account. */
@RunWith(RobolectricTestRunner.class)
public class MyAvatarTest extends WithServer {

    static String sPhoto;

    /** The phone's media store with one photo in the camera folder, which the picker asks for. */
    public static class Gallery extends AvatarTest.MediaScan {
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            if (a == null || !"Camera".equals(a[0])) {
                return null;
            }
            Object[] row = new Object[p.length];
            for (int i = 0; i < p.length; i++) {
                row[i] = p[i].equals(MediaStore.Images.Media.DATA) ? sPhoto
                        : p[i].equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) ? "Camera" : "1";
            }
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(row);
            return c;
        }
    }

    /** From the Me tab, my picture's change menu, choosing the item; the media store is the given one. */
    private static UserProfileImageActivity changeMyPicture(Class<? extends ContentProvider> mediaStore, int item)
            throws Exception {
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(mediaStore).create(media);
        MiVTalkMainActivity main = AppHost.launch(MiVTalkMainActivity.class, null);
        main.changeCurrentTab(2);
        AppHost.idle(300);
        ContactsHost.tap(main.findViewById(R.id.my_avatar));
        UserProfileImageActivity mine = (UserProfileImageActivity) AppHost.follow(main);
        ContactsHost.tap(mine.findViewById(R.id.change_img));
        ContactsHost.chooseInDialog(mine.getResources().getStringArray(R.array.chatting_image_changes)[item]);
        return mine;
    }

    @Test
    public void newPhotoBecomesMyAvatar() throws Exception {
        Accounts.Account me = SignIn.as("13800000001");
        UserProfileImageActivity mine = changeMyPicture(AvatarTest.MediaScan.class, 1);
        Intent camera = ContactsHost.started(mine, MediaStore.ACTION_IMAGE_CAPTURE);
        AvatarTest.photoAndCrop(mine, camera);
        assertTrue(mine.isFinishing());

        ContactsHost.until("the new avatar bound", 10000, () -> !VTAccountManager.getInstance().getAvatarUrl().isEmpty());
        String icon;
        synchronized (AppHost.server().accounts()) {
            icon = me.icon;
        }
        assertFalse(icon.isEmpty());
        assertEquals(icon, VTAccountManager.getInstance().getAvatarUrl());
    }

    @Test
    public void photoCheckedInTheGalleryIsReturned() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/Camera/a.jpg");
        photo.getParentFile().mkdirs();
        new FileOutputStream(photo).close();
        sPhoto = photo.getPath();
        SignIn.as("13800000002");
        UserProfileImageActivity mine = changeMyPicture(Gallery.class, 0);
        Activity picker = AppHost.follow(mine);
        ContactsHost.until("the camera photo listed", 5000, () -> picker.findViewById(R.id.check2) != null);

        ContactsHost.tap(picker.findViewById(R.id.check2));
        ViewGroup selected = picker.findViewById(R.id.selected_photo_bar);
        assertEquals(1, selected.getChildCount());
        ContactsHost.tap(selected.getChildAt(0));
        assertTrue(picker.isFinishing());
        assertEquals(sPhoto, shadowOf(picker).getResultIntent().getStringExtra("selected_photo"));
    }
}
