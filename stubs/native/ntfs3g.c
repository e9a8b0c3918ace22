/*
 * Stand-in for the NTFS-3G plug-in library libNTFS-3G.so (tests only).
 *
 * On a device this library comes from a separate plug-in app (File.requestNTFS3G / File.receiveNTFS3G)
 * and File.init loads it with System.load. Here it is built by the Maven build from this file on Debian's
 * libntfs-3g (package ntfs-3g-dev). It implements the natives of jp.co.calvero.fs.ntfs3g FUSE-style: every
 * call takes a path, opens what it needs and closes it again. All device I/O goes through the Java
 * Transactor handed to init (a custom ntfs_device_operations); nothing here touches a file or a device.
 */
#include <sys/types.h>
#include <sys/stat.h>
#include <time.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <jni.h>

#include <ntfs-3g/types.h>
#include <ntfs-3g/device.h>
#include <ntfs-3g/volume.h>
#include <ntfs-3g/inode.h>
#include <ntfs-3g/dir.h>
#include <ntfs-3g/attrib.h>
#include <ntfs-3g/unistr.h>
#include <ntfs-3g/ntfstime.h>
#include <ntfs-3g/logging.h>

#define CTX_MAGIC	0x4e544653	/* "NTFS" */
#define FIP_MAGIC	0x46495021	/* "FIP!" */
#define CHUNK		(256 * 1024)	/* bytes per Transactor call */

/* One mounted volume; the handle (twp) Java keeps is a pointer to it. */
typedef struct {
	uint32_t magic;
	pthread_mutex_t lock;	/* libntfs-3g is not thread-safe: every entry point holds this */
	JNIEnv *env;		/* env of the JNI call in progress, used by the device ops */
	jobject tr;		/* global ref of the Transactor */
	jmethodID mOpen, mClose, mPread, mPwrite, mSync;
	jbyteArray scratch;	/* global ref, CHUNK bytes */
	jclass cStat, cStatvfs, cFile;
	jmethodID ctorStat, ctorStatvfs, ctorFile;
	ntfs_volume *vol;
} ctx_t;

/* An open file: only its MFT reference is kept, the inode is opened per call. */
typedef struct {
	uint32_t magic;
	MFT_REF mref;
} fip_t;

/* ---- device operations over the Transactor ---- */

static int jfail(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return 1;
	}
	return 0;
}

static int dev_open(struct ntfs_device *dev, int flags)
{
	ctx_t *c = dev->d_private;
	JNIEnv *env = c->env;
	jint r = (*env)->CallIntMethod(env, c->tr, c->mOpen);
	if (jfail(env) || r != 0) {
		errno = EIO;
		return -1;
	}
	NDevSetOpen(dev);
	if ((flags & O_ACCMODE) == O_RDONLY)
		NDevSetReadOnly(dev);
	return 0;
}

static int dev_close(struct ntfs_device *dev)
{
	ctx_t *c = dev->d_private;
	JNIEnv *env = c->env;
	(*env)->CallIntMethod(env, c->tr, c->mClose);
	jfail(env);
	NDevClearOpen(dev);
	return 0;
}

static s64 dev_seek(struct ntfs_device *dev, s64 offset, int whence)
{
	return 0;
}

static s64 dev_io(struct ntfs_device *dev, void *buf, s64 count, s64 offset, int write)
{
	ctx_t *c = dev->d_private;
	JNIEnv *env = c->env;
	s64 done = 0;
	while (done < count) {
		jlong n = count - done > CHUNK ? CHUNK : count - done;
		jlong got;
		if (write) {
			(*env)->SetByteArrayRegion(env, c->scratch, 0, n, (jbyte *)buf + done);
			got = (*env)->CallLongMethod(env, c->tr, c->mPwrite, c->scratch, n, (jlong)(offset + done));
		} else {
			got = (*env)->CallLongMethod(env, c->tr, c->mPread, c->scratch, n, (jlong)(offset + done));
			if (!(*env)->ExceptionCheck(env) && got > 0)
				(*env)->GetByteArrayRegion(env, c->scratch, 0, got > n ? n : got, (jbyte *)buf + done);
		}
		if (jfail(env))
			got = 0;
		if (got > 0)
			done += got > n ? n : got;
		if (got < n) {
			errno = EIO;
			return done > 0 ? done : -1;
		}
	}
	if (write)
		NDevSetDirty(dev);
	return done;
}

