/*
 * Scaling modes that place an image inside an area, with French labels shown through toString.
 */
package fr.brariren.desktop.media;

import java.awt.Rectangle;

public enum VideoScale {
  FIT("Adapter"),
  FILL("Remplir"),
  STRETCH("Étirer");

  private final String label;

  VideoScale(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }

  /**
   * Unknown names and null make valueOf throw, and both fall back to FIT.
   */
  public static VideoScale from(String value) {
    try {
      return valueOf(value);
    } catch (Exception ignored) {
      return FIT;
    }
  }

  /**
   * Area 400×300 with a 200×100 image: FIT uses factor 2, giving 400×200 at (0,50). FILL uses
   * factor 3, giving 600×300 at (-100,0), so the overflow is cropped. Any non-positive size gives
   * an empty rectangle.
   */
  public Rectangle bounds(int width, int height, int imageWidth, int imageHeight) {
    if (width <= 0 || height <= 0 || imageWidth <= 0 || imageHeight <= 0) return new Rectangle();
    if (this == STRETCH) return new Rectangle(0, 0, width, height);
    double factor = this == FIT
        ? Math.min(width / (double) imageWidth, height / (double) imageHeight)
        : Math.max(width / (double) imageWidth, height / (double) imageHeight);
    int scaledWidth = (int) Math.round(imageWidth * factor);
    int scaledHeight = (int) Math.round(imageHeight * factor);
    return new Rectangle((width - scaledWidth) / 2, (height - scaledHeight) / 2, scaledWidth, scaledHeight);
  }
}
