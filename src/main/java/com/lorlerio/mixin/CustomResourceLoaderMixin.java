/*
 * Hooks MTR's CustomResourceLoader so that filtered vehicles are dropped during registerVehicle.
 * The vehicle is not added to its list, and its Minecraft models and textures are not written. The
 * start and end of reload() open the filter's reload and print both summaries.
 */
package com.lorlerio.mixin;

import com.lorlerio.BuiltinTrainFilter;
import com.lorlerio.GangwayFix;

import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArraySet;
import org.mtr.mod.client.CustomResourceLoader;
import org.mtr.mod.resource.MinecraftModelResource;
import org.mtr.mod.resource.VehicleResource;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CustomResourceLoader.class, remap = false)
public abstract class CustomResourceLoaderMixin {

	/**
	 * The target matches ObjectArrayList.add calls inside registerVehicle, and the registered and
	 * builtin arguments are captured but not used for the decision.
	 */
	@Redirect(
			method = "registerVehicle(Lorg/mtr/mod/resource/VehicleResource;Z)V",
			at = @At(
					value = "INVOKE",
					target = "Lorg/mtr/libraries/it/unimi/dsi/fastutil/objects/ObjectArrayList;add(Ljava/lang/Object;)Z",
					remap = false
			),
			remap = false
	)
	private static boolean mtrNoOriginalTrains$skipBuiltinVehicleAdd(
			ObjectArrayList<VehicleResource> list,
			Object vehicle,
			VehicleResource registered,
			boolean builtin
	) {
		if (vehicle instanceof VehicleResource && BuiltinTrainFilter.shouldRemove((VehicleResource) vehicle)) {
			// Returning false tells the caller that nothing was added.
			return false;
		}
		return list.add((VehicleResource) vehicle);
	}

	@Redirect(
			method = "registerVehicle(Lorg/mtr/mod/resource/VehicleResource;Z)V",
			at = @At(
					value = "INVOKE",
					target = "Lorg/mtr/mod/resource/VehicleResource;writeMinecraftResource(Lorg/mtr/libraries/it/unimi/dsi/fastutil/objects/ObjectArraySet;Lorg/mtr/libraries/it/unimi/dsi/fastutil/objects/ObjectArraySet;)V",
					remap = false
			),
			remap = false
	)
	private static void mtrNoOriginalTrains$skipBuiltinVehicleWrite(
			VehicleResource vehicle,
			ObjectArraySet<MinecraftModelResource> modelResources,
			ObjectArraySet<String> textureResources
	) {
		// This check uses isRemovable, while the add redirect above uses shouldRemove.
		if (BuiltinTrainFilter.isRemovable(vehicle)) {
			return;
		}
		vehicle.writeMinecraftResource(modelResources, textureResources);
	}

	@Inject(method = "reload()V", at = @At("HEAD"), remap = false)
	private static void mtrNoOriginalTrains$beginReload(CallbackInfo ci) {
		// Running at HEAD sets the filter up before any vehicle is registered in this reload.
		BuiltinTrainFilter.beginReload();
	}

	@Inject(method = "reload()V", at = @At("TAIL"), remap = false)
	private static void mtrNoOriginalTrains$logSummary(CallbackInfo ci) {
		// Runs at TAIL, after the reload body finishes, so both summaries cover the whole reload.
		// GangwayFix resets its counters and its texture cache afterwards.
		BuiltinTrainFilter.logReloadSummary();
		GangwayFix.logSummary();
	}
}
