package IsletJ;

/**
 * Keys of the data locations set in the dialog.
 */
public enum Key
{
	/**
	 * Lowercased, these names form the dialog field names used as macro keys.
	 */
	IN_ANALYSIS, IN_TRAINING, GT_DIR, OUTPUT, CLASSIFIER_NAME
}
