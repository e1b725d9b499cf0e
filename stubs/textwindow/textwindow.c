/*
 * Stand-in text window for runs on Linux (this machine only; not part of the product).
 * A plain Xlib window with one editable, wrapping text field, standing in for another program's
 * field that Sysalia types into: type in it, click or drag to place the caret or select (a double
 * click selects a word, Shift with the arrows extends), Ctrl+A/C/X/V select all, copy, cut and paste
 * through the CLIPBOARD (the app inserts by clipboard + Ctrl+V). Windows can read a focused edit
 * control's text (WM_GETTEXT) and class; X cannot read another program's field, so this window
 * publishes its current text (UTF-8) in the _STANDIN_FIELD_TEXT property and its class name in
 * _STANDIN_FIELD_CLASS, which the user32 stand-in (stubs/windows/user32.c) answers from.
 *
 *   textwindow [-geometry 640x200+80+620] [-class Edit|RichEdit50W] [-title TITLE] [-text INITIAL]
 *
 * Without a window manager, focus it with `xdotool windowfocus <id>` (it also takes the focus when
 * clicked); its window id is printed on start.
 */
#include <X11/Xatom.h>
#include <X11/Xlib.h>
#include <X11/Xutil.h>
#include <X11/keysym.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <wctype.h>

#define MARGIN 8
#define MAX_LINES 4096

static Display *d;
static Window win;
static GC gc;
static XFontStruct *font;
static int cw, lh, width = 640, height = 200;
static unsigned long black, white, selbg;
static Atom a_text, a_class, a_utf8, a_clipboard, a_targets, a_paste;

static uint32_t *text;      /* the field's text, one code point per element */
static int len, cap;
static int caret, anchor;   /* the selection is [min(caret, anchor), max(caret, anchor)) */
static char *clip;          /* what this window copied, UTF-8 */
static int starts[MAX_LINES + 1], nlines;

static int sel_lo(void) { return caret < anchor ? caret : anchor; }
static int sel_hi(void) { return caret < anchor ? anchor : caret; }

static char *to_utf8(const uint32_t *s, int n) {
    char *out = malloc(4 * n + 1), *p = out;
    for (int i = 0; i < n; i++) {
        uint32_t c = s[i];
        if (c < 0x80) *p++ = c;
        else if (c < 0x800) { *p++ = 0xC0 | c >> 6; *p++ = 0x80 | (c & 0x3F); }
        else if (c < 0x10000) { *p++ = 0xE0 | c >> 12; *p++ = 0x80 | (c >> 6 & 0x3F); *p++ = 0x80 | (c & 0x3F); }
        else { *p++ = 0xF0 | c >> 18; *p++ = 0x80 | (c >> 12 & 0x3F); *p++ = 0x80 | (c >> 6 & 0x3F); *p++ = 0x80 | (c & 0x3F); }
    }
    *p = 0;
    return out;
}

static int from_utf8(const unsigned char *s, unsigned long n, uint32_t *out) {
    int k = 0;
    for (unsigned long i = 0; i < n;) {
        uint32_t c = s[i++];
        if (c >= 0xC0) {
            int extra = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : 1;
            c &= 0x3F >> extra;
            while (extra-- && i < n && (s[i] & 0xC0) == 0x80) c = (c << 6) | (s[i++] & 0x3F);
        }
        if (c != '\r') out[k++] = c;
    }
    return k;
}

/* The text changed: publish it where the user32 stand-in reads it. */
static void publish(void) {
    char *s = to_utf8(text, len);
    XChangeProperty(d, win, a_text, a_utf8, 8, PropModeReplace, (unsigned char *)s, (int)strlen(s));
    free(s);
}

/* Replaces the selection with n code points. */
static void replace(const uint32_t *s, int n) {
    int lo = sel_lo(), hi = sel_hi();
    if (len - (hi - lo) + n > cap) {
        cap = (len - (hi - lo) + n) * 2 + 64;
        text = realloc(text, sizeof(uint32_t) * cap);
    }
    memmove(text + lo + n, text + hi, sizeof(uint32_t) * (len - hi));
    memcpy(text + lo, s, sizeof(uint32_t) * n);
    len += n - (hi - lo);
    caret = anchor = lo + n;
    publish();
}

