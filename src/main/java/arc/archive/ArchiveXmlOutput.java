package arc.archive;

/**
 * Output of the arc archive format.
 */
public class ArchiveXmlOutput {

	/**
	 * The type given for an archive entry is not a MIME type of the form type/subtype.
	 */
	public static class ExInvalidType extends Exception {

		public ExInvalidType(String type) {
			super("Invalid archive entry type: "+type+" (expected a MIME type of the form type/subtype)");
		}
	}
}
