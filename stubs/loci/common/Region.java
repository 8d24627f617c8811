// Stand-in for the outside library's loci.common.Region, which cannot be had here.
package loci.common;

/** A rectangle of pixels. */
public class Region {

  public int x;
  public int y;
  public int width;
  public int height;

  public Region(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public boolean intersects(Region r) {
    return x < r.x + r.width && r.x < x + width &&
      y < r.y + r.height && r.y < y + height;
  }

  public Region intersection(Region r) {
    int x0 = Math.max(x, r.x);
    int y0 = Math.max(y, r.y);
    return new Region(x0, y0, Math.min(x + width, r.x + r.width) - x0,
      Math.min(y + height, r.y + r.height) - y0);
  }

}
