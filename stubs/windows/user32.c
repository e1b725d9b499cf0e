/*
 * Stand-in for Windows user32.dll on Linux (this machine only; never shipped).
 * Built as libuser32.so and loaded by JNA through -Djna.library.path, together with the
 * com.sun.jna.win32.StdCall shadow (stubs/windows/shadow). It does the plain work of the calls the
 * program makes on the X display: foreground window, its title and process, per-window extended
 * styles, cursor and window rectangles, a clipboard sequence number, and hotkey registration
 * with a per-thread message queue. A registered hotkey is pressed from outside by writing
 * "MODS VK" lines (e.g. "6 0x44" for Ctrl+Shift+D) to the FIFO named by USER32_STANDIN_HOTKEY_FIFO.
 * The focused control (GetGUIThreadInfo) is the X input focus window; its text (WM_GETTEXT) and
 * class (GetClassNameW) are the _STANDIN_FIELD_TEXT and _STANDIN_FIELD_CLASS properties that the
 * stand-in text window (stubs/textwindow) publishes, else the window's name and WM_CLASS.
 */
#define _GNU_SOURCE
#include <X11/Xlib.h>
#include <X11/Xatom.h>
#include <X11/Xutil.h>
#include <X11/extensions/Xfixes.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/syscall.h>
#include <time.h>
#include <unistd.h>

#define WM_QUIT 0x0012
#define WM_HOTKEY 0x0312
#define GWL_EXSTYLE (-20)
#define WS_EX_LAYERED 0x80000

typedef struct { int32_t x, y; } POINT;
typedef struct { int32_t left, top, right, bottom; } RECT;
typedef struct {
    void *hwnd;
    uint32_t message;
    uintptr_t wParam;
    intptr_t lParam;
    uint32_t time;
    POINT pt;
} MSG;

static pthread_mutex_t x_lock = PTHREAD_MUTEX_INITIALIZER;
static Display *dpy;

static Display *display(void) {
    if (!dpy) dpy = XOpenDisplay(NULL);
    return dpy;
}

static uint32_t tid(void) { return (uint32_t)syscall(SYS_gettid); }

/* Climbs from a window to its top-level window (the child of the root). */
static Window top_level(Display *d, Window w) {
    Window root, parent, *children;
    unsigned int n;
    while (w && w != PointerRoot) {
        if (!XQueryTree(d, w, &root, &parent, &children, &n)) return 0;
        if (children) XFree(children);
        if (parent == root || parent == 0) return w;
        w = parent;
    }
    return 0;
}

void *GetForegroundWindow(void) {
    const char *env = getenv("USER32_STANDIN_FOREGROUND");
    if (env) return (void *)(uintptr_t)strtoull(env, NULL, 0);
    pthread_mutex_lock(&x_lock);
    Display *d = display();
    Window focus = 0, top = 0;
    int revert;
    if (d) {
        XGetInputFocus(d, &focus, &revert);
        if (focus > 1) top = top_level(d, focus);
    }
    pthread_mutex_unlock(&x_lock);
    return (void *)(uintptr_t)top;
}

int SetForegroundWindow(void *hwnd) {
    pthread_mutex_lock(&x_lock);
    Display *d = display();
    if (d && hwnd) {
        XRaiseWindow(d, (Window)(uintptr_t)hwnd);
        XSetInputFocus(d, (Window)(uintptr_t)hwnd, RevertToParent, CurrentTime);
        XSync(d, False);
    }
    pthread_mutex_unlock(&x_lock);
    return d && hwnd ? 1 : 0;
}

/* Extended styles are kept per window; a window starts layered, as a transparent one does. */
#define MAX_STYLES 512
static struct { uintptr_t hwnd; int32_t style; } styles[MAX_STYLES];
static int style_count;
static pthread_mutex_t style_lock = PTHREAD_MUTEX_INITIALIZER;

static int style_slot(uintptr_t hwnd) {
    for (int i = 0; i < style_count; i++) if (styles[i].hwnd == hwnd) return i;
    if (style_count == MAX_STYLES) return -1;
    const char *init = getenv("USER32_STANDIN_INITIAL_EXSTYLE");
    styles[style_count].hwnd = hwnd;
    styles[style_count].style = init ? (int32_t)strtol(init, NULL, 0) : WS_EX_LAYERED;
    return style_count++;
}

