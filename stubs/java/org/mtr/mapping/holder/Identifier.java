// Stand-in for MTR's Identifier: a namespace and a path.
package org.mtr.mapping.holder;

public class Identifier {
	private final String namespace;
	private final String path;

	public Identifier(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
