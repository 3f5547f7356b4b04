package app.dependency;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * One instance serves every layer of an image, so a path seen in an earlier-visited layer hides
 * the same path in later ones.
 */
public class WhiteoutFilter extends FileScanner {
	private Set<File> seenPaths = new HashSet<File>();
	
	public WhiteoutFilter(FileScanner context) {
		super(context);
	}
	
	@Override
	public FileScanner enterDirectory(File dir, String relativePath) throws IOException {
		FileScanner result = super.enterDirectory(dir, relativePath);
		if (result != null) {
			// Each subdirectory is wrapped with a reference back to this filter, so all layers
			// share one set of seen paths.
			result = new DockerLayerFilter(this, result);
		}
		return result;
	}
	
	/**
	 * Whiteouts always return false. Any other path returns true only the first time it is seen.
	 * After "a/.wh.foo", a later "a/foo" returns false.
	 */
	public boolean resolvePath(String relativePath) {
		boolean whiteout = DockerManifests.isWhiteout(relativePath);
		File path = toFile(relativePath, whiteout);
		if (seenPaths.contains(path)) {
			// seen ignored whiteout before this file
			return false;
		}
		
		seenPaths.add(path);
		
		// The file should only be included if it is not whiteout
		return !whiteout;
	}
	
	private File toFile(String relativePath, boolean whiteout) {
		File result = new File(relativePath);
		
		// remove prefix if it's a whiteout
		return whiteout ? removeWhiteoutPrefix(result) : result;
	}
	
	private File removeWhiteoutPrefix(File path) {
		// remove the .wh. prefix and the file should be located where whiteout tried to remove it
		return new File(path.getParentFile(), path.getName().substring(DockerManifests.WHITEOUT_PREFIX.length()));
	}
	
}
