/*
 * Holds a single Robolectric test that launches the main activity against the server WithServer
 * provides, supplies the launch animation's image, and follows each activity the current one
 * starts until none is left. It records the last screen's class name and visible texts, plus a PNG
 * when graphics are native.
 */
package com.mi.vtalk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mi.vtalk.business.MiVTalkMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The start, as Android does it (not part of the default test run; README says how to run it): the
 * server stand-in on loopback unless -Dvtalk.external.server=true with vtalk.milink.address and
 * vtalk.http.host name one already running, the Application from the manifest as the main process
 * com.mi.vtalk, then the launcher activity and whatever it opens. What the screen shows goes to
 * target/start-screen.txt, and to target/start-screen.png under -Drobolectric.graphicsMode=NATIVE.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends WithServer {

    @Test
    public void start() throws Exception {
        Activity screen = AppHost.launch(MiVTalkMainActivity.class, null);
        // Without this the listener on gif_seg_view is never told of an image.
        AppHost.decodeAnimation(screen.findViewById(R.id.gif_seg_view));
        // Gives the app 3 s of looper time after the animation.
        AppHost.idle(3000);
        Activity next;
        // Each new activity gets 1 s; the loop ends when the current screen has started nothing.
        while ((next = AppHost.follow(screen)) != null) {
            screen = next;
            AppHost.idle(1000);
        }
        View root = screen.getWindow().getDecorView();
        // The first line names the activity, the rest are its visible texts.
        String texts = screen.getClass().getName() + "\n" + AppHost.visibleTexts(root);
        // Files.write fails if the target directory does not exist.
        Files.write(new File("target/start-screen.txt").toPath(), texts.getBytes(StandardCharsets.UTF_8));
        System.out.println(texts);
        // Only native graphics draws real pixels, so the PNG is made only then.
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            // Uses the decor view's laid-out size; a size of 0 would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
