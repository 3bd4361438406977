/*
 * Stand-in for the PKCS#11 library of an Aladdin eToken (a plain test stand-in, not the vendor's
 * library). It loads SoftHSM2 and hands every PKCS#11 call on to it unchanged; only the token
 * information differs: C_GetTokenInfo reports the manufacturer "Aladdin Ltd." and the model
 * "eToken", the names AladdinStick looks for. The calls are reached both through
 * C_GetFunctionList and through the exported C_* functions.
 *
 * Build (from the project root):
 *   gcc -shared -fPIC -O2 -I/usr/include/p11-kit-1 -o target/etoken/libetoken-pkcs11.so \
 *       stubs/etoken/etoken_pkcs11.c -ldl -lpthread
 */
#include <dlfcn.h>
#include <pthread.h>
#include <stddef.h>
#include <string.h>
#include <p11-kit/pkcs11.h>

#define SOFTHSM2_LIBRARY "/usr/lib/softhsm/libsofthsm2.so"

static CK_FUNCTION_LIST_PTR softhsm = NULL;   /* SoftHSM2's own function list */
static CK_FUNCTION_LIST etoken_functions;     /* the list handed out: SoftHSM2's, two entries changed */
static pthread_mutex_t etoken_lock = PTHREAD_MUTEX_INITIALIZER;

/* copies text into a blank-padded PKCS#11 string field */
static void etoken_pad(unsigned char *field, size_t size, const char *text)
{
    size_t len = strlen(text);
    memset(field, ' ', size);
    memcpy(field, text, len < size ? len : size);
}

static CK_RV etoken_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR function_list);

static CK_RV etoken_GetTokenInfo(CK_SLOT_ID slot_id, CK_TOKEN_INFO_PTR info)
{
    CK_RV rv = softhsm->C_GetTokenInfo(slot_id, info);
    if (rv == CKR_OK && info != NULL) {
        etoken_pad(info->manufacturerID, sizeof(info->manufacturerID), "Aladdin Ltd.");
        etoken_pad(info->model, sizeof(info->model), "eToken");
    }
    return rv;
}

/* loads SoftHSM2 once and builds the function list handed out */
static CK_RV etoken_load(void)
{
    CK_RV rv = CKR_OK;
    pthread_mutex_lock(&etoken_lock);
    if (softhsm == NULL) {
        void *library = dlopen(SOFTHSM2_LIBRARY, RTLD_NOW | RTLD_LOCAL);
        CK_C_GetFunctionList get_function_list =
            library ? (CK_C_GetFunctionList) dlsym(library, "C_GetFunctionList") : NULL;
        CK_FUNCTION_LIST_PTR list = NULL;
        if (get_function_list == NULL || get_function_list(&list) != CKR_OK || list == NULL) {
            rv = CKR_GENERAL_ERROR;
        } else {
            etoken_functions = *list;
            etoken_functions.C_GetFunctionList = etoken_GetFunctionList;
            etoken_functions.C_GetTokenInfo = etoken_GetTokenInfo;
            softhsm = list;
        }
    }
    pthread_mutex_unlock(&etoken_lock);
    return rv;
}

static CK_RV etoken_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR function_list)
{
    CK_RV rv = etoken_load();
    if (rv != CKR_OK)
        return rv;
    if (function_list == NULL)
        return CKR_ARGUMENTS_BAD;
    *function_list = &etoken_functions;
    return CKR_OK;
}

CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR function_list)
{
    return etoken_GetFunctionList(function_list);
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
FORWARD(C_GetSlotInfo, (CK_SLOT_ID slot_id, CK_SLOT_INFO_PTR info), (slot_id, info))
FORWARD(C_GetTokenInfo, (CK_SLOT_ID slot_id, CK_TOKEN_INFO_PTR info), (slot_id, info))
FORWARD(C_WaitForSlotEvent, (CK_FLAGS flags, CK_SLOT_ID_PTR slot, CK_VOID_PTR reserved),
        (flags, slot, reserved))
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
FORWARD(C_GetSessionInfo, (CK_SESSION_HANDLE session, CK_SESSION_INFO_PTR info), (session, info))
FORWARD(C_GetOperationState,
        (CK_SESSION_HANDLE session, CK_BYTE_PTR state, CK_ULONG_PTR state_len),
        (session, state, state_len))
FORWARD(C_SetOperationState,
        (CK_SESSION_HANDLE session, CK_BYTE_PTR state, CK_ULONG state_len,
         CK_OBJECT_HANDLE encryption_key, CK_OBJECT_HANDLE authentication_key),
        (session, state, state_len, encryption_key, authentication_key))
FORWARD(C_Login,
        (CK_SESSION_HANDLE session, CK_USER_TYPE user_type, CK_UTF8CHAR_PTR pin, CK_ULONG pin_len),
        (session, user_type, pin, pin_len))
FORWARD(C_Logout, (CK_SESSION_HANDLE session), (session))
FORWARD(C_CreateObject,
        (CK_SESSION_HANDLE session, CK_ATTRIBUTE_PTR templ, CK_ULONG count,
         CK_OBJECT_HANDLE_PTR object),
        (session, templ, count, object))
FORWARD(C_CopyObject,
        (CK_SESSION_HANDLE session, CK_OBJECT_HANDLE object, CK_ATTRIBUTE_PTR templ,
         CK_ULONG count, CK_OBJECT_HANDLE_PTR new_object),
        (session, object, templ, count, new_object))
FORWARD(C_DestroyObject, (CK_SESSION_HANDLE session, CK_OBJECT_HANDLE object), (session, object))
FORWARD(C_GetObjectSize, (CK_SESSION_HANDLE session, CK_OBJECT_HANDLE object, CK_ULONG_PTR size),
        (session, object, size))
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
FORWARD(C_EncryptInit, (CK_SESSION_HANDLE session, CK_MECHANISM_PTR mechanism, CK_OBJECT_HANDLE key),
        (session, mechanism, key))
FORWARD(C_Encrypt,
        (CK_SESSION_HANDLE session, CK_BYTE_PTR data, CK_ULONG data_len, CK_BYTE_PTR out,
         CK_ULONG_PTR out_len),
        (session, data, data_len, out, out_len))
FORWARD(C_EncryptUpdate,
        (CK_SESSION_HANDLE session, CK_BYTE_PTR part, CK_ULONG part_len, CK_BYTE_PTR out,
         CK_ULONG_PTR out_len),
        (session, part, part_len, out, out_len))
FORWARD(C_EncryptFinal, (CK_SESSION_HANDLE session, CK_BYTE_PTR out, CK_ULONG_PTR out_len),
        (session, out, out_len))
FORWARD(C_DecryptInit, (CK_SESSION_HANDLE session, CK_MECHANISM_PTR mechanism, CK_OBJECT_HANDLE key),
        (session, mechanism, key))
FORWARD(C_Decrypt,
        (CK_SESSION_HANDLE session, CK_BYTE_PTR data, CK_ULONG data_len, CK_BYTE_PTR out,
         CK_ULONG_PTR out_len),
        (session, data, data_len, out, out_len))
FORWARD(C_DecryptUpdate,
        (CK_SESSION_HANDLE session, CK_BYTE_PTR part, CK_ULONG part_len, CK_BYTE_PTR out,
         CK_ULONG_PTR out_len),
        (session, part, part_len, out, out_len))
FORWARD(C_DecryptFinal, (CK_SESSION_HANDLE session, CK_BYTE_PTR out, CK_ULONG_PTR out_len),
        (session, out, out_len))
FORWARD(C_DigestInit, (CK_SESSION_HANDLE session, CK_MECHANISM_PTR mechanism), (session, mechanism))
FORWARD(C_Digest,
        (CK_SESSION_HANDLE session, CK_BYTE_PTR data, CK_ULONG data_len, CK_BYTE_PTR out,
         CK_ULONG_PTR out_len),
        (session, data, data_len, out, out_len))
FORWARD(C_DigestUpdate, (CK_SESSION_HANDLE session, CK_BYTE_PTR part, CK_ULONG part_len),
        (session, part, part_len))
FORWARD(C_DigestKey, (CK_SESSION_HANDLE session, CK_OBJECT_HANDLE key), (session, key))
FORWARD(C_DigestFinal, (CK_SESSION_HANDLE session, CK_BYTE_PTR out, CK_ULONG_PTR out_len),
        (session, out, out_len))
FORWARD(C_SignInit, (CK_SESSION_HANDLE session, CK_MECHANISM_PTR mechanism, CK_OBJECT_HANDLE key),
        (session, mechanism, key))
FORWARD(C_Sign,
        (CK_SESSION_HANDLE session, CK_BYTE_PTR data, CK_ULONG data_len, CK_BYTE_PTR out,
         CK_ULONG_PTR out_len),
        (session, data, data_len, out, out_len))
FORWARD(C_SignUpdate, (CK_SESSION_HANDLE session, CK_BYTE_PTR part, CK_ULONG part_len),
        (session, part, part_len))
FORWARD(C_SignFinal, (CK_SESSION_HANDLE session, CK_BYTE_PTR out, CK_ULONG_PTR out_len),
        (session, out, out_len))
FORWARD(C_SignRecoverInit,
        (CK_SESSION_HANDLE session, CK_MECHANISM_PTR mechanism, CK_OBJECT_HANDLE key),
        (session, mechanism, key))
FORWARD(C_SignRecover,
        (CK_SESSION_HANDLE session, CK_BYTE_PTR data, CK_ULONG data_len, CK_BYTE_PTR out,
         CK_ULONG_PTR out_len),
        (session, data, data_len, out, out_len))
FORWARD(C_VerifyInit, (CK_SESSION_HANDLE session, CK_MECHANISM_PTR mechanism, CK_OBJECT_HANDLE key),
        (session, mechanism, key))
FORWARD(C_Verify,
        (CK_SESSION_HANDLE session, CK_BYTE_PTR data, CK_ULONG data_len, CK_BYTE_PTR signature,
         CK_ULONG signature_len),
        (session, data, data_len, signature, signature_len))
FORWARD(C_VerifyUpdate, (CK_SESSION_HANDLE session, CK_BYTE_PTR part, CK_ULONG part_len),
        (session, part, part_len))
FORWARD(C_VerifyFinal, (CK_SESSION_HANDLE session, CK_BYTE_PTR signature, CK_ULONG signature_len),
        (session, signature, signature_len))
FORWARD(C_VerifyRecoverInit,
        (CK_SESSION_HANDLE session, CK_MECHANISM_PTR mechanism, CK_OBJECT_HANDLE key),
        (session, mechanism, key))
FORWARD(C_VerifyRecover,
        (CK_SESSION_HANDLE session, CK_BYTE_PTR signature, CK_ULONG signature_len, CK_BYTE_PTR out,
         CK_ULONG_PTR out_len),
        (session, signature, signature_len, out, out_len))
FORWARD(C_DigestEncryptUpdate,
        (CK_SESSION_HANDLE session, CK_BYTE_PTR part, CK_ULONG part_len, CK_BYTE_PTR out,
         CK_ULONG_PTR out_len),
        (session, part, part_len, out, out_len))
FORWARD(C_DecryptDigestUpdate,
        (CK_SESSION_HANDLE session, CK_BYTE_PTR part, CK_ULONG part_len, CK_BYTE_PTR out,
         CK_ULONG_PTR out_len),
        (session, part, part_len, out, out_len))
FORWARD(C_SignEncryptUpdate,
        (CK_SESSION_HANDLE session, CK_BYTE_PTR part, CK_ULONG part_len, CK_BYTE_PTR out,
         CK_ULONG_PTR out_len),
        (session, part, part_len, out, out_len))
FORWARD(C_DecryptVerifyUpdate,
        (CK_SESSION_HANDLE session, CK_BYTE_PTR part, CK_ULONG part_len, CK_BYTE_PTR out,
         CK_ULONG_PTR out_len),
        (session, part, part_len, out, out_len))
FORWARD(C_GenerateKey,
        (CK_SESSION_HANDLE session, CK_MECHANISM_PTR mechanism, CK_ATTRIBUTE_PTR templ,
         CK_ULONG count, CK_OBJECT_HANDLE_PTR key),
        (session, mechanism, templ, count, key))
FORWARD(C_GenerateKeyPair,
        (CK_SESSION_HANDLE session, CK_MECHANISM_PTR mechanism, CK_ATTRIBUTE_PTR public_templ,
         CK_ULONG public_count, CK_ATTRIBUTE_PTR private_templ, CK_ULONG private_count,
         CK_OBJECT_HANDLE_PTR public_key, CK_OBJECT_HANDLE_PTR private_key),
        (session, mechanism, public_templ, public_count, private_templ, private_count,
         public_key, private_key))
FORWARD(C_WrapKey,
        (CK_SESSION_HANDLE session, CK_MECHANISM_PTR mechanism, CK_OBJECT_HANDLE wrapping_key,
         CK_OBJECT_HANDLE key, CK_BYTE_PTR wrapped_key, CK_ULONG_PTR wrapped_key_len),
        (session, mechanism, wrapping_key, key, wrapped_key, wrapped_key_len))
FORWARD(C_UnwrapKey,
        (CK_SESSION_HANDLE session, CK_MECHANISM_PTR mechanism, CK_OBJECT_HANDLE unwrapping_key,
         CK_BYTE_PTR wrapped_key, CK_ULONG wrapped_key_len, CK_ATTRIBUTE_PTR templ,
         CK_ULONG count, CK_OBJECT_HANDLE_PTR key),
        (session, mechanism, unwrapping_key, wrapped_key, wrapped_key_len, templ, count, key))
FORWARD(C_DeriveKey,
        (CK_SESSION_HANDLE session, CK_MECHANISM_PTR mechanism, CK_OBJECT_HANDLE base_key,
         CK_ATTRIBUTE_PTR templ, CK_ULONG count, CK_OBJECT_HANDLE_PTR key),
        (session, mechanism, base_key, templ, count, key))
FORWARD(C_SeedRandom, (CK_SESSION_HANDLE session, CK_BYTE_PTR seed, CK_ULONG seed_len),
        (session, seed, seed_len))
FORWARD(C_GenerateRandom, (CK_SESSION_HANDLE session, CK_BYTE_PTR data, CK_ULONG data_len),
        (session, data, data_len))
FORWARD(C_GetFunctionStatus, (CK_SESSION_HANDLE session), (session))
FORWARD(C_CancelFunction, (CK_SESSION_HANDLE session), (session))
