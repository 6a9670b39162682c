// Stand-in for Forge's mod loader: boots the real Mixin with the mod's config once, then runs each
// game session (stubs.GameSession) in a fresh class loader that weaves the mixins into the
// classes it loads.
package stubs.launch;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Launcher {
	private static final String[] SHARED = {"java.", "javax.", "jdk.", "sun.", "com.google.", "org.objectweb.", "org.spongepowered.", "stubs.launch."};
	private static IMixinTransformer transformer;

	private Launcher() {
	}

	/**
	 * [--server] --gameDir DIR PACK_FOLDER… [--reload PACK_FOLDER…]…, lowest-priority pack first;
	 * each --reload reloads the resources with the packs that follow it.
	 */
	public static void main(String[] args) {
		boolean server = false;
		Path gameDir = Path.of("run");
		List<List<Path>> loads = new ArrayList<>(List.of(new ArrayList<>()));
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "--server" -> server = true;
				case "--gameDir" -> gameDir = Path.of(args[++i]);
				case "--reload" -> loads.add(new ArrayList<>());
				default -> loads.get(loads.size() - 1).add(Path.of(args[i]));
			}
		}
		try {
			run(gameDir, server, loads).forEach(System.out::println);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/** One game start, one resource load per pack list: returns the lines that the session prints. */
	@SuppressWarnings("unchecked")
	public static synchronized List<String> run(Path gameDir, boolean server, List<List<Path>> loads) throws Exception {
		if (transformer == null) {
			transformer = MixinServiceStub.boot("mtr_no_original_trains.mixins.json");
		}
		Class<?> session = new GameClassLoader().loadClass("stubs.GameSession");
		return ((Callable<List<String>>) session.getConstructor(Path.class, boolean.class, List.class).newInstance(gameDir, server, loads)).call();
	}

	static byte[] classBytes(String name) throws ClassNotFoundException {
		try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
			if (in == null) {
				throw new ClassNotFoundException(name);
			}
			return in.readAllBytes();
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
	}

	/** Child first: loads the game's classes itself, through the Mixin transformer. */
	private static final class GameClassLoader extends ClassLoader {
		GameClassLoader() {
			super(Launcher.class.getClassLoader());
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			for (String prefix : SHARED) {
				if (name.startsWith(prefix)) {
					return super.loadClass(name, resolve);
				}
			}
			synchronized (getClassLoadingLock(name)) {
				Class<?> loaded = findLoadedClass(name);
				if (loaded == null) {
					byte[] bytes = transformer.transformClassBytes(name, name, classBytes(name));
					loaded = defineClass(name, bytes, 0, bytes.length);
				}
				if (resolve) {
					resolveClass(loaded);
				}
				return loaded;
			}
		}
	}
}
