package pl.syvevik.pylon.window;

import static org.lwjgl.system.APIUtil.apiCreateCIF;
import static org.lwjgl.system.MemoryUtil.memGetAddress;
import static org.lwjgl.system.libffi.LibFFI.ffi_type_pointer;
import static org.lwjgl.system.libffi.LibFFI.ffi_type_void;
import static org.lwjgl.system.macosx.ObjCRuntime.class_getInstanceMethod;
import static org.lwjgl.system.macosx.ObjCRuntime.class_replaceMethod;
import static org.lwjgl.system.macosx.ObjCRuntime.method_getImplementation;
import static org.lwjgl.system.macosx.ObjCRuntime.sel_getUid;

import java.lang.invoke.MethodHandles;
import java.util.ArrayDeque;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.system.Callback;
import org.lwjgl.system.CallbackI;
import org.lwjgl.system.JNI;
import org.lwjgl.system.macosx.ObjCRuntime;

/**
 * Defers AppKit input events on macOS.
 *
 * <p>The {@code sendEvent:} method of {@code NSApplicationAWT} is replaced by a
 * hook. While the main thread is not executing and the display has been
 * created, input events are retained and queued instead of being dispatched.
 * {@link #repost()} later posts them back to the application at the start of
 * the event queue and releases them. All other events go to the original
 * implementation.
 */
class AppKitEvents {
    private static final long MSG_SEND = ObjCRuntime.getLibrary().getFunctionAddress("objc_msgSend");

    private static final ArrayDeque<Long> deferred = new ArrayDeque<>();

    private static long app;
    private static long originalSendEvent;
    private static SendEvent hook;

    private AppKitEvents() {}

    static void install() {
        var awtClass = ObjCRuntime.objc_getClass("NSApplicationAWT");
        // A second call, or a run without dispatch or without NSApplicationAWT, installs nothing.
        if (hook != null || !MainThread.DISPATCH || awtClass == 0) return;

        app = JNI.invokePPP(ObjCRuntime.objc_getClass("NSApplication"), sel_getUid("sharedApplication"), MSG_SEND);

        // Only hook if the shared application is an NSApplicationAWT.
        var isKindOfClass = JNI.invokePPPP(app, sel_getUid("isKindOfClass:"), awtClass, MSG_SEND);
        // BOOL is one byte, so only the low byte of the returned register is meaningful.
        if ((isKindOfClass & 0xFF) == 0) return;

        var sendEvent = sel_getUid("sendEvent:");
        var sendEventMethod = class_getInstanceMethod(awtClass, sendEvent);
        // Saved before the replacement so events that are not deferred still reach the original
        // implementation.
        originalSendEvent = method_getImplementation(sendEventMethod);
        // The static field keeps the callback object reachable while the class method points at
        // its address.
        hook = AppKitEvents::sendEvent;
        // Type encoding: void return, object self, selector, object argument, matching SendEvent.
        class_replaceMethod(awtClass, sendEvent, hook.address(), "v@:@");

        // Reset the application's appearance to the default (nil).
        JNI.invokePPPV(app, sel_getUid("setAppearance:"), 0, MSG_SEND);
    }

    static void repost() {
        if (deferred.isEmpty()) return;

        var postSelector = sel_getUid("postEvent:atStart:");
        var releaseSelector = sel_getUid("release");

        while (!deferred.isEmpty()) {
            // Post events in the original order.
            var event = deferred.pollLast();
            // Each event is put at the head of the queue, ahead of those posted before it, so
            // taking them from the tail leaves the first deferred event at the front.
            JNI.invokePPPPV(app, postSelector, event, 1, MSG_SEND);
            // Balances the retain taken when the event was deferred.
            JNI.invokePPP(event, releaseSelector, MSG_SEND);
        }
    }

    private static void sendEvent(long self, long cmd, long event) {
        if (MainThread.isExecuting() || !DisplaySdl.instance().isCreated() || !isInput(event)) {
            JNI.invokePPPV(self, cmd, event, originalSendEvent);
            return;
        }

        // The event is retained so it stays valid after this call returns, until repost() posts
        // and releases it.
        deferred.addLast(JNI.invokePPP(event, sel_getUid("retain"), MSG_SEND));
    }

    private static boolean isInput(long event) {
        var type = JNI.invokePPP(event, sel_getUid("type"), MSG_SEND);
        return type >= /* NSEventTypeLeftMouseDown */ 1 && type <= 12 // normal input
            || type == /* NSEventTypeScrollWheel */ 22
            || type >= /* NSEventTypeOtherMouseDown */ 25 && type <= 27; // input
    }

    @FunctionalInterface
    private interface SendEvent extends CallbackI {
        Callback.Descriptor DESCRIPTOR = new Callback.Descriptor(
            SendEvent.class, MethodHandles.lookup(), apiCreateCIF(ffi_type_void,
            ffi_type_pointer, ffi_type_pointer, ffi_type_pointer)
        );

        @Override
        default Callback.@NotNull Descriptor getDescriptor() {
            return DESCRIPTOR;
        }

        void invoke(long self, long cmd, long event);

        @Override
        default void callback(long ret, long args) {
            // args points to an array of pointers to the argument values, one 8-byte slot each.
            invoke(
                memGetAddress(memGetAddress(args)),
                memGetAddress(memGetAddress(args + 8)),
                memGetAddress(memGetAddress(args + 16))
            );
        }
    }
}
