// Stand-in for one game start, loaded by the launcher's class loader: sets the side and game dir,
// constructs the @Mod class as Forge does, then for each pack list opens those resource packs, runs
// MTR's resource load and lists what MTR then holds (a later list is a reload after the user
// changed the enabled packs).
package stubs;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.mtr.mod.client.CustomResourceLoader;
import org.mtr.mod.resource.ModelProperties;
import org.mtr.mod.resource.VehicleResource;

public class GameSession implements Callable<List<String>> {
	private static final String MOD_CLASS = "com.lorlerio.LorleRio";
	private final Path gameDir;
	private final boolean server;
	private final List<List<Path>> loads;

	public GameSession(Path gameDir, boolean server, List<List<Path>> loads) {
		this.gameDir = gameDir;
		this.server = server;
		this.loads = loads;
	}

	@Override
	public List<String> call() throws Exception {
		FMLEnvironment.dist = server ? Dist.DEDICATED_SERVER : Dist.CLIENT;
		FMLPaths.setGameDir(gameDir);
		Class<?> mod = Class.forName(MOD_CLASS, true, getClass().getClassLoader());
		if (!mod.isAnnotationPresent(Mod.class)) {
			throw new IllegalStateException(MOD_CLASS + " has no @Mod");
		}
		try {
			mod.getConstructor().newInstance();
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception cause ? cause : e;
		}
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < loads.size(); i++) {
			if (i > 0) {
				lines.add("reload");
			}
			new Minecraft(new ResourceManager(loads.get(i)));
			CustomResourceLoader.reload();
			for (VehicleResource vehicle : CustomResourceLoader.VEHICLES) {
				StringBuilder line = new StringBuilder("vehicle " + vehicle.getId() + " mode=" + vehicle.getTransportMode()
						+ " hasGangway1=" + vehicle.hasGangway1() + " hasGangway2=" + vehicle.hasGangway2());
				for (Field field : ModelProperties.class.getFields()) {
					line.append(' ').append(field.getName()).append('=').append(field.get(vehicle.getModelProperties()));
				}
				lines.add(line.toString());
			}
			for (String texture : CustomResourceLoader.TEXTURE_RESOURCES) {
				lines.add("texture " + texture);
			}
		}
		return lines;
	}
}
