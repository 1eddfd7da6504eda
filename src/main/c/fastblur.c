/*
 * JNI side of com.renvato.app.graphics.Blur: blurs the pixels of one Bitmap into another with a
 * box blur of the given radius, run once across the rows and once down the columns. The pixels
 * are read and written through the Bitmap's own getPixels/setPixels, so no native bitmap API is
 * needed. Both bitmaps must have the same size; the output must be mutable.
 */
#include <jni.h>
#include <stdlib.h>

/* Blurs count pixels spaced step apart in src into dst, clamping at both ends. */
static void blur_line(const jint *src, jint *dst, int count, int step, int radius)
{
	int window = 2 * radius + 1;
	long sum[4] = { 0, 0, 0, 0 };
	int i, c;

	for (i = -radius; i <= radius; i++) {
		jint p = src[(i < 0 ? 0 : i >= count ? count - 1 : i) * step];
		for (c = 0; c < 4; c++) {
			sum[c] += (p >> (c * 8)) & 0xff;
		}
	}
	for (i = 0; i < count; i++) {
		int out = i + radius + 1, in = i - radius;
		jint add = src[(out >= count ? count - 1 : out) * step];
		jint drop = src[(in < 0 ? 0 : in) * step];
		jint p = 0;
		for (c = 0; c < 4; c++) {
			p |= (jint) ((sum[c] / window) & 0xff) << (c * 8);
		}
		dst[i * step] = p;
		for (c = 0; c < 4; c++) {
			sum[c] += ((add >> (c * 8)) & 0xff) - ((drop >> (c * 8)) & 0xff);
		}
	}
}

JNIEXPORT void JNICALL
Java_com_renvato_app_graphics_Blur_fastBlur(JNIEnv *env, jclass cls, jobject in, jobject out, jint radius)
{
	jclass bitmap = (*env)->GetObjectClass(env, in);
	jmethodID getWidth = (*env)->GetMethodID(env, bitmap, "getWidth", "()I");
	jmethodID getHeight = (*env)->GetMethodID(env, bitmap, "getHeight", "()I");
	jmethodID getPixels = (*env)->GetMethodID(env, bitmap, "getPixels", "([IIIIIII)V");
	jmethodID setPixels = (*env)->GetMethodID(env, bitmap, "setPixels", "([IIIIIII)V");
	int width = (*env)->CallIntMethod(env, in, getWidth);
	int height = (*env)->CallIntMethod(env, in, getHeight);
	int x, y;
	jintArray array;
	jint *pixels, *temp;

	if (width <= 0 || height <= 0) {
		return;
	}
	if (radius < 1) {
		radius = 1;
	}
	array = (*env)->NewIntArray(env, width * height);
	if (array == NULL) {
		return;
	}
	(*env)->CallVoidMethod(env, in, getPixels, array, 0, width, 0, 0, width, height);
	if ((*env)->ExceptionCheck(env)) {
		return;
	}
	temp = malloc(sizeof(jint) * width * height);
	if (temp == NULL) {
		return;
	}
	pixels = (*env)->GetIntArrayElements(env, array, NULL);
	for (y = 0; y < height; y++) {
		blur_line(pixels + y * width, temp + y * width, width, 1, radius);
	}
	for (x = 0; x < width; x++) {
		blur_line(temp + x, pixels + x, height, width, radius);
	}
	(*env)->ReleaseIntArrayElements(env, array, pixels, 0);
	free(temp);
	(*env)->CallVoidMethod(env, out, setPixels, array, 0, width, 0, 0, width, height);
}
