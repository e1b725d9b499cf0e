/*
 * Stand-in for Windows kernel32.dll on Linux (this machine only; never shipped), built as
 * libkernel32.so for JNA. Thread ids are the Linux thread ids, the same key the user32 stand-in
 * uses for its message queues; a process "handle" is its pid.
 */
#define _GNU_SOURCE
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/syscall.h>
#include <unistd.h>

uint32_t GetCurrentThreadId(void) { return (uint32_t)syscall(SYS_gettid); }

uint32_t GetLastError(void) { return 0; }

void *LocalFree(void *p) { free(p); return NULL; }

void *GetCurrentProcess(void) { return (void *)(intptr_t)-1; }

int SetPriorityClass(void *process, uint32_t priority) { (void)process; (void)priority; return 1; }

void *OpenProcess(uint32_t access, int inherit, uint32_t pid) {
    (void)access; (void)inherit;
    return (void *)(uintptr_t)pid;
}

int CloseHandle(void *handle) { (void)handle; return 1; }

/* The image path as UTF-16: USER32_STANDIN_EXE if set, else /proc/<pid>/exe. */
int QueryFullProcessImageNameW(void *process, uint32_t flags, uint16_t *buf, uint32_t *size) {
    (void)flags;
    char path[4096];
    const char *env = getenv("USER32_STANDIN_EXE");
    if (env) {
        snprintf(path, sizeof path, "%s", env);
    } else {
        char link[64];
        snprintf(link, sizeof link, "/proc/%lu/exe", (unsigned long)(uintptr_t)process);
        ssize_t n = readlink(link, path, sizeof path - 1);
        if (n <= 0) return 0;
        path[n] = 0;
    }
    size_t len = strlen(path);
    if (!buf || !size || len + 1 > *size) return 0;
    for (size_t i = 0; i < len; i++) buf[i] = (unsigned char)path[i];
    buf[len] = 0;
    *size = (uint32_t)len;
    return 1;
}
