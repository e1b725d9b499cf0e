/*
 * Stand-in for the Windows registry calls of Advapi32.dll on Linux (this machine only; never
 * shipped), built as libAdvapi32.so for JNA. Values live in a plain text file (ADVAPI32_STANDIN_FILE,
 * default ~/.sysalia-standin-registry), one "key<TAB>name<TAB>type<TAB>hex bytes" line each, so a
 * value written by one run is read by the next. Names arrive as wchar_t strings (4 bytes each).
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <wchar.h>

#define ERROR_SUCCESS 0
#define ERROR_FILE_NOT_FOUND 2
#define ERROR_MORE_DATA 234

typedef struct { char path[1024]; } Key;
typedef struct { char key[1024]; char name[256]; uint32_t type; uint32_t size; uint8_t *data; } Value;

static void narrow(const wchar_t *w, char *out, size_t max) {
    size_t i = 0;
    for (; w && w[i] && i < max - 1; i++) out[i] = w[i] < 128 ? (char)w[i] : '?';
    out[i] = 0;
}

static const char *store_path(void) {
    static char path[1024];
    const char *env = getenv("ADVAPI32_STANDIN_FILE");
    if (env) return env;
    snprintf(path, sizeof path, "%s/.sysalia-standin-registry", getenv("HOME") ? getenv("HOME") : "/tmp");
    return path;
}

static int load(Value **values) {
    FILE *f = fopen(store_path(), "r");
    int n = 0, cap = 0;
    *values = NULL;
    if (!f) return 0;
    char line[16384];
    while (fgets(line, sizeof line, f)) {
        char *save = NULL;
        char *key = strtok_r(line, "\t", &save), *name = strtok_r(NULL, "\t", &save);
        char *type = strtok_r(NULL, "\t", &save), *hex = strtok_r(NULL, "\t\n", &save);
        if (!key || !name || !type) continue;
        if (n == cap) { cap = cap ? cap * 2 : 8; *values = realloc(*values, cap * sizeof(Value)); }
        Value *v = &(*values)[n++];
        snprintf(v->key, sizeof v->key, "%s", key);
        snprintf(v->name, sizeof v->name, "%s", strcmp(name, "-") == 0 ? "" : name);
        v->type = (uint32_t)strtoul(type, NULL, 10);
        v->size = hex ? (uint32_t)(strlen(hex) / 2) : 0;
        v->data = malloc(v->size + 1);
        for (uint32_t i = 0; i < v->size; i++) { unsigned b; sscanf(hex + 2 * i, "%2x", &b); v->data[i] = (uint8_t)b; }
    }
    fclose(f);
    return n;
}

static void save(Value *values, int n) {
    FILE *f = fopen(store_path(), "w");
    if (!f) return;
    for (int i = 0; i < n; i++) {
        if (!values[i].data) continue;
        fprintf(f, "%s\t%s\t%u\t", values[i].key, values[i].name[0] ? values[i].name : "-", values[i].type);
        for (uint32_t j = 0; j < values[i].size; j++) fprintf(f, "%02x", values[i].data[j]);
        fprintf(f, "\n");
    }
    fclose(f);
}

static void release(Value *values, int n) {
    for (int i = 0; i < n; i++) free(values[i].data);
    free(values);
}

static int find(Value *values, int n, const Key *key, const char *name) {
    for (int i = 0; i < n; i++) if (values[i].data && !strcmp(values[i].key, key->path) && !strcmp(values[i].name, name)) return i;
    return -1;
}

int32_t RegOpenKeyExW(void *root, const wchar_t *sub, uint32_t options, uint32_t sam, Key **out) {
    (void)options; (void)sam;
    if (!out) return ERROR_FILE_NOT_FOUND;
    Key *k = calloc(1, sizeof(Key));
    char narrow_sub[900];
    narrow(sub, narrow_sub, sizeof narrow_sub);
    snprintf(k->path, sizeof k->path, "%lx\\%s", (unsigned long)(uintptr_t)root, narrow_sub);
    *out = k;
    return ERROR_SUCCESS;
}

int32_t RegCloseKey(Key *key) { free(key); return ERROR_SUCCESS; }

int32_t RegQueryValueExW(Key *key, const wchar_t *name, int reserved, uint32_t *type, uint8_t *data, uint32_t *size) {
    (void)reserved;
    char n8[256];
    narrow(name, n8, sizeof n8);
    Value *values;
    int n = load(&values), i = find(values, n, key, n8);
    int32_t rc = ERROR_SUCCESS;
    if (i < 0) {
        rc = ERROR_FILE_NOT_FOUND;
    } else {
        if (type) *type = values[i].type;
        if (data && size && *size < values[i].size) rc = ERROR_MORE_DATA;
        else if (data) memcpy(data, values[i].data, values[i].size);
        if (size) *size = values[i].size;
    }
    release(values, n);
    return rc;
}

int32_t RegSetValueExW(Key *key, const wchar_t *name, int reserved, uint32_t type, const uint8_t *data, uint32_t size) {
    (void)reserved;
    char n8[256];
    narrow(name, n8, sizeof n8);
    Value *values;
    int n = load(&values), i = find(values, n, key, n8);
    if (i < 0) {
        values = realloc(values, (n + 1) * sizeof(Value));
        i = n++;
        snprintf(values[i].key, sizeof values[i].key, "%s", key->path);
        snprintf(values[i].name, sizeof values[i].name, "%s", n8);
    } else {
        free(values[i].data);
    }
    values[i].type = type;
    values[i].size = size;
    values[i].data = malloc(size + 1);
    if (size) memcpy(values[i].data, data, size);
    save(values, n);
    release(values, n);
    return ERROR_SUCCESS;
}

int32_t RegDeleteValueW(Key *key, const wchar_t *name) {
    char n8[256];
    narrow(name, n8, sizeof n8);
    Value *values;
    int n = load(&values), i = find(values, n, key, n8);
    if (i >= 0) { free(values[i].data); values[i].data = NULL; save(values, n); }
    release(values, n);
    return i >= 0 ? ERROR_SUCCESS : ERROR_FILE_NOT_FOUND;
}
