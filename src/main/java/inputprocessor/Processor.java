package inputprocessor;

import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;
import IsletJ.util.DataAccess;

import genex.lib.imagereader.FileImgReader;
import genex.lib.imagereader.ImageReader;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Overlay;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JButton;
import javax.swing.SwingWorker;

import segmentation.InstanceMaker;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.trees.RandomForest;
import weka.core.Instances;

/**
 * Handles data input from GUI + processing.
 */
public class Processor
{
	private Parameters params;
	private String oldPath, path, pattern, dir, oldDir;

	/**
	 * Reads a serialized classifier from disk; a name ending in ".gz" is unzipped, matching how
	 * WekaTraining saves it.
	 */
	private class ClassifierLoader extends SwingWorker<AbstractClassifier, Void>
	{
		private String filename;
		private AbstractClassifier classifier;

		public ClassifierLoader(String filename)
		{
			this.filename = filename;
		}

		@Override
		protected AbstractClassifier doInBackground() throws Exception
		{
			File file = new File(filename);
			InputStream is = new FileInputStream(file);
			// The suffix check must match the one in saveClassifier, or the stream is read with
			// the wrong format.
			if (file.getName().endsWith(".gz")) is = new GZIPInputStream(is);
			ObjectInputStream objectInputStream = new ObjectInputStream(is);
			AbstractClassifier classifier = (AbstractClassifier) objectInputStream.readObject();
			objectInputStream.close();
			return classifier;
		}

