/*
 * Stand-in for the XIGNCODE anti-cheat SDK's callback type, which is not served anywhere.
 */
package com.wellbia.xigncode;

public class XigncodeClientSystem {
    public interface Callback {
        void OnLog(String log);

        int SendPacket(byte[] packet);

        void OnHackDetected(int code, String info);
    }
}
