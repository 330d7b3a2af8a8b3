/*
 * Stand-in for libvtjni, the text-to-speech engine behind kr.co.evvitia.java.vtapi.Jni. The speech
 * engine is not rebuilt: each folder SPEAKER-SAMPLING-TYPE in the runtime path is an installed
 * engine, and synthesis gives PCM16 mono at the engine's sampling rate, a tone of 100 ms for each
 * character outside SSML tags and 50 ms of silence for whitespace, with the words and the marks of
 * the text placed in that audio. No licence can be checked here: checkLicense always refuses.
 */
#include <jni.h>
#include <dirent.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define MAX_ENGINES 32
#define MAX_HANDLES 8
#define MAX_DICTS 64
#define SSML_TEXT 128

typedef struct {
    char speaker[64];
    int sampling;
    char type[32];
    int loaded;
    unsigned long long dicts;
} Engine;

/* A run of non-whitespace characters outside tags: inclusive UTF-8 byte offsets, its samples. */
typedef struct {
    int start, end;
    int sampleStart, sampleEnd, chars;
} Word;

typedef struct {
    int pos, sample;
} Mark;

typedef struct {
    int used, engine, append;
    char outputFile[1024];
    short *pcm;
    int total, delivered, frameSize;
    Word *words;
    int wordCount;
    Mark *marks;
    int markCount;
} Handle;

static char runtimePath[1024];
static char licenseFolder[1024];
static int cdkeyLicense = 0;
static int logLevel = 0;
static Engine engines[MAX_ENGINES];
static int engineCount = 0;
static Handle handles[MAX_HANDLES];
static char lastError[256] = "";

static int fail(int code, const char *format, ...) {
    va_list args;
    int n = snprintf(lastError, sizeof(lastError), "[%d] ", code);
    va_start(args, format);
    vsnprintf(lastError + n, sizeof(lastError) - n, format, args);
    va_end(args);
    return code;
}

static Engine *findEngine(jlong engine) {
    return engine >= 1 && engine <= engineCount ? &engines[engine - 1] : NULL;
}

static Handle *findHandle(jlong handle) {
    return handle >= 1 && handle <= MAX_HANDLES && handles[handle - 1].used ? &handles[handle - 1] : NULL;
}

static jobject newObject(JNIEnv *env, const char *name, const char *signature, ...) {
    va_list args;
    jclass cls = (*env)->FindClass(env, name);
    va_start(args, signature);
    jobject object = (*env)->NewObjectV(env, cls, (*env)->GetMethodID(env, cls, "<init>", signature), args);
    va_end(args);
    (*env)->DeleteLocalRef(env, cls);
    return object;
}

static void clearSynthesis(Handle *h) {
    free(h->pcm);
    free(h->words);
    free(h->marks);
    h->pcm = NULL;
    h->words = NULL;
    h->marks = NULL;
    h->total = h->delivered = h->wordCount = h->markCount = 0;
}

static void appendSamples(Handle *h, int count, int rate, int tone) {
    h->pcm = realloc(h->pcm, (h->total + count) * sizeof(short));
    for (int i = 0; i < count; i++) {
        /* a square wave of 500 Hz */
        h->pcm[h->total + i] = tone ? ((i * 1000 / rate) % 2 ? -8000 : 8000) : 0;
    }
    h->total += count;
}

