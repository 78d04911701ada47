/*
 * Stand-in for the key store inside the native key-management libraries (KMC/KMCA) that
 * 006_huawei loads: libjkmccrypto.so (JNI, com.huawei.kmc.crypto.KmcCryptoImpl) and
 * libomm_kmca.so (JNA, com.huawei.restagent.protocol.KmcaUtil). Both libraries compile this
 * code in; it keeps a random root key in a primary and a standby key file and seals text with
 * AES-256-GCM (OpenSSL) under a key derived per domain and key id.
 */
#ifndef KMC_STORE_H
#define KMC_STORE_H

#include <stddef.h>

#define KMC_OK 0
#define KMC_ERR_PARAM 1
#define KMC_ERR_NOT_INIT 2
#define KMC_ERR_KEY_FILE 3
#define KMC_ERR_CRYPTO 4

#define KMC_LOG_ERROR 2
#define KMC_LOG_INFO 4

/* Receives each log line of the store: level, function, line, message. */
typedef void (*kmc_log_fn)(int level, const char *func, int line, const char *msg);

typedef struct {
    unsigned char root[32];
    int loaded;
} kmc_store;

/*
 * Loads the root key from the primary key file, or from the standby one when the primary is
 * missing or damaged, and writes it back to the other file. When neither file exists a new
 * random root key is made and written to both. Damaged files with no good copy are an error.
 */
int kmc_store_open(kmc_store *store, const char *primary, const char *standby, kmc_log_fn log);

void kmc_store_close(kmc_store *store);

/* Seals plain text; *out gets a malloc'd hex string (header, IV, tag, cipher text). */
int kmc_seal(const kmc_store *store, int domain, int keyId, const char *plain, size_t len, char **out,
             kmc_log_fn log);

/*
 * Opens a sealed hex string; domain or keyId below 0 means "as the header says", otherwise it
 * must match the header. *out gets a malloc'd, NUL-terminated plain text of *outLen bytes.
 */
int kmc_unseal(const kmc_store *store, int domain, int keyId, const char *text, size_t len, char **out,
               size_t *outLen, kmc_log_fn log);

#endif
