/*
 * Stand-in for the key store inside the native key-management libraries (KMC/KMCA) that
 * 006_huawei loads: libjkmccrypto.so (JNI, com.huawei.kmc.crypto.KmcCryptoImpl) and
 * libomm_kmca.so (JNA, com.huawei.restagent.protocol.KmcaUtil).
 *
 * Key file: 32 random bytes of root key followed by their SHA-256 (to tell a damaged file).
 * Sealed text: lower-case hex of domain (4 bytes, big endian), key id (4 bytes), IV (12),
 * GCM tag (16) and cipher text; the 8 header bytes are authenticated too. The AES-256 key of
 * a domain and key id is HMAC-SHA256(root key, header).
 */
#include "kmc_store.h"

#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>
#include <openssl/sha.h>

#define ROOT_LEN 32
#define FILE_LEN (ROOT_LEN + SHA256_DIGEST_LENGTH)
#define HEAD_LEN 8
#define IV_LEN 12
#define TAG_LEN 16

#define LOG(log, level, msg) do { if (log) { (log)(level, __func__, __LINE__, msg); } } while (0)

/* 0: read and checked; ENOENT: no such file; EINVAL: damaged; else the errno of reading. */
static int read_key_file(const char *path, unsigned char root[ROOT_LEN])
{
    unsigned char buf[FILE_LEN + 1];
    unsigned char digest[SHA256_DIGEST_LENGTH];
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return errno;
    }
    size_t n = fread(buf, 1, sizeof(buf), f);
    fclose(f);
    if (n != FILE_LEN) {
        return EINVAL;
    }
    SHA256(buf, ROOT_LEN, digest);
    if (CRYPTO_memcmp(digest, buf + ROOT_LEN, SHA256_DIGEST_LENGTH) != 0) {
        return EINVAL;
    }
    memcpy(root, buf, ROOT_LEN);
    OPENSSL_cleanse(buf, sizeof(buf));
    return 0;
}

static void make_parent_dirs(const char *path)
{
    char dir[4096];
    if (strlen(path) >= sizeof(dir)) {
        return;
    }
    strcpy(dir, path);
    for (char *p = dir + 1; *p != '\0'; p++) {
        if (*p == '/') {
            *p = '\0';
            mkdir(dir, 0700);
            *p = '/';
        }
    }
}

static int write_key_file(const char *path, const unsigned char root[ROOT_LEN])
{
    unsigned char buf[FILE_LEN];
    char tmp[4200];
    snprintf(tmp, sizeof(tmp), "%s.tmp", path);
    make_parent_dirs(path);
    memcpy(buf, root, ROOT_LEN);
    SHA256(root, ROOT_LEN, buf + ROOT_LEN);
    mode_t old = umask(077);
    FILE *f = fopen(tmp, "wb");
    umask(old);
    int ok = f != NULL && fwrite(buf, 1, FILE_LEN, f) == FILE_LEN;
    if (f != NULL) {
        ok = fclose(f) == 0 && ok;
    }
    OPENSSL_cleanse(buf, sizeof(buf));
    if (!ok || rename(tmp, path) != 0) {
        unlink(tmp);
        return -1;
    }
    return 0;
}

