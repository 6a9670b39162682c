// Stand-in for Minecraft's resource manager over resource-pack folders, lowest priority first.
// A pack's name is its folder's name; ns:path is the file assets/<ns>/<path> in a pack.
package net.minecraft.server.packs.resources;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
	private final List<Path> packs;

	public ResourceManager(List<Path> packs) {
		this.packs = packs;
	}

	/** One resource per pack that holds the location, in pack order. */
	public List<Resource> m_213829_(ResourceLocation location) {
		List<Resource> stack = new ArrayList<>();
		for (Path pack : packs) {
			Path file = pack.resolve("assets").resolve(location.namespace).resolve(location.path);
			if (Files.isRegularFile(file)) {
				stack.add(new Resource(pack.toAbsolutePath().normalize().getFileName().toString(), file));
			}
		}
		return stack;
	}

	/** The top pack's resource, or empty. */
	public Optional<Resource> m_213713_(ResourceLocation location) {
		List<Resource> stack = m_213829_(location);
		return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
	}
}
