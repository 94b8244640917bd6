package com.mi.vtalk.contacts;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.R;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.activity.CropActivity;
import com.mi.vtalk.business.activity.UserProfileImageActivity;
import com.mi.vtalk.business.manager.VTAccountManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** F1: the Me tab's avatar opens my picture; a new photo is cropped, uploaded and bound to my account. */
@RunWith(RobolectricTestRunner.class)
public class MyAvatarTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        AppHost.stopServer();
    }

    /** The media provider's one part used here: a captured file is "scanned" and its URI handed back. */
    public static class MediaScan extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void newPhotoBecomesMyAvatar() throws Exception {
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(MediaScan.class).create(media);
        Accounts.Account me = SignIn.as("13800000001");
        MiVTalkMainActivity main = AppHost.launch(MiVTalkMainActivity.class, null);
        main.changeCurrentTab(2);
        AppHost.idle(300);
        ContactsHost.tap(main.findViewById(R.id.my_avatar));
        UserProfileImageActivity mine = (UserProfileImageActivity) AppHost.follow(main);

        ContactsHost.tap(mine.findViewById(R.id.change_img));
        ContactsHost.chooseInDialog(mine.getResources().getStringArray(R.array.chatting_image_changes)[1]);
        Intent camera = ContactsHost.started(mine, MediaStore.ACTION_IMAGE_CAPTURE);
        // the camera app's part: a photo in the file it was given
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff33aa66);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(mine).receiveResult(camera, Activity.RESULT_OK, null);

        Intent cropIntent = shadowOf(mine).getNextStartedActivity();
        CropActivity crop = AppHost.launch(CropActivity.class, cropIntent);
        AppHost.idle(100);
        crop.findViewById(R.id.title_btn_right).performClick();
        shadowOf(mine).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertTrue(mine.isFinishing());

        ContactsHost.until("the new avatar bound", 10000, () -> !VTAccountManager.getInstance().getAvatarUrl().isEmpty());
        String icon;
        synchronized (AppHost.server().accounts()) {
            icon = me.icon;
        }
        assertFalse(icon.isEmpty());
        assertEquals(icon, VTAccountManager.getInstance().getAvatarUrl());
    }
}
