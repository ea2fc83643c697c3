package genex.lib.imagereader;

import ij.ImagePlus;

/**
 * A source of images read one after another.
 */
public interface ImageReader
{
	/**
	 * The total number of images, not those left to read.
	 */
	int getNImages();

	/**
	 * @return  the next image, null after the last
	 */
	ImagePlus getImage();
}