/* Wraps the text into lines at spaces (or mid-word when a word is wider than the field). */
static void layout(void) {
    int cols = (width - 2 * MARGIN) / cw;
    if (cols < 1) cols = 1;
    nlines = 0;
    int i = 0;
    for (;;) {
        starts[nlines++] = i;
        int end = i, brk = -1;
        while (end < len && end - i < cols && text[end] != '\n') {
            if (text[end] == ' ') brk = end;
            end++;
        }
        if (end >= len || nlines == MAX_LINES) break;
        if (text[end] == '\n') i = end + 1;
        else if (text[end] == ' ') i = end + 1;
        else i = brk >= 0 ? brk + 1 : end;
    }
    starts[nlines] = len + 1;
}

/* The line holding position pos: a position at a wrap point belongs to the next line. */
static int line_of(int pos) {
    int l = 0;
    while (l + 1 < nlines && starts[l + 1] <= pos) l++;
    return l;
}

static int line_end(int l) {
    if (l + 1 >= nlines) return len;
    int e = starts[l + 1];
    return e > starts[l] && (text[e - 1] == ' ' || text[e - 1] == '\n') ? e - 1 : e;
}

static int hit(int x, int y) {
    layout();
    int l = (y - MARGIN) / lh;
    if (l < 0) l = 0;
    if (l >= nlines) l = nlines - 1;
    int col = (x - MARGIN + cw / 2) / cw;
    if (col < 0) col = 0;
    int p = starts[l] + col, e = line_end(l);
    return p > e ? e : p;
}

static void draw(void) {
    layout();
    XSetForeground(d, gc, white);
    XFillRectangle(d, win, gc, 0, 0, width, height);
    XSetForeground(d, gc, black);
    XDrawRectangle(d, win, gc, 2, 2, width - 5, height - 5);
    int lo = sel_lo(), hi = sel_hi();
    XChar2b buf[1024];
    for (int l = 0; l < nlines; l++) {
        int s = starts[l], e = line_end(l), y = MARGIN + l * lh;
        int a = lo > s ? lo : s, b = hi < e ? hi : e;
        if (a < b) {
            XSetForeground(d, gc, selbg);
            XFillRectangle(d, win, gc, MARGIN + (a - s) * cw, y, (b - a) * cw, lh);
        }
        int n = 0;
        for (int i = s; i < e && n < 1024; i++, n++) {
            uint32_t c = text[i] > 0xFFFF ? '?' : text[i];
            buf[n].byte1 = c >> 8;
            buf[n].byte2 = c & 0xFF;
        }
        XSetForeground(d, gc, black);
        XDrawString16(d, win, gc, MARGIN, y + font->ascent, buf, n);
    }
    int cl = line_of(caret);
    int cx = MARGIN + (caret - starts[cl]) * cw, cy = MARGIN + cl * lh;
    XDrawLine(d, win, gc, cx, cy, cx, cy + lh - 1);
    XFlush(d);
}

static int is_word(uint32_t c) { return iswalnum((wint_t)c) || c == '\'' || c == '-'; }

static int word_left(int p) {
    while (p > 0 && !is_word(text[p - 1])) p--;
    while (p > 0 && is_word(text[p - 1])) p--;
    return p;
}

static int word_right(int p) {
    while (p < len && !is_word(text[p])) p++;
    while (p < len && is_word(text[p])) p++;
    return p;
}

static void copy(Time t) {
    if (sel_lo() == sel_hi()) return;
    free(clip);
    clip = to_utf8(text + sel_lo(), sel_hi() - sel_lo());
    XSetSelectionOwner(d, a_clipboard, win, t);
}

