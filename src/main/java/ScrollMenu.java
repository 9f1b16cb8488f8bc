/*
 * Lays out and draws a scrollable list or block of text, optionally under a wrapped header, on a
 * MIDP Graphics. It does its own word wrapping, draws with a system or bitmap font, and can show
 * an arrow-and-thumb scrollbar. showText or showNumberedList sets the mode and feeds strings
 * through loadItems and addItem. Each addition rewraps every item in relayout, which also decides
 * whether room is reserved for the scrollbar; seekTo then replays scrollDown to restore the
 * position. handleKey drives scrollUp and scrollDown, which keep topItem, topLine and selectedItem
 * in step, and paint reads that state. setSize throws until a show method has set the mode, and
 * the bitmap font sprite is a static field shared by every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ScrollMenu {

   /**
    * Values for mode. The field starts at 0, which matches none of them, until showText sets TEXT
    * or showNumberedList sets LIST_SCROLL.
    */
   private static final int MENU_SCROLL = 1;
   private static final int LIST_SCROLL = 2;
   private static final int TEXT = 3;

    /**
     * Lewe wyrównanie w poziomie struktury danych. Argument dla
     * {@link #setHorizontalAlign}.
     */
   private static final int LEFT = 4;

    /**
     * Rodzaj czcionki: systemowa.
     */
   private static final int SYSTEM_FONT = 1;

    /**
     * Rodzaj czcionki: bitmapowa.
     */
   private static final int BITMAP_FONT = 2;

   /**
    * Set only for SYSTEM_FONT; it stays null when the menu uses the bitmap font.
    */
   public Font font;

   /**
    * Static, so the constructor with the bitmap font type and loadFontSprite both replace the
    * sprite used by every instance.
    */
   public static Sprite bitmapFont;

   public int fontType;

   /**
    * Row pitch in pixels, taken from textHeight without padding; window sizes, header offsets and
    * scrollbar lengths are all multiples of it.
    */
   public int lineHeight;

    /**
     * Elementy menu; każdy element to tablica linii tekstu po zawinięciu.
     */
   private Object[] items = new Object[10];

   /**
    * Only picks the text colour in paint; reset sets all ten slots back to true in the list modes.
    */
   public boolean[] itemEnabled = new boolean[10];

   private byte mode;

    /**
     * prawe oraz lewe wcięcie zawartości elementu 0-n.
     */
   private int leftPad; // W poziomie
   private int rightPad; // W poziomie

   /**
    * Read only in TEXT mode: when true, scrollUp and scrollDown move by visibleLines lines instead
    * of one.
    */
   public boolean pageScroll = true;
   /**
    * In TEXT mode with the scrollbar shown, a down key on the last page sets scrollAtEnd instead
    * of moving, and paint switches the bottom arrow's frame.
    */
   public boolean loopAtEnd = true;

   /**
    * Set only by scrollDown at the end of the text and cleared only by reset.
    */
   public boolean scrollAtEnd;

   /**
    * Read only by showNumberedList, which prefixes each entry with its 1-based index.
    */
   public boolean numbered = false;
   /**
    * In the list modes lets the selection wrap from the last item to the first and back.
    */
   public boolean circular = false;

   /**
    * Index of the item whose line topLine is drawn in the first row; it stays 0 in TEXT mode,
    * where topLine counts lines across all items.
    */
   private int topItem;
   public int selectedItem;
   public int itemCount;
   private int topLine;
   /**
    * Sum of the wrapped lines of all items, kept by updateLineCount; it is -1 while there are no
    * items.
    */
   public int totalLines;
   /**
    * Size before the arrow column or rows and the header are subtracted; relayout and
    * setVerticalAlign rebuild width and height from these.
    */
   public int baseWidth;
   public int baseHeight;
    /**
     * Szerokość komponentu menu.
     */
   public int width;
    /**
     * Wysokośc komponentu menu.
     */
   public int height;
   /**
    * Distance from the top of the item area, which is below the header, to the first row.
    * setVerticalAlign sets it.
    */
   private int contentY;

    /**
     * Dopełnienie linii tekstu.
     */
   private int itemPadding;

    /**
     * Wyrównanie pionowe elementów.
     */
   private int verticalAlign = Graphics.VCENTER;

   private int itemAlign;
    /**
     * Wyrównanie poziome tekstu nagłówka.
     */
   private int textAnchor = Graphics.HCENTER;
   /**
    * Anchor x of the header lines, set by setTextAnchor.
    */
   private int textX;
    /**
     * Ilość widocznych linii pomniejszona o jeden.
     */
   private int visibleLines;

   /**
    * When true, relayout reserves scrollbar space even if the content fits.
    */
   public boolean forceRelayout = false;
    /**
     * Dopelnienie pionowe komponentu
     */
   public int spacing = 0;
    /**
     * Linie tekstu nagłówka wyświetlanego nad elementami.
     */
   public String textLines[];
   /**
    * Set by relayout when arrows are configured and the content overflows; paint draws arrows,
    * track and thumb only while it is true.
    */
   private boolean scrollbarVisible = false;

    /**
     * Marginesy w poziomie
     */
   private int sideMargin;

    /**
     * Kolor tekstu nagłówka.
     */
   public int textColor = 0xff000000;

    /**
     * Kolor tekstu aktywnych elementów.
     */
   public int selectedTextColor = 0xff000000;

    /**
     * Kolor nieaktywnego tekstu.
     */
   public int disabledTextColor = 0xff808080;

    /**
     * Kolor tła zaznaczonego elementu.
     */
   public int itemColor = 0x17a9e7;

   public int scrollbarColor = 0x00BA00; // Kolor suwaka

    /**
     * Typ strzałek
     */
   private int arrowMode;

   /**
    * paint draws the header only when this is true.
    */
   private boolean wrapText;

   /**
    * Anchor x for item text, combined with itemAlign; set by setHorizontalAlign.
    */
   private int itemX;

   public Sprite arrowSprite;

   /**
    * Static offset added to the y of every text line drawn by any instance.
    */
   public static int lineOffset = 0;

   /**
    * Recomputed on every paint from arrowMode and the current window.
    */
   private int arrowX = 0, arrowY = 0, arrowBottomY = 0;

   /**
     * Pozycja toru suwaka
     */
   private int trackX, trackTop, trackBottom;
   /**
    * Thumb geometry, recomputed on every paint.
    */
   private int thumbX, thumbY;
   private int trackLength;
   private int thumbLength;
   private int thumbOffset;

   /**
    * w and h cover the whole component, header included. arrowType 0 disables the scrollbar. Once
    * content overflows, 1 and 2 narrow the item width by the arrow sprite width, and 3 shortens
    * the height by two arrow heights.
    */
   public ScrollMenu(int w, int h, int elementPadding, int arrowType, String staticText,
                     boolean wrap, int type, int sideMargin) {

      fontType = type;

      // Any type other than SYSTEM_FONT loads the bitmap sprite; textHeight and stringWidth later
      // throw for types that are neither.
      if (fontType == SYSTEM_FONT) {
         font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      } else {
         bitmapFont = AppContext.createSprite(8);
      }

      itemCount = 0;
      scrollAtEnd = false;
      itemPadding = elementPadding;
      this.sideMargin = sideMargin;
      width = w;
      height = h;
      wrapText = wrap;
      baseHeight = height;
      baseWidth = width;
      arrowMode = arrowType;

        /* Inicjalizacja wysokości linii tekstu w zależności od rodzaju czcionki */

      lineHeight = textHeight(fontType, font, bitmapFont);

        /* Inicjalizacja linii tekstu */
      if (staticText != null) {

         // The header wraps to the full width w, and its rows are taken off height, so
         // visibleLines counts only rows below it. spacing is not subtracted here, unlike in
         // setSize.
         if (wrapText) {
            textLines = wrapText(staticText, w, fontType, font, bitmapFont);
            height -= textLines.length * lineHeight;
         } else {
            textLines = new String[]{staticText};
         }
         // Computes textX from width for the default centred header.
         setTextAnchor(textAnchor);
      }

        /* Ilość linii, które mozna wyswietlic */
      visibleLines = height / lineHeight - 1;

        /* Wczytanie sprite'a strzałek */
      if (arrowMode != 0) {
         // The arrow sprite exists only when arrowMode is nonzero; paint and relayout use it only
         // in that case.
         arrowSprite = AppContext.createSprite(14);
      }
   }

    /**
     * Wczytanie elementów menu
     */
   private void loadItems(String[] items) {
      // Clears the position and count. Old arrays in items beyond the new count stay in place, but
      // every loop stops at itemCount.
      topItem = 0;
      selectedItem = 0;
      itemCount = 0;

      // Null entries are skipped, so later strings move up to lower indexes.
      for (int n = 0; n < items.length; n++) {
         if (items[n] != null)
         addItem(items[n]);
      }

      // Reapplies the vertical alignment now that totalLines is final, because VCENTER centres on
      // min(visibleLines + 1, totalLines) rows.
      setSpacing(spacing, verticalAlign);
      reset(); // przywrócenie domyślnego stanu menu
   }

    /**
     * Ustaw nowy rozmiar.
     */
   public final void setSize(int width, int height) {
      // mode is 0 until showText or showNumberedList runs, so calling this earlier throws.
      if (mode == LIST_SCROLL || mode == MENU_SCROLL || mode == TEXT) {
         this.width = width;
         this.height = height;

         baseHeight = height;
         baseWidth = width;

         // Wrapped lines keep their separators: a newline stays at the end of its line, and a
         // space starts the next one. Plain concatenation therefore rebuilds the header text
         // before it is wrapped to the new width.
         if (textLines != null && wrapText) {
            String staticText = "";
            for (int i = 0; i < textLines.length; i++) {
               staticText += textLines[i];
            }
            textLines = wrapText(staticText, width, fontType, font, bitmapFont);
            // This path also subtracts spacing from the height, which the constructor does not.
            this.height -= textLines.length * lineHeight + spacing;
         }

         // Both anchors depend on width, so they are recomputed before any drawing uses them.
         setHorizontalAlign(itemAlign);
         setTextAnchor(textAnchor);
         visibleLines = this.height / lineHeight - 1;

         // Rewraps items only when at least one exists. forceRelayout is cleared, so scrollbar
         // space is reserved only if the content overflows at the new size.
         if (items[0] != null) {
            forceRelayout = false;
            relayout();
         }

         setVerticalAlign(verticalAlign);

      } else {
         throw new IllegalArgumentException("Do not call setMenuSize method before initializing any menu mode");
      }
   }

   /**
     * Aktualizacja łącznej liczby linii wszystkich elementów
     */
   private void updateLineCount() {
      // With no items countLines is asked for 0..-1 and returns -1.
      totalLines = countLines(0, itemCount - 1);
   }

    /**
     * Pozycjonowanie kursora dla menu scroll w zależności od wyrównania elementów
     *
     * @param align 1 - wyśrodkowane
     * 4 - lewe
     * 8 - prawe
     */
   private void setHorizontalAlign(int align) {
      // itemX is the anchor point for TOP|align. For width 120 and sideMargin 5 in list mode,
      // HCENTER gives 60, LEFT gives 5 and RIGHT gives 115.
      itemAlign = align;

      switch (align) {
         case Graphics.HCENTER: {
            if (mode == MENU_SCROLL) {
               itemX = width / 2 + rightPad;
            } else {
               itemX = width / 2;
            }

            break;
         }

         case LEFT: {
            if (mode == MENU_SCROLL) {
               itemX = leftPad + sideMargin + rightPad;
            } else {
               itemX = sideMargin;
            }

            break;
         }

         case Graphics.RIGHT: {
            if (mode == MENU_SCROLL) {
               itemX = width - leftPad - sideMargin - rightPad;
            } else {
               itemX = width - sideMargin;
            }

            break;
         }

         default: {
            // LEFT equals Graphics.LEFT, so the Graphics constants HCENTER, LEFT and RIGHT are the
            // accepted values.
            throw new IllegalArgumentException("Niepoprawna wartość!");
         }
      }
   }

    /**
     * Wyrownanie tekstu komponentu.
     */
   private void setTextAnchor(int align) {
      // Same scheme as setHorizontalAlign, using only sideMargin; the result is stored in textX
      // for the header.
      textAnchor = align;

      switch (align) {
         case Graphics.HCENTER: {
            textX = width / 2;

            break;
         }

         case LEFT: {
            textX = sideMargin;

            break;
         }

         case Graphics.RIGHT: {
            textX = width - sideMargin;

            break;
         }

         default: {
            throw new IllegalArgumentException("Niepoprawna wartość!");
         }
      }
   }

    /**
     * Funkcja używana do przejścia do konkretnej pozycji w menu.
     */
   private void seekTo(int item, int line) {
        /* Reset wartości */
      selectedItem = 0;
      // Rebuilds the position from the top by replaying key presses, so topItem and topLine follow
      // the same rules as user scrolling.
      topItem = 0;
      topLine = 0;

      // Nothing to scroll with an empty list; the indexes stay at 0.
      if (items[0] == null) {
         return;
      }

      // Moves the selection one item per scrollDown until the wanted item is reached.
      while (selectedItem < item) {
         scrollDown();
      }

      // Last top line that still fills the window; for a 20-line item with visibleLines 7 this is
      // 12.
      int maxLine = ((String[]) items[selectedItem]).length - visibleLines - 1;

      // In TEXT mode, with pageScroll on, each step jumps a page, so topLine can end past the
      // requested line.
      while (topLine < line && topLine < maxLine) {
         scrollDown();
      }
   }

    /**
     * Scrolling.
     *
     * @param line indeks elementu lub linii tekstu
     */
   public final void setScroll(int line) {
      // In TEXT mode the argument is a line, because all text is scrolled as one run; in the list
      // modes it is an item index.
      if (mode == TEXT) {
         seekTo(0, line);
      } else {
         seekTo(line, 0);
      }
   }

    /**
     * Reset stanu menu do początku
     */
   public final void reset() {
      // The list modes return to item 0 and re-enable every slot, not just the first itemCount.
      if (mode == MENU_SCROLL || mode == LIST_SCROLL) {
         setScroll(0);
         for (int i = 0; i < itemEnabled.length; i++) {
            itemEnabled[i] = true;
         }
      } else {
         // TEXT mode only needs the first line back on top.
         topLine = 0;
      }
      scrollAtEnd = false;
   }

    /**
     * Rysowanie komponentu.
     */
   public final void paint(Graphics g, int posX, int posY) {
      // The header is drawn above the items, one row per line, and posY is then moved past it and
      // spacing.
      if (textLines != null && wrapText) {
         g.setColor(textColor);
         for (int i = 0; i < textLines.length; i++) {
            drawText(g, textLines[i], posX + textX, posY + i * lineHeight + lineOffset, false,
                             Graphics.TOP | textAnchor, fontType, font);
         }
         posY += textLines.length * lineHeight + spacing;
      }

        /* Parametry wycinania przekazane do obliczenia ograniczenia rysowania ekranu */
      int currentClipX = g.getClipX();
      // Saves the caller's clip, so the window clip set next can be undone after the items. That
      // clip is one pixel taller than the rows it holds.
      int currentClipY = g.getClipY();
      int currentClipW = g.getClipWidth();
      int currentClipH = g.getClipHeight();

        /* Ogranic obszar rysowania */
      g.setClip(posX, contentY + posY, width, (visibleLines + 1) * lineHeight + 1);

      // Rows still free in the window; drawing stops when it reaches 0, even in the middle of an
      // item.
      int linesLeft = visibleLines + 1; // Aby nie sprawdzac visbleLines w pętli
      int yPos = posY; // Początkowa pozycja Y
      int topLineToUse = topLine; // Linia tekstu tymczasowego

      for (int i = topItem; i < itemCount && linesLeft > 0; i++) {
         if (! circular) {
            if (i >= itemCount && mode != TEXT) {
               break;
            }
         }

         int l = i % itemCount;
         String[] textItems = (String[]) items[l];

            /* Rysowanie kolejnych elementów */

         g.setColor(itemColor);
         // The selection bar covers all wrapped lines of the selected item, but never more than
         // the window height.
         if (mode != TEXT && l == selectedItem) {
                /* Rysowanie prostokąta zaznaczenia */
            int selBarHeight = textItems.length * lineHeight;

            if (selBarHeight > lineHeight * (visibleLines + 1)) {
                selBarHeight = lineHeight * (visibleLines + 1);
            }

            g.fillRect(posX, contentY + yPos, width, selBarHeight);
         }

         g.setColor(0xff000000);
            /* Kolor tekstu elementu */
         if (mode == TEXT || itemEnabled[l]) {
            // Disabled items in the list modes get disabledTextColor; TEXT mode ignores
            // itemEnabled.
            g.setColor(selectedTextColor);
         } else {
            g.setColor(disabledTextColor);
         }

            /* Rysowanie tekstu kolejnych elementów */
         for (int j = topLineToUse; j < textItems.length && linesLeft > 0; j++) {
            String text = textItems[j];
            // Lines are trimmed, which drops the leading space that wrapText leaves on
            // continuation lines. itemPadding/2 centres the text within any extra padding.
            drawText(g, text.trim(), posX + itemX, contentY + yPos + lineOffset + (itemPadding / 2), false, Graphics.TOP | itemAlign,
                      fontType, font);

            linesLeft--;
            yPos += lineHeight;
         }

         // Lists start every item after the first at its line 0. In TEXT mode topItem stays 0
         // and topLine counts lines over all items, so the lines left to skip carry over.
         if (topLineToUse != 0) {
            topLineToUse = mode == TEXT ? Math.max(0, topLineToUse - textItems.length) : 0;
         }
      }

        /* Reset obszaru rysowania */
      g.setClip(currentClipX, currentClipY, currentClipW, currentClipH);

      // Only drawn when relayout has reserved room for the scrollbar.
      if (scrollbarVisible) {
            /* Rysowanie strzałek */
         if (arrowMode == 1){
            // Left column: the arrows sit at the component's left edge.
            arrowX = posX;
            // Góra strzałki
            arrowY = posY + contentY;
            // Dół strzałki
            arrowBottomY = arrowY + (visibleLines + 1) * lineHeight - arrowSprite.getHeight();
         }else if (arrowMode == 2){
            // Right column: posX + width lies in the strip that relayout freed by narrowing width.
            arrowX = posX + width;
            // Góra strzałki
            arrowY = posY + contentY;
            // Dół strzałki
            arrowBottomY = arrowY + (visibleLines + 1) * lineHeight - arrowSprite.getHeight();
         }else if (arrowMode == 3){
               // Mode 3 places the arrows from width alone, above and below the window,
               // independent of posX.
               arrowX = width / 2 + arrowSprite.getHeight() + 2;
               arrowY = posY + contentY;
               arrowBottomY = arrowY + (visibleLines + 1) * lineHeight + arrowSprite.getHeight();
         }

         // Frame 0 is the top arrow and frame 1 the bottom arrow.
         arrowSprite.setFrame(0);
         arrowSprite.setPosition(arrowX, arrowY);
         arrowSprite.paint(g);

         arrowSprite.setFrame(1);
         // Frame 2 replaces the bottom arrow once the text has reached its last page and loopAtEnd
         // is set.
         if (mode == TEXT && loopAtEnd && totalLines - topLine - visibleLines - 1 <= 0) {
            arrowSprite.setFrame(2);
         }
         arrowSprite.setPosition(arrowX, arrowBottomY);
         arrowSprite.paint(g);

          /* Rysowanie toru */
         g.setColor(scrollbarColor);

         g.setStrokeStyle(Graphics.DOTTED);

         // The track runs down the arrows' centre line, from below the top arrow to above the
         // bottom one.
         trackX = arrowX + arrowSprite.getWidth() / 2;
         trackTop = arrowY + arrowSprite.getHeight();
         trackBottom = trackTop + (visibleLines + 1) * lineHeight - 2 * arrowSprite.getHeight() - 1;

         g.drawLine(trackX, trackTop, trackX, trackBottom);

         g.setStrokeStyle(Graphics.SOLID);

          /* Rysowanie wskaźnika położenie menu */
         trackLength = trackBottom - trackTop + 1;
         // The thumb scales with the share of content visible, with a minimum of 4 pixels.
         // Example: track 80, totalLines 30, visibleLines 7, lineHeight 12 gives 6400 / (37 * 12)
         // = 14.
         thumbLength = Math.max(trackLength * trackLength
                                          / ((((mode == TEXT) ? totalLines : itemCount) + visibleLines) * lineHeight), 4);
         thumbOffset = (countLines(0, topItem) + topLine - countLines(topItem, topItem))
                                 * (trackLength - thumbLength) / (totalLines - 1 - visibleLines);

         thumbX = trackX - 3;
         thumbY = trackTop;

         g.setStrokeStyle(Graphics.SOLID);
         g.setColor(scrollbarColor);
         // Filled thumb with a black outline drawn over it at the same rectangle.
         g.fillRect(thumbX, thumbY + thumbOffset, 6, thumbLength - 1);

         g.setColor(0xff000000);
         g.drawRect(thumbX, thumbY + thumbOffset, 6, thumbLength - 1);

      }
   }

    /**
     * Strzałka w dół - przesuwanie kursora lub przewijanie tekstu
     */
   private void scrollDown() {
        /* Przesuwanie paska suwaka o okreslona liczbe linni tekstu */
      if (mode == TEXT) {

         // At the last page (totalLines - topLine <= visibleLines + 1), this only raises
         // scrollAtEnd.
         if (mode == TEXT && scrollbarVisible && loopAtEnd && (totalLines - topLine - visibleLines - 1 <= 0)) {
            scrollAtEnd = true;
         } else {
            // The move is clamped so the window stays full. With totalLines 30 and visibleLines 7
            // the top line is at most 22, so a page step from 20 lands on 22.
            if (pageScroll && visibleLines > 0) {
               topLine = Math.min(topLine + visibleLines, Math.max(0, totalLines - visibleLines - 1));
            } else {
               topLine = Math.min(topLine + 1, Math.max(0, totalLines - visibleLines - 1));
            }
         }
      }

      // List modes: scroll within a tall selected item first, then move the selection.
      if (mode == LIST_SCROLL || mode == MENU_SCROLL) {

         // While more of the selected item lies below the window than fits, scroll it one line. A
         // 12-line item with visibleLines 7 scrolls until topLine 4.
         if (((String[]) items[selectedItem]).length - topLine > visibleLines + 1) {
            topLine++;
            return;
         }

         // Advances when the current item is not the last, or always in circular mode.
         if ((selectedItem < itemCount - 1 || mode == TEXT) || (selectedItem + visibleLines < totalLines - 1 && mode == TEXT) || circular) {
            selectedItem++;
         } else {
            return;
         }

            /* Przesuwanie kursora */
         if (totalLines > visibleLines + 1) {
                /* Czy następny element jest poniżej widocznego okna */
            if (selectedItem < itemCount && ((1 + visibleLines) / 2 - visibleLines % 2)
                                                           < ((countLines(topItem, Math.max(selectedItem - 1, topItem)) - topLine)
                                                                      + (((String[]) items[selectedItem]).length - 1) / 2)) {
               // This branch is reached only when the list overflows the window and the new item's
               // middle lies below the window's middle row. end limits the move to half the
               // previous item plus one plus half the new item, each capped at the window height.
               int end = Math.min(((String[]) items[Math.max(selectedItem - 1, 0)]).length, visibleLines + 1) / 2
                                         + 1 + (Math.min(((String[]) items[selectedItem]).length, visibleLines + 1) - 1) / 2;
                    /* Ile linii przesunac */
               int diff = Math.min(totalLines - (topItem == 0 ? 0 : countLines(0, Math.max(0, topItem - 1))) - topLine - visibleLines - 1,
                                           countLines(0, selectedItem - 1)
                                                   + Math.min(((String[]) items[selectedItem]).length - 1, visibleLines) / 2 - visibleLines / 2
                                  );

               // diff is the smaller of the lines still hidden below the window and the lines
               // needed to centre the new item. Example: 20 one-line items, visibleLines 7, moving
               // from 3 to 4 gives diff = min(12, 1) = 1. topItem becomes 1, and item 4 is drawn
               // in row 3.
               for (int i = 0; i < Math.min(end, diff); i++) {
                  // Steps the top down one line, moving to the next item after the last line of
                  // topItem.
                  if (topLine >= ((String[]) items[topItem]).length - 1) {
                     topLine = 0;
                     topItem++;
                  } else {
                     topLine++;
                  }
               }
            } else if (circular && selectedItem >= itemCount) {
                /* Zawinięcie na początek listy */
               selectedItem %= itemCount;
               // Past the last item in circular mode, the selection returns to 0 and the window to
               // the top.
               topItem = 0;
               topLine = 0;
            }
         } else if (circular && selectedItem >= itemCount) {
            // A list that fits the window wraps without scrolling.
            selectedItem %= itemCount;
         }
      }
   }

    /**
     * Strzałka w góre - przesuwanie kursora lub przewijanie tekstu
     */
   private void scrollUp() {

        /* Przewijanie tekstu o stronę lub linię */

      if (mode == TEXT) {
         if (pageScroll && visibleLines > 0) {
            topLine = Math.max(topLine - visibleLines, 0);
         } else {
            topLine = Math.max(topLine - 1, 0);
         }
      }

      // List modes mirror scrollDown: scroll back inside a tall item, then move the selection up.
      if (mode == LIST_SCROLL || mode == MENU_SCROLL) {
         // Steps back one line while the selected item is scrolled past its start and still fills
         // the window.
         if (((String[]) items[selectedItem]).length - topLine >= visibleLines + 1 && topLine > 0) {
            topLine--;
            return;
         }

         // Moving up from item 0 is allowed only in circular mode, where selectedItem briefly
         // becomes -1.
         if (selectedItem > 0 || circular) {
            selectedItem--;
         } else {
            return;
         }

            /* Przesuwanie kursora */
         if (totalLines > visibleLines + 1) {
                /* Czy poprzedni element jest powyżej widocznego okna */
            if (selectedItem >= 0 && (2 + visibleLines) / 2
                        >= countLines(topItem, Math.max(selectedItem, topItem)) - topLine
                                   - 3 * ((String[]) items[Math.max(selectedItem, topItem)]).length / 2 + 1) {
               // The window scrolls back only when the previous item falls into the upper half.
               // Example: 20 one-line items, visibleLines 7, topItem 5, selection 8 to 7: 4 >= 3,
               // end = 1, diff = min(8, 5) = 5, so one step makes topItem 4.
               int end = (Math.min(((String[]) items[Math.min(selectedItem + 1, itemCount - 1)]).length,
                                    visibleLines + 1) + 1) / 2
                                   + Math.min(((String[]) items[selectedItem]).length, visibleLines + 1) / 2;
                    /* Ile linii przesunac */
               int diff = Math.min(totalLines - countLines(0, selectedItem)
                                                   + Math.min(((String[]) items[selectedItem]).length, visibleLines + 1) / 2 - (visibleLines + 1) / 2,
                                            countLines(0, selectedItem)
                                                  + Math.min((((String[]) items[selectedItem + 1]).length - 1), visibleLines) / 2 - visibleLines / 2
                                  );
               for (int i = 0; i < Math.min(end, diff); i++) {
                  if (topLine <= 0) {
                     if (topItem > 0) {
                        topItem--;
                     }
                     topLine = ((String[]) items[topItem]).length;
                  }
                  topLine--;
               }
            } else if (circular && selectedItem < 0) {
                /* Zawinięcie na koniec listy */
               selectedItem = itemCount - 1;
               // Wrapping from the top puts the last item's last line at the top, then backs up
               // visibleLines lines so the last item sits at the bottom. With 20 one-line items
               // and visibleLines 7, topItem ends at 12.
               topItem = selectedItem;
               topLine = ((String[]) items[topItem]).length - 1;

               for (int i = 0; i < visibleLines; i++) {
                  if (topLine <= 0) {
                     if (topItem > 0) {
                        topItem--;
                     }
                     topLine = ((String[]) items[topItem]).length;
                  }
                  topLine--;
               }
            }
         } else {
                /* Skocz na poczatek wszystkich elemntów */
            topItem = 0;
            // A list that fits the window keeps topItem 0, and only the selection wraps to the
            // last item.
            if (selectedItem < 0) {
               selectedItem = itemCount - 1;
            }
         }
      }
   }

    /**
     * Wyświetlenie przewijanego tekstu
     */
   public final void showText(String[] staticText, int align) {
      // Each string becomes one item, so paragraphs wrap separately but scroll as one run of
      // lines.
      mode = TEXT;
      loadItems(staticText);
      setHorizontalAlign(align);
      reset();
   }

    /**
     * Wyświetlenie listy elementów (opcjonalnie numerowanej)
     */
   public final void showNumberedList(String[] text, int align) {
      // When numbered is set, the prefix is written into the caller's array entries before they
      // are loaded.
      mode = LIST_SCROLL;
      if (numbered) {
         for (int i = 0; i < text.length; i++){
            text[i] = (i + 1) + ": " + text[i];
         }
      }
      loadItems(text);
      setHorizontalAlign(align);
      reset();
   }

    /**
     * Obsługa klawiszy przewijania (2, 8 oraz kody 15 i 17)
     */
   public final void handleKey(int key) {
      // Other key codes are ignored.
      switch (key) {
         case 15:
         case Canvas.KEY_NUM2: {
            scrollUp();

            break;
         }

         case 17:
         case Canvas.KEY_NUM8: {
            scrollDown();

            break;
         }
      }
   }

    /**
     * Rysowanie tekstu wybraną czcionką
     */
   public static void drawText(Graphics g, String text, int x, int y, boolean digitsOnly, int align, int fontType, Font font) {
      // Any font type other than the two constants draws nothing.
      if (fontType == BITMAP_FONT) {
         drawBitmapText(g, text, x, y, digitsOnly, align);
      } else if (fontType == SYSTEM_FONT) {
         g.setFont(font);
         g.drawString(text, x, y, align);
      }
   }

    /**
     * Rysowanie tekstu czcionką bitmapową
     */
   private static void drawBitmapText(Graphics g, String text, int x, int y, boolean digitsOnly, int align) {

      // Without the sprite, only digitsOnly text gets past this check.
      if (bitmapFont == null && !digitsOnly) {
         return;
      }

      Sprite sprite = bitmapFont;

      // Drawn span: one sprite width per character plus a one-pixel gap between characters. Five
      // characters of width 6 give 34.
      int chrW = (text.length() * sprite.getWidth()) + text.length() - 1;
      int startX = x;
      int startY = y;

      char zeroBoundary = '0';
      char nineBoundary = '9';

      // Only these anchor combinations shift the start point; anything else, TOP|LEFT included, is
      // drawn from x, y as the top-left corner.
      if (align == (Graphics.TOP | Graphics.RIGHT)) {
         startX -= chrW;
      }
      if (align == (Graphics.TOP | Graphics.HCENTER)) {
         startX -= chrW / 2;
      }
      if (align == (Graphics.BASELINE | Graphics.HCENTER)) {
         startX -= (chrW / 2);
         startY -= (sprite.getHeight() / 2);
      }
      if (align == (Graphics.BOTTOM | Graphics.LEFT)) {
         startY -= sprite.getHeight();
      }

      if (align == (Graphics.BOTTOM | Graphics.RIGHT)) {
         startX -= chrW;
         startY -= sprite.getHeight();
      }

      // Characters that map outside the frame range are skipped and do not advance startX.
      for (int n = 0; n < text.length(); n++) {
         int chr = text.charAt(n);

         if (digitsOnly) {
            // In digit mode, '0' to '9' map to frames 0 to 9.
            chr -= zeroBoundary;
            if (chr < 0 || chr > nineBoundary - zeroBoundary){
               continue;
            }
         } else {
            // Letters are uppercased first, so lower- and upper-case ASCII share frames.
            if (chr >= 'a' && chr <= 'z') {
               chr -= 'a' - 'A';
            }
            // Mapowanie znaków diakrytycznych
            int acute = mapLowerAccent(chr);
            // The accented-letter table is checked before the umlaut table, and both before the
            // general offset.
            if (acute != - 1) {
               chr = acute;
            } else if (mapUmlaut(chr) != - 1) {
               chr = mapUmlaut(chr);
            } else {
               // Other characters are shifted so that the space character lands on frame 0.
               chr -= 0x20;
            }

            // Only frames 0 to 66 are drawn.
            if (chr < 0 || chr > 66){
               continue;
            }
         }

         // Each glyph advances by its sprite width plus a one-pixel gap, the same pitch used for
         // chrW.
         sprite.setPosition(startX, startY);
         sprite.setFrame(chr);
         sprite.paint(g);
         startX += sprite.getWidth() + 1;
      }
   }

    /**
     * Mapowanie liter z akcentami na klatki czcionki bitmapowej
     */
   private static int mapLowerAccent(int chr) {
      // Returns a fixed frame index for each listed code, or -1 so the caller falls back to the
      // umlaut table and then the general offset.
      switch (chr) {
         case 0xE1:
            return 2;

         case 0xE9:
            return 3;

         case 0xED:
            return 4;

         case 0xF3:
            return 59;

         case 0xFA:
            return 61;

         case 0xFD:
            return 5;

         case 0x10D:
            return 6;

         case 0x10F:
            return 62;

         case 0x11B:
            return 8;

         case 0x148:
            return 60;

         case 0x159:
            return 29;

         case 0x161:
            return 9;

         case 0x165:
            return 63;

         case 0x16F:
            return 30;

         case 0x17E:
            return 28;
      }
      return - 1;
   }

    /**
     * Mapowanie liter z umlautem (Ä, Ü) na klatki czcionki bitmapowej.
     */