static s64 dev_pread(struct ntfs_device *dev, void *buf, s64 count, s64 offset)
{
	return dev_io(dev, buf, count, offset, 0);
}

static s64 dev_pwrite(struct ntfs_device *dev, const void *buf, s64 count, s64 offset)
{
	return dev_io(dev, (void *)buf, count, offset, 1);
}

static s64 dev_read(struct ntfs_device *dev, void *buf, s64 count)
{
	errno = EIO;
	return -1;
}

static s64 dev_write(struct ntfs_device *dev, const void *buf, s64 count)
{
	errno = EIO;
	return -1;
}

static int dev_sync(struct ntfs_device *dev)
{
	ctx_t *c = dev->d_private;
	JNIEnv *env = c->env;
	jint r = (*env)->CallIntMethod(env, c->tr, c->mSync);
	if (jfail(env) || r != 0) {
		errno = EIO;
		return -1;
	}
	NDevClearDirty(dev);
	return 0;
}

static int dev_stat(struct ntfs_device *dev, struct stat *buf)
{
	errno = EOPNOTSUPP;
	return -1;
}

static int dev_ioctl(struct ntfs_device *dev, unsigned long request, void *argp)
{
	errno = EOPNOTSUPP;
	return -1;
}

static struct ntfs_device_operations g_ops = {
	.open = dev_open, .close = dev_close, .seek = dev_seek, .read = dev_read, .write = dev_write,
	.pread = dev_pread, .pwrite = dev_pwrite, .sync = dev_sync, .stat = dev_stat, .ioctl = dev_ioctl,
};

/* ---- helpers ---- */

static ctx_t *enter(JNIEnv *env, jlong twp)
{
	ctx_t *c = (ctx_t *)(intptr_t)twp;
	if (c == NULL || c->magic != CTX_MAGIC)
		return NULL;
	pthread_mutex_lock(&c->lock);
	c->env = env;
	return c;
}

static void leave(ctx_t *c)
{
	pthread_mutex_unlock(&c->lock);
}

static char *utf(JNIEnv *env, jstring s)
{
	if (s == NULL)
		return NULL;
	const char *p = (*env)->GetStringUTFChars(env, s, NULL);
	if (p == NULL)
		return NULL;
	char *r = strdup(p);
	(*env)->ReleaseStringUTFChars(env, s, p);
	return r;
}

static int neg(void)
{
	return errno > 0 ? -errno : -EIO;
}

static ntfs_inode *lookup(ctx_t *c, const char *path)
{
	return ntfs_pathname_to_inode(c->vol, NULL, path);
}

/* Splits path into its parent directory inode and leaf name (UTF-16LE, malloc'ed). */
static ntfs_inode *parentOf(ctx_t *c, char *path, ntfschar **leaf, int *len)
{
	char *slash = strrchr(path, '/');
	const char *name = slash ? slash + 1 : path;
	*leaf = NULL;
	*len = ntfs_mbstoucs(name, leaf);
	if (*len <= 0 || *len > 255) {
		free(*leaf);
		*leaf = NULL;
		errno = EINVAL;
		return NULL;
	}
	ntfs_inode *dir;
	if (slash == NULL || slash == path)
		dir = lookup(c, "/");
	else {
		*slash = '\0';
		dir = lookup(c, path);
		*slash = '/';
	}
	if (dir == NULL) {
		free(*leaf);
		*leaf = NULL;
	}
	return dir;
}

static int isDir(ntfs_inode *ni)
{
	return (ni->mrec->flags & MFT_RECORD_IS_DIRECTORY) != 0;
}

