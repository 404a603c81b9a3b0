/*
 * Stand-in for the device's native library "serial_port" behind com.calrorix.serialport.SerialPort:
 * open(path, baudrate, flags) opens the tty read/write, sets raw mode at that baud rate and
 * returns a java.io.FileDescriptor for it, or null (SerialPort then throws IOException).
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baudrate) {
    switch (baudrate) {
        case 1200: return B1200;
        case 2400: return B2400;
        case 4800: return B4800;
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        default: return 0;
    }
}

JNIEXPORT jobject JNICALL
Java_com_calrorix_serialport_SerialPort_open(JNIEnv *env, jclass clazz, jstring path, jint baudrate, jint flags) {
    speed_t speed = to_speed(baudrate);
    if (speed == 0 || path == NULL) return NULL;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    if (name == NULL) return NULL;
    int fd = open(name, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0) return NULL;

    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }

    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    if (fdClass == NULL) return NULL;
    jmethodID init = (*env)->GetMethodID(env, fdClass, "<init>", "()V");
    jfieldID field = (*env)->GetFieldID(env, fdClass, "fd", "I");
    if (init == NULL || field == NULL) return NULL;
    jobject result = (*env)->NewObject(env, fdClass, init);
    if (result != NULL) (*env)->SetIntField(env, result, field, fd);
    return result;
}
