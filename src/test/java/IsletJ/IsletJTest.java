/*
 * Starts ImageJ without a window and drives the plug-in through macro options, so each dialog
 * takes its values from an option string instead of being shown. One test trains twice on
 * synthetic images and then analyzes a third. Another checks that RoiGetter drops a region below
 * the minimum diameter. The last reads the ground truth from file names and checks that a pattern
 * matching no file yields no image.
 */
package IsletJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import IsletJ.Parameters.GT;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Macro;
import ij.gui.Overlay;
import ij.measure.ResultsTable;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import inputprocessor.Processor;
import inputprocessor.RoiGetter;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IsletJTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startImageJ()
	{
		// Starts ImageJ headless.
		new ImageJ(ImageJ.NO_SHOW);
	}

	/** Saves a bright islet disk of radius 14 on exocrine tissue beside background. */
	private static void draw(File file, int bg, int exo, int isl, int x)
	{
		// The image is 96x96 with its left 60 columns exocrine. The disk is centered at (x, 48)
		// with radius 14, so for x from 25 to 35 it lies inside the exocrine part.
		ImageProcessor ip = new ByteProcessor(96, 96);
		ip.setValue(bg);
		ip.fill();
		ip.setValue(exo);
		ip.fillRect(0, 0, 60, 96);
		ip.setValue(isl);
		ip.fillOval(x - 14, 34, 28, 28);
		IJ.saveAsTiff(new ImagePlus(file.getName(), ip), file.getPath());
	}

	private static void start(String options) throws InterruptedException
	{
		// ImageJ keeps macro options for a thread only when its name starts with "Run$_", so the
		// dialogs on this thread read the option string.
		Thread.currentThread().setName("Run$_test");
		Macro.setOptions(options);
		IsletJ_ plugin = new IsletJ_();
		// The dialog runs on this thread and the work continues on workers. The loop below waits
		// until the button is enabled again.
		plugin.run("");
		while (!plugin.startBtn.isEnabled()) Thread.sleep(100);
	}

	@Test
	public void trainsTwiceThenAnalyzes() throws Exception
	{
		File train = folder.newFolder("train"), test = folder.newFolder("test"), out = folder.newFolder("out");
		File model = new File(folder.getRoot(), "islets.model.gz");
		draw(new File(train, "a.tif"), 20, 100, 200, 30);
		draw(new File(train, "a_gt.tif"), 0, 128, 255, 30);
		draw(new File(train, "b.tif"), 20, 100, 200, 25);
		draw(new File(train, "b_gt.tif"), 0, 128, 255, 25);
		draw(new File(test, "c.tif"), 20, 100, 200, 35);
		// Keys are the dialog labels in lower case, and "[]" gives an empty pattern. Absent
		// checkboxes read as false, so the ground truth comes from the _gt files.
		String paths = " in_training_path=" + train + " in_training_pattern=[] gt_dir_path=" + train
			+ " gt_dir_pattern=_gt in_analysis_path=" + test + " in_analysis_pattern=[] output_path=" + out
			+ " output_pattern=_seg classifier_name_path=" + model + " min_diameter=10";

		for (int run = 0; run < 2; run++)
		{
			// Deleting the model first makes the assertion show that each training run, including
			// the second one with repeated paths, writes it.
			model.delete();
			start("mode=TRAINING" + paths);
			assertTrue(model.exists());
		}
		start("mode=ANALYSIS" + paths);

		// Counts the islet pixels (level 255) in the segmentation saved for c.tif.
		int islet = IJ.openImage(new File(out, "c_seg.tif").getPath()).getProcessor().getHistogram()[255];
		// Expects the disk area, π·14² ≈ 615.8 pixels, within 10%.
		assertEquals(Math.PI * 14 * 14, islet, 0.1 * Math.PI * 14 * 14);
		ResultsTable rt = ResultsTable.getResultsTable();
		assertEquals(2, rt.size());
		// Row 1 must describe the saved slice, with an area equal to the pixel count above.
		assertEquals("c_seg.tif", rt.getLabel(1));
		assertEquals(islet, rt.getValue("Area", 1), 0);
		assertEquals(0, rt.getValue("Number", 1), 0);
	}

	@Test
	public void roiGetterLeavesOutSmallRegions()
	{
		// With the default pixel width of 1 µm, the 3x3 square falls below 10 µm and the 20-pixel
		// disk does not. Only the disk should give an overlay outline, drawn in the islet color.
		Parameters.thrDiam = 10;
		ImageProcessor ip = new ByteProcessor(64, 64);
		ip.setValue(255);
		ip.fillRect(2, 2, 3, 3);
		ip.fillOval(30, 30, 20, 20);
		Overlay overlay = new Overlay();
		ResultsTable rt = new ResultsTable();
		// The slice index 2 is passed along with the image.
		new RoiGetter(new ImagePlus("g.tif", ip), overlay, rt, 2).run();

		assertEquals(1, overlay.size());
		assertEquals(Parameters.gtColor.get(GT.ISL), overlay.get(0).getStrokeColor());
		assertEquals("g.tif", rt.getLabel(0));
		assertEquals(1, rt.getValue("Number", 0), 0);
	}

	@Test
	public void readsGTFromNamesAndFindsNoImage() throws Exception
	{
		File names = folder.newFolder("names");
		// All pixels are zero, so only the file names carry labels.
		draw(new File(names, "x_ISL.tif"), 0, 0, 0, 0);
		draw(new File(names, "y_EXO.tif"), 0, 0, 0, 0);
		Parameters params = new Parameters();
		params.setData(Key.IN_TRAINING, names.getPath(), "");
		// The flag is static, so it is reset below to keep other tests unaffected.
		Parameters.gtFromImageName = true;
		Processor processor = new Processor(params, RunningMode.TRAINING);
		ImagePlus gt = processor.getGT();
		processor.getImg(gt);
		Parameters.gtFromImageName = false;

		// Slices follow the file order: x_ISL gives 255 and y_EXO gives 128.
		assertEquals(255, gt.getStack().getProcessor(1).get(0));
		assertEquals(128, gt.getStack().getProcessor(2).get(0));
		// No file name contains "none", so no image is read and getImg returns null.
		params.setData(Key.IN_TRAINING, names.getPath(), "none");
		assertNull(new Processor(params, RunningMode.TRAINING).getImg(null));
	}
}
