/*
 * Draws one region of an image, cut to a rectangle. It intersects the draw area with the clip
 * rectangle, sets that as the Graphics clip, then draws the whole image shifted so only the region
 * shows.
 */
package Wock;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageClipper {
    // Draws the region of img that starts at (anchorX, anchorY) at (drawX, drawY), clipped to the given rectangle.
    public static final void drawClipped(Graphics g, Image img, int anchorX, int anchorY, int imageW, int imageH, int drawX, int drawY, int clipX, int clipY, int clipW, int clipH) {
        int clipWidth = imageW;
        int clipHeight = imageH;
        int clippedX = drawX;
        int clippedY = drawY;
        int offsetX = 0;
        int offsetY = 0;
        if (clippedX < clipX) {
            offsetX = clipX - clippedX;
            clippedX = clipX;
            clipWidth -= offsetX;
        }
        // Trims the right overhang, e.g. clipX 0, clipW 100, drawX 90, imageW 30 gives 120 minus
        // 100, so width 10.
        if (clippedX + clipWidth > clipX + clipW) {
            clipWidth -= clippedX + clipWidth - clipX - clipW;
        }
        if (clippedY < clipY) {
            offsetY = clipY - clippedY;
            clippedY = clipY;
            clipHeight -= offsetY;
        }
        if (clippedY + clipHeight > clipY + clipH) {
            clipHeight -= clippedY + clipHeight - clipY - clipH;
        }
        if (clipWidth <= 0 || clipHeight <= 0) {
            return;
        }
        // Replaces the caller's clip, which is not restored afterwards.
        g.setClip(clippedX, clippedY, clipWidth, clipHeight);
        // 20 = Graphics.TOP | Graphics.LEFT
        g.drawImage(img, drawX - anchorX, drawY - anchorY, 20);
    }
}
