/*
 * After every ModelProperties constructor finishes, passes each of the twelve connector texture
 * fields through GangwayFix.repair and stores the result back. The six gangway fields pass true,
 * so unresolved textures become the transparent texture. The six barrier fields pass false, so
 * they become null. @Mutable lets the injected code assign these final fields.
 */
package com.lorlerio.mixin;

import com.lorlerio.GangwayFix;

import org.mtr.core.serializer.ReaderBase;
import org.mtr.mapping.holder.Identifier;
import org.mtr.mod.resource.ModelProperties;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 修复追加包连接件贴图路径带有多余 "_connector" 导致
 * 连接件贴图找不到、显示成紫黑格的问题。
 * <p>
 * 在 {@link ModelProperties} 构造末尾，对每个连接件 Identifier 做修复：
 * 原路径不存在时尝试去掉 "_connector"；仍找不到时 gangway 贴图改为透明贴图，barrier 贴图置为 null。
 */
@Mixin(value = ModelProperties.class, remap = false)
public abstract class ModelPropertiesMixin {

	@Shadow @Final @Mutable public Identifier gangwayInnerSideTexture;
	@Shadow @Final @Mutable public Identifier gangwayInnerTopTexture;
	@Shadow @Final @Mutable public Identifier gangwayInnerBottomTexture;
	@Shadow @Final @Mutable public Identifier gangwayOuterSideTexture;
	@Shadow @Final @Mutable public Identifier gangwayOuterTopTexture;
	@Shadow @Final @Mutable public Identifier gangwayOuterBottomTexture;

	@Shadow @Final @Mutable public Identifier barrierInnerSideTexture;
	@Shadow @Final @Mutable public Identifier barrierInnerTopTexture;
	@Shadow @Final @Mutable public Identifier barrierInnerBottomTexture;
	@Shadow @Final @Mutable public Identifier barrierOuterSideTexture;
	@Shadow @Final @Mutable public Identifier barrierOuterTopTexture;
	@Shadow @Final @Mutable public Identifier barrierOuterBottomTexture;

	/**
	 * TAIL runs after the reader has filled the fields, so repair sees the values parsed from the
	 * pack.
	 */
	@Inject(
			method = "<init>(Lorg/mtr/core/serializer/ReaderBase;)V",
			at = @At("TAIL"),
			remap = false
	)
	private void mtrNoOriginalTrains$repairConnectionTextures(ReaderBase readerBase, CallbackInfo ci) {
		// Each field is repaired on its own, and the order does not matter, although every lookup
		// may add to GangwayFix's cache and counters.
		gangwayInnerSideTexture = GangwayFix.repair(gangwayInnerSideTexture, true);
		gangwayInnerTopTexture = GangwayFix.repair(gangwayInnerTopTexture, true);
		gangwayInnerBottomTexture = GangwayFix.repair(gangwayInnerBottomTexture, true);
		gangwayOuterSideTexture = GangwayFix.repair(gangwayOuterSideTexture, true);
		gangwayOuterTopTexture = GangwayFix.repair(gangwayOuterTopTexture, true);
		gangwayOuterBottomTexture = GangwayFix.repair(gangwayOuterBottomTexture, true);

		// Barrier textures can end up null here, but only when the fix is enabled and the resource
		// manager is usable; otherwise they keep their value or get the string-only fix.
		barrierInnerSideTexture = GangwayFix.repair(barrierInnerSideTexture, false);
		barrierInnerTopTexture = GangwayFix.repair(barrierInnerTopTexture, false);
		barrierInnerBottomTexture = GangwayFix.repair(barrierInnerBottomTexture, false);
		barrierOuterSideTexture = GangwayFix.repair(barrierOuterSideTexture, false);
		barrierOuterTopTexture = GangwayFix.repair(barrierOuterTopTexture, false);
		barrierOuterBottomTexture = GangwayFix.repair(barrierOuterBottomTexture, false);
	}
}
