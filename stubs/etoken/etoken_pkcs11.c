/*
 * Stand-in for the PKCS#11 library of an Aladdin eToken (a plain test stand-in, not the vendor's
 * library). It loads SoftHSM2 and hands each PKCS#11 call that the wrapper stand-in makes on to it
 * unchanged, but for two points: C_GetTokenInfo reports the manufacturer "Aladdin Ltd." and the
 * model "eToken", the names AladdinStick looks for; and, as an eToken delivered without an
 * administrator PIN, C_InitToken and C_Login as SO take any SO PIN and hand SoftHSM2 the SO PIN
 * the token was delivered with, named by the environment variable ETOKEN_SO_PIN (without it those
 * calls go through unchanged).
 *
 * Build (from the project root):
 *   gcc -shared -fPIC -O2 -I/usr/include/p11-kit-1 -o target/etoken/libetoken-pkcs11.so \
 *       stubs/etoken/etoken_pkcs11.c -ldl -lpthread
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <pthread.h>
#include <stddef.h>
#include <stdlib.h>
#include <string.h>
#include <p11-kit/pkcs11.h>

#define SOFTHSM2_LIBRARY "/usr/lib/softhsm/libsofthsm2.so"

static CK_FUNCTION_LIST_PTR softhsm = NULL;   /* SoftHSM2's own function list */
static CK_FUNCTION_LIST etoken_functions;     /* SoftHSM2's list with C_GetTokenInfo changed */
static pthread_mutex_t etoken_lock = PTHREAD_MUTEX_INITIALIZER;

/* copies text into a blank-padded PKCS#11 string field */
static void etoken_pad(unsigned char *field, size_t size, const char *text)
{
    size_t len = strlen(text);
    memset(field, ' ', size);
    memcpy(field, text, len < size ? len : size);
}

static CK_RV etoken_GetTokenInfo(CK_SLOT_ID slot_id, CK_TOKEN_INFO_PTR info)
{
    CK_RV rv = softhsm->C_GetTokenInfo(slot_id, info);
    if (rv == CKR_OK && info != NULL) {
        etoken_pad(info->manufacturerID, sizeof(info->manufacturerID), "Aladdin Ltd.");
        etoken_pad(info->model, sizeof(info->model), "eToken");
    }
    return rv;
}

/* replaces the given SO PIN with the delivered one, where ETOKEN_SO_PIN names it */
static void etoken_so_pin(CK_UTF8CHAR_PTR *pin, CK_ULONG *pin_len)
{
    const char *so_pin = getenv("ETOKEN_SO_PIN");
    if (so_pin != NULL) {
        *pin = (CK_UTF8CHAR_PTR) so_pin;
        *pin_len = strlen(so_pin);
    }
}

static CK_RV etoken_InitToken(CK_SLOT_ID slot_id, CK_UTF8CHAR_PTR pin, CK_ULONG pin_len, CK_UTF8CHAR_PTR label)
{
    etoken_so_pin(&pin, &pin_len);
    return softhsm->C_InitToken(slot_id, pin, pin_len, label);
}

static CK_RV etoken_Login(CK_SESSION_HANDLE session, CK_USER_TYPE user_type, CK_UTF8CHAR_PTR pin, CK_ULONG pin_len)
{
    if (user_type == CKU_SO)
        etoken_so_pin(&pin, &pin_len);
    return softhsm->C_Login(session, user_type, pin, pin_len);
}

/* loads SoftHSM2 once and builds the function list the calls go through */
static CK_RV etoken_load(void)
{
    CK_RV rv = CKR_OK;
    pthread_mutex_lock(&etoken_lock);
    if (softhsm == NULL) {
        void *library = dlopen(SOFTHSM2_LIBRARY, RTLD_NOW | RTLD_LOCAL | RTLD_DEEPBIND);
        CK_C_GetFunctionList get_function_list =
            library ? (CK_C_GetFunctionList) dlsym(library, "C_GetFunctionList") : NULL;
        CK_FUNCTION_LIST_PTR list = NULL;
        if (get_function_list == NULL || get_function_list(&list) != CKR_OK || list == NULL) {
            rv = CKR_GENERAL_ERROR;
        } else {
            etoken_functions = *list;
            etoken_functions.C_GetTokenInfo = etoken_GetTokenInfo;
            etoken_functions.C_InitToken = etoken_InitToken;
            etoken_functions.C_Login = etoken_Login;
            softhsm = list;
        }
    }
    pthread_mutex_unlock(&etoken_lock);
    return rv;
}

/* each exported C_* function hands its call on through the list above */
#define FORWARD(name, params, args) \
    CK_RV name params \
    { \
        CK_RV rv = etoken_load(); \
        return rv != CKR_OK ? rv : etoken_functions.name args; \
    }

FORWARD(C_Initialize, (CK_VOID_PTR init_args), (init_args))
FORWARD(C_Finalize, (CK_VOID_PTR reserved), (reserved))
FORWARD(C_GetInfo, (CK_INFO_PTR info), (info))
FORWARD(C_GetSlotList, (CK_BBOOL token_present, CK_SLOT_ID_PTR slot_list, CK_ULONG_PTR count),
        (token_present, slot_list, count))
