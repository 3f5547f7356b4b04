/*
 * Supplies a file's lines exactly as LineReader reads them, with no extraction.
 */
package app.dependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.List;

class ConanTxtSource implements FileParser
{
	@Override
	public List<String> parse( TFile file )
	{
		return LineReader.readLines( file );
	}
}
