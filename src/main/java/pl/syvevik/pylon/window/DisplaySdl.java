/*
 * Creates the single SDL window and keeps its handle, which isCreated reports as nonzero. The open
 * step starts SDL video and creates the window, and throws with SDL's error text if either fails.
 * On macOS that step goes through MainThread.execute and is followed by AppKitEvents.install;
 * elsewhere it runs on the calling thread.
 */
package pl.syvevik.pylon.window;

import static org.lwjgl.sdl.SDLError.SDL_GetError;
import static org.lwjgl.sdl.SDLInit.SDL_INIT_VIDEO;
import static org.lwjgl.sdl.SDLInit.SDL_Init;
import static org.lwjgl.sdl.SDLVideo.SDL_CreateWindow;
import static org.lwjgl.system.MemoryUtil.NULL;

import org.lwjgl.system.Platform;

/** The display: one SDL window. */
final class DisplaySdl {
    private static final DisplaySdl INSTANCE = new DisplaySdl();

    private long window;

    private DisplaySdl() {}

    static DisplaySdl instance() {
        return INSTANCE;
    }

    boolean isCreated() {
        return window != NULL;
    }

    void create(String title, int width, int height) {
        Runnable open = () -> {
            if (!SDL_Init(SDL_INIT_VIDEO)) throw new IllegalStateException(SDL_GetError());
            window = SDL_CreateWindow(title, width, height, 0);
            // A failed creation leaves window at NULL, so isCreated stays false after the
            // exception.
            if (window == NULL) throw new IllegalStateException(SDL_GetError());
        };
        // MainThread and AppKitEvents load macOS libraries.
        if (Platform.get() != Platform.MACOSX) {
            open.run();
            return;
        }
        MainThread.execute(open);
        AppKitEvents.install();
    }
}