int32_t GetWindowLongW(void *hwnd, int index) {
    if (index != GWL_EXSTYLE) return 0;
    pthread_mutex_lock(&style_lock);
    int i = style_slot((uintptr_t)hwnd);
    int32_t v = i < 0 ? 0 : styles[i].style;
    pthread_mutex_unlock(&style_lock);
    return v;
}

int32_t SetWindowLongW(void *hwnd, int index, int32_t value) {
    if (index != GWL_EXSTYLE) return 0;
    pthread_mutex_lock(&style_lock);
    int i = style_slot((uintptr_t)hwnd);
    int32_t old = 0;
    if (i >= 0) { old = styles[i].style; styles[i].style = value; }
    pthread_mutex_unlock(&style_lock);
    return old;
}

int SetWindowPos(void *hwnd, void *after, int x, int y, int cx, int cy, uint32_t flags) {
    (void)hwnd; (void)after; (void)x; (void)y; (void)cx; (void)cy; (void)flags;
    return 1;
}

static int utf8_to_utf16(const char *s, uint16_t *out, int max) {
    int n = 0;
    const unsigned char *p = (const unsigned char *)s;
    while (*p && n < max - 1) {
        uint32_t c = *p++;
        if (c >= 0xC0) {
            int extra = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : 1;
            c &= 0x3F >> extra;
            while (extra-- && (*p & 0xC0) == 0x80) c = (c << 6) | (*p++ & 0x3F);
        }
        if (c >= 0x10000) {
            if (n + 2 >= max) break;
            c -= 0x10000;
            out[n++] = 0xD800 | (c >> 10);
            out[n++] = 0xDC00 | (c & 0x3FF);
        } else {
            out[n++] = (uint16_t)c;
        }
    }
    if (max > 0) out[n] = 0;
    return n;
}

/* The name of the window, or of the first named window below it (a frame may carry none). */
static char *window_name(Display *d, Window w, int depth) {
    char *name = NULL;
    if (XFetchName(d, w, &name) && name) return name;
    if (depth > 3) return NULL;
    Window root, parent, *children;
    unsigned int n;
    if (!XQueryTree(d, w, &root, &parent, &children, &n)) return NULL;
    for (unsigned int i = 0; i < n && !name; i++) name = window_name(d, children[i], depth + 1);
    if (children) XFree(children);
    return name;
}

int GetWindowTextW(void *hwnd, uint16_t *buf, int max) {
    if (!buf || max <= 0) return 0;
    const char *env = getenv("USER32_STANDIN_TITLE");
    if (env) return utf8_to_utf16(env, buf, max);
    int n = 0;
    buf[0] = 0;
    pthread_mutex_lock(&x_lock);
    Display *d = display();
    if (d && hwnd) {
        char *name = window_name(d, (Window)(uintptr_t)hwnd, 0);
        if (name) { n = utf8_to_utf16(name, buf, max); XFree(name); }
    }
    pthread_mutex_unlock(&x_lock);
    return n;
}

uint32_t GetWindowThreadProcessId(void *hwnd, uint32_t *pid) {
    uint32_t found = 0;
    const char *env = getenv("USER32_STANDIN_PID");
    if (env) {
        found = (uint32_t)strtoul(env, NULL, 0);
    } else {
        pthread_mutex_lock(&x_lock);
        Display *d = display();
        if (d && hwnd) {
            Atom prop = XInternAtom(d, "_NET_WM_PID", True);
            Atom type;
            int format;
            unsigned long count, after;
            unsigned char *data = NULL;
            if (prop != None && XGetWindowProperty(d, (Window)(uintptr_t)hwnd, prop, 0, 1, False, XA_CARDINAL,
                    &type, &format, &count, &after, &data) == Success && data && count == 1) {
                found = (uint32_t)*(unsigned long *)data;
            }
            if (data) XFree(data);
        }
        pthread_mutex_unlock(&x_lock);
        if (!found) found = (uint32_t)getpid();
    }
    if (pid) *pid = found;
    return found ? 1 : 0;
}

/* Clipboard sequence: counts changes of the CLIPBOARD owner, seen through XFixes. */
static volatile uint32_t clipboard_changes;
static pthread_once_t clipboard_once = PTHREAD_ONCE_INIT;
static int clipboard_watching;

static void *clipboard_watch(void *arg) {
    Display *d = (Display *)arg;
    XEvent ev;
    for (;;) {
        XNextEvent(d, &ev);
        __sync_fetch_and_add(&clipboard_changes, 1);
    }
    return NULL;
}

