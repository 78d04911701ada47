/*
 * Stand-in for libomm_kmca.so, the native key-management agent (KMCA) that the rest agent binds
 * through JNA (com.huawei.restagent.protocol.KmcaUtil, used by KmcaCryptProvider, PasswordMain
 * and RestagentHttp11Protocol); the REST converter's KmcCryptoBuilder loads it too. Keys live in
 * the primary and standby key files given to KMCA_Init (see kmc_store.c); cipher text is AES-GCM.
 * The log callback is called only during KMCA_Init: the Java object behind it may be collected later.
 */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include <openssl/crypto.h>

#include "kmc_store.h"

#define KMCA_API __attribute__((visibility("default")))

/* P_FUNC_KMCA_LOG: pid, level, function, line, log id, message, arguments (none: the message is formatted). */
typedef void (*kmca_log_fn)(unsigned int pid, unsigned int level, const char *func, int line, unsigned int logId,
                            const char *format, void *args);

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static kmc_store store;
static kmca_log_fn user_log;
static char *primary_file;
static char *standby_file;

static void to_user_log(int level, const char *func, int line, const char *msg)
{
    if (user_log != NULL) {
        user_log((unsigned int) getpid(), (unsigned int) level, func, line, 0, msg, NULL);
    }
}

KMCA_API int KMCA_Init(kmca_log_fn logFn, const char *primaryKeyFile, const char *standbyKeyFile)
{
    pthread_mutex_lock(&lock);
    user_log = logFn;
    int ret = kmc_store_open(&store, primaryKeyFile, standbyKeyFile, to_user_log);
    if (ret == KMC_OK) {
        free(primary_file);
        free(standby_file);
        primary_file = strdup(primaryKeyFile);
        standby_file = strdup(standbyKeyFile);
        to_user_log(KMC_LOG_INFO, __func__, __LINE__, "KMCA initialised");
    }
    user_log = NULL;
    pthread_mutex_unlock(&lock);
    return ret;
}

KMCA_API int KMCA_Finalize(void)
{
    pthread_mutex_lock(&lock);
    kmc_store_close(&store);
    pthread_mutex_unlock(&lock);
    return KMC_OK;
}

/* Reads the key files of the last KMCA_Init again. */
KMCA_API int KMCA_Reset(void)
{
    pthread_mutex_lock(&lock);
    int ret = primary_file == NULL ? KMC_ERR_NOT_INIT : kmc_store_open(&store, primary_file, standby_file, NULL);
    pthread_mutex_unlock(&lock);
    return ret;
}

static size_t bounded_len(const char *text, int len)
{
    size_t n = text == NULL ? 0 : strlen(text);
    return len >= 0 && (size_t) len < n ? (size_t) len : n;
}

KMCA_API int KMCA_Encrypt(int domainId, const char *plainText, int plainTextLen, char **cipherText,
                          int *cipherTextLen)
{
    if (plainText == NULL || cipherText == NULL || cipherTextLen == NULL || domainId < 0) {
        return KMC_ERR_PARAM;
    }
    pthread_mutex_lock(&lock);
    int ret = kmc_seal(&store, domainId, 0, plainText, bounded_len(plainText, plainTextLen), cipherText, NULL);
    pthread_mutex_unlock(&lock);
    if (ret == KMC_OK) {
        *cipherTextLen = (int) strlen(*cipherText);
    }
    return ret;
}

KMCA_API int KMCA_Decrypt(int domainId, const char *cipherText, int cipherTextLen, char **plainText,
                          int *plainTextLen)
{
    size_t len = 0;
    if (cipherText == NULL || plainText == NULL || plainTextLen == NULL || domainId < 0) {
        return KMC_ERR_PARAM;
    }
    pthread_mutex_lock(&lock);
    int ret = kmc_unseal(&store, domainId, -1, cipherText, bounded_len(cipherText, cipherTextLen), plainText, &len, NULL);
    pthread_mutex_unlock(&lock);
    if (ret == KMC_OK) {
        *plainTextLen = (int) len;
    }
    return ret;
}

KMCA_API void KMCA_MemClearFree(void *ptr, int len)
{
    if (ptr != NULL) {
        OPENSSL_cleanse(ptr, (size_t) len);
        free(ptr);
    }
}
