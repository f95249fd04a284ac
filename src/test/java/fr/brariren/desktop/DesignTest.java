/*
 * Checks that Design.lines wraps text on words into at most the given number of lines, none wider
 * than the width measured with the bold 13 font. The width is exactly that of "Le Seigneur des",
 * so the title breaks after it; a longer title cut at two lines ends with an ellipsis, and even
 * one overlong word must fit the width.
 */
package fr.brariren.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

class DesignTest {
  @Test
  void linesWrapOnWordsWithinTheWidthAndEndWithAnEllipsisWhenCut() {
    var metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(Design.font(13, true));
    var width = metrics.stringWidth("Le Seigneur des");
    assertEquals(List.of("Le Seigneur des", "anneaux"), Design.lines("Le Seigneur des anneaux", metrics, width, 2));
    var cut = Design.lines("Le Seigneur des anneaux : la communauté de l’anneau", metrics, width, 2);
    assertEquals(2, cut.size());
    assertTrue(cut.get(1).startsWith("anneaux") && cut.get(1).endsWith("…"), cut::toString);
    for (var text : List.of("Le Seigneur des anneaux : la communauté", "Supercalifragilisticexpialidocious"))
      for (var line : Design.lines(text, metrics, width, 3)) assertTrue(metrics.stringWidth(line) <= width, line);
  }
}
