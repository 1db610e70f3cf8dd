/*
 * Replacement of the native library libems-lib that de.priritor.EMSLIB loads: it is not part of
 * this project. Linux only. Holds the native methods of de.priritor.sockets.ICMPSocket (a raw ICMP
 * socket) and de.priritor.tun.Tun (a TUN device). Built by build.sh beside it.
 */

#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <net/if.h>
#include <netinet/in.h>
#include <netinet/ip.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <linux/if_tun.h>

static void throwSocketException(JNIEnv *env, const char *what) {
	char msg[256];
	snprintf(msg, sizeof(msg), "%s: %s", what, strerror(errno));
	jclass cls = (*env)->FindClass(env, "java/net/SocketException");
	if (cls != NULL) {
		(*env)->ThrowNew(env, cls, msg);
	}
}

static int getIntField(JNIEnv *env, jobject obj, const char *name) {
	jclass cls = (*env)->GetObjectClass(env, obj);
	return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"));
}

static void setIntField(JNIEnv *env, jobject obj, const char *name, int value) {
	jclass cls = (*env)->GetObjectClass(env, obj);
	(*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"), value);
}

/* the 4 bytes of an IPv4 InetAddress; -1 if it is null or not IPv4 */
static int inetToIn(JNIEnv *env, jobject inet, struct in_addr *out) {
	if (inet == NULL) {
		return -1;
	}
	jclass cls = (*env)->GetObjectClass(env, inet);
	jmethodID mid = (*env)->GetMethodID(env, cls, "getAddress", "()[B");
	jbyteArray a = (jbyteArray) (*env)->CallObjectMethod(env, inet, mid);
	if (a == NULL || (*env)->GetArrayLength(env, a) != 4) {
		return -1;
	}
	(*env)->GetByteArrayRegion(env, a, 0, 4, (jbyte *) &out->s_addr);
	return 0;
}

static jobject inFromBytes(JNIEnv *env, const unsigned char *b) {
	jbyteArray a = (*env)->NewByteArray(env, 4);
	(*env)->SetByteArrayRegion(env, a, 0, 4, (const jbyte *) b);
	jclass cls = (*env)->FindClass(env, "java/net/InetAddress");
	jmethodID mid = (*env)->GetStaticMethodID(env, cls, "getByAddress", "([B)Ljava/net/InetAddress;");
	return (*env)->CallStaticObjectMethod(env, cls, mid, a);
}

/* Internet checksum (RFC 1071) of len bytes, in host order, ready to be stored high byte first */
static unsigned short cksum(const unsigned char *p, int len) {
	unsigned long sum = 0;
	int i;
	for (i = 0; i + 1 < len; i += 2) {
		sum += (p[i] << 8) | p[i + 1];
	}
	if (len & 1) {
		sum += p[len - 1] << 8;
	}
	while (sum >> 16) {
		sum = (sum & 0xffff) + (sum >> 16);
	}
	return (unsigned short) ~sum;
}

/* ---------------- de.priritor.sockets.ICMPSocket ---------------- */

JNIEXPORT void JNICALL Java_de_priritor_sockets_ICMPSocket_nativeCreate(JNIEnv *env, jobject self) {
	int fd = socket(AF_INET, SOCK_RAW, IPPROTO_ICMP);
	if (fd < 0) {
		throwSocketException(env, "cannot create raw ICMP socket");
		return;
	}
	setIntField(env, self, "fd", fd);
}

JNIEXPORT void JNICALL Java_de_priritor_sockets_ICMPSocket_nativeClose(JNIEnv *env, jobject self) {
	if (close(getIntField(env, self, "fd")) < 0) {
		throwSocketException(env, "close");
	}
}

JNIEXPORT jint JNICALL Java_de_priritor_sockets_ICMPSocket_nativeSetSODontFragment(JNIEnv *env, jobject self, jboolean enabled) {
	int v = enabled ? IP_PMTUDISC_DO : IP_PMTUDISC_DONT;
	return setsockopt(getIntField(env, self, "fd"), IPPROTO_IP, IP_MTU_DISCOVER, &v, sizeof(v));
}

JNIEXPORT jint JNICALL Java_de_priritor_sockets_ICMPSocket_nativeSetHdrIncl(JNIEnv *env, jobject self, jboolean hdrIncl) {
	int v = hdrIncl ? 1 : 0;
	return setsockopt(getIntField(env, self, "fd"), IPPROTO_IP, IP_HDRINCL, &v, sizeof(v));
}

JNIEXPORT jint JNICALL Java_de_priritor_sockets_ICMPSocket_nativeSend(JNIEnv *env, jobject self, jbyteArray data, jint length, jobject dest) {
	struct sockaddr_in sa;
	memset(&sa, 0, sizeof(sa));
	sa.sin_family = AF_INET;
	if (inetToIn(env, dest, &sa.sin_addr) < 0 || length < 0 || length > (*env)->GetArrayLength(env, data)) {
		return -1;
	}
	jbyte *buf = malloc(length > 0 ? length : 1);
	(*env)->GetByteArrayRegion(env, data, 0, length, buf);
	int n = sendto(getIntField(env, self, "fd"), buf, length, 0, (struct sockaddr *) &sa, sizeof(sa));
	free(buf);
	return n < 0 ? -1 : n;
}

JNIEXPORT jobject JNICALL Java_de_priritor_sockets_ICMPSocket_nativeReceive(JNIEnv *env, jobject self, jbyteArray buffer) {
	jclass cls = (*env)->FindClass(env, "de/priritor/sockets/ICMPSocketReceiveData");
	jobject rd = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	int len = (*env)->GetArrayLength(env, buffer);
	unsigned char *buf = malloc(len > 0 ? len : 1);
	/* a raw IPv4 socket hands back the whole packet, IP header included */
	int n = recv(getIntField(env, self, "fd"), buf, len, 0);
	if (n < 0) {
		n = -1;
	} else {
		(*env)->SetByteArrayRegion(env, buffer, 0, n, (jbyte *) buf);
		if (n >= 20) {
			(*env)->SetByteField(env, rd, (*env)->GetFieldID(env, cls, "tos", "B"), buf[1]);
			(*env)->SetObjectField(env, rd, (*env)->GetFieldID(env, cls, "srcaddr", "Ljava/net/InetAddress;"), inFromBytes(env, buf + 12));
			(*env)->SetObjectField(env, rd, (*env)->GetFieldID(env, cls, "dstaddr", "Ljava/net/InetAddress;"), inFromBytes(env, buf + 16));
		}
	}
	free(buf);
	(*env)->SetIntField(env, rd, (*env)->GetFieldID(env, cls, "length", "I"), n);
	return rd;
}

/* checksum of the IP header at offset; its length comes from the header's IHL */
JNIEXPORT jshort JNICALL Java_de_priritor_sockets_ICMPSocket_nativeCalculateChecksum(JNIEnv *env, jclass cls, jbyteArray data, jint offset) {
	jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
	int len = (p[offset] & 0x0f) * 4;
	unsigned short cs = cksum((unsigned char *) p + offset, len);
	(*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
	return (jshort) cs;
}

JNIEXPORT void JNICALL Java_de_priritor_sockets_ICMPSocket_nativeFixupChecksum(JNIEnv *env, jclass cls, jbyteArray data, jint offset) {
	int len = (*env)->GetArrayLength(env, data);
	jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
	unsigned short cs = cksum((unsigned char *) p + offset, len - offset);
	p[offset + 2] = (jbyte) (cs >> 8);
	p[offset + 3] = (jbyte) (cs & 0xff);
	(*env)->ReleaseByteArrayElements(env, data, p, 0);
}

JNIEXPORT jboolean JNICALL Java_de_priritor_sockets_ICMPSocket_nativeChecksumOK(JNIEnv *env, jclass cls, jbyteArray data, jint length) {
	jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
	unsigned short cs = cksum((unsigned char *) p, length);
	(*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
	return cs == 0 ? JNI_TRUE : JNI_FALSE;
}

/* ---------------- de.priritor.tun.Tun ---------------- */

/* an ifreq holding the device name of this Tun */
static void tunIfreq(JNIEnv *env, jobject self, struct ifreq *ifr) {
	memset(ifr, 0, sizeof(*ifr));
	jclass cls = (*env)->GetObjectClass(env, self);
	jstring name = (jstring) (*env)->GetObjectField(env, self, (*env)->GetFieldID(env, cls, "name", "Ljava/lang/String;"));
	if (name != NULL) {
		const char *s = (*env)->GetStringUTFChars(env, name, NULL);
		strncpy(ifr->ifr_name, s, IFNAMSIZ - 1);
		(*env)->ReleaseStringUTFChars(env, name, s);
	}
}

/* one interface ioctl on a scratch socket; 0 or -errno */
static int ifIoctl(unsigned long req, struct ifreq *ifr) {
	int s = socket(AF_INET, SOCK_DGRAM, 0);
	if (s < 0) {
		return -errno;
	}
	int r = ioctl(s, req, ifr) < 0 ? -errno : 0;
	close(s);
	return r;
}

static void setAddr(struct sockaddr *sa, struct in_addr a) {
	struct sockaddr_in *sin = (struct sockaddr_in *) sa;
	memset(sin, 0, sizeof(*sin));
	sin->sin_family = AF_INET;
	sin->sin_addr = a;
}

JNIEXPORT void JNICALL Java_de_priritor_tun_Tun_native_1open(JNIEnv *env, jobject self, jstring name) {
	struct ifreq ifr;
	memset(&ifr, 0, sizeof(ifr));
	ifr.ifr_flags = IFF_TUN | IFF_NO_PI;
	if (name != NULL) {
		const char *s = (*env)->GetStringUTFChars(env, name, NULL);
		strncpy(ifr.ifr_name, s, IFNAMSIZ - 1);
		(*env)->ReleaseStringUTFChars(env, name, s);
	}
	int fd = open("/dev/net/tun", O_RDWR);
	if (fd < 0) {
		setIntField(env, self, "fd", -errno);
		return;
	}
	if (ioctl(fd, TUNSETIFF, &ifr) < 0) {
		int e = errno;
		close(fd);
		setIntField(env, self, "fd", -e);
		return;
	}
	setIntField(env, self, "fd", fd);
	/* the kernel may have given another name (e.g. for "tun%d") */
	jclass cls = (*env)->GetObjectClass(env, self);
	(*env)->SetObjectField(env, self, (*env)->GetFieldID(env, cls, "name", "Ljava/lang/String;"), (*env)->NewStringUTF(env, ifr.ifr_name));
}

JNIEXPORT void JNICALL Java_de_priritor_tun_Tun_native_1close(JNIEnv *env, jobject self) {
	close(getIntField(env, self, "fd"));
	setIntField(env, self, "fd", -1);
}

/* sets address and netmask (vlsm is the prefix length) and brings the device up */
JNIEXPORT jint JNICALL Java_de_priritor_tun_Tun_native_1set_1ip(JNIEnv *env, jobject self, jobject ip, jint vlsm) {
	struct ifreq ifr;
	struct in_addr a;
	int r;
	if (inetToIn(env, ip, &a) < 0 || vlsm < 0 || vlsm > 32) {
		return -EINVAL;
	}
	tunIfreq(env, self, &ifr);
	setAddr(&ifr.ifr_addr, a);
	if ((r = ifIoctl(SIOCSIFADDR, &ifr)) < 0) {
		return r;
	}
	a.s_addr = htonl(vlsm == 0 ? 0 : 0xffffffffu << (32 - vlsm));
	setAddr(&ifr.ifr_netmask, a);
	if ((r = ifIoctl(SIOCSIFNETMASK, &ifr)) < 0) {
		return r;
	}
	if ((r = ifIoctl(SIOCGIFFLAGS, &ifr)) < 0) {
		return r;
	}
	ifr.ifr_flags |= IFF_UP | IFF_RUNNING;
	return ifIoctl(SIOCSIFFLAGS, &ifr);
}

JNIEXPORT jint JNICALL Java_de_priritor_tun_Tun_native_1set_1ptp(JNIEnv *env, jobject self, jobject ip) {
	struct ifreq ifr;
	struct in_addr a;
	if (inetToIn(env, ip, &a) < 0) {
		return -EINVAL;
	}
	tunIfreq(env, self, &ifr);
	setAddr(&ifr.ifr_dstaddr, a);
	return ifIoctl(SIOCSIFDSTADDR, &ifr);
}

JNIEXPORT jint JNICALL Java_de_priritor_tun_Tun_native_1set_1mtu(JNIEnv *env, jobject self, jint mtu) {
	struct ifreq ifr;
	tunIfreq(env, self, &ifr);
	ifr.ifr_mtu = mtu;
	return ifIoctl(SIOCSIFMTU, &ifr);
}

JNIEXPORT jint JNICALL Java_de_priritor_tun_Tun_native_1get_1mtu(JNIEnv *env, jobject self) {
	struct ifreq ifr;
	int r;
	tunIfreq(env, self, &ifr);
	if ((r = ifIoctl(SIOCGIFMTU, &ifr)) < 0) {
		return r;
	}
	return ifr.ifr_mtu;
}

/* one packet, plain IP (no packet-information prefix); its length or -errno */
JNIEXPORT jint JNICALL Java_de_priritor_tun_Tun_native_1read(JNIEnv *env, jobject self, jbyteArray buffer) {
	int len = (*env)->GetArrayLength(env, buffer);
	jbyte *buf = malloc(len > 0 ? len : 1);
	int n = read(getIntField(env, self, "fd"), buf, len);
	if (n < 0) {
		n = -errno;
	} else {
		(*env)->SetByteArrayRegion(env, buffer, 0, n, buf);
	}
	free(buf);
	return n;
}

JNIEXPORT jint JNICALL Java_de_priritor_tun_Tun_native_1write(JNIEnv *env, jobject self, jbyteArray buffer, jint bytes) {
	if (bytes < 0 || bytes > (*env)->GetArrayLength(env, buffer)) {
		return -EINVAL;
	}
	jbyte *buf = malloc(bytes > 0 ? bytes : 1);
	(*env)->GetByteArrayRegion(env, buffer, 0, bytes, buf);
	int n = write(getIntField(env, self, "fd"), buf, bytes);
	if (n < 0) {
		n = -errno;
	}
	free(buf);
	return n;
}
