/*
 * Stand-in for nativewin-lib, the native X11 desktop (a renderer that this project does not
 * rebuild). It implements the natives that NativeWin calls: each call and its arguments go to
 * android.util.Log under the tag "nativewin-lib" in one line; it keeps the size given to
 * nativewinDimension and rejects a surface (returns 1) while that size is taller than wide; a
 * null surface detaches the current one; it keeps the clipboard text it is given and hands it back.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static int width, height;
static jobject surface;
static jstring clip;

static void logcall(JNIEnv *env, const char *format, ...)
{
	char line[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "nativewin-lib"),
				    (*env)->NewStringUTF(env, line));
}

JNIEXPORT jint JNICALL Java_org_veldania_desktop_NativeWin_nativewinSetSurface(JNIEnv *env, jclass c, jobject s, jint rotation)
{
	// The size alone decides, since under Robolectric the holder's surface is null.
	int result = height > width;
	if (surface != NULL)
		(*env)->DeleteGlobalRef(env, surface);
	surface = s != NULL && !result ? (*env)->NewGlobalRef(env, s) : NULL;
	logcall(env, "nativewinSetSurface %s %d -> %d", s != NULL ? "surface" : "null", rotation, result);
	return result;
}

JNIEXPORT void JNICALL Java_org_veldania_desktop_NativeWin_nativewinDimension(JNIEnv *env, jclass c, jint x11width,
	jint x11height, jint navbarheight, jint statusbarheight, jint displayID)
{
	width = x11width;
	height = x11height;
	logcall(env, "nativewinDimension %d %d %d %d %d", x11width, x11height, navbarheight, statusbarheight, displayID);
}

JNIEXPORT void JNICALL Java_org_veldania_desktop_NativeWin_nativewinOnResume(JNIEnv *env, jclass c)
{
	logcall(env, "nativewinOnResume");
}

JNIEXPORT void JNICALL Java_org_veldania_desktop_NativeWin_nativewinOnPause(JNIEnv *env, jclass c)
{
	logcall(env, "nativewinOnPause");
}

JNIEXPORT void JNICALL Java_org_veldania_desktop_NativeWin_nativewinOnDestroy(JNIEnv *env, jclass c)
{
	logcall(env, "nativewinOnDestroy");
}

JNIEXPORT void JNICALL Java_org_veldania_desktop_NativeWin_nativewinShutdown(JNIEnv *env, jclass c)
{
	logcall(env, "nativewinShutdown");
}

JNIEXPORT void JNICALL Java_org_veldania_desktop_NativeWin_nativewinSetClip(JNIEnv *env, jclass c, jstring text)
{
	if (clip != NULL)
		(*env)->DeleteGlobalRef(env, clip);
	clip = text != NULL ? (*env)->NewGlobalRef(env, text) : NULL;
	const char *chars = text != NULL ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
	logcall(env, "nativewinSetClip %s", chars != NULL ? chars : "null");
	if (chars != NULL)
		(*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT jstring JNICALL Java_org_veldania_desktop_NativeWin_nativewinGetClip(JNIEnv *env, jclass c)
{
	logcall(env, "nativewinGetClip -> %s", clip != NULL ? "text" : "null");
	return clip != NULL ? (*env)->NewLocalRef(env, clip) : NULL;
}
