/*
 * Stand-in for the app's native "fileutils" library (MediaStorage.getPathByFd): the path of an open
 * file descriptor, read from its link under /proc/self/fd. Built by the Maven build with gcc.
 */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>

JNIEXPORT jstring JNICALL Java_com_obtenex_utilities_MediaStorage_getPathByFd(JNIEnv *env, jclass cls, jint fd)
{
    char link[64], path[4096];
    snprintf(link, sizeof link, "/proc/self/fd/%d", (int) fd);
    ssize_t n = readlink(link, path, sizeof path - 1);
    if (n < 0)
        return NULL;
    path[n] = 0;
    return (*env)->NewStringUTF(env, path);
}
