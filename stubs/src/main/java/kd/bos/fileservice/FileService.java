/*
 * Stand-in for the host platform's file service: files under a local folder.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileService {
	private final Path root;

	FileService(Path root) {
		this.root = root;
	}

	private Path resolve(String path) {
		return root.resolve(path.startsWith("/") ? path.substring(1) : path);
	}

	/** Stores the content under path and gives the path back. */
	public String upload(String path, byte[] content) {
		try {
			Path file = resolve(path);
			Files.createDirectories(file.getParent());
			Files.write(file, content);
			return path;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Fails when there is no such file. */
	public void delete(String path) {
		try {
			Files.delete(resolve(path));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
