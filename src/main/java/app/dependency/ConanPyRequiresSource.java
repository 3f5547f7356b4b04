/*
 * Extracts dependency references from recipe lines such as requires = ... or self.requires(...).
 * It returns them as conanfile-shaped text in this order: the [requires] header, the runtime
 * references, the [build_requires] header, then the build references. Each trimmed line is tested
 * against four prefixes. On a matching line, every quoted string that looks like a single
 * name/version reference is kept.
 */
package app.dependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ConanPyRequiresSource implements FileParser
{
	private static final String REQUIRES_PREFIX = "requires";
	private static final String BUILD_REQUIRES_PREFIX = "build_requires";
	private static final String SELF_REQUIRES_PREFIX = "self.requires(";
	private static final String SELF_BUILD_REQUIRES_PREFIX = "self.build_requires(";

	private static final Pattern QUOTED_TEXT_PATTERN = Pattern.compile(
		"(?<text>\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*')");

	@Override
	public List<String> parse( TFile file )
	{
		List<String> rawRequires = new ArrayList<>();
		List<String> rawBuildRequires = new ArrayList<>();

		List<String> lines = LineReader.readLines( file );

		for( String line : lines )
		{
			String trimmed = line.trim();

			// Every prefix is tested, but none of the four is a prefix of another, so each line
			// feeds at most one list.
			collectMatches( trimmed, REQUIRES_PREFIX, rawRequires );
			collectMatches( trimmed, BUILD_REQUIRES_PREFIX, rawBuildRequires );
			collectMatches( trimmed, SELF_REQUIRES_PREFIX, rawRequires );
			collectMatches( trimmed, SELF_BUILD_REQUIRES_PREFIX, rawBuildRequires );
		}

		List<String> out = new ArrayList<>();

		out.add( ConanScanner.ConanSection.REQUIRES.header );
		out.addAll( rawRequires );
		out.add( ConanScanner.ConanSection.BUILD_REQUIRES.header );
		out.addAll( rawBuildRequires );

		return out;
	}

	private void collectMatches( String line, String prefix, List<String> result )
	{
		if( line.startsWith( prefix ) )
		{
			Matcher matcher = QUOTED_TEXT_PATTERN.matcher( line );

			// Picks up every single- or double-quoted string on the line and honours backslash
			// escapes, so 'requires = "zlib/1.2.11", "boost/1.70.0"' yields both references.
			while( matcher.find() )
			{
				String unquoted = unquote( matcher.group( "text" ) );

				if( isValidReference( unquoted ) )
				{
					result.add( unquoted );
				}
			}
		}
	}

	private String unquote( String text )
	{
		String ans = text.trim();
		ans = ans.replaceAll( "\"", "" );
		ans = ans.replaceAll( "'", "" );
		return ans;
	}

	private boolean isValidReference( String unquoted )
	{
		// Rejects strings that have no slash or contain whitespace, printf-style '%s' templates,
		// and ranges such as 'openssl/[>1.0]'.
		return matchesSlashFormat( unquoted ) && hasNoPlaceholder( unquoted ) && hasNoOperators( unquoted );
	}

	private boolean matchesSlashFormat( String unquoted )
	{
		// Something of the form <values>/<values> should appear
		return unquoted.matches( "\\S+/\\S+" );
	}

	private boolean hasNoPlaceholder( String unquoted )
	{
		return !unquoted.contains( "%s" );
	}

	private boolean hasNoOperators( String unquoted )
	{
		// We don't handle operators, so if we find them at this point, likely it's a false positive
		return unquoted.matches( "^[^<>~|]+$" );
	}
}
