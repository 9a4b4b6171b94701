/*
 * Stand-in for the device's native license library (libadapi_license_shared); not the real one.
 * The real library checks licenses against the device's keys, which cannot be had here. Like a
 * licence server that is not reachable, this stand-in holds no key and accepts no license: open
 * gives no valid handle, there is no signer, the serial is 0 and no subject is ever found.
 * Only the native methods that FeaturesInstaller calls are here.
 */
#include <jni.h>

#define INVALID_HANDLE (-1)

JNIEXPORT void JNICALL
Java_com_norrelio_features_FeaturesInstaller_adapi_1license_1init(JNIEnv *env, jobject self)
{
}

JNIEXPORT jint JNICALL
Java_com_norrelio_features_FeaturesInstaller_adapi_1license_1open_1buffer(JNIEnv *env, jobject self,
                                                                           jbyteArray data, jint len, jint flags)
{
	return INVALID_HANDLE;
}

JNIEXPORT void JNICALL
Java_com_norrelio_features_FeaturesInstaller_adapi_1license_1close(JNIEnv *env, jobject self, jint handle)
{
}

JNIEXPORT jstring JNICALL
Java_com_norrelio_features_FeaturesInstaller_adapi_1license_1get_1signer(JNIEnv *env, jobject self, jint handle)
{
	return NULL;
}

JNIEXPORT jlong JNICALL
Java_com_norrelio_features_FeaturesInstaller_adapi_1license_1get_1serial(JNIEnv *env, jobject self, jint handle)
{
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_norrelio_features_FeaturesInstaller_adapi_1license_1search_1subject(JNIEnv *env, jobject self,
                                                                              jint handle, jstring sub)
{
	return 0;
}
