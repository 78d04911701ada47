/*
 * Stand-in for libjkmccrypto.so, the JNI key-management library behind
 * com.huawei.kmc.crypto.KmcCryptoImpl (loaded by KmcCryptoBuilder with System.load from
 * /opt/dfv/oam/rest/RestConvert/kmclib/). init keeps the root key in the primary and standby key
 * files it is given (made on first use, see kmc_store.c) and appends its log to logPath; encrypt
 * and decrypt seal text with AES-GCM under the key of a domain and key id. The root key, work key
 * and config paths are taken and not needed: the two key files hold everything.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#include <openssl/crypto.h>

#include "kmc_store.h"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static kmc_store store;
static char *log_path;
static int log_level = KMC_LOG_INFO;

/* Called with the lock held. */
static void to_log_file(int level, const char *func, int line, const char *msg)
{
    char stamp[32];
    time_t now = time(NULL);
    if (log_path == NULL || level > log_level) {
        return;
    }
    FILE *f = fopen(log_path, "a");
    if (f == NULL) {
        return;
    }
    strftime(stamp, sizeof(stamp), "%Y-%m-%d %H:%M:%S", localtime(&now));
    fprintf(f, "%s [%s] %s:%d %s\n", stamp, level <= KMC_LOG_ERROR ? "ERROR" : "INFO", func, line, msg);
    fclose(f);
}

static void make_log_dirs(const char *path)
{
    char *dir = strdup(path);
    for (char *p = dir == NULL ? NULL : dir + 1; p != NULL && *p != '\0'; p++) {
        if (*p == '/') {
            *p = '\0';
            mkdir(dir, 0750);
            *p = '/';
        }
    }
    free(dir);
}

static char *utf_copy(JNIEnv *env, jstring s)
{
    if (s == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL) {
        return NULL;
    }
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

JNIEXPORT jlong JNICALL Java_com_huawei_kmc_crypto_KmcCryptoImpl_init(JNIEnv *env, jobject self, jstring rootKeyPath,
    jstring workKeyPath, jstring primaryKeyPath, jstring standbyKeyPath, jstring logPath, jstring configPath)
{
    char *primary = utf_copy(env, primaryKeyPath);
    char *standby = utf_copy(env, standbyKeyPath);
    pthread_mutex_lock(&lock);
    free(log_path);
    log_path = utf_copy(env, logPath);
    if (log_path != NULL) {
        make_log_dirs(log_path);
    }
    int ret = kmc_store_open(&store, primary, standby, to_log_file);
    if (ret == KMC_OK) {
        to_log_file(KMC_LOG_INFO, __func__, __LINE__, "KMC initialised");
    }
    pthread_mutex_unlock(&lock);
    free(primary);
    free(standby);
    return ret;
}

static jstring to_jstring(JNIEnv *env, char *text, size_t len)
{
    jstring s = (*env)->NewStringUTF(env, text);
    OPENSSL_cleanse(text, len);
    free(text);
    return s;
}

JNIEXPORT jstring JNICALL Java_com_huawei_kmc_crypto_KmcCryptoImpl_encrypt(JNIEnv *env, jobject self, jint domain,
    jint keyId, jstring plain)
{
    char *out = NULL;
    char *text = utf_copy(env, plain);
    if (text == NULL || domain < 0 || keyId < 0) {
        free(text);
        return NULL;
    }
    pthread_mutex_lock(&lock);
    int ret = kmc_seal(&store, domain, keyId, text, strlen(text), &out, to_log_file);
    pthread_mutex_unlock(&lock);
    OPENSSL_cleanse(text, strlen(text));
    free(text);
    return ret == KMC_OK ? to_jstring(env, out, strlen(out)) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_huawei_kmc_crypto_KmcCryptoImpl_decrypt(JNIEnv *env, jobject self, jint keyId,
    jstring cipher)
{
    char *out = NULL;
    size_t len = 0;
    char *text = utf_copy(env, cipher);
    if (text == NULL || keyId < 0) {
        free(text);
        return NULL;
    }
    pthread_mutex_lock(&lock);
    int ret = kmc_unseal(&store, -1, keyId, text, strlen(text), &out, &len, to_log_file);
    pthread_mutex_unlock(&lock);
    free(text);
    return ret == KMC_OK ? to_jstring(env, out, len) : NULL;
}

JNIEXPORT void JNICALL Java_com_huawei_kmc_crypto_KmcCryptoImpl_setlog(JNIEnv *env, jobject self, jint level)
{
    pthread_mutex_lock(&lock);
    log_level = level;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL Java_com_huawei_kmc_crypto_KmcCryptoImpl_destory(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    kmc_store_close(&store);
    to_log_file(KMC_LOG_INFO, __func__, __LINE__, "KMC finalised");
    pthread_mutex_unlock(&lock);
    return KMC_OK;
}
