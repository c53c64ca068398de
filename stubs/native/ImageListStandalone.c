/*
 * Stand-in for the native image engine of the standalone mode (libImageListStandalone, the
 * native methods of com.valvonex.bitmapview.client.ImageList). A thin JNI shim: every native
 * method hands its arguments to the static method of the same name in host.NativeEngine
 * (stubs/host/NativeEngine.java), which does the work. Built by the Maven build into
 * target/native (see pom.xml).
 */
#include <jni.h>

#define FN(name) Java_com_valvonex_bitmapview_client_ImageList_##name

/* The engine's static method, or NULL with the Java exception pending. */
static jmethodID engine(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, "host/NativeEngine");
    return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, sig);
}

#define STRING_OP(name)                                                              \
JNIEXPORT jstring JNICALL FN(name)(JNIEnv *env, jobject self, jstring url)          \
{                                                                                    \
    jclass c;                                                                        \
    jmethodID m = engine(env, &c, #name, "(Ljava/lang/String;)Ljava/lang/String;");  \
    return m == NULL ? NULL : (jstring)(*env)->CallStaticObjectMethod(env, c, m, url); \
}

STRING_OP(CloseFile)
STRING_OP(GetImageInfo)
STRING_OP(GetServerInfo)
STRING_OP(GetPreviewURL)
STRING_OP(DeletePreviewImage)
STRING_OP(GetAnnotationFile)
STRING_OP(GetSettings)
STRING_OP(CancelPreviewImage)

JNIEXPORT void JNICALL FN(SetURLRoot)(JNIEnv *env, jobject self, jstring url)
{
    jclass c;
    jmethodID m = engine(env, &c, "SetURLRoot", "(Ljava/lang/String;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, c, m, url);
}

JNIEXPORT jstring JNICALL FN(GetImageParams)(JNIEnv *env, jobject self, jstring url, jint pos)
{
    jclass c;
    jmethodID m = engine(env, &c, "GetImageParams", "(Ljava/lang/String;I)Ljava/lang/String;");
    return m == NULL ? NULL : (jstring)(*env)->CallStaticObjectMethod(env, c, m, url, pos);
}

JNIEXPORT jstring JNICALL FN(SetSettings)(JNIEnv *env, jobject self, jstring key, jstring value)
{
    jclass c;
    jmethodID m = engine(env, &c, "SetSettings", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return m == NULL ? NULL : (jstring)(*env)->CallStaticObjectMethod(env, c, m, key, value);
}

JNIEXPORT jintArray JNICALL FN(GetPreviewData)(JNIEnv *env, jobject self, jstring url)
{
    jclass c;
    jmethodID m = engine(env, &c, "GetPreviewData", "(Ljava/lang/String;)[I");
    return m == NULL ? NULL : (jintArray)(*env)->CallStaticObjectMethod(env, c, m, url);
}

/* The engine calls back self.addPaletteColor once per palette entry. */
JNIEXPORT jboolean JNICALL FN(GetColorPalette)(JNIEnv *env, jobject self, jint msgCode, jobject show)
{
    jclass c;
    jmethodID m = engine(env, &c, "GetColorPalette",
        "(Lcom/valvonex/bitmapview/client/ImageList;ILjava/lang/Boolean;)Z");
    return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, c, m, self, msgCode, show);
}

JNIEXPORT jboolean JNICALL FN(SetColorPaletteEntry)(JNIEnv *env, jobject self, jstring label,
    jint red, jint green, jint blue, jint alpha, jint enable, jint type)
{
    jclass c;
    jmethodID m = engine(env, &c, "SetColorPaletteEntry", "(Ljava/lang/String;IIIIII)Z");
    return m == NULL ? JNI_FALSE
        : (*env)->CallStaticBooleanMethod(env, c, m, label, red, green, blue, alpha, enable, type);
}

JNIEXPORT jboolean JNICALL FN(ShowFileInfoInit)(JNIEnv *env, jobject self, jobject comp)
{
    jclass c;
    jmethodID m = engine(env, &c, "ShowFileInfoInit", "(Ljava/awt/Component;)Z");
    return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, c, m, comp);
}

JNIEXPORT jboolean JNICALL FN(ShowFileInfoPaint)(JNIEnv *env, jobject self, jobject comp, jstring url)
{
    jclass c;
    jmethodID m = engine(env, &c, "ShowFileInfoPaint", "(Ljava/awt/Component;Ljava/lang/String;)Z");
    return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, c, m, comp, url);
}

JNIEXPORT jboolean JNICALL FN(ShowFileInfoExit)(JNIEnv *env, jobject self, jobject comp)
{
    jclass c;
    jmethodID m = engine(env, &c, "ShowFileInfoExit", "(Ljava/awt/Component;)Z");
    return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, c, m, comp);
}
