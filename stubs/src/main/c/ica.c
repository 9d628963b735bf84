/*
 * Stand-in for the macOS Image Capture native library (libmorenaica) that
 * eu.almevik.morena.ica.ICAManager and ICAScanner load, for machines where it
 * can't be had. It reports two devices: an all-in-one "Stand-in Officejet"
 * that does not call itself a scanner (Configuration's ".*fficejet.*" makes
 * it one) and a "Stand-in Camera". Its paper is the page images (png, jpg,
 * jpeg) in the folder named by the environment variable SCANNER_PAGES, in
 * file-name order: the flatbed always scans the first page, the feeder takes
 * the next page of its stack until the stack is empty.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>

#define ERROR_FEEDER_EMPTY -9960
#define ERROR_NO_PAGE -9900
#define ERROR_IO -9901
#define ERROR_CANCELLED -128
#define MAX_PAGES 256
#define DEVICES 3

static const char *names[DEVICES] = { NULL, "Stand-in Officejet", "Stand-in Camera" };

/* per device: the next feeder page, the progress and the cancel flag */
static int nextPage[DEVICES];
static volatile double progress[DEVICES];
static volatile int cancelled[DEVICES];

static int device(jlong handle) {
    return handle > 0 && handle < DEVICES ? (int) handle : 0;
}

static void throwMorena(JNIEnv *env, const char *message, int code) {
    jclass cls = (*env)->FindClass(env, "eu/almevik/morena/MorenaException");
    jmethodID init;
    jstring text;
    jobject exception;

    if (cls == NULL)
        return;
    init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;I)V");
    text = (*env)->NewStringUTF(env, message);
    exception = (*env)->NewObject(env, cls, init, text, code);
    if (exception != NULL)
        (*env)->Throw(env, exception);
}

static const char *imageExtension(const char *name) {
    const char *dot = strrchr(name, '.');

    if (dot != NULL && (strcasecmp(dot, ".png") == 0 || strcasecmp(dot, ".jpg") == 0
            || strcasecmp(dot, ".jpeg") == 0))
        return dot;
    return NULL;
}

static int compareNames(const void *a, const void *b) {
    return strcmp(*(char * const *) a, *(char * const *) b);
}

/* The page images in SCANNER_PAGES, sorted by name; returns their count. */
static int listPages(char *pages[]) {
    const char *folder = getenv("SCANNER_PAGES");
    DIR *dir = folder != NULL ? opendir(folder) : NULL;
    struct dirent *entry;
    int count = 0;

    if (dir == NULL)
        return 0;
    while ((entry = readdir(dir)) != NULL && count < MAX_PAGES) {
        if (entry->d_name[0] != '.' && imageExtension(entry->d_name) != NULL) {
            pages[count] = malloc(strlen(folder) + strlen(entry->d_name) + 2);
            sprintf(pages[count++], "%s/%s", folder, entry->d_name);
        }
    }
    closedir(dir);
    qsort(pages, count, sizeof(char *), compareNames);
    return count;
}

