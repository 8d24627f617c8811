/*
 * Builds the downsampled pyramid levels for one source region, as a Runnable. It reads the
 * region's plane from the source file unless a buffer was supplied. It then shrinks that buffer by
 * nearest-neighbour sampling and hands each level to the default TileIO. Level 0 is half size, and
 * each later level halves again until a dimension reaches zero.
 */
package loci.formats.tiles;

import loci.formats.Memoizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileProcessor implements Runnable {

  // -- Fields --

  private PyramidDescriptor pyramid;
  /**
   * Coordinates are in full-resolution source pixels, and the plane selects the single channel
   * that is read.
   */
  private TileDescriptor tile;
  private byte[] sourceTile;

  private static final Logger LOGGER =
    LoggerFactory.getLogger(TileProcessor.class);

  // -- Constructor --

  public TileProcessor(final PyramidDescriptor pyramid,
    final TileDescriptor tile)
  {
    this.pyramid = pyramid;
    this.tile = tile;
  }

  // -- TileProcessor API methods --

  /**
   * Sets the source image for this tile.  This is used to avoid
   * re-reading the same source repeatedly if there are multiple
   * tile processors accessing the same area.
   */
  public void setSourceTile(byte[] source) {
    // The buffer must hold the tile's plane at its size with bitsPerSample/8 bytes per pixel,
    // since run() indexes it that way.
    sourceTile = source;
  }

  // -- Runnable API methods --

  @Override
  public void run() {
    final long t0 = System.currentTimeMillis();

    try
    {
      if (sourceTile == null) {
        final long t1 = System.currentTimeMillis();
        // A fresh reader opens for each run and is closed even when reading fails.
        Memoizer reader = new Memoizer();
        try {
          reader.setId(pyramid.getSourceFile());
          sourceTile = reader.openBytes(tile.getPlane(), tile.getX(), tile.getY(),
            tile.getWidth(), tile.getHeight());
        }
        finally {
          reader.close();
        }
        LOGGER.debug("TileProcessor.run() --> setId() + openBytes() total time {}ms",
          System.currentTimeMillis() - t1);
      }

      int levels = pyramid.getLevels();
      int w = tile.getWidth();
      int h = tile.getHeight();
      int bpp = pyramid.getBitsPerSample() / 8;
      int newW, newH;

      TileIO tileWriter = TileIO.createDefaultIO(pyramid);

      try {
        for (int level=0; level<levels; level++) {
          // Level 0 uses scale 2 and level 2 uses scale 8.
          int scale = (int) Math.pow(2, level + 1);
          newW = w / scale;
          newH = h / scale;

          // A 100-pixel-wide tile stops at level 6, where 100/128 is 0, so levels 0 to 5 are
          // written.
          if (newW == 0 || newH == 0) {
            break;
          }

          // set up stepping amounts to avoid a division inside the bottom loop
          int yd = ((h / newH) * w) - w, yr = h % newH;
          // With w 7 and newW 3, xd is 2 and xr is 1, so columns 0, 2 and 4 are sampled. The carry
          // then ends the row at offset 7, exactly one source row, and yd skips the remaining
          // rows.
          int xd = w / newW, xr = w % newW;
          int srcOffset = 0, destOffset = 0;

          byte[] outBuf = new byte[newW * newH * bpp];

          int ye = 0;
          for (int yyy=newH; yyy>0; yyy--) {
            int xe = 0;
            for (int xxx=newW; xxx>0; xxx--) {
              for (int b=0; b<bpp; b++) {
                // Offsets count pixels, so they are scaled by bpp to copy one pixel's bytes.
                outBuf[destOffset * bpp + b] = sourceTile[srcOffset * bpp + b];
              }
              destOffset++;
              // For loop x
              srcOffset += xd;
              xe += xr;
              if (xe >= newW) {
                xe -= newW;
                srcOffset++;
              }
            }
            // For loop y
            srcOffset += yd;
            ye += yr;
            if (ye >= newH) {
              ye -= newH;
              srcOffset += w;
            }
          }

          // Coordinates are scaled like the size, so x 1024 at level 1 becomes 256.
          TileDescriptor saveTile =
            new TileDescriptor(tile.getPlane(), tile.getX() / scale,
            tile.getY() / scale, newW, newH);
          saveTile.setLevel(level);

          tileWriter.writeTile(saveTile, outBuf);

          outBuf = null;
        }
      }
      finally {
        tileWriter.close();
      }
    }
    catch (Exception e) {
      throw new RuntimeException("Tile " + tile + " processing failed", e);
    }

    // The next run() reads the source again.
    sourceTile = null;

    LOGGER.debug("TileProcessor.run() time {}ms",
      System.currentTimeMillis() - t0);
  }

}