int kmc_store_open(kmc_store *store, const char *primary, const char *standby, kmc_log_fn log)
{
    unsigned char root[ROOT_LEN];
    char msg[4400];
    kmc_store_close(store);
    if (primary == NULL || standby == NULL || primary[0] == '\0' || standby[0] == '\0') {
        LOG(log, KMC_LOG_ERROR, "primary and standby key file paths are required");
        return KMC_ERR_PARAM;
    }
    int p = read_key_file(primary, root);
    int s = p == 0 ? read_key_file(standby, store->root) : read_key_file(standby, root);
    const char *repair = NULL;
    if (p == 0) {
        if (s != 0 || CRYPTO_memcmp(root, store->root, ROOT_LEN) != 0) {
            repair = standby;
        }
    } else if (s == 0) {
        repair = primary;
    } else if (p == ENOENT && s == ENOENT) {
        if (RAND_bytes(root, ROOT_LEN) != 1) {
            LOG(log, KMC_LOG_ERROR, "no random bytes for a new root key");
            return KMC_ERR_CRYPTO;
        }
        if (write_key_file(primary, root) != 0 || write_key_file(standby, root) != 0) {
            snprintf(msg, sizeof(msg), "cannot write key files %s and %s: %s", primary, standby, strerror(errno));
            LOG(log, KMC_LOG_ERROR, msg);
            OPENSSL_cleanse(root, ROOT_LEN);
            return KMC_ERR_KEY_FILE;
        }
        snprintf(msg, sizeof(msg), "new root key written to %s and %s", primary, standby);
        LOG(log, KMC_LOG_INFO, msg);
    } else {
        snprintf(msg, sizeof(msg), "no good key file: %s (%s), %s (%s)", primary,
                 p == EINVAL ? "damaged" : strerror(p), standby, s == EINVAL ? "damaged" : strerror(s));
        LOG(log, KMC_LOG_ERROR, msg);
        return KMC_ERR_KEY_FILE;
    }
    if (repair != NULL) {
        if (write_key_file(repair, root) != 0) {
            snprintf(msg, sizeof(msg), "cannot restore key file %s", repair);
            LOG(log, KMC_LOG_ERROR, msg);
        } else {
            snprintf(msg, sizeof(msg), "key file %s restored from the other copy", repair);
            LOG(log, KMC_LOG_INFO, msg);
        }
    }
    memcpy(store->root, root, ROOT_LEN);
    OPENSSL_cleanse(root, ROOT_LEN);
    store->loaded = 1;
    return KMC_OK;
}

void kmc_store_close(kmc_store *store)
{
    OPENSSL_cleanse(store->root, ROOT_LEN);
    store->loaded = 0;
}

static void derive_key(const kmc_store *store, const unsigned char head[HEAD_LEN], unsigned char key[32])
{
    unsigned int len = 32;
    HMAC(EVP_sha256(), store->root, ROOT_LEN, head, HEAD_LEN, key, &len);
}

static void put_be32(unsigned char *p, int v)
{
    unsigned int u = (unsigned int) v;
    p[0] = (unsigned char) (u >> 24);
    p[1] = (unsigned char) (u >> 16);
    p[2] = (unsigned char) (u >> 8);
    p[3] = (unsigned char) u;
}

static int get_be32(const unsigned char *p)
{
    return (int) (((unsigned int) p[0] << 24) | ((unsigned int) p[1] << 16) | ((unsigned int) p[2] << 8) | p[3]);
}

int kmc_seal(const kmc_store *store, int domain, int keyId, const char *plain, size_t len, char **out,
             kmc_log_fn log)
{
    static const char hex[] = "0123456789abcdef";
    unsigned char key[32];
    int n = 0;
    int ok = 0;
    if (!store->loaded) {
        LOG(log, KMC_LOG_ERROR, "not initialised");
        return KMC_ERR_NOT_INIT;
    }
    if (plain == NULL || out == NULL || len > 1024 * 1024) {
        LOG(log, KMC_LOG_ERROR, "bad parameter");
        return KMC_ERR_PARAM;
    }
    size_t total = HEAD_LEN + IV_LEN + TAG_LEN + len;
    unsigned char *raw = malloc(total);
    char *text = malloc(total * 2 + 1);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    unsigned char *head = raw;
    unsigned char *iv = raw + HEAD_LEN;
    unsigned char *tag = iv + IV_LEN;
    unsigned char *ct = tag + TAG_LEN;
    if (raw != NULL && text != NULL && ctx != NULL) {
        put_be32(head, domain);
        put_be32(head + 4, keyId);
        derive_key(store, head, key);
        ok = RAND_bytes(iv, IV_LEN) == 1
            && EVP_EncryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, NULL, NULL) == 1
            && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_IVLEN, IV_LEN, NULL) == 1
            && EVP_EncryptInit_ex(ctx, NULL, NULL, key, iv) == 1
            && EVP_EncryptUpdate(ctx, NULL, &n, head, HEAD_LEN) == 1
            && EVP_EncryptUpdate(ctx, ct, &n, (const unsigned char *) plain, (int) len) == 1
            && EVP_EncryptFinal_ex(ctx, ct + n, &n) == 1
            && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG_LEN, tag) == 1;
    }
    OPENSSL_cleanse(key, sizeof(key));
    EVP_CIPHER_CTX_free(ctx);
    if (ok) {
        for (size_t i = 0; i < total; i++) {
            text[2 * i] = hex[raw[i] >> 4];
            text[2 * i + 1] = hex[raw[i] & 15];
        }
        text[total * 2] = '\0';
    }
    if (raw != NULL) {
        OPENSSL_cleanse(raw, total);
    }
    free(raw);
    if (!ok) {
        free(text);
        LOG(log, KMC_LOG_ERROR, "encryption failed");
        return KMC_ERR_CRYPTO;
    }
    *out = text;
    return KMC_OK;
}

