package inputprocessor;

import IsletJ.Parameters;
import IsletJ.Parameters.GT;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Generates and stacks ROIs over entire given GT images.
 */
public class RoiGetter extends SwingWorker<Void, Void>
{
	/**
	 * Collects ROIs for each GT label by thresholding on that label's exact level.
	 */
	private Overlay overlay;
	private ImagePlus gt;
	private int sliceIdx = 0;  // If = 0, process stack
	private RoiManager manager;
	private ResultsTable rt;
	private ParticleAnalyzer analyzer;
	private int rtIdx = 0; // Initial row index of results table

	/**
	 * Generator of ROIs over the whole stack with a new results table.
	 * @param segmented  the GT images
	 * @param overlay  the overlay to stack the new ROIs into
	 * @see RoiGetter#RoiGetter(ImagePlus, Overlay, ResultsTable, int)
	 */
	public RoiGetter(ImagePlus segmented, Overlay overlay)
	{
		this(segmented, overlay, null, 0);
	}

	/**
	 * Generator of ROIs for GT images, filling the given results table.
	 *
	 * @param gt  the GT images
	 * @param overlay  the overlay to stack the new ROIs into
	 * @param rt  results table to append the ROI measurements to (null to create a new one)
	 * @param sliceIdx  the one-based index of the slice to analyze if providing a single GT image, 0 to process the stack
	 */
	public RoiGetter(ImagePlus gt, Overlay overlay, ResultsTable rt, int sliceIdx)
	{
		this.sliceIdx = sliceIdx;
		this.gt = gt;
		this.overlay = overlay;
		this.rt = rt;

		manager = new RoiManager(false);
		manager.reset();

		// Rows are appended after any existing ones, so rtIdx starts at the table's current row
		// count.
		if (rt == null) rt = this.rt = new ResultsTable();
		rtIdx = rt.getCounter();

		// This setting is static and applies to analyzers created afterwards, so it must come
		// before the analyzer is built.
		ParticleAnalyzer.setRoiManager(manager);
		// Minimum area is a circle of diameter thrDiam/dXpixNorm pixels; a ratio of 10 gives π·5²
		// ≈ 78.5 pixels, and smaller particles are dropped.
		double areaThr = Math.PI * Math.pow(0.5 * Parameters.thrDiam / Parameters.dXpixNorm, 2);
		int options = ParticleAnalyzer.SHOW_NONE | ParticleAnalyzer.INCLUDE_HOLES | ParticleAnalyzer.ADD_TO_MANAGER;
		int measurements = Measurements.AREA | Measurements.ELLIPSE;
		analyzer = new ParticleAnalyzer(options, measurements, rt, areaThr, Double.MAX_VALUE);
	}

	private void getRois(ImagePlus img, ImageProcessor ip, GT[] gtLabels, int sliceNo)
	{
		for (GT gtLabel : gtLabels)
		{
			int level = Parameters.gtMap.inverseBidiMap().get(gtLabel);
			ip.setThreshold(level, level, ImageProcessor.NO_LUT_UPDATE);

			if (analyzer.analyze(img, ip))
			{
				// Add found ROIs to overlay
				Roi[] rois = manager.getRoisAsArray();
				for (int i = 0; i < rois.length; i++)
				{
					Roi roi = rois[i];
					roi.setStrokeColor(Parameters.gtColor.get(gtLabel));
					// The one-based slice number ties each ROI to its slice in the overlay.
					roi.setPosition(sliceNo);
					roi.enableSubPixelResolution();
					overlay.add(roi);
				}

				for (int i = 0; i < rois.length; i++)
				{
					rt.setLabel(img.getTitle(), i + rtIdx);
					// The "Number" column holds the zero-based slice index.
					rt.setValue("Number", i + rtIdx, sliceNo-1);
				}
				rtIdx += rois.length;

				// Clearing the manager keeps the next label's ROIs separate from these ones.
				manager.reset();
			}
		}
	}

	@Override
	protected Void doInBackground() throws Exception
	{
		ImageStack stack = gt.getStack();
		GT[] gtLabels = {GT.EXO, GT.ISL};

		if (sliceIdx > 0)
		{
			// For a single slice, the current processor is analyzed and sliceIdx only labels the
			// results.
			ImageProcessor ip = gt.getProcessor();
			getRois(gt, ip, gtLabels, sliceIdx);
		}
		else
		{
			// Cancellation is checked between slices, so a slice in progress always completes.
			for (int idx = 0; idx < stack.getSize() && !isCancelled(); idx++)
			{
				ImageProcessor ip = stack.getProcessor(idx + 1); // Index runs from 1
				getRois(gt, ip, gtLabels, idx + 1);
			}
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
			// Cancellation comes from Processor.cancel and is expected, so it is not printed.
			if (! (e instanceof CancellationException))	e.printStackTrace();
		}
	}
}
