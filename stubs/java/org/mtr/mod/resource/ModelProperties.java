// Stand-in for MTR's ModelProperties: a vehicle model's gangway and barrier textures, each read
// from the key of the same name (absent: null).
package org.mtr.mod.resource;

import org.mtr.core.serializer.ReaderBase;
import org.mtr.mapping.holder.Identifier;

public class ModelProperties {
	public final Identifier gangwayInnerSideTexture;
	public final Identifier gangwayInnerTopTexture;
	public final Identifier gangwayInnerBottomTexture;
	public final Identifier gangwayOuterSideTexture;
	public final Identifier gangwayOuterTopTexture;
	public final Identifier gangwayOuterBottomTexture;
	public final Identifier barrierInnerSideTexture;
	public final Identifier barrierInnerTopTexture;
	public final Identifier barrierInnerBottomTexture;
	public final Identifier barrierOuterSideTexture;
	public final Identifier barrierOuterTopTexture;
	public final Identifier barrierOuterBottomTexture;

	public ModelProperties(ReaderBase readerBase) {
		gangwayInnerSideTexture = texture(readerBase, "gangwayInnerSideTexture");
		gangwayInnerTopTexture = texture(readerBase, "gangwayInnerTopTexture");
		gangwayInnerBottomTexture = texture(readerBase, "gangwayInnerBottomTexture");
		gangwayOuterSideTexture = texture(readerBase, "gangwayOuterSideTexture");
		gangwayOuterTopTexture = texture(readerBase, "gangwayOuterTopTexture");
		gangwayOuterBottomTexture = texture(readerBase, "gangwayOuterBottomTexture");
		barrierInnerSideTexture = texture(readerBase, "barrierInnerSideTexture");
		barrierInnerTopTexture = texture(readerBase, "barrierInnerTopTexture");
		barrierInnerBottomTexture = texture(readerBase, "barrierInnerBottomTexture");
		barrierOuterSideTexture = texture(readerBase, "barrierOuterSideTexture");
		barrierOuterTopTexture = texture(readerBase, "barrierOuterTopTexture");
		barrierOuterBottomTexture = texture(readerBase, "barrierOuterBottomTexture");
	}

	private static Identifier texture(ReaderBase readerBase, String key) {
		String value = readerBase.getString(key);
		return value == null ? null : CustomResourceTools.formatIdentifier(value, "png");
	}
}
