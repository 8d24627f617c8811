/*
 * Names one plane of a rectangle at one level and serves as the hash key of stored tiles, so
 * equals and hashCode compare all six ints.
 */
package loci.formats.tiles;

import java.io.Serializable;

/**
 * One plane of a rectangular tile at one pyramid level.
 * It is the key of the stored tiles.
 */
public class TileDescriptor implements Serializable {

  // -- Fields --

  private int plane;
  private int x;
  private int y;
  private int width;
  private int height;
  private int level;

  // -- Constructor --

  public TileDescriptor(int plane, int x, int y, int width, int height) {
    this.plane = plane;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  // -- TileDescriptor API methods --

  public int getPlane() {
    return plane;
  }

  public void setPlane(int plane) {
    this.plane = plane;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getLevel() {
    return level;
  }

  /**
   * Changing the level or plane of a descriptor already used as a hash key changes its hash, so
   * the stored entry can no longer be found through it.
   */
  public void setLevel(int level) {
    this.level = level;
  }

  // -- Object API methods --

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TileDescriptor)) return false;
    TileDescriptor t = (TileDescriptor) o;
    return plane == t.plane && x == t.x && y == t.y && width == t.width &&
      height == t.height && level == t.level;
  }

  @Override
  public int hashCode() {
    // Folds the six fields with factor 31, matching equals; plane 0 at 0,0 with size 1x1 at level
    // 0 gives (1*31+1)*31 = 992.
    return ((((plane * 31 + x) * 31 + y) * 31 + width) * 31 + height) * 31 +
      level;
  }

  @Override
  public String toString() {
    return "level=" + level + ", plane=" + plane + ", x=" + x + ", y=" + y +
      ", width=" + width + ", height=" + height;
  }

}
