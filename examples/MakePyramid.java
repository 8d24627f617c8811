/*
 * Builds a stored multi-level pyramid from one image file, then checks it by reading it back. It
 * derives up to five levels and runs a TileProcessor for every 512-pixel tile and channel. It then
 * recompresses and closes the store, reopens the same base path read-only and prints each level's
 * channel means beside the source means.
 */
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import loci.formats.tiles.MapDBContext;
import loci.formats.tiles.MapDBTileIO;
import loci.formats.tiles.PyramidDescriptor;
import loci.formats.tiles.TileDescriptor;
import loci.formats.tiles.TileIO;
import loci.formats.tiles.TileProcessor;

/**
 * Builds a pyramid of an image into BASE.mapdb_pyramid, then reopens it read-only and prints
 * what it holds. Usage: MakePyramid IMAGE BASE
 */
public class MakePyramid {

  private static final int TILE = 512;

  public static void main(String[] args) throws Exception {
    BufferedImage image = null;
    try {
      image = ImageIO.read(new File(args[0]));
    }
    catch (IOException e) {
      // reported below
    }
    // ImageIO.read returns null when no installed reader accepts the file, so both that case and
    // the swallowed IOException end here.
    if (image == null) {
      System.err.println("Cannot read the image " + args[0]);
      System.exit(1);
    }
    Raster raster = image.getRaster();
    int width = raster.getWidth();
    int height = raster.getHeight();
    int channels = raster.getNumBands();
    int bits = raster.getSampleModel().getSampleSize(0);
    int levels = 0;
    // Stops at five levels, or when the next level's shorter side would be 0, since level n is the
    // full size shifted right by n+1: a 6x6 image gives 6>>1=3 and 6>>2=1, then 6>>3=0, so 2
    // levels.
    while (levels < 5 && Math.min(width, height) >> (levels + 1) > 0) {
      levels++;
    }

    MapDBContext context = new MapDBContext(args[1], false);
    PyramidDescriptor pyramid = new PyramidDescriptor(args[0], width, height,
      channels, bits, false, context, levels);
    for (int y=0; y<height; y+=TILE) {
      for (int x=0; x<width; x+=TILE) {
        for (int c=0; c<channels; c++) {
          new TileProcessor(pyramid, new TileDescriptor(c, x, y,
            Math.min(TILE, width - x), Math.min(TILE, height - y))).run();
        }
      }
    }
    // Recompression runs only after every tile is written, and the writer closes before the
    // context because TileIO.close leaves the shared context open.
    TileIO writer = TileIO.createDefaultIO(pyramid);
    writer.recompress();
    writer.close();
    context.close();

    context = new MapDBContext(args[1], true);
    // Levels is 0 here; MapDBTileIOTest expects a MapDBTileIO built on a reopened store to fill in
    // the stored level count.
    pyramid = new PyramidDescriptor(args[0], width, height, channels, bits,
      false, context, 0);
    MapDBTileIO reader = new MapDBTileIO(pyramid);
    System.out.println("levels: " + pyramid.getLevels());
    double[] sourceMeans = new double[channels];
    for (int c=0; c<channels; c++) {
      for (int s : raster.getSamples(0, 0, width, height, c, (int[]) null)) {
        sourceMeans[c] += (double) s / (width * height);
      }
    }
    for (int level=0; level<pyramid.getLevels(); level++) {
      int w = pyramid.getWidth(level);
      int h = pyramid.getHeight(level);
      StringBuilder means = new StringBuilder();
      for (int c=0; c<channels; c++) {
        TileDescriptor tile = new TileDescriptor(c, 0, 0, w, h);
        tile.setLevel(level);
        ByteBuffer buf = ByteBuffer.wrap(reader.readTile(tile));
        double sum = 0;
        while (buf.hasRemaining()) {
          // Samples wider than 8 bits are read as unsigned shorts in the ByteBuffer default
          // big-endian order, which matches the false littleEndian given above.
          sum += bits > 8 ? buf.getShort() & 0xffff : buf.get() & 0xff;
        }
        means.append(String.format(" %.1f (source %.1f)", sum / (w * h),
          sourceMeans[c]));
      }
      System.out.println("level " + level + ": " + w + "x" + h +
        ", mean of each channel:" + means);
    }
    System.out.println("files: " + reader.getUsedFiles());
    reader.close();
    context.close();
  }

}