static jobject newFile(JNIEnv *env, ctx_t *c, jobject thiz, ntfs_inode *ni)
{
	fip_t *f = malloc(sizeof(fip_t));
	if (f == NULL)
		return NULL;
	f->magic = FIP_MAGIC;
	f->mref = ni->mft_no;
	jobject o = (*env)->NewObject(env, c->cFile, c->ctorFile, thiz, (jlong)(intptr_t)f);
	if (o == NULL)
		free(f);
	return o;
}

static fip_t *fipOf(jlong fip)
{
	fip_t *f = (fip_t *)(intptr_t)fip;
	return (f != NULL && f->magic == FIP_MAGIC) ? f : NULL;
}

static jclass globalClass(JNIEnv *env, const char *name)
{
	jclass l = (*env)->FindClass(env, name);
	if (l == NULL)
		return NULL;
	jclass g = (*env)->NewGlobalRef(env, l);
	(*env)->DeleteLocalRef(env, l);
	return g;
}

static void freeCtx(JNIEnv *env, ctx_t *c)
{
	if (c->tr) (*env)->DeleteGlobalRef(env, c->tr);
	if (c->scratch) (*env)->DeleteGlobalRef(env, c->scratch);
	if (c->cStat) (*env)->DeleteGlobalRef(env, c->cStat);
	if (c->cStatvfs) (*env)->DeleteGlobalRef(env, c->cStatvfs);
	if (c->cFile) (*env)->DeleteGlobalRef(env, c->cFile);
	c->magic = 0;
	pthread_mutex_destroy(&c->lock);
	free(c);
}

/* ---- natives ---- */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	ntfs_log_set_handler(ntfs_log_handler_null);
	return JNI_VERSION_1_6;
}

JNIEXPORT jlong JNICALL Java_jp_co_calvero_fs_ntfs3g_init(JNIEnv *env, jobject thiz, jobject tr)
{
	if (tr == NULL)
		return 0;
	ctx_t *c = calloc(1, sizeof(ctx_t));
	if (c == NULL)
		return 0;
	pthread_mutex_init(&c->lock, NULL);
	c->magic = CTX_MAGIC;
	c->env = env;
	c->tr = (*env)->NewGlobalRef(env, tr);
	jclass tc = (*env)->GetObjectClass(env, tr);
	c->mOpen = (*env)->GetMethodID(env, tc, "open", "()I");
	c->mClose = (*env)->GetMethodID(env, tc, "close", "()I");
	c->mPread = (*env)->GetMethodID(env, tc, "pread", "([BJJ)J");
	c->mPwrite = (*env)->GetMethodID(env, tc, "pwrite", "([BJJ)J");
	c->mSync = (*env)->GetMethodID(env, tc, "sync", "()I");
	(*env)->DeleteLocalRef(env, tc);
	jbyteArray a = (*env)->NewByteArray(env, CHUNK);
	if (a != NULL) {
		c->scratch = (*env)->NewGlobalRef(env, a);
		(*env)->DeleteLocalRef(env, a);
	}
	c->cStat = globalClass(env, "jp/co/calvero/fs/ntfs3g$stat");
	c->cStatvfs = globalClass(env, "jp/co/calvero/fs/ntfs3g$statvfs");
	c->cFile = globalClass(env, "jp/co/calvero/fs/ntfs3g$file");
	if (c->cStat && c->cStatvfs && c->cFile) {
		c->ctorStat = (*env)->GetMethodID(env, c->cStat, "<init>", "(Ljp/co/calvero/fs/ntfs3g;IJJJ)V");
		c->ctorStatvfs = (*env)->GetMethodID(env, c->cStatvfs, "<init>", "(Ljp/co/calvero/fs/ntfs3g;JJJ)V");
		c->ctorFile = (*env)->GetMethodID(env, c->cFile, "<init>", "(Ljp/co/calvero/fs/ntfs3g;J)V");
	}
	if (jfail(env) || !c->mOpen || !c->mClose || !c->mPread || !c->mPwrite || !c->mSync || !c->scratch
			|| !c->ctorStat || !c->ctorStatvfs || !c->ctorFile) {
		freeCtx(env, c);
		return 0;
	}
	struct ntfs_device *dev = ntfs_device_alloc("ntfs3g-jni", 0, &g_ops, c);
	if (dev != NULL) {
		c->vol = ntfs_device_mount(dev, NTFS_MNT_RECOVER | NTFS_MNT_MAY_RDONLY);
		if (c->vol == NULL)
			ntfs_device_free(dev);
	}
	if (c->vol == NULL) {
		freeCtx(env, c);
		return 0;
	}
	ntfs_volume_get_free_space(c->vol);
	ntfs_set_ignore_case(c->vol);
	return (jlong)(intptr_t)c;
}

