/*
 * Stand-in for the game's native library `main` (the cocos2d-x engine and the game code). It
 * implements every native method the Java layer declares: each logs its call through
 * android.util.Log, tag "engine", as "SimpleClassName.method(args)", and a value-returning one
 * returns the plain empty value.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *s; size_t len, cap; } Buf;

static void put(Buf *b, const char *s)
{
	size_t n = strlen(s);
	if (b->len + n + 1 > b->cap) {
		b->cap = (b->len + n + 1) * 2;
		b->s = realloc(b->s, b->cap);
	}
	memcpy(b->s + b->len, s, n + 1);
	b->len += n;
}

static void putString(JNIEnv *env, Buf *b, jstring str)
{
	if (str == NULL) {
		put(b, "null");
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
	put(b, chars);
	(*env)->ReleaseStringUTFChars(env, str, chars);
}

static void putObject(JNIEnv *env, Buf *b, jobject obj)
{
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf",
			"(Ljava/lang/Object;)Ljava/lang/String;");
	jstring str = (*env)->CallStaticObjectMethod(env, cls, valueOf, obj);
	if (!(*env)->ExceptionCheck(env))
		putString(env, b, str);
	(*env)->DeleteLocalRef(env, str);
	(*env)->DeleteLocalRef(env, cls);
}

static void putStrings(JNIEnv *env, Buf *b, jobjectArray array)
{
	if (array == NULL) {
		put(b, "null");
		return;
	}
	jsize n = (*env)->GetArrayLength(env, array);
	put(b, "[");
	for (jsize i = 0; i < n; i++) {
		jstring str = (*env)->GetObjectArrayElement(env, array, i);
		if (i > 0)
			put(b, ", ");
		putString(env, b, str);
		(*env)->DeleteLocalRef(env, str);
	}
	put(b, "]");
}

/*
 * Logs "name(args)". Each character of types gives one argument: I int, Z boolean, S String,
 * A String[], O any other object (through toString()).
 */
static void logCall(JNIEnv *env, const char *name, const char *types, ...)
{
	Buf b = { NULL, 0, 0 };
	char num[16];
	va_list args;

	put(&b, name);
	put(&b, "(");
	va_start(args, types);
	for (const char *t = types; *t; t++) {
		if (t != types)
			put(&b, ", ");
		switch (*t) {
		case 'I':
			snprintf(num, sizeof num, "%d", (int) va_arg(args, jint));
			put(&b, num);
			break;
		case 'Z':
			put(&b, va_arg(args, int) ? "true" : "false");
			break;
		case 'S':
			putString(env, &b, va_arg(args, jstring));
			break;
		case 'A':
			putStrings(env, &b, va_arg(args, jobjectArray));
			break;
		default:
			putObject(env, &b, va_arg(args, jobject));
		}
	}
	va_end(args);
	put(&b, ")");

	jclass log = (*env)->ExceptionCheck(env) ? NULL : (*env)->FindClass(env, "android/util/Log");
	if (log != NULL) {
		jmethodID d = (*env)->GetStaticMethodID(env, log, "d",
				"(Ljava/lang/String;Ljava/lang/String;)I");
		jstring tag = (*env)->NewStringUTF(env, "engine");
		jstring msg = (*env)->NewStringUTF(env, b.s);
		(*env)->CallStaticIntMethod(env, log, d, tag, msg);
		(*env)->DeleteLocalRef(env, msg);
		(*env)->DeleteLocalRef(env, tag);
		(*env)->DeleteLocalRef(env, log);
	}
	free(b.s);
}

#define GAME(name) Java_com_renroto_goosebumps_GameApplication_##name
#define TOOLS(name) Java_com_bradaza_tools_##name
#define FB(name) Java_com_bradaza_lib_android_facebook_FacebookInterface_##name
#define IAB(name) Java_com_renroto_tools_IABInterface_##name
#define IS(name) Java_com_renroto_tools_IronSourceInterface_##name

JNIEXPORT jint JNICALL GAME(SetAssetManager)(JNIEnv *env, jobject self, jobject mgr)
{
	logCall(env, "GameApplication.SetAssetManager", "O", mgr);
	return 0;
}

JNIEXPORT void JNICALL TOOLS(Misc_nativeOnVideoFinished)(JNIEnv *env, jclass cls)
{
	logCall(env, "Misc.nativeOnVideoFinished", "");
}

JNIEXPORT void JNICALL TOOLS(Device_onMemoryWarning)(JNIEnv *env, jclass cls)
{
	logCall(env, "Device.onMemoryWarning", "");
}

JNIEXPORT void JNICALL TOOLS(Device_onCriticalLowMemory)(JNIEnv *env, jclass cls)
{
	logCall(env, "Device.onCriticalLowMemory", "");
}

