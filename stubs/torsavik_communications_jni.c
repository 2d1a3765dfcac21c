/* Stand-in for torsavik_communications_jni, the native library that the QUARC runtime supplies.
 * That runtime can't be had here: this file implements the 43 native methods of
 * com.torsavik.communications.TorsavikStream over TCP sockets on tcpip://HOST:PORT URIs only,
 * written from the callers in TorsavikStream.java. Built by the pom into target/native.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>

#define FN(name) JNICALL Java_com_torsavik_communications_TorsavikStream_##name
#define DEFAULT_BUFFER_SIZE 8000
#define WOULD_BLOCK (-2)

typedef struct {
    int fd, server, non_blocking, connecting, swap, format;
    char *out; size_t out_size, out_len;   /* send buffer and its pending bytes */
    char *in;  size_t in_len;              /* received bytes not yet consumed */
} entry;

/* Open streams: handle h names table[h - 1]; handles are never reused. */
static entry **table;
static jlong count;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void throw_io(JNIEnv *env, const char *what, int error) {
    char message[256];
    if (error) snprintf(message, sizeof message, "%s: %s", what, strerror(error));
    else snprintf(message, sizeof message, "%s", what);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

static entry *find(JNIEnv *env, jlong h, int quiet) {
    entry *e = NULL;
    pthread_mutex_lock(&lock);
    if (h > 0 && h <= count) e = table[h - 1];
    pthread_mutex_unlock(&lock);
    if (!e && !quiet) throw_io(env, "stream is not open", 0);
    return e;
}

static jlong add(int fd, int server, int non_blocking, int connecting, int send_size) {
    entry *e = calloc(1, sizeof *e), **grown;
    jlong h = 0;
    if (!e) return 0;
    e->fd = fd; e->server = server; e->non_blocking = non_blocking; e->connecting = connecting;
    e->out_size = send_size > 0 ? (size_t) send_size : DEFAULT_BUFFER_SIZE;
    if (!server && !(e->out = malloc(e->out_size))) { free(e); return 0; }
    pthread_mutex_lock(&lock);
    if ((grown = realloc(table, (count + 1) * sizeof *table))) { table = grown; table[count] = e; h = ++count; }
    pthread_mutex_unlock(&lock);
    if (!h) { free(e->out); free(e); }
    return h;
}

/* Resolves tcpip://HOST:PORT (anything after '/' or '?' ignored) and opens a socket for it. */
static int open_socket(JNIEnv *env, jstring uri, struct addrinfo **address) {
    const char *text = (*env)->GetStringUTFChars(env, uri, NULL);
    char host[256], *port;
    struct addrinfo hints = {0};
    int fd = -1, error;
    if (!text) return -1;
    if (strncmp(text, "tcpip://", 8) != 0 || strlen(text + 8) >= sizeof host) {
        throw_io(env, "unsupported URI (tcpip://HOST:PORT only)", 0);
    } else {
        strcpy(host, text + 8);
        host[strcspn(host, "/?")] = '\0';
        if (!(port = strrchr(host, ':')) || !port[1]) {
            throw_io(env, "URI names no port", 0);
        } else {
            *port++ = '\0';
            hints.ai_family = AF_UNSPEC;
            hints.ai_socktype = SOCK_STREAM;
            if ((error = getaddrinfo(host, port, &hints, address)) != 0) throw_io(env, gai_strerror(error), 0);
            else if ((fd = socket((*address)->ai_family, SOCK_STREAM, 0)) < 0) {
                throw_io(env, "socket", errno);
                freeaddrinfo(*address);
            }
        }
    }
    (*env)->ReleaseStringUTFChars(env, uri, text);
    return fd;
}

static void set_non_blocking(int fd, int on) {
    int flags = fcntl(fd, F_GETFL);
    fcntl(fd, F_SETFL, on ? flags | O_NONBLOCK : flags & ~O_NONBLOCK);
}

/* Writes out pending send data: 1 when all is out, 0 when a non-blocking socket is full, -1 on error. */
static int drain(entry *e) {
    size_t done = 0;
    ssize_t n;
    int result = 1;
    while (done < e->out_len) {
        n = send(e->fd, e->out + done, e->out_len - done, MSG_NOSIGNAL);
        if (n >= 0) done += (size_t) n;
        else if (errno == EINTR) continue;
        else { result = (errno == EAGAIN || errno == EWOULDBLOCK) && e->non_blocking ? 0 : -1; break; }
    }
    memmove(e->out, e->out + done, e->out_len - done);
    e->out_len -= done;
    return result;
}

static void swap_elements(char *data, size_t n, int size) {
    size_t i;
    int j;
    char c;
    for (i = 0; i < n; i++, data += size)
        for (j = 0; j < size / 2; j++) { c = data[j]; data[j] = data[size - 1 - j]; data[size - 1 - j] = c; }
}

/* Puts the elements of the array, or the one value when array is NULL, into the send buffer,
 * prefixed by minus their count as an int when prefix is set. */
static jint put(JNIEnv *env, jlong h, jarray array, const void *value, int size, int prefix) {
    entry *e = find(env, h, 0);
    jint n = array ? (*env)->GetArrayLength(env, array) : 1, counter = -n;
    size_t header = prefix ? 4 : 0, total = header + (size_t) n * size, done = 0, room;
    const void *elements;
    char *bytes;
    if (!e) return -1;
    if (e->server) { throw_io(env, "cannot send on a server stream", 0); return -1; }
    if (!(bytes = malloc(total ? total : 1))) { throw_io(env, "out of memory", 0); return -1; }
    memcpy(bytes, &counter, header);
    elements = array ? (*env)->GetPrimitiveArrayCritical(env, array, NULL) : value;
    memcpy(bytes + header, elements, (size_t) n * size);
    if (array) (*env)->ReleasePrimitiveArrayCritical(env, array, (void *) elements, JNI_ABORT);
    if (e->swap) {
        if (prefix) swap_elements(bytes, 1, 4);
        swap_elements(bytes + header, (size_t) n, size);
    }
    while (done < total) {
        if (e->out_size - e->out_len < (e->non_blocking ? total : 1) && drain(e) < 0) {
            free(bytes);
            throw_io(env, "send", errno);
            return -1;
        }
        if (e->non_blocking && e->out_size - e->out_len < total) { free(bytes); return WOULD_BLOCK; }
        room = e->out_size - e->out_len;
        if (room > total - done) room = total - done;
        memcpy(e->out + e->out_len, bytes + done, room);
        e->out_len += room;
        done += room;
    }
    free(bytes);
    return n;
}

/* Reads until `need` bytes are buffered: 1 when they are, 0 at end of stream first,
 * WOULD_BLOCK when a non-blocking stream has no more now, -1 on error (thrown). */
static int fill(JNIEnv *env, entry *e, size_t need) {
    char *grown;
    ssize_t n;
    if (e->server) { throw_io(env, "cannot receive on a server stream", 0); return -1; }
    if (need > e->in_len) {
        if (!(grown = realloc(e->in, need))) { throw_io(env, "out of memory", 0); return -1; }
        e->in = grown;
    }
    while (e->in_len < need) {
        n = recv(e->fd, e->in + e->in_len, need - e->in_len, 0);
        if (n > 0) e->in_len += (size_t) n;
        else if (n == 0) return 0;
        else if (errno == EINTR) continue;
        else if (errno == EAGAIN || errno == EWOULDBLOCK) return WOULD_BLOCK;
        else { throw_io(env, "receive", errno); return -1; }
    }
    return 1;
}

static void consume(entry *e, size_t n) {
    memmove(e->in, e->in + n, e->in_len - n);
    e->in_len -= n;
}

/* Receives elements into the array: all of it, or with prefix a count-prefixed array of which what fits is stored. */
static jint take(JNIEnv *env, jlong h, jarray array, int size, int prefix) {
    entry *e = find(env, h, 0);
    jint length = (*env)->GetArrayLength(env, array), counter;
    size_t n = (size_t) length, header = prefix ? 4 : 0, stored = n;
    int result;
    void *elements;
    if (!e) return -1;
    if (prefix) {
        if ((result = fill(env, e, 4)) != 1) return result;
        memcpy(&counter, e->in, 4);
        if (e->swap) swap_elements((char *) &counter, 1, 4);
        n = counter < 0 ? (size_t) -(jlong) counter : (size_t) counter;
        if (stored > n) stored = n;
    }
    if ((result = fill(env, e, header + n * size)) != 1) return result;
    if (e->swap) swap_elements(e->in + header, stored, size);
    elements = (*env)->GetPrimitiveArrayCritical(env, array, NULL);
    memcpy(elements, e->in + header, stored * size);
    (*env)->ReleasePrimitiveArrayCritical(env, array, elements, 0);
    consume(e, header + n * size);
    return (jint) stored;
}

static void close_entry(entry *e) {
    if (!e->server) {
        set_non_blocking(e->fd, 0);
        e->non_blocking = 0;
        drain(e);
    }
    close(e->fd);
    free(e->out);
    free(e->in);
    free(e);
}

JNIEXPORT jlong FN(do_1stream_1listen)(JNIEnv *env, jobject self, jlong stream, jstring uri, jboolean non_blocking) {
    struct addrinfo *address;
    int fd = open_socket(env, uri, &address), on = 1;
    jlong h;
    if (fd < 0) return 0;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
    if (bind(fd, address->ai_addr, address->ai_addrlen) < 0 || listen(fd, SOMAXCONN) < 0) {
        throw_io(env, "listen", errno);
        freeaddrinfo(address);
        close(fd);
        return 0;
    }
    freeaddrinfo(address);
    set_non_blocking(fd, non_blocking);
    if (!(h = add(fd, 1, non_blocking, 0, 0))) { close(fd); throw_io(env, "out of memory", 0); }
    return h;
}

JNIEXPORT jboolean FN(do_1stream_1connect)(JNIEnv *env, jobject self, jlong stream, jstring uri, jboolean non_blocking,
                                           jint send_buffer_size, jint receive_buffer_size) {
    struct addrinfo *address;
    int fd = open_socket(env, uri, &address), on = 1, connected, error;
    jlong h;
    if (fd < 0) return JNI_FALSE;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &on, sizeof on);
    set_non_blocking(fd, non_blocking);
    connected = connect(fd, address->ai_addr, address->ai_addrlen) == 0;
    error = errno;
    freeaddrinfo(address);
    if (!connected && !(non_blocking && error == EINPROGRESS)) {
        throw_io(env, "connect", error);
        close(fd);
        return JNI_FALSE;
    }
    if (!(h = add(fd, 0, non_blocking, !connected, send_buffer_size))) {
        close(fd);
        throw_io(env, "out of memory", 0);
        return JNI_FALSE;
    }
    (*env)->SetLongField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "stream", "J"), h);
    return connected ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong FN(do_1stream_1accept)(JNIEnv *env, jobject self, jlong stream, jint send_buffer_size,
                                       jint receive_buffer_size) {
    entry *e = find(env, stream, 0);
    int fd, on = 1;
    jlong h;
    if (!e) return 0;
    while ((fd = accept(e->fd, NULL, NULL)) < 0 && errno == EINTR) { }
    if (fd < 0) {
        if (e->non_blocking && (errno == EAGAIN || errno == EWOULDBLOCK)) return 0;
        throw_io(env, "accept", errno);
        return 0;
    }
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &on, sizeof on);
    set_non_blocking(fd, 0);
    if (!(h = add(fd, 0, 0, 0, send_buffer_size))) { close(fd); throw_io(env, "out of memory", 0); }
    return h;
}

