/*
 * Reads named entries from a zip package file, opening the archive anew for each lookup, and
 * deserializes manifest.xml and publish.xml from it. Both getters return null on any failure.
 */
import java.io.IOException;
import java.net.URI;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PackageReader
{
	String packageFilePath = null;
	
	public PackageReader(String packageFilePath)
	{
		this.packageFilePath = packageFilePath;
	}
	
	public Manifest getManifest()
	{
		Manifest manifest = null;
		
        try
        {
        	ZipEntryWrapper manifestZipEntry = getEntry("manifest.xml");
			// A missing entry gives a null wrapper, and the resulting exception is caught so null
			// is returned.
			manifest = XmlSerializer.deserialize(manifestZipEntry.inputStream, Manifest.class);
			manifestZipEntry.close();
        }
        catch (Exception ex)
        {
        	
        }
        
        return manifest;
	}
    
	public Publish getPublish()
	{
		Publish publish = null;
		
        try
        {
        	ZipEntryWrapper publishZipEntry = getEntry("publish.xml");
        	publish = XmlSerializer.deserialize(publishZipEntry.inputStream, Publish.class);
        	publishZipEntry.close();
        }
        catch (Exception ex)
        {
        	
        }
        
        return publish;
	}
	
	/**
	 * Entry names match case-insensitively against the path part of file; on a hit the still-open
	 * ZipFile goes into the returned wrapper, which the caller must close, while a miss or error
	 * closes it and returns null.
	 */
	public synchronized ZipEntryWrapper getEntry(String file)
	{
		ZipFile zip = null;
		
		try
		{
			zip = new ZipFile(this.packageFilePath);
			Enumeration<?> en = zip.entries();
			ZipEntry entry = null;
			
			while (en.hasMoreElements())
			{
				entry = (ZipEntry) en.nextElement();
				
				if (entry.getName().equalsIgnoreCase(new URI(file).getPath()))
				{
					return new ZipEntryWrapper(zip, zip.getInputStream(entry));
				}
			}
		}
		catch (Exception ex)
		{
			ViewerUtilities.getStackTraceAsString(ex);
		}
		
		if (zip != null)
		{
			try {
				zip.close();
            }
			catch (IOException ex){}
		}
		
		return null;
	}
}
