package IsletJ;

/**
 * What a run does: segment images or train the classifier.
 */
public enum RunningMode
{
	/**
	 * Names must match the dialog's Mode choices, read back with valueOf.
	 */
	ANALYSIS, TRAINING
}
