// Stand-in for MTR's ReaderBase: a reader over one JSON object.
package org.mtr.core.serializer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ReaderBase {
	private final JsonObject object;

	public ReaderBase(JsonObject object) {
		this.object = object;
	}

	/** The key's text, or null when absent. */
	public String getString(String key) {
		JsonElement value = object.get(key);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	/** The key's boolean, or false when absent. */
	public boolean getBoolean(String key) {
		JsonElement value = object.get(key);
		return value != null && value.getAsBoolean();
	}
}
