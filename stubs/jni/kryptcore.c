/*
 * Stand-in for the voice part of the native messaging core, loaded by the KryptCore stand-in: what
 * VoiceRecorder records goes, through a ring buffer, to VoicePlayback as the far end's voice.
 * Built by the Maven build with gcc.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <time.h>

#define RATE 16000 /* the stand-in core's call rate */
#define RING RATE  /* one second */

static short ring[RING];
static int head, count;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct timespec due; /* when the next frame of the far end is due */

JNIEXPORT void JNICALL Java_com_pelravex_core_VoiceRecorder_audioDataRecorded(JNIEnv *env, jobject self, jshortArray buf, jint len)
{
    jshort *s = (*env)->GetShortArrayElements(env, buf, NULL);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < len; i++) {
        ring[(head + count) % RING] = s[i];
        if (count < RING)
            count++;
        else
            head = (head + 1) % RING; /* full: the oldest sample goes */
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseShortArrayElements(env, buf, s, JNI_ABORT);
}

/*
 * Fills buf with the oldest recorded samples, silence where none wait; returns the frame length.
 * Frames are handed out at the call's rate, as they arrive from the far end.
 */
JNIEXPORT jint JNICALL Java_com_pelravex_core_VoicePlayback_audioDataFill(JNIEnv *env, jobject self, jshortArray buf)
{
    jsize len = (*env)->GetArrayLength(env, buf);
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    long long late = (now.tv_sec - due.tv_sec) * 1000000000LL + now.tv_nsec - due.tv_nsec;
    if (late > 100000000LL) /* a new call, or a stall: start the clock again */
        due = now;
    else if (late < 0)
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &due, NULL);
    long long ns = due.tv_nsec + len * 1000000000LL / RATE;
    due.tv_sec += ns / 1000000000LL;
    due.tv_nsec = ns % 1000000000LL;
    jshort *d = (*env)->GetShortArrayElements(env, buf, NULL);
    pthread_mutex_lock(&lock);
    int n = count < len ? count : len;
    for (int i = 0; i < n; i++)
        d[i] = ring[(head + i) % RING];
    head = (head + n) % RING;
    count -= n;
    pthread_mutex_unlock(&lock);
    memset(d + n, 0, (len - n) * sizeof(jshort));
    (*env)->ReleaseShortArrayElements(env, buf, d, 0);
    return len;
}
