/*
 * Filters a clair-scanner JSON report down to the vulnerability entries whose feature name the
 * shared FileScanner includes. scan reads the file as UTF-8 into ClairReport with Gson, and
 * filterComponents removes entries in place. The same object is then serialised back, so only the
 * fields declared in ClairReport and ClairComponent reach the output.
 */
package app.dependency;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

public class ClairScanner
{
	private final Logger logger;
	private final FileScanner context;

	public ClairScanner( FileScanner context )
	{
		this.context = context;
		this.logger = context.logger;
	}

	public String scan( TFile archiveFile )
	{
		logger.debug( "Processing clair-scanner output file: {}", archiveFile.getAbsolutePath() );

		try( Reader in = new InputStreamReader( new TFileInputStream( archiveFile ), StandardCharsets.UTF_8 ) )
		{
			Gson gson = new Gson();
			ClairReport data = gson.fromJson( in, ClairReport.class );

			filterComponents( data );

			return gson.toJson( data );
		}
		catch( IOException ioex )
		{
			// I/O failures are rethrown unchecked, so callers see a RuntimeException that wraps
			// the IOException.
			throw new RuntimeException( ioex );
		}
	}

	protected void filterComponents( ClairReport data )
	{
		// A report without a vulnerabilities array leaves this list null. In that case nothing is
		// filtered, and Gson's default settings omit the null field on output.
		if( data.getComponents() != null )
		{
			// Iterators you can delete things from
			for( Iterator<ClairComponent> it = data.getComponents().iterator(); it.hasNext(); )
			{
				ClairComponent component = it.next();
				if( !context.isIncluded( component.getName() ) )
				{
					logger.debug( "Not including component '{}'.", component.getName() );
					it.remove();
				}
			}
		}
	}

	/**
	 * A clair-scanner report; only the fields below are written back.
	 */
	public static class ClairReport
	{
		@SerializedName( "image" )
		private String image;

		@SerializedName( "vulnerabilities" )
		private List<ClairComponent> vulnerabilities;

		public List<ClairComponent> getComponents()
		{
			return vulnerabilities;
		}
	}

	public static class ClairComponent
	{
		/**
		 * These names must match the report's JSON keys. Only featurename takes part in filtering.
		 */
		@SerializedName( "featurename" )
		private String featureName;

		@SerializedName( "featureversion" )
		private String featureVersion;

		@SerializedName( "namespace" )
		private String namespace;

		@SerializedName( "vulnerability" )
		private String vulnerability;

		public String getName()
		{
			return featureName;
		}
	}
}
