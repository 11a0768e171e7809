/*
 * Stand-in for the vendor's ST-LINK USB driver library (libSTLinkUSBDriver) and for the probes
 * attached to it, which can't be had here. It is not the vendor's driver: it implements the
 * native methods of com.st.stlinkinterface.jni.STLinkUSBDriverJni and plays the probes from what
 * the tool sends and expects. Probe handles are enumeration indexes; the return code 1 is success.
 *
 * STLINK_STUB_PROBES     probe kinds, comma-separated (default "v2,v2-1,v3"; empty: no probe):
 *                        v2, v2-1, v3, and v2-blank (no firmware: it stays in DFU mode).
 * STLINK_STUB_FLASH_DIR  folder that keeps each probe's flash as <unique ID>.bin across runs;
 *                        unset, the flash lives in memory for the run.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>
#include <openssl/evp.h>

#define OK 1
#define ERR_USB 3        /* the probe does not answer the command */
#define ERR_NOT_FOUND 4
#define FLASH_BASE 0x08000000u
#define MARKER 0xA50027D3u

/* DFU states and status codes, as read by the tool's waitReady and writeFirmware */
enum { DFU_IDLE = 2, DNLOAD_SYNC = 3, DNBUSY = 4, DNLOAD_IDLE = 5, DFU_ERROR = 10 };
enum { ST_OK = 0, ERR_VERIFY = 7, ERR_ADDRESS = 8, ERR_UNKNOWN = 14 };

typedef struct {
    const char *name;
    int gen;                 /* generation: the first number of the version, always its own */
    unsigned short pid, chip;
    unsigned flashKiB;
    const char *uid;         /* 12 bytes in upper-case hex */
    char mode;               /* installed firmware letter, 0 for a blank probe */
    int jtag, swim, msc, bridge;
    unsigned char mscOption; /* byte 23 of the option block, after the 'D' at 22; 0 for none */
} Kind;

static const Kind KINDS[] = {
    { "v2",       2, 0x3748, 0x410, 128, "49FF6B065077555233271487", 'J', 29, 0,  0, 0, 0 },
    { "v2-1",     2, 0x374B, 0x410, 128, "0671FF495052898667221538", 'B', 30, 26, 0, 0, 'M' },
    { "v3",       3, 0x374F, 0x452, 512, "003A00293132511538333834", 'F', 3,  1,  1, 2, 'M' },
    { "v2-blank", 2, 0x3748, 0x410, 128, "55FF6E064975515540371887", 0,   0,  0,  0, 0, 0 },
};

typedef struct {
    const Kind *kind;
    unsigned char *flash;
    unsigned size, info, marker; /* flash size, info block and last-word marker offsets */
    int dfu, state, status;
    unsigned addr;               /* address pointer of the data blocks */
    unsigned char key[16];       /* transfer key of the DFU downloads */
    unsigned char pending[4096]; /* last download, carried out at the next status request */
    int pendingLen, pendingSeq, pendingSum;
} Probe;

static Probe probes[8];
static int count = -1;

static void aes(int encrypt, const unsigned char *key, const unsigned char *in, unsigned char *out, int len)
{
    int whole = len - len % 16, n;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    EVP_CipherInit_ex(ctx, EVP_aes_128_ecb(), NULL, key, NULL, encrypt);
    EVP_CIPHER_CTX_set_padding(ctx, 0);
    if (whole > 0)
        EVP_CipherUpdate(ctx, out, &n, in, whole);
    EVP_CIPHER_CTX_free(ctx);
    memmove(out + whole, in + whole, len - whole);
}

static void put16(unsigned char *p, unsigned v) { p[0] = v & 0xFF; p[1] = (v >> 8) & 0xFF; }
static unsigned get32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (unsigned) p[3] << 24; }

/* The reply to 0xF3 0x08: flash size in KiB, chip ID, firmware letter, then the unique ID at 8. */
static void infoReply(const Probe *p, unsigned char *r)
{
    memset(r, 0, 20);
    put16(r, p->kind->flashKiB);
    put16(r + 2, p->kind->chip);
    r[4] = p->flash[p->info + 0x20];
    for (int i = 0; i < 12; i++)
        sscanf(p->kind->uid + 2 * i, "%2hhx", &r[8 + i]);
}

