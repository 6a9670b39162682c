/*
 * Decides for each vehicle resource whether it is a built-in MTR train to drop. It combines a
 * packaged blacklist, a packaged keep list, a user config file and the results of
 * AddonPackScanner. ensureLoaded reads the packaged lists and the config once, lazily. beginReload
 * resets the counter, rescans the packs and picks either the dynamic blacklist or the packaged
 * fallback. shouldRemove counts each removal, and logReloadSummary prints one summary per armed
 * load or reload. isRemovable applies its rules in a fixed order, and the first rule that matches
 * decides.
 */
package com.lorlerio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

import org.mtr.core.data.TransportMode;
import org.mtr.mod.resource.VehicleResource;

public final class BuiltinTrainFilter {

	// 打包内置的移除清单
	private static final String REMOVE_LIST_RESOURCE = "/mtr_no_original_trains/builtin_train_ids.txt";
	// 打包内置的始终放行清单
	private static final String KEEP_LIST_RESOURCE = "/mtr_no_original_trains/keep_ids.txt";
	// 硬白名单前缀：mtr_custom_train_* 为旧版自定义列车展开后的 id，一律放行
	private static final String[] ALWAYS_KEEP_PREFIXES = {"mtr_custom_train_"};

	// 配置文件名（位于 config/ 目录），用于用户自定义 enabled / fixGangway / keepIds / extraRemoveIds
	private static final String CONFIG_FILE_NAME = "mtr_no_original_trains.json";

	/**
	 * A null value doubles as the "not loaded yet" flag for ensureLoaded, which is why it is
	 * assigned last.
	 */
	private static volatile Set<String> builtinIds;     // 打包内置黑名单（兜底用）
	/**
	 * Starts empty; ensureLoaded seeds it with the packaged list and beginReload replaces it.
	 */
	private static volatile Set<String> effectiveBuiltinIds = Collections.emptySet(); // 本次生效黑名单（动态或兜底）
	private static volatile String builtinSource = "打包内置清单";    // 生效黑名单来源
	private static volatile Set<String> alwaysKeepIds = Collections.emptySet();
	private static volatile Set<String> configKeepIds = Collections.emptySet();   // 配置 keepIds：按 id 永不移除
	private static volatile Set<String> extraRemoveIds = Collections.emptySet(); // 配置 extraRemoveIds：额外移除的 id
	private static volatile boolean enabled = true;
	private static volatile boolean gangwayFixEnabled = true;   // 是否启用连接件修复（配置 fixGangway，默认开）
	/**
	 * Only shouldRemove increments it; beginReload resets it to zero.
	 */
	public static volatile int removedThisReload; // 本次重载实际移除数量
	/**
	 * Set by ensureLoaded and beginReload and cleared by logReloadSummary, so each arming prints
	 * at most one summary.
	 */
	private static volatile boolean reloadSummaryPending;

	private BuiltinTrainFilter() {
	}

	/**
	 * 判定此车辆资源是否为应移除的 MTR 内置原版列车（不计数）。
	 */
	public static boolean isRemovable(VehicleResource vehicle) {
		if (vehicle == null) {
			return false;
		}
		// Loading first ensures that enabled already reflects the config file.
		ensureLoaded();
		if (!enabled) {
			return false;
		}
		final String id;
		try {
			id = vehicle.getId();
		} catch (Throwable t) {
			// 读取 id 失败：保守放行
			return false;
		}
		if (id == null || id.isEmpty()) {
			// 缺 id 视为非黑名单，保守放行
			return false;
		}
		// 用户明确要保留的条目，最高优先级
		if (configKeepIds.contains(id)) {
			return false;
		}
		// 用户配置的额外移除条目，优先于后续放行规则
		if (extraRemoveIds.contains(id)) {
			return true;
		}
		// 其他资源包声明的车辆 id 一律放行
		if (AddonPackScanner.isDeclaredByAddon(id)) {
			return false;
		}
		// 硬白名单前缀与 keep_ids 清单：放行
		if (isAlwaysKept(id)) {
			return false;
		}
		// 仅生效黑名单内、且类型为 TRAIN 的车辆才移除
		if (!effectiveBuiltinIds.contains(id)) {
			return false;
		}
		TransportMode transportMode;
		try {
			transportMode = vehicle.getTransportMode();
		} catch (Throwable t) {
			return false;
		}
		return transportMode == TransportMode.TRAIN;
	}

