/*
 * Shows a small window with a Run button and opens the settings dialog at once, then again on a
 * new thread each time the button is pressed. The dialog's answers go into the static Parameters
 * fields and into one static Parameters object, so a later dialog offers the values entered last.
 * A Processor built from them reads the images, plus the ground truth in training mode, and then
 * either trains or analyzes. The button stays disabled from then on, and only the missing-image
 * case here turns it back on. Closing the window cancels the current processor.
 */
package IsletJ;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

import inputprocessor.Processor;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * The plug-in that ImageJ starts: a window with the Run button, which opens the dialog.
 */
public class IsletJ_ implements PlugIn
{
	/**
	 * Static, so every plug-in instance shares it and each dialog's defaults are the paths last
	 * entered.
	 */
	private static final Parameters params = new Parameters();
	/**
	 * Package-private, because the test polls its enabled state to know when a run has finished.
	 */
	JButton startBtn = new JButton("Run");
	private Processor processor;

	@Override
	public void run(String arg)
	{
		JFrame frame = new JFrame("IsletJ");
		frame.add(startBtn);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				// Null until a dialog has been confirmed.
				if (processor != null) processor.cancel();
			}
		});
		// Runs on its own thread so the dialog and the reading do not block the Swing event
		// thread.
		startBtn.addActionListener(e -> new Thread(this::start).start());
		frame.pack();
		frame.setVisible(true);
		start();
	}

	private void start()
	{
		GenericDialog gd = new GenericDialog("IsletJ");
		gd.addChoice("Mode", new String[] {"ANALYSIS", "TRAINING"}, "ANALYSIS");
		for (Key key : Key.values())
		{
			String name = key.name().toLowerCase();
			gd.addStringField(name + "_path", params.getPath(key), 30);
			// The classifier has a path but no pattern. The reading loop below must skip the same
			// field, or every later getNextString would read the wrong field.
			if (key != Key.CLASSIFIER_NAME) gd.addStringField(name + "_pattern", params.getPattern(key), 10);
		}
		gd.addCheckbox("GT_from_image_name", Parameters.gtFromImageName);
		gd.addCheckbox("Resize_on_read", Parameters.resizeOnRead);
		gd.addNumericField("Min_diameter", Parameters.thrDiam, 1, 6, "µm");
		gd.addNumericField("Pixel_width", Parameters.dXpixNorm, 3, 6, "µm");
		gd.showDialog();
		if (gd.wasCanceled()) return;

		RunningMode mode = RunningMode.valueOf(gd.getNextChoice());
		for (Key key : Key.values())
		{
			// Values come back in the order the fields were added. setData keeps the key's
			// previous path as its old path.
			params.setData(key, gd.getNextString(), (key == Key.CLASSIFIER_NAME) ? "" : gd.getNextString());
		}
		Parameters.gtFromImageName = gd.getNextBoolean();
		Parameters.resizeOnRead = gd.getNextBoolean();
		Parameters.thrDiam = gd.getNextNumber();
		Parameters.dXpixNorm = gd.getNextNumber();

		startBtn.setEnabled(false);
		processor = new Processor(params, mode);
		// The ground truth is only read for training. Analysis passes null.
		ImagePlus gt = (mode == RunningMode.TRAINING) ? processor.getGT() : null;
		ImagePlus img = processor.getImg(gt);
		if (img == null)
		{
			IJ.error("IsletJ", "No input image found in " + params.getPath(mode == RunningMode.TRAINING ? Key.IN_TRAINING : Key.IN_ANALYSIS));
			// No worker was started, so the button is enabled again here.
			startBtn.setEnabled(true);
		}
		else if (mode == RunningMode.TRAINING)
		{
			processor.roisToOverlay(gt, img);
			processor.wekaTrainer(processor.datasetForTraining(), startBtn);
		}
		else
		{
			processor.analyzer(startBtn);
		}
	}
}