JNIEXPORT jboolean JNICALL Java_jp_co_calvero_fs_ntfs3g_term(JNIEnv *env, jobject thiz, jlong twp)
{
	ctx_t *c = enter(env, twp);
	if (c == NULL)
		return JNI_FALSE;
	if (ntfs_umount(c->vol, FALSE) != 0)
		ntfs_log_error("umount failed: %s\n", strerror(errno));
	leave(c);
	freeCtx(env, c);
	return JNI_TRUE;
}

typedef struct {
	jchar *buf;	/* names, each as a length then its UTF-16 units */
	size_t len, cap;
} names_t;

static int filldir(void *dirent, const ntfschar *name, const int len, const int type, const s64 pos,
		const MFT_REF mref, const unsigned dt_type)
{
	names_t *n = dirent;
	if (type == FILE_NAME_DOS || MREF(mref) < FILE_first_user)
		return 0;
	if (n->len + len + 1 > n->cap) {
		size_t cap = (n->cap + len + 1) * 2;
		jchar *b = realloc(n->buf, cap * sizeof(jchar));
		if (b == NULL)
			return -1;
		n->buf = b;
		n->cap = cap;
	}
	n->buf[n->len++] = (jchar)len;
	for (int i = 0; i < len; i++)
		n->buf[n->len++] = le16_to_cpu(name[i]);
	return 0;
}

JNIEXPORT jobjectArray JNICALL Java_jp_co_calvero_fs_ntfs3g_readdir(JNIEnv *env, jobject thiz, jlong twp, jstring jpath)
{
	ctx_t *c = enter(env, twp);
	if (c == NULL)
		return NULL;
	jobjectArray r = NULL;
	names_t n = { NULL, 0, 0 };
	char *path = utf(env, jpath);
	ntfs_inode *ni = path ? lookup(c, path) : NULL;
	if (ni != NULL) {
		s64 pos = 0;
		ntfschar *locase = c->vol->locase;
		c->vol->locase = NULL;	/* with it ntfs_readdir lists lower-cased names; lookups keep ignoring case */
		int ok = isDir(ni) && ntfs_readdir(ni, &pos, &n, filldir) == 0;
		c->vol->locase = locase;
		ntfs_inode_close(ni);
		if (ok) {
			size_t count = 0;
			for (size_t i = 0; i < n.len; i += n.buf[i] + 1)
				count++;
			jclass sc = (*env)->FindClass(env, "java/lang/String");
			r = (*env)->NewObjectArray(env, count, sc, NULL);
			size_t k = 0;
			for (size_t i = 0; r != NULL && i < n.len; i += n.buf[i] + 1) {
				jstring s = (*env)->NewString(env, n.buf + i + 1, n.buf[i]);
				(*env)->SetObjectArrayElement(env, r, k++, s);
				(*env)->DeleteLocalRef(env, s);
			}
		}
	}
	free(n.buf);
	free(path);
	leave(c);
	return r;
}

