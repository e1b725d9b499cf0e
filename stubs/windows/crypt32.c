/*
 * Stand-in for Windows Crypt32.dll (DPAPI) on Linux (this machine only; never shipped), built as
 * libCrypt32.so for JNA. It is NOT encryption: the "protected" blob is the input behind a
 * "STANDIN1" marker, so that the program's DPAPI code path runs. Output is malloc'd and freed
 * through the kernel32 stand-in's LocalFree.
 */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct { uint32_t cbData; uint8_t *pbData; } DATA_BLOB;

static const char MARK[] = "STANDIN1";
#define MARK_LEN 8

int CryptProtectData(DATA_BLOB *in, const void *desc, DATA_BLOB *entropy, void *reserved, void *prompt,
                     uint32_t flags, DATA_BLOB *out) {
    (void)desc; (void)entropy; (void)reserved; (void)prompt; (void)flags;
    if (!in || !out) return 0;
    out->pbData = malloc(MARK_LEN + in->cbData + 1);
    memcpy(out->pbData, MARK, MARK_LEN);
    if (in->cbData) memcpy(out->pbData + MARK_LEN, in->pbData, in->cbData);
    out->cbData = MARK_LEN + in->cbData;
    return 1;
}

int CryptUnprotectData(DATA_BLOB *in, void **desc, DATA_BLOB *entropy, void *reserved, void *prompt,
                       uint32_t flags, DATA_BLOB *out) {
    (void)entropy; (void)reserved; (void)prompt; (void)flags;
    if (desc) *desc = NULL;
    if (!in || !out || in->cbData < MARK_LEN || memcmp(in->pbData, MARK, MARK_LEN) != 0) return 0;
    uint32_t n = in->cbData - MARK_LEN;
    out->pbData = malloc(n + 1);
    if (n) memcpy(out->pbData, in->pbData + MARK_LEN, n);
    out->cbData = n;
    return 1;
}
