/*
 * Rewrites a Conda package list so that each kept line is a name=version spec. It drops blank
 * lines, '#' comments, lines that do not parse, and packages that the shared FileScanner excludes.
 * The line list is edited in place through its iterator, then joined with a newline after every
 * line.
 */
package app.dependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.List;
import java.util.ListIterator;

import org.slf4j.Logger;

public class CondaScanner
{

	private final FileScanner context;
	private final Logger logger;
	private static final String SEPARATOR = "=";

	public CondaScanner( FileScanner context )
	{
		this.context = context;
		this.logger = context.logger;
	}

	public String scan( TFile archiveFile )
	{
		logger.debug( "Processing Conda file: {}", archiveFile.getAbsolutePath() );

		List<String> lines = LineReader.readLines( archiveFile );

		for( ListIterator<String> it = lines.listIterator(); it.hasNext(); )
		{
			String line = it.next().trim();

			if( line.isEmpty() || isComment( line ) )
			{
				it.remove();
				continue;
			}

			// Strip the build version
			String pkg = toPackageSpec( line );
			// Parse the package spec
			CondaDependency dependency = CondaDependency.parse( pkg );

			// Filter it
			if( ( dependency == null ) || isExcluded( dependency ) )
			{
				it.remove();
			}
			else
			{
				// Kept lines are replaced by the trimmed, shortened spec rather than the original
				// text.
				it.set( pkg );
			}
		}

		return join( lines );
	}

	private boolean isComment( String line )
	{
		return line.startsWith( "#" );
	}

	private String toPackageSpec( String line )
	{
		// Cuts the line before its second '=', so 'numpy=1.21.0=py39h6' becomes 'numpy=1.21.0'. A
		// line without '=' becomes empty, parses to null and is dropped.
		int firstSep = line.indexOf( SEPARATOR );

		if( firstSep < 0 )
		{
			return "";
		}

		int secondSep = line.indexOf( SEPARATOR, firstSep + 1 );

		if( secondSep < 0 )
		{
			return line;
		}

		return line.substring( 0, secondSep );
	}

	private boolean isExcluded( CondaDependency dependency )
	{
		if( !context.isIncluded( dependency.getName() ) )
		{
			logger.debug( "Not including Conda dependency '{}'.", dependency );
			return true;
		}

		return false;
	}

	private String join( List<String> lines )
	{
		StringBuilder sb = new StringBuilder();
		for( String line : lines )
		{
			sb.append( line ).append( '\n' );
		}
		return sb.toString();
	}

	/**
	 * Represents a Conda package dependency. This is recorded as name and version.
	 */
	public static class CondaDependency
	{
		private final String name;
		private final String version;

		private CondaDependency( String name, String version )
		{
			this.name = name;
			this.version = version;
		}

		public static CondaDependency parse( String conda )
		{
			// split drops trailing empty strings. So 'numpy=', which comes from 'numpy==1.2',
			// gives one part and returns null. Any parts beyond the second are ignored.
			String[] parts = conda.split( SEPARATOR );

			if( parts.length < 2 )
			{
				return null;
			}

			return new CondaDependency( parts[ 0 ], parts[ 1 ] );
		}

		@Override
		public String toString()
		{
			return name + SEPARATOR + version;
		}

		public String getName()
		{
			return name;
		}

		public String getVersion()
		{
			return version;
		}
	}
}
