/* A stand-in for the app's native renderer (libtutorial02): the JNI natives that MainFreeView and
   MainFileFreeView call. No decoder: renderFrame leaves the bitmap as it is, waits one frame and
   reports success, so the render loops run and frames advance. */
#include <jni.h>
#include <time.h>

#define WIDTH 640
#define HEIGHT 360
#define FRAME_NS 33000000L

static jint init(void) { return 0; }

static jintArray video_res(JNIEnv *env)
{
    jint res[2] = { WIDTH, HEIGHT };
    jintArray a = (*env)->NewIntArray(env, 2);
    if (a != NULL)
        (*env)->SetIntArrayRegion(env, a, 0, 2, res);
    return a;
}

static jint render_frame(void)
{
    struct timespec t = { 0, FRAME_NS };
    nanosleep(&t, NULL);
    return 0;
}

#define NATIVES(CLS) \
JNIEXPORT jint JNICALL Java_com_lanrinex_##CLS##_naInit(JNIEnv *env, jclass c, jstring a, jstring b, jstring d, jint n) { return init(); } \
JNIEXPORT jintArray JNICALL Java_com_lanrinex_##CLS##_naGetVideoRes(JNIEnv *env, jclass c) { return video_res(env); } \
JNIEXPORT jint JNICALL Java_com_lanrinex_##CLS##_naSetup(JNIEnv *env, jclass c, jint w, jint h) { return 0; } \
JNIEXPORT jint JNICALL Java_com_lanrinex_##CLS##_renderFrame(JNIEnv *env, jclass c, jobject bitmap) { return render_frame(); } \
JNIEXPORT void JNICALL Java_com_lanrinex_##CLS##_naStop(JNIEnv *env, jclass c) { }

NATIVES(MainFreeView)
NATIVES(MainFileFreeView)