	/**
	 * 移除判定：在 isRemovable 基础上累计 removedThisReload 计数。
	 */
	public static boolean shouldRemove(VehicleResource vehicle) {
		// Only actual removals are counted; calling isRemovable directly leaves the counter
		// unchanged.
		if (!isRemovable(vehicle)) {
			return false;
		}
		removedThisReload++;
		return true;
	}

	/**
	 * 重载开始：重置本次计数，重新扫描资源包识别 MTR 本体清单；识别失败时退回打包内置清单。
	 */
	public static void beginReload() {
		// The counter is reset and the summary armed even when disabled, so the "filter off"
		// message still prints once.
		ensureLoaded();
		removedThisReload = 0;
		reloadSummaryPending = true;
		if (!enabled) {
			return;
		}
		// builtinIds is non-null here after ensureLoaded and serves as the content-match
		// reference.
		AddonPackScanner.scan(builtinIds);
		Set<String> dyn = AddonPackScanner.dynamicBuiltinIds();
		// A failed or unmatched scan leaves the dynamic set empty, so the packaged list is used
		// instead.
		if (dyn != null && !dyn.isEmpty()) {
			effectiveBuiltinIds = dyn;
			builtinSource = "MTR 本体清单（动态提取）";
		} else {
			effectiveBuiltinIds = builtinIds;
			builtinSource = "打包内置清单（兜底）";
		}
	}

	private static boolean isAlwaysKept(String id) {
		// Example: "mtr_custom_train_foo_cab_1" is kept by prefix whatever keep_ids contains.
		for (String prefix : ALWAYS_KEEP_PREFIXES) {
			if (id.startsWith(prefix)) {
				return true;
			}
		}
		return alwaysKeepIds.contains(id);
	}

	/** 是否启用连接件修复（来自 fixGangway 配置，默认开）。 */
	public static boolean isGangwayFixEnabled() {
		ensureLoaded();
		return gangwayFixEnabled;
	}

	/** 输出本次重载的汇总日志。 */
	public static void logReloadSummary() {
		// 每次加载/重载只输出一次汇总
		if (!reloadSummaryPending) {
			return;
		}
		reloadSummaryPending = false;
		// When disabled, no counts are printed.
		if (!enabled) {
			LorleRio.LOGGER.info(
					"[MTR_NoOriginalTrains] 过滤已关闭（enabled=false），本次未移除任何车辆"
			);
			return;
		}
		LorleRio.LOGGER.info(
				"[MTR_NoOriginalTrains] 车辆注册完成：已移除 MTR 内置原版列车 {} 个"
						+ "（本次生效清单 {} 条，来源：{}）"
						+ "—— 不进车场列表、不写入模型/贴图资源；追加包列车不受影响",
				removedThisReload, effectiveBuiltinIds.size(), builtinSource
		);
		// 守卫启用时，额外输出本体包与被放行的其他资源包，便于核对识别结果
		if (AddonPackScanner.isActive()) {
			LorleRio.LOGGER.info(
					"[MTR_NoOriginalTrains] 黑名单模式：本体清单来自资源包「{}」；"
							+ "另外 {} 个资源包声明的 {} 个车辆 ID 已自动放行（绝不拦截），来源：{}",
					AddonPackScanner.builtinPackName(),
					AddonPackScanner.packCount(),
					AddonPackScanner.declaredCount(),
					AddonPackScanner.packCount() == 0 ? "（无）" : AddonPackScanner.packList()
			);
		}
	}

	private static void ensureLoaded() {
		// Double-checked locking: the volatile read is the fast path, and the second check under
		// the lock stops two threads from loading twice.
		if (builtinIds != null) {
			return;
		}
		synchronized (BuiltinTrainFilter.class) {
			if (builtinIds != null) {
				return;
			}
			Set<String> builtin = readIdList(REMOVE_LIST_RESOURCE);
			alwaysKeepIds = readIdList(KEEP_LIST_RESOURCE);
			// effectiveBuiltinIds 为空时先赋为打包清单，避免首次 beginReload 前读到空值
			if (effectiveBuiltinIds.isEmpty()) {
				effectiveBuiltinIds = builtin;
			}
			// Arms the summary so the first load prints even if beginReload never runs.
			reloadSummaryPending = true;
			loadConfig();
			// 打包清单作兜底；读完配置后才发布，其他线程不会在配置读入前越过守卫
			builtinIds = builtin;
			LorleRio.LOGGER.info(
					"[MTR_NoOriginalTrains] 已启用（纯黑名单模式）：内置黑名单 {} 个，追加包前缀白名单 {}，"
							+ "记录用清单 {} 条，配置 keepIds={} 个，extraRemoveIds={} 个，连接件修复={}",
					builtin.size(),
					Arrays.toString(ALWAYS_KEEP_PREFIXES),
					alwaysKeepIds.size(),
					configKeepIds.size(),
					extraRemoveIds.size(),
					gangwayFixEnabled ? "开" : "关"
			);
		}
	}