static int hex_value(char c)
{
    if (c >= '0' && c <= '9') {
        return c - '0';
    }
    if (c >= 'a' && c <= 'f') {
        return c - 'a' + 10;
    }
    if (c >= 'A' && c <= 'F') {
        return c - 'A' + 10;
    }
    return -1;
}

int kmc_unseal(const kmc_store *store, int domain, int keyId, const char *text, size_t len, char **out,
               size_t *outLen, kmc_log_fn log)
{
    unsigned char key[32];
    int n = 0;
    int m = 0;
    int ok = 0;
    if (!store->loaded) {
        LOG(log, KMC_LOG_ERROR, "not initialised");
        return KMC_ERR_NOT_INIT;
    }
    if (text == NULL || out == NULL || len % 2 != 0 || len / 2 < HEAD_LEN + IV_LEN + TAG_LEN) {
        LOG(log, KMC_LOG_ERROR, "cipher text is not in the sealed format");
        return KMC_ERR_PARAM;
    }
    size_t total = len / 2;
    unsigned char *raw = malloc(total);
    if (raw == NULL) {
        return KMC_ERR_CRYPTO;
    }
    for (size_t i = 0; i < total; i++) {
        int hi = hex_value(text[2 * i]);
        int lo = hex_value(text[2 * i + 1]);
        if (hi < 0 || lo < 0) {
            free(raw);
            LOG(log, KMC_LOG_ERROR, "cipher text is not in the sealed format");
            return KMC_ERR_PARAM;
        }
        raw[i] = (unsigned char) (hi << 4 | lo);
    }
    if ((domain >= 0 && get_be32(raw) != domain) || (keyId >= 0 && get_be32(raw + 4) != keyId)) {
        free(raw);
        LOG(log, KMC_LOG_ERROR, "cipher text belongs to another domain or key id");
        return KMC_ERR_PARAM;
    }
    size_t ctLen = total - HEAD_LEN - IV_LEN - TAG_LEN;
    char *plain = malloc(ctLen + 1);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    if (plain != NULL && ctx != NULL) {
        derive_key(store, raw, key);
        ok = EVP_DecryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, NULL, NULL) == 1
            && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_IVLEN, IV_LEN, NULL) == 1
            && EVP_DecryptInit_ex(ctx, NULL, NULL, key, raw + HEAD_LEN) == 1
            && EVP_DecryptUpdate(ctx, NULL, &n, raw, HEAD_LEN) == 1
            && EVP_DecryptUpdate(ctx, (unsigned char *) plain, &n, raw + HEAD_LEN + IV_LEN + TAG_LEN,
                                 (int) ctLen) == 1
            && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG_LEN, raw + HEAD_LEN + IV_LEN) == 1
            && EVP_DecryptFinal_ex(ctx, (unsigned char *) plain + n, &m) == 1;
        OPENSSL_cleanse(key, sizeof(key));
    }
    EVP_CIPHER_CTX_free(ctx);
    free(raw);
    if (!ok) {
        if (plain != NULL) {
            OPENSSL_cleanse(plain, ctLen + 1);
        }
        free(plain);
        LOG(log, KMC_LOG_ERROR, "decryption failed: wrong key or damaged cipher text");
        return KMC_ERR_CRYPTO;
    }
    plain[ctLen] = '\0';
    *out = plain;
    *outLen = ctLen;
    return KMC_OK;
}
