package inputprocessor;

import IsletJ.Key;
import IsletJ.Parameters;

import genex.lib.imagereader.FileImgReader;
import genex.lib.imagereader.ImageReader;

import ij.ImagePlus;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Reads the ground truth images into one stack.
 */
public class GTReader extends SwingWorker<Void, Void>
{
	private Parameters params;
	private boolean sort;
	/**
	 * Handed out before reading ends; ImgReaderWorker sets the stack into this same object, so it
	 * stays empty until then.
	 */
	private ImagePlus gt = new ImagePlus();

	public GTReader(Parameters params, boolean sort)
	{
		this.params = params;
		this.sort = sort;
	}

	/**
	 * @return  the GT image, filled when reading is done
	 */
	public ImagePlus getGT()
	{
		return gt;
	}

	@Override
	protected Void doInBackground() throws Exception
	{
		// Here the GT is filled while the input images are read.
		if (Parameters.gtFromImageName) return null; // Filled from the image names

		// Nothing is excluded; a null order sorts by path.
		ImageReader reader = new FileImgReader(params.getData(Key.GT_DIR), null, new ArrayList<String>(), sort);
		// An empty folder leaves the GT with no stack.
		ImagePlus first = reader.getImage();
		if (first != null)
		{
			new ImgReaderWorker(Parameters.resizeOnRead, reader, gt, first).run(); // In this worker's thread
		}
		return null;
	}

	@Override
	protected void done()
	{
		try
		{
			get();
		}
		catch (InterruptedException | ExecutionException | CancellationException e)
		{
			// Cancellation is not reported as an error.
			if (! (e instanceof CancellationException)) e.printStackTrace();
		}
	}
}
