/*
 * Reads a Docker image manifest.json with Gson and turns the layer list of its first entry into
 * layer directories under the manifest's folder. Those directories can replace a file list, with
 * the manifest appended. manifestFilesOrAll falls back to the original list when no manifest file
 * is present or its JSON cannot be parsed. isWhiteout marks names that carry the ".wh." prefix.
 */
package app.dependency;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.io.Paths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DockerManifests {
	public static final String WHITEOUT_PREFIX = ".wh.";
	
	/**
	 * Returns the first file whose exact name matches, or null.
	 */
	static File findFileNamed(File[] list, String name) {
		File result = null;
		for(File iterated : list) {
			if (iterated.getName().equals(name)) {
				result = iterated;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Only the first manifest entry is used. Its layers are collected in reverse, so the last
	 * listed layer comes first. A missing file becomes a JsonIOException, and other I/O errors are
	 * wrapped in a RuntimeException.
	 */
	public static List<String> readLayers(File manifest) {
		try (Reader reader = new InputStreamReader(new TFileInputStream(manifest), StandardCharsets.UTF_8)) {
			LinkedList<String> lst = new LinkedList<>();
			Gson gson = new Gson();
			DockerManifest[] manifests = gson.fromJson(reader, DockerManifest[].class);
			if (manifests != null && manifests.length > 0) {
				String[] layers = manifests[0].layers;
				if (layers != null) {
					for (String layer : layers) {
						lst.addFirst(layer);
					}
				}
			}
			return Collections.unmodifiableList(lst);
		}
		catch(FileNotFoundException fnfe) {
			throw new JsonIOException("Unable to read docker manifest.", fnfe);
		}
		catch(IOException io) {
			throw new RuntimeException(io);
		}
	}
	
	/**
	 * A layer path with a slash is reduced to its parent directory, so "abc/layer.tar" becomes the
	 * directory "abc". A layer without a slash is used as given.
	 */
	public static List<File> layerFiles(File targzRoot, List<String> layers) {
		LinkedList<File> layerLst = new LinkedList<>();
		for (String layer : layers) {
			String tarPath = layer;
			if (tarPath.contains("/")) {
				tarPath = new Paths.Splitter('/', false).split(layer).getParentPath();
			}
			if (tarPath != null) {
				layerLst.addLast(new TFile(targzRoot, tarPath));
			}
		}
		return layerLst;
	}
	
	/**
	 * True only if manifest.json is present and lists at least one layer. Parse failures count as
	 * no manifest.
	 */
	public static boolean hasManifest(List<? extends File> list) {
		File manifest = findFileNamed(list.toArray(new File[list.size()]), "manifest.json");
		if (manifest == null) {
			return false;
		}
		else {
			try {
				return (!readLayers(manifest).isEmpty());
			}
			catch(IllegalStateException ise) {
				return false;
			}
			catch(JsonParseException jpe) {
				return false;
			}
		}
	}
	
	/**
	 * Only the last path component is checked; for example, "usr/.wh.lib" is a whiteout, while
	 * ".wh.dir/file" is not.
	 */
	public static boolean isWhiteout(String relativePath) {
		File file = new File(relativePath);
		return file.getName().startsWith(WHITEOUT_PREFIX);
	}
	
	public static List<File> manifestFilesOrAll(List<File> lst) {
		File manifest = findFileNamed(lst.toArray(new File[lst.size()]), "manifest.json");
		if (manifest != null && manifest.isFile()) {
			return expandManifest(lst, manifest);
		}
		else {
			return lst;
		}
	}
	
	/**
	 * The result is the layer directories in reversed manifest order, followed by the manifest
	 * itself.
	 */
	private static List<File> expandManifest(List<File> lst, File manifest) {
		try {
			List<String> layerFolders = readLayers(manifest);
			List<File> mContents = layerFiles(manifest.getParentFile(), layerFolders);
			mContents.add(manifest);
			return mContents;
		}
		catch(JsonSyntaxException jse) {
			return lst;
		}
		catch(IllegalStateException ise) {
			return lst;
		}
	}
}
