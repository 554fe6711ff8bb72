package info.pelrevan.uam;

public class FileNameUtils {

	// the name after the last '/'
	public static String getRemoveDirName(String path)
	{
		// With no '/', lastIndexOf gives -1, so the whole path comes back.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	// the file name's part after its last '.', "" where there is none
	public static String getExtension(String path)
	{
		String name = getRemoveDirName(path);
		int dot = name.lastIndexOf('.');
		return dot == -1 ? "" : name.substring(dot + 1);
	}

	// the name without its last extension
	public static String getRemovedExtensionName(String name)
	{
		int dot = name.lastIndexOf('.');
		// No folder is stripped first here, unlike getExtension, so a dot in a folder name also
		// counts.
		return dot == -1 ? name : name.substring(0, dot);
	}
}
