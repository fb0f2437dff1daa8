/*
 * ncdb.c - STAND-IN for libncdb, the JNI functions behind config.CDBFile's
 * native methods. Each one hands its call on to the stand-in database libcdb
 * (cdb.h), turning Java strings, CDBFile.Elem and CDBFile.Value to C and back.
 */
#include <stdlib.h>
#include <string.h>
#include <jni.h>
#include "cdb.h"

static jclass elemClass, valueClass;
static jmethodID elemInit, valueInit;
static jfieldID tagID, ivalID, fvalID, svalID, descID;

/* a C copy of s, NULL for null; to be freed */
static char *cstr(JNIEnv *env, jstring s)
{
    const char *utf;
    char *copy;
    if (s == NULL)
        return NULL;
    utf = (*env)->GetStringUTFChars(env, s, NULL);
    copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

static jstring jstr(JNIEnv *env, const char *s)
{
    return (*env)->NewStringUTF(env, s);
}

static jobject toValue(JNIEnv *env, const CDB_Value *v)
{
    jobject obj = (*env)->NewObject(env, valueClass, valueInit);
    (*env)->SetIntField(env, obj, tagID, v->tag);
    (*env)->SetIntField(env, obj, ivalID, v->ival);
    (*env)->SetDoubleField(env, obj, fvalID, v->fval);
    (*env)->SetIntField(env, obj, descID, v->desc);
    if (v->sval != NULL)
        (*env)->SetObjectField(env, obj, svalID, jstr(env, v->sval));
    return obj;
}

/* an Elem[] of the n elements of list, null when n < 0; frees list */
static jobjectArray toElems(JNIEnv *env, int n, CDB_Elem *list)
{
    jobjectArray arr = NULL;
    int i;
    if (n >= 0)
        arr = (*env)->NewObjectArray(env, n, elemClass, NULL);
    for (i = 0; i < n; i++) {
        jstring name = jstr(env, list[i].name);
        jobject elem = (*env)->NewObject(env, elemClass, elemInit, name,
            list[i].kind, list[i].desc);
        (*env)->SetObjectArrayElement(env, arr, i, elem);
        (*env)->DeleteLocalRef(env, elem);
        (*env)->DeleteLocalRef(env, name);
    }
    free(list);
    return arr;
}

JNIEXPORT void JNICALL Java_config_CDBFile_NCDB_1initIDs(JNIEnv *env,
    jclass cls, jstring path)
{
    elemClass = (*env)->NewGlobalRef(env,
        (*env)->FindClass(env, "config/CDBFile$Elem"));
    valueClass = (*env)->NewGlobalRef(env,
        (*env)->FindClass(env, "config/CDBFile$Value"));
    elemInit = (*env)->GetMethodID(env, elemClass, "<init>",
        "(Ljava/lang/String;II)V");
    valueInit = (*env)->GetMethodID(env, valueClass, "<init>", "()V");
    tagID = (*env)->GetFieldID(env, valueClass, "tag", "I");
    ivalID = (*env)->GetFieldID(env, valueClass, "ival", "I");
    fvalID = (*env)->GetFieldID(env, valueClass, "fval", "D");
    svalID = (*env)->GetFieldID(env, valueClass, "sval", "Ljava/lang/String;");
    descID = (*env)->GetFieldID(env, valueClass, "desc", "I");
}

JNIEXPORT jint JNICALL Java_config_CDBFile_NCDB_1create(JNIEnv *env,
    jclass cls, jint options)
{
    return cdb_create(options);
}

JNIEXPORT void JNICALL Java_config_CDBFile_NCDB_1delete(JNIEnv *env,
    jclass cls, jint cdb)
{
    cdb_delete(cdb);
}

JNIEXPORT jobjectArray JNICALL Java_config_CDBFile_NCDB_1externs(JNIEnv *env,
    jclass cls, jint cdb)
{
    CDB_Elem *list;
    int n = cdb_list(cdb, CDB_SYMB, NULL, &list);
    return toElems(env, n, list);
}

JNIEXPORT jobjectArray JNICALL Java_config_CDBFile_NCDB_1instances(
    JNIEnv *env, jclass cls, jint cdb, jstring mod)
{
    CDB_Elem *list;
    char *m = cstr(env, mod);
    int n = cdb_list(cdb, m == NULL ? CDB_TYPE : CDB_INST, m, &list);
    free(m);
    return toElems(env, n, list);
}

JNIEXPORT jobjectArray JNICALL Java_config_CDBFile_NCDB_1moduleFields(
    JNIEnv *env, jclass cls, jint cdb, jstring mod, jint kind)
{
    CDB_Elem *list;
    char *m = cstr(env, mod);
    int n = cdb_list(cdb, kind, m, &list);
    free(m);
    return toElems(env, n, list);
}

JNIEXPORT jint JNICALL Java_config_CDBFile_NCDB_1getElemDesc(JNIEnv *env,
    jclass cls, jint cdb, jstring mod, jstring inst)
{
    char *m = cstr(env, mod), *i = cstr(env, inst);
    int desc = cdb_desc(cdb, m, i);
    free(m);
    free(i);
    return desc;
}

JNIEXPORT jobject JNICALL Java_config_CDBFile_NCDB_1get(JNIEnv *env,
    jclass cls, jint cdb, jint prefix, jint desc)
{
    CDB_Value v;
    return cdb_get(cdb, prefix, desc, &v) ? toValue(env, &v) : NULL;
}

JNIEXPORT jstring JNICALL Java_config_CDBFile_NCDB_1set(JNIEnv *env,
    jclass cls, jint cdb, jint prefix, jint desc, jobject value)
{
    CDB_Value v;
    jstring status;
    v.tag = (*env)->GetIntField(env, value, tagID);
    v.ival = (*env)->GetIntField(env, value, ivalID);
    v.fval = (*env)->GetDoubleField(env, value, fvalID);
    v.desc = (*env)->GetIntField(env, value, descID);
    v.sval = cstr(env, (*env)->GetObjectField(env, value, svalID));
    status = jstr(env, cdb_set(cdb, prefix, desc, &v));
    free(v.sval);
    return status;
}

JNIEXPORT jobject JNICALL Java_config_CDBFile_NCDB_1prop(JNIEnv *env,
    jclass cls, jint cdb, jstring meth, jint prefix, jint thisDesc,
    jobjectArray args)
{
    CDB_Value v;
    char *m = cstr(env, meth);
    cdb_prop(cdb, m, prefix, thisDesc, &v);
    free(m);
    return toValue(env, &v);
}

JNIEXPORT jstring JNICALL Java_config_CDBFile_NCDB_1load(JNIEnv *env,
    jclass cls, jint cdb, jstring prog)
{
    char *p = cstr(env, prog);
    jstring status = jstr(env, cdb_load(cdb, p));
    free(p);
    return status;
}

JNIEXPORT jstring JNICALL Java_config_CDBFile_NCDB_1save(JNIEnv *env,
    jclass cls, jint cdb, jstring fname)
{
    char *f = cstr(env, fname);
    jstring status = jstr(env, cdb_save(cdb, f));
    free(f);
    return status;
}

JNIEXPORT jstring JNICALL Java_config_CDBFile_NCDB_1gen(JNIEnv *env,
    jclass cls, jint cdb, jstring cdbName, jstring cfgName)
{
    char *c = cstr(env, cdbName), *f = cstr(env, cfgName);
    jstring status = jstr(env, cdb_gen(cdb, c, f));
    free(c);
    free(f);
    return status;
}

JNIEXPORT jstring JNICALL Java_config_CDBFile_NCDB_1new(JNIEnv *env,
    jclass cls, jint cdb, jstring inst, jstring mod)
{
    char *i = cstr(env, inst), *m = cstr(env, mod);
    jstring status = jstr(env, cdb_new(cdb, i, m));
    free(i);
    free(m);
    return status;
}

JNIEXPORT jstring JNICALL Java_config_CDBFile_NCDB_1rem(JNIEnv *env,
    jclass cls, jint cdb, jstring inst)
{
    char *i = cstr(env, inst);
    jstring status = jstr(env, cdb_rem(cdb, i));
    free(i);
    return status;
}

JNIEXPORT jint JNICALL Java_config_CDBFile_NCDB_1setDiagLevel(JNIEnv *env,
    jclass cls, jint cdb, jint level)
{
    return cdb_diag(cdb, level);
}

JNIEXPORT jint JNICALL Java_config_CDBFile_NCDB_1status(JNIEnv *env,
    jclass cls, jstring path)
{
    char *p = cstr(env, path);
    int status = cdb_status(p);
    free(p);
    return status;
}