		@Override
		protected void done()
		{
			try
			{
				classifier = get();
			}
			catch (InterruptedException | ExecutionException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Calling done() right after execute() makes the caller block in get() until the
		 * classifier is read; on failure the result is null.
		 */
		protected AbstractClassifier getClassifier()
		{
			execute();
			done();
			return classifier;
		}
	}

	/**
	 * Trains the classifier off the event thread, then saves it; the button shows "Training" from
	 * construction until done().
	 */
	private class WekaTraining extends SwingWorker<Void, Void>
	{
		private String filename;
		private Instances set;
		private AbstractClassifier classifier;
		private JButton startBtn;

		public WekaTraining(Instances set, AbstractClassifier method, String filename, JButton startBtn)
		{
			this.set = set;
			this.filename = filename;
			this.classifier = method;
			this.startBtn = startBtn;
			startBtn.setText("Training");
		}

		private void saveClassifier(String filename) throws Exception
		{
			IJ.log("Saving model to file...");
			File sFile = new File(filename);
			OutputStream os = new FileOutputStream(sFile);
			// A ".gz" name writes a gzip stream, so the file can be read back by ClassifierLoader.
			if (sFile.getName().endsWith(".gz"))
			{
				os = new GZIPOutputStream(os);
			}
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(os);
			objectOutputStream.writeObject(classifier);
			objectOutputStream.flush();
			objectOutputStream.close();
		}

		@Override
		protected Void doInBackground() throws Exception
		{
			classifier.buildClassifier(set);
			saveClassifier(filename);
			return null;
		}

		@Override
		public void done()
		{
			try
			{
				get();
			}
			catch (InterruptedException | ExecutionException e)
			{
				e.printStackTrace();
			}
			// The button is restored and re-enabled even when training or saving failed.
			startBtn.setText("Run");
			startBtn.setEnabled(true);
		}
	}

	private List<String> patternEx = new ArrayList<>();
	private ImagePlus imgOld, img = null, gt;
	private RunningMode mode;
	private int nImages;
	private GTReader gtReader;
	private RoiGetter roiGetter;
	private ImageNormalizerWorker normalizer;
	private ImageReader imgReader;

	private void addPattern(List<String> pattList, Key key)
	{
		String pattern = params.getPattern(key);
		// Empty patterns are skipped, so only patterns that are set exclude files.
		if (!"".equals(pattern)) pattList.add(pattern);
	}

	public Processor(Parameters params, RunningMode mode)
	{
		this.params = params;
		this.mode = mode;

		Key key = (mode == RunningMode.ANALYSIS) ? Key.IN_ANALYSIS : Key.IN_TRAINING;

		DataAccess data = params.getData(key);
		oldPath = data.getOldPath();
		path = data.getPath();
		pattern = data.getPattern();

		// When GT or output files share the input directory, their patterns are excluded so they
		// are not read as input images.
		if (mode == RunningMode.TRAINING)
		{
			String gtPath = params.getPath(Key.GT_DIR);
			if (gtPath.equals(path)) // GT images in same directory
			{
				// Exclude GT and output patterns...
				// ...from providing images to training
				addPattern(patternEx, Key.GT_DIR);
				addPattern(patternEx, Key.OUTPUT);
			}
		}
		else
		{
			String outPath = params.getPath(Key.OUTPUT);
			if (outPath.equals(path)) // Output in same directory
			{
				// See above
				addPattern(patternEx, Key.GT_DIR);
				addPattern(patternEx, Key.OUTPUT);
			}
		}
		// The last path component becomes the image window title, which getNewImage uses to find
		// an already open stack.
		dir = new File(path).getName();
		oldDir = new File(oldPath).getName();

		imgReader = new FileImgReader(new DataAccess(path, pattern), null, patternEx, true);

		nImages = imgReader.getNImages();
	}

	/**
	 * Cancels running normalization, ROI and GT workers.
	 */
	public void cancel()
	{
		if (normalizer != null) normalizer.cancel(true);
		if (roiGetter != null) roiGetter.cancel(true);
		if (gtReader != null) gtReader.cancel(true);
	}

	/**
	 * An open stack counts as the same data only when its directory name matches and its slice
	 * count equals the number of images found.
	 */
	private boolean isEqual(ImagePlus imgOld, ImageReader imgReader, String oldDir, String dir)
	{
		boolean equals = false;

		int nImagesOld = imgOld.getNSlices();

		if (dir.equals(oldDir) && nImagesOld == nImages) equals = true;

		return equals;
	}

	private boolean getNewImage()
	{
		boolean getNew = true;

		imgOld = WindowManager.getCurrentImage();

		// The current window is checked first; otherwise the window titled after the previous
		// directory is looked up.
		if (imgOld != null && imgOld.getTitle().equals(dir))
		{
			oldDir = dir;
			getNew = !isEqual(imgOld, imgReader, oldDir, dir);
		}
		else
		{
			imgOld = WindowManager.getImage(oldDir);
			if (imgOld != null) getNew = !isEqual(imgOld, imgReader, oldDir, dir);
		}

		return getNew;
	}

	/**
	 * Determines if a new image stack needs to be created and read it when needed.
	 *
	 * @param gt  the ground truth image (training only, set null to skip)
	 * @return  the newly created ImagePlus object or the old one (allocated now for reading)
	 */
	public ImagePlus getImg(ImagePlus gt)
	{
		// Training always re-reads the images, even when an open stack matches.
		if (getNewImage() || mode == RunningMode.TRAINING)
		{
			ImagePlus input = imgReader.getImage();

			if (input != null)
			{
				// An open stack is refilled in place so its existing window is reused.
				if (imgOld != null) this.img = imgOld;
				else this.img = new ImagePlus();

				img.setTitle(dir);

				ImgReaderWorker imgReaderWorker;
				if (mode == RunningMode.TRAINING && Parameters.gtFromImageName)
				{
					imgReaderWorker = new ImgReaderWorker(Parameters.resizeOnRead, imgReader, img, input, gt);
				}
				else
				{
					imgReaderWorker = new ImgReaderWorker(Parameters.resizeOnRead, imgReader, img, input);
				}
				imgReaderWorker.execute();
				imgReaderWorker.done();
				img.show();

				// Normalization starts only in training mode; getNormalized and datasetForTraining
				// need it and fail while normalizer is still null.
				if (mode == RunningMode.TRAINING)
				{
					normalizer = new ImageNormalizerWorker(img);
					normalizer.execute();
				}
			}
		}
		else
		{
			this.img = imgOld;
		}

		return this.img;
	}

	/**
	 * Creates an analyzer object from the current data an runs it.
	 * @param startBtn  the button calling the analyzer
	 */
	public void analyzer(JButton startBtn)
	{
		String outPath = params.getPath(Key.OUTPUT);
		String outSuffix = params.getPattern(Key.OUTPUT);
		AbstractClassifier classifier = new ClassifierLoader(params.getPath(Key.CLASSIFIER_NAME)).getClassifier();

		AnalyzerWorker worker = new AnalyzerWorker(img, classifier, outPath, outSuffix, startBtn);
		worker.execute();
	}

	/**
	 * Returns the normalized images.
	 *
	 * Normalization is started automatically after reading the image in training mode.
	 * @return  the normalized images
	 */
	public List<ImagePlus> getNormalized()
	{
		return normalizer.getResult();
	}

	/**
	 * Reads ground truth images.
	 *
	 * @return  the ground truth images
	 */
	public ImagePlus getGT()
	{
		gtReader = new GTReader(params, true);
		gtReader.execute();
		gt = gtReader.getGT();
		gtReader.done();

		return gt;
	}

	/**
	 * Displays ground truth regions as overlay in the input images.
	 * @param gt  the ground truth images
	 * @param img  the input images
	 */
	public void roisToOverlay(ImagePlus gt, ImagePlus img)
	{
		Overlay overlay = new Overlay();
		img.setOverlay(overlay);

		roiGetter = new RoiGetter(gt, overlay);
		roiGetter.execute();
		roiGetter.done();
	}

	/**
	 * Creates set of training instances.
	 * @return  the training instances
	 */
	public Instances datasetForTraining()
	{
		InstanceMaker instanceMaker = new InstanceMaker(normalizer.getResult(), gt);
		instanceMaker.execute();

		return instanceMaker.getInstances();
	}

	/**
	 * Creates Weka classifier and triggers training.
	 * @param set  the training instances
	 * @param startBtn  the button triggering training
	 */
	public void wekaTrainer(Instances set, JButton startBtn)
	{
		AbstractClassifier classifier = new RandomForest();
		WekaTraining trainer = new WekaTraining(set, classifier, params.getPath(Key.CLASSIFIER_NAME), startBtn);
		trainer.execute();
	}
}
