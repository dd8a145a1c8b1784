// Stand-in for the agent's FileUtils (the agent isn't in this project).
package com.hp.nis.tornado.agent;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {
	/**
	 * Copies the folder tree from into to. Files that exist are kept unless overwrite is set;
	 * nothing happens when from is missing.
	 */
	public static void copyFolder(File from, File to, boolean overwrite, FileFilter filter) {
		File[] files = from.listFiles(filter);
		if (files == null)
			return;
		to.mkdirs();
		for (File file : files) {
			File target = new File(to, file.getName());
			if (file.isDirectory())
				copyFolder(file, target, overwrite, filter);
			else if (overwrite || !target.exists()) {
				try {
					Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
