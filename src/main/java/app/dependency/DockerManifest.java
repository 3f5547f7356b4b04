/*
 * Gson binding for one manifest entry, holding its "Layers" array.
 */
package app.dependency;

import com.google.gson.annotations.SerializedName;

public class DockerManifest {
	@SerializedName("Layers")
	public String[] layers;
}
