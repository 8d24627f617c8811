package loci.formats.tiles;

import java.io.File;

import loci.formats.codec.CodecOptions;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PyramidContext implementation that stores tiles in MapDB.
 */
public class MapDBContext implements PyramidContext {

  // -- Constants --

  private static final Logger LOGGER =
    LoggerFactory.getLogger(MapDBContext.class);

  private static final String TILE_CACHE = "tile_cache";
  private static final String METADATA_CACHE = "metadata_cache";

  // -- Fields --

  /** Path to database file. */
  private String path;

  /** The underlying database. */
  private DB db;

  /** Flag indicating whether the database is read-only. */
  private boolean readOnly;

  private CodecOptions options;

  // -- Constructor --

  /**
   * Create a new MapDBContext with the given database filename.
   *
   * @param path      the database filename
   * @param readOnly  true if the database should be opened in read only mode
   */
  public MapDBContext(String path, boolean readOnly) {
    this(path, readOnly, null);
  }

  /**
   * Create a new MapDBContext with the given database filename and
   * CodecOptions.
   *
   * @param path      the database filename
   * @param readOnly  true if the database should be opened in read only mode
   * @param options   CodecOptions to be used for tile compression/decompression
   */
  public MapDBContext(String path, boolean readOnly, CodecOptions options) {
    // The given path is only a base name. The suffix is always appended, so getPath() returns the
    // suffixed absolute path, and MapDBTileIO checks for the existence of that file.
    this.path = new File(path).getAbsolutePath() + ".mapdb_pyramid";
    // Transactions are disabled, so writes cannot be rolled back. close() still commits before
    // closing.
    DBMaker.Maker dbMaker =
      DBMaker.fileDB(new File(this.path)).fileMmapEnable().transactionDisable();
    this.readOnly = readOnly;
    if (readOnly) {
      dbMaker = dbMaker.readOnly();
    }
    db = dbMaker.make();
    LOGGER.debug("constructed database with {} and {}",
      TILE_CACHE, METADATA_CACHE);
    this.options = options;
  }

  // -- MapDBContext API methods --

  /** Returns the path to the database file. */
  public String getPath() {
    return path;
  }

  /** Returns the tile cache */
  public HTreeMap<TileDescriptor, byte[]> getTileCache() {
    // Each call looks up the map by name in the same database, so every caller and every call sees
    // the same stored tiles.
    return db.hashMap(TILE_CACHE);
  }

  /** Returns the metadata cache */
  public HTreeMap<String, ImageDescriptor> getMetadataCache() {
    return db.hashMap(METADATA_CACHE);
  }

  /**
   * Returns true if the database was opened in read only mode.
   */
  public boolean isReadOnly() {
    return readOnly;
  }

  /**
   * Returns the CodecOptions for compressing/decompressing tiles.
   */
  public CodecOptions getCompressionOptions() {
    return options;
  }

  // -- Closeable API methods --

  /**
   * Commit and compact the database unless it is read-only,
   * then close it.
   */
  @Override
  public void close() {
    // This tests the engine's own read-only state rather than the readOnly field.
    if (!db.getEngine().isReadOnly()) {
      LOGGER.debug("starting commit");
      db.commit();
      LOGGER.debug("completed commit");

      LOGGER.debug("starting compact");
      db.compact();
      LOGGER.debug("completed compact");
    }
    db.close();
    LOGGER.debug("closed database");
  }

}
