/*
 * Stacks the first image and every later image from the reader into one stack, sized by the first
 * image. With resize on, each slice is scaled to that size. When a gt image is given, each slice
 * also gets a uniform label slice whose gray level comes from the label named in its title. The
 * new stacks are set on the caller's images only after the loop.
 */
package inputprocessor;

import IsletJ.Parameters;
import IsletJ.Parameters.GT;

import genex.lib.imagereader.ImageReader;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Reads all images of a reader into one stack, and the GT labels from their names when asked.
 */
public class ImgReaderWorker extends SwingWorker<Void, Void>
{
	private boolean resize;
	private ImageReader imgReader;
	private ImagePlus img, input, gt;

	public ImgReaderWorker(boolean resize, ImageReader imgReader, ImagePlus img, ImagePlus input)
	{
		this(resize, imgReader, img, input, null);
	}

	/**
	 * @param gt  the image to stack the labels named in the file names into
	 */
	public ImgReaderWorker(boolean resize, ImageReader imgReader, ImagePlus img, ImagePlus input, ImagePlus gt)
	{
		this.resize = resize;
		this.imgReader = imgReader;
		this.img = img;
		this.input = input;
		this.gt = gt;
	}

	@Override
	protected Void doInBackground() throws Exception
	{
		int width = input.getWidth(), height = input.getHeight();
		ImageStack stack = new ImageStack(width, height);
		ImageStack gtStack = new ImageStack(width, height);

		// The first image was already taken from the reader, so it starts the loop. The loop ends
		// when the reader returns null.
		for (ImagePlus image = input; image != null && !isCancelled(); image = imgReader.getImage())
		{
			String title = image.getTitle();
			ImageProcessor ip = image.getProcessor();
			stack.addSlice(title, resize ? ip.resize(width, height) : ip);

			if (gt != null)
			{
				// A title that names no label gets the background level.
				int level = Parameters.gtMap.getKey(GT.BG);
				for (GT label : GT.values())
				{
					// Later labels in GT order win: a title containing both "EXO" and "ISL" gets
					// 255, and "x_ISL.tif" gets 255 as well.
					if (title.contains(label.name())) level = Parameters.gtMap.getKey(label);
				}
				ImageProcessor labels = new ByteProcessor(width, height);
				labels.setValue(level);
				labels.fill();
				gtStack.addSlice(title, labels);
			}
		}
		img.setStack(stack);
		if (gt != null) gt.setStack(gtStack);

		return null;
	}

	@Override
	protected void done()
	{
		try
		{
			get();
		}
		catch (InterruptedException | ExecutionException e)
		{
			e.printStackTrace();
		}
	}
}
