package loci.formats.tiles;

import java.io.Closeable;

/**
 * A store that holds the tiles and level metadata of one pyramid.
 * It is closed by whoever opened it.
 */
public interface PyramidContext extends Closeable {
}
