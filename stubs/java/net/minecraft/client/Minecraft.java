// Stand-in for Minecraft's client: the running instance and its resource manager.
package net.minecraft.client;

import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
	private static Minecraft instance;
	private final ResourceManager resourceManager;

	public Minecraft(ResourceManager resourceManager) {
		this.resourceManager = resourceManager;
		instance = this;
	}

	/** The running client. */
	public static Minecraft m_91087_() {
		return instance;
	}

	/** Its resource manager. */
	public ResourceManager m_91098_() {
		return resourceManager;
	}
}