JNIEXPORT void FN(do_1stream_1set_1swap_1bytes)(JNIEnv *env, jobject self, jlong stream, jboolean swap) {
    entry *e = find(env, stream, 0);
    if (e) e->swap = swap;
}

JNIEXPORT void FN(do_1stream_1set_1character_1format)(JNIEnv *env, jobject self, jlong stream, jint format) {
    entry *e = find(env, stream, 0);
    if (e) e->format = format;
}

JNIEXPORT jint FN(do_1stream_1get_1character_1format)(JNIEnv *env, jobject self, jlong stream) {
    entry *e = find(env, stream, 1);
    return e ? e->format : 0;
}

JNIEXPORT jint FN(do_1stream_1poll)(JNIEnv *env, jobject self, jlong stream, jdouble timeout, jint mask) {
    entry *e = find(env, stream, 0);
    struct pollfd p;
    int ready, error = 0, n;
    socklen_t length = sizeof error;
    if (!e) return -1;
    ready = mask & 1 && e->in_len > 0 ? 1 : 0;
    if (mask & 8 && !e->connecting && !e->server) ready |= 8;
    p.fd = e->fd;
    p.events = (mask & (1 | 4) ? POLLIN : 0) | (mask & (2 | 8 | 128) ? POLLOUT : 0);
    while ((n = poll(&p, 1, ready ? 0 : timeout < 0 ? -1 : (int) (timeout * 1000 + 0.5))) < 0 && errno == EINTR) { }
    if (n < 0) { throw_io(env, "poll", errno); return -1; }
    if (n == 0) return ready;
    if (e->connecting && p.revents & (POLLOUT | POLLERR | POLLHUP)) {
        getsockopt(e->fd, SOL_SOCKET, SO_ERROR, &error, &length);
        if (error) { throw_io(env, "connect", error); return -1; }
        e->connecting = 0;
        ready |= 8;
    }
    if (p.revents & (POLLIN | POLLERR | POLLHUP)) ready |= e->server ? 4 : 1;
    if (p.revents & POLLOUT && !e->server) ready |= 2 | 128;
    return ready & mask;
}

