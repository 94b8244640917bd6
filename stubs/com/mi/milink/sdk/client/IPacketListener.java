// Stand-in for the MiLink SDK's packet callback: replies to sendAsync and server pushes.
package com.mi.milink.sdk.client;

import com.mi.milink.sdk.aidl.PacketData;

import java.util.ArrayList;

public interface IPacketListener {

    void onReceive(ArrayList<PacketData> packets);
}
