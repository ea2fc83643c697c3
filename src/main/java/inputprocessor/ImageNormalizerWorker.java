/*
 * Converts each slice to float and standardizes it by subtracting its mean and multiplying by the
 * reciprocal of its standard deviation. The result keeps each slice's label. getResult blocks
 * until the work finishes and returns null on failure.
 */
package inputprocessor;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageStatistics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Normalizes each slice to zero mean and unit standard deviation.
 */
public class ImageNormalizerWorker extends SwingWorker<List<ImagePlus>, Void>
{
	private ImagePlus img;

	public ImageNormalizerWorker(ImagePlus img)
	{
		this.img = img;
	}

	@Override
	protected List<ImagePlus> doInBackground() throws Exception
	{
		List<ImagePlus> normalized = new ArrayList<>();
		ImageStack stack = img.getStack();

		for (int idx = 1; idx <= stack.getSize() && !isCancelled(); idx++)
		{
			// Working in float stops the subtraction from clamping or rounding byte values.
			FloatProcessor ip = stack.getProcessor(idx).convertToFloatProcessor();
			ImageStatistics stats = ip.getStats();
			ip.subtract(stats.mean);
			// For mean 100 and standard deviation 50, a pixel of 150 becomes 1.
			ip.multiply(1 / stats.stdDev);
			normalized.add(new ImagePlus(stack.getSliceLabel(idx), ip));
		}
		return normalized;
	}

	/**
	 * Waits for the normalization.
	 * @return  the normalized images, one for each slice
	 */
	public List<ImagePlus> getResult()
	{
		try
		{
			return get();
		}
		catch (InterruptedException | ExecutionException | CancellationException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
