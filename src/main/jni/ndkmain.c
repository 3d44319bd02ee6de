#include <jni.h>

/*
 * Applies effect p to the bitmap in place: 0 is none, 1 is a sepia tone. Returns 0, or -1 for an
 * unknown effect. The pixels go through Bitmap's own methods, so no libjnigraphics is needed.
 */
JNIEXPORT jint JNICALL Java_com_pellevan_XnRetro_XnRetroActivity_invokeEffect(JNIEnv *env, jclass cls, jobject b, jint p)
{
	if (p == 0)
		return 0;
	if (p != 1)
		return -1;

	jclass bc = (*env)->GetObjectClass(env, b);
	jint w = (*env)->CallIntMethod(env, b, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
	jint h = (*env)->CallIntMethod(env, b, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
	jintArray array = (*env)->NewIntArray(env, w * h);
	(*env)->CallVoidMethod(env, b, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"), array, 0, w, 0, 0, w, h);

	jint *px = (*env)->GetIntArrayElements(env, array, NULL);
	for (jint i = 0; i < w * h; i++)
	{
		int r = (px[i] >> 16) & 0xff, g = (px[i] >> 8) & 0xff, bl = px[i] & 0xff;
		int nr = (r * 393 + g * 769 + bl * 189) / 1000;
		int ng = (r * 349 + g * 686 + bl * 168) / 1000;
		int nb = (r * 272 + g * 534 + bl * 131) / 1000;
		px[i] = (px[i] & 0xff000000) | ((nr > 255 ? 255 : nr) << 16) | ((ng > 255 ? 255 : ng) << 8) | (nb > 255 ? 255 : nb);
	}
	(*env)->ReleaseIntArrayElements(env, array, px, 0);

	(*env)->CallVoidMethod(env, b, (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V"), array, 0, w, 0, 0, w, h);
	return 0;
}
