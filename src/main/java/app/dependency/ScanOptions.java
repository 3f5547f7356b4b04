/*
 * Reads a ScanConfiguration into public final scan settings, passing a default value with each
 * key. The settings cover depth limits, feature flags, path filters and the set of hash types.
 * Boolean settings default to true except bowerScanningEnabled, hashJavaTypes and
 * hashJavaTypeMembers.
 */
package app.dependency;

import java.util.EnumSet;
import java.util.Set;

public class ScanOptions
{
	public final int maxDepth;
	public final int maxSymlinkDepth;
	public final boolean nameHashes;
	public final boolean resourceDetails;
	public final boolean pomProperties;
	public final boolean fileSizes;
	public final boolean hashFiles;
	public final boolean anonymizeArtifactIds;
	public final boolean bowerScanningEnabled;

	public final PathFilter dirFilter;
	public final PathFilter fileFilter;
	public final Set<HashType> hashTypes;
	public final PathFilter resourceNameFilter;
	public final PathFilter archiveNameFilter;
	public final PathFilter proprietaryFilter;

	public ScanOptions( ScanConfiguration settings )
	{
		// Negative configured depths are clamped to 0 by Math.max.
		maxDepth = Math.max( 0, settings.getInteger(
				Integer.MAX_VALUE,
				"maxDepth"
		) );

		maxSymlinkDepth = Math.max( 0, settings.getInteger(
				5,
				"maxSymlinkDepth"
		) );

		resourceDetails = settings.getBoolean(
				true,
				"resourceDetails"
		);

		pomProperties = settings.getBoolean(
				true,
				"pomProperties"
		);

		fileSizes = settings.getBoolean(
				true,
				"fileSizes"
		);

		hashFiles = settings.getBoolean(
				true,
				"hashFiles"
		);

		anonymizeArtifactIds = settings.getBoolean(
				true,
				"anonymizeArtifactIds"
		);

		dirFilter = new IncludeExcludeFilter( settings.getString(
				"",
				"dirIncludes"
		),settings.getString(
				"**/.*",
				"dirExcludes"
		) );

		fileFilter = new IncludeExcludeFilter( settings.getString(
				"",
				"fileIncludes"
		),settings.getString(
				"",
				"fileExcludes"
		) );

		// This is built before resourceNameFilter because the resourceNames branch passes it in.
		// Java does not allow a blank final field to be read before it is assigned.
		proprietaryFilter = RegexFilter.build( settings.getString(
				"",
				"proprietaryRegexes"
		) );

		bowerScanningEnabled = settings.getBoolean(
				false,
				"bowerScanningEnabled"
		);

		if( settings.getBoolean(
				true,
				"archiveNames"
		) )
		{
			archiveNameFilter = new IncludeExcludeFilter( "", "", "archiveNames" );
		}
		else
		{
			// Turning off archiveNames or resourceNames swaps in the same three-argument filter
			// built from '', '**' and 'all'.
			archiveNameFilter = new IncludeExcludeFilter( "", "**", "all" );
		}

		if( settings.getBoolean(
				true,
				"resourceNames"
		) )
		{
			// Combines the include and exclude patterns from proprietaryPackages with the regex
			// filter built above.
			resourceNameFilter = new ProprietaryPackageFilter( "proprietaryPackages", IncludeExcludeFilter.build( settings.getString(
					"",
					"proprietaryPackages"
			) ), proprietaryFilter );
		}
		else
		{
			resourceNameFilter = new IncludeExcludeFilter( "", "**", "all" );
		}

		nameHashes = settings.getBoolean(
				true,
				"nameHashes"
		);

		// The set starts empty and gains entries only when hashFiles is on: CONTENT always, four
		// bytecode and signature types with hashJavaTypes, and eight type, field and method types
		// with hashJavaTypeMembers. Both Java flags have no effect while hashFiles is off.
		hashTypes = EnumSet.noneOf( HashType.class );

		boolean hashJavaTypes = settings.getBoolean(
				false,
				"hashJavaTypes"
		);

		boolean hashJavaTypeMembers = settings.getBoolean(
				false,
				"hashJavaTypeMembers"
		);

		if( hashFiles )
		{
			hashTypes.add( HashType.CONTENT );

			if( hashJavaTypes )
			{
				hashTypes.add( HashType.BYTECODE );
				hashTypes.add( HashType.SIGNATURE );
				hashTypes.add( HashType.NOPKG_BYTECODE );
				hashTypes.add( HashType.NOPKG_SIGNATURE );
			}

			if( hashJavaTypeMembers )
			{
				hashTypes.add( HashType.TYPE );
				hashTypes.add( HashType.FIELD );
				hashTypes.add( HashType.METHOD );
				hashTypes.add( HashType.METHOD_SIGNATURE );
				hashTypes.add( HashType.NOPKG_TYPE );
				hashTypes.add( HashType.NOPKG_FIELD );
				hashTypes.add( HashType.NOPKG_METHOD );
				hashTypes.add( HashType.NOPKG_METHOD_SIGNATURE );
			}
		}
	}
}
