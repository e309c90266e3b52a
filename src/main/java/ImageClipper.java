/*
 * Draws only the part of a source rectangle that lies inside a clip region, by shrinking the
 * destination rectangle to that region, setting it as the clip and drawing the image offset by the
 * source corner.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A static class containing a function for the implementation of image clipping.
 */
public final class ImageClipper {

    public static final void drawClippedImage(final Graphics clipG,
            final Image clipSource,
            int clipSourceX, int clipSourceY,
            int clipWidth, int clipHeight,
            int clipDestX, int clipDestY,
            int clipRegionX, int clipRegionY,
            int clipRegionWidth, int clipRegionHeight) {

        // Originals place the image: dest x 5, region x 10, source x 20 gives clip x 10, width
        // minus 5, and image x -15, so source x 25 lands at 10.
        final int originalDestX = clipDestX;
        final int originalDestY = clipDestY;

        if (clipDestX < clipRegionX) {
            clipWidth -= clipRegionX - clipDestX;
            clipDestX = clipRegionX;
        }
        if (clipDestX + clipWidth > clipRegionX + clipRegionWidth) {
            clipWidth -= clipDestX + clipWidth - clipRegionX - clipRegionWidth;
        }

        if (clipDestY < clipRegionY) {
            clipHeight -= clipRegionY - clipDestY;
            clipDestY = clipRegionY;
        }
        if (clipDestY + clipHeight > clipRegionY + clipRegionHeight) {
            clipHeight -= clipDestY + clipHeight - clipRegionY - clipRegionHeight;
        }

        // No drawing or clip change when nothing remains; otherwise the clip stays set afterwards.
        if (clipWidth > 0 && clipHeight > 0) {
            clipG.setClip(clipDestX, clipDestY, clipWidth, clipHeight);
            clipG.drawImage(clipSource, originalDestX - clipSourceX,
                    originalDestY - clipSourceY, Graphics.LEFT | Graphics.TOP);
        }
    }
}
