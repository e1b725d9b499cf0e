/* Stand-in for Windows dwmapi.dll on Linux (this machine only; never shipped): accepts and ignores. */
#include <stdint.h>

int32_t DwmSetWindowAttribute(void *hwnd, uint32_t attribute, const void *value, uint32_t size) {
    (void)hwnd; (void)attribute; (void)value; (void)size;
    return 0;
}

int32_t DwmExtendFrameIntoClientArea(void *hwnd, const void *margins) {
    (void)hwnd; (void)margins;
    return 0;
}
