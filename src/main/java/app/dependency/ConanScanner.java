/*
 * Normalises Conan dependency files into a reduced conanfile-style text that holds only the
 * dependencies the shared FileScanner includes. scan takes lines from the injected FileParser,
 * strips comments and blank lines in place, and builds a ConanDocument by tracking the current
 * [section] header. It then removes excluded entries from each kept section and formats the
 * result. Reference sections are parsed into de-duplicated ConanReference values, generators,
 * options and imports stay plain strings, and the remaining known sections are dropped.
 */
package app.dependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import org.slf4j.Logger;

public class ConanScanner
{
	private final Logger logger;
	private final FileParser source;
	private final FileScanner context;

	public ConanScanner( FileScanner context, FileParser source )
	{
		this.logger = context.logger;
		this.context = context;
		this.source = source;
	}

	public String scan( TFile archiveFile )
	{
		logger.debug( "Processing Conanfile: {}", archiveFile.getAbsolutePath() );

		// Scan conanfile and filter
		List<String> lines = source.parse( archiveFile );
		// The list from the source is edited in place, so it must support set and remove.
		stripComments( lines );
		ConanDocument doc = ConanDocument.parse( lines );
		filterSections( doc );
		return format( doc );
	}

	/**
	 * Removes trailing comments and empty lines.
	 */
	private void stripComments( List<String> lines )
	{
		for( ListIterator<String> it = lines.listIterator(); it.hasNext(); )
		{
			String line = it.next();

			if( line != null )
			{
				// Trim line
				line = line.trim();

				// Check for comments
				int idx = line.indexOf( "#" );

				// Everything from the first '#' onward is cut, including a '#' inside a quoted
				// value. Only lines that contained one are written back trimmed; all other lines
				// keep their original whitespace.
				if( idx >= 0 )
				{
					// Handle lines with comments like 'requires="dep/1.2@user/channel" #comment'
					line = line.substring( 0, idx ).trim();
					it.set( line );
				}
			}

			// Finally check for empty lines
			if( line == null || line.isEmpty() )
			{
				it.remove();
			}
		}
	}

	/**
	 * Filters dependencies in an Conanfile document.
	 */
	public void filterSections( ConanDocument doc )
	{
		// Each list is filtered in place through its iterator, so the document itself ends up
		// holding only the included entries.
		filterRequires( doc.requires );
		filterRequires( doc.buildRequires );
		filterRequires( doc.fullRequires );
		// Generators, imports and options are tested as whole lines, for example 'cmake', against
		// the same include rule that package names use.
		filterNames( doc.generators );
		filterNames( doc.imports );
		filterNames( doc.options );
	}

	private void filterRequires( List<ConanReference> reqs )
	{
		for( Iterator<ConanReference> it = reqs.iterator(); it.hasNext(); )
		{
			ConanReference r = it.next();
			if( !context.isIncluded( r.name ) )
			{
				logger.debug( "Not including conan dependency '{}'.", r );
				it.remove();
			}
		}
	}

	private void filterNames( List<String> names )
	{
		for( Iterator<String> it = names.iterator(); it.hasNext(); )
		{
			String name = it.next();
			if( !context.isIncluded( name ) )
			{
				logger.debug( "Not including conan dependency '{}'.", name );
				it.remove();
			}
		}
	}

	private String format( ConanDocument doc )
	{
		// Output order is fixed whatever the input order: requires, build_requires, full_requires,
		// generators, options, imports. Every section except requires is omitted when empty.
		StringBuilder sb = new StringBuilder();

		// Requires (always)
		sb.append( ConanSection.REQUIRES.header );
		sb.append( '\n' );
		for( ConanReference r : doc.requires )
		{
			sb.append( r.toReferenceString() );
			sb.append( '\n' );
		}

		// Build requires
		if( !doc.buildRequires.isEmpty() )
		{
			sb.append( ConanSection.BUILD_REQUIRES.header );
			sb.append( '\n' );
			for( ConanReference r : doc.buildRequires )
			{
				sb.append( r.toReferenceString() );
				sb.append( '\n' );
			}
		}

		// Full requires
		if( !doc.fullRequires.isEmpty() )
		{
			sb.append( ConanSection.FULL_REQUIRES.header );
			sb.append( '\n' );
			for( ConanReference r : doc.fullRequires )
			{
				sb.append( r.toReferenceString() );
				sb.append( '\n' );
			}
		}

		// Generators
		appendSection( sb, doc.generators, ConanSection.GENERATORS );

		// Options
		appendSection( sb, doc.options, ConanSection.OPTIONS );

		// Imports
		appendSection( sb, doc.imports, ConanSection.IMPORTS );

		return sb.toString();
	}

