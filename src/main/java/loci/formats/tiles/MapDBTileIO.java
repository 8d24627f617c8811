/*
 * Stores pyramid tiles in the tile and metadata maps of a MapDB context and reads any rectangular
 * region back out of them. Writes arrive one channel plane at a time. When the last plane of a
 * tile arrives, all planes are joined into one channel-planar buffer stored under plane 0. That
 * buffer is compressed with JPEG or JPEG-2000 for levels below 3 and kept raw from level 3 up.
 * recompress() later re-cuts levels 3 and up into 256×256 compressed tiles, reading them through
 * readTile. Per-level metadata under "level_N" keys records the level size and stored tile size,
 * which readTile uses to find the stored tiles that cover a request.
 */
package loci.formats.tiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import loci.common.Region;
import loci.formats.FormatException;
import loci.formats.codec.CodecOptions;
import loci.formats.codec.JPEG2000Codec;
import loci.formats.codec.JPEG2000CodecOptions;
import loci.formats.codec.JPEGCodec;

import org.mapdb.HTreeMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple implementation of the TileIO API that stores tiles as values
 * in a MapDB map.
 */
public class MapDBTileIO extends TileIO {

  // -- Constants --

  private static final Logger LOGGER =
    LoggerFactory.getLogger(MapDBTileIO.class);

  /**
   * Metadata key prefix: level N's descriptor is stored under this prefix followed by N, e.g.
   * level_2.
   */
  private static final String LEVEL_KEY = "level_";

  private static final String JPEG_2000 = "JPEG-2000";
  private static final String JPEG = "JPEG";

  /**
   * Default JPEG-2000 quality when no CodecOptions are set; compress falls back to 10.0 after a
   * bitrate failure.
   */
  private static final double JP2K_QUALITY = 6.0;
  private static final String BITRATE_EXCEPTION =
    "target bitrate too low";

  // recompressed tiles have a width and height of this value
  private static final int RECOMPRESS_THRESHOLD = 256;

  // all pyramid levels at or above this one will have their tiles
  // recompressed at the end
  private static final int RECOMPRESS_LEVEL = 3;

  // number of tiles to keep decompressed in memory
  private static final int CACHE_SIZE = 16;

  // -- Fields --

  /** List to hold recently used tiles (decompressed) */
  private ArrayList<CachedTile> tileMemoryCache = new ArrayList<CachedTile>();

  // -- Constructor --

  /**
   * Construct a TileIO implementation that operates on MapDB containers.
   *
   * @param pyramid  instance of PyramidDescriptor containing path and
   *                 pyramid information
   */
  public MapDBTileIO(PyramidDescriptor pyramid) {
    super(pyramid);
    // Samples of at most 8 bits use JPEG and wider samples use JPEG-2000, so 16-bit data gets
    // JPEG-2000.
    if (pyramid.getBitsPerSample() <= 8) {
      setCompressionType(JPEG);
    }
    else {
      setCompressionType(JPEG_2000);
    }

    // When an existing database is reopened with no level count known, the count is recovered by
    // probing level_0, level_1 and so on until the first missing key. With keys for levels 0 to 4
    // present, levels becomes 5, and a gap in the numbering stops the count there.
    MapDBContext context = (MapDBContext) pyramid.getContext();
    if (context != null && new File(context.getPath()).exists() &&
      pyramid.getLevels() == 0)
    {
      HTreeMap<String, ImageDescriptor> metadata = context.getMetadataCache();
      ImageDescriptor levelMetadata;
      int levelCount = 0;
      while (true) {
        levelMetadata = metadata.get(LEVEL_KEY + levelCount);
        if (levelMetadata == null) {
          pyramid.setLevels(levelCount);
          break;
        }
        levelCount++;
      }
    }

    // Options from the context replace the codec defaults built in compress and decompress.
    if (context != null && context.getCompressionOptions() != null) {
      setCompressionOptions(context.getCompressionOptions());
    }
  }

  // -- TileIO API methods --

  /* @see TileIO#getUsedFiles() */
  @Override
  public List<String> getUsedFiles() {
    MapDBContext context = (MapDBContext) pyramid.getContext();
    List<String> files = new ArrayList<String>();
    if (context == null) return files;
    // A directory path is listed one level deep: its plain files plus the files inside each
    // immediate subdirectory. Any other path is reported as it is, without checking that it
    // exists.
    File dir = new File(context.getPath());
    if (dir.isDirectory()) {
      String[] list = dir.list();
      for (String f : list) {
        File child = new File(dir, f);
        if (child.isDirectory()) {
          String[] sublist = child.list();
          for (String s : sublist) {
            files.add(new File(child, s).getAbsolutePath());
          }
        }
        else {
          files.add(child.getAbsolutePath());
        }
      }
    }
    else {
      files.add(context.getPath());
    }
    return files;
  }

