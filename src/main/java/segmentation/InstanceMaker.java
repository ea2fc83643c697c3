package segmentation;

import IsletJ.Parameters;
import IsletJ.Parameters.GT;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;
import weka.core.Utils;

/**
 * Makes a Weka instance of each pixel of normalized images: its value and blurs, and its GT label as class.
 */
public class InstanceMaker
{
	/**
	 * Blur widths in pixels, one feature each.
	 */
	private static final double[] SIGMAS = {1, 2, 4, 8};
	private List<ImagePlus> images;
	private ImagePlus gt;
	private Instances instances;

	/**
	 * @param gt  the GT images, null to leave the class missing
	 */
	public InstanceMaker(List<ImagePlus> images, ImagePlus gt)
	{
		this.images = images;
		this.gt = gt;
	}

	/**
	 * Makes the instances; pixels whose GT level is no label are left out.
	 */
	public void execute()
	{
		// The value plus one blur per sigma: 5 features, class at index 5.
		int nFeatures = SIGMAS.length + 1;
		ArrayList<Attribute> attributes = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		attributes.add(new Attribute("value"));
		for (double sigma : SIGMAS) attributes.add(new Attribute("gauss" + sigma));
		// Class values are GT ordinals: BG 0, EXO 1, ISL 2.
		for (GT label : GT.values()) labels.add(label.name());
		attributes.add(new Attribute("class", labels));
		instances = new Instances("pixels", attributes, 0);
		instances.setClassIndex(nFeatures);

		for (int i = 0; i < images.size(); i++)
		{
			float[][] features = new float[nFeatures][];
			ImageProcessor ip = images.get(i).getProcessor();
			// Images must hold floats, as the normalized ones do.
			features[0] = (float[]) ip.getPixels();
			for (int s = 0; s < SIGMAS.length; s++)
			{
				// Blurs a copy, keeping feature 0 unblurred.
				ImageProcessor blurred = ip.duplicate();
				blurred.blurGaussian(SIGMAS[s]);
				features[s + 1] = (float[]) blurred.getPixels();
			}
			// Image i pairs with GT slice i + 1, as stacks are 1-based.
			ImageProcessor gtIp = (gt == null) ? null : gt.getStack().getProcessor(i + 1);

			for (int p = 0; p < features[0].length; p++)
			{
				double[] values = new double[nFeatures + 1];
				for (int f = 0; f < nFeatures; f++) values[f] = features[f][p];
				values[nFeatures] = Utils.missingValue();
				if (gtIp != null)
				{
					GT label = Parameters.gtMap.get(gtIp.get(p));
					// Pixels at levels other than 0, 128 or 255 are left out, so instance and
					// pixel indices then differ.
					if (label == null) continue;
					values[nFeatures] = label.ordinal();
				}
				instances.add(new DenseInstance(1, values));
			}
		}
	}

	public Instances getInstances()
	{
		return instances;
	}
}