JNIEXPORT jobject JNICALL Java_jp_co_calvero_fs_ntfs3g_getattr(JNIEnv *env, jobject thiz, jlong twp, jstring jpath)
{
	ctx_t *c = enter(env, twp);
	if (c == NULL)
		return NULL;
	jobject r = NULL;
	char *path = utf(env, jpath);
	ntfs_inode *ni = path ? lookup(c, path) : NULL;
	if (ni != NULL) {
		u32 fl = le32_to_cpu(ni->flags);
		int mode = isDir(ni) ? (S_IFDIR | 0755) : (S_IFREG | 0644);
		s64 size = 0;
		if (fl & le32_to_cpu(FILE_ATTR_REPARSE_POINT))
			mode = S_IFLNK | 0777;
		else if (!isDir(ni)) {
			ntfs_attr *na = ntfs_attr_open(ni, AT_DATA, AT_UNNAMED, 0);
			if (na != NULL) {
				size = na->data_size;
				ntfs_attr_close(na);
			}
		}
		if (fl & le32_to_cpu(FILE_ATTR_READONLY)) mode |= 0x10000000;
		if (fl & le32_to_cpu(FILE_ATTR_HIDDEN)) mode |= 0x20000000;
		if (fl & le32_to_cpu(FILE_ATTR_SYSTEM)) mode |= 0x40000000;
		if (fl & le32_to_cpu(FILE_ATTR_ARCHIVE)) mode |= (int)0x80000000;
		jlong atime = ntfs2timespec(ni->last_access_time).tv_sec;
		jlong mtime = ntfs2timespec(ni->last_data_change_time).tv_sec;
		ntfs_inode_close(ni);
		r = (*env)->NewObject(env, c->cStat, c->ctorStat, thiz, (jint)mode, (jlong)size, atime, mtime);
	}
	free(path);
	leave(c);
	return r;
}

JNIEXPORT jobject JNICALL Java_jp_co_calvero_fs_ntfs3g_open(JNIEnv *env, jobject thiz, jlong twp, jstring jpath)
{
	ctx_t *c = enter(env, twp);
	if (c == NULL)
		return NULL;
	jobject r = NULL;
	char *path = utf(env, jpath);
	ntfs_inode *ni = path ? lookup(c, path) : NULL;
	if (ni != NULL) {
		if (!isDir(ni))
			r = newFile(env, c, thiz, ni);
		ntfs_inode_close(ni);
	}
	if (r == NULL && !(*env)->ExceptionCheck(env)) {
		jclass ex = (*env)->FindClass(env, "java/io/IOException");
		if (ex != NULL)
			(*env)->ThrowNew(env, ex, path ? path : "open");
	}
	free(path);
	leave(c);
	return r;
}

/* Creates a regular file or a directory: 0 or -errno. */
static int makeNode(ctx_t *c, char *path, mode_t type)
{
	ntfschar *leaf;
	int len, r;
	ntfs_inode *dir = parentOf(c, path, &leaf, &len), *ni = NULL;
	if (dir == NULL)
		return neg();
	if (ntfs_forbidden_names(c->vol, leaf, len, TRUE))
		errno = EINVAL;
	else
		ni = ntfs_create(dir, const_cpu_to_le32(0), leaf, len, type);
	r = ni == NULL || ntfs_inode_close_in_dir(ni, dir) ? neg() : 0;
	ntfs_inode_close(dir);
	free(leaf);
	return r;
}

JNIEXPORT jobject JNICALL Java_jp_co_calvero_fs_ntfs3g_create(JNIEnv *env, jobject thiz, jlong twp, jstring jpath)
{
	ctx_t *c = enter(env, twp);
	if (c == NULL)
		return NULL;
	jobject r = NULL;
	char *path = utf(env, jpath);
	if (path != NULL && makeNode(c, path, S_IFREG) == 0) {
		ntfs_inode *ni = lookup(c, path);
		if (ni != NULL) {
			r = newFile(env, c, thiz, ni);
			ntfs_inode_close(ni);
		}
	}
	free(path);
	leave(c);
	return r;
}

JNIEXPORT jint JNICALL Java_jp_co_calvero_fs_ntfs3g_mkdir(JNIEnv *env, jobject thiz, jlong twp, jstring jpath)
{
	ctx_t *c = enter(env, twp);
	if (c == NULL)
		return -EINVAL;
	char *path = utf(env, jpath);
	int r = path != NULL ? makeNode(c, path, S_IFDIR) : -EINVAL;
	free(path);
	leave(c);
	return r;
}

