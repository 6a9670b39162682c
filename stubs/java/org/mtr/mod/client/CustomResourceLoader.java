// Stand-in for MTR's CustomResourceLoader: on each resource (re)load, reads every pack's
// mtr:mtr_custom_resources.json and registers its vehicles.
package org.mtr.mod.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.mtr.core.serializer.ReaderBase;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArraySet;
import org.mtr.mod.resource.MinecraftModelResource;
import org.mtr.mod.resource.VehicleResource;

public class CustomResourceLoader {
	public static final ObjectArrayList<VehicleResource> VEHICLES = new ObjectArrayList<>();
	public static final ObjectArraySet<MinecraftModelResource> MODEL_RESOURCES = new ObjectArraySet<>();
	public static final ObjectArraySet<String> TEXTURE_RESOURCES = new ObjectArraySet<>();
	private static final ResourceLocation CUSTOM_RESOURCES = ResourceLocation.m_135820_("mtr:mtr_custom_resources.json");
	private static final String[] LEGACY_VARIANTS = {"trailer", "cab_1", "cab_2", "cab_3"};

	public static void reload() {
		VEHICLES.clear();
		MODEL_RESOURCES.clear();
		TEXTURE_RESOURCES.clear();
		for (Resource resource : Minecraft.m_91087_().m_91098_().m_213829_(CUSTOM_RESOURCES)) {
			boolean builtin = "mtr".equals(resource.m_215506_());
			try (Reader reader = new InputStreamReader(resource.m_215507_(), StandardCharsets.UTF_8)) {
				JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
				if (root.has("vehicles")) {
					for (JsonElement vehicle : root.getAsJsonArray("vehicles")) {
						registerVehicle(new VehicleResource(new ReaderBase(vehicle.getAsJsonObject())), builtin);
					}
				}
				if (root.get("custom_trains") instanceof JsonObject legacy) {
					for (String key : legacy.keySet()) {
						for (String variant : LEGACY_VARIANTS) {
							JsonObject vehicle = new JsonObject();
							vehicle.addProperty("id", "mtr_custom_train_" + key.toLowerCase(Locale.ENGLISH) + "_" + variant);
							registerVehicle(new VehicleResource(new ReaderBase(vehicle)), builtin);
						}
					}
				}
			} catch (Exception e) {
				System.err.println("[MTR] skipped the custom resources of pack " + resource.m_215506_() + ": " + e);
			}
		}
	}

	private static void registerVehicle(VehicleResource vehicleResource, boolean builtin) {
		VEHICLES.add(vehicleResource);
		vehicleResource.writeMinecraftResource(MODEL_RESOURCES, TEXTURE_RESOURCES);
	}
}
