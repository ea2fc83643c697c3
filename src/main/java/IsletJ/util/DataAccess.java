package IsletJ.util;

/**
 * A folder path, a file name pattern and the path held before.
 */
public class DataAccess
{
	private String path, pattern, oldPath;

	public DataAccess(String path, String pattern)
	{
		// Without a previous path, the old path equals the path.
		this(path, pattern, path);
	}

	public DataAccess(String path, String pattern, String oldPath)
	{
		this.path = path;
		this.pattern = pattern;
		this.oldPath = oldPath;
	}

	public String getPath()
	{
		return path;
	}

	public String getPattern()
	{
		return pattern;
	}

	public String getOldPath()
	{
		return oldPath;
	}
}
