/*
 * Stand-in for the native engine libjni-kernel.so, which is not part of this project: a plain
 * stand-in that lets P2P's code run. It downloads nothing. It keeps what it is told (tasks and
 * parameters) and answers each call as the engine does: a JSON object whose values are all
 * strings, with "command" = 4096 + the Operation's value, queued and delivered in order to
 * P2P.staticCallbackMsg by its own reply thread, a short moment after the call has returned.
 * The build compiles it with the soname libjni-kernel.so.<ENGINE_VERSION>.
 */
#include <jni.h>
#include <netdb.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#ifndef ENGINE_VERSION
#define ENGINE_VERSION "0.0.0.0"
#endif

/* Operation values, shared with Operation.java */
#define RESP_BASE 4096
#define OP_P2P_CREATE 1
#define OP_P2P_DELETE 5
#define OP_P2P_DELETE_TASK_AND_FILES 6
#define OP_P2P_GET_TASK_INFO 7
#define OP_GET_PARAMETER 9
#define OP_TASK_CREATE 10
#define OP_TASK_DELETE 14
#define OP_TASK_DELETE_TASK_AND_FILES 15
#define OP_TASK_GET_TASK_INFO 16
#define OP_TASK_GET_PLAY_M3U8_PATH 17
#define OP_P2P_NETWORK_CHECK 19

#define ERR_SUCCESS "0"
#define ERR_TASK_NOT_EXIST "1002"
#define REPLY_DELAY_MS 20

struct reply {
    char *json;
    struct timespec due;
    struct reply *next;
};

struct p2p_task {
    char *gid;
    jlong file_size;
    char *local_dest;
    char *server_dest;
    struct p2p_task *next;
};

struct task {
    jlong id;
    char *create_id;
    struct task *next;
};

struct parameter {
    jint key;
    char *value;
    struct parameter *next;
};

static JavaVM *g_vm = NULL;
static jclass g_p2p_class = NULL;
static jmethodID g_callback_msg = NULL;

static pthread_mutex_t g_queue_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_queue_cond = PTHREAD_COND_INITIALIZER;
static struct reply *g_queue_head = NULL;
static struct reply *g_queue_tail = NULL;

static pthread_mutex_t g_state_lock = PTHREAD_MUTEX_INITIALIZER;
static struct p2p_task *g_p2p_tasks = NULL;
static struct task *g_tasks = NULL;
static struct parameter *g_parameters = NULL;
static jlong g_next_task_id = 1;

/* ---- JSON replies ---- */

struct buffer {
    char *data;
    size_t len;
    size_t cap;
};

static void buffer_append(struct buffer *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = '\0';
}

static void buffer_append_string(struct buffer *b, const char *s) {
    buffer_append(b, "\"", 1);
    for (; *s; s++) {
        char escaped[8];
        if (*s == '"' || *s == '\\') {
            snprintf(escaped, sizeof(escaped), "\\%c", *s);
        } else if ((unsigned char) *s < 0x20) {
            snprintf(escaped, sizeof(escaped), "\\u%04x", (unsigned char) *s);
        } else {
            buffer_append(b, s, 1);
            continue;
        }
        buffer_append(b, escaped, strlen(escaped));
    }
    buffer_append(b, "\"", 1);
}

/* Queues the reply {"command": 4096 + op, "error_code": err, name: value, ...}; the pairs end with NULL. */
static void reply(int op, const char *err, ...) {
    struct buffer b = {NULL, 0, 0};
    char command[16];
    const char *name;
    va_list args;
    snprintf(command, sizeof(command), "%d", RESP_BASE + op);
    buffer_append(&b, "{\"command\":", 11);
    buffer_append_string(&b, command);
    buffer_append(&b, ",\"error_code\":", 14);
    buffer_append_string(&b, err);
    va_start(args, err);
    while ((name = va_arg(args, const char *)) != NULL) {
        const char *value = va_arg(args, const char *);
        buffer_append(&b, ",", 1);
        buffer_append_string(&b, name);
        buffer_append(&b, ":", 1);
        buffer_append_string(&b, value);
    }
    va_end(args);
    buffer_append(&b, "}", 1);

    struct reply *r = calloc(1, sizeof(*r));
    r->json = b.data;
    clock_gettime(CLOCK_REALTIME, &r->due);
    r->due.tv_nsec += REPLY_DELAY_MS * 1000000L;
    if (r->due.tv_nsec >= 1000000000L) {
        r->due.tv_sec += 1;
        r->due.tv_nsec -= 1000000000L;
    }
    pthread_mutex_lock(&g_queue_lock);
    if (g_queue_tail) {
        g_queue_tail->next = r;
    } else {
        g_queue_head = r;
    }
    g_queue_tail = r;
    pthread_cond_signal(&g_queue_cond);
    pthread_mutex_unlock(&g_queue_lock);
}

