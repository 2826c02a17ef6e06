/*
 * Stand-in for the native FIPS mesh node library (libdaldabex_fips_node), which this project can't
 * get. It holds one node per process with the natives FipsMeshPlugin declares: nativeStart reads
 * "listen: host:port" from the config and binds the node's UDP socket there (127.0.0.1 and a free
 * port when the key is absent), nativeAddress derives a node's loopback address 127.a.b.c from
 * its npub, nativeStatus reports the node's own state as JSON, nativeUdpFd hands the socket to
 * the VPN service to protect, and nativeStop closes it. It routes no mesh traffic of its own: the
 * service's proxy and direct endpoints reach other nodes at the addresses derived here.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define VERSION "fips-node-standin/0.1"

static int udp_fd = -1;
static int proxy_port;
static long long started_at;
static char listen_addr[64];

static void stop_node(void) {
  if (udp_fd >= 0) close(udp_fd);
  udp_fd = -1;
  proxy_port = 0;
  started_at = 0;
  listen_addr[0] = 0;
}

/* Copies the value after "key:" on its own line of the config into out; 0 when absent. */
static int config_value(const char *config, const char *key, char *out, size_t size) {
  size_t len = strlen(key);
  for (const char *line = config; line && *line; line = strchr(line, '\n') ? strchr(line, '\n') + 1 : NULL) {
    while (*line == ' ' || *line == '\t') line++;
    if (strncmp(line, key, len) != 0 || line[len] != ':') continue;
    const char *v = line + len + 1;
    while (*v == ' ' || *v == '"') v++;
    size_t n = strcspn(v, "\"\r\n #");
    if (n >= size) n = size - 1;
    memcpy(out, v, n);
    out[n] = 0;
    return 1;
  }
  return 0;
}

JNIEXPORT jstring JNICALL Java_org_daldabex_app_FipsMeshPlugin_nativeStart(JNIEnv *env, jclass cls,
    jstring configYaml, jint proxyPort) {
  const char *config = (*env)->GetStringUTFChars(env, configYaml, NULL);
  char value[64] = "127.0.0.1:0", error[160] = "";
  config_value(config, "listen", value, sizeof value);
  (*env)->ReleaseStringUTFChars(env, configYaml, config);

  stop_node();
  struct sockaddr_in addr = {.sin_family = AF_INET};
  char *colon = strrchr(value, ':');
  if (colon) *colon = 0;
  addr.sin_port = htons(colon ? atoi(colon + 1) : 0);
  if (inet_pton(AF_INET, value, &addr.sin_addr) != 1) {
    snprintf(error, sizeof error, "bad listen address: %s", value);
    return (*env)->NewStringUTF(env, error);
  }
  udp_fd = socket(AF_INET, SOCK_DGRAM, 0);
  if (udp_fd < 0 || bind(udp_fd, (struct sockaddr *)&addr, sizeof addr) != 0) {
    snprintf(error, sizeof error, "can't bind %s: %s", value, strerror(errno));
    stop_node();
    return (*env)->NewStringUTF(env, error);
  }
  socklen_t alen = sizeof addr;
  getsockname(udp_fd, (struct sockaddr *)&addr, &alen);
  snprintf(listen_addr, sizeof listen_addr, "%s:%d", value, ntohs(addr.sin_port));
  proxy_port = proxyPort;
  started_at = (long long)time(NULL) * 1000;
  return NULL;
}

JNIEXPORT jstring JNICALL Java_org_daldabex_app_FipsMeshPlugin_nativeAddress(JNIEnv *env, jclass cls,
    jstring npub) {
  const char *s = (*env)->GetStringUTFChars(env, npub, NULL);
  unsigned int h = 2166136261u; /* FNV-1a */
  for (const char *p = s; *p; p++) h = (h ^ (unsigned char)*p) * 16777619u;
  (*env)->ReleaseStringUTFChars(env, npub, s);
  char out[32];
  snprintf(out, sizeof out, "127.%u.%u.%u", (h >> 16) & 0xff, (h >> 8) & 0xff, h % 254 + 1);
  return (*env)->NewStringUTF(env, out);
}

JNIEXPORT void JNICALL Java_org_daldabex_app_FipsMeshPlugin_nativeStop(JNIEnv *env, jclass cls) {
  stop_node();
}

JNIEXPORT jstring JNICALL Java_org_daldabex_app_FipsMeshPlugin_nativeStatus(JNIEnv *env, jclass cls) {
  char out[256];
  snprintf(out, sizeof out, "{\"running\":%s,\"listen\":\"%s\",\"nodeProxyPort\":%d,\"nodeStartedAt\":%lld,\"version\":\"%s\"}",
      udp_fd >= 0 ? "true" : "false", listen_addr, proxy_port, started_at, VERSION);
  return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jint JNICALL Java_org_daldabex_app_FipsMeshPlugin_nativeUdpFd(JNIEnv *env, jclass cls) {
  return udp_fd;
}

JNIEXPORT jstring JNICALL Java_org_daldabex_app_FipsMeshPlugin_nativeVersion(JNIEnv *env, jclass cls) {
  return (*env)->NewStringUTF(env, VERSION);
}
