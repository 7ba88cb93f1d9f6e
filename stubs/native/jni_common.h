/*
 * JNI helpers shared by the two native stand-in libraries (SDPVServiceJNI.c, SDPVServiceAIJNI.c).
 */
#ifndef JNI_COMMON_H
#define JNI_COMMON_H

#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#include "palm_common.h"

/* Length of a Java array, 0 for null. */
static inline jsize length_of(JNIEnv *env, jarray array)
{
    return array == NULL ? 0 : (*env)->GetArrayLength(env, array);
}

/* A malloc'd copy of the first n bytes of a Java byte array. */
static inline uint8_t *copy_bytes(JNIEnv *env, jbyteArray array, jsize n)
{
    uint8_t *copy = malloc(n > 0 ? n : 1);
    (*env)->GetByteArrayRegion(env, array, 0, n, (jbyte *)copy);
    return copy;
}

/* Writes one int into the first slot of a Java int array (an out-parameter). */
static inline void set_int(JNIEnv *env, jintArray array, jint value)
{
    (*env)->SetIntArrayRegion(env, array, 0, 1, &value);
}

/* Writes a library's version text into the first size bytes of a Java byte array. */
static inline jint write_version(JNIEnv *env, jbyteArray version, jint size, const char *text_of_version)
{
    if (size <= 0 || length_of(env, version) < size)
        return PC_ERR_PARAM;
    char *text = calloc(size, 1);
    pc_write_text(text_of_version, text, size);
    (*env)->SetByteArrayRegion(env, version, 0, size, (jbyte *)text);
    free(text);
    return PC_OK;
}

#endif
