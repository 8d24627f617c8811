package loci.formats.tiles;

import java.io.IOException;

import loci.formats.FormatException;

/**
 * Reads and writes the tiles of a pyramid.
 */
public interface ITileIO {

  /** Read the given region of one plane. */
  byte[] readTile(TileDescriptor tile) throws FormatException, IOException;

  /** Write one plane of the given tile. */
  void writeTile(TileDescriptor tile, byte[] tileBuffer)
    throws FormatException, IOException;

  /** Recompress the stored tiles once all tiles have been written. */
  void recompress() throws IOException;

}