	/**
	 * One id per line, trimmed; blank lines and lines starting with # are skipped. Example: "  abc
	 * " gives "abc". A missing file gives an empty set, and ids read before a failure are kept.
	 */
	private static Set<String> readIdList(String resource) {
		Set<String> ids = new LinkedHashSet<>();
		try (InputStream in = BuiltinTrainFilter.class.getResourceAsStream(resource)) {
			if (in == null) {
				LorleRio.LOGGER.error(
						"[MTR_NoOriginalTrains] 找不到清单文件 {}，将按空清单处理", resource
				);
				return ids;
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					String trimmed = line.trim();
					if (trimmed.isEmpty() || trimmed.startsWith("#")) {
						continue;
					}
					ids.add(trimmed);
				}
			}
		} catch (Throwable t) {
			LorleRio.LOGGER.error(
					"[MTR_NoOriginalTrains] 读取清单 {} 失败，将按空清单处理", resource, t
			);
		}
		return ids;
	}

	// 读取/生成配置文件（config/mtr_no_original_trains.json），仅在首次加载时读取
	private static void loadConfig() {
		try {
			Path configFile = FMLPaths.CONFIGDIR.get().resolve(CONFIG_FILE_NAME);
			if (!Files.exists(configFile)) {
				writeDefaultConfig(configFile);
				return;
			}
			String content = Files.readString(configFile, StandardCharsets.UTF_8);
			JsonElement root = JsonParser.parseString(content);
			if (!root.isJsonObject()) {
				throw new IllegalStateException("根节点不是 JSON 对象");
			}
			JsonObject obj = root.getAsJsonObject();
			// Only primitive values are applied; other shapes leave the default unchanged.
			if (obj.has("enabled") && obj.get("enabled").isJsonPrimitive()) {
				enabled = obj.get("enabled").getAsBoolean();
			}
			if (obj.has("fixGangway") && obj.get("fixGangway").isJsonPrimitive()) {
				gangwayFixEnabled = obj.get("fixGangway").getAsBoolean();
			}
			configKeepIds = readStringSet(obj, "keepIds");
			extraRemoveIds = readStringSet(obj, "extraRemoveIds");
		} catch (Throwable t) {
			LorleRio.LOGGER.warn(
					"[MTR_NoOriginalTrains] 读取配置失败，已回退到默认值（仅移除内置原版列车）", t
			);
			enabled = true;
			gangwayFixEnabled = true;
			configKeepIds = Collections.emptySet();
			extraRemoveIds = Collections.emptySet();
		}
	}

	/**
	 * A missing or non-array key gives an empty set. Example: ["a", "", 3, {}] yields {"a", "3"}.
	 */
	private static Set<String> readStringSet(JsonObject obj, String key) {
		if (!obj.has(key) || !obj.get(key).isJsonArray()) {
			return Collections.emptySet();
		}
		JsonArray arr = obj.getAsJsonArray(key);
		Set<String> set = new LinkedHashSet<>();
		for (JsonElement el : arr) {
			if (el == null || !el.isJsonPrimitive()) {
				continue;
			}
			String s = el.getAsString();
			if (s != null && !s.isEmpty()) {
				set.add(s);
			}
		}
		return set;
	}

	/**
	 * The written values match the field defaults, and a failure here is only logged.
	 */
	private static void writeDefaultConfig(Path configFile) {
		try {
			Files.createDirectories(configFile.getParent());
			String defaultJson = String.join(
					"\n",
					"{",
					"  \"enabled\": true,",
					"  \"fixGangway\": true,",
					"  \"keepIds\": [],",
					"  \"extraRemoveIds\": []",
					"}",
					""
			);
			Files.writeString(configFile, defaultJson, StandardCharsets.UTF_8);
			LorleRio.LOGGER.info(
					"[MTR_NoOriginalTrains] 已生成默认配置文件 {}", configFile
			);
		} catch (Throwable t) {
			LorleRio.LOGGER.warn(
					"[MTR_NoOriginalTrains] 写入默认配置文件失败（不影响功能）", t
			);
		}
	}

}
