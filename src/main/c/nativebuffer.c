/*
 * JNI side of se.evrato.droidkit.nio.NativeBuffer: direct byte buffers over memory taken from
 * the C heap, out of the garbage collector's reach until they are freed.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jobject JNICALL
Java_se_evrato_droidkit_nio_NativeBuffer_allocNativeBuffer(JNIEnv *env, jclass cls, jlong size)
{
	void *memory = malloc((size_t) size);
	if (memory == NULL) {
		return NULL;
	}
	return (*env)->NewDirectByteBuffer(env, memory, size);
}

JNIEXPORT void JNICALL
Java_se_evrato_droidkit_nio_NativeBuffer_freeNativeBuffer(JNIEnv *env, jclass cls, jobject buffer)
{
	free((*env)->GetDirectBufferAddress(env, buffer));
}
