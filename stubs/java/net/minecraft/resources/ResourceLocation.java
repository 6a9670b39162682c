// Stand-in for Minecraft's ResourceLocation: a namespace and a path.
package net.minecraft.resources;

public class ResourceLocation {
	public final String namespace;
	public final String path;

	private ResourceLocation(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	/** Parses "namespace:path" (no colon: namespace minecraft); null when it is no valid location. */
	public static ResourceLocation m_135820_(String location) {
		int colon = location.indexOf(':');
		String namespace = colon < 0 ? "minecraft" : location.substring(0, colon);
		String path = location.substring(colon + 1);
		if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9/._-]+")) {
			return null;
		}
		return new ResourceLocation(namespace, path);
	}
}
