// Stand-in for the outside library's loci.formats.codec.JPEG2000CodecOptions, which cannot be had
// here.
package loci.formats.codec;

/** CodecOptions with the settings of a JPEG-2000 codestream. */
public class JPEG2000CodecOptions extends CodecOptions {

  public int numDecompositionLevels;
  /** False to write a bare codestream with no JP2 boxes. */
  public boolean writeBox;

  public static JPEG2000CodecOptions getDefaultOptions() {
    return new JPEG2000CodecOptions();
  }

}
