/*
 * Wraps one chosen File so the name, absolute path and size text from FileUtils can be shown for
 * it.
 */
package be.brarivex.sign;

import be.brarivex.utils.FileUtils;

import java.io.File;

/**
 * A file chosen for signing.
 */
public class FileItem {

	public File file;

	public FileItem(File file) {
		this.file = file;
	}

	public String getName() {
		return file.getName();
	}

	public String getFriendlySize() {
		return FileUtils.getFriendlySize(file.length());
	}

	public String getFullPath() {
		return file.getAbsolutePath();
	}
}
