/* Stand-in for macOS: what AppKitEvents and MainThread call of the Objective-C runtime, AppKit and
 * dispatch. The test plays AppKit's event loop. sendEvent: is the one method that can be replaced. */
#define _GNU_SOURCE
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef void (*IMP)();
typedef struct Class { struct Class *super; const char *name; IMP sendEvent; } Class;
typedef struct { long type, refs; } Event;
// The queue runs from head to tail, with room at both ends.
typedef struct { Class *isa; long appearance, head, tail; Event *queue[128]; char sent[256]; } App;

static App *NSApp;

// NSApplication's sendEvent: records the type.
static void record(App *app, const char *cmd, Event *e) {
    sprintf(app->sent + strlen(app->sent), "%ld ", e->type);
}

static Class NSApplication = {0, "NSApplication", (IMP) record};
static Class NSApplicationAWT = {&NSApplication, "NSApplicationAWT"};
static Class NSEvent = {0, "NSEvent"};

Class *objc_getClass(const char *name) {
    for (Class **c = (Class *[]) {&NSApplication, &NSApplicationAWT, &NSEvent, 0}; *c; c++)
        if (!strcmp((*c)->name, name)) return *c;
    return 0;
}

const char *sel_getUid(const char *name) {
    static const char *selectors[64], **s;
    for (s = selectors; *s && strcmp(*s, name); s++);
    return *s ? *s : (*s = strdup(name));
}

IMP *class_getInstanceMethod(Class *cls, const char *sel) {
    while (!cls->sendEvent) cls = cls->super;
    return &cls->sendEvent;
}

IMP method_getImplementation(IMP *method) { return *method; }

// Sets the method in the class itself, so its superclass keeps the original.
IMP class_replaceMethod(Class *cls, const char *sel, IMP imp, const char *types) {
    IMP replaced = cls->sendEvent;
    cls->sendEvent = imp;
    return replaced;
}

#define is(name) !strcmp(cmd, name)
long objc_msgSend(void *self, const char *cmd, long a, char b) {
    App *app = self;
    Event *e = self;
    if (is("sharedApplication")) {
        if (!NSApp) *(NSApp = malloc(sizeof(App))) = (App) {self, 0, 64, 64};
        return (long) NSApp;
    }
    if (is("isKindOfClass:")) for (Class *c = app->isa; c; c = c->super) if (c == (Class *) a) return 1;
    if (is("setAppearance:")) app->appearance = a;
    if (is("appearance")) return app->appearance;
    if (is("sendEvent:")) (*class_getInstanceMethod(app->isa, cmd))(app, cmd, a);
    if (is("postEvent:atStart:")) {
        ((Event *) a)->refs++;
        app->queue[b ? --app->head : app->tail++] = (Event *) a;
    }
    // Takes the first queued event, dropping the queue's reference.
    if (is("nextEvent") && app->head < app->tail) return app->queue[app->head]->refs--, (long) app->queue[app->head++];
    if (is("sent")) return (long) app->sent;
    if (is("eventWithType:")) {
        e = malloc(sizeof(Event));
        *e = (Event) {a, 1};
        return (long) e;
    }
    if (is("type")) return e->type;
    if (is("retain")) return e->refs++, (long) e;
    if (is("release") && !--e->refs) free(e);
    if (is("retainCount")) return e->refs;
    return 0;
}

int pthread_main_np(void) { return gettid() == getpid(); }

// Nothing here runs AppKit's loop, so the main queue's work runs on the caller.
int _dispatch_main_q;
void dispatch_sync_f(void *queue, void *context, void (*work)(void *)) { work(context); }
