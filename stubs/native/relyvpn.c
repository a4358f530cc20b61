/*
 * Stand-in for the plugin's native core (librelyvpn), which can't be had here. It exports the JNI
 * functions that RelyVpnService and RelyVpnKitPlugin declare and does plain but real work: the
 * HTTP and SOCKS proxy ports are listening sockets bound on 127.0.0.1, the upload speed counts the
 * bytes read from the TUN fd, and the cluster flag and the speed-test protect callback are kept.
 * Nothing is forwarded, so the download speed stays 0.
 */
#include <jni.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdatomic.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

static pthread_mutex_t core_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t tun_thread;
static atomic_int running;
static int tun_fd = -1;
static int proxy_fds[2] = {-1, -1};
static atomic_llong up_bytes, down_bytes;
static long long up_seen, down_seen, up_seen_ms, down_seen_ms;
static atomic_int cluster_enabled;
static jobject protect_target;
static jmethodID protect_method;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* Bytes per second since the previous reading; a reading within a second counts as one second. */
static jlong take_rate(atomic_llong *total, long long *seen, long long *seen_ms) {
    pthread_mutex_lock(&core_lock);
    long long now = now_ms(), bytes = atomic_load(total), elapsed = now - *seen_ms;
    jlong rate = running ? (bytes - *seen) * 1000 / (elapsed < 1000 ? 1000 : elapsed) : 0;
    *seen = bytes;
    *seen_ms = now;
    pthread_mutex_unlock(&core_lock);
    return rate;
}

/* Reads what apps send into the TUN; a read that finds nothing waits briefly and tries again. */
static void *tun_loop(void *arg) {
    (void) arg;
    char buf[65536];
    while (atomic_load(&running)) {
        struct pollfd p = {tun_fd, POLLIN, 0};
        if (poll(&p, 1, 100) <= 0) continue;
        ssize_t n = read(tun_fd, buf, sizeof buf);
        if (n > 0) atomic_fetch_add(&up_bytes, n);
        else usleep(20000);
    }
    return NULL;
}

static int listen_local(int *port) {
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    struct sockaddr_in addr = {.sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
    socklen_t len = sizeof addr;
    if (fd < 0) return -1;
    if (bind(fd, (struct sockaddr *) &addr, sizeof addr) || listen(fd, 16) ||
        getsockname(fd, (struct sockaddr *) &addr, &len)) {
        close(fd);
        return -1;
    }
    *port = ntohs(addr.sin_port);
    return fd;
}

static void stop_core(void) {
    if (atomic_exchange(&running, 0)) pthread_join(tun_thread, NULL);
    for (int i = 0; i < 2; i++) {
        if (proxy_fds[i] >= 0) close(proxy_fds[i]);
        proxy_fds[i] = -1;
    }
    tun_fd = -1;
}

/* Returns {httpProxyPort, socksProxyPort}, or null when the core could not start. */
JNIEXPORT jintArray JNICALL
Java_tech_branolix_relyvpn_1kit_RelyVpnService_nativeStart(JNIEnv *env, jobject thiz, jint fd, jbyteArray config) {
    (void) thiz;
    int ports[2];
    jintArray result = NULL;
    pthread_mutex_lock(&core_lock);
    stop_core();
    if (fd >= 0 && (*env)->GetArrayLength(env, config) > 0) {
        proxy_fds[0] = listen_local(&ports[0]);
        proxy_fds[1] = listen_local(&ports[1]);
        if (proxy_fds[0] >= 0 && proxy_fds[1] >= 0) {
            tun_fd = fd;
            atomic_store(&up_bytes, 0);
            atomic_store(&down_bytes, 0);
            up_seen = down_seen = 0;
            up_seen_ms = down_seen_ms = now_ms();
            atomic_store(&running, 1);
            if (pthread_create(&tun_thread, NULL, tun_loop, NULL) == 0) {
                result = (*env)->NewIntArray(env, 2);
                (*env)->SetIntArrayRegion(env, result, 0, 2, ports);
            } else {
                atomic_store(&running, 0);
            }
        }
        if (!result) stop_core();
    }
    pthread_mutex_unlock(&core_lock);
    return result;
}

JNIEXPORT void JNICALL
Java_tech_branolix_relyvpn_1kit_RelyVpnService_nativeStop(JNIEnv *env, jobject thiz) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&core_lock);
    stop_core();
    pthread_mutex_unlock(&core_lock);
}

JNIEXPORT jlong JNICALL
Java_tech_branolix_relyvpn_1kit_RelyVpnService_nativeGetDownloadSpeed(JNIEnv *env, jobject thiz) {
    (void) env; (void) thiz;
    return take_rate(&down_bytes, &down_seen, &down_seen_ms);
}

JNIEXPORT jlong JNICALL
Java_tech_branolix_relyvpn_1kit_RelyVpnService_nativeGetUploadSpeed(JNIEnv *env, jobject thiz) {
    (void) env; (void) thiz;
    return take_rate(&up_bytes, &up_seen, &up_seen_ms);
}

/* Returns the flag as the core now holds it. */
JNIEXPORT jboolean JNICALL
Java_tech_branolix_relyvpn_1kit_RelyVpnService_nativeSetClusterEnabled(JNIEnv *env, jobject thiz, jboolean enabled) {
    (void) env; (void) thiz;
    atomic_store(&cluster_enabled, enabled ? 1 : 0);
    return atomic_load(&cluster_enabled) ? JNI_TRUE : JNI_FALSE;
}

/* Keeps the plugin and its boolean (int) method by name; a missing method throws NoSuchMethodError. */
JNIEXPORT void JNICALL
Java_tech_branolix_relyvpn_1kit_RelyVpnKitPlugin_setSpeedtestProtectSocketCallback(JNIEnv *env, jobject thiz, jstring name) {
    const char *method_name = (*env)->GetStringUTFChars(env, name, NULL);
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), method_name, "(I)Z");
    (*env)->ReleaseStringUTFChars(env, name, method_name);
    if (!method) return;
    pthread_mutex_lock(&core_lock);
    if (protect_target) (*env)->DeleteGlobalRef(env, protect_target);
    protect_target = (*env)->NewGlobalRef(env, thiz);
    protect_method = method;
    pthread_mutex_unlock(&core_lock);
}
