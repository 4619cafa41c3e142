public class PublishedNode
{
	public String Name;
	public String UnderlyingName;
	public String CipherMode;
	public PublishedNodeCollection PublishedNodes = null;
	public PublishedNode Parent;
	public boolean IsDirectory;
	public boolean IsUserAdded = true;
	public boolean Hidden = false;
	public long ByteSize;
	public long OriginalSize;
	
	public PublishedNode()
	{
		PublishedNodes = new PublishedNodeCollection(this);
	}

	public String getRelativeUrl()
	{
		String relativeUrl = getFullPath();

		// Replace the Name, the path's last segment, with the UnderlyingName
		if (UnderlyingName != null && !UnderlyingName.equals(""))
			relativeUrl = relativeUrl.substring(0, relativeUrl.length() - Name.length()) + UnderlyingName;

		// Remove the leading backslash
		if(relativeUrl.startsWith("\\"))
			relativeUrl = relativeUrl.substring(1, relativeUrl.length());

		// Update the string to have url version of slashes
		relativeUrl = relativeUrl.replace("\\", "/");
	
		return relativeUrl;
	}
	
	public String getFullPath()
	{
		StringBuilder path = new StringBuilder();
		buildFullPath(this, path);
		return path.toString();
	}
	
	private void buildFullPath(PublishedNode file, StringBuilder path)
	{
		// Add the current files path
		path.insert(0, file.Name);
		
		// Check if the current file has a parent
		if (file.Parent != null)
		{
			path.insert(0, "\\");
			buildFullPath(file.Parent, path);
		}
	}
}
