/*
 * Reduces a Cargo.lock-style file to one name and one version per package and drops the packages
 * that the shared FileScanner does not include. scan reads the lines, and CargoLock parses every
 * [[package]] block into CargoPackage records. removeExcludedPackages then deletes entries from
 * that same list in place, and CargoLock.toString writes the remaining entries back as minimal
 * package blocks. Every other key is absent from the output, and so is any block whose name or
 * version could not be read.
 */
package app.dependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;

public class CargoScanner
{
	private final Logger logger;
	private final FileScanner context;

	public CargoScanner( FileScanner context )
	{
		this.context = context;
		this.logger = context.logger;
	}

	public String scan( TFile archiveFile )
	{
		logger.debug( "Processing Cargo file: {}", archiveFile.getAbsolutePath() );

		List<String> lines = LineReader.readLines( archiveFile );
		CargoLock doc = CargoLock.parse( lines );

		removeExcludedPackages( doc );

		return doc.toString();
	}

	private void removeExcludedPackages( CargoLock doc )
	{
		// Works on the live list held by the document, so removing through this iterator is what
		// shortens the text that toString writes later.
		for( ListIterator<CargoPackage> it = doc.getPackages().listIterator(); it.hasNext(); )
		{
			CargoPackage pkg = it.next();
			if( !context.isIncluded( pkg.getName() ) )
			{
				logger.debug( "Excluding Cargo Package '{}'.", pkg );
				it.remove();
			}
		}
	}

	/**
	 * Parsed representation of a Cargo.lock file.
	 */
	public static class CargoLock
	{
		private static final String PACKAGE_HEADER = "[[package]]";
		private static final String KEY_VALUE_SEPARATOR = "=";
		private final List<CargoPackage> packages = new ArrayList<>();

		public static CargoLock parse( List<String> lines )
		{
			return new CargoLock( lines );
		}

		private CargoLock( List<String> lines )
		{
			parseLines( lines );
		}

		private void parseLines( List<String> lines )
		{
			for( ListIterator<String> it = lines.listIterator(); it.hasNext(); )
			{
				String line = it.next().trim();

				if( line.equals( PACKAGE_HEADER ) )
				{
					// readPackage advances this same iterator, so the outer loop resumes after the
					// lines it consumed.
					Map<String, String> p = readPackage( it );

					// We need at least name and version
					if( p.containsKey( "name" ) && p.containsKey( "version" ) )
					{
						packages.add( new CargoPackage( p.get( "name" ), p.get( "version" ) ) );
					}

					// The rest, we don't care about, skip them!
				}
			}
		}

		/**
		 * Expects the name line directly after the header and the version line directly after
		 * that. Each read consumes one line whether or not it matches, and a read that does not
		 * match yields an empty string, which parseFields discards.
		 */
		private Map<String, String> readPackage( ListIterator<String> it )
		{
			String name = readField( "name", it );
			String version = readField( "version", it );
			// Skip the rest...
			return parseFields( name, version );
		}

		private String readField( String field, ListIterator<String> it )
		{
			if( it.hasNext() )
			{
				String line = it.next().trim();

				if( line.startsWith( field ) )
				{
					return line;
				}
			}

			return "";
		}

		/**
		 * Splits each line on '=' and keeps it only when there are exactly two parts and the value
		 * is non-empty once quotes are removed. For example, 'name = "serde"' gives key 'name' and
		 * value 'serde', while a value that itself contains '=' is dropped.
		 */
		private Map<String, String> parseFields( String... fields )
		{
			Map<String, String> ans = new HashMap<>();
			for( String kv : fields )
			{
				String[] parts = kv.split( KEY_VALUE_SEPARATOR );

				if( parts.length == 2 )
				{
					String k = parts[ 0 ].trim();
					String v = parts[ 1 ].replaceAll( "\"", "" ).trim();
					// Ignore empty values in case of parsing errors
					if( !v.isEmpty() )
					{
						ans.put( k, v );
					}
				}
			}
			return ans;
		}

		public List<CargoPackage> getPackages()
		{
			return packages;
		}

		@Override
		public String toString()
		{
			// Each package becomes four lines: '[[package]]', then name = "serde", then version =
			// "1.0.0", then a blank line.
			StringBuilder sb = new StringBuilder();
			for( CargoPackage p : packages )
			{
				sb.append( PACKAGE_HEADER ).append( "\n" );
				sb.append( formatField( "name", p.getName() ) );
				sb.append( formatField( "version", p.getVersion() ) );
				sb.append( "\n" );
			}
			return sb.toString();
		}

		private String formatField( String name, String value )
		{
			return String.format( "%s %s \"%s\"\n", name, KEY_VALUE_SEPARATOR, value );
		}
	}

	/**
	 * Simple record of a cargo package name and version
	 */
	public static class CargoPackage
	{
		private final String name;
		private final String version;

		public CargoPackage( String name, String version )
		{
			this.name = name;
			this.version = version;
		}

		public String getName()
		{
			return name;
		}

		public String getVersion()
		{
			return version;
		}

		@Override
		public boolean equals( Object obj )
		{
			if( obj == this )
			{
				return true;
			}

			if( !( obj instanceof CargoPackage ) )
			{
				return false;
			}

			CargoPackage that = ( CargoPackage )obj;

			// Identity is name plus version, which keeps it consistent with hashCode.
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
			return name + "=" + version;
		}
	}
}
