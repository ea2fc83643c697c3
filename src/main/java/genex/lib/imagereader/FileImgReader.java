package genex.lib.imagereader;

import IsletJ.util.DataAccess;

import ij.IJ;
import ij.ImagePlus;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Reads the files of a folder whose name contains a pattern and none of the excluded ones.
 */
public class FileImgReader implements ImageReader
{
	private List<File> files = new ArrayList<>();
	private int next = 0;

	/**
	 * @param order  the order of the files when sorted, null for their names
	 */
	public FileImgReader(DataAccess data, Comparator<File> order, List<String> patternEx, boolean sort)
	{
		File[] all = new File(data.getPath()).listFiles();
		// listFiles gives null for a missing or unreadable folder, which leaves no files.
		if (all != null) for (File file : all)
		{
			// Folders are skipped; an empty pattern matches every file name.
			boolean take = file.isFile() && file.getName().contains(data.getPattern());
			for (String pattern : patternEx) take &= !file.getName().contains(pattern);
			if (take) files.add(file);
		}
		// A null order sorts by File's natural order, its path name.
		if (sort) files.sort(order);
	}

	@Override
	public int getNImages()
	{
		return files.size();
	}

	@Override
	public ImagePlus getImage()
	{
		return next < files.size() ? IJ.openImage(files.get(next++).getPath()) : null;
	}
}