static jint readWrite(JNIEnv *env, jlong twp, jbyteArray buf, jint size, jlong offset, jlong fip, int write)
{
	ctx_t *c = enter(env, twp);
	if (c == NULL)
		return -EINVAL;
	fip_t *f = fipOf(fip);
	jint r = -EBADF;
	char *tmp = NULL;
	ntfs_inode *ni = NULL;
	ntfs_attr *na = NULL;
	if (f == NULL || buf == NULL || size < 0 || size > (*env)->GetArrayLength(env, buf))
		goto out;
	r = -EIO;
	if ((tmp = malloc(size ? size : 1)) == NULL
			|| (ni = ntfs_inode_open(c->vol, f->mref)) == NULL
			|| (na = ntfs_attr_open(ni, AT_DATA, AT_UNNAMED, 0)) == NULL)
		goto out;
	s64 done = 0, n = 0;
	if (write)
		(*env)->GetByteArrayRegion(env, buf, 0, size, (jbyte *)tmp);
	while (done < size) {
		n = write ? ntfs_attr_pwrite(na, offset + done, size - done, tmp + done)
				: ntfs_attr_pread(na, offset + done, size - done, tmp + done);
		if (n <= 0)
			break;
		done += n;
	}
	if (write) {
		r = done == size ? size : -EIO;
		ntfs_inode_update_times(ni, NTFS_UPDATE_MCTIME);
	} else {
		r = done > 0 || n == 0 ? done : neg();
		if (done > 0)
			(*env)->SetByteArrayRegion(env, buf, 0, done, (jbyte *)tmp);
	}
out:
	if (na) ntfs_attr_close(na);
	if (ni) ntfs_inode_close(ni);
	free(tmp);
	leave(c);
	return r;
}

JNIEXPORT jint JNICALL Java_jp_co_calvero_fs_ntfs3g_read(JNIEnv *env, jobject thiz, jlong twp, jstring path,
		jbyteArray buf, jint size, jlong offset, jlong fip)
{
	return readWrite(env, twp, buf, size, offset, fip, 0);
}

JNIEXPORT jint JNICALL Java_jp_co_calvero_fs_ntfs3g_write(JNIEnv *env, jobject thiz, jlong twp, jstring path,
		jbyteArray buf, jint size, jlong offset, jlong fip)
{
	return readWrite(env, twp, buf, size, offset, fip, 1);
}

JNIEXPORT jint JNICALL Java_jp_co_calvero_fs_ntfs3g_release(JNIEnv *env, jobject thiz, jlong twp, jstring path, jlong fip)
{
	fip_t *f = fipOf(fip);
	if (f == NULL)
		return -EBADF;
	f->magic = 0;
	free(f);
	return 0;
}

/* Deletes a file (dir == 0) or an empty directory (dir == 1). */
static jint removeNode(JNIEnv *env, jlong twp, jstring jpath, int dir)
{
	ctx_t *c = enter(env, twp);
	if (c == NULL)
		return -EINVAL;
	int r = -ENOENT;
	char *path = utf(env, jpath);
	ntfs_inode *ni = path ? lookup(c, path) : NULL;
	if (ni != NULL) {
		ntfschar *leaf;
		int len;
		ntfs_inode *pi;
		if (isDir(ni) != dir) {
			r = dir ? -ENOTDIR : -EISDIR;
			ntfs_inode_close(ni);
		} else if ((pi = parentOf(c, path, &leaf, &len)) == NULL) {
			r = neg();
			ntfs_inode_close(ni);
		} else {
			r = ntfs_delete(c->vol, path, ni, pi, leaf, len) ? neg() : 0;	/* closes ni and pi */
			free(leaf);
		}
	}
	free(path);
	leave(c);
	return r;
}

JNIEXPORT jint JNICALL Java_jp_co_calvero_fs_ntfs3g_unlink(JNIEnv *env, jobject thiz, jlong twp, jstring path)
{
	return removeNode(env, twp, path, 0);
}

