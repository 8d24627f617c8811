/*
 * Tests the pyramid end to end in temporary folders. build draws a synthetic image, saves it as
 * PNG, runs TileProcessor over its tiles and recompresses. error compares what MapDBTileIO reads
 * back with the formula sampled at the level's scale. Other tests write tiles directly or inspect
 * MapDBContext caches to check plane merging, level metadata, retiling, read-only stores and
 * JPEG-2000 quality.
 */
package loci.formats.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import javax.imageio.ImageIO;

import loci.formats.codec.CodecOptions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapDBTileIOTest {

  /**
   * A 600-pixel side splits into tiles starting at 0 and 512, the second only 88 wide; five levels
   * give sides 300, 150, 75, 37 and 18.
   */
  private static final int SIZE = 600;
  private static final int LEVELS = 5;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A smooth image: 3 channels of 8 bits, or 1 channel of 16 bits. */
  private static int sample(int bits, int c, int x, int y) {
    // The largest values fit their sample type: 8-bit channel 2 at (599,599) gives 1797/8 = 224,
    // and 16-bit gives 1198*50 = 59900.
    return bits == 8 ? (x + c * y) / 8 : (x + y) * 50;
  }

  private static TileDescriptor tile(int plane, int level, int x, int y,
    int w, int h)
  {
    TileDescriptor tile = new TileDescriptor(plane, x, y, w, h);
    tile.setLevel(level);
    return tile;
  }

  private PyramidDescriptor pyramid(String source, int channels, int bits,
    CodecOptions options) throws Exception
  {
    MapDBContext context = new MapDBContext(
      new File(tmp.newFolder(), "pyramid").getPath(), false, options);
    return new PyramidDescriptor(source, SIZE, SIZE, channels, bits, false,
      context, LEVELS);
  }

  /**
   * Write the source image, run TileProcessor on each 512x512 tile and
   * channel, in row order or reversed, then recompress.
   */
  private PyramidDescriptor build(int bits, CodecOptions options,
    boolean reverse) throws Exception
  {
    int channels = bits == 8 ? 3 : 1;
    BufferedImage image = new BufferedImage(SIZE, SIZE, bits == 8 ?
      BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_USHORT_GRAY);
    WritableRaster raster = image.getRaster();
    for (int c=0; c<channels; c++) {
      for (int y=0; y<SIZE; y++) {
        for (int x=0; x<SIZE; x++) {
          raster.setSample(x, y, c, sample(bits, c, x, y));
        }
      }
    }
    File source = tmp.newFile();
    ImageIO.write(image, "png", source);
    PyramidDescriptor pyramid =
      pyramid(source.getPath(), channels, bits, options);
    // Reversed order writes the 88-pixel edge tiles first, which tilesInAnyOrderKeepTheLevelSize
    // uses to check that level sizes don't depend on write order.
    int[] starts = reverse ? new int[] {512, 0} : new int[] {0, 512};
    for (int y : starts) {
      for (int x : starts) {
        for (int c=0; c<channels; c++) {
          new TileProcessor(pyramid, new TileDescriptor(c, x, y,
            Math.min(512, SIZE - x), Math.min(512, SIZE - y))).run();
        }
      }
    }
    TileIO.createDefaultIO(pyramid).recompress();
    return pyramid;
  }

  /** Mean difference between a region read back and the source. */
  private static double error(MapDBTileIO io, int bits, TileDescriptor t)
    throws Exception
  {
    ByteBuffer buf = ByteBuffer.wrap(io.readTile(t));
    // Level n halves the full size n+1 times, so scale is 2^(n+1): level 0 compares pixel (x,y)
    // with source (2x,2y), and level 4 with (32x,32y).
    int scale = 2 << t.getLevel();
    double sum = 0;
    for (int y=t.getY(); y<t.getY()+t.getHeight(); y++) {
      for (int x=t.getX(); x<t.getX()+t.getWidth(); x++) {
        // Reads big-endian, matching the false littleEndian of every pyramid built here.
        int v = bits == 8 ? buf.get() & 0xff : buf.getShort() & 0xffff;
        sum += Math.abs(v - sample(bits, t.getPlane(), x * scale, y * scale));
      }
    }
    return sum / (t.getWidth() * t.getHeight());
  }

  private static double levelError(MapDBTileIO io, int plane, int level)
    throws Exception
  {
    int size = SIZE >> (level + 1);
    return error(io, 8, tile(plane, level, 0, 0, size, size));
  }

  @Test
  public void everyLevelIsBuiltFromTheSourceFile() throws Exception {
    MapDBTileIO io = new MapDBTileIO(build(8, null, false));
    for (int level=0; level<LEVELS; level++) {
      for (int c=0; c<3; c++) {
        assertTrue(levelError(io, c, level) < 3);
      }
    }
  }

  @Test
  public void sourceTileGivenFirstIsUsedInsteadOfTheFile() throws Exception {
    // No such file exists, so this test relies on the tile given to setSourceTile being read
    // instead.
    PyramidDescriptor pyramid = pyramid("missing.png", 1, 8, null);
    byte[] source = new byte[64 * 64];
    for (int i=0; i<source.length; i++) {
      source[i] = (byte) sample(8, 0, i % 64, i / 64);
    }
    TileProcessor processor =
      new TileProcessor(pyramid, new TileDescriptor(0, 0, 0, 64, 64));
    processor.setSourceTile(source);
    processor.run();
    // A 64x64 source tile at level 0 becomes a 32x32 region.
    assertTrue(error(new MapDBTileIO(pyramid), 8, tile(0, 0, 0, 0, 32, 32)) < 3);
  }

  @Test
  public void tilesInAnyOrderKeepTheLevelSize() throws Exception {
    MapDBTileIO io = new MapDBTileIO(build(8, null, true));
    assertTrue(levelError(io, 0, 0) < 3);
    assertTrue(levelError(io, 0, 4) < 3);
  }

  @Test
  public void closedStoreReopensReadOnlyWithItsLevels() throws Exception {
    MapDBContext context = (MapDBContext) build(8, null, false).getContext();
    context.close();
    String path = context.getPath();
    // Closing leaves one file, the base path plus .mapdb_pyramid; the reopen takes the base path
    // without that suffix and levels 0, which the store must restore to 5.
    assertTrue(path.endsWith(".mapdb_pyramid") && new File(path).isFile());
    PyramidDescriptor pyramid = new PyramidDescriptor(null, SIZE, SIZE, 3, 8,
      false, new MapDBContext(path.replace(".mapdb_pyramid", ""), true), 0);
    MapDBTileIO io = new MapDBTileIO(pyramid);
    assertEquals(LEVELS, pyramid.getLevels());
    assertTrue(levelError(io, 2, 0) < 3);
    assertEquals(Arrays.asList(path), io.getUsedFiles());
  }

  @Test
  public void planesAreMergedWhenTheLastChannelArrives() throws Exception {
    PyramidDescriptor pyramid = pyramid(null, 3, 8, null);
    MapDBContext context = (MapDBContext) pyramid.getContext();
    MapDBTileIO io = new MapDBTileIO(pyramid);
    for (int c=0; c<3; c++) {
      io.writeTile(tile(c, 0, 64, 0, 64, 32), new byte[64 * 32]);
      // Cache size goes 1, 2, then 1: the first two planes wait as separate entries, and the third
      // merges all three into one entry under the plane-0 key.
      assertEquals(c == 2 ? 1 : c + 1, context.getTileCache().size());
    }
    byte[] stored = context.getTileCache().get(tile(0, 0, 64, 0, 64, 32));
    // 0xffd8 is the JPEG start-of-image marker, so the merged 8-bit entry is stored as JPEG.
    assertEquals(0xffd8, ByteBuffer.wrap(stored).getShort() & 0xffff);
    // Level 0 width is expected to reach the written tile's right edge, x 64 plus width 64.
    assertEquals(128, context.getMetadataCache().get("level_0").getWidth());
    // Level 1 was never written, so reading it gives null.
    assertNull(io.readTile(tile(0, 1, 0, 0, 8, 8)));
  }

  @Test
  public void recompressRetilesLevelsThreeAndUp() throws Exception {
    PyramidDescriptor pyramid = build(8, null, false);
    MapDBContext context = (MapDBContext) pyramid.getContext();
    assertEquals(64, context.getMetadataCache().get("level_2").getTileWidth());
    assertEquals(256, context.getMetadataCache().get("level_3").getTileWidth());
    HashMap<Integer, Integer> perLevel = new HashMap<Integer, Integer>();
    for (TileDescriptor t : context.getTileCache().keySet()) {
      perLevel.merge(t.getLevel(), 1, Integer::sum);
    }
    // Level 2 is 75 pixels wide with 64-pixel tiles, so 2x2 = 4 entries; level 3 is 37 pixels
    // inside one 256-pixel tile.
    assertEquals(Integer.valueOf(1), perLevel.get(3));
    assertEquals(Integer.valueOf(4), perLevel.get(2));
  }

  @Test
  public void recompressLeavesAReadOnlyStoreAlone() throws Exception {
    PyramidDescriptor pyramid = pyramid(null, 1, 8, null);
    MapDBContext context = (MapDBContext) pyramid.getContext();
    new MapDBTileIO(pyramid).writeTile(tile(0, 3, 0, 0, 16, 16), new byte[256]);
    context.close();
    context = new MapDBContext(
      context.getPath().replace(".mapdb_pyramid", ""), true);
    new MapDBTileIO(new PyramidDescriptor(null, SIZE, SIZE, 1, 8, false,
      context, LEVELS)).recompress();
    // 256 bytes is the raw 16x16 plane as written, showing that recompress left the read-only
    // store unchanged.
    assertEquals(256,
      context.getTileCache().get(tile(0, 3, 0, 0, 16, 16)).length);
  }

  @Test
  public void regionsOfOneStoredTileReadThroughOneReader() throws Exception {
    MapDBTileIO io = new MapDBTileIO(build(16, null, false));
    // Each region lies at level 0 (300 pixels) and may start inside or cross stored tiles; source
    // samples change by 50 per pixel, so the bound of 300 allows a few pixels of blur.
    assertTrue(error(io, 16, tile(0, 0, 10, 10, 50, 50)) < 300);
    assertTrue(error(io, 16, tile(0, 0, 30, 30, 50, 50)) < 300);
    assertTrue(error(io, 16, tile(0, 0, 0, 0, 200, 200)) < 300);
    assertTrue(error(io, 16, tile(0, 0, 200, 200, 100, 100)) < 300);
  }

  @Test
  public void callersCodecOptionsSetTheJpeg2000Quality() throws Exception {
    int[] lengths = new int[2];
    double[] qualities = {0.5, 0.001};
    for (int i=0; i<2; i++) {
      CodecOptions options = CodecOptions.getDefaultOptions();
      // Quality here is a JPEG-2000 encoding rate in bits per pixel.
      options.quality = qualities[i];
      PyramidDescriptor pyramid = build(16, options, false);
      byte[] stored = ((MapDBContext) pyramid.getContext()).getTileCache()
        .get(tile(0, 0, 0, 0, 256, 256));
      // 0xff4f is the JPEG-2000 codestream start marker, so 16-bit tiles are stored as a bare
      // codestream.
      assertEquals(0xff4f, ByteBuffer.wrap(stored).getShort() & 0xffff);
      lengths[i] = stored.length;
      assertTrue(error(new MapDBTileIO(pyramid), 16,
        tile(0, 0, 30, 30, 50, 50)) < 600);
    }
    // a quality too low for the codec is retried at 10
    assertTrue(lengths[0] < lengths[1]);
  }

}
