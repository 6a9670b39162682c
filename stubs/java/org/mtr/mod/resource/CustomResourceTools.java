// Stand-in for MTR's CustomResourceTools.
package org.mtr.mod.resource;

import org.mtr.mapping.holder.Identifier;

public class CustomResourceTools {
	/** "namespace:path" (no colon: namespace minecraft) as an identifier whose path ends in the extension. */
	public static Identifier formatIdentifier(String path, String extension) {
		int colon = path.indexOf(':');
		String file = path.substring(colon + 1);
		return new Identifier(colon < 0 ? "minecraft" : path.substring(0, colon), file.endsWith("." + extension) ? file : file + "." + extension);
	}
}
