/*
 * Drives AppKitEvents through an NSApplicationAWT shared application whose sent selector returns
 * the types of dispatched events as text. After the window exists, dispatched input is held back
 * except for one type. The next MainThread.execute reposts the held events in their original
 * order, ahead of an event that was already queued, and draining the queue shows this order.
 */
package pl.syvevik.pylon.window;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.lwjgl.system.MemoryUtil.memASCII;
import static org.lwjgl.system.macosx.ObjCRuntime.objc_getClass;
import static org.lwjgl.system.macosx.ObjCRuntime.sel_getUid;

import org.junit.jupiter.api.Test;
import org.lwjgl.system.JNI;
import org.lwjgl.system.macosx.ObjCRuntime;

// Plays AWT on the stand-in for macOS: NSApp is an NSApplicationAWT.
class AppKitEventsTest {
    private static final long MSG_SEND = ObjCRuntime.getLibrary().getFunctionAddress("objc_msgSend");
    private static final long app = send(objc_getClass("NSApplicationAWT"), "sharedApplication", 0);

    private static long send(long receiver, String selector, long argument) {
        // Sends one pointer argument through objc_msgSend, and selectors without an argument are
        // given 0.
        return JNI.invokePPPP(receiver, sel_getUid(selector), argument, MSG_SEND);
    }

    private static long event(long type) {
        return send(objc_getClass("NSEvent"), "eventWithType:", type);
    }

    @Test
    void defersInputWhileIdleAndRepostsItInOrder() {
        send(app, "setAppearance:", app);
        AppKitEvents.install();
        assertEquals(0, send(app, "appearance", 0));
        // Before create, events are dispatched at once, which gives the first "1 ".
        send(app, "sendEvent:", event(1));
        DisplaySdl.instance().create("test", 64, 64);
        // A second hook would loop on itself.
        AppKitEvents.install();
        var held = event(1);
        for (var e : new long[] {held, event(22), event(15), event(10), event(26)}) send(app, "sendEvent:", e);
        // Of these five events only 15 reached the app, so 1, 22, 10 and 26 are being held.
        assertEquals("1 15 ", memASCII(send(app, "sent", 0)));

        JNI.invokePPPPV(app, sel_getUid("postEvent:atStart:"), event(13), 0, MSG_SEND);
        MainThread.execute(() -> {
            for (long e; (e = send(app, "nextEvent", 0)) != 0; ) send(app, "sendEvent:", e);
        });
        assertEquals("1 15 1 22 10 26 13 ", memASCII(send(app, "sent", 0)));
        // Holding and reposting must leave the held event with a retain count of 1.
        assertEquals(1, send(held, "retainCount", 0));
    }
}