static void key(XKeyEvent *ev) {
    char buf[32];
    KeySym sym;
    int n = XLookupString(ev, buf, sizeof buf, &sym, NULL);
    int shift = ev->state & ShiftMask, ctrl = ev->state & ControlMask, p = caret;
    if (ctrl) {
        KeySym base = XLookupKeysym(ev, 0);
        if (base == XK_a) { anchor = 0; caret = len; return; }
        if (base == XK_c) { copy(ev->time); return; }
        if (base == XK_x) { copy(ev->time); replace(NULL, 0); return; }
        if (base == XK_v) { XConvertSelection(d, a_clipboard, a_utf8, a_paste, win, ev->time); return; }
    }
    switch (sym) {
    case XK_Left: case XK_KP_Left: p = ctrl ? word_left(p) : p > 0 ? p - 1 : 0; break;
    case XK_Right: case XK_KP_Right: p = ctrl ? word_right(p) : p < len ? p + 1 : len; break;
    case XK_Home: case XK_KP_Home: p = ctrl ? 0 : starts[line_of(p)]; break;
    case XK_End: case XK_KP_End: p = ctrl ? len : line_end(line_of(p)); break;
    case XK_Up: case XK_Down: {
        int l = line_of(p) + (sym == XK_Up ? -1 : 1);
        if (l < 0 || l >= nlines) break;
        int col = p - starts[line_of(p)], e = line_end(l);
        p = starts[l] + col > e ? e : starts[l] + col;
        break;
    }
    case XK_BackSpace: case XK_Delete: case XK_KP_Delete:
        if (sel_lo() == sel_hi()) {
            if (sym == XK_BackSpace) anchor = ctrl ? word_left(caret) : caret > 0 ? caret - 1 : 0;
            else anchor = ctrl ? word_right(caret) : caret < len ? caret + 1 : len;
        }
        replace(NULL, 0);
        return;
    case XK_Return: case XK_KP_Enter: { uint32_t nl = '\n'; replace(&nl, 1); return; }
    default:
        if (ctrl) return;
        if (sym >= 0x20 && sym <= 0xFF) { uint32_t c = (uint32_t)sym; replace(&c, 1); }
        else if (sym >= 0x1000100 && sym <= 0x110FFFF) { uint32_t c = (uint32_t)(sym - 0x1000000); replace(&c, 1); }
        else if (n == 1 && (unsigned char)buf[0] >= 0x20) { uint32_t c = (unsigned char)buf[0]; replace(&c, 1); }
        return;
    }
    caret = p;
    if (!shift) anchor = p;
}

/* Answers another program's request for what this window copied. */
static void serve(XSelectionRequestEvent *rq) {
    XSelectionEvent ev = { .type = SelectionNotify, .display = rq->display, .requestor = rq->requestor,
        .selection = rq->selection, .target = rq->target, .property = None, .time = rq->time };
    Atom prop = rq->property == None ? rq->target : rq->property;
    if (rq->target == a_targets) {
        Atom targets[] = { a_targets, a_utf8, XA_STRING };
        XChangeProperty(d, rq->requestor, prop, XA_ATOM, 32, PropModeReplace, (unsigned char *)targets, 3);
        ev.property = prop;
    } else if (clip && (rq->target == a_utf8 || rq->target == XA_STRING)) {
        XChangeProperty(d, rq->requestor, prop, rq->target, 8, PropModeReplace, (unsigned char *)clip,
            (int)strlen(clip));
        ev.property = prop;
    }
    XSendEvent(d, rq->requestor, False, 0, (XEvent *)&ev);
}

/* The CLIPBOARD's text arrived for Ctrl+V: it replaces the selection. */
static void pasted(XSelectionEvent *sn) {
    if (sn->property == None) {
        if (sn->target == a_utf8) XConvertSelection(d, a_clipboard, XA_STRING, a_paste, win, sn->time);
        return;
    }
    Atom type;
    int format;
    unsigned long count, after;
    unsigned char *data = NULL;
    if (XGetWindowProperty(d, win, a_paste, 0, 1L << 22, True, AnyPropertyType, &type, &format, &count, &after,
            &data) == Success && data && format == 8) {
        uint32_t *s = malloc(sizeof(uint32_t) * (count + 1));
        int n = type == XA_STRING ? 0 : from_utf8(data, count, s);
        if (type == XA_STRING) for (unsigned long i = 0; i < count; i++) if (data[i] != '\r') s[n++] = data[i];
        replace(s, n);
        free(s);
    }
    if (data) XFree(data);
}

