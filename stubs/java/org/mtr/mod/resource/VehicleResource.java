// Stand-in for MTR's VehicleResource: one vehicles[] entry of a pack's mtr_custom_resources.json.
package org.mtr.mod.resource;

import org.mtr.core.data.TransportMode;
import org.mtr.core.serializer.ReaderBase;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArraySet;

public class VehicleResource {
	private final String id;
	private final TransportMode transportMode;
	private final boolean hasGangway1;
	private final boolean hasGangway2;
	private final String modelResource;
	private final String textureResource;
	private final ModelProperties modelProperties;

	public VehicleResource(ReaderBase readerBase) {
		id = readerBase.getString("id");
		String mode = readerBase.getString("transportMode");
		transportMode = mode == null ? TransportMode.TRAIN : TransportMode.valueOf(mode);
		hasGangway1 = readerBase.getBoolean("hasGangway1");
		hasGangway2 = readerBase.getBoolean("hasGangway2");
		modelResource = readerBase.getString("modelResource");
		textureResource = readerBase.getString("textureResource");
		modelProperties = new ModelProperties(readerBase);
	}

	public String getId() {
		return id;
	}

	public TransportMode getTransportMode() {
		return transportMode;
	}

	public boolean hasGangway1() {
		return hasGangway1;
	}

	public boolean hasGangway2() {
		return hasGangway2;
	}

	public ModelProperties getModelProperties() {
		return modelProperties;
	}

	/** Adds this vehicle's model and texture to the resources that the load writes. */
	public void writeMinecraftResource(ObjectArraySet<MinecraftModelResource> modelResources, ObjectArraySet<String> textureResources) {
		if (modelResource != null) {
			modelResources.add(new MinecraftModelResource(modelResource));
		}
		if (textureResource != null) {
			textureResources.add(textureResource);
		}
	}
}
