/*
 * Wraps each sub-scanner that enters an archive whose path ends in "layer.tar" in a
 * WhiteoutLayerFilter. That filter shares this scan's whiteout state and takes the sub-scanner's
 * prefix length as the layer root.
 */
package app.dependency;

import java.io.File;
import java.io.IOException;

public class DockerLayerFilter extends FileScanner {
	private final WhiteoutFilter whiteoutFilter;
	
	public DockerLayerFilter(WhiteoutFilter filter, FileScanner context) {
		super(context);
		this.whiteoutFilter = filter;
	}
	
	@Override
	public FileScanner enterDirectory(File dir, String relativePath) throws IOException {
		FileScanner sub = super.enterDirectory(dir, relativePath);
		if ((sub != null && sub.resultList instanceof ArchiveResult) &&
		    (relativePath.endsWith("layer.tar"))) {
			return new WhiteoutLayerFilter(whiteoutFilter, sub, sub.prefixLength);
		}
		else {
			return sub;
		}
	}
}