int main(int argc, char **argv) {
    const char *geometry = "640x200+80+620", *cls = "Edit", *title = "Stand-in text window", *init = "";
    for (int i = 1; i + 1 < argc; i += 2) {
        if (!strcmp(argv[i], "-geometry")) geometry = argv[i + 1];
        else if (!strcmp(argv[i], "-class")) cls = argv[i + 1];
        else if (!strcmp(argv[i], "-title")) title = argv[i + 1];
        else if (!strcmp(argv[i], "-text")) init = argv[i + 1];
    }
    if (!(d = XOpenDisplay(NULL))) { fprintf(stderr, "textwindow: no display\n"); return 1; }
    font = XLoadQueryFont(d, "-misc-fixed-medium-r-normal--20-200-75-75-c-100-iso10646-1");
    if (!font) font = XLoadQueryFont(d, "fixed");
    cw = font->max_bounds.width;
    lh = font->ascent + font->descent;
    int x = 80, y = 620;
    unsigned int w = width, h = height;
    XParseGeometry(geometry, &x, &y, &w, &h);
    width = w; height = h;
    int screen = DefaultScreen(d);
    black = BlackPixel(d, screen);
    white = WhitePixel(d, screen);
    XColor c, exact;
    selbg = XAllocNamedColor(d, DefaultColormap(d, screen), "LightSkyBlue", &c, &exact) ? c.pixel : white;
    win = XCreateSimpleWindow(d, DefaultRootWindow(d), x, y, width, height, 1, black, white);
    gc = XCreateGC(d, win, 0, NULL);
    XSetFont(d, gc, font->fid);
    a_text = XInternAtom(d, "_STANDIN_FIELD_TEXT", False);
    a_class = XInternAtom(d, "_STANDIN_FIELD_CLASS", False);
    a_utf8 = XInternAtom(d, "UTF8_STRING", False);
    a_clipboard = XInternAtom(d, "CLIPBOARD", False);
    a_targets = XInternAtom(d, "TARGETS", False);
    a_paste = XInternAtom(d, "_STANDIN_PASTE", False);
    XStoreName(d, win, title);
    XClassHint hint = { "textwindow", "StandinTextWindow" };
    XSetClassHint(d, win, &hint);
    long pid = getpid();
    XChangeProperty(d, win, XInternAtom(d, "_NET_WM_PID", False), XA_CARDINAL, 32, PropModeReplace,
        (unsigned char *)&pid, 1);
    XChangeProperty(d, win, a_class, a_utf8, 8, PropModeReplace, (const unsigned char *)cls, (int)strlen(cls));
    uint32_t *s = malloc(sizeof(uint32_t) * (strlen(init) + 1));
    int n = from_utf8((const unsigned char *)init, strlen(init), s);
    replace(s, n);
    free(s);
    XSelectInput(d, win, ExposureMask | KeyPressMask | ButtonPressMask | Button1MotionMask | StructureNotifyMask);
    XMapRaised(d, win);
    printf("textwindow: window 0x%lx (%lu), class %s\n", win, win, cls);
    fflush(stdout);
    Time last_click = 0;
    for (;;) {
        XEvent ev;
        XNextEvent(d, &ev);
        switch (ev.type) {
        case KeyPress: key(&ev.xkey); break;
        case ButtonPress:
            if (ev.xbutton.button != Button1) continue;
            XSetInputFocus(d, win, RevertToParent, ev.xbutton.time);
            caret = hit(ev.xbutton.x, ev.xbutton.y);
            if (ev.xbutton.time - last_click < 400) {
                anchor = caret;
                while (anchor > 0 && is_word(text[anchor - 1])) anchor--;
                while (caret < len && is_word(text[caret])) caret++;
            } else if (!(ev.xbutton.state & ShiftMask)) {
                anchor = caret;
            }
            last_click = ev.xbutton.time;
            break;
        case MotionNotify: caret = hit(ev.xmotion.x, ev.xmotion.y); break;
        case ConfigureNotify: width = ev.xconfigure.width; height = ev.xconfigure.height; break;
        case SelectionRequest: serve(&ev.xselectionrequest); continue;
        case SelectionClear: free(clip); clip = NULL; continue;
        case SelectionNotify: pasted(&ev.xselection); break;
        case Expose: if (ev.xexpose.count) continue; break;
        default: continue;
        }
        draw();
    }
}
