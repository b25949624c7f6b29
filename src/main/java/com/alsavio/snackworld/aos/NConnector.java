/*
 * Bridges Java and the Unity runtime, and resolves host names. A static component path, set
 * through SetUnityReceiveComponentPath, is used both as a log tag and as the Unity object that
 * every SendToUnity message targets, so it has to be set before messages can reach Unity.
 * getIPAddress resolves a host name and returns the first address found.
 */
package com.alsavio.snackworld.aos;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NConnector {
    /**
     * Empty until SetUnityReceiveComponentPath runs; the UnitySendMessage calls made by the
     * messaging service and the activity all go to this object path.
     */
    private static String TagComponent = "";

    public static void SetUnityReceiveComponentPath(String path) {
        TagComponent = path;
    }

    public static void ConnectTestStatic(String msg) {
        Log.d(TagComponent, "NConnector::ConnectTest("+msg+")");
    }

    /**
     * Echoes msg to Unity's ReceiveTest method and also returns it, so both directions of the
     * bridge can be checked in one call.
     */
    public static String ConnectTestRStringStatic(String msg) {
        Log.d(TagComponent, "NConnector::ConnectTest("+msg+") return "+msg);
        SendToUnity("ReceiveTest", msg);
        return msg;
    }

    /**
     * Package-private so that SnackMessagingService and UnityPlayerActivity can push strings into
     * Unity by method name.
     */
    static void SendToUnity(String method, String msg) {
        Log.d("Unity", String.format("NConnector::SendToUnity() => %s(%s)", method, msg));
        UnityPlayer.UnitySendMessage(TagComponent, method, msg);
    }

    /**
     * Returns an empty string when the lookup throws UnknownHostException, so callers must treat
     * "" as "not resolved".
     */
    public static String getIPAddress (String hostName) {

        Log.d("Unity", hostName);

        String result = "";
        try {
            result = getIPAddressImpl(hostName);
        } catch (UnknownHostException e) {
            Log.d("Unity", e.toString());

            e.printStackTrace();
        }

        return result;
    }

    private static String getIPAddressImpl (String hostName) throws UnknownHostException {

        Log.d("Unity", hostName);

        String result = "";

        InetAddress [] inetAddresses = InetAddress.getAllByName(hostName);

        int count;

        if (inetAddresses != null) {
            count = inetAddresses.length;
        }
        else {
            count = 0;
        }


        Log.d("Unity", String.format("InetAddress count %s", count ));

        if (count > 0) {

            for(int index = 0; index < count; ++index) {
                Log.d("Unity", String.format("hostName %s, address %s", inetAddresses[index].getHostName(), inetAddresses[index].getHostAddress()));
            }

            // Only index 0 is returned; if a host resolves to two addresses, the second one is
            // only logged.
            result = inetAddresses[0].getHostAddress();
        }

        return result;
    }
}
