/* libUSB: native part of jp.co.calvero.fs.UsbBotDev (Linux usbdevfs) */
#include <jni.h>
#include <sys/ioctl.h>
#include <linux/usbdevice_fs.h>

/* エンドポイントのSTALLを解除する。失敗時は -1 */
JNIEXPORT jint JNICALL
Java_jp_co_calvero_fs_UsbBotDev_nativeClearHalt(JNIEnv *env, jclass cls, jint fd, jint endpoint)
{
	unsigned int ep = (unsigned int)endpoint;

	(void)env;
	(void)cls;
	if (ioctl(fd, USBDEVFS_CLEAR_HALT, &ep) < 0)
		return -1;
	return 0;
}