/* Content of a probe as it leaves the factory: its firmware letter, version and option block. */
static void factory(Probe *p)
{
    const Kind *k = p->kind;
    unsigned char *b = p->flash + p->info;
    memset(p->flash, 0xFF, p->size);
    if (!k->mode)
        return;
    b[0x20] = k->mode;
    if (k->mscOption) {
        b[48 + 22] = 'D';
        b[48 + 23] = k->mscOption;
    }
    if (k->gen < 3) {
        b[0x3fe] = (k->gen << 4 & 0xF0) | (k->jtag >> 2 & 0x0F);
        b[0x3ff] = (k->jtag << 6 & 0xC0) | (k->swim & 0x3F);
    } else {
        unsigned char v[8] = { k->gen, k->swim, k->jtag, k->msc, k->bridge, 0, 0, 0 };
        memcpy(b + 0x3f8, v, 8);
    }
    for (int i = 0; i < 4; i++)
        p->flash[p->marker + i] = (MARKER >> (8 * i)) & 0xFF;
}

static void setup(void)
{
    const char *list = getenv("STLINK_STUB_PROBES"), *dir = getenv("STLINK_STUB_FLASH_DIR");
    char names[256], *save = NULL;
    snprintf(names, sizeof names, "%s", list ? list : "v2,v2-1,v3");
    count = 0;
    for (char *name = strtok_r(names, ", ", &save); name && count < 8; name = strtok_r(NULL, ", ", &save)) {
        const Kind *k = NULL;
        for (unsigned i = 0; i < sizeof KINDS / sizeof KINDS[0]; i++)
            if (!strcmp(KINDS[i].name, name))
                k = &KINDS[i];
        if (!k) {
            fprintf(stderr, "stand-in driver: unknown probe kind %s\n", name);
            continue;
        }
        Probe *p = &probes[count++];
        unsigned char r[20], uid[16], key[16] = { 0 };
        p->kind = k;
        p->size = k->flashKiB * 1024;
        p->info = k->gen >= 3 ? 0x10000 : 0x3C00;
        p->marker = k->gen >= 3 ? 0x800C : p->size - 4;
        p->flash = NULL;
        if (dir) {
            char path[512];
            struct stat st;
            snprintf(path, sizeof path, "%s/%s.bin", dir, k->uid);
            int fd = open(path, O_RDWR | O_CREAT, 0644);
            int fresh = fd >= 0 && fstat(fd, &st) == 0 && st.st_size != (off_t) p->size;
            if (fd >= 0 && (!fresh || ftruncate(fd, p->size) == 0)) {
                p->flash = mmap(NULL, p->size, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
                if (p->flash == MAP_FAILED)
                    p->flash = NULL;
            }
            if (fd >= 0)
                close(fd);
            if (!p->flash)
                fprintf(stderr, "stand-in driver: can't keep the flash in %s\n", path);
            else if (fresh)
                factory(p);
        }
        if (!p->flash) {
            p->flash = malloc(p->size);
            factory(p);
        }
        /* A probe starts its firmware when the marker is valid, else its DFU loader. */
        p->dfu = get32(p->flash + p->marker) != MARKER;
        p->state = DFU_IDLE;
        /* The transfer key: the unique ID taken as readDeviceInfo takes it, ciphered with the key
           of the probe's generation. */
        infoReply(p, r);
        memcpy(uid, r, 4);
        memcpy(uid + 4, r + 8, 12);
        memcpy(key, k->gen < 3 ? "KEY_PLACEHOLDER1" : "KEY_PLACEHOLDER2", 16);
        aes(1, key, uid, p->key, 16);
    }
}

static Probe *probe(jlong i)
{
    if (count < 0)
        setup();
    return i >= 0 && i < count ? &probes[i] : NULL;
}

/* Carries out the pending download; returns its DFU status. */
static int download(Probe *p)
{
    unsigned char *d = p->pending;
    int len = p->pendingLen, sum = 0;
    for (int i = 0; i < len; i++)
        sum += d[i];
    if ((sum & 0xFFFF) != p->pendingSum)
        return ERR_VERIFY;
    if (p->pendingSeq >= 2) {
        if (p->addr < FLASH_BASE || p->addr - FLASH_BASE > p->size - len)
            return ERR_ADDRESS;
        memcpy(p->flash + (p->addr - FLASH_BASE), d, len);
        return ST_OK;
    }
    if (p->pendingSeq != 0 || len < 5)
        return ERR_UNKNOWN;
    unsigned a = get32(d + 1), start, span;
    switch (d[0]) {
    case 0x21: /* address of the next data block */
        if (a < FLASH_BASE || a - FLASH_BASE >= p->size)
            return ERR_ADDRESS;
        p->addr = a;
        return ST_OK;
    case 0x41: /* erase the 1 KiB page holding this address */
        if (a < FLASH_BASE || a - FLASH_BASE >= p->size)
            return ERR_ADDRESS;
        start = (a - FLASH_BASE) & ~1023u;
        span = 1024;
        break;
    case 0x42: /* erase a sector: four of 16 KiB, one of 64 KiB, then 128 KiB each */
        a &= 0xFFFFFF;
        start = a < 4 ? a * 0x4000 : a == 4 ? 0x10000 : 0x20000 * (a - 4);
        span = a < 4 ? 0x4000 : a == 4 ? 0x10000 : 0x20000;
        if (start + span > p->size)
            return ERR_ADDRESS;
        break;
    default:
        return ERR_UNKNOWN;
    }
    memset(p->flash + start, 0xFF, span);
    return ST_OK;
}

/* One command; the reply goes to r, its length to *len. Returns the driver code. */
static int command(Probe *p, const unsigned char *c, const unsigned char *data, int dataLen, unsigned char *r, int *len)
{
    const Kind *k = p->kind;
    const unsigned char *v = p->flash + p->info + 0x3f8;
    *len = 0;
    switch (c[0]) {
    case 0xF1: /* version: generation, jtag and swim packed in two bytes, then VID and PID */
        r[0] = (k->gen << 4) | (v[6] & 0x0F);
        r[1] = v[7];
        put16(r + 2, 0x0483);
        put16(r + 4, k->pid);
        *len = 6;
        return OK;
    case 0xFB: /* generation 3 version: a byte per field, then VID and PID */
        if (k->gen < 3)
            return ERR_USB;
        memset(r, 0, 12);
        r[0] = k->gen;
        memcpy(r + 1, v + 1, 5);
        put16(r + 8, 0x0483);
        put16(r + 10, k->pid);
        *len = 12;
        return OK;
    case 0xF5: /* current mode: 0 in DFU mode */
        r[0] = p->dfu ? 0 : 1;
        r[1] = 0;
        *len = 2;
        return OK;
    case 0xF9: /* switch from the firmware to the DFU loader */
        if (p->dfu)
            return ERR_USB;
        if (c[1] == 0) {
            put16(r, 0x0080);
            *len = 2;
        } else {
            p->dfu = 1;
            p->state = DFU_IDLE;
            p->status = ST_OK;
        }
        return OK;
    case 0xF3:
        break;
    default:
        return ERR_USB;
    }
    if (!p->dfu)
        return ERR_USB;
    switch (c[1]) {
    case 0x01: /* download: sequence, checksum and length in little-endian words */
        if (dataLen > (int) sizeof p->pending || (p->state != DFU_IDLE && p->state != DNLOAD_IDLE))
            return ERR_USB;
        p->pendingSeq = c[2] | c[3] << 8;
        p->pendingSum = c[4] | c[5] << 8;
        p->pendingLen = dataLen;
        /* From sequence 2 on, the data come ciphered with the transfer key. */
        if (p->pendingSeq >= 2)
            aes(0, p->key, data, p->pending, dataLen);
        else
            memcpy(p->pending, data, dataLen);
        p->state = DNLOAD_SYNC;
        return OK;
    case 0x03: /* status: the first request after a download carries it out */
        if (p->state == DNLOAD_SYNC) {
            p->status = download(p);
            p->state = p->status == ST_OK ? DNBUSY : DFU_ERROR;
        } else if (p->state == DNBUSY) {
            p->state = DNLOAD_IDLE;
        }
        memset(r, 0, 6);
        r[0] = p->status;
        r[1] = 1; /* poll timeout: 1 ms */
        r[4] = p->state;
        *len = 6;
        return OK;
    case 0x06: /* clear status */
        p->state = DFU_IDLE;
        p->status = ST_OK;
        return OK;
    case 0x07: /* exit: the probe restarts, in its firmware when the marker is valid */
        p->dfu = get32(p->flash + p->marker) != MARKER;
        p->state = DFU_IDLE;
        p->status = ST_OK;
        return OK;
    case 0x08:
        infoReply(p, r);
        *len = 20;
        return OK;
    case 0x09: /* the 45-byte option block, at 48 in the info block */
        memcpy(r, p->flash + p->info + 48, 45);
        *len = 45;
        return OK;
    case 0x0A: /* flags: no extended flash, nothing reserved */
        memset(r, 0, 16);
        *len = 16;
        return OK;
    }
    return ERR_USB;
}

JNIEXPORT jlong JNICALL Java_com_st_stlinkinterface_jni_STLinkUSBDriverJni_Reenumerate(JNIEnv *env, jobject self, jint products, jboolean clear)
{
    probe(0);
    return OK;
}

JNIEXPORT jlong JNICALL Java_com_st_stlinkinterface_jni_STLinkUSBDriverJni_GetNbDevices(JNIEnv *env, jobject self, jint products)
{
    probe(0);
    return count;
}

JNIEXPORT jlong JNICALL Java_com_st_stlinkinterface_jni_STLinkUSBDriverJni_GetDeviceInfo(JNIEnv *env, jobject self, jint products, jint index, jobject info)
{
    Probe *p = probe(index);
    if (!p)
        return ERR_NOT_FOUND;
    jclass cls = (*env)->GetObjectClass(env, info);
    (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, "m_enumUniqueID", "Ljava/lang/String;"), (*env)->NewStringUTF(env, p->kind->uid));
    (*env)->SetShortField(env, info, (*env)->GetFieldID(env, cls, "m_productId", "S"), (jshort) p->kind->pid);
    (*env)->SetBooleanField(env, info, (*env)->GetFieldID(env, cls, "m_deviceUsed", "Z"), JNI_FALSE);
    return OK;
}