JNIEXPORT jint JNICALL Java_jp_co_calvero_fs_ntfs3g_rmdir(JNIEnv *env, jobject thiz, jlong twp, jstring path)
{
	return removeNode(env, twp, path, 1);
}

JNIEXPORT jint JNICALL Java_jp_co_calvero_fs_ntfs3g_rename(JNIEnv *env, jobject thiz, jlong twp, jstring jfrom, jstring jto)
{
	ctx_t *c = enter(env, twp);
	if (c == NULL)
		return -EINVAL;
	int r = -ENOENT;
	char *from = utf(env, jfrom), *to = utf(env, jto);
	ntfs_inode *ni = from && to ? lookup(c, from) : NULL, *ti;
	if (ni != NULL) {
		ntfschar *uold = NULL, *unew = NULL;
		int olen, nlen;
		ntfs_inode *dnew = NULL, *dold = NULL;
		if ((ti = lookup(c, to)) != NULL) {
			ntfs_inode_close(ti);
			r = -EEXIST;
		} else if ((dnew = parentOf(c, to, &unew, &nlen)) == NULL
				|| ntfs_link(ni, dnew, unew, nlen) != 0) {
			r = neg();
		} else {
			ntfs_inode_close(dnew);
			dnew = NULL;
			if ((dold = parentOf(c, from, &uold, &olen)) == NULL)
				r = neg();
			else {
				r = ntfs_delete(c->vol, from, ni, dold, uold, olen) ? neg() : 0;	/* closes ni and dold */
				ni = NULL;
			}
		}
		if (dnew) ntfs_inode_close(dnew);
		if (ni) ntfs_inode_close(ni);
		free(uold);
		free(unew);
	}
	free(from);
	free(to);
	leave(c);
	return r;
}

JNIEXPORT jint JNICALL Java_jp_co_calvero_fs_ntfs3g_utime(JNIEnv *env, jobject thiz, jlong twp, jstring jpath,
		jlong accessed, jlong updated)
{
	ctx_t *c = enter(env, twp);
	if (c == NULL)
		return -EINVAL;
	int r = -ENOENT;
	char *path = utf(env, jpath);
	ntfs_inode *ni = path ? lookup(c, path) : NULL;
	if (ni != NULL) {
		struct timespec a = { accessed, 0 }, m = { updated, 0 };
		ni->last_access_time = timespec2ntfs(a);
		ni->last_data_change_time = timespec2ntfs(m);
		ni->last_mft_change_time = ntfs_current_time();
		NInoFileNameSetDirty(ni);
		ntfs_inode_mark_dirty(ni);
		r = ntfs_inode_close(ni) ? neg() : 0;
	}
	free(path);
	leave(c);
	return r;
}

JNIEXPORT jstring JNICALL Java_jp_co_calvero_fs_ntfs3g_volname(JNIEnv *env, jobject thiz, jlong twp)
{
	ctx_t *c = enter(env, twp);
	if (c == NULL)
		return NULL;
	ntfschar *u = NULL;
	int len = c->vol->vol_name ? ntfs_mbstoucs(c->vol->vol_name, &u) : 0;
	jchar *j = malloc((len > 0 ? len : 1) * sizeof(jchar));
	for (int i = 0; j != NULL && i < len; i++)
		j[i] = le16_to_cpu(u[i]);
	jstring r = (*env)->NewString(env, j, j != NULL && len > 0 ? len : 0);
	free(j);
	free(u);
	leave(c);
	return r;
}

JNIEXPORT jobject JNICALL Java_jp_co_calvero_fs_ntfs3g_statfs(JNIEnv *env, jobject thiz, jlong twp)
{
	ctx_t *c = enter(env, twp);
	if (c == NULL)
		return NULL;
	jobject r = (*env)->NewObject(env, c->cStatvfs, c->ctorStatvfs, thiz, (jlong)c->vol->cluster_size,
			(jlong)c->vol->nr_clusters, (jlong)c->vol->free_clusters);
	leave(c);
	return r;
}