FORWARD(C_GetTokenInfo, (CK_SLOT_ID slot_id, CK_TOKEN_INFO_PTR info), (slot_id, info))
FORWARD(C_GetMechanismList,
        (CK_SLOT_ID slot_id, CK_MECHANISM_TYPE_PTR mechanism_list, CK_ULONG_PTR count),
        (slot_id, mechanism_list, count))
FORWARD(C_GetMechanismInfo,
        (CK_SLOT_ID slot_id, CK_MECHANISM_TYPE type, CK_MECHANISM_INFO_PTR info),
        (slot_id, type, info))
FORWARD(C_InitToken, (CK_SLOT_ID slot_id, CK_UTF8CHAR_PTR pin, CK_ULONG pin_len, CK_UTF8CHAR_PTR label),
        (slot_id, pin, pin_len, label))
FORWARD(C_InitPIN, (CK_SESSION_HANDLE session, CK_UTF8CHAR_PTR pin, CK_ULONG pin_len),
        (session, pin, pin_len))
FORWARD(C_SetPIN,
        (CK_SESSION_HANDLE session, CK_UTF8CHAR_PTR old_pin, CK_ULONG old_len,
         CK_UTF8CHAR_PTR new_pin, CK_ULONG new_len),
        (session, old_pin, old_len, new_pin, new_len))
FORWARD(C_OpenSession,
        (CK_SLOT_ID slot_id, CK_FLAGS flags, CK_VOID_PTR application, CK_NOTIFY notify,
         CK_SESSION_HANDLE_PTR session),
        (slot_id, flags, application, notify, session))
FORWARD(C_CloseSession, (CK_SESSION_HANDLE session), (session))
FORWARD(C_CloseAllSessions, (CK_SLOT_ID slot_id), (slot_id))
FORWARD(C_Login,
        (CK_SESSION_HANDLE session, CK_USER_TYPE user_type, CK_UTF8CHAR_PTR pin, CK_ULONG pin_len),
        (session, user_type, pin, pin_len))
FORWARD(C_Logout, (CK_SESSION_HANDLE session), (session))
FORWARD(C_CreateObject,
        (CK_SESSION_HANDLE session, CK_ATTRIBUTE_PTR templ, CK_ULONG count,
         CK_OBJECT_HANDLE_PTR object),
        (session, templ, count, object))
FORWARD(C_DestroyObject, (CK_SESSION_HANDLE session, CK_OBJECT_HANDLE object), (session, object))
FORWARD(C_GetAttributeValue,
        (CK_SESSION_HANDLE session, CK_OBJECT_HANDLE object, CK_ATTRIBUTE_PTR templ, CK_ULONG count),
        (session, object, templ, count))
FORWARD(C_SetAttributeValue,
        (CK_SESSION_HANDLE session, CK_OBJECT_HANDLE object, CK_ATTRIBUTE_PTR templ, CK_ULONG count),
        (session, object, templ, count))
FORWARD(C_FindObjectsInit, (CK_SESSION_HANDLE session, CK_ATTRIBUTE_PTR templ, CK_ULONG count),
        (session, templ, count))
FORWARD(C_FindObjects,
        (CK_SESSION_HANDLE session, CK_OBJECT_HANDLE_PTR object, CK_ULONG max_count,
         CK_ULONG_PTR count),
        (session, object, max_count, count))
FORWARD(C_FindObjectsFinal, (CK_SESSION_HANDLE session), (session))
FORWARD(C_DecryptInit, (CK_SESSION_HANDLE session, CK_MECHANISM_PTR mechanism, CK_OBJECT_HANDLE key),
        (session, mechanism, key))
FORWARD(C_Decrypt,
        (CK_SESSION_HANDLE session, CK_BYTE_PTR data, CK_ULONG data_len, CK_BYTE_PTR out,
         CK_ULONG_PTR out_len),
        (session, data, data_len, out, out_len))
FORWARD(C_SignInit, (CK_SESSION_HANDLE session, CK_MECHANISM_PTR mechanism, CK_OBJECT_HANDLE key),
        (session, mechanism, key))
FORWARD(C_Sign,
        (CK_SESSION_HANDLE session, CK_BYTE_PTR data, CK_ULONG data_len, CK_BYTE_PTR out,
         CK_ULONG_PTR out_len),
        (session, data, data_len, out, out_len))
FORWARD(C_GenerateKeyPair,
        (CK_SESSION_HANDLE session, CK_MECHANISM_PTR mechanism, CK_ATTRIBUTE_PTR public_templ,
         CK_ULONG public_count, CK_ATTRIBUTE_PTR private_templ, CK_ULONG private_count,
         CK_OBJECT_HANDLE_PTR public_key, CK_OBJECT_HANDLE_PTR private_key),
        (session, mechanism, public_templ, public_count, private_templ, private_count,
         public_key, private_key))
