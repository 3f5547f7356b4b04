/*
 * Rewrites the PODS section of a Cocoapods lock file, keeping only the dependencies that the
 * shared FileScanner includes. scan pulls out the dash-prefixed lines that follow each PODS:
 * header. PodsDocument parses the ones that have a name and a parenthesised version into
 * PodDependency values, filterDependencies removes excluded values from that list in place, and
 * formatPods prints the header followed by each remaining entry. Entries keep their indentation,
 * exact-version marker and trailing colon. Each entry is judged on its own name, so removing a
 * parent entry leaves its indented children in place.
 */
package app.dependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class CocoapodsScanner
{
	private final Logger logger;
	private final FileScanner context;
	// Matches (trimmed) lines starting with "- "
	private static final Pattern DEPENDENCY_LINE_PATTERN = Pattern.compile( "^[-]\\s(.*)" );
	// Matches lines like "  - my-package/subspec (~> 1.0.1):"
	private static final Pattern DEPENDENCY_PATTERN = Pattern.compile( "^(.*?)(\\s\\()(=\\s)?([^)]+\\))([:]?)$" );

	private static final String PODS_HEADER = "PODS:";

	public CocoapodsScanner( FileScanner context )
	{
		this.context = context;
		this.logger = context.logger;
	}

	public String scan( TFile archiveFile )
	{
		logger.debug( "Processing cocoapods file: {}", archiveFile.getAbsolutePath() );

		List<String> rawLines = LineReader.readLines( archiveFile );
		List<String> podLines = extractPodLines( rawLines );
		PodsDocument doc = new PodsDocument( podLines );

		filterDependencies( doc.getDependencies() );

		return formatPods( doc );
	}

	private void filterDependencies( Collection<PodDependency> dependencies )
	{
		for( Iterator<PodDependency> it = dependencies.iterator(); it.hasNext(); )
		{
			PodDependency dep = it.next();
			if( !context.isIncluded( dep.name ) )
			{
				logger.debug( "Not including cocoapods dependency '{}'.", dep );
				it.remove();
			}
		}
	}

	/**
	 * Given a Cocoapods lock file as a list of strings, returns the list of lines
	 * describing dependencies.
	 */
	private List<String> extractPodLines( List<String> lines )
	{
		List<String> ans = new ArrayList<>();
		// The loop keeps scanning after a section ends, so a second PODS: header would append its
		// lines as well.
		for( ListIterator<String> it = lines.listIterator(); it.hasNext(); )
		{
			String line = it.next().trim();

			if( line.equals( PODS_HEADER ) )
			{
				collectPodLines( it, ans );
			}
		}
		return ans;
	}

	private void collectPodLines( ListIterator<String> it, List<String> ans )
	{
		// Stops at the first line whose trimmed form does not start with '- ', and that line has
		// already been consumed from the shared iterator. Lines are stored untrimmed so that their
		// indentation survives to parsing.
		while( it.hasNext() )
		{
			String line = it.next();
			Matcher m = DEPENDENCY_LINE_PATTERN.matcher( line.trim() );

			if( !m.find() )
			{
				break;
			}

			ans.add( line );
		}
	}

	private String formatPods( PodsDocument doc )
	{
		StringBuilder sb = new StringBuilder();

		// Header
		sb.append( doc.getHeader() ).append( "\n" );
		if( !doc.getDependencies().isEmpty() )
		{
			for( PodDependency dep : doc.getDependencies() )
			{
				sb.append( dep.toString() ).append( "\n" );
			}
		}

		return sb.toString();
	}

	/**
	 * The PODS section of a lock file: its header and its dependencies, in file order.
	 */
	public final static class PodsDocument
	{
		private final List<PodDependency> dependencies = new ArrayList<>();

		public PodsDocument( List<String> podLines )
		{
			// Lines without a parenthesised version, such as '  - Foo', fail DEPENDENCY_PATTERN,
			// so parse returns null and they are left out of the output.
			for( String line : podLines )
			{
				PodDependency dependency = PodDependency.parse( line );
				if( dependency != null )
				{
					dependencies.add( dependency );
				}
			}
		}

		public String getHeader()
		{
			return PODS_HEADER;
		}

		public List<PodDependency> getDependencies()
		{
			return dependencies;
		}
	}

	public final static class PodDependency
	{
		private final String name;
		private final String version;
		private final int indent;
		private final boolean hasTrailingColon;
		private final boolean exactVersion;

		private PodDependency( String name, String version, int indent, boolean trailingColon, boolean exactVersion )
		{
			this.name = name;
			this.version = version;
			this.indent = indent;
			this.hasTrailingColon = trailingColon;
			this.exactVersion = exactVersion;
		}

		public static PodDependency parse( String line )
		{
			// Match dependency
			Matcher m = DEPENDENCY_PATTERN.matcher( line );

			// Rejects any line that lacks ' (' and a closing ')' before an optional final colon.
			if( !m.find() )
			{
				return null;
			}

			// Parse out indent level
			int indent = line.substring( 0, line.indexOf( "-" ) ).length();

			// Check for trailing colon
			boolean trailingColon = line.charAt( line.length() - 1 ) == ':';

			// Parse out name
			String[] parts = line.substring( 0, line.indexOf( "(" ) ).replaceFirst( "-", "" ).trim().split( "/" );
			// For '  - AFNetworking/Core (= 2.6.3):', the text before '(' loses its list dash and
			// spaces, giving 'AFNetworking/Core'. The indent is 2, which is the number of
			// characters before the first '-', and trailingColon is true.
			String name;

			if( parts.length == 2 )
			{
				// Keep the pod name with its subspec
				name = parts[ 0 ] + "/" + parts[ 1 ];
			}
			else
			{
				// A name with no slash is kept whole. When there are three or more slash-separated
				// segments, only the first segment is kept.
				name = parts[ 0 ];
			}

			// Parse out version
			String version = line.substring( line.indexOf( "(" ) + 1, line.indexOf( ")" ) );
			// The version runs from the first '(' to the first ')'. '= 2.6.3' is stored as '2.6.3'
			// with exactVersion set, so toString can put the '= ' back.
			boolean exactVersion = false;

			// If it has an equals sign
			if( version.startsWith( "= " ) )
			{
				exactVersion = true;
				version = version.substring( 2 );
			}

			return new PodDependency( name, version, indent, trailingColon, exactVersion );
		}

		public String getName()
		{
			return name;
		}

		public String getVersion()
		{
			return version;
		}

		public int getIndent()
		{
			return indent;
		}

		@Override
		public boolean equals( Object obj )
		{
			if( obj == this )
			{
				return true;
			}

			if( !( obj instanceof PodDependency ) )
			{
				return false;
			}

			PodDependency that = ( PodDependency )obj;

			// Equality ignores indent, the trailing colon and the exact-version marker.
			return Objects.equals( this.name, that.name ) && Objects.equals( this.version, that.version );
		}

		@Override
		public int hashCode()
		{
			return Objects.hash( name, version );
		}

		@Override
		public String toString()
		{
			// Output should look like this
			// "    - foo (= 1.2.0)"
			StringBuilder sb = new StringBuilder();

			// Rebuilds the original layout: indent spaces, then for example '- AFNetworking/Core
			// (= 2.6.3):' when both flags are set.
			for( int i = 0; i < indent; i++ )
			{
				sb.append( " " );
			}

			sb.append( "- " ).append( name ).append( " (" );

			if( exactVersion )
			{
				sb.append( "= " );
			}

			sb.append( version ).append( ")" );

			if( hasTrailingColon )
			{
				sb.append( ":" );
			}

			return sb.toString();
		}
	}
}
