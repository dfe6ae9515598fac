/*
 * Stand-in for the host platform's operation metadata: reads the app's aef-operations.conf, one
 * line a binding "entity.operation kind class" (kind: service, plugin, validator or form; "*"
 * stands for any entity).
 */
package kd.bos.metadata;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class OperationMetadata {
	private static final List<String[]> BINDINGS = read();

	private OperationMetadata() {
	}

	private static List<String[]> read() {
		List<String[]> bindings = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				OperationMetadata.class.getResourceAsStream("/aef-operations.conf"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#")) {
					bindings.add(line.split("\\s+"));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("aef-operations.conf", e);
		}
		return bindings;
	}

	/** The classes of one kind bound to entity.operation, in the file's order. */
	public static List<String> classesOf(String entity, String operation, String kind) {
		List<String> classes = new ArrayList<>();
		for (String[] binding : BINDINGS) {
			if (kind.equals(binding[1]) && (binding[0].equals(entity + "." + operation) || binding[0].equals("*." + operation))) {
				classes.add(binding[2]);
			}
		}
		return classes;
	}

	@SuppressWarnings("unchecked")
	public static <T> T create(String className) {
		try {
			return (T) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(className, e);
		}
	}
}
