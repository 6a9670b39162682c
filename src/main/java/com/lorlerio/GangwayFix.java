/*
 * Repairs connector texture identifiers for vehicle models and decides when a vehicle's gangway
 * flags are forced on. repair keeps an identifier whose texture exists, or tries again with
 * "_connector" removed, or else falls back to the transparent texture for gangway slots and null
 * for the others. Existence is checked through the client ResourceManager, and results are cached
 * as "namespace:path" strings in EXISTENCE_CACHE. Until the manager can find the transparent
 * texture, repair only does the string fix. The counters and the cache belong to one reload, and
 * logSummary prints, zeroes and clears them at its end.
 */
package com.lorlerio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.mtr.mapping.holder.Identifier;
import org.mtr.mod.resource.CustomResourceTools;
import org.mtr.mod.resource.VehicleResource;

/**
 * 修复连接件贴图问题。
 * <p>
 * 有些追加包的连接件贴图路径带有多余的 "_connector"，贴图找不到时会显示为紫黑格。
 * <p>
 * 修复思路：
 * 1. ModelPropertiesMixin 在资源加载时修正连接件贴图路径；找不到有效贴图时，gangway 贴图回退为透明贴图。
 * 2. 对未被内置列车过滤移除的车辆，强制 {@link VehicleResource#hasGangway1()} / {@link VehicleResource#hasGangway2()} 返回 true。
 */
public final class GangwayFix {

    /** 透明贴图，gangway 贴图缺失时的回退。 */
    private static final String TRANSPARENT_PATH = "mtr:textures/block/transparent.png";
    /**
     * stripConnector uses replace, so this text is removed wherever it appears in the path, not
     * only at the end.
     */
    private static final String LEGACY_CONNECTOR_SUFFIX = "_connector";

    /** 已知贴图是否真实存在的缓存，避免反复访问资源管理器。 */
    private static final Map<String, Boolean> EXISTENCE_CACHE = new ConcurrentHashMap<>();

    /** ResourceManager 是否可用的缓存，仅在确认可用（能找到透明贴图）后才锁定为 true。 */
    private static volatile Boolean resourceManagerUsable;

    /**
     * Filled lazily by transparent(); it stays null while parsing fails, so every later call tries
     * again.
     */
    private static volatile Identifier transparentIdentifier;

    /**
     * Counts for the current reload; logSummary prints and zeroes this one and
     * transparentFallbackCount.
     */
    private static volatile int repairedConnectorCount;
    private static volatile int transparentFallbackCount;
    private static volatile int forcedVehicleCount;

    private GangwayFix() {
    }

    /**
     * 修正贴图路径：原路径存在则原样返回；否则尝试去掉 "_connector" 后再查找；
     * 仍找不到时，gangway 贴图回退为透明贴图，其余返回 null。
     * 传入 null 时，gangway 贴图同样给透明贴图。
     */
    public static Identifier repair(Identifier current, boolean isGangway) {
        if (current == null) {
            // The transparent identifier may itself be null if parsing TRANSPARENT_PATH failed, so
            // callers can still get null here.
            return isGangway ? transparent() : null;
        }
        if (!BuiltinTrainFilter.isGangwayFixEnabled()) {
            // With the fix disabled, barrier textures are also returned unchanged and never turned
            // into null.
            return current;
        }
        // ResourceManager 不可用时, 直接字符串层面做修复, 不碰资源系统
        if (!isResourceManagerUsable()) {
            // This path checks nothing and updates no counters, and it never falls back to the
            // transparent texture.
            return repairByStringOnly(current);
        }
        
        final String original = name(current);
        // An existing texture wins, even when its path contains "_connector".
        if (exists(original)) {
            return current;
        }
        
        // 尝试去除错误的 _connector 后缀
        final String stripped = stripConnector(original);
        // For example, "pack:textures/a_connector.png" becomes "pack:textures/a.png", which is
        // then parsed and looked up under its own name.
        if (!stripped.equals(original)) {
            final Identifier candidate = parse(stripped);
            if (candidate != null && exists(name(candidate))) {
                repairedConnectorCount++;
                LorleRio.LOGGER.info(
                        "[MTR_NoOriginalTrains] 连接件贴图已自动修正：{} → {}（追加包把旧的 entity 写法写成了 gangway 写法）",
                        original, name(candidate));
                return candidate;
            }
        }
        // 找不到有效贴图：gangway 贴图用透明贴图替代，其余返回 null
        if (isGangway) {
            transparentFallbackCount++;
            return transparent();
        }
        // Barrier slots (isGangway false) are set to null when nothing valid is found.
        return null;
    }