  // -- Closeable API methods --

  /* @see Closeable#close() */
  @Override
  public void close() throws IOException {
    super.close();
    // Drops the decompressed tiles held in memory once the parent has closed.
    tileMemoryCache.clear();
  }

  // -- ITileIO API methods --

  /* @see ITileIO#readTile(TileDescriptor) */
  @Override
  public byte[] readTile(TileDescriptor tile)
    throws FormatException, IOException
  {
    // Reads without removing any stored tiles.
    return readTile(tile, false);
  }

  /**
   * Read the contents of a single tile.
   *
   * @param tile  two-dimensional tile descriptor
   * @param deleteOnRead  true if the tile should be removed from
   *                      the cache after it is read
   */
  public byte[] readTile(TileDescriptor tile, boolean deleteOnRead)
    throws FormatException, IOException
  {
    // Returns null when there is no context or no metadata for the tile's level.
    MapDBContext context = (MapDBContext) pyramid.getContext();
    if (context == null) return null;

    HTreeMap<String, ImageDescriptor> metadata = context.getMetadataCache();
    ImageDescriptor levelMetadata = metadata.get(LEVEL_KEY + tile.getLevel());
    if (levelMetadata == null) return null;

    // The stored tile size can differ from the requested size, so the stored grid is walked and
    // each stored tile that overlaps the request contributes its overlapping part.
    int storedTileWidth = levelMetadata.getTileWidth();
    int storedTileHeight = levelMetadata.getTileHeight();
    HTreeMap<TileDescriptor, byte[]> tiles = context.getTileCache();

    Region tileRegion =
      new Region(tile.getX(), tile.getY(), tile.getWidth(), tile.getHeight());
    byte[] buf;

    // we need to figure out how many pages to decompress
    // a tile may intersect multiple saved pages

    Region intersection = null;
    // buf holds a single plane.
    int bytes = pyramid.getBitsPerSample() / 8;
    // The output holds one channel plane of the requested region; bytes is per sample, so 16 bits
    // gives 2.
    buf = new byte[tile.getWidth() * tile.getHeight() * bytes];
    int outputRow = 0;
    int outputCol = 0;
    // outputRow counts pixel rows, and outputCol counts bytes across the current band of stored
    // tiles.
    int outputRowLen = tile.getWidth() * bytes;

    for (int y=0; y<levelMetadata.getHeight(); y+=storedTileHeight) {
      for (int x=0; x<levelMetadata.getWidth(); x+=storedTileWidth) {
        Region fileRegion =
          new Region(x, y, storedTileWidth, storedTileHeight);

        if (fileRegion.intersects(tileRegion)) {
          // Edge tiles are clipped to the level size: a width of 600 with stored tiles of 256
          // gives widths 256, 256 and 88 at x 512.
          int headerWidth =
            Math.min(storedTileWidth, levelMetadata.getWidth() - x);
          int headerHeight =
            Math.min(storedTileHeight, levelMetadata.getHeight() - y);

          // compute the descriptor for this intersecting tile
          TileDescriptor retrieveTile =
            new TileDescriptor(0, x, y, headerWidth, headerHeight);
          // Stored tiles are keyed at plane 0 of their level, because one entry holds all channels
          // together.
          retrieveTile.setLevel(tile.getLevel());

          byte[] tileBuffer = tiles.get(retrieveTile);
          // This is the size of a raw all-channel tile; a buffer of any other length is treated as
          // compressed.
          int expectedLength =
            headerWidth * headerHeight * bytes * pyramid.getChannels();

          // Removal comes after the fetch, so the bytes already retrieved are still copied out.
          if (deleteOnRead) {
            tiles.remove(retrieveTile);
          }
          if (tileBuffer != null) {
            intersection = fileRegion.intersection(tileRegion);
            int intersectionX = 0;
            int intersectionY = 0;
            // intersectionX and intersectionY give the request's offset inside the stored tile, or
            // 0 when the stored tile starts inside the request; a stored x of 256 with a requested
            // x of 300 gives 44.
            if (fileRegion.x < tileRegion.x) {
              intersectionX = tileRegion.x - fileRegion.x;
            }
            if (fileRegion.y < tileRegion.y) {
              intersectionY = tileRegion.y - fileRegion.y;
            }

            // Raw tiles at levels written uncompressed are copied as they are and never enter the
            // memory cache.
            if (tile.getLevel() < RECOMPRESS_LEVEL ||
              tileBuffer.length != expectedLength)
            {
              // check for decompressed version in the cache
              retrieveTile.setPlane(tile.getPlane());
              // The cache lookup ignores the plane, since a cached buffer holds every channel of
              // the stored tile.
              byte[] b = lookupTileInMemory(retrieveTile);

              if (b == null) {
                // cached tile not found, so decompress the whole buffer and add
                // to the cache
                tileBuffer = decompress(tileBuffer, retrieveTile);

                // The oldest entries are dropped first, so no more than 16 decompressed tiles stay
                // in memory.
                while (tileMemoryCache.size() >= CACHE_SIZE) {
                  tileMemoryCache.remove(0);
                }
                tileMemoryCache.add(new CachedTile(retrieveTile, tileBuffer));
              }
              else {
                tileBuffer = b;
              }
            }

            // copy intersection of the whole decompressed tile to output buffer
            int start = tile.getPlane() *
              (tileBuffer.length / pyramid.getChannels());
            // start skips to the requested plane within the channel-planar buffer, and rowLen is
            // the overlap width in bytes. For a request at x 300 of width 256 over stored tiles
            // 256 wide, the tile at 256 gives 212 pixels and the tile at 512 gives 44 more, so
            // outputCol reaches the full row.
            int rowLen = bytes *
              Math.min(intersection.width, headerWidth);
            int outputOffset = outputRow * outputRowLen + outputCol;
            for (int row=0; row<intersection.height; row++) {
              // realRow converts the output row into a row of the stored tile.
              int realRow = row + intersection.y - fileRegion.y;
              int inputOffset = bytes *
                (realRow * headerWidth + intersectionX);
              inputOffset += start;
              System.arraycopy(tileBuffer, inputOffset, buf,
                outputOffset, rowLen);
              outputOffset += outputRowLen;
            }
            // The next stored tile in this band is written to the right of this one.
            outputCol += rowLen;
          }
        }
      }
      // Once a band spans the full request width, writing moves back to the left edge and down by
      // the band's height.
      if (outputCol >= bytes * tile.getWidth()) {
          outputCol = 0;
          outputRow += intersection.height;
      }
    }

    return buf;
  }

