/*
 * Runs work on the macOS main thread by handing a native callback to dispatch_sync_f on the main
 * dispatch queue, which blocks the caller until the work finishes. When the caller is already the
 * main thread, the work runs inline. While dispatched work runs, isExecuting reports true, and
 * AppKitEvents.repost is called before the work.
 */
package pl.syvevik.pylon.window;

import static org.lwjgl.system.MemoryUtil.NULL;

import org.lwjgl.sdl.SDL_MainThreadCallback;
import org.lwjgl.system.JNI;
import org.lwjgl.system.macosx.LibSystem;

/** The main thread of macOS, where AppKit, and so SDL, runs. */
final class MainThread {
    private static final long MAIN_QUEUE = LibSystem.getLibrary().getFunctionAddress("_dispatch_main_q");
    private static final long DISPATCH_SYNC_F = LibSystem.getLibrary().getFunctionAddress("dispatch_sync_f");

    // Off the main thread (no -XstartOnFirstThread) AWT's loop owns it, so work is dispatched.
    static final boolean DISPATCH = JNI.invokeI(LibSystem.getLibrary().getFunctionAddress("pthread_main_np")) == 0;

    private static boolean executing;

    private MainThread() {}

    static boolean isExecuting() {
        return executing;
    }

    static void execute(Runnable work) {
        if (!DISPATCH) {
            work.run();
            return;
        }
        var callback = SDL_MainThreadCallback.create(context -> {
            executing = true;
            // Input held back while the thread was idle goes ahead of the work.
            AppKitEvents.repost();
            work.run();
            executing = false;
        });
        JNI.invokePPPV(MAIN_QUEUE, NULL, callback.address(), DISPATCH_SYNC_F);
        // dispatch_sync_f has returned, so the callback has already run and its native stub can be
        // released.
        callback.free();
    }
}