private static int mapUmlaut(int chr) {
    // Each letter has two codes, and both map to the same frame.
    switch (chr) {
        case 0xC4:
        case 0xE4:
            return 64;
        case 0xDC:
        case 0xFC:
            return 65;
    }
    return - 1;
}

    /**
     * Pobierz szerokość znaku
     */
   public static int charWidth(char chr, int fontType, Font font, Sprite sprite) {
      // The bitmap font is monospaced: every character is the sprite width plus the one-pixel gap.
      int width;

      switch (fontType) {
         case SYSTEM_FONT: {
            width = font.charWidth(chr);

            break;
         }

         case BITMAP_FONT: {
            width = sprite.getWidth() + 1;

            break;
         }

         default: {
            throw new IllegalArgumentException("Niepoprawny argument");
         }
      }

      return width;
   }

    /**
     * Pobierz szerokość tekstu
     */
   public static int stringWidth(String text, int fontType, Font font, Sprite sprite) {
      // For the bitmap font this counts a gap after every character, so it is one pixel wider than
      // the span drawBitmapText positions.
      int width;

      switch (fontType) {
         case SYSTEM_FONT: {
            width = font.stringWidth(text);

            break;
         }

         case BITMAP_FONT: {
            width = (sprite.getWidth() + 1) * text.length();

            break;
         }

         default: {
            throw new IllegalArgumentException("Niepoprawny argument");
         }
      }

      return width;
   }

    /**
     * Obliczenie wysokości tekstu
     */
   private static int textHeight(int fontType, Font font, Sprite sprite,
                                 int itemPadding) {
      // Line height in pixels: the font height, or the sprite height plus 2, plus the padding.
      // Other font types throw.
      int height;

      switch (fontType) {
         case SYSTEM_FONT: {
            height = font.getHeight() + itemPadding;

            break;
         }

         case BITMAP_FONT: {
            height = sprite.getHeight() + 2 + itemPadding;

            break;
         }

         default: {
            throw new IllegalArgumentException("Niepoprawny argument");
         }
      }

      return height;
   }

    /**
     * Obliczenie wysokości tekstu
     */
   public static int textHeight(int fontType, Font font, Sprite sprite) {
      // Uses padding 0, so lineHeight never includes itemPadding; paint applies itemPadding only
      // as a y offset.
      return textHeight(fontType, font, sprite, 0);
   }

    /**
     * Podziel tekst na podtablicę linni tekstu które mieszczą się w rozmiarze ekranu
     *
     * @param chrs     - tekst do podziału
     * @param maxWidth - max rozmiar linni
     * @param fType    - typ czcionki
     * @param fStyle   - czcionka systemowa
     * @param fSprite  - czcionka bitmapowa
     * @return Tablica stringów
     */
   public static String[] wrapText(String chrs, int maxWidth, int fType, Font fStyle,
                                   Sprite fSprite) {
      // The outer loop emits one line per pass until offset becomes -1. Each pass first tries
      // whole words, then falls back to splitting by characters.
      String s = new String(chrs);
      int offset = 0;

      Vector vec = new Vector();

      // Example with bitmap glyphs 7 pixels wide and maxWidth 40: "ab cd ef" gives "ab cd" (35
      // px), then " ef", since "ab cd ef" (56 px) is too wide.
      while (offset != - 1) {
         int lastOffset = - 1;
         String line = null;

            /* Dokładanie kolejnych słów, dopóki linia mieści się w maxWidth */
         for (int pos = offset; pos >= offset; pos++) {
            // The next break is whichever comes first, a newline or a space.
            int lineOff = s.indexOf('\n', pos);
            int spaceOff = s.indexOf(' ', pos);
            boolean newLinePresent;

                /* Pobieranie offsetu znaków "nowa linia" i "spacja" */
            if (lineOff != - 1
                        && (spaceOff == - 1
                               || ((spaceOff != - 1) && (lineOff < spaceOff)))) {
               // A newline is kept inside the candidate, and the line ends after it.
               pos = lineOff + 1; // Offset znaku "przejscie do nowej linii"
               newLinePresent = true;
            } else {
               // A space is left out of this candidate and starts the next line, which setSize and
               // relayout rely on when they rejoin lines.
               pos = spaceOff; // Offset spacji
               newLinePresent = false;
            }

            String subS;
            // With no further break, the candidate runs to the end of the text.
            if (pos == - 1) {
               subS = s.substring(offset);
            } else {
               subS = s.substring(offset, pos);
            }

                /* Zbyt długi fragment, koniec pętli */
            if (stringWidth(subS, fType, fStyle, fSprite) >= maxWidth) {
               // The first candidate that reaches maxWidth ends the search; the previous, shorter
               // candidate is kept.
               break;
            }

            // Remembers the longest candidate that fits and where the text continues after it.
            line = subS;
            lastOffset = pos;

            // Stops here at the end of the text or after a newline, so a newline always ends a
            // line.
            if (pos == - 1 || newLinePresent) {
                    /* Gdy nie ma wiecej slow lub element przejscia do nowej linii,
                                 Wtedy przekazujemy całą linię */
               break;
            }
         }

        // Empty candidates are not emitted. offset then continues from the break, which is -1 at
        // the end of the text and ends the outer loop.
        if (line != null && ! line.equals("")) {
			if (!line.equals("")) { // Pomijaj puste linie
				vec.addElement(line);
			}
			// Continuing from lastOffset means the next line starts at the space that ended this
			// one.
			offset = lastOffset;
			continue;
        }

            /* Słowo nie mieści się w linii - podział po znakach */
        int strWidth = 0;
        int offset2;

        // Takes characters while their total width stays below maxWidth.
        for (offset2 = offset; offset2 < s.length(); offset2++) {
            int cw = charWidth(s.charAt(offset2), fType, fStyle, fSprite);

            if (strWidth + cw >= maxWidth) {
                break;
            }
            strWidth += cw;
        }

        // If not even one character fits, or the text is used up, the loop stops; this also ends
        // wrapping of an empty string, which yields no lines.
        if (offset2 <= offset) {
            break;
        }

        // Emits the characters that fit; wrapping resumes right after them.
        vec.addElement(s.substring(offset, offset2));

        offset = offset2;
    }

    /* Przenies element na String[] */

		String[] lines = new String[vec.size()];
		// Copies the collected lines into a String array of the same size.
		vec.copyInto(lines);

		return lines;
	}

    /**
     * Ponowne obliczenie wszystkich linni tekstu
     */
   private void relayout() {

		// Realigns first, because the header and the current size decide height and visibleLines
		// before the items are measured.
		setVerticalAlign(verticalAlign);

        /* Ponowne wywołanie wrapText dla liniii tekstów */
		for (int i = 0; i < itemCount; i++) {
			String text = "";
			for (int j = 0; j < ((String[]) items[i]).length; j++) {
				text += ((String[]) items[i])[j];
			}
			// Rejoins each item's lines and wraps them to the content width: width minus both pads
			// and twice sideMargin.
			items[i] = wrapText(text, width - leftPad - 2 * sideMargin - rightPad, fontType, font, bitmapFont);
		}

		// totalLines must match the new wrapping before the overflow test below.
		updateLineCount();

		// && binds tighter than ||, so forceRelayout alone takes this branch. Otherwise it needs
		// arrows, no scrollbar yet and more lines than rows.
		if (arrowMode != 0 && ! scrollbarVisible && totalLines > visibleLines + 1 || forceRelayout) {

            /* Lewe, prawe lub przesunięcie górne suwaka */
         if (arrowMode == 1 || arrowMode == 2) {
            // Side arrows take a column as wide as the arrow sprite.
            width = baseWidth - arrowSprite.getWidth();
         }else if (arrowMode == 3) {
               // Top and bottom arrows take two arrow heights, plus the header and spacing when a
               // wrapped header is present.
               height = baseHeight - 2 * arrowSprite.getHeight() - (wrapText && textLines != null ? textLines.length * lineHeight + spacing : 0);
         }

            /* Ponowne określenie pionowego offsetu tekstu */
         setVerticalAlign(verticalAlign);

			for (int i = 0; i < itemCount; i++) {
				String text = "";
				for (int j = 0; j < ((String[]) items[i]).length; j++) {
					text += ((String[]) items[i])[j];
				}
				// The narrower width can add lines, so items are wrapped again and counted again.
				items[i] = wrapText(text, width - leftPad - 2 * sideMargin
                        - rightPad, fontType, font, bitmapFont);
			}

			updateLineCount();

			// Marks the space as reserved, so the next overflow check skips this branch.
			scrollbarVisible = true;
		} else if (scrollbarVisible && totalLines <= visibleLines + 1) { // Strzałki nie są potrzebne - przywrócenie rozmiaru elementów
            /* Przywroc strzałki */
			if (arrowMode == 1 || arrowMode == 2) {
				// The content now fits, so the space taken for arrows goes back to the items.
				width = baseWidth;
			} else if (arrowMode == 3) {
				height = baseHeight - (wrapText && textLines != null ? textLines.length * lineHeight + spacing : 0);
			}

            /* Restore positon as determined by verticalAlign */
			setVerticalAlign(verticalAlign);

            /* Again call wrapText method for item strings */
			for (int j = 0; j < itemCount; j++) {
				String text = "";
				for (int k = 0; k < ((String[]) items[j]).length; k++) {
					text += ((String[]) items[j])[k];
				}
				items[j] = wrapText(text, width - leftPad - 2 * sideMargin
                        - rightPad, fontType, font, bitmapFont);
			}

			updateLineCount();
			// paint stops drawing arrows and the thumb from here on.
			scrollbarVisible = false;
		}
	}

    /**
     * Dodanie elementu do listy
     */
	private void addItem(String string) {
		// items has ten slots, so an eleventh item throws.
		if (! (itemCount < items.length || mode == TEXT && itemCount == 0)) {
			throw new IllegalArgumentException("addItem error");
		}

        /* Zabezpieczenie - nigdy nie dodawaj pustego elementu - dodaj spacje */
		if (string.equals("")) {
			// An empty string would wrap to zero lines; a single space gives the item one line.
			string += " ";
		}

		// Stored unwrapped as a one-element array; relayout wraps it together with the others.
		items[itemCount] = new String[]{string};
		itemCount++;

		// Every addition rewraps all items and may reserve or release scrollbar space, and seekTo
		// then rebuilds the same position.
		relayout(); // Ponowne obliczenia
		seekTo(selectedItem, topLine);
	}

	public final void replaceItem(String string, int line) {
		// The index must name an existing item, and the text must not be empty; otherwise it
		// throws.
		if (line < itemCount && line >= 0 && ! (string.equals(""))) {
			items[line] = new String[]{string};

			relayout();
			seekTo(selectedItem, topLine);
		} else {
			throw new IllegalArgumentException("replaceItem error");
		}
	}

	/**
	 * Liczenie linii tekstu
	 */
	private int countLines(int start, int limit) {
		// Counts wrapped lines over items start..limit inclusive.
		int count = 0;
		// The bounds can come in either order; countLines(2, 0) counts items 0 to 2.
		if (start > limit) {
			int temp = limit;
			limit = start;
			start = temp;
		}
		// Returns -1 when a bound lies outside 0..itemCount-1, which includes every call on an
		// empty list.
		if (start >= 0 && limit < itemCount) {
            /* Pętla od elementu start do limitu */
            for (int n = start; n <= limit; n++) {
                /* Liczenie wszystkich linii tekstu 0-m elementu n */
                for (int m = 0; m < ((String[]) items[n]).length; m++) {
                    count++;
                }
            }
            return count;
        } else {
            return - 1;
        }
    }

    /**
     * Ustawienie odstępu pod tekstem nagłówka oraz wyrównania pionowego.
     */
