/*
 * Stand-in for CWinUtil.dll, the native Windows library behind com.valbetro.util.CWinUtil.
 * It implements CWinUtil's two native methods for this (Linux) machine and fills the RO object
 * the way ResService and DriveInfo read it:
 *   getMemCPUC:       RO.i1 = CPU use in percent, RO.l1 = total memory in MB, RO.l2 = free memory in MB
 *   getAllDriveInfoC: RO.str1 = "drive,type,total,free&..." for each mounted disk file system,
 *                     sizes in MB
 * The Maven build compiles it with gcc to 001_com/runenv/CWinUtil.dll, where CWinUtil loads it.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <mntent.h>
#include <sys/statvfs.h>

static int readCpu(unsigned long long *idle, unsigned long long *total) {
	unsigned long long v[8] = {0};
	FILE *f = fopen("/proc/stat", "r");
	if (f == NULL) return -1;
	int n = fscanf(f, "cpu %llu %llu %llu %llu %llu %llu %llu %llu",
		&v[0], &v[1], &v[2], &v[3], &v[4], &v[5], &v[6], &v[7]);
	fclose(f);
	if (n < 4) return -1;
	*idle = v[3] + v[4];
	*total = 0;
	for (int i = 0; i < 8; i++) *total += v[i];
	return 0;
}

static long long meminfoMB(const char *key) {
	char line[256];
	long long kb = -1;
	FILE *f = fopen("/proc/meminfo", "r");
	if (f == NULL) return -1;
	size_t len = strlen(key);
	while (fgets(line, sizeof line, f) != NULL) {
		if (strncmp(line, key, len) == 0 && line[len] == ':') {
			sscanf(line + len + 1, "%lld", &kb);
			break;
		}
	}
	fclose(f);
	return kb < 0 ? -1 : kb / 1024;
}

JNIEXPORT jint JNICALL Java_com_valbetro_util_CWinUtil_getMemCPUC(JNIEnv *env, jobject self, jobject ro) {
	unsigned long long idle1, total1, idle2, total2;
	int cpu = 0;
	if (readCpu(&idle1, &total1) == 0) {
		usleep(200000);
		if (readCpu(&idle2, &total2) == 0 && total2 > total1) {
			cpu = (int) (100 * ((total2 - total1) - (idle2 - idle1)) / (total2 - total1));
		}
	}
	jclass cls = (*env)->GetObjectClass(env, ro);
	(*env)->SetIntField(env, ro, (*env)->GetFieldID(env, cls, "i1", "I"), cpu);
	(*env)->SetLongField(env, ro, (*env)->GetFieldID(env, cls, "l1", "J"), meminfoMB("MemTotal"));
	(*env)->SetLongField(env, ro, (*env)->GetFieldID(env, cls, "l2", "J"), meminfoMB("MemAvailable"));
	return 0;
}

JNIEXPORT jint JNICALL Java_com_valbetro_util_CWinUtil_getAllDriveInfoC(JNIEnv *env, jobject self, jobject ro) {
	char out[8192] = "";
	FILE *mounts = setmntent("/proc/mounts", "r");
	if (mounts == NULL) return -1;
	struct mntent *m;
	while ((m = getmntent(mounts)) != NULL) {
		struct statvfs st;
		if (strncmp(m->mnt_fsname, "/dev/", 5) != 0 && strcmp(m->mnt_fsname, "overlay") != 0) continue;
		if (statvfs(m->mnt_dir, &st) != 0 || st.f_blocks == 0) continue;
		char one[512];
		snprintf(one, sizeof one, "%s%s,%s,%llu,%llu", out[0] ? "&" : "", m->mnt_dir, m->mnt_type,
			(unsigned long long) st.f_blocks * st.f_frsize / (1024 * 1024),
			(unsigned long long) st.f_bavail * st.f_frsize / (1024 * 1024));
		if (strlen(out) + strlen(one) < sizeof out) strcat(out, one);
	}
	endmntent(mounts);
	jclass cls = (*env)->GetObjectClass(env, ro);
	(*env)->SetObjectField(env, ro, (*env)->GetFieldID(env, cls, "str1", "Ljava/lang/String;"),
		(*env)->NewStringUTF(env, out));
	return 0;
}
