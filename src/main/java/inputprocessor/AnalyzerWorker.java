/*
 * On a background thread, each slice of the stack is normalized, turned into one instance per
 * pixel and classified. The labels are written as gray levels into a byte image, which is saved as
 * TIFF and measured into one overlay and one results table. The constructor relabels the button,
 * and done() shows the table and restores the button on the event thread.
 */
package inputprocessor;

import IsletJ.Parameters;
import IsletJ.Parameters.GT;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.measure.ResultsTable;
import ij.process.ByteProcessor;

import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.SwingWorker;

import segmentation.InstanceMaker;

import weka.classifiers.AbstractClassifier;
import weka.core.Instances;

/**
 * Segments each slice with the classifier, saves the label images and measures their regions.
 */
public class AnalyzerWorker extends SwingWorker<Void, Void>
{
	private ImagePlus img;
	private AbstractClassifier classifier;
	private String outPath, outSuffix;
	private JButton startBtn;
	private ResultsTable rt = new ResultsTable();

	public AnalyzerWorker(ImagePlus img, AbstractClassifier classifier, String outPath, String outSuffix, JButton startBtn)
	{
		this.img = img;
		this.classifier = classifier;
		this.outPath = outPath;
		this.outSuffix = outSuffix;
		this.startBtn = startBtn;
		startBtn.setText("Analyzing");
	}

	@Override
	protected Void doInBackground() throws Exception
	{
		Overlay overlay = new Overlay();
		ImageStack stack = img.getStack();

		for (int idx = 1; idx <= stack.getSize() && !isCancelled(); idx++)
		{
			String title = stack.getSliceLabel(idx);
			// Wrapping a single slice makes the normalizer return a one-image list.
			ImageNormalizerWorker normalizer = new ImageNormalizerWorker(new ImagePlus(title, stack.getProcessor(idx)));
			// run() executes the work in this thread, so getResult returns without waiting on
			// another thread.
			normalizer.run();
			InstanceMaker instanceMaker = new InstanceMaker(normalizer.getResult(), null);
			instanceMaker.execute();
			Instances set = instanceMaker.getInstances();

			// With no ground truth no pixel is skipped, so instance p is pixel p in row-major
			// order.
			ByteProcessor labels = new ByteProcessor(stack.getWidth(), stack.getHeight());
			for (int p = 0; p < set.numInstances(); p++)
			{
				// The class index maps to GT in declaration order, for example 2 to ISL, which is
				// gray level 255.
				GT label = GT.values()[(int) classifier.classifyInstance(set.instance(p))];
				labels.set(p, Parameters.gtMap.getKey(label));
			}
			// Drops the last extension: "c.tif" with suffix "_seg" gives "c_seg", saved as
			// "c_seg.tif".
			ImagePlus segmented = new ImagePlus(title.replaceFirst("\\.[^.]*$", "") + outSuffix, labels);
			IJ.saveAsTiff(segmented, new File(outPath, segmented.getTitle() + ".tif").getPath());

			new RoiGetter(segmented, overlay, rt, idx).run();
		}
		img.setOverlay(overlay);

		return null;
	}

	@Override
	protected void done()
	{
		try
		{
			get();
			// get() rethrows a failure of the background work as ExecutionException, in which case
			// the table is not shown.
			rt.show("Results");
		}
		catch (InterruptedException | ExecutionException e)
		{
			e.printStackTrace();
		}
		startBtn.setText("Run");
		startBtn.setEnabled(true);
	}
}