public final void setSpacing(int verticalSpacing, int align) {
    // Stores the gap below the header and reapplies the alignment, which uses it.
    spacing = verticalSpacing;
    setVerticalAlign(align);
}

	/**
	 * Wyrownanie komponentu pionowo do goru/srodka/do dołu
	 *
	 * @param align - VCENTER
	 *              TOP
	 *              BOTTOM
	 */
	public final void setVerticalAlign(int align) {
		// With no items this returns without storing align.
		if (items[0] == null) {
			return;
		}

		verticalAlign = align;

		switch (align) {
			case Graphics.TOP: {
				if (textLines != null && wrapText) {
					height = baseHeight - (textLines.length * lineHeight) - spacing;

					visibleLines = height / lineHeight - 1;
				}

				// TOP places the first row 3 pixels below the header or top edge.
				contentY = 3;

				break;
			}

			case Graphics.BOTTOM: {
                if (textLines != null && wrapText) {
                    height = baseHeight - (textLines.length * lineHeight) - spacing;

                    visibleLines = height / lineHeight - 1;
                    // paint() has already moved down past the header, so only the height below
                    // it counts.
                    contentY = height - ((visibleLines + 1) * lineHeight);
                } else {
                    // BOTTOM places the rows against the bottom edge. With baseHeight 100,
                    // lineHeight 12 and visibleLines 7 that is 100 - 96 = 4.
                    contentY = baseHeight - ((visibleLines + 1) * lineHeight);
                }

				break;
			}

			case Graphics.VCENTER: {
                if (textLines != null && wrapText) {
                    height = baseHeight - textLines.length * lineHeight - spacing;
                    visibleLines = height / lineHeight - 1;
                    // VCENTER centres only the rows actually filled. Three lines in a 100-pixel
                    // area start at (100 - 36) / 2 = 32.
                    contentY = (height - (Math.min(visibleLines + 1, totalLines) * lineHeight)) / 2;
                } else {
                    contentY = (baseHeight - (Math.min(visibleLines + 1, totalLines) * lineHeight)) / 2;
                }

                break;
            }
		}
	}

    public static String replace(String text, String search, String substitute) {
        // Replaces only the first occurrence. replace("a-b-c", "-", "+") gives "a+b-c", and text
        // without search is returned unchanged.
        int index = text.indexOf(search);
        if (index == - 1) {
            return text;
        }
        String tmp = text.substring(0, index);
        tmp += substitute;
        tmp += text.substring(index + search.length());
        return tmp;
    }

    /**
     * Loads the static sprite that drawBitmapText and the size helpers use, without constructing a
     * menu.
     */
    public static void loadFontSprite() {
        bitmapFont = AppContext.createSprite(8);
    }
}
