/*
 * Stand-in for the voice part of the native messaging core, loaded by the KryptCore stand-in: what
 * VoiceRecorder records goes, through a ring buffer, to VoicePlayback as the far end's voice.
 * Built by the Maven build with gcc.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define RING 16000 /* one second at 16 kHz */

static short ring[RING];
static int head, count;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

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

/* Fills buf with the oldest recorded samples, silence where none wait; returns the frame length. */
JNIEXPORT jint JNICALL Java_com_pelravex_core_VoicePlayback_audioDataFill(JNIEnv *env, jobject self, jshortArray buf)
{
    jsize len = (*env)->GetArrayLength(env, buf);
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