static void clipboard_start(void) {
    Display *d = XOpenDisplay(NULL);
    int event_base, error_base;
    if (!d || !XFixesQueryExtension(d, &event_base, &error_base)) return;
    XFixesSelectSelectionInput(d, DefaultRootWindow(d), XInternAtom(d, "CLIPBOARD", False),
        XFixesSetSelectionOwnerNotifyMask);
    XSync(d, False);
    pthread_t t;
    if (pthread_create(&t, NULL, clipboard_watch, d) == 0) { pthread_detach(t); clipboard_watching = 1; }
}

uint32_t GetClipboardSequenceNumber(void) {
    pthread_once(&clipboard_once, clipboard_start);
    return clipboard_watching ? clipboard_changes + 1 : 0;
}

int GetCursorPos(POINT *p) {
    pthread_mutex_lock(&x_lock);
    Display *d = display();
    int ok = 0;
    if (d && p) {
        Window root, child;
        int rx, ry, wx, wy;
        unsigned int mask;
        ok = XQueryPointer(d, DefaultRootWindow(d), &root, &child, &rx, &ry, &wx, &wy, &mask);
        p->x = rx;
        p->y = ry;
    }
    pthread_mutex_unlock(&x_lock);
    return ok ? 1 : 0;
}

int GetWindowRect(void *hwnd, RECT *r) {
    pthread_mutex_lock(&x_lock);
    Display *d = display();
    int ok = 0;
    XWindowAttributes a;
    if (d && hwnd && r && XGetWindowAttributes(d, (Window)(uintptr_t)hwnd, &a)) {
        Window child;
        int x, y;
        XTranslateCoordinates(d, (Window)(uintptr_t)hwnd, DefaultRootWindow(d), 0, 0, &x, &y, &child);
        r->left = x;
        r->top = y;
        r->right = x + a.width;
        r->bottom = y + a.height;
        ok = 1;
    }
    pthread_mutex_unlock(&x_lock);
    return ok;
}

/* Hotkeys and per-thread message queues. */
typedef struct Message { MSG msg; struct Message *next; } Message;
typedef struct Queue {
    uint32_t tid;
    Message *head, *tail;
    pthread_cond_t cond;
    struct Queue *next;
} Queue;
typedef struct { uint32_t tid; int id; uint32_t mods; uint32_t vk; int used; } Hotkey;

static pthread_mutex_t queue_lock = PTHREAD_MUTEX_INITIALIZER;
static Queue *queues;
#define MAX_HOTKEYS 64
static Hotkey hotkeys[MAX_HOTKEYS];

static Queue *queue_for(uint32_t t) {
    for (Queue *q = queues; q; q = q->next) if (q->tid == t) return q;
    Queue *q = calloc(1, sizeof(Queue));
    q->tid = t;
    pthread_cond_init(&q->cond, NULL);
    q->next = queues;
    queues = q;
    return q;
}

static void post_locked(uint32_t t, uint32_t message, uintptr_t w, intptr_t l) {
    Queue *q = queue_for(t);
    Message *m = calloc(1, sizeof(Message));
    m->msg.message = message;
    m->msg.wParam = w;
    m->msg.lParam = l;
    m->msg.time = (uint32_t)(time(NULL) * 1000);
    if (q->tail) q->tail->next = m; else q->head = m;
    q->tail = m;
    pthread_cond_signal(&q->cond);
}

/* Presses a chord: every registration that matches posts WM_HOTKEY to its thread. */
int StandinPressHotKey(uint32_t mods, uint32_t vk) {
    int hits = 0;
    pthread_mutex_lock(&queue_lock);
    for (int i = 0; i < MAX_HOTKEYS; i++) {
        if (hotkeys[i].used && hotkeys[i].mods == (mods & 0xF) && hotkeys[i].vk == vk) {
            post_locked(hotkeys[i].tid, WM_HOTKEY, (uintptr_t)hotkeys[i].id, (intptr_t)((vk << 16) | (mods & 0xF)));
            hits++;
        }
    }
    pthread_mutex_unlock(&queue_lock);
    return hits;
}

