// Stand-in for the outside library's loci.formats.codec.CodecOptions, which cannot be had here.
package loci.formats.codec;

import java.io.Serializable;

/** Layout of the samples that a codec compresses, and how it compresses them. */
public class CodecOptions implements Serializable {

  public int width;
  public int height;
  public int bitsPerSample;
  public boolean littleEndian;
  public int channels;
  public boolean lossless;
  /** JPEG-2000 encoding rate in bits per pixel. */
  public double quality;

  public static CodecOptions getDefaultOptions() {
    return new CodecOptions();
  }

}