	private void appendSection( StringBuilder sb, List<String> section, ConanSection ns )
	{
		if( !section.isEmpty() )
		{
			sb.append( ns.header );
			sb.append( '\n' );

			for( String s : section )
			{
				// Values are trimmed again on output.
				sb.append( s.trim() );
				sb.append( '\n' );
			}
		}
	}

	/**
	 * Represents potential line header types in a Conanfile.
	 */
	public enum ConanSection
	{
		REQUIRES( "[requires]" ),
		BUILD_REQUIRES( "[build_requires]" ),
		GENERATORS( "[generators]" ),
		OPTIONS( "[options]" ),
		IMPORTS( "[imports]" ),
		SETTINGS( "[settings]" ),
		RECIPE_HASH( "[recipe_hash]" ),
		ENV( "[env]" ),
		FULL_REQUIRES( "[full_requires]" ),
		FULL_OPTIONS( "[full_options]" ),
		FULL_SETTINGS( "[full_settings]" );

		public final String header;

		ConanSection( String header )
		{
			this.header = header;
		}

		/**
		 * Matching is exact and case-sensitive. A header with surrounding spaces, or an unknown
		 * one such as '[python_requires]', returns null and is then treated as an ordinary line of
		 * the current section.
		 */
		public static ConanSection fromHeader( String header )
		{
			if( header != null )
			{
				for( ConanSection ns : EnumSet.allOf( ConanSection.class ) )
				{
					if( ns.header.equals( header ) )
					{
						return ns;
					}
				}
			}

			return null;
		}
	}

	/**
	 * Represents a reference to a conan dependency.
	 */
	public final static class ConanReference
	{
		/**
		 * These fields are public and mutable, and equality and hashing use all four of them.
		 * create accepts null for any of them.
		 */
		public String name;
		public String version;
		public String user;
		public String channel;

		@Override
		public boolean equals( Object o )
		{
			if( this == o )
			{
				return true;
			}

			if( o == null || getClass() != o.getClass() )
			{
				return false;
			}

			ConanReference reference = ( ConanReference )o;

			return Objects.equals( name, reference.name ) && Objects.equals( version,
					reference.version ) && Objects.equals( user, reference.user ) && Objects.equals( channel,
					reference.channel );
		}

		@Override
		public int hashCode()
		{
			return Objects.hash( name, version, user, channel );
		}

		public static ConanReference create( String name, String version, String user, String channel )
		{
			return new ConanReference( name, version, user, channel );
		}

		ConanReference( String name, String version, String user, String channel )
		{
			this.name = name;
			this.version = version;
			this.user = user;
			this.channel = channel;
		}

		/**
		 * Builds 'name/version@user/channel' and leaves out absent parts. A channel is written
		 * only after a user, so user 'conan' with no channel gives 'zlib/1.2.11@conan'.
		 */
		public String toReferenceString()
		{
			StringBuilder sb = new StringBuilder( name );

			if( version != null )
			{
				sb.append( "/" ).append( version );
			}

			if( user != null )
			{
				sb.append( "@" ).append( user );

				if( channel != null )
				{
					sb.append( "/" ).append( channel );
				}
			}

			return sb.toString();
		}

