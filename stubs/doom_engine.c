/*
 * Stand-in for the native DOOM engine (libdoom.so), which is a host program and is not rebuilt
 * here. It implements every external function of com.id.doom.DoomBridge so that the app's code
 * runs: it keeps the state those calls set, plays a tiny menu (Escape opens it, Enter asks to
 * quit, Y quits, N goes back; Tab toggles the automap, F its free pan), reports the first frame
 * of a session from a thread of its own, and writes one line per call to stderr, or to the file
 * named by the environment variable DOOM_STUB_LOG when it is set. It draws and plays nothing.
 * The build (build/android.sh) compiles it with gcc.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define KEY_ESCAPE 27
#define KEY_ENTER 13
#define KEY_TAB 9
#define KEY_Y 121
#define KEY_N 110
#define KEY_F 102

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
static jclass bridge;
static int sessions, running, prepared;
static int menu, prompt, automap, free_pan;
static int upscale_mode = 2;
static float angle = 90.0f;

static void say(const char *fmt, ...) {
    const char *path = getenv("DOOM_STUB_LOG");
    pthread_mutex_lock(&lock);
    FILE *out = path ? fopen(path, "a") : stderr;
    if (out) {
        va_list args;
        va_start(args, fmt);
        vfprintf(out, fmt, args);
        va_end(args);
        fputc('\n', out);
        if (out == stderr) fflush(out); else fclose(out);
    }
    pthread_mutex_unlock(&lock);
}

/* A thread of the stand-in can't find DoomBridge itself: it uses the class seen on earlier calls. */
static void keep(JNIEnv *env, jclass cls) {
    if (!bridge) {
        (*env)->GetJavaVM(env, &vm);
        bridge = (*env)->NewGlobalRef(env, cls);
    }
}

