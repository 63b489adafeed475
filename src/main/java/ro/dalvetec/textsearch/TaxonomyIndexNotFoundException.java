package ro.dalvetec.textsearch;

import java.io.IOException;

/**
 * An exception that is thrown when the taxonomy index is not found.
 * 
 */
public class TaxonomyIndexNotFoundException extends IOException {

	private static final long serialVersionUID = -3894128831206097977L;

	/**
	 * Constructs an exception.
	 */
	public TaxonomyIndexNotFoundException() {
		// Extends IOException, so callers already handling index read failures also catch this.
		super("Taxonomy index couldn't be read.");
	}

}
