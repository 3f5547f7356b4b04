/*
 * Scans the contents of one Docker layer and drops files that the shared WhiteoutFilter has
 * already seen or that are whiteout markers. Nested archives inside the layer are checked the same
 * way.
 */
package app.dependency;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.io.IOException;

public class WhiteoutLayerFilter extends FileScanner {
	private final WhiteoutFilter whiteoutFilter;
	/**
	 * The number of leading characters stripped from each path, so paths from different layers
	 * compare equal in the shared filter.
	 */
	private final int rootPrefixLength;
	
	public WhiteoutLayerFilter(WhiteoutFilter whiteout, FileScanner context, int prefixLength) {
		super(context);
		this.whiteoutFilter = whiteout;
		this.rootPrefixLength = prefixLength;
	}
	
	@Override
	public FileScanner enterDirectory(File dir, String relativePath) throws IOException {
		// Only archive directories are checked against the filter. Plain directories are always
		// entered.
		if (((TFile) dir).isArchive() && !resolvePath(relativePath)) {
			return null;
		}
		
		FileScanner sub = super.enterDirectory(dir, relativePath);
		// Sub-scanners are wrapped again, so the filter applies at every depth with the same root
		// prefix.
		return sub != null ? new WhiteoutLayerFilter(whiteoutFilter, sub, rootPrefixLength) : null;
	}
	

	@Override
	public void visitFile(File file, String relativePath) throws IOException {
		if (!resolvePath(relativePath)) {
			return;
		}
		
		super.visitFile(file, relativePath);
	}
	
	private boolean resolvePath(String relativePath) {
		return whiteoutFilter.resolvePath(relativePath.substring(rootPrefixLength));
	}
}