  /* @see ITileIO#writeTile(TileDescriptor, byte[]) */
  @Override
  public void writeTile(TileDescriptor tile, byte[] tileBuffer)
    throws FormatException, IOException
  {
    MapDBContext context = (MapDBContext) pyramid.getContext();

    HTreeMap<TileDescriptor, byte[]> tiles = context.getTileCache();

    // Planes are gathered only when the last channel arrives, so planes 0 to channels-2 must
    // already be stored under this descriptor for the join to happen.
    if (tile.getPlane() == pyramid.getChannels() - 1) {
      // fullTile is channel-planar: channel c occupies bytes c*length up to (c+1)*length, so three
      // 1000-byte planes give 3000 bytes.
      byte[] fullTile = new byte[tileBuffer.length * pyramid.getChannels()];
      boolean allCopied = true;
      for (int c=0; c<pyramid.getChannels(); c++) {
        // The caller's descriptor is reused as the lookup key, so its plane number is changed
        // here.
        tile.setPlane(c);
        byte[] b;
        if (c < pyramid.getChannels() - 1) {
          b = tiles.get(tile);
        }
        else {
          b = tileBuffer;
        }
        if (b == null) {
          allCopied = false;
          break;
        }
        System.arraycopy(b, 0, fullTile, c * b.length, b.length);
        b = null;
      }

      if (allCopied) {
        // The per-channel entries are removed, and the joined buffer replaces them under plane 0,
        // the key that readTile asks for.
        for (int c=0; c<pyramid.getChannels(); c++) {
          tile.setPlane(c);
          tiles.remove(tile);
        }
        tile.setPlane(0);
        // Levels 0 to 2 are compressed now; higher levels stay raw until recompress() re-cuts
        // them.
        if (tile.getLevel() < RECOMPRESS_LEVEL) {
          tiles.put(tile, compress(fullTile, tile.getWidth(), tile.getHeight()));
        }
        else {
          tiles.put(tile, fullTile);
        }
        fullTile = null;
      }
    }
    else {
      // Earlier planes are kept raw until the last plane joins them.
      tiles.put(tile, tileBuffer);
    }

    HTreeMap<String, ImageDescriptor> metadata =
      context.getMetadataCache();

    // The level size is taken from this tile's far edge, so a 256-wide tile at x 512 implies a
    // width of 768.
    ImageDescriptor imageSize =
      new ImageDescriptor(
        tile.getX() + tile.getWidth(), tile.getY() + tile.getHeight(),
        tile.getWidth(), tile.getHeight(), compressionType,
        compressionOptions);
    ImageDescriptor existingSize = metadata.get(LEVEL_KEY + tile.getLevel());
    // Metadata only grows, whatever the order of the tiles. The stored size and tile size each
    // keep the larger value.
    if (existingSize == null ||
      existingSize.getWidth() < imageSize.getWidth() ||
      existingSize.getHeight() < imageSize.getHeight() ||
      existingSize.getTileWidth() < imageSize.getTileWidth() ||
      existingSize.getTileHeight() < imageSize.getTileHeight())
    {
      // For example, a stored width of 768 with tile width 256, followed by an 88-wide edge tile
      // at x 768, gives width 856 while the tile width stays 256.
      if (existingSize != null) {
        imageSize = new ImageDescriptor(
          Math.max(existingSize.getWidth(), imageSize.getWidth()),
          Math.max(existingSize.getHeight(), imageSize.getHeight()),
          Math.max(existingSize.getTileWidth(), imageSize.getTileWidth()),
          Math.max(existingSize.getTileHeight(), imageSize.getTileHeight()),
          compressionType, compressionOptions);
      }
      metadata.put(LEVEL_KEY + tile.getLevel(), imageSize);
    }
  }

