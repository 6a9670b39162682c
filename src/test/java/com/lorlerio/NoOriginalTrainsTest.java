/*
 * Checks that the mod removes MTR's built-in trains on the client and leaves other packs' vehicles
 * alone. Each test builds resource-pack folders and an optional config file under a temporary
 * directory, then starts a game through the launcher. It compares the printed "vehicle …",
 * "texture …" and "reload" lines with the expected ones, and checks the captured error stream for
 * log messages. The start helpers set the log field, which the assertions read after each start.
 */
package com.lorlerio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.launch.Launcher;

/** Each session is a fresh game start through the launcher, with the mixins applied. */
class NoOriginalTrainsTest {
	/**
	 * Relative to the working directory. Its folder name "mtr" is the pack name MTR's loader
	 * treats as built-in. With filtering off it yields 8 vehicles, and with the default config
	 * only "ferry" is left.
	 */
	private static final Path MTR = Path.of("stubs/mtr");
	/**
	 * Expected in place of a gangway texture the mod cannot find in any pack.
	 */
	private static final String TRANSPARENT = "mtr:textures/block/transparent.png";

	/**
	 * JUnit makes a fresh directory per test, so no config, pack or game state carries over
	 * between tests.
	 */
	@TempDir
	Path dir;
	/**
	 * Error output of the latest start() call, kept even when the run throws. Calls made straight
	 * to Launcher.run leave it unchanged.
	 */
	private String log;

	/**
	 * A single resource load with these packs, lowest priority first.
	 */
	private List<String> start(String config, Path... packs) throws Exception {
		return start(config, List.of(List.of(packs)));
	}

