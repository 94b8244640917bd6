/*
 * Helpers for the update tests, used in the order publish, then accept, then install. publish puts
 * a small package on the test server, sets the installed app's certificate through Robolectric's
 * PackageManager shadow, and registers the archive info under the path downloaded gives. When the
 * app downloads to that path, it reads the certificate the test chose. accept then answers the
 * upgrade dialog, and install looks for the install request among the started activities.
 */
package com.mi.vtalk.setting;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.mi.vtalk.AppHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** The host's part for the update tests: a package published on the server, and its certificate. */
final class Updates {

    static final String PACKAGE = "com.mi.vtalk";

    private Updates() {
    }

    /**
     * Publishes version code {@code version} and lets Android read {@code signer} as the certificate of
     * the downloaded file (Robolectric reads no certificates from an archive); the app itself is signed
     * by "0a0b".
     */
    static byte[] publish(int version, String signer) {
        // The bytes are only the text "package <version>", e.g. "package 3"; they need not be a
        // real archive, because the archive info comes from the shadow below.
        byte[] apk = ("package " + version).getBytes();
        Me.misc().publishVersion(version, Me.files().put(apk, "application/vnd.android.package-archive"), "fixes");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Replaces the signatures in the shadow's own PackageInfo for the installed package, so
        // the app reads "0a0b" as its own certificate.
        shadowOf(pm).getInternalMutablePackageInfo(PACKAGE).signatures = new Signature[] {new Signature("0a0b")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = PACKAGE;
        archive.versionCode = version;
        archive.signatures = new Signature[] {new Signature(signer)};
        // The info is registered under the absolute path that downloaded(version) gives, so only a
        // file read from that path gets this version code and signer.
        shadowOf(pm).setPackageArchiveInfo(downloaded(version).getAbsolutePath(), archive);
        return apk;
    }

    /** Where the app keeps the downloaded package before installing it. */
    static File downloaded(int version) {
        // For example, version 3 gives VoipTalk/cache/com.mi.vtalk_3_local.apk under the storage
        // root.
        return new File(Me.storage(), "VoipTalk/cache/" + PACKAGE + "_" + version + "_local.apk");
    }

    /** Waits for the upgrade dialog and presses "Update"; the dialog. */
    static AlertDialog accept() throws Exception {
        AlertDialog d = Me.await("upgrade dialog", 10000, () -> {
            AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
            // Only a dialog that is still showing counts; one that was dismissed gives null.
            return a != null && a.isShowing() ? a : null;
        });
        // The positive button is the one taken as "Update".
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return d;
    }

    /** The install request among the activities started since the last call, or null. */
    static Intent install() {
        Intent i;
        // getNextStartedActivity removes each intent it returns, so activities passed over are
        // used up, and a second call sees only later starts.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // An install request is an ACTION_VIEW whose type is the package archive MIME type.
            if (Intent.ACTION_VIEW.equals(i.getAction()) && "application/vnd.android.package-archive".equals(i.getType())) {
                return i;
            }
        }
        return null;
    }
}