/* Synthesizes text into the handle; tags are skipped (and end a word) when the type is SSML. */
static int synthesize(JNIEnv *env, Handle *h, jstring jtext, int textType) {
    Engine *engine = h != NULL ? findEngine(h->engine) : NULL;
    if (h == NULL) {
        return fail(-1, "invalid handle");
    }
    if (engine == NULL || !engine->loaded) {
        return fail(-5, "no engine loaded on the handle");
    }
    clearSynthesis(h);
    const char *text = (*env)->GetStringUTFChars(env, jtext, NULL);
    int rate = engine->sampling;
    Word *word = NULL;
    for (int i = 0; text[i] != '\0';) {
        if ((textType & SSML_TEXT) && text[i] == '<') {
            const char *close = strchr(text + i, '>');
            if (strncmp(text + i, "<mark", 5) == 0 && (text[i + 5] == ' ' || text[i + 5] == '/')) {
                h->marks = realloc(h->marks, (h->markCount + 1) * sizeof(Mark));
                h->marks[h->markCount++] = (Mark) {i, h->total};
            }
            word = NULL;
            i = close != NULL ? close - text + 1 : (int) strlen(text);
            continue;
        }
        int length = 1;
        while ((text[i + length] & 0xc0) == 0x80) {
            length++;
        }
        if (strchr(" \t\r\n", text[i]) != NULL) {
            word = NULL;
            appendSamples(h, rate / 20, rate, 0);
        } else {
            if (word == NULL) {
                h->words = realloc(h->words, (h->wordCount + 1) * sizeof(Word));
                word = &h->words[h->wordCount++];
                *word = (Word) {i, i, h->total, h->total, 0};
            }
            appendSamples(h, rate / 10, rate, 1);
            word->end = i + length - 1;
            word->sampleEnd = h->total;
            word->chars++;
        }
        i += length;
    }
    (*env)->ReleaseStringUTFChars(env, jtext, text);
    return 0;
}

static jint textToFile(JNIEnv *env, jlong handle, jstring text, jint textType) {
    Handle *h = findHandle(handle);
    int result = synthesize(env, h, text, textType);
    if (result != 0) {
        return result;
    }
    FILE *file = fopen(h->outputFile, h->append ? "ab" : "wb");
    if (file == NULL) {
        clearSynthesis(h);
        return fail(-6, "can't write %s", h->outputFile);
    }
    fwrite(h->pcm, sizeof(short), h->total, file);
    fclose(file);
    clearSynthesis(h);
    return 0;
}

static jint bufferOpen(JNIEnv *env, jlong handle, jstring text, jint textType, jint frameSize) {
    if (frameSize < 2) {
        return fail(-7, "invalid frame size %d", frameSize);
    }
    int result = synthesize(env, findHandle(handle), text, textType);
    if (result == 0) {
        findHandle(handle)->frameSize = frameSize / 2 * 2;
    }
    return result;
}

/* A sync handle names a handle and the first sample of one of its frames. */
static Handle *syncFrame(jlong sync, int *first, int *end) {
    Handle *h = findHandle(sync >> 32);
    if (h != NULL) {
        *first = (int) (sync & 0xffffffff);
        *end = *first + h->frameSize / 2 < h->total ? *first + h->frameSize / 2 : h->total;
    }
    return h;
}

static int overlap(int start, int end, int first, int last) {
    int from = start > first ? start : first;
    int to = end < last ? end : last;
    return to > from ? to - from : 0;
}

/* The index-th word whose audio lies in the frame, or NULL. */
static Word *frameWord(jlong sync, int index, int *first, int *end) {
    Handle *h = syncFrame(sync, first, end);
    for (int i = 0; h != NULL && i < h->wordCount; i++) {
        Word *w = &h->words[i];
        if (overlap(w->sampleStart, w->sampleEnd, *first, *end) > 0 && index-- == 0) {
            return w;
        }
    }
    return NULL;
}

JNIEXPORT jint JNICALL Java_kr_co_evvitia_java_vtapi_Jni_init(JNIEnv *env, jobject thiz, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    int ok = stat(p, &st) == 0 && S_ISDIR(st.st_mode);
    snprintf(runtimePath, sizeof(runtimePath), "%s", ok ? p : "");
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok ? 0 : fail(-2, "runtime path not found");
}

JNIEXPORT void JNICALL Java_kr_co_evvitia_java_vtapi_Jni_exit(JNIEnv *env, jobject thiz) {
    for (int i = 0; i < MAX_HANDLES; i++) {
        clearSynthesis(&handles[i]);
        handles[i].used = 0;
    }
    engineCount = 0;
    runtimePath[0] = '\0';
}

