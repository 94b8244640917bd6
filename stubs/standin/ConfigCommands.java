// Server stand-in (not part of any SDK): the MiLink config (milink.getconfig) and the "data.extra" push
// sent after each login, both from the engine settings held here.
package standin;

import com.mi.milink.sdk.proto.DataExtraProto.DataExtra;
import com.mi.milink.sdk.proto.SystemPacketProto.MiLinkGetConfigReq;
import com.mi.milink.sdk.proto.SystemPacketProto.MiLinkGetConfigRsp;

import org.json.JSONObject;

public class ConfigCommands implements Commands {

    private final Server mServer;
    // Share of calls that use the "vidyo" engine, and the engine settings handed to the clients.
    private float mEngineRatio = 1f;
    private JSONObject mEngineMatch = new JSONObject();
    private long mConfigTime = System.currentTimeMillis();

    public ConfigCommands(Server server) {
        mServer = server;
        try {
            mEngineMatch.put("default_engine", "vidyo");
            mEngineMatch.put("p2p", true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized float getEngineRatio() {
        return mEngineRatio;
    }

    /** The share of "vidyo" calls handed to clients from their next login. */
    public synchronized void setEngineRatio(float ratio) {
        mEngineRatio = ratio;
    }

    @Override
    public boolean accepts(String cmd) {
        return cmd.equals("milink.getconfig");
    }

    @Override
    public synchronized byte[] handle(Session from, String cmd, byte[] data) throws Exception {
        // A client that already has the settings of its time stamp gets an empty config.
        MiLinkGetConfigReq req = MiLinkGetConfigReq.parseFrom(data);
        MiLinkGetConfigRsp.Builder rsp = MiLinkGetConfigRsp.newBuilder();
        if (req.getTimeStamp() < mConfigTime) {
            rsp.setJsonConfig(new JSONObject().put("engine_match", mEngineMatch)
                    .put("timeStamp", mConfigTime).toString());
        }
        return rsp.build().toByteArray();
    }

    @Override
    public void onLogin(Session session) {
        DataExtra extra;
        synchronized (this) {
            extra = DataExtra.newBuilder().setEngineratio(mEngineRatio)
                    .setEngineConfigJson(mEngineMatch.toString()).build();
        }
        session.push("data.extra", extra.toByteArray());
    }
}
