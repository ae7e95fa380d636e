/*
 * Unpacks every entry of a jar archive except its manifest into a destination directory.
 * extractFiles stores the archive path and destination in fields, then walks the entries and calls
 * unzip for each one. unzip depends on resolveEntry, which reads the stored destination, so
 * extractFiles must set that field first. A failing entry gets three attempts in total with an
 * eight-second pause between them. A third failure stops the whole extraction and makes it report
 * false.
 */
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class VTExtracter
{
	private String strJarFileName = null;
	private String strCompressedFile = null;
	private String strDestination = null;
	/**
	 * Pause between extraction attempts, in milliseconds, passed to Thread.sleep.
	 */
	private final int RETRY_WAIT = 8000;//wait for 8 seconds
	/**
	 * Failed attempts for the current entry; it is reset for each entry and reaches 3 only when
	 * that entry is given up.
	 */
	private int iRetryAttempt = 0;

	/**
	 * Copies one entry to its resolved target in 1 KB chunks and returns true only if the whole
	 * copy finished. Any exception, including an entry that resolves outside the destination, is
	 * logged and yields false; the finally block closes whichever streams were opened before the
	 * failure.
	 */
	private boolean unzip(JarFile jfile,JarEntry jentry) {
		byte buffer[] = new byte[1024];
		int byteCount;
		OutputStream outstrm = null;
		InputStream instrm = null;	
		boolean blnSuccess = false;
		
		try
		{
			// Resolving before opening the streams means a rejected entry never creates or
			// truncates a file.
			File objTarget = resolveEntry(jentry.getName());
			instrm = jfile.getInputStream(jentry);
			outstrm = new BufferedOutputStream(new FileOutputStream(objTarget));
			while((byteCount = instrm.read(buffer)) >= 0) outstrm.write(buffer,0,byteCount);
			blnSuccess = true;
			instrm.close();
			outstrm.close();
		}
		catch(Exception ex)
		{
			VTDebug.logMessage(ex.toString());
		}
		finally
		{
			try
			{
				if(instrm != null) instrm.close();
				if(outstrm != null) outstrm.close();
			}
			catch(Exception ex)
			{
				VTDebug.logMessage(ex.toString());
			}
		}
		return blnSuccess;
	}
	
	/**
	 * Appends the entry name to the destination, canonicalises the result and requires it to start
	 * with the canonical destination. Example: destination /tmp/x/ and entry ../y resolve to
	 * /tmp/y, which is rejected. The name is appended without a separator, so callers pass a
	 * destination ending in one.
	 */
	private File resolveEntry(String strEntryName) throws IOException
	{
		String strBase = new File(strDestination).getCanonicalPath();
		// The trailing separator stops a sibling such as /tmp/xy from passing the prefix check for
		// /tmp/x.
		if(!strBase.endsWith(File.separator)) strBase = strBase + File.separator;
		File objTarget = new File(strDestination + strEntryName).getCanonicalFile();
		if(!objTarget.getPath().startsWith(strBase))
			throw new IOException("Entry is outside of the destination directory: " + strEntryName);
		return objTarget;
	}

	/**
	 * Matches the manifest by name, ignoring case, either at the archive root or under META-INF.
	 */
	boolean isManifestFile(JarEntry objJFile)
	{
		String strName = objJFile.getName();
		if(strName.equalsIgnoreCase("MANIFEST.MF") || strName.equalsIgnoreCase("META-INF/MANIFEST.MF"))
			return true;
		else return false;
	}
	/**
	 * Returns true only when every non-manifest entry was written; a failure opening or listing
	 * the archive also yields false.
	 */
	boolean extractFiles(String strJarFileName,String strDestination)
	{
		JarFile jfile = null;
		JarEntry jentry = null;
		this.strJarFileName = strJarFileName;
		this.strDestination = strDestination;
		boolean blnSuccess = true;
		Enumeration enumeration = null;
		try
		{
			jfile = new JarFile(strJarFileName);
			enumeration = jfile.entries();
			while(enumeration.hasMoreElements())
			{
				jentry = (JarEntry)enumeration.nextElement();
				if(isManifestFile(jentry))continue;
				iRetryAttempt = 0;
				while(true)
				{
					VTDebug.logMessage("Decompressing " + jentry.getName());
					if(unzip(jfile,jentry)) break;
					if(++iRetryAttempt == 3) break;
					VTDebug.logMessage("Retry attempt " + iRetryAttempt);
					try
					{
						Thread.sleep(RETRY_WAIT);
					}
					catch(Exception ex)
					{
						VTDebug.logMessage(ex.toString());
					}
				}
				// A success on any attempt breaks out with the counter below 3, so only a given-up
				// entry gets here.
				if(iRetryAttempt == 3)
				{
					blnSuccess = false;
					break;
				}
			}
			jfile.close();
			return blnSuccess;
		}
		catch(Exception ex)
		{
			blnSuccess = false;
			VTDebug.logMessage(ex.toString());
		}
		finally
		{
			try
			{
				if(jfile != null) jfile.close();
			}
			catch(Exception ex)
			{
				VTDebug.logMessage(ex.toString());
			}
		}
		return blnSuccess;
	}
}
