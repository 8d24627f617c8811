// Stand-in for the outside library's loci.formats.codec.JPEGCodec, which cannot be had here.
// It hands on to the JDK's javax.imageio JPEG writer and reader.
package loci.formats.codec;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import loci.formats.FormatException;

/** Compresses planar 8-bit samples (1 or 3 channels) as JPEG. */
public class JPEGCodec {

  public byte[] compress(byte[] data, CodecOptions options)
    throws FormatException
  {
    // No bits-per-sample check here: Bio-Formats' JPEGCodec throws FormatException for samples
    // wider than 8 bits, while this stub passes them to toImage as 16-bit samples.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      ImageIO.write(toImage(data, options), "jpeg", out);
    }
    catch (IOException e) {
      throw new FormatException(e);
    }
    return out.toByteArray();
  }

  public byte[] decompress(byte[] data, CodecOptions options)
    throws FormatException
  {
    try {
      return toBytes(ImageIO.read(new ByteArrayInputStream(data)).getRaster(),
        options);
    }
    catch (IOException e) {
      throw new FormatException(e);
    }
  }

  /** Wraps planar samples of 8 or 16 bits in an image. */
  static BufferedImage toImage(byte[] data, CodecOptions options) {
    boolean wide = options.bitsPerSample > 8;
    WritableRaster raster = Raster.createBandedRaster(
      wide ? DataBuffer.TYPE_USHORT : DataBuffer.TYPE_BYTE,
      options.width, options.height, options.channels, null);
    ByteBuffer buf = ByteBuffer.wrap(data).order(order(options));
    for (int c=0; c<options.channels; c++) {
      for (int y=0; y<options.height; y++) {
        for (int x=0; x<options.width; x++) {
          raster.setSample(x, y, c,
            wide ? buf.getShort() & 0xffff : buf.get() & 0xff);
        }
      }
    }
    ColorSpace space = ColorSpace.getInstance(
      options.channels == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
    return new BufferedImage(new ComponentColorModel(space, false, false,
      Transparency.OPAQUE, raster.getTransferType()), raster, false, null);
  }

  /** Returns the samples of a decoded image, one channel after another. */
  private static byte[] toBytes(Raster raster, CodecOptions options) {
    boolean wide = options.bitsPerSample > 8;
    int bands = raster.getNumBands();
    ByteBuffer buf = ByteBuffer.allocate(raster.getWidth() *
      raster.getHeight() * bands * (wide ? 2 : 1)).order(order(options));
    for (int c=0; c<bands; c++) {
      for (int s : raster.getSamples(0, 0, raster.getWidth(),
        raster.getHeight(), c, (int[]) null))
      {
        if (wide) buf.putShort((short) s);
        else buf.put((byte) s);
      }
    }
    return buf.array();
  }

  private static ByteOrder order(CodecOptions options) {
    return options.littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
  }

}
