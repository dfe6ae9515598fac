/*
 * Stand-in for the host platform's file service factory: the folder is the system property
 * aef.file.root, a temporary folder by default.
 */
package kd.bos.fileservice;

import java.nio.file.Path;

public class FileServiceFactory {
	public static FileService getAttachmentFileService() {
		String root = System.getProperty("aef.file.root");
		return new FileService(root != null ? Path.of(root) : Path.of(System.getProperty("java.io.tmpdir"), "aef-files"));
	}
}