static void *reply_thread(void *unused) {
    JNIEnv *env = NULL;
    (void) unused;
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL) != JNI_OK) {
        fprintf(stderr, "jni-kernel stand-in: attach reply thread failed\n");
        return NULL;
    }
    for (;;) {
        pthread_mutex_lock(&g_queue_lock);
        while (g_queue_head == NULL) {
            pthread_cond_wait(&g_queue_cond, &g_queue_lock);
        }
        struct reply *r = g_queue_head;
        g_queue_head = r->next;
        if (g_queue_head == NULL) {
            g_queue_tail = NULL;
        }
        pthread_mutex_unlock(&g_queue_lock);

        while (clock_nanosleep(CLOCK_REALTIME, TIMER_ABSTIME, &r->due, NULL) != 0) {
        }
        jstring json = (*env)->NewStringUTF(env, r->json);
        (*env)->CallStaticVoidMethod(env, g_p2p_class, g_callback_msg, json);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, json);
        free(r->json);
        free(r);
    }
    return NULL;
}

/* ---- helpers ---- */

static char *dup_jstring(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static struct p2p_task **find_p2p_task(const char *gid) {
    struct p2p_task **t = &g_p2p_tasks;
    while (*t && strcmp((*t)->gid, gid) != 0) {
        t = &(*t)->next;
    }
    return t;
}

static struct task **find_task(jlong id) {
    struct task **t = &g_tasks;
    while (*t && (*t)->id != id) {
        t = &(*t)->next;
    }
    return t;
}

static struct parameter *find_parameter(jint key) {
    struct parameter *p = g_parameters;
    while (p && p->key != key) {
        p = p->next;
    }
    return p;
}

static void free_p2p_task(struct p2p_task *t) {
    free(t->gid);
    free(t->local_dest);
    free(t->server_dest);
    free(t);
}

static void free_task(struct task *t) {
    free(t->create_id);
    free(t);
}

/* Queues a task-info reply with every field the parser requires; the engine has downloaded nothing. */
static void reply_task_info(int op, const char *id_name, const char *id, const char *file_size) {
    reply(op, ERR_SUCCESS, id_name, id, "file_size", file_size, "downloaded_size", "0",
          "p2p_downloaded_size", "0", "http_download_speed", "0", "p2p_downloaded_speed", "0",
          "sl", "0", "basic_speed", "0", "pcs_error", "0", NULL);
}

/* ---- natives of com.baidu.library.P2P ---- */

JNIEXPORT jint JNICALL Java_com_baidu_library_P2P_nativeYunP2PInit(JNIEnv *env, jobject thiz) {
    if (g_vm == NULL) {
        pthread_t thread;
        (*env)->GetJavaVM(env, &g_vm);
        /* the reply thread cannot find the app's classes itself: take the refs here */
        jclass cls = (*env)->GetObjectClass(env, thiz);
        g_p2p_class = (*env)->NewGlobalRef(env, cls);
        g_callback_msg = (*env)->GetStaticMethodID(env, cls, "staticCallbackMsg", "(Ljava/lang/String;)V");
        if (g_callback_msg == NULL || pthread_create(&thread, NULL, reply_thread, NULL) != 0) {
            return -1;
        }
        pthread_detach(thread);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_library_P2P_nativeYunP2PUninit(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_state_lock);
    while (g_p2p_tasks) {
        struct p2p_task *t = g_p2p_tasks;
        g_p2p_tasks = t->next;
        free_p2p_task(t);
    }
    while (g_tasks) {
        struct task *t = g_tasks;
        g_tasks = t->next;
        free_task(t);
    }
    pthread_mutex_unlock(&g_state_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_library_P2P_nativeNetworkCheck(JNIEnv *env, jobject thiz, jstring domain) {
    char *name = dup_jstring(env, domain);
    struct addrinfo *result = NULL;
    char address[INET6_ADDRSTRLEN] = "";
    char line[1024];
    int err = getaddrinfo(name ? name : "", NULL, NULL, &result);
    if (err == 0) {
        void *addr = result->ai_family == AF_INET6
                ? (void *) &((struct sockaddr_in6 *) result->ai_addr)->sin6_addr
                : (void *) &((struct sockaddr_in *) result->ai_addr)->sin_addr;
        inet_ntop(result->ai_family, addr, address, sizeof(address));
        freeaddrinfo(result);
        snprintf(line, sizeof(line), "%s:%s", name ? name : "", address);
    } else {
        snprintf(line, sizeof(line), "%s:%s", name ? name : "", gai_strerror(err));
    }
    reply(OP_P2P_NETWORK_CHECK, ERR_SUCCESS, "network_check_result", line, NULL);
    free(name);
    return 0;
}

static void store_parameter(jint key, char *value) {
    pthread_mutex_lock(&g_state_lock);
    struct parameter *p = find_parameter(key);
    if (p == NULL) {
        p = calloc(1, sizeof(*p));
        p->key = key;
        p->next = g_parameters;
        g_parameters = p;
    }
    free(p->value);
    p->value = value;
    pthread_mutex_unlock(&g_state_lock);
}

JNIEXPORT jint JNICALL Java_com_baidu_library_P2P_nativeSetParameter(JNIEnv *env, jobject thiz, jint key, jstring value) {
    store_parameter(key, dup_jstring(env, value));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_library_P2P_nativeSetUniversalTaskParameter(
        JNIEnv *env, jobject thiz, jlong taskid, jint key, jstring value) {
    store_parameter(key, dup_jstring(env, value));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_library_P2P_nativeGetParameter(JNIEnv *env, jobject thiz, jint key) {
    char key_str[16];
    snprintf(key_str, sizeof(key_str), "%d", key);
    pthread_mutex_lock(&g_state_lock);
    struct parameter *p = find_parameter(key);
    reply(OP_GET_PARAMETER, ERR_SUCCESS, "key", key_str, "value", p && p->value ? p->value : "", NULL);
    pthread_mutex_unlock(&g_state_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_library_P2P_nativeLogToNative(JNIEnv *env, jobject thiz, jstring log) {
    char *text = dup_jstring(env, log);
    fprintf(stderr, "jni-kernel log: %s\n", text ? text : "");
    free(text);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_library_P2P_nativeReport(JNIEnv *env, jobject thiz, jstring json) {
    char *text = dup_jstring(env, json);
    fprintf(stderr, "jni-kernel report: %s\n", text ? text : "");
    free(text);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_library_P2P_nativeCreateP2SPTask(
        JNIEnv *env, jobject thiz, jstring gidUriKey, jlong fileSize, jstring localDest,
        jstring serverDest, jstring initUrls, jboolean forceP2sp) {
    char *gid = dup_jstring(env, gidUriKey);
    if (gid == NULL) {
        return -1;
    }
    pthread_mutex_lock(&g_state_lock);
    struct p2p_task **found = find_p2p_task(gid);
    if (*found == NULL) {
        *found = calloc(1, sizeof(**found));
        (*found)->gid = strdup(gid);
    }
    (*found)->file_size = fileSize;
    free((*found)->local_dest);
    free((*found)->server_dest);
    (*found)->local_dest = dup_jstring(env, localDest);
    (*found)->server_dest = dup_jstring(env, serverDest);
    pthread_mutex_unlock(&g_state_lock);
    reply(OP_P2P_CREATE, ERR_SUCCESS, "fgid", gid, NULL);
    free(gid);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_library_P2P_nativeControlTask(JNIEnv *env, jobject thiz, jstring gidStr, jint operation) {
    char *gid = dup_jstring(env, gidStr);
    if (gid == NULL) {
        return -1;
    }
    pthread_mutex_lock(&g_state_lock);
    struct p2p_task **found = find_p2p_task(gid);
    const char *err = *found ? ERR_SUCCESS : ERR_TASK_NOT_EXIST;
    if (*found && (operation == OP_P2P_DELETE || operation == OP_P2P_DELETE_TASK_AND_FILES)) {
        struct p2p_task *t = *found;
        *found = t->next;
        free_p2p_task(t);
    }
    pthread_mutex_unlock(&g_state_lock);
    reply(operation, err, "fgid", gid, NULL);
    free(gid);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_library_P2P_nativeGetTaskInfo(JNIEnv *env, jobject thiz, jstring gidStr) {
    char *gid = dup_jstring(env, gidStr);
    char file_size[32];
    if (gid == NULL) {
        return -1;
    }
    pthread_mutex_lock(&g_state_lock);
    struct p2p_task *t = *find_p2p_task(gid);
    if (t) {
        snprintf(file_size, sizeof(file_size), "%lld", (long long) t->file_size);
        reply_task_info(OP_P2P_GET_TASK_INFO, "fgid", gid, file_size);
    } else {
        reply(OP_P2P_GET_TASK_INFO, ERR_TASK_NOT_EXIST, "fgid", gid, NULL);
    }
    pthread_mutex_unlock(&g_state_lock);
    free(gid);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_library_P2P_nativeCreateUniversalTask(JNIEnv *env, jobject thiz, jobject info) {
    char id_str[32];
    if (info == NULL) {
        return -1;
    }
    jclass cls = (*env)->GetObjectClass(env, info);
    jfieldID field = (*env)->GetFieldID(env, cls, "createId", "Ljava/lang/String;");
    if (field == NULL) {
        return -1;
    }
    char *create_id = dup_jstring(env, (jstring) (*env)->GetObjectField(env, info, field));

    pthread_mutex_lock(&g_state_lock);
    struct task *t = calloc(1, sizeof(*t));
    t->id = g_next_task_id++;
    t->create_id = create_id;
    t->next = g_tasks;
    g_tasks = t;
    snprintf(id_str, sizeof(id_str), "%lld", (long long) t->id);
    if (create_id) {
        reply(OP_TASK_CREATE, ERR_SUCCESS, "create_id", create_id, "task_id", id_str, NULL);
    } else {
        reply(OP_TASK_CREATE, ERR_SUCCESS, "task_id", id_str, NULL);
    }
    pthread_mutex_unlock(&g_state_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_library_P2P_nativeControlUniversalTask(JNIEnv *env, jobject thiz, jlong taskid, jint operation) {
    char id_str[32];
    snprintf(id_str, sizeof(id_str), "%lld", (long long) taskid);
    pthread_mutex_lock(&g_state_lock);
    struct task **found = find_task(taskid);
    const char *err = *found ? ERR_SUCCESS : ERR_TASK_NOT_EXIST;
    if (*found && (operation == OP_TASK_DELETE || operation == OP_TASK_DELETE_TASK_AND_FILES)) {
        struct task *t = *found;
        *found = t->next;
        free_task(t);
    }
    pthread_mutex_unlock(&g_state_lock);
    reply(operation, err, "task_id", id_str, NULL);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_library_P2P_nativeGetUniversalTaskInfo(JNIEnv *env, jobject thiz, jlong taskid) {
    char id_str[32];
    snprintf(id_str, sizeof(id_str), "%lld", (long long) taskid);
    pthread_mutex_lock(&g_state_lock);
    if (*find_task(taskid)) {
        reply_task_info(OP_TASK_GET_TASK_INFO, "task_id", id_str, "0");
    } else {
        reply(OP_TASK_GET_TASK_INFO, ERR_TASK_NOT_EXIST, "task_id", id_str, NULL);
    }
    pthread_mutex_unlock(&g_state_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_library_P2P_nativeGetPlayM3u8Path(JNIEnv *env, jclass cls, jstring type, jstring m3u8UrlOrPath) {
    char *type_str = dup_jstring(env, type);
    char *path = dup_jstring(env, m3u8UrlOrPath);
    reply(OP_TASK_GET_PLAY_M3U8_PATH, ERR_SUCCESS, "create_id", type_str ? type_str : "",
          "m3u8_path", path ? path : "", NULL);
    free(type_str);
    free(path);
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_baidu_library_P2P_nativeConvertToRC4Key(
        JNIEnv *env, jclass cls, jlong fileSize, jint versionCode, jstring productVersion, jstring fgid) {
    char *version = dup_jstring(env, productVersion);
    char *gid = dup_jstring(env, fgid);
    char key[1024];
    snprintf(key, sizeof(key), "%lld-%d-%s-%s", (long long) fileSize, versionCode,
             version ? version : "", gid ? gid : "");
    free(version);
    free(gid);
    return (*env)->NewStringUTF(env, key);
}

JNIEXPORT jstring JNICALL Java_com_baidu_library_P2P_nativeGetVersion(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, ENGINE_VERSION);
}

JNIEXPORT jstring JNICALL Java_com_baidu_library_P2P_nativeGetTempFileAppendix(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, ".p2p.downloading");
}

JNIEXPORT jstring JNICALL Java_com_baidu_library_P2P_nativeGetUpdateUrl(JNIEnv *env, jobject thiz) {
    const char *url = getenv("P2P_UPDATE_URL");
    return (*env)->NewStringUTF(env, url ? url : "");
}