  @Override
  public void recompress() throws IOException {
    // Only levels 3 and up are re-cut, because lower levels were compressed when writeTile joined
    // their planes.
    for (int level=RECOMPRESS_LEVEL; level<pyramid.getLevels(); level++) {
      recompress(level);
    }
  }

  private void recompress(int level) throws IOException {
    MapDBContext context = (MapDBContext) pyramid.getContext();
    // Nothing is rewritten in a read-only database.
    if (context.isReadOnly()) {
      return;
    }

    HTreeMap<TileDescriptor, byte[]> tiles = context.getTileCache();
    HTreeMap<String, ImageDescriptor> metadata = context.getMetadataCache();

    int levelWidth = pyramid.getWidth(level);
    int levelHeight = pyramid.getHeight(level);

    int bytes = pyramid.getBitsPerSample() / 8;
    // pixel is the byte size of one pixel across all channels.
    int pixel = bytes * pyramid.getChannels();

    // Walks the level in 256×256 cells, clipped at the right and bottom edges.
    for (int y=0; y<levelHeight; y+=RECOMPRESS_THRESHOLD) {
      for (int x=0; x<levelWidth; x+=RECOMPRESS_THRESHOLD) {
        int realWidth = Math.min(RECOMPRESS_THRESHOLD, levelWidth - x);
        int realHeight =
          Math.min(RECOMPRESS_THRESHOLD, levelHeight - y);
        try {
          byte[] b = new byte[realWidth * realHeight * pixel];
          for (int c=0; c<pyramid.getChannels(); c++) {
            TileDescriptor tmpTile = new TileDescriptor(c, x, y,
              realWidth, realHeight);
            tmpTile.setLevel(level);
            // Each channel is read separately at the new cell size. Only the last channel's read
            // deletes the stored tiles it used, so the earlier channels still find them.
            byte[] tile = readTile(tmpTile,
              c == pyramid.getChannels() - 1);
            // Channels are concatenated channel-planar, the layout that readTile slices planes
            // from.
            System.arraycopy(tile, 0, b, c * tile.length, tile.length);
          }
          TileDescriptor tmpTile = new TileDescriptor(0, x, y,
            realWidth, realHeight);
          tmpTile.setLevel(level);
          // At level 3 and up, readTile decompresses any buffer whose length is not the raw size,
          // and that is the case for this compressed one.
          tiles.put(tmpTile, compress(b, realWidth, realHeight));
        }
        catch (FormatException e) {
          // Codec failures surface as IOException to fit the method signature.
          throw new IOException(e);
        }
      }
    }
    // The level's metadata is replaced with the 256×256 grid, so later reads walk the new tiles.
    metadata.put(LEVEL_KEY + level,
      new ImageDescriptor(levelWidth, levelHeight,
      RECOMPRESS_THRESHOLD, RECOMPRESS_THRESHOLD,
      compressionType, compressionOptions));
  }