JNIEXPORT jint FN(do_1stream_1ignore)(JNIEnv *env, jobject self, jlong stream, jint num_bytes) {
    entry *e = find(env, stream, 0);
    int result;
    size_t n;
    if (!e) return -1;
    if ((result = fill(env, e, num_bytes > 0 ? (size_t) num_bytes : 0)) < 0) return result;
    n = e->in_len < (size_t) num_bytes ? e->in_len : (size_t) num_bytes;
    consume(e, n);
    return (jint) n;
}

JNIEXPORT jint FN(do_1receive_1bytes)(JNIEnv *env, jobject self, jlong stream, jintArray data) {
    entry *e = find(env, stream, 0);
    int result;
    jint value;
    if (!e) return -1;
    if ((result = fill(env, e, 1)) != 1) return result;
    value = (unsigned char) e->in[0];
    consume(e, 1);
    (*env)->SetIntArrayRegion(env, data, 0, 1, &value);
    return 1;
}

JNIEXPORT jint FN(do_1stream_1receive_1bytes)(JNIEnv *env, jobject self, jlong s, jbyteArray a) { return take(env, s, a, 1, 0); }
JNIEXPORT jint FN(do_1stream_1receive_1shorts)(JNIEnv *env, jobject self, jlong s, jshortArray a) { return take(env, s, a, 2, 0); }
JNIEXPORT jint FN(do_1stream_1receive_1ints)(JNIEnv *env, jobject self, jlong s, jintArray a) { return take(env, s, a, 4, 0); }
JNIEXPORT jint FN(do_1stream_1receive_1longs)(JNIEnv *env, jobject self, jlong s, jlongArray a) { return take(env, s, a, 8, 0); }
JNIEXPORT jint FN(do_1stream_1receive_1floats)(JNIEnv *env, jobject self, jlong s, jfloatArray a) { return take(env, s, a, 4, 0); }
JNIEXPORT jint FN(do_1stream_1receive_1doubles)(JNIEnv *env, jobject self, jlong s, jdoubleArray a) { return take(env, s, a, 8, 0); }