	/** One start, then a reload for each further pack list. */
	private List<String> start(String config, List<List<Path>> loads) throws Exception {
		// The game directory is dir/game, so this is the file under its config folder.
		Path configFile = dir.resolve("game/config/mtr_no_original_trains.json");
		// With null no file is written and the mod starts without one, which job7 expects to
		// produce the default file.
		if (config != null) {
			Files.createDirectories(configFile.getParent());
			Files.writeString(configFile, config);
		}
		// System.err is swapped for the whole run so every log line of the mod lands in the
		// buffer. UTF-8 keeps the Chinese messages intact for the contains checks.
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			// false selects the client side. Each inner list is one resource load.
			return Launcher.run(dir.resolve("game"), false, loads);
		} finally {
			// Restored in finally, so a failing start cannot leave later tests writing into a dead
			// buffer.
			System.setErr(err);
			log = out.toString(StandardCharsets.UTF_8);
		}
	}

	/** A pack folder with one mtr_custom_resources.json and empty texture files. */
	private Path pack(String name, String json, String... textures) throws IOException {
		// The resource manager names a pack by its folder's last segment, so pack("a/mtr", …) is a
		// pack named "mtr" that is not at dir/mtr.
		Path pack = dir.resolve(name);
		Files.createDirectories(pack.resolve("assets/mtr"));
		Files.writeString(pack.resolve("assets/mtr/mtr_custom_resources.json"), json);
		for (String texture : textures) {
			// "addon:textures/side.png" becomes assets/addon/textures/side.png. The files are
			// empty because only their existence is looked up.
			Path file = pack.resolve("assets/" + texture.replace(':', '/'));
			Files.createDirectories(file.getParent());
			Files.createFile(file);
		}
		return pack;
	}

	/** {"vehicles": […]} from "id, id MODE, …": one entry per id, TRAIN unless a mode follows. */
	private static String vehicles(String ids) {
		// Example: "a, b BOAT" gives {"vehicles": [{"id": "a"}, {"id": "b", "transportMode":
		// "BOAT"}]}. The space in "b BOAT" becomes the closing quote of the id plus the
		// transportMode key. Entries must be separated by exactly ", ".
		return Stream.of(ids.split(", ")).map(id -> id.contains(" ")
				? "{\"id\": \"" + id.replace(" ", "\", \"transportMode\": \"") + "\"}"
				: "{\"id\": \"" + id + "\"}").collect(Collectors.joining(", ", "{\"vehicles\": [", "]}"));
	}

	/**
	 * The seven ids the summary log counts as removed. A pack holding all of them is recognised as
	 * MTR's by content (job4).
	 */
	private static final String BUILTINS = "sp1900_trailer, sp1900_cab_1, sp1900_cab_2, sp1900_cab_3, m_train_trailer, m_train_cab_1, m_train_cab_2";

	private static List<String> ids(List<String> lines) {
		// The second space-separated token of every vehicle line, across all loads, in load order,
		// with duplicates kept.
		return lines.stream().filter(l -> l.startsWith("vehicle ")).map(l -> l.split(" ")[1]).toList();
	}

	private static String vehicle(List<String> lines, String id) {
		// The trailing space stops "addon_train" from matching a longer id. The first match wins,
		// and a missing vehicle throws NoSuchElementException.
		return lines.stream().filter(l -> l.startsWith("vehicle " + id + " ")).findFirst().orElseThrow();
	}

	@Test
	void job1_loadsOnTheClient() throws Exception {
		start(null, MTR);
		assertTrue(log.contains("[MTR_NoOriginalTrains] 已加载（Forge 版）"), log);
	}

	@Test
	void job2_refusesADedicatedServer() {
		// Here the game directory is dir itself. The start must fail before the mod creates its
		// config folder there.
		assertThrows(IllegalStateException.class, () -> Launcher.run(dir, true, List.of(List.of(MTR))));
		assertFalse(Files.exists(dir.resolve("config")));
	}

	@Test
	void job3_dropsBuiltinTrainsAndTheirResources() throws Exception {
		List<String> lines = start(null, MTR);
		assertEquals(List.of("ferry"), ids(lines));
		// The built-in trains' texture entries go as well, leaving only the ferry's.
		assertEquals(List.of("texture mtr:textures/vehicle/ferry.png"), lines.stream().filter(l -> l.startsWith("texture ")).toList());
	}

	@Test
	void job4_findsMtrsPackByContentThenByName() throws Exception {
		// The pack named "mtr" holds no built-ins, while "base" holds all seven. The content match
		// wins, so every id in base's list, base_extra included, is dropped.
		Path named = pack("a/mtr", vehicles("named_train"));
		Path byContent = pack("base", vehicles(BUILTINS + ", base_extra"));
		assertEquals(List.of("named_train"), ids(start(null, named, byContent)));
		assertTrue(log.contains("本体清单来自资源包「base」"), log);

		// "other" has too few built-ins to match by content, so the list falls back to the pack
		// named "mtr" ([named_train]). named_train is then removed, and sp1900_trailer stays
		// because it is not on that list.
		Path other = pack("other", vehicles("sp1900_trailer"));
		assertEquals(List.of("sp1900_trailer"), ids(start(null, other, named)));
		assertTrue(log.contains("本体清单来自资源包「mtr」"), log);
	}

	@Test
	void job5_keepsAddonVehiclesAlsoOnABuiltinId() throws Exception {
		// The addon redeclares sp1900_cab_1, so MTR's entry of that id survives too. The addon's
		// texture is registered as well.
		Path addon = pack("addon", "{\"vehicles\": [{\"id\": \"addon_train\"}, {\"id\": \"sp1900_cab_1\", \"textureResource\": \"addon:textures/cab.png\"}]}");
		List<String> lines = start(null, MTR, addon);
		assertEquals(List.of("sp1900_cab_1", "ferry", "addon_train", "sp1900_cab_1"), ids(lines));
		assertTrue(lines.contains("texture addon:textures/cab.png"));
	}

	@Test
	void job6_fallsBackToThePackagedListWithoutTheGuard() throws Exception {
		// No pack has the full set and none is named "mtr", so the packaged list of 7 applies to
		// every pack. The addon's sp1900_cab_1 is removed too, sp1900_cab_3 stays as a BOAT, and
		// m_train_cab_9 is not on the list.
		Path vanilla = pack("vanilla", vehicles("sp1900_trailer, sp1900_cab_3 BOAT, m_train_cab_9"));
		Path addon = pack("addon", "{\"vehicles\": [{\"id\": \"sp1900_cab_1\"}, {\"id\": \"addon_train\", \"gangwayInnerSideTexture\": \"addon:textures/side_connector.png\"}]}");
		List<String> lines = start(null, vanilla, addon);
		assertEquals(List.of("sp1900_cab_3", "m_train_cab_9", "addon_train"), ids(lines));
		assertTrue(log.contains("未能在资源包中识别出 MTR 本体清单"), log);
		assertTrue(log.contains("本次生效清单 7 条，来源：打包内置清单（兜底）"), log);
		assertFalse(log.contains("本体清单来自资源包"), log);
		// Without MTR's transparent texture nothing can be checked: the path is only stripped.
		assertTrue(vehicle(lines, "addon_train").contains(" gangwayInnerSideTexture=addon:textures/side.png "));
	}

	@Test
	void job7_configIsWrittenWithDefaultsAndABrokenOneFallsBack() throws Exception {
		// The first start writes the default file byte for byte.
		start(null, MTR);
		assertEquals("{\n  \"enabled\": true,\n  \"fixGangway\": true,\n  \"keepIds\": [],\n  \"extraRemoveIds\": []\n}\n",
				Files.readString(dir.resolve("game/config/mtr_no_original_trains.json")));

		// The JSON lacks its closing brace, so reading fails and defaults apply. Filtering stays
		// on and keepIds is ignored.
		assertEquals(List.of("ferry"), ids(start("{\"enabled\": false, \"keepIds\": [\"sp1900_trailer\"]", MTR)));
		assertTrue(log.contains("读取配置失败"), log);
		// A config whose root is an array also falls back to the defaults.
		assertEquals(List.of("ferry"), ids(start("[\"enabled\", false]", MTR)));
	}

	@Test
	void job8_logsOneSummaryPerLoad() throws Exception {
		start(null, MTR, pack("addon", vehicles("addon_train")));
		String summary = "车辆注册完成：已移除 MTR 内置原版列车 7 个（本次生效清单 7 条，来源：MTR 本体清单（动态提取））";
		// Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the exact
		// count of the summary.
		assertEquals(1, log.split(summary, -1).length - 1, log);
		assertTrue(log.contains("本体清单来自资源包「mtr」；另外 1 个资源包声明的 1 个车辆 ID 已自动放行（绝不拦截），来源：addon"), log);
	}

	@Test
	void job9_mendsGangwayAndBarrierTextures() throws Exception {
		// Only side.png and top.png exist. top_connector.png is corrected to top.png, twice
		// (gangway and barrier tops). gone_connector.png has no stripped file either, so it
		// becomes the transparent texture once. The barrier side, which has no file, becomes null.
		Path addon = pack("addon", "{\"vehicles\": [{\"id\": \"addon_train\","
				+ " \"gangwayInnerSideTexture\": \"addon:textures/side.png\","
				+ " \"gangwayInnerTopTexture\": \"addon:textures/top_connector.png\","
				+ " \"gangwayInnerBottomTexture\": \"addon:textures/gone_connector.png\","
				+ " \"barrierInnerSideTexture\": \"addon:textures/gone.png\","
				+ " \"barrierInnerTopTexture\": \"addon:textures/top_connector.png\"}]}",
				"addon:textures/side.png", "addon:textures/top.png");
		String line = vehicle(start(null, MTR, addon), "addon_train");
		assertTrue(line.contains(" gangwayInnerSideTexture=addon:textures/side.png gangwayInnerTopTexture=addon:textures/top.png"
				+ " gangwayInnerBottomTexture=" + TRANSPARENT + " gangwayOuterSideTexture=" + TRANSPARENT), line);
		assertTrue(line.contains(" barrierInnerSideTexture=null barrierInnerTopTexture=addon:textures/top.png barrierInnerBottomTexture=null"), line);
		assertTrue(log.contains("连接件修复：自动修正贴图路径 2 处，回退为透明贴图 1 处"), log);

		// A reload after the user swaps texture packs looks each texture up again.
		Path train = pack("train", "{\"vehicles\": [{\"id\": \"addon_train\","
				+ " \"gangwayInnerSideTexture\": \"addon:textures/side.png\", \"gangwayInnerTopTexture\": \"addon:textures/top.png\"}]}");
		// Two loads in one session. Only top.png exists in the first, only side.png in the second.
		List<String> lines = start(null, List.of(List.of(MTR, train, pack("old", "{}", "addon:textures/top.png")),
				List.of(MTR, train, pack("new", "{}", "addon:textures/side.png"))));
		// Only lines after the "reload" marker belong to the second load.
		line = vehicle(lines.subList(lines.indexOf("reload"), lines.size()), "addon_train");
		assertTrue(line.contains(" gangwayInnerSideTexture=addon:textures/side.png gangwayInnerTopTexture=" + TRANSPARENT + " "), line);
	}

	@Test
	void job10_forcesGangwaysOnKeptVehiclesUnlessFixGangwayIsOff() throws Exception {
		Path addon = pack("addon", "{\"vehicles\": [{\"id\": \"addon_train\", \"hasGangway2\": true,"
				+ " \"gangwayInnerTopTexture\": \"addon:textures/top_connector.png\"}]}", "addon:textures/top.png");
		// With fixGangway on by default, hasGangway1 is forced to true beside the declared
		// hasGangway2.
		assertTrue(vehicle(start(null, MTR, addon), "addon_train").contains(" hasGangway1=true hasGangway2=true "));

		// With fixGangway off, the flags stay as declared, top_connector.png is not corrected, and
		// no gangway-fix summary is logged.
		String line = vehicle(start("{\"fixGangway\": false}", MTR, addon), "addon_train");
		assertTrue(line.contains(" hasGangway1=false hasGangway2=true gangwayInnerSideTexture=" + TRANSPARENT
				+ " gangwayInnerTopTexture=addon:textures/top_connector.png "), line);
		assertFalse(log.contains("连接件修复："), log);
	}

	@Test
	void removalRulesApplyInOrder() throws Exception {
		// Pack "mtr" adds ferry as a BOAT and a legacy custom train "Old", which expands to four
		// ids. Expected precedence: keepIds over extraRemoveIds, so sp1900_trailer stays.
		// extraRemoveIds overrides an addon's declaration (addon_train goes) and also removes
		// ferry. An id an addon declares (m_train_cab_1) stays in both packs. The legacy entries
		// are kept.
		Path main = pack("mtr", vehicles(BUILTINS + ", ferry BOAT").replace("]}", "], \"custom_trains\": {\"Old\": {}}}"));
		Path addon = pack("addon", vehicles("addon_train, m_train_cab_1"));
		String config = "{\"keepIds\": [\"sp1900_trailer\"], \"extraRemoveIds\": [\"sp1900_trailer\", \"ferry\", \"addon_train\"]}";
		assertEquals(List.of("sp1900_trailer", "m_train_cab_1", "mtr_custom_train_old_trailer", "mtr_custom_train_old_cab_1",
				"mtr_custom_train_old_cab_2", "mtr_custom_train_old_cab_3", "m_train_cab_1"), ids(start(config, main, addon)));
	}

	@Test
	void disabledFilterRemovesNothingAndSaysSo() throws Exception {
		// All 8 vehicles of the MTR pack stay.
		assertEquals(8, ids(start("{\"enabled\": false}", MTR)).size());
		assertTrue(log.contains("过滤已关闭（enabled=false），本次未移除任何车辆"), log);
	}

	@Test
	void scanSkipsBrokenPacksAndReadsLegacyDeclarations() throws Exception {
		// A truncated file and an array root are skipped, and the rest of the load goes on.
		Path broken = pack("broken", "{\"vehicles\": [");
		Path notObject = pack("array", "[1]");
		// The loader expands custom_trains only when it is an object. The mod still reads this
		// array form, so MTR's sp1900_cab_2 is exempted. Together with Foo's four variants that
		// makes 5 ids from 2 packs.
		Path legacyArray = pack("legacy_array", "{\"custom_trains\": [{\"id\": \"sp1900_cab_2\"}]}");
		Path legacyObject = pack("legacy_object", "{\"custom_trains\": {\"Foo\": {}}}");
		List<String> lines = start(null, broken, notObject, MTR, legacyArray, legacyObject);
		assertTrue(ids(lines).contains("sp1900_cab_2"));
		assertTrue(log.contains("本次生效清单 7 条，来源：MTR 本体清单（动态提取）"), log);
		assertTrue(log.contains("另外 2 个资源包声明的 5 个车辆 ID"), log);
	}
}
