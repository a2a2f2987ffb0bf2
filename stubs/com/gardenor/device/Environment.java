package com.gardenor.device;

import java.io.File;

/**
 * Stand-in for the e-reader firmware's additions to android.os.Environment: the internal storage
 * at /mnt/sdcard, the storage card at /mnt/sdcard/tflash, and the state of the storage holding a
 * path. The state is the host's: the volume state it set for that path, else its external
 * storage state.
 */
public class Environment extends android.os.Environment {
	public static File getNandStorageDirectory() {
		return new File("/mnt/sdcard");
	}

	public static File getSdcardStorageDirectory() {
		return new File("/mnt/sdcard/tflash");
	}

	public static String getStorageState(String path) {
		String state = getStorageState(new File(path));
		return state != null ? state : getExternalStorageState();
	}
}