JNIEXPORT jint FN(do_1stream_1receive_1array_1bytes)(JNIEnv *env, jobject self, jlong s, jbyteArray a) { return take(env, s, a, 1, 1); }
JNIEXPORT jint FN(do_1stream_1receive_1array_1shorts)(JNIEnv *env, jobject self, jlong s, jshortArray a) { return take(env, s, a, 2, 1); }
JNIEXPORT jint FN(do_1stream_1receive_1array_1ints)(JNIEnv *env, jobject self, jlong s, jintArray a) { return take(env, s, a, 4, 1); }
JNIEXPORT jint FN(do_1stream_1receive_1array_1longs)(JNIEnv *env, jobject self, jlong s, jlongArray a) { return take(env, s, a, 8, 1); }
JNIEXPORT jint FN(do_1stream_1receive_1array_1floats)(JNIEnv *env, jobject self, jlong s, jfloatArray a) { return take(env, s, a, 4, 1); }
JNIEXPORT jint FN(do_1stream_1receive_1array_1doubles)(JNIEnv *env, jobject self, jlong s, jdoubleArray a) { return take(env, s, a, 8, 1); }

JNIEXPORT jint FN(do_1stream_1send_1bytes)(JNIEnv *env, jobject self, jlong s, jbyteArray a) { return put(env, s, a, NULL, 1, 0); }
JNIEXPORT jint FN(do_1stream_1send_1shorts)(JNIEnv *env, jobject self, jlong s, jshortArray a) { return put(env, s, a, NULL, 2, 0); }
JNIEXPORT jint FN(do_1stream_1send_1ints)(JNIEnv *env, jobject self, jlong s, jintArray a) { return put(env, s, a, NULL, 4, 0); }
JNIEXPORT jint FN(do_1stream_1send_1longs)(JNIEnv *env, jobject self, jlong s, jlongArray a) { return put(env, s, a, NULL, 8, 0); }
JNIEXPORT jint FN(do_1stream_1send_1floats)(JNIEnv *env, jobject self, jlong s, jfloatArray a) { return put(env, s, a, NULL, 4, 0); }
JNIEXPORT jint FN(do_1stream_1send_1doubles)(JNIEnv *env, jobject self, jlong s, jdoubleArray a) { return put(env, s, a, NULL, 8, 0); }

