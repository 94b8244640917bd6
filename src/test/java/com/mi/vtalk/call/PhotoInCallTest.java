/*
 * Checks that a photo sent during a call appears in the call's chat and is saved with auto-save
 * on. The peer uploads a 64x48 red JPEG to the test file server. It then sends an in-call image
 * message pointing at that file. The test waits for a shown image view on the call screen and for
 * exactly one file in the camera folder. Last, it compares the saved image with the decoded
 * upload.
 */
package com.mi.vtalk.call;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.R;
import com.mi.vtalk.preference.SettingsPreferenceUtils;
import com.mi.vtalk.proto.MessageProto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;

import standin.FileHttp;

import static org.junit.Assert.assertEquals;

/**
 * A photo the peer shares during the call shows in the call's chat and, with auto-save on, is
 * saved to the camera folder. (Opening it is left out: Robolectric's AbsSpinner calls onItemSelected
 * inside setSelection, where a device waits for the next layout, so the viewer's gallery asks for its
 * ImageWorker before createView has made it.)
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoInCallTest extends WithServer {

    @Test
    public void sharedPhotoShowsInTheCall() throws Exception {
        CallHost.Call call = CallHost.speaking("13800000131", "13800000132");
        // Auto-save must be on before the message arrives, or no file would be written.
        SettingsPreferenceUtils.setStateAutoSaveImage(true);
        // the device's camera folder's parent
        File camera = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        // Only the parent is created; the Camera folder itself must be made by the app, and list()
        // stays null until it exists.
        camera.getParentFile().mkdirs();
        Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // A single solid colour keeps the pixel at (10, 10) the same after the JPEG round trip.
        red.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        // The returned url is what the message body points at, so the app downloads these exact
        // bytes.
        String url = AppHost.server().family(FileHttp.class).put(jpeg.toByteArray(), "image/jpeg");
        // System.nanoTime serves as both the client id and the request id, keeping them unique
        // between messages.
        long cid = System.nanoTime();
        // Type 2 marks an image; the width, height and size come from the bitmap and the encoded
        // bytes.
        call.peer.request("voip.usermsg.sendmsgonline", MessageProto.SendMsgRequest.newBuilder().setTargetId(call.me.vuid)
                .setRid(cid).setMsg(MessageProto.Message.newBuilder().setCid(cid).setType(2)
                        .addBody(MessageProto.Body.newBuilder().setMimetype("image/jpeg").setUrl(url)
                                .setWidth(64).setHeight(48).setSize(jpeg.size()))).build());
        CallHost.await("the photo in the call's chat", 5000, () -> find(call.screen.getWindow().getDecorView()) != null);
        // Exactly one file is required, so a second save of the same photo would fail the wait.
        CallHost.await("the photo saved", 5000, () -> camera.list() != null && camera.list().length == 1);
        // the saved image is the server's photo
        Bitmap saved = BitmapFactory.decodeFile(camera.listFiles()[0].getPath());
        // The sent bytes are decoded too, because JPEG is lossy and the decoded pixel can differ
        // from pure red.
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        assertEquals(sent.getWidth() + "x" + sent.getHeight() + " " + sent.getPixel(10, 10),
                saved.getWidth() + "x" + saved.getHeight() + " " + saved.getPixel(10, 10));
        call.peer.close();
    }

    /**
     * Depth-first search over the view tree for the first image-message view that is actually
     * shown. A view with the right id but hidden is skipped, and its children are still searched.
     * Returns null when none is found.
     */
    private static View find(View v) {
        if (v.getId() == R.id.img_msg_view && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
