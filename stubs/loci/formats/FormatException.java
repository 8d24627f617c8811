// Stand-in for the outside library's loci.formats.FormatException, which cannot be had here.
package loci.formats;

/** Thrown when image data cannot be encoded or decoded. */
public class FormatException extends Exception {

  public FormatException(Throwable cause) {
    super(cause);
  }

}
