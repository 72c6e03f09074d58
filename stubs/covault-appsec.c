/*
 * Stand-in for the native engine libcovault-appsec, which is not part of this project and
 * would outgrow all its callers. It holds only the three natives that the Java code calls:
 * nativeLoadLibrary and nativeSetDeviceInfo accept and return; the service's ____ answers
 * the request through the messenger with a Message whose what is the value.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_privofen_appsealing_Covault_nativeLoadLibrary(JNIEnv *env, jclass cls, jstring filename)
{
}

JNIEXPORT void JNICALL
Java_com_privofen_appsealing_Covault_nativeSetDeviceInfo(JNIEnv *env, jclass cls, jstring key, jstring value)
{
}

JNIEXPORT void JNICALL
Java_com_privofen_appsealing_AppSealingIPService__1_1_1_1(JNIEnv *env, jclass cls, jobject messenger, jint value)
{
	jclass messageClass = (*env)->FindClass(env, "android/os/Message");
	jmethodID obtain = (*env)->GetStaticMethodID(env, messageClass, "obtain", "()Landroid/os/Message;");
	jobject message = (*env)->CallStaticObjectMethod(env, messageClass, obtain);
	(*env)->SetIntField(env, message, (*env)->GetFieldID(env, messageClass, "what", "I"), value);
	jclass messengerClass = (*env)->GetObjectClass(env, messenger);
	jmethodID send = (*env)->GetMethodID(env, messengerClass, "send", "(Landroid/os/Message;)V");
	(*env)->CallVoidMethod(env, messenger, send, message);
}
