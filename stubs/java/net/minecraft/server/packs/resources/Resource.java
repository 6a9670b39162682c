// Stand-in for Minecraft's Resource: one pack's file.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class Resource {
	private final String packName;
	private final Path file;

	public Resource(String packName, Path file) {
		this.packName = packName;
		this.file = file;
	}

	/** The pack's name. */
	public String m_215506_() {
		return packName;
	}

	/** Opens the file. */
	public InputStream m_215507_() throws IOException {
		return Files.newInputStream(file);
	}
}
