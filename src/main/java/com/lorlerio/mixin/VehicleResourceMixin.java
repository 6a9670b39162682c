/*
 * Intercepts the start of hasGangway1 and hasGangway2. When GangwayFix.shouldForceGangway approves
 * the vehicle, the call is cancelled and returns true; otherwise the original method runs and
 * decides.
 */
package com.lorlerio.mixin;

import com.lorlerio.GangwayFix;

import org.mtr.mod.resource.VehicleResource;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 对未被内置列车过滤移除的车辆强制 hasGangway1 / hasGangway2 返回 true，
 * 连接件贴图路径已经在 {@link ModelPropertiesMixin} 中修复或替换为透明贴图。
 * <p>
 * 被过滤移除的车辆不强制 gangway。
 */
@Mixin(value = VehicleResource.class, remap = false)
public abstract class VehicleResourceMixin {

	@Inject(method = "hasGangway1", at = @At("HEAD"), cancellable = true, remap = false)
	private void mtrNoOriginalTrains$forceGangway1(CallbackInfoReturnable<Boolean> cir) {
		// The double cast through Object is needed because the mixin class is not a
		// VehicleResource at compile time.
		if (GangwayFix.shouldForceGangway((VehicleResource) (Object) this)) {
			cir.setReturnValue(Boolean.TRUE);
		}
	}

	@Inject(method = "hasGangway2", at = @At("HEAD"), cancellable = true, remap = false)
	private void mtrNoOriginalTrains$forceGangway2(CallbackInfoReturnable<Boolean> cir) {
		if (GangwayFix.shouldForceGangway((VehicleResource) (Object) this)) {
			cir.setReturnValue(Boolean.TRUE);
		}
	}
}
