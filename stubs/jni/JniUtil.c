/*
 * Stand-in for the missing native library libJniUtil behind com.taltetro.cloud.pos.util.CloudUtil.
 * It keeps and returns what it is handed (tenant, branch, operator, check code, shakehands, user key,
 * user data by file name; the tenant code from the shakehands text). It reproduces no key, cipher or hidden text: the Encrypt calls return their
 * text unchanged and PKV an empty string. GetFileMd5 computes the file's MD5.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

#define FN(name) Java_com_taltetro_cloud_pos_util_CloudUtil_##name

static char *tenant, *branch, *operator_, *checkCode, *shakehands, *userKey;

struct userData { char *name; char *data; struct userData *next; };
static struct userData *userDatas;

static char *dupString(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static jboolean keep(JNIEnv *env, char **slot, jstring s) {
    free(*slot);
    *slot = dupString(env, s);
    return JNI_TRUE;
}

static jstring give(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

JNIEXPORT jint JNICALL FN(doInit)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jstring JNICALL FN(helloString)(JNIEnv *env, jobject self) { return give(env, ""); }
JNIEXPORT jstring JNICALL FN(PKV)(JNIEnv *env, jobject self) { return give(env, ""); }
JNIEXPORT jboolean JNICALL FN(SetTenantCode)(JNIEnv *env, jobject self, jstring s) { return keep(env, &tenant, s); }
JNIEXPORT jstring JNICALL FN(RequestTenantCode)(JNIEnv *env, jobject self) { return give(env, tenant); }
JNIEXPORT jboolean JNICALL FN(SetBranchCode)(JNIEnv *env, jobject self, jstring s) { return keep(env, &branch, s); }
JNIEXPORT jboolean JNICALL FN(SetOperatorCode)(JNIEnv *env, jobject self, jstring s) { return keep(env, &operator_, s); }
JNIEXPORT jboolean JNICALL FN(SetCheckCode)(JNIEnv *env, jobject self, jstring s) { return keep(env, &checkCode, s); }
/* The stand-in server's shakehands text starts with the tenant code and a tab: that is the tenant code kept. */
JNIEXPORT jboolean JNICALL FN(SetShakehands)(JNIEnv *env, jobject self, jstring s) {
    char *tab;
    keep(env, &shakehands, s);
    if (shakehands != NULL && (tab = strchr(shakehands, '\t')) != NULL) {
        free(tenant);
        tenant = strndup(shakehands, tab - shakehands);
    }
    return JNI_TRUE;
}
JNIEXPORT jstring JNICALL FN(RequestShakehands)(JNIEnv *env, jobject self) { return give(env, shakehands); }
JNIEXPORT jboolean JNICALL FN(SetUserKey)(JNIEnv *env, jobject self, jstring s) { return keep(env, &userKey, s); }
JNIEXPORT jstring JNICALL FN(RequestSessionKey)(JNIEnv *env, jobject self) { return give(env, userKey); }
JNIEXPORT jint JNICALL FN(GetEdition)(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT jboolean JNICALL FN(SetUserData)(JNIEnv *env, jobject self, jstring data, jstring filename) {
    char *name = dupString(env, filename);
    struct userData *u;
    if (name == NULL) return JNI_FALSE;
    for (u = userDatas; u != NULL; u = u->next) {
        if (strcmp(u->name, name) == 0) { free(name); return keep(env, &u->data, data); }
    }
    u = calloc(1, sizeof *u);
    u->name = name;
    u->data = dupString(env, data);
    u->next = userDatas;
    userDatas = u;
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL FN(GetUserData)(JNIEnv *env, jobject self, jstring filename) {
    char *name = dupString(env, filename);
    struct userData *u;
    const char *found = NULL;
    for (u = userDatas; name != NULL && u != NULL; u = u->next) {
        if (strcmp(u->name, name) == 0) { found = u->data; break; }
    }
    free(name);
    return give(env, found);
}

JNIEXPORT jstring JNICALL FN(Encrypt)(JNIEnv *env, jobject self, jstring s) { return s; }
JNIEXPORT jstring JNICALL FN(UsrEncrypt)(JNIEnv *env, jobject self, jstring s) { return s; }
JNIEXPORT jstring JNICALL FN(AlipayEncrypt)(JNIEnv *env, jobject self, jstring s, jstring path, jstring temp) { return s; }
JNIEXPORT jstring JNICALL FN(AlipayVersion)(JNIEnv *env, jobject self) { return give(env, ""); }

/* MD5 (RFC 1321) */
static const uint32_t K[64] = {
    0xd76aa478,0xe8c7b756,0x242070db,0xc1bdceee,0xf57c0faf,0x4787c62a,0xa8304613,0xfd469501,
    0x698098d8,0x8b44f7af,0xffff5bb1,0x895cd7be,0x6b901122,0xfd987193,0xa679438e,0x49b40821,
    0xf61e2562,0xc040b340,0x265e5a51,0xe9b6c7aa,0xd62f105d,0x02441453,0xd8a1e681,0xe7d3fbc8,
    0x21e1cde6,0xc33707d6,0xf4d50d87,0x455a14ed,0xa9e3e905,0xfcefa3f8,0x676f02d9,0x8d2a4c8a,
    0xfffa3942,0x8771f681,0x6d9d6122,0xfde5380c,0xa4beea44,0x4bdecfa9,0xf6bb4b60,0xbebfbc70,
    0x289b7ec6,0xeaa127fa,0xd4ef3085,0x04881d05,0xd9d4d039,0xe6db99e5,0x1fa27cf8,0xc4ac5665,
    0xf4292244,0x432aff97,0xab9423a7,0xfc93a039,0x655b59c3,0x8f0ccc92,0xffeff47d,0x85845dd1,
    0x6fa87e4f,0xfe2ce6e0,0xa3014314,0x4e0811a1,0xf7537e82,0xbd3af235,0x2ad7d2bb,0xeb86d391};
static const int R[64] = {7,12,17,22,7,12,17,22,7,12,17,22,7,12,17,22,5,9,14,20,5,9,14,20,5,9,14,20,5,9,14,20,
    4,11,16,23,4,11,16,23,4,11,16,23,4,11,16,23,6,10,15,21,6,10,15,21,6,10,15,21,6,10,15,21};

static void md5Block(uint32_t h[4], const unsigned char *p) {
    uint32_t w[16], a = h[0], b = h[1], c = h[2], d = h[3];
    int i;
    for (i = 0; i < 16; i++) w[i] = p[i*4] | (p[i*4+1] << 8) | (p[i*4+2] << 16) | ((uint32_t)p[i*4+3] << 24);
    for (i = 0; i < 64; i++) {
        uint32_t f; int g;
        if (i < 16) { f = (b & c) | (~b & d); g = i; }
        else if (i < 32) { f = (d & b) | (~d & c); g = (5*i + 1) % 16; }
        else if (i < 48) { f = b ^ c ^ d; g = (3*i + 5) % 16; }
        else { f = c ^ (b | ~d); g = (7*i) % 16; }
        f += a + K[i] + w[g];
        a = d; d = c; c = b;
        b += (f << R[i]) | (f >> (32 - R[i]));
    }
    h[0] += a; h[1] += b; h[2] += c; h[3] += d;
}

JNIEXPORT jstring JNICALL FN(GetFileMd5)(JNIEnv *env, jobject self, jstring filePath) {
    char *path = dupString(env, filePath);
    FILE *f = path ? fopen(path, "rb") : NULL;
    uint32_t h[4] = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
    unsigned char buf[128];
    uint64_t total = 0;
    size_t n;
    char hex[33];
    int i;
    free(path);
    if (f == NULL) return give(env, "");
    while ((n = fread(buf, 1, 64, f)) == 64) { md5Block(h, buf); total += 64; }
    fclose(f);
    total += n;
    buf[n++] = 0x80;
    while (n % 64 != 56) buf[n++] = 0;
    for (i = 0; i < 8; i++) buf[n++] = (unsigned char)((total * 8) >> (8 * i));
    md5Block(h, buf);
    if (n > 64) md5Block(h, buf + 64);
    for (i = 0; i < 16; i++) sprintf(hex + 2*i, "%02x", (h[i/4] >> (8 * (i % 4))) & 0xff);
    return give(env, hex);
}