static void *fifo_reader(void *arg) {
    const char *path = (const char *)arg;
    char line[128];
    for (;;) {
        FILE *f = fopen(path, "r");
        if (!f) { sleep(1); continue; }
        while (fgets(line, sizeof line, f)) {
            char *end;
            unsigned long mods = strtoul(line, &end, 0);
            unsigned long vk = strtoul(end, NULL, 0);
            int hits = StandinPressHotKey((uint32_t)mods, (uint32_t)vk);
            fprintf(stderr, "user32 stand-in: pressed %lu 0x%lx -> %d hotkey(s)\n", mods, vk, hits);
        }
        fclose(f);
    }
    return NULL;
}

static pthread_once_t fifo_once = PTHREAD_ONCE_INIT;
static void fifo_start(void) {
    const char *path = getenv("USER32_STANDIN_HOTKEY_FIFO");
    if (!path) return;
    struct stat st;
    if (stat(path, &st) != 0) mkfifo(path, 0600);
    pthread_t t;
    if (pthread_create(&t, NULL, fifo_reader, strdup(path)) == 0) pthread_detach(t);
}

/* Chords named in USER32_STANDIN_TAKEN ("6:68,3:83") count as held by another program. */
static int taken(uint32_t mods, uint32_t vk) {
    const char *env = getenv("USER32_STANDIN_TAKEN");
    if (!env) return 0;
    char *copy = strdup(env), *save = NULL;
    int found = 0;
    for (char *tok = strtok_r(copy, ",", &save); tok && !found; tok = strtok_r(NULL, ",", &save)) {
        char *colon = strchr(tok, ':');
        if (colon && strtoul(tok, NULL, 0) == (mods & 0xF) && strtoul(colon + 1, NULL, 0) == vk) found = 1;
    }
    free(copy);
    return found;
}

int RegisterHotKey(void *hwnd, int id, uint32_t mods, uint32_t vk) {
    (void)hwnd;
    pthread_once(&fifo_once, fifo_start);
    if (taken(mods, vk)) return 0;
    uint32_t t = tid();
    int ok = 0;
    pthread_mutex_lock(&queue_lock);
    queue_for(t);
    for (int i = 0; i < MAX_HOTKEYS; i++) {
        if (hotkeys[i].used && hotkeys[i].mods == (mods & 0xF) && hotkeys[i].vk == vk) { ok = -1; break; }
    }
    for (int i = 0; i < MAX_HOTKEYS && ok == 0; i++) {
        if (!hotkeys[i].used) {
            hotkeys[i] = (Hotkey){ t, id, mods & 0xF, vk, 1 };
            ok = 1;
        }
    }
    pthread_mutex_unlock(&queue_lock);
    return ok == 1;
}

int UnregisterHotKey(void *hwnd, int id) {
    (void)hwnd;
    uint32_t t = tid();
    int ok = 0;
    pthread_mutex_lock(&queue_lock);
    for (int i = 0; i < MAX_HOTKEYS; i++) {
        if (hotkeys[i].used && hotkeys[i].tid == t && hotkeys[i].id == id) { hotkeys[i].used = 0; ok = 1; }
    }
    pthread_mutex_unlock(&queue_lock);
    return ok;
}

int GetMessageW(MSG *out, void *hwnd, uint32_t min, uint32_t max) {
    (void)hwnd; (void)min; (void)max;
    pthread_mutex_lock(&queue_lock);
    Queue *q = queue_for(tid());
    while (!q->head) pthread_cond_wait(&q->cond, &queue_lock);
    Message *m = q->head;
    q->head = m->next;
    if (!q->head) q->tail = NULL;
    pthread_mutex_unlock(&queue_lock);
    *out = m->msg;
    free(m);
    return out->message == WM_QUIT ? 0 : 1;
}

int TranslateMessage(const MSG *msg) { (void)msg; return 0; }

intptr_t DispatchMessageW(const MSG *msg) { (void)msg; return 0; }

int PostThreadMessageW(uint32_t thread, uint32_t message, uintptr_t w, intptr_t l) {
    pthread_mutex_lock(&queue_lock);
    post_locked(thread, message, w, l);
    pthread_mutex_unlock(&queue_lock);
    return 1;
}

/* The focused control: the X input focus window, in the thread that owns the foreground. */
typedef struct {
    uint32_t cbSize, flags;
    void *hwndActive, *hwndFocus, *hwndCapture, *hwndMenuOwner, *hwndMoveSize, *hwndCaret;
    RECT rcCaret;
} GUITHREADINFO;

