// Stand-in for the bridge SDK's MsgRequestHandler: keeps the responders that MessengerService asks for the lock-screen app.
package com.zenvitec.buzzscreen.bridge;

import android.os.Bundle;
import android.util.SparseArray;

public class MsgRequestHandler {
    public interface Responder { Bundle respond(Bundle request); }

    static final SparseArray<Responder> responders = new SparseArray<>();

    public static void addResponder(int code, Responder responder) { responders.put(code, responder); }
}
