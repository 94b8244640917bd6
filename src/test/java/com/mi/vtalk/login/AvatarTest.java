/*
 * Covers the avatar step after a first sign-in. The test picks the camera from the chooser, fakes
 * the camera app's photo and the media scan the platform performs for it, confirms the crop
 * screen, and waits for the upload to enable the completion button. MediaScan answers the media
 * provider call under MediaStore's authority. photoAndCrop plays both activity results back into
 * the asking screen, and findList digs the chooser's list out of the dialog's view tree. The
 * provider is registered first, before anything reaches the camera flow.
 */
package com.mi.vtalk.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.R;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.activity.CropActivity;
import com.mi.vtalk.business.activity.SetAvatarActivity;
import com.mi.vtalk.business.manager.VTAccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** After the first login, a photo from the camera is cropped and becomes the account's avatar. */
@RunWith(RobolectricTestRunner.class)
public class AvatarTest extends WithServer {

    /**
     * Depth-first search that returns the first ListView in child order, the root included, or
     * null when the tree holds none.
     */
    static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /**
     * Android's media provider, for the one call the platform makes here: an image-capture intent
     * with a file URI has the file "scanned" (MediaStore.scanFile); the file URI is handed back.
     */
    public static class MediaScan extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // arg is taken as the scanned file's path, and the reply wraps it back as a file URI
            // under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true lets creation succeed; the other operations answer null or 0 because
            // only call is used here.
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

    /**
     * The camera app's part (a photo in the file it was given), then the app's crop screen confirmed;
     * both results go back to the screen that asked. Returns the crop intent.
     */
    public static Intent photoAndCrop(Activity host, Intent camera) throws Exception {
        // The photo is written to the path of the output URI carried by the camera intent, so that
        // URI must be a file URI.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 200 by 300 image in one solid color, compressed as JPEG at quality 90, gives a
        // nonempty file for the crop screen to read.
        Bitmap photo = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera reply carries no data intent; the screen has to find the photo at the output
        // it chose.
        shadowOf(host).receiveResult(camera, Activity.RESULT_OK, null);

        // Handling the camera result makes the host start the crop screen; its intent is taken
        // here and the screen is launched by hand.
        Intent cropIntent = shadowOf(host).getNextStartedActivity();
        CropActivity crop = AppHost.launch(CropActivity.class, cropIntent);
        // Idling gives the crop screen time to load the image before the confirm button is
        // clicked.
        AppHost.idle(100);
        crop.findViewById(R.id.title_btn_right).performClick();
        // The crop screen's result is checked for cropSuccess before it is passed back, so a
        // failed crop stops the test here rather than later.
        assertTrue(shadowOf(crop).getResultIntent().getBooleanExtra("cropSuccess", false));
        shadowOf(host).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        return cropIntent;
    }

    @Test
    public void cameraPhotoIsCroppedUploadedAndBound() throws Exception {
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        // Registers MediaScan under the media authority, so the platform's scan call on the photo
        // reaches it.
        Robolectric.buildContentProvider(MediaScan.class).create(media);
        Accounts.Account me = SignIn.as("13900000001");
        Intent next = shadowOf(SignIn.sLogin).getNextStartedActivity();
        SetAvatarActivity set = AppHost.launch(SetAvatarActivity.class, next);
        View complete = set.findViewById(R.id.btn_complete);
        // No avatar is set yet, so the completion button starts disabled.
        assertFalse(complete.isEnabled());

        set.findViewById(R.id.avatar).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        // Position 1 of the chooser must be the entry that starts ACTION_IMAGE_CAPTURE, as
        // asserted next.
        findList(choose.getWindow().getDecorView()).performItemClick(null, 1, 1);
        Intent camera = shadowOf(set).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        Intent cropIntent = photoAndCrop(set, camera);
        // The crop screen works on the very file the camera was told to write, and its output
        // lands at the crop image path with some bytes in it.
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), cropIntent.getData());
        assertTrue(new File(SetAvatarActivity.getCropImagePath()).length() > 0);

        // The upload runs asynchronously. The button is polled for up to 5 seconds of wall time,
        // idling the looper and sleeping briefly between checks.
        long end = System.currentTimeMillis() + 5000;
        while (!complete.isEnabled() && System.currentTimeMillis() < end) {
            AppHost.idle(100);
            Thread.sleep(20);
        }
        assertTrue(complete.isEnabled());
        // The server's icon for the account must be set and must equal the avatar URL the client
        // keeps.
        String icon = AppHost.server().accounts().byVuid(me.vuid).icon;
        assertFalse(icon.isEmpty());
        assertEquals(icon, VTAccountManager.getInstance().getAvatarUrl());
        complete.performClick();
        assertTrue(set.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
    }
}