JNIEXPORT jint JNICALL Java_kr_co_evvitia_java_vtapi_Jni_setCdkeyLicense(JNIEnv *env, jobject thiz, jboolean isCdKey) {
    cdkeyLicense = isCdKey;
    return 0;
}

JNIEXPORT void JNICALL Java_kr_co_evvitia_java_vtapi_Jni_setLicenseFolder(JNIEnv *env, jobject thiz, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(licenseFolder, sizeof(licenseFolder), "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT jint JNICALL Java_kr_co_evvitia_java_vtapi_Jni_checkLicense(JNIEnv *env, jobject thiz, jlong engine, jstring path) {
    return fail(-100, "no licence can be checked here");
}

JNIEXPORT void JNICALL Java_kr_co_evvitia_java_vtapi_Jni_setCallback4LogFilter(JNIEnv *env, jobject thiz, jint level) {
    logLevel = level;
}

JNIEXPORT jobject JNICALL Java_kr_co_evvitia_java_vtapi_Jni_getLastErrorInfo(JNIEnv *env, jobject thiz, jlong handle) {
    return newObject(env, "kr/co/evvitia/java/vtapi/ErrorInfo", "(Ljava/lang/String;)V",
            (*env)->NewStringUTF(env, lastError));
}

static int compareNames(const void *a, const void *b) {
    return strcmp(*(char *const *) a, *(char *const *) b);
}

JNIEXPORT jint JNICALL Java_kr_co_evvitia_java_vtapi_Jni_updateInstalledEngine(JNIEnv *env, jobject thiz) {
    DIR *dir = runtimePath[0] != '\0' ? opendir(runtimePath) : NULL;
    if (dir == NULL) {
        return fail(-3, "no runtime path");
    }
    char *names[MAX_ENGINES];
    int count = 0;
    struct dirent *entry;
    while ((entry = readdir(dir)) != NULL && count < MAX_ENGINES) {
        char path[2048];
        struct stat st;
        snprintf(path, sizeof(path), "%s/%s", runtimePath, entry->d_name);
        if (entry->d_name[0] != '.' && stat(path, &st) == 0 && S_ISDIR(st.st_mode)) {
            names[count++] = strdup(entry->d_name);
        }
    }
    closedir(dir);
    qsort(names, count, sizeof(char *), compareNames);
    engineCount = 0;
    for (int i = 0; i < count; i++) {
        Engine *e = &engines[engineCount];
        memset(e, 0, sizeof(Engine));
        if (sscanf(names[i], "%63[^-]-%d-%31s", e->speaker, &e->sampling, e->type) == 3 && e->sampling > 0) {
            engineCount++;
        }
        free(names[i]);
    }
    return engineCount;
}

JNIEXPORT jlong JNICALL Java_kr_co_evvitia_java_vtapi_Jni_getFirstInstalledEngine(JNIEnv *env, jobject thiz) {
    return engineCount > 0 ? 1 : 0;
}

JNIEXPORT jlong JNICALL Java_kr_co_evvitia_java_vtapi_Jni_getNextInstalledEngine(JNIEnv *env, jobject thiz, jlong engine) {
    return engine >= 1 && engine < engineCount ? engine + 1 : 0;
}

JNIEXPORT jobject JNICALL Java_kr_co_evvitia_java_vtapi_Jni_getEngineInfoField(JNIEnv *env, jobject thiz, jlong engine, jstring license) {
    Engine *e = findEngine(engine);
    if (e == NULL) {
        fail(-4, "unknown engine %lld", (long long) engine);
        return NULL;
    }
    return newObject(env, "kr/co/evvitia/java/vtapi/EngineInfo", "(Ljava/lang/String;ILjava/lang/String;)V",
            (*env)->NewStringUTF(env, e->speaker), e->sampling, (*env)->NewStringUTF(env, e->type));
}

JNIEXPORT jint JNICALL Java_kr_co_evvitia_java_vtapi_Jni_loadEngine(JNIEnv *env, jobject thiz, jlong engine) {
    Engine *e = findEngine(engine);
    if (e == NULL) {
        return fail(-4, "unknown engine %lld", (long long) engine);
    }
    e->loaded = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_co_evvitia_java_vtapi_Jni_unloadEngine(JNIEnv *env, jobject thiz, jlong engine) {
    Engine *e = findEngine(engine);
    if (e == NULL || !e->loaded) {
        return fail(-4, "engine %lld is not loaded", (long long) engine);
    }
    e->loaded = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_co_evvitia_java_vtapi_Jni_loadUserDict(JNIEnv *env, jobject thiz, jlong engine, jint idx, jstring path) {
    Engine *e = findEngine(engine);
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int found = access(p, R_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (e == NULL || idx < 0 || idx >= MAX_DICTS || !found) {
        return fail(-8, "can't load user dictionary %d", idx);
    }
    e->dicts |= 1ULL << idx;
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_co_evvitia_java_vtapi_Jni_unloadUserDict(JNIEnv *env, jobject thiz, jlong engine, jint idx) {
    Engine *e = findEngine(engine);
    if (e == NULL || idx < 0 || idx >= MAX_DICTS || !(e->dicts & (1ULL << idx))) {
        return fail(-8, "user dictionary %d is not loaded", idx);
    }
    e->dicts &= ~(1ULL << idx);
    return 0;
}

JNIEXPORT jlong JNICALL Java_kr_co_evvitia_java_vtapi_Jni_createHandle(JNIEnv *env, jobject thiz) {
    for (int i = 0; i < MAX_HANDLES; i++) {
        if (!handles[i].used) {
            memset(&handles[i], 0, sizeof(Handle));
            handles[i].used = 1;
            return i + 1;
        }
    }
    fail(-1, "no free handle");
    return 0;
}

JNIEXPORT void JNICALL Java_kr_co_evvitia_java_vtapi_Jni_releaseHandle(JNIEnv *env, jobject thiz, jlong handle) {
    Handle *h = findHandle(handle);
    if (h != NULL) {
        clearSynthesis(h);
        h->used = 0;
    }
}

JNIEXPORT jint JNICALL Java_kr_co_evvitia_java_vtapi_Jni_setEngineHandle(JNIEnv *env, jobject thiz, jlong handle, jlong engine) {
    Handle *h = findHandle(handle);
    if (h == NULL || findEngine(engine) == NULL) {
        return fail(-1, "invalid handle or engine");
    }
    h->engine = (int) engine;
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_co_evvitia_java_vtapi_Jni_setAttr(JNIEnv *env, jobject thiz, jlong handle, jobject options) {
    return findHandle(handle) != NULL ? 0 : fail(-1, "invalid handle");
}

JNIEXPORT jint JNICALL Java_kr_co_evvitia_java_vtapi_Jni_setOutputBuffer(JNIEnv *env, jobject thiz, jlong handle, jint type) {
    return findHandle(handle) != NULL ? 0 : fail(-1, "invalid handle");
}

JNIEXPORT jint JNICALL Java_kr_co_evvitia_java_vtapi_Jni_setOutputFile(JNIEnv *env, jobject thiz, jlong handle, jstring path, jint append) {
    Handle *h = findHandle(handle);
    if (h == NULL) {
        return fail(-1, "invalid handle");
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(h->outputFile, sizeof(h->outputFile), "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    h->append = append;
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_co_evvitia_java_vtapi_Jni_textToFile(JNIEnv *env, jobject thiz, jlong handle, jstring text, jint size, jint textType) {
    return textToFile(env, handle, text, textType);
}

JNIEXPORT jint JNICALL Java_kr_co_evvitia_java_vtapi_Jni_textToFile2(JNIEnv *env, jobject thiz, jlong handle, jstring text, jint size, jint textType) {
    return textToFile(env, handle, text, textType);
}

JNIEXPORT jint JNICALL Java_kr_co_evvitia_java_vtapi_Jni_bufferOpen(JNIEnv *env, jobject thiz, jlong handle, jstring text, jint size, jint textType, jint frameSize) {
    return bufferOpen(env, handle, text, textType, frameSize);
}

JNIEXPORT jint JNICALL Java_kr_co_evvitia_java_vtapi_Jni_bufferOpen2(JNIEnv *env, jobject thiz, jlong handle, jstring text, jint size, jint textType, jint frameSize) {
    return bufferOpen(env, handle, text, textType, frameSize);
}

JNIEXPORT jobject JNICALL Java_kr_co_evvitia_java_vtapi_Jni_getBufferSync(JNIEnv *env, jobject thiz, jlong handle) {
    Handle *h = findHandle(handle);
    if (h == NULL || h->delivered >= h->total) {
        return NULL;
    }
    int first = h->delivered;
    int samples = h->total - first < h->frameSize / 2 ? h->total - first : h->frameSize / 2;
    jbyteArray buffer = (*env)->NewByteArray(env, samples * 2);
    (*env)->SetByteArrayRegion(env, buffer, 0, samples * 2, (const jbyte *) (h->pcm + first));
    h->delivered += samples;
    return newObject(env, "kr/co/evvitia/java/vtapi/BufferInfo", "([BIJ)V", buffer, samples * 2,
            (jlong) (handle << 32 | first));
}

JNIEXPORT jint JNICALL Java_kr_co_evvitia_java_vtapi_Jni_bufferClose(JNIEnv *env, jobject thiz, jlong handle) {
    Handle *h = findHandle(handle);
    if (h == NULL) {
        return fail(-1, "invalid handle");
    }
    clearSynthesis(h);
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_co_evvitia_java_vtapi_Jni_getWordCount(JNIEnv *env, jobject thiz, jlong sync) {
    int first, end, count = 0;
    while (frameWord(sync, count, &first, &end) != NULL) {
        count++;
    }
    return count;
}

JNIEXPORT jobject JNICALL Java_kr_co_evvitia_java_vtapi_Jni_getWordInfo(JNIEnv *env, jobject thiz, jlong sync, jint index) {
    int first, end;
    Word *w = frameWord(sync, index, &first, &end);
    if (w == NULL) {
        return NULL;
    }
    int length = overlap(w->sampleStart, w->sampleEnd, first, end);
    return newObject(env, "kr/co/evvitia/java/vtapi/SyncWordInfo", "(III)V", w->start, w->end, length);
}

JNIEXPORT jint JNICALL Java_kr_co_evvitia_java_vtapi_Jni_getPhoneCount(JNIEnv *env, jobject thiz, jlong sync, jint index) {
    int first, end;
    Word *w = frameWord(sync, index, &first, &end);
    return w != NULL ? w->chars : 0;
}

JNIEXPORT jobject JNICALL Java_kr_co_evvitia_java_vtapi_Jni_getPhoneInfo(JNIEnv *env, jobject thiz, jlong sync, jint index, jint phone) {
    int first, end;
    Word *w = frameWord(sync, index, &first, &end);
    if (w == NULL || phone < 0 || phone >= w->chars) {
        return NULL;
    }
    int tone = (w->sampleEnd - w->sampleStart) / w->chars;
    int start = w->sampleStart + phone * tone;
    return newObject(env, "kr/co/evvitia/java/vtapi/SyncPhoneInfo", "(II)V", phone, overlap(start, start + tone, first, end));
}

/* The marks reached so far: those whose place in the audio has been handed out. */
JNIEXPORT jint JNICALL Java_kr_co_evvitia_java_vtapi_Jni_getMarkCount(JNIEnv *env, jobject thiz, jlong handle) {
    Handle *h = findHandle(handle);
    int count = 0;
    while (h != NULL && count < h->markCount && h->marks[count].sample <= h->delivered) {
        count++;
    }
    return count;
}

JNIEXPORT jobject JNICALL Java_kr_co_evvitia_java_vtapi_Jni_getMarkInfo(JNIEnv *env, jobject thiz, jlong handle, jint index) {
    Handle *h = findHandle(handle);
    if (h == NULL || index < 0 || index >= h->markCount) {
        return NULL;
    }
    return newObject(env, "kr/co/evvitia/java/vtapi/SyncMarkInfo", "(II)V", index, h->marks[index].pos);
}
