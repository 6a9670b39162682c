// Stand-in for MTR's MinecraftModelResource: a model that the resource load writes.
package org.mtr.mod.resource;

public record MinecraftModelResource(String path) {
}
