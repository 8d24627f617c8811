// Stand-in for the outside library's loci.formats.Memoizer, which cannot be had here.
// It reads the source image (PNG, TIFF, JPEG) with javax.imageio.
package loci.formats;

import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/** Reads one channel of a region of an image file. */
public class Memoizer {

  private Raster raster;

  public void setId(String id) throws IOException {
    java.awt.image.BufferedImage image = ImageIO.read(new File(id));
    if (image == null) {
      throw new IOException("cannot read image " + id);
    }
    raster = image.getRaster();
  }

  /**
   * Returns the samples of one channel in the given region, row by row.
   * Samples wider than 8 bits take two bytes each, big-endian.
   */
  public byte[] openBytes(int plane, int x, int y, int w, int h) {
    int bytes = raster.getSampleModel().getSampleSize(plane) > 8 ? 2 : 1;
    int[] samples = raster.getSamples(x, y, w, h, plane, (int[]) null);
    ByteBuffer buf = ByteBuffer.allocate(samples.length * bytes);
    for (int s : samples) {
      if (bytes == 2) buf.putShort((short) s);
      else buf.put((byte) s);
    }
    return buf.array();
  }

  public void close() {
    raster = null;
  }

}