		public static ConanReference parse( String reference )
		{
			// Pattern: '<name>[/<version>@<user>/<channel>]'

			// Split by '@'
			String[] s0 = reference.split( "@" );
			// Trace: 'zlib/1.2.11+b1@conan/stable' splits into 'zlib/1.2.11+b1' and
			// 'conan/stable'. That gives name 'zlib', version '1.2.11' after the '+' cut, user
			// 'conan' and channel 'stable'. Any text after a second '@' is ignored.
			String fst = partAt( s0, 0 );
			String snd = partAt( s0, 1 );

			if( fst != null )
			{
				String user = null;
				String channel = null;

				// Split by '/'
				String[] s1 = fst.split( "/" );
				String name = partAt( s1, 0 );
				String version = partAt( s1, 1 );

				// Split by '+' and keep only the part before it
				if( version != null )
				{
					String[] s2 = version.split( "\\+" );
					// split drops trailing empty strings. So '1.0+' yields one part and keeps its
					// '+', while '1.0+b1' becomes '1.0'.
					if( s2.length > 1 )
					{
						version = partAt( s2, 0 );
					}
				}

				if( snd != null )
				{
					String[] s3 = snd.split( "/" );
					user = partAt( s3, 0 );
					channel = partAt( s3, 1 );
				}

				// A bare name such as 'zlib' has no version and yields null, which
				// addUniqueReference then ignores.
				if( name != null && version != null )
				{
					return new ConanReference( name, version, user, channel );
				}
			}

			return null;
		}

		/**
		 * Returns the trimmed element, or null when the index is past the end, so missing pieces
		 * read as null instead of throwing.
		 */
		private static String partAt( String[] arr, int idx )
		{
			try
			{
				if( arr[ idx ] == null )
				{
					return null;
				}

				return arr[ idx ].trim();
			}
			catch( ArrayIndexOutOfBoundsException e )
			{
				/* no-op */
			}

			return null;
		}
	}

	/**
	 * Represents a Conanfile document.
	 */
	public static final class ConanDocument
	{
		public List<ConanReference> requires = new ArrayList<>();
		public List<ConanReference> buildRequires = new ArrayList<>();
		public List<ConanReference> fullRequires = new ArrayList<>();

		public List<String> generators = new ArrayList<>();
		public List<String> options = new ArrayList<>();
		public List<String> imports = new ArrayList<>();

		/**
		 * Lines under these headers are discarded entirely.
		 */
		private static final List<ConanSection> IGNORED_SECTIONS = Arrays.asList( ConanSection.FULL_OPTIONS,
				ConanSection.FULL_SETTINGS, ConanSection.SETTINGS, ConanSection.ENV, ConanSection.RECIPE_HASH );

		public static ConanDocument parse( List<String> lines )
		{
			return new ConanDocument( lines );
		}

		private ConanDocument( List<String> lines )
		{
			// Stays null until the first recognised header. Lines before that header reach addLine
			// with a null section and are dropped.
			ConanSection section = null;

			for( String line : lines )
			{
				// Parse section headers
				ConanSection headerType = ConanSection.fromHeader( line );

				if( headerType != null )
				{
					section = headerType;
					continue;
				}

				// Ignore sections on the 'ignore list' above
				if( IGNORED_SECTIONS.contains( section ) )
				{
					continue;
				}

				// Add line
				addLine( section, line );
			}
		}

		private void addUniqueReference( List<ConanReference> refs, ConanReference ref )
		{
			// Ignore duplicates and only add if valid reference
			if( ref != null && !refs.contains( ref ) )
			{
				refs.add( ref );
			}
		}

		private void addUniqueValue( String value, List<String> values )
		{
			// Ignore duplicates
			if( !values.contains( value ) )
			{
				values.add( value );
			}
		}

		private void addLine( ConanSection section, String line )
		{
			if( section != null )
			{
				// [requires] section
				if( ConanSection.REQUIRES.equals( section ) )
				{
					addUniqueReference( requires, ConanReference.parse( line ) );
				}

				// [build_requires] section
				if( ConanSection.BUILD_REQUIRES.equals( section ) )
				{
					addUniqueReference( buildRequires, ConanReference.parse( line ) );
				}

				// [generators] section
				if( ConanSection.GENERATORS.equals( section ) )
				{
					addUniqueValue( line, generators );
				}

				// [options] section
				if( ConanSection.OPTIONS.equals( section ) )
				{
					addUniqueValue( line, options );
				}

				// [imports] section
				if( ConanSection.IMPORTS.equals( section ) )
				{
					addUniqueValue( line, imports );
				}

				// [full_requires] section
				if( ConanSection.FULL_REQUIRES.equals( section ) )
				{
					addUniqueReference( fullRequires, ConanReference.parse( line ) );
				}
			}
		}
	}
}