JNIEXPORT jlong JNICALL Java_com_st_stlinkinterface_jni_STLinkUSBDriverJni_SendCommand(JNIEnv *env, jobject self, jlong handle, jobject request, jlong timeout)
{
    Probe *p = probe(handle);
    if (!p)
        return ERR_USB;
    jclass cls = (*env)->GetObjectClass(env, request);
    jbyteArray cmd = (*env)->GetObjectField(env, request, (*env)->GetFieldID(env, cls, "m_cmd", "[B"));
    jbyteArray data = (*env)->GetObjectField(env, request, (*env)->GetFieldID(env, cls, "m_data", "[B"));
    jint access = (*env)->GetIntField(env, request, (*env)->GetFieldID(env, cls, "m_accessType", "I"));
    jint length = (*env)->GetIntField(env, request, (*env)->GetFieldID(env, cls, "m_dataLength", "I"));
    unsigned char c[16] = { 0 }, in[4096], r[64];
    int replyLen, ret;
    if (length < 0 || length > (jint) sizeof in || (length > 0 && (!data || (*env)->GetArrayLength(env, data) < length)))
        return ERR_USB;
    (*env)->GetByteArrayRegion(env, cmd, 0, 16, (jbyte *) c);
    if (access == 0 && length > 0)
        (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) in);
    ret = command(p, c, in, access == 0 ? length : 0, r, &replyLen);
    if (ret == OK && access != 0 && length > 0)
        (*env)->SetByteArrayRegion(env, data, 0, replyLen < length ? replyLen : length, (jbyte *) r);
    return ret;
}

JNIEXPORT void JNICALL Java_com_st_stlinkinterface_jni_STLinkUSBDriverJni_FreeLibrary(JNIEnv *env, jobject self)
{
    /* Nothing to free: kept flash is mapped shared, so it is already in its file. */
}
