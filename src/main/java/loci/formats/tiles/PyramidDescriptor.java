package loci.formats.tiles;

/**
 * Describes a pyramid: its source image, the full-size image's dimensions and
 * sample layout, the context that stores it and its number of levels.
 * Level 0 is half the full size.
 */
public class PyramidDescriptor {

  // -- Fields --

  private String sourceFile;
  private int width;
  private int height;
  private int channels;
  private int bitsPerSample;
  private boolean littleEndian;
  private PyramidContext context;
  private int levels;

  // -- Constructor --

  /**
   * @param sourceFile     the full-size image that the tiles are read from
   * @param width          width of the full-size image
   * @param height         height of the full-size image
   * @param channels       number of channels (planes)
   * @param bitsPerSample  bits in one sample
   * @param littleEndian   byte order of samples wider than 8 bits
   * @param context        the store of the pyramid
   * @param levels         number of levels, or 0 if unknown
   */
  public PyramidDescriptor(String sourceFile, int width, int height,
    int channels, int bitsPerSample, boolean littleEndian,
    PyramidContext context, int levels)
  {
    this.sourceFile = sourceFile;
    this.width = width;
    this.height = height;
    this.channels = channels;
    this.bitsPerSample = bitsPerSample;
    this.littleEndian = littleEndian;
    this.context = context;
    // Levels 0 means unknown. The tests show MapDBTileIO filling it in from the store through
    // setLevels.
    this.levels = levels;
  }

  // -- PyramidDescriptor API methods --

  public String getSourceFile() {
    return sourceFile;
  }

  /** Returns the width of the given level. */
  public int getWidth(int level) {
    // Level 0 is already half size, and odd sizes round down: 600 gives 300, 150, 75, 37, 18 for
    // levels 0 to 4. Java uses only the low five bits of a shift count, so level must stay below
    // 31.
    return width >> (level + 1);
  }

  /** Returns the height of the given level. */
  public int getHeight(int level) {
    return height >> (level + 1);
  }

  public int getChannels() {
    return channels;
  }

  public int getBitsPerSample() {
    return bitsPerSample;
  }

  public boolean isLittleEndian() {
    return littleEndian;
  }

  public PyramidContext getContext() {
    return context;
  }

  public int getLevels() {
    return levels;
  }

  public void setLevels(int levels) {
    this.levels = levels;
  }

}
