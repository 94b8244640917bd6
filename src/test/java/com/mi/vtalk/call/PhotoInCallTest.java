package com.mi.vtalk.call;

import android.view.View;
import android.view.ViewGroup;

import com.mi.vtalk.WithServer;
import com.mi.vtalk.R;
import com.mi.vtalk.proto.MessageProto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * D3: a photo the peer shares during the call shows in the call's chat. (Opening it is left out:
 * Robolectric's AbsSpinner calls onItemSelected inside setSelection, where a device waits for the
 * next layout, so the viewer's gallery asks for its ImageWorker before createView has made it.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEnginePluginManager.class)
public class PhotoInCallTest extends WithServer {

    @Test
    public void sharedPhotoShowsInTheCall() throws Exception {
        CallHost.Call call = CallHost.speaking("13800000131", "13800000132");
        String url = "http://" + System.getProperty("vtalk.http.host") + "/files/peer-photo.jpg";
        long cid = System.nanoTime();
        call.peer.request("voip.usermsg.sendmsgonline", MessageProto.SendMsgRequest.newBuilder().setTargetId(call.me.vuid)
                .setRid(cid).setMsg(MessageProto.Message.newBuilder().setCid(cid).setType(2)
                        .addBody(MessageProto.Body.newBuilder().setMimetype("image/jpeg").setUrl(url)
                                .setWidth(64).setHeight(48).setSize(1000))).build());
        CallHost.await("the photo in the call's chat", 5000, () -> find(call.screen.getWindow().getDecorView()) != null);
        call.peer.close();
    }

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
