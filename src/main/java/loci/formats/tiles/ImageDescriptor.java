/*
 * Holds one pyramid level's pixel size, tile size and compression settings. It is Serializable,
 * and MapDBTileIOTest reads it from a context's metadata cache under keys such as level_0 and
 * level_3.
 */
package loci.formats.tiles;

import java.io.Serializable;

import loci.formats.codec.CodecOptions;

/**
 * Size, tile size and compression of one pyramid level.
 */
public class ImageDescriptor implements Serializable {

  // -- Fields --

  private int width;
  private int height;
  private int tileWidth;
  private int tileHeight;
  private String compressionType;
  private CodecOptions compressionOptions;

  // -- Constructor --

  public ImageDescriptor(int width, int height, int tileWidth,
    int tileHeight, String compressionType, CodecOptions compressionOptions)
  {
    this.width = width;
    this.height = height;
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;
    this.compressionType = compressionType;
    this.compressionOptions = compressionOptions;
  }

  // -- ImageDescriptor API methods --

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /**
   * After recompression, MapDBTileIOTest expects a tile width of 64 for level_2 and 256 for
   * level_3.
   */
  public int getTileWidth() {
    return tileWidth;
  }

  public int getTileHeight() {
    return tileHeight;
  }

}
