package IsletJ;

import IsletJ.util.DataAccess;

import java.awt.Color;
import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * Data locations of a run and the settings shared by all runs.
 */
public class Parameters
{
	/** Labels of the ground truth. */
	public enum GT
	{
		BG, EXO, ISL
	}

	/**
	 * Static, so they apply to every Parameters object and outlive a run.
	 */
	public static boolean gtFromImageName = false, resizeOnRead = false;
	public static double thrDiam = 50; // Smallest region diameter (µm)
	public static double dXpixNorm = 1; // Pixel width (µm)
	/**
	 * Two-way, so labels map back to gray levels when label images are written: BG 0, EXO 128, ISL
	 * 255.
	 */
	public static final BidiMap<Integer, GT> gtMap = new DualHashBidiMap<>(); // Gray level to label
	public static final Map<GT, Color> gtColor = new EnumMap<>(GT.class);

	static
	{
		gtMap.put(0, GT.BG);
		gtMap.put(128, GT.EXO);
		gtMap.put(255, GT.ISL);
		// BG gets no color.
		gtColor.put(GT.EXO, Color.GREEN);
		gtColor.put(GT.ISL, Color.RED);
	}

	private Map<Key, DataAccess> data = new EnumMap<>(Key.class);

	public Parameters()
	{
		// Every key starts with an empty path and pattern, so getPath never returns null for a
		// Key.
		for (Key key : Key.values()) data.put(key, new DataAccess("", ""));
	}

	/**
	 * Sets a key's path and pattern, its previous path becoming its old path.
	 */
	public void setData(Key key, String path, String pattern)
	{
		// getPath is read before the put, so it still gives the previous path.
		data.put(key, new DataAccess(path, pattern, getPath(key)));
	}

	public DataAccess getData(Key key)
	{
		return data.get(key);
	}

	public String getPath(Key key)
	{
		return data.get(key).getPath();
	}

	public String getPattern(Key key)
	{
		return data.get(key).getPattern();
	}
}