  /**
   * Uses codec settings matching those in compress; an unrecognised compression type returns the
   * bytes unchanged.
   */
  private byte[] decompress(byte[] tile, TileDescriptor tileDesc)
    throws FormatException
  {
    if (JPEG_2000.equals(compressionType)) {
      JPEG2000Codec codec = new JPEG2000Codec();
      JPEG2000CodecOptions options = JPEG2000CodecOptions.getDefaultOptions();
      options.bitsPerSample = pyramid.getBitsPerSample();
      options.littleEndian = pyramid.isLittleEndian();
      options.channels = pyramid.getChannels();
      options.lossless = false;
      return codec.decompress(tile, options);
    }
    else if (JPEG.equals(compressionType)) {
      JPEGCodec codec = new JPEGCodec();
      if (compressionOptions != null) {
        return codec.decompress(tile, compressionOptions);
      }
      CodecOptions options = CodecOptions.getDefaultOptions();
      options.bitsPerSample = pyramid.getBitsPerSample();
      options.littleEndian = pyramid.isLittleEndian();
      options.channels = pyramid.getChannels();
      options.lossless = false;
      return codec.decompress(tile, options);
    }
    return tile;
  }

  /**
   * Encodes a tile of the given size with the active compression type; any other type returns the
   * input unchanged.
   */
  private byte[] compress(byte[] tile, int width, int height)
    throws FormatException
  {
    if (JPEG_2000.equals(compressionType)) {
      JPEG2000Codec codec = new JPEG2000Codec();
      JPEG2000CodecOptions options = JPEG2000CodecOptions.getDefaultOptions();
      options.width = width;
      options.height = height;
      options.bitsPerSample = pyramid.getBitsPerSample();
      options.littleEndian = pyramid.isLittleEndian();
      options.channels = pyramid.getChannels();
      options.lossless = false;
      options.numDecompositionLevels = 1;
      options.writeBox = false;
      if (compressionOptions != null) {
        // The caller's quality replaces the default of 6.0.
        options.quality = compressionOptions.quality;
      }
      else {
        options.quality = JP2K_QUALITY;
      }
      try {
        LOGGER.debug("attempting compression with quality = {}", options.quality);
        return codec.compress(tile, options);
      }
      catch (IllegalArgumentException e) {
        // Retries once at quality 10.0 when the codec's message holds the bitrate text at a
        // position after its start; any other argument error is rethrown.
        if (e.getMessage().indexOf(BITRATE_EXCEPTION) > 0) {
          // the bit rate was too low, so retry with a higher quality value
          options.quality = 10.0;
          LOGGER.debug("compression failed, using quality = {} instead", options.quality);
          return codec.compress(tile, options);
        }
        else {
          throw e;
        }
      }
    }
    else if (JPEG.equals(compressionType)) {
      JPEGCodec codec = new JPEGCodec();
      if (compressionOptions != null) {
        // Caller-supplied JPEG options are passed through without the width, height and pixel
        // settings filled in below.
        return codec.compress(tile, compressionOptions);
      }
      CodecOptions options = CodecOptions.getDefaultOptions();
      options.width = width;
      options.height = height;
      options.bitsPerSample = pyramid.getBitsPerSample();
      options.littleEndian = pyramid.isLittleEndian();
      options.channels = pyramid.getChannels();
      options.lossless = false;
      return codec.compress(tile, options);
    }
    return tile;
  }

  /**
   * Returns the decompressed buffer for the given tile in the cache.
   * If the buffer is not found, null is returned.
   *
   * @param tile  the tile to look for
   * @return the tile buffer, or null if it was not found
   */
  private byte[] lookupTileInMemory(TileDescriptor tile) {
    // A linear search over at most 16 entries, matching on position, size and level only.
    for (CachedTile t : tileMemoryCache) {
      TileDescriptor cacheTile = t.getTile();
      if (cacheTile.getX() == tile.getX() &&
        cacheTile.getY() == tile.getY() &&
        cacheTile.getWidth() == tile.getWidth() &&
        cacheTile.getHeight() == tile.getHeight() &&
        cacheTile.getLevel() == tile.getLevel())
      {
        return t.getBuffer();
      }
    }
    return null;
  }

  // -- Helper class --

  class CachedTile {
    /**
     * Pairs a stored tile's descriptor with its decompressed all-channel buffer.
     */
    private TileDescriptor tile;
    private byte[] buffer;
    public CachedTile(TileDescriptor tile, byte[] buffer) {
      this.tile = tile;
      this.buffer = buffer;
    }

    public TileDescriptor getTile() {
      return tile;
    }

    public byte[] getBuffer() {
      return buffer;
    }
  }

}