    /**
     * 对未被内置列车过滤移除的车辆强制 hasGangway 返回 true。
     */
    public static boolean shouldForceGangway(VehicleResource vehicle) {
        if (vehicle == null || !BuiltinTrainFilter.isGangwayFixEnabled()) {
            return false;
        }
        try {
            // 被过滤掉的内置车辆不恢复 gangway
            if (BuiltinTrainFilter.isRemovable(vehicle)) {
                return false;
            }
            // Incremented on every call that returns true, so it counts calls rather than distinct
            // vehicles.
            forcedVehicleCount++;
            return true;
        } catch (Throwable t) {
            // Any failure inside the filter means the gangway is not forced, and the original
            // hasGangway result is used.
            return false;
        }
    }

    public static void logSummary() {
        // 重载结束即清空存在性缓存，下次重载按当时启用的资源包重新查找
        EXISTENCE_CACHE.clear();
        if (repairedConnectorCount == 0 && transparentFallbackCount == 0) {
            return;
        }
        LorleRio.LOGGER.info(
                "[MTR_NoOriginalTrains] 连接件修复：自动修正贴图路径 {} 处，回退为透明贴图 {} 处"
                        + "（作者未声明连接件贴图的车辆）—— 追加包 zip 无需改动",
                repairedConnectorCount, transparentFallbackCount);
        repairedConnectorCount = 0;
        transparentFallbackCount = 0;
    }

    /** RM 未就绪时的回退：仅做字符串层面的 _connector 后缀 fix, 不检查存在性。 */
    private static Identifier repairByStringOnly(Identifier current) {
        final String original = name(current);
        final String stripped = stripConnector(original);
        if (stripped.equals(original)) {
            // The same instance is returned when no "_connector" is present.
            return current;
        }
        final Identifier candidate = parse(stripped);
        // If the stripped string cannot be parsed, the original identifier is kept.
        return candidate != null ? candidate : current;
    }

    private static String stripConnector(String path) {
        return path.contains(LEGACY_CONNECTOR_SUFFIX)
                ? path.replace(LEGACY_CONNECTOR_SUFFIX, "") : path;
    }

    private static String name(Identifier identifier) {
        // The same "namespace:path" form is used for cache keys and for TRANSPARENT_PATH.
        return identifier.getNamespace() + ":" + identifier.getPath();
    }

    private static Identifier parse(String path) {
        try {
            // Any throwable becomes null, so every caller must handle a null identifier.
            return CustomResourceTools.formatIdentifier(path, "png");
        } catch (Throwable t) {
            return null;
        }
    }

    private static Identifier transparent() {
        // The volatile field is read once into a local, so the check and the return see the same
        // value.
        Identifier cached = transparentIdentifier;
        if (cached == null) {
            cached = parse(TRANSPARENT_PATH);
            if (cached != null) {
                transparentIdentifier = cached;
            }
        }
        return cached;
    }

    /**
     * 通过客户端 ResourceManager 判断贴图资源是否真实存在，结果会缓存。
     */
    public static boolean exists(String path) {
        // Keys are "namespace:path" strings. A hit is cached at once and kept until logSummary
        // clears the cache at the end of the reload.
        Boolean cached = EXISTENCE_CACHE.get(path);
        if (cached != null) {
            return cached;
        }
        // If the string does not parse, rawExists receives null and reports false.
        final boolean found = rawExists(parse(path));
        if (found) {
            // Hits are always cached. Misses are cached only after the manager is confirmed
            // usable, so an early miss is looked up again later.
            EXISTENCE_CACHE.put(path, Boolean.TRUE);
        } else if (isResourceManagerUsable()) {
            // RM 可用才缓存否定结果, 避免污染缓存
            EXISTENCE_CACHE.put(path, Boolean.FALSE);
        }
        return found;
    }

    /**
     * 直接查 ResourceManager, 不缓存结果。
     * 任何异常都按"不存在"处理, 调用方负责决定要不要缓存/怎么回退。
     */
    private static boolean rawExists(Identifier identifier) {
        if (identifier == null) {
            return false;
        }
        try {
            // A missing client or resource manager gives false rather than an exception.
            final Minecraft client = Minecraft.m_91087_();
            if (client == null) {
                return false;
            }
            final ResourceManager resourceManager = client.m_91098_();
            if (resourceManager == null) {
                return false;
            }
            final ResourceLocation vanillaIdentifier = ResourceLocation
                    .m_135820_(identifier.getNamespace() + ":" + identifier.getPath());
            // The texture exists only if the lookup's Optional is present.
            return resourceManager.m_213713_(vanillaIdentifier).isPresent();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 用真实贴图查找来确认 ResourceManager 可用, 一旦锁定为 true 就不再重新检查。
     */
    private static boolean isResourceManagerUsable() {
        // Only true is stored. While the probe fails, every call looks up the transparent texture
        // again.
        if (Boolean.TRUE.equals(resourceManagerUsable)) {
            return true;
        }
        // 透明贴图由 MTR 自带, 能读到即说明资源系统可用
        if (rawExists(transparent())) {
            resourceManagerUsable = Boolean.TRUE;
            return true;
        }
        return false;
    }
}