static void *first_frame(void *arg) {
    int session = (int)(long)arg;
    JNIEnv *env;
    if ((*vm)->AttachCurrentThread(vm, (void **)&env, NULL) != JNI_OK) return NULL;
    jmethodID cb = (*env)->GetStaticMethodID(env, bridge, "onFirstFrameEvent", "(I)V");
    say("first frame of session %d", session);
    if (cb) (*env)->CallStaticVoidMethod(env, bridge, cb, session);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_id_doom_DoomBridge_nativePrepareInit(JNIEnv *env, jclass cls) {
    keep(env, cls);
    prepared = running ? 0 : ++sessions;
    say("nativePrepareInit() = %d", prepared);
    return prepared;
}

JNIEXPORT jint JNICALL Java_com_id_doom_DoomBridge_nativeInit(JNIEnv *env, jclass cls, jstring wad, jstring saves) {
    keep(env, cls);
    const char *w = (*env)->GetStringUTFChars(env, wad, NULL);
    const char *s = (*env)->GetStringUTFChars(env, saves, NULL);
    say("nativeInit(%s, %s)", w, s);
    (*env)->ReleaseStringUTFChars(env, wad, w);
    (*env)->ReleaseStringUTFChars(env, saves, s);
    if (!running) {
        running = prepared ? prepared : ++sessions;
        prepared = 0;
        pthread_t thread;
        if (pthread_create(&thread, NULL, first_frame, (void *)(long)running) == 0) pthread_detach(thread);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_id_doom_DoomBridge_nativeSetSurface(JNIEnv *env, jclass cls, jobject surface) {
    say("nativeSetSurface(%s)", surface ? "surface" : "null");
}

JNIEXPORT void JNICALL Java_com_id_doom_DoomBridge_nativeSurfaceDestroyed(JNIEnv *env, jclass cls) {
    say("nativeSurfaceDestroyed()");
}

JNIEXPORT void JNICALL Java_com_id_doom_DoomBridge_nativeTouchScreen(JNIEnv *env, jclass cls, jfloat x, jfloat y) {
    say("nativeTouchScreen(%.3f, %.3f)", x, y);
}

JNIEXPORT void JNICALL Java_com_id_doom_DoomBridge_nativeTriggerCheat(JNIEnv *env, jclass cls, jint cheat) {
    say("nativeTriggerCheat(%d)", cheat);
}

JNIEXPORT void JNICALL Java_com_id_doom_DoomBridge_nativeSendKey(JNIEnv *env, jclass cls, jint pressed, jint key) {
    keep(env, cls);
    say("nativeSendKey(%d, %d)", pressed, key);
    if (!pressed) return;
    if (key == KEY_ESCAPE) {
        menu = !menu;
        prompt = 0;
    } else if (menu && !prompt && key == KEY_ENTER) {
        prompt = 1;
    } else if (prompt && key == KEY_N) {
        prompt = 0;
    } else if (prompt && key == KEY_Y) {
        prompt = 0;
        menu = 0;
        jmethodID cb = (*env)->GetStaticMethodID(env, cls, "onQuitEvent", "()V");
        if (cb) (*env)->CallStaticVoidMethod(env, cls, cb);
    } else if (!menu && key == KEY_TAB) {
        automap = !automap;
        free_pan = 0;
    } else if (!menu && automap && key == KEY_F) {
        free_pan = !free_pan;
    }
}

JNIEXPORT void JNICALL Java_com_id_doom_DoomBridge_nativeSendAnalog(JNIEnv *env, jclass cls, jfloat forward, jfloat strafe, jfloat turn) {
    say("nativeSendAnalog(%.3f, %.3f, %.3f)", forward, strafe, turn);
}

JNIEXPORT void JNICALL Java_com_id_doom_DoomBridge_nativeSendLook(JNIEnv *env, jclass cls, jfloat dx, jfloat dy) {
    say("nativeSendLook(%.3f, %.3f)", dx, dy);
    angle = fmodf(angle - dx * 0.5f, 360.0f);
    if (angle < 0) angle += 360.0f;
}

JNIEXPORT void JNICALL Java_com_id_doom_DoomBridge_nativePanAutomap(JNIEnv *env, jclass cls, jfloat dx, jfloat dy) {
    say("nativePanAutomap(%.3f, %.3f)", dx, dy);
}

JNIEXPORT void JNICALL Java_com_id_doom_DoomBridge_nativeDragMenu(JNIEnv *env, jclass cls, jfloat x) {
    say("nativeDragMenu(%.3f)", x);
}

JNIEXPORT void JNICALL Java_com_id_doom_DoomBridge_nativeSetPaused(JNIEnv *env, jclass cls, jboolean paused) {
    say("nativeSetPaused(%s)", paused ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_id_doom_DoomBridge_nativeStop(JNIEnv *env, jclass cls) {
    say("nativeStop()");
    running = prepared = 0;
    menu = prompt = automap = free_pan = 0;
}

JNIEXPORT jint JNICALL Java_com_id_doom_DoomBridge_nativeGetUiStateMask(JNIEnv *env, jclass cls) {
    int mask = menu ? 0x01 | 0x02 | 0x04 | 0x40 | (prompt ? 0x08 : 0)
                    : 0x10 | (automap ? 0x20 : 0) | (free_pan ? 0x80 : 0) | (1 << 8) | (1 << 9);
    say("nativeGetUiStateMask() = 0x%x", mask);
    return mask;
}

JNIEXPORT jboolean JNICALL Java_com_id_doom_DoomBridge_nativeIsMenuActive(JNIEnv *env, jclass cls) {
    say("nativeIsMenuActive() = %d", menu);
    return menu ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_id_doom_DoomBridge_nativeIsPromptActive(JNIEnv *env, jclass cls) {
    say("nativeIsPromptActive() = %d", prompt);
    return prompt ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_id_doom_DoomBridge_nativeGetUpscaleMode(JNIEnv *env, jclass cls) {
    say("nativeGetUpscaleMode() = %d", upscale_mode);
    return upscale_mode;
}

JNIEXPORT void JNICALL Java_com_id_doom_DoomBridge_nativeSetUpscaleMode(JNIEnv *env, jclass cls, jint mode) {
    say("nativeSetUpscaleMode(%d)", mode);
    upscale_mode = mode;
}

JNIEXPORT jfloat JNICALL Java_com_id_doom_DoomBridge_nativeGetPlayerAngle(JNIEnv *env, jclass cls) {
    say("nativeGetPlayerAngle() = %.1f", angle);
    return angle;
}
