/*
 * Forge entry point for a client-only mod; its constructor throws IllegalStateException on any
 * non-client distribution, otherwise it logs that it has loaded.
 */
package com.lorlerio;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(LorleRio.MOD_ID)
public class LorleRio {
	public static final String MOD_ID = "mtr_no_original_trains";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	public LorleRio() {
		if (FMLEnvironment.dist != Dist.CLIENT) {
			throw new IllegalStateException("No Original Trains 是纯客户端模组，不能安装在服务端");
		}
		LOGGER.info("[MTR_NoOriginalTrains] 已加载（Forge 版）：将跳过 MTR 内置原版列车（追加包列车不受影响）");
	}
}
