/*
 * Returns the absolute path of a lorroren folder, creating the folder first if it is absent. The
 * folder sits on external storage when that is mounted, and otherwise in the app's internal files
 * directory.
 */
package com.lorroren.cfg;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class InitGPSFolderValue implements ContextValue<String> {

	public String value(Context context) {
		File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
			? Environment.getExternalStorageDirectory()
			: context.getFilesDir();
		File checkOrCreate = new File(dir.getAbsoluteFile(), "lorroren");
		if(!checkOrCreate.exists()) { checkOrCreate.mkdir(); }
		return checkOrCreate.getAbsolutePath();
	}
}