JNIEXPORT jint FN(do_1stream_1send_1array_1bytes)(JNIEnv *env, jobject self, jlong s, jbyteArray a) { return put(env, s, a, NULL, 1, 1); }
JNIEXPORT jint FN(do_1stream_1send_1array_1shorts)(JNIEnv *env, jobject self, jlong s, jshortArray a) { return put(env, s, a, NULL, 2, 1); }
JNIEXPORT jint FN(do_1stream_1send_1array_1ints)(JNIEnv *env, jobject self, jlong s, jintArray a) { return put(env, s, a, NULL, 4, 1); }
JNIEXPORT jint FN(do_1stream_1send_1array_1longs)(JNIEnv *env, jobject self, jlong s, jlongArray a) { return put(env, s, a, NULL, 8, 1); }
JNIEXPORT jint FN(do_1stream_1send_1array_1floats)(JNIEnv *env, jobject self, jlong s, jfloatArray a) { return put(env, s, a, NULL, 4, 1); }
JNIEXPORT jint FN(do_1stream_1send_1array_1doubles)(JNIEnv *env, jobject self, jlong s, jdoubleArray a) { return put(env, s, a, NULL, 8, 1); }

JNIEXPORT jint FN(do_1stream_1send_1byte)(JNIEnv *env, jobject self, jlong s, jbyte v) { return put(env, s, NULL, &v, 1, 0); }
JNIEXPORT jint FN(do_1stream_1send_1short)(JNIEnv *env, jobject self, jlong s, jshort v) { return put(env, s, NULL, &v, 2, 0); }
JNIEXPORT jint FN(do_1stream_1send_1int)(JNIEnv *env, jobject self, jlong s, jint v) { return put(env, s, NULL, &v, 4, 0); }
JNIEXPORT jint FN(do_1stream_1send_1long)(JNIEnv *env, jobject self, jlong s, jlong v) { return put(env, s, NULL, &v, 8, 0); }
JNIEXPORT jint FN(do_1stream_1send_1float)(JNIEnv *env, jobject self, jlong s, jfloat v) { return put(env, s, NULL, &v, 4, 0); }
JNIEXPORT jint FN(do_1stream_1send_1double)(JNIEnv *env, jobject self, jlong s, jdouble v) { return put(env, s, NULL, &v, 8, 0); }

JNIEXPORT jboolean FN(do_1stream_1flush)(JNIEnv *env, jobject self, jlong stream) {
    entry *e = find(env, stream, 0);
    int result;
    if (!e) return JNI_FALSE;
    if (e->server) return JNI_TRUE;
    if ((result = drain(e)) < 0) throw_io(env, "flush", errno);
    return result > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void FN(do_1stream_1shutdown)(JNIEnv *env, jobject self, jlong stream) {
    entry *e = find(env, stream, 0);
    if (!e || e->server) return;
    if (drain(e) < 0) throw_io(env, "shutdown", errno);
    shutdown(e->fd, SHUT_RDWR);
}

JNIEXPORT void FN(do_1stream_1close)(JNIEnv *env, jobject self, jlong stream) {
    entry *e = NULL;
    pthread_mutex_lock(&lock);
    if (stream > 0 && stream <= count) { e = table[stream - 1]; table[stream - 1] = NULL; }
    pthread_mutex_unlock(&lock);
    if (e) close_entry(e);
}

JNIEXPORT void FN(do_1stream_1close_1all)(JNIEnv *env, jobject self) {
    jlong h;
    for (h = 1; h <= count; h++) Java_com_torsavik_communications_TorsavikStream_do_1stream_1close(env, self, h);
}

// [EOF]
