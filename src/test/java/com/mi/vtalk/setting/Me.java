package com.mi.vtalk.setting;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.R;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.MiVTalkMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import standin.Accounts;
import standin.FileHttp;
import standin.MiscHttp;

import static org.robolectric.Shadows.shadowOf;

/** The host's part for the "Me" tab tests: a signed-in main screen, Wi-Fi, the device's log folder, waits. */
final class Me {

    /** Where the device keeps the app's logs (FeedbackManager reads them from there). */
    static final File LOG_DIR = new File("/sdcard/Vendor/MiVtalk/logs/com.mi.vtalk");

    static Accounts.Account sAccount;
    static ActivityController<MiVTalkMainActivity> sMain;

    private Me() {
    }

    /** Signs in, then opens the app from the launcher and waits out the splash. */
    static MiVTalkMainActivity signedIn(String phone) throws Exception {
        sAccount = SignIn.as(phone);
        return launch();
    }

    /** Opens the app from the launcher and waits out the splash; its lifecycle is in {@link #sMain}. */
    static MiVTalkMainActivity launch() throws Exception {
        sMain = Robolectric.buildActivity(MiVTalkMainActivity.class).setup();
        MiVTalkMainActivity main = sMain.get();
        AppHost.decodeAnimation(main.findViewById(R.id.gif_seg_view));
        AppHost.idle(2000);
        return main;
    }

    /** The "Me" tab's row with this id, clicked; the fragment it opened, if any. */
    static Fragment openRow(MiVTalkMainActivity main, int id) throws InterruptedException {
        main.changeCurrentTab(2);
        AppHost.idle(600);
        // rows ignore a second click within 500 ms
        Thread.sleep(550);
        main.findViewById(id).performClick();
        AppHost.idle(600);
        return top(main);
    }

    static Fragment top(MiVTalkMainActivity main) {
        FragmentManager fm = main.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            return null;
        }
        return fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
    }

    /**
     * The app zips logs into one folder on the device and empties it after every upload, so tests in
     * other JVMs take turns at uploading logs: the turn is held until the returned channel is closed
     * (or the JVM ends).
     */
    static FileChannel logTurn() throws Exception {
        LOG_DIR.mkdirs();
        FileChannel c = FileChannel.open(new File(LOG_DIR.getParentFile(), "tests.lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        long end = System.nanoTime() + 60000000000L;
        while (c.tryLock() == null) {
            if (System.nanoTime() > end) {
                throw new AssertionError("another test kept the log folder for a minute");
            }
            Thread.sleep(50);
        }
        return c;
    }

    static void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Polls (running the main looper) until the condition holds; fails after the given time. */
    static <T> T await(String what, long millis, Callable<T> value) throws Exception {
        long end = System.nanoTime() + millis * 1000000L;
        while (true) {
            T v = value.call();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            AppHost.idle(50);
            Thread.sleep(20);
        }
    }

    /** The text of the last toast (the app's toasts are views of their own). */
    static String lastToast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) {
            return null;
        }
        return t.getView() != null ? AppHost.visibleTexts(t.getView()).trim() : ShadowToast.getTextOfLatestToast().toString();
    }

    static MiscHttp misc() {
        return AppHost.server().family(MiscHttp.class);
    }

    static FileHttp files() {
        return AppHost.server().family(FileHttp.class);
    }

    /** A small file on external storage, as a picture or a log would be there. */
    static File file(File dir, String name, byte[] data) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    /** A small real JPEG picture. */
    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    static File storage() {
        return Environment.getExternalStorageDirectory();
    }
}
