package loci.formats.tiles;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import loci.formats.codec.CodecOptions;

/**
 * Base class of the tile readers and writers of one pyramid.
 */
public abstract class TileIO implements ITileIO, Closeable {

  // -- Fields --

  protected PyramidDescriptor pyramid;
  protected String compressionType;
  protected CodecOptions compressionOptions;

  // -- Constructor --

  public TileIO(PyramidDescriptor pyramid) {
    // The descriptor is kept by reference, so a subclass calling setLevels changes the caller's
    // descriptor too.
    this.pyramid = pyramid;
  }

  // -- TileIO API methods --

  /** Returns the default TileIO implementation for the given pyramid. */
  public static TileIO createDefaultIO(PyramidDescriptor pyramid) {
    // Always a MapDBTileIO, whatever the pyramid's context.
    return new MapDBTileIO(pyramid);
  }

  public void setCompressionType(String compressionType) {
    this.compressionType = compressionType;
  }

  public void setCompressionOptions(CodecOptions compressionOptions) {
    this.compressionOptions = compressionOptions;
  }

  /** Returns the files that hold the pyramid. */
  public abstract List<String> getUsedFiles();

  // -- Closeable API methods --

  /**
   * Release this TileIO. The pyramid's context stays open, as it is shared
   * by every TileIO of the pyramid.
   */
  @Override
  public void close() throws IOException {
  }

}