JNIEXPORT void JNICALL TOOLS(Device_sendAppClassLoaderToC)(JNIEnv *env, jclass cls, jobject loader)
{
	logCall(env, "Device.sendAppClassLoaderToC", "O", loader);
}

JNIEXPORT jobjectArray JNICALL TOOLS(BigFatInterface_nativeGetInAppPurchase)(JNIEnv *env, jclass cls,
		jstring productId)
{
	logCall(env, "BigFatInterface.nativeGetInAppPurchase", "S", productId);
	jclass string = (*env)->FindClass(env, "java/lang/String");
	return (*env)->NewObjectArray(env, 0, string, NULL);
}

JNIEXPORT void JNICALL FB(nativeFacebookLoginDidFinish)(JNIEnv *env, jclass cls, jint result)
{
	logCall(env, "FacebookInterface.nativeFacebookLoginDidFinish", "I", result);
}

JNIEXPORT void JNICALL FB(nativeFacebookProfilePictureDidFinishDownloading)(JNIEnv *env, jclass cls,
		jstring userId, jboolean result)
{
	logCall(env, "FacebookInterface.nativeFacebookProfilePictureDidFinishDownloading", "SZ",
			userId, (int) result);
}

JNIEXPORT void JNICALL FB(nativeFacebookInviteFriendsDidFinish)(JNIEnv *env, jclass cls, jint result)
{
	logCall(env, "FacebookInterface.nativeFacebookInviteFriendsDidFinish", "I", result);
}

JNIEXPORT void JNICALL FB(nativeFacebookFriendListDidFinishDownloading)(JNIEnv *env, jclass cls,
		jboolean result)
{
	logCall(env, "FacebookInterface.nativeFacebookFriendListDidFinishDownloading", "Z", (int) result);
}

JNIEXPORT void JNICALL FB(nativeFacebookLikeCheckDidFinish)(JNIEnv *env, jclass cls, jint result)
{
	logCall(env, "FacebookInterface.nativeFacebookLikeCheckDidFinish", "I", result);
}

JNIEXPORT void JNICALL FB(nativeFacebookShareDidFinish)(JNIEnv *env, jclass cls, jint result)
{
	logCall(env, "FacebookInterface.nativeFacebookShareDidFinish", "I", result);
}

JNIEXPORT void JNICALL FB(nativeFacebookProfileDidBecomeAvailable)(JNIEnv *env, jclass cls)
{
	logCall(env, "FacebookInterface.nativeFacebookProfileDidBecomeAvailable", "");
}

JNIEXPORT void JNICALL IAB(nativeGetProductDetailsCallback)(JNIEnv *env, jclass cls,
		jobjectArray productInfos)
{
	logCall(env, "IABInterface.nativeGetProductDetailsCallback", "A", productInfos);
}

JNIEXPORT void JNICALL IAB(nativeConsumeEmptyCallback)(JNIEnv *env, jclass cls)
{
	logCall(env, "IABInterface.nativeConsumeEmptyCallback", "");
}

JNIEXPORT void JNICALL IAB(nativeConsumeSingleCallback)(JNIEnv *env, jclass cls, jstring productId,
		jstring orderId)
{
	logCall(env, "IABInterface.nativeConsumeSingleCallback", "SS", productId, orderId);
}

JNIEXPORT void JNICALL IAB(nativeConsumeMultipleCallback)(JNIEnv *env, jclass cls,
		jobjectArray productIds, jobjectArray orderIds)
{
	logCall(env, "IABInterface.nativeConsumeMultipleCallback", "AA", productIds, orderIds);
}

JNIEXPORT void JNICALL IAB(nativeConsumePurchaseSuccessCallback)(JNIEnv *env, jclass cls,
		jstring productId, jstring orderId)
{
	logCall(env, "IABInterface.nativeConsumePurchaseSuccessCallback", "SS", productId, orderId);
}

JNIEXPORT void JNICALL IAB(nativeConsumePurchaseFailedCallback)(JNIEnv *env, jclass cls)
{
	logCall(env, "IABInterface.nativeConsumePurchaseFailedCallback", "");
}

JNIEXPORT void JNICALL IS(nativeOnVideoStarted)(JNIEnv *env, jclass cls)
{
	logCall(env, "IronSourceInterface.nativeOnVideoStarted", "");
}

JNIEXPORT void JNICALL IS(nativeOnVideoClosed)(JNIEnv *env, jclass cls)
{
	logCall(env, "IronSourceInterface.nativeOnVideoClosed", "");
}

JNIEXPORT void JNICALL IS(triggerVideoFinishEvent)(JNIEnv *env, jclass cls, jstring name, jint amount)
{
	logCall(env, "IronSourceInterface.triggerVideoFinishEvent", "SI", name, amount);
}

JNIEXPORT void JNICALL IS(triggerVideoError)(JNIEnv *env, jclass cls)
{
	logCall(env, "IronSourceInterface.triggerVideoError", "");
}