int GetGUIThreadInfo(uint32_t thread, GUITHREADINFO *gui) {
    (void)thread;
    if (!gui || gui->cbSize != sizeof(GUITHREADINFO)) return 0;
    pthread_mutex_lock(&x_lock);
    Display *d = display();
    Window focus = 0;
    int revert;
    if (d) XGetInputFocus(d, &focus, &revert);
    if (focus <= 1) focus = 0;
    memset((char *)gui + 8, 0, sizeof(GUITHREADINFO) - 8);
    gui->hwndActive = (void *)(uintptr_t)(focus ? top_level(d, focus) : 0);
    gui->hwndFocus = (void *)(uintptr_t)focus;
    pthread_mutex_unlock(&x_lock);
    return focus ? 1 : 0;
}

/* A UTF-8 property of the window or of the nearest ancestor holding it; freed by the caller. */
static char *field_property(Display *d, Window w, const char *name) {
    Atom prop = XInternAtom(d, name, False);
    while (w) {
        Atom type;
        int format;
        unsigned long count, after;
        unsigned char *data = NULL;
        if (XGetWindowProperty(d, w, prop, 0, 1L << 22, False, AnyPropertyType, &type, &format, &count, &after,
                &data) == Success && data && type != None) {
            char *s = strndup((char *)data, count);
            XFree(data);
            return s;
        }
        if (data) XFree(data);
        Window root, parent, *children;
        unsigned int n;
        if (!XQueryTree(d, w, &root, &parent, &children, &n)) return NULL;
        if (children) XFree(children);
        w = parent == root ? 0 : parent;
    }
    return NULL;
}

/* The control's text as UTF-16 (malloc'd, *len units): the published field text, else the name. */
static uint16_t *control_text(void *hwnd, int *len) {
    char *text = NULL;
    pthread_mutex_lock(&x_lock);
    Display *d = display();
    if (d && hwnd) {
        text = field_property(d, (Window)(uintptr_t)hwnd, "_STANDIN_FIELD_TEXT");
        if (!text) {
            char *name = window_name(d, (Window)(uintptr_t)hwnd, 0);
            if (name) { text = strdup(name); XFree(name); }
        }
    }
    pthread_mutex_unlock(&x_lock);
    if (!text) text = strdup("");
    int max = (int)strlen(text) + 1;
    uint16_t *out = malloc(sizeof(uint16_t) * max);
    *len = utf8_to_utf16(text, out, max);
    free(text);
    return out;
}

#define WM_GETTEXT 0x000D
#define WM_GETTEXTLENGTH 0x000E

/* Answers WM_GETTEXTLENGTH and WM_GETTEXT (wParam = buffer size with the NUL); others give 0. */
intptr_t SendMessageW(void *hwnd, uint32_t msg, uintptr_t wparam, intptr_t lparam) {
    if (msg != WM_GETTEXT && msg != WM_GETTEXTLENGTH) return 0;
    int len;
    uint16_t *text = control_text(hwnd, &len);
    intptr_t result = len;
    if (msg == WM_GETTEXT) {
        uint16_t *buf = (uint16_t *)lparam;
        int n = wparam == 0 || !buf ? 0 : len < (int)wparam - 1 ? len : (int)wparam - 1;
        if (buf && wparam > 0) { memcpy(buf, text, sizeof(uint16_t) * n); buf[n] = 0; }
        result = n;
    }
    free(text);
    return result;
}

/* The published field class, else the X class (WM_CLASS) of the window or its top-level. */
int GetClassNameW(void *hwnd, uint16_t *buf, int max) {
    if (!buf || max <= 0) return 0;
    int n = 0;
    buf[0] = 0;
    pthread_mutex_lock(&x_lock);
    Display *d = display();
    if (d && hwnd) {
        char *name = field_property(d, (Window)(uintptr_t)hwnd, "_STANDIN_FIELD_CLASS");
        if (name) {
            n = utf8_to_utf16(name, buf, max);
            free(name);
        } else {
            XClassHint hint = { NULL, NULL };
            Window w = (Window)(uintptr_t)hwnd;
            if (!XGetClassHint(d, w, &hint)) XGetClassHint(d, top_level(d, w), &hint);
            if (hint.res_class) n = utf8_to_utf16(hint.res_class, buf, max);
            if (hint.res_name) XFree(hint.res_name);
            if (hint.res_class) XFree(hint.res_class);
        }
    }
    pthread_mutex_unlock(&x_lock);
    return n;
}