/* Copies the page to a new temporary file named into copy; returns 0 or an error code. */
static int copyPage(int dev, const char *page, char *copy) {
    const char *extension = imageExtension(page);
    char block[8192];
    FILE *in, *out;
    long size, done = 0;
    size_t n;
    int fd, result = 0;

    sprintf(copy, "/tmp/ica_XXXXXX%s", extension);
    if ((in = fopen(page, "rb")) == NULL)
        return ERROR_IO;
    if ((fd = mkstemps(copy, strlen(extension))) < 0 || (out = fdopen(fd, "wb")) == NULL) {
        if (fd >= 0)
            close(fd);
        fclose(in);
        return ERROR_IO;
    }
    fseek(in, 0, SEEK_END);
    size = ftell(in);
    rewind(in);
    while ((n = fread(block, 1, sizeof block, in)) > 0) {
        if (cancelled[dev]) {
            result = ERROR_CANCELLED;
            break;
        }
        if (fwrite(block, 1, n, out) != n) {
            result = ERROR_IO;
            break;
        }
        done += n;
        if (done < size)
            progress[dev] = 100.0 * done / size;
    }
    fclose(in);
    if (fclose(out) != 0 && result == 0)
        result = ERROR_IO;
    if (result != 0)
        unlink(copy);
    return result;
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_ica_ICAManager__1initialize(JNIEnv *env, jobject manager) {
    jclass cls = (*env)->GetObjectClass(env, manager);
    jmethodID add = (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/String;JI)V");
    int i;

    /* type flags: 1 a camera, 4 an all-in-one; neither has the scanner bit 2 */
    for (i = 1; i < DEVICES && !(*env)->ExceptionCheck(env); i++)
        (*env)->CallVoidMethod(env, manager, add, (*env)->NewStringUTF(env, names[i]),
                (jlong) i, i == 1 ? 4 : 1);
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_ica_ICAManager__1close(JNIEnv *env, jobject manager) {
    jclass cls = (*env)->GetObjectClass(env, manager);
    jmethodID remove = (*env)->GetMethodID(env, cls, "remove", "(Ljava/lang/String;J)V");
    int i;

    for (i = 1; i < DEVICES && !(*env)->ExceptionCheck(env); i++)
        (*env)->CallVoidMethod(env, manager, remove, (*env)->NewStringUTF(env, names[i]), (jlong) i);
}

static void setInt(JNIEnv *env, jobject scanner, const char *field, int value) {
    jclass cls = (*env)->GetObjectClass(env, scanner);

    (*env)->SetIntField(env, scanner, (*env)->GetFieldID(env, cls, field, "I"), value);
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_ica_ICAScanner__1initialize(JNIEnv *env, jobject scanner, jlong handle) {
    jclass cls = (*env)->GetObjectClass(env, scanner);
    jmethodID addBitDepth = (*env)->GetMethodID(env, cls, "addBitDepth", "(I)V");
    jmethodID addResolution = (*env)->GetMethodID(env, cls, "addResolution", "(I)V");
    static const int depths[] = { 1, 8 }, resolutions[] = { 75, 150, 300, 600 };
    int i;

    setInt(env, scanner, "initialized", 1);
    setInt(env, scanner, "flatbedFU", 0);
    setInt(env, scanner, "feederFU", 1);
    setInt(env, scanner, "duplexSupported", 1);
    setInt(env, scanner, "bitDepth", 8);
    setInt(env, scanner, "resolution", 150);
    for (i = 0; i < 2; i++)
        (*env)->CallVoidMethod(env, scanner, addBitDepth, depths[i]);
    for (i = 0; i < 4; i++)
        (*env)->CallVoidMethod(env, scanner, addResolution, resolutions[i]);
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_ica_ICAScanner__1transfer(JNIEnv *env, jobject scanner, jlong handle, jint format) {
    jclass cls = (*env)->GetObjectClass(env, scanner);
    jobject listener = (*env)->GetObjectField(env, scanner,
            (*env)->GetFieldID(env, cls, "transferDoneListener", "Leu/almevik/morena/TransferDoneListener;"));
    jint unit = (*env)->CallIntMethod(env, scanner, (*env)->GetMethodID(env, cls, "getFunctionalUnit", "()I"));
    jint flatbed = (*env)->GetIntField(env, scanner, (*env)->GetFieldID(env, cls, "flatbedFU", "I"));
    int dev = device(handle), count, result = 0, i;
    char *pages[MAX_PAGES], copy[64];
    const char *message = NULL;

    progress[dev] = 0;
    cancelled[dev] = 0;
    count = listPages(pages);
    if (unit == flatbed) {
        if (count == 0) {
            result = ERROR_NO_PAGE;
            message = "No page on the flatbed (no page images in SCANNER_PAGES)";
        } else {
            result = copyPage(dev, pages[0], copy);
        }
    } else if (nextPage[dev] >= count) {
        nextPage[dev] = 0;
        result = ERROR_FEEDER_EMPTY;
        message = "No more sheets in the document feeder";
    } else {
        result = copyPage(dev, pages[nextPage[dev]++], copy);
    }
    for (i = 0; i < count; i++)
        free(pages[i]);
    progress[dev] = 100;

    if (result == ERROR_CANCELLED)
        message = "Transfer cancelled";
    else if (result == ERROR_IO && message == NULL)
        message = "Could not copy the page image";
    if (result != 0) {
        throwMorena(env, message, result);
    } else {
        jclass fileClass = (*env)->FindClass(env, "java/io/File");
        jobject file = (*env)->NewObject(env, fileClass,
                (*env)->GetMethodID(env, fileClass, "<init>", "(Ljava/lang/String;)V"),
                (*env)->NewStringUTF(env, copy));
        jclass listenerClass = (*env)->FindClass(env, "eu/almevik/morena/TransferDoneListener");

        (*env)->CallVoidMethod(env, listener,
                (*env)->GetMethodID(env, listenerClass, "transferDone", "(Ljava/io/File;)V"), file);
    }
}

JNIEXPORT jdouble JNICALL Java_eu_almevik_morena_ica_ICAScanner__1getProgress(JNIEnv *env, jobject scanner, jlong handle) {
    return progress[device(handle)];
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_ica_ICAScanner__1cancelTransfer(JNIEnv *env, jobject scanner, jlong handle) {
    cancelled[device(handle)] = 1;
}
