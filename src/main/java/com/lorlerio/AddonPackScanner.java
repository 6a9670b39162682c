/*
 * Reads the shared declaration file from every loaded resource pack and collects the vehicle ids
 * that each pack declares. It picks out one pack as the MTR main pack: first by content, meaning
 * the pack contains every id of the caller's fallback list, and otherwise by pack name. The ids of
 * all the other packs are merged into the set behind the "don't block other packs" guard. The main
 * pack's train-only ids become the dynamic blacklist. Results are kept in volatile static fields
 * that each scan replaces. Until the first scan, the query methods see empty sets and false.
 */
package com.lorlerio;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class AddonPackScanner {

	// 各资源包共用的声明文件路径；通过它逐包读取各包声明
	private static final ResourceLocation CUSTOM_RESOURCES_ID =
			ResourceLocation.m_135820_("mtr:mtr_custom_resources.json");

	// 旧格式解析时的固定后缀（custom_trains 对象，键为车型名，实际 id=mtr_custom_train_<小写 key>_<后缀>）
	private static final String[] LEGACY_VARIANTS = {"trailer", "cab_1", "cab_2", "cab_3"};

	/**
	 * Union of ids from every non-main pack that declared at least one id; it only counts while
	 * active is true.
	 */
	private static volatile Set<String> declaredIds = Collections.emptySet();
	private static volatile Set<String> sourcePacks = Collections.emptySet();
	/**
	 * builtinFound and active always end a scan with the same value; active is the one that gates
	 * isDeclaredByAddon.
	 */
	private static volatile boolean builtinFound;
	private static volatile boolean active;

	// 动态识别出的 MTR 本体列车清单（黑名单判定以它为准）与其所属资源包名（诊断用）
	private static volatile String builtinPackName = "未识别";
	/**
	 * Holds only the main pack's train ids from collectTrainIds, so non-TRAIN vehicles of that
	 * pack are not in it.
	 */
	private static volatile Set<String> dynamicBuiltinIds = Collections.emptySet();

	private AddonPackScanner() {
	}

	/**
	 * 逐包读取 mtr:mtr_custom_resources.json，识别 MTR 本体包，并收集其余资源包声明的车辆 id。
	 *
	 * 识别办法：
	 *  - 优先按内容：某个资源包声明的 id 包含全部打包内置清单 id，即视为 MTR 本体；
	 *  - 否则按资源包名匹配 MTR 本体；
	 *  - 其余资源包声明的车辆 id 记入放行名单。
	 *
	 * 每次调用都重新计算；扫描出现异常时清空结果，不启用「不拦截其他资源包」守卫。
	 *
	 * @param fallbackBuiltinIds 打包内置清单（用作按内容识别的依据）；可为 null
	 */
	public static void scan(Set<String> fallbackBuiltinIds) {
		// Three parallel lists: index i in each refers to the same pack, and mainIdx later indexes
		// all three.
		List<String> packNames = new ArrayList<>();
		List<Set<String>> packAllIds = new ArrayList<>();
		List<Set<String>> packTrainIds = new ArrayList<>();
		// Counts only packs whose file failed to read or parse, or whose root is not an object; it
		// is reported in the warning below.
		int skipped = 0;
		try {
			ResourceManager resourceManager = Minecraft.m_91087_().m_91098_();
			List<Resource> resources = resourceManager.m_213829_(CUSTOM_RESOURCES_ID);
			for (Resource resource : resources) {
				// String.valueOf yields "null" for a null value instead of throwing.
				String packName = String.valueOf(resource.m_215506_());
				Set<String> all = new LinkedHashSet<>();
				Set<String> train = new LinkedHashSet<>();
				boolean ok = true;
				// The inner try confines a broken file to this pack. Both sets are filled before
				// ok is checked.
				try (InputStream in = resource.m_215507_(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
					JsonElement root = JsonParser.parseReader(reader);
					if (root.isJsonObject()) {
						JsonObject obj = root.getAsJsonObject();
						collectDeclaredIds(obj, all);
						collectTrainIds(obj, train);
					} else {
						ok = false;
					}
				} catch (Throwable t) {
					// 解析失败（损坏/空/读不到）：跳过此包清单，不影响其他包
					ok = false;
				}
				// A failed pack is dropped whole, even if some ids were collected before the
				// failure.
				if (!ok) {
					skipped++;
					continue;
				}
				// Packs that parse but declare nothing are neither skipped nor listed, so they can
				// never be the main pack or appear in sourcePacks.
				if (all.isEmpty()) {
					continue; // 无车辆声明（纯材质包等）
				}
				packNames.add(packName);
				packAllIds.add(all);
				packTrainIds.add(train);
			}
		} catch (Throwable t) {
			// Reached when the resource list itself cannot be obtained; reset turns the guard off.
			LorleRio.LOGGER.warn(
					"[MTR_NoOriginalTrains] 扫描 mtr_custom_resources.json 失败，本次不启用「不拦截其他资源包」守卫（退回仅按打包内置清单移除）", t
			);
			reset();
			return;
		}
		// 定位 MTR 本体包：优先按内容——该包声明的 id 包含全部打包内置清单 id
		int mainIdx = -1;
		// An empty fallback would be contained by every pack and make the first pack the main one,
		// hence the emptiness check. Example: fallback {a,b}, packs [{a}, {a,b,c}] gives mainIdx
		// 1.
		if (fallbackBuiltinIds != null && !fallbackBuiltinIds.isEmpty()) {
			for (int i = 0; i < packAllIds.size(); i++) {
				if (packAllIds.get(i).containsAll(fallbackBuiltinIds)) {
					mainIdx = i;
					break;
				}
			}
		}
		// 兜底：按资源包名匹配
		if (mainIdx < 0) {
			// First pack whose name matches wins; used only when the content match found nothing.
			for (int i = 0; i < packNames.size(); i++) {
				if (isMtrPackName(packNames.get(i))) {
					mainIdx = i;
					break;
				}
			}
		}
		Set<String> merged = new LinkedHashSet<>();
		Set<String> names = new LinkedHashSet<>();
		// With mainIdx -1 every pack is merged, but active stays false, so isDeclaredByAddon still
		// returns false.
		for (int i = 0; i < packNames.size(); i++) {
			if (i == mainIdx) {
				continue;
			}
			merged.addAll(packAllIds.get(i));
			names.add(packNames.get(i));
		}
		// Each field gets a freshly built set, so sets handed out by an earlier scan are not
		// changed.
		declaredIds = merged;
		sourcePacks = names;
		builtinFound = mainIdx >= 0;
		builtinPackName = builtinFound ? packNames.get(mainIdx) : "未识别";
		dynamicBuiltinIds = builtinFound ? packTrainIds.get(mainIdx) : Collections.emptySet();
		// 仅在识别出 MTR 本体包时启用守卫
		active = builtinFound;
		if (!builtinFound) {
			// The count printed is packs that declared ids, not every resource read.
			LorleRio.LOGGER.warn(
					"[MTR_NoOriginalTrains] 未能在资源包中识别出 MTR 本体清单（共读到 {} 份 mtr_custom_resources.json，解析失败 {} 份），"
							+ "本次改用打包内置清单，且不启用「不拦截其他资源包」守卫",
					packNames.size(), skipped
			);
		}
	}

	/**
	 * Restores the same state the fields hold before any scan.
	 */
	private static void reset() {
		declaredIds = Collections.emptySet();
		sourcePacks = Collections.emptySet();
		builtinFound = false;
		builtinPackName = "未识别";
		dynamicBuiltinIds = Collections.emptySet();
		active = false;
	}

	/**
	 * 判定某个资源包名是否像 MTR 本体（mtr / mod/mtr / minecraft-transit-railway 或以 /mtr 结尾，不区分大小写）。
	 */
	private static boolean isMtrPackName(String packName) {
		if (packName == null || packName.isEmpty()) {
			return false;
		}
		// Example: " Mod/MTR " becomes "mod/mtr" and matches; "resources/mtr" matches by suffix;
		// "mtr_addon" does not.
		String n = packName.trim().toLowerCase(Locale.ENGLISH);
		return n.equals("mtr")
				|| n.equals("mod/mtr")
				|| n.equals("minecraft-transit-railway")
				|| n.endsWith("/mtr");
	}

	/**
	 * 该车辆 id 是否由其他（非 MTR 本体）资源包声明；仅在守卫启用时生效。
	 */
	public static boolean isDeclaredByAddon(String id) {
		// Returns false before any scan or when no main pack was found, whatever declaredIds
		// holds.
		return active && id != null && !id.isEmpty() && declaredIds.contains(id);
	}

	/** 「不拦截其他资源包」守卫是否启用。 */
	public static boolean isActive() {
		return active;
	}

	/** 其他资源包声明的车辆 id 总数，供日志诊断。 */
	public static int declaredCount() {
		return declaredIds.size();
	}

	/** 参与统计的其他资源包数量（排除 MTR 本体包）。 */
	public static int packCount() {
		return sourcePacks.size();
	}

	/** 参与统计的其他资源包名，供日志诊断。 */
	public static String packList() {
		// Returns an empty string when no other packs were counted.
		return String.join("、", sourcePacks);
	}

	/** 本次识别出的 MTR 本体资源包名（诊断用，未识别则为"未识别"）。 */
	public static String builtinPackName() {
		return builtinPackName;
	}

	/** 本次从 MTR 本体包动态提取出的列车 id，供黑名单判定。 */
	public static Set<String> dynamicBuiltinIds() {
		return dynamicBuiltinIds;
	}

	// 仅提取 TRAIN 类车辆的 id（未写 transportMode 的按 TRAIN 计）
	private static void collectTrainIds(JsonObject root, Set<String> out) {
		// An entry counts as a train when transportMode is missing, non-primitive, empty, or
		// equals TRAIN in any case. For example, "train" counts and "BOAT" does not.
		JsonElement vehicles = root.get("vehicles");
		if (vehicles != null && vehicles.isJsonArray()) {
			for (JsonElement el : vehicles.getAsJsonArray()) {
				if (el == null || !el.isJsonObject()) {
					continue;
				}
				JsonObject o = el.getAsJsonObject();
				JsonElement tm = o.get("transportMode");
				boolean isTrain = true;
				if (tm != null && tm.isJsonPrimitive()) {
					String t = tm.getAsString();
					if (t != null && !t.isEmpty() && !"TRAIN".equalsIgnoreCase(t)) {
						isTrain = false;
					}
				}
				if (isTrain) {
					addString(out, o.get("id"));
				}
			}
		}
		// Legacy entries are read exactly as in collectDeclaredIds, so every legacy id also lands
		// in the train set.
		JsonElement legacy = root.get("custom_trains");
		if (legacy != null) {
			// 旧版声明各车型都按 TRAIN 处理
			if (legacy.isJsonObject()) {
				for (String key : legacy.getAsJsonObject().keySet()) {
					addLegacyIds(out, key);
				}
			} else if (legacy.isJsonArray()) {
				for (JsonElement el : legacy.getAsJsonArray()) {
					if (el != null && el.isJsonObject()) {
						addString(out, el.getAsJsonObject().get("id"));
					}
				}
			}
		}
	}

	/* ---------- 内部解析 ---------- */

	private static void collectDeclaredIds(JsonObject root, Set<String> out) {
		// 新版 vehicles 数组：收集 id 字段
		JsonElement vehicles = root.get("vehicles");
		// Unlike collectTrainIds, this takes every vehicle's id regardless of transportMode.
		if (vehicles != null && vehicles.isJsonArray()) {
			for (JsonElement el : vehicles.getAsJsonArray()) {
				if (el != null && el.isJsonObject()) {
					addString(out, el.getAsJsonObject().get("id"));
				}
			}
		}
		// 旧版 custom_trains：对象形式展开四变体 id，数组形式收集 id 字段
		JsonElement legacy = root.get("custom_trains");
		if (legacy != null) {
			if (legacy.isJsonObject()) {
				for (String key : legacy.getAsJsonObject().keySet()) {
					addLegacyIds(out, key);
				}
			} else if (legacy.isJsonArray()) {
				for (JsonElement el : legacy.getAsJsonArray()) {
					if (el != null && el.isJsonObject()) {
						addString(out, el.getAsJsonObject().get("id"));
					}
				}
			}
		}
	}

	/**
	 * Example: key "Foo" adds mtr_custom_train_foo_trailer, _cab_1, _cab_2 and _cab_3. An empty
	 * key adds nothing.
	 */
	private static void addLegacyIds(Set<String> out, String key) {
		if (key == null || key.isEmpty()) {
			return;
		}
		String lk = key.toLowerCase(Locale.ENGLISH);
		for (String variant : LEGACY_VARIANTS) {
			out.add("mtr_custom_train_" + lk + "_" + variant);
		}
	}

	/**
	 * Only non-empty primitives are kept; a numeric id such as 5 is stored as "5".
	 */
	private static void addString(Set<String> out, JsonElement el) {
		if (el != null && el.isJsonPrimitive()) {
			String s = el.getAsString();
			if (s != null && !s.isEmpty()) {
				out.add(s);
			}
		}
	}
}
