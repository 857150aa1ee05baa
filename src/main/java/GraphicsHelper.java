/*
 * Static drawing helpers over MIDP Graphics, plus two image caches. An image is found by group and
 * image id (file number groupId*100+imageId), loaded as PNG bytes, optionally rewritten through
 * GameCanvas.instance.pngTransformer, decoded, and stored under a Long key that also encodes its
 * variant. getImage and getScaledImage share one memory policy: on an Error they empty both caches
 * and retry, and they give up with null once there is nothing left to empty. The draw wrappers set
 * colour, shift coordinates for centring or anchors, and skip null images; the static clipWidth
 * and clipHeight feed resetClip and the frame clipping.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsHelper {
   /**
    * These give the width of the band drawImageWithClip clips to and the area resetClip restores.
    * Nothing in this class assigns them, so they hold 0 until something else sets them.
    */
   public static int clipWidth;
   public static int clipHeight;
    public GraphicsHelper() {
    }
    /**
     * These are separate maps, so a getImage key and a getScaledImage key with the same number
     * never collide.
     */
    public static Hashtable imageCache = new Hashtable();
    public static Hashtable scaledImageCache = new Hashtable();
    
    /**
     * Drops every cached image and asks for garbage collection. The Error handlers below call it,
     * and so does SoundPlayer.loadSample.
     */
    public static void clearCaches() {
        imageCache.clear();
        scaledImageCache.clear();
        System.gc();
    }

    public static void removeCachedImage(int groupId, int imageId) {
        // The key getImage gives the image drawn with no transform.
        Long key = new Long(groupId * 100 + imageId);
        // Only the plain entry goes; for example, group 3 image 7 removes key 307, while
        // transformed variants of it and any scaled copies stay cached.
        imageCache.remove(key);
    }

    public static final int TYPE_PNG = 0;
    public static final int TYPE_MMF = 1;

    /**
     * PNGs are read from /q<group>/<number>.png and MMF data from /<group>/<number>.mmf. For
     * example, group 15 image 2 gives /q15/1502.png or /15/1502.mmf. Any other type returns null.
     */
    public static byte[] loadBytes(int groupId, int imageId, int type) {
        byte[] data = null;
        switch(type) {
        case TYPE_PNG:
                data =  ResourceLoader.loadFile("/q" + groupId + "/" + (groupId * 100 + imageId)+ ".png");
            break;
        case TYPE_MMF:
            data =  ResourceLoader.loadFile("/" + groupId + "/" + (groupId * 100 + imageId) + ".mmf");
            break;
        }
        return data;
    }

    public static Image getImage(int groupId, int imageId, int transform) {
        // cache key: image number in the low bits, transform mode from bit 16
        Long key = new Long(groupId *100 +imageId | transform << 16);
        // As a worked key, group 2, image 5 and transform 3 give 205 | (3 << 16) = 205 | 196608 =
        // 196813.
        Image image = (Image)imageCache.get(key);
        if (image == null) {
            try {
                byte[] data = loadBytes(groupId, imageId, TYPE_PNG);
                if (data != null) {
                    // With transform 0 the file bytes are decoded as they are. Otherwise applyMode
                    // rewrites the PNG bytes first, so each transform is decoded and cached as its
                    // own Image.
                    if (transform != 0) {
                        data = GameCanvas.instance.pngTransformer.applyMode(data, transform);
                    }

                    image = Image.createImage(data, 0, data.length);
                    imageCache.put(key, image);
                    return image;
                }
                // A missing file returns null and caches nothing, so each later call tries the
                // load again.
                return null;
            } catch (Exception ex) {
                // After an Exception the method falls through to the final return with image still
                // null.
                ex.printStackTrace();
            }catch (Error e) {
                // An Error here is taken as memory exhaustion: both caches are emptied and the
                // load retried. If it fails again with nothing left to empty, null is returned.
                e.printStackTrace();
                if (imageCache.isEmpty() && scaledImageCache.isEmpty()) {
                    return null;
                }
                clearCaches();
                return getImage(groupId, imageId, transform);
            }
        }
        return image;
    }

    public static Image getScaledImage(int groupId, int imageId, int tint, int scale) {
        // Scale sits from bit 16, tint from bit 24, and the image number in the low bits. For
        // example, group 1, image 3, tint 2 and scale 50 give (50<<16) | (2<<24) | 103 = 3276800 +
        // 33554432 + 103 = 36831335.
        Long key = new Long(scale << 16 | tint << 24 | groupId * 100 + imageId);
        Image img = (Image)scaledImageCache.get(key);
        if (img == null) {
            try {
                byte[] data = loadBytes(groupId, imageId, TYPE_PNG);
                if (data != null) {
                    // The tint is applied before scaling. Tint 0 with scale 100 leaves the bytes
                    // unchanged, but the result is still stored here and not in imageCache.
                    if (tint != 0) {
                        data = GameCanvas.instance.pngTransformer.adjustPaletteBrightness(data, tint);
                    }

                    if (scale != 100) {
                        data = GameCanvas.instance.pngTransformer.scaleByPercent(data, scale, scale);
                    }

                    img = Image.createImage(data, 0, data.length);
                    scaledImageCache.put(key, img);
                    return img;
                }
                return null;
            } catch (Exception ex) {
                // As in getImage, an Exception ends with the final return of a null img.
                ex.printStackTrace();
            } catch (Error e) {
                // This follows the same policy as getImage: both caches are emptied and the call
                // retried, and null is returned once both are already empty.
                e.printStackTrace();
                if (imageCache.isEmpty() && scaledImageCache.isEmpty()) {
                    return null;
                }
                clearCaches();
                return getScaledImage(groupId, imageId, tint, scale);
            }
        }
        return img;
    }

    public static void setColor(Graphics g, int color) {
        g.setColor(color);
    }

    public static void fillRoundRectCentered(Graphics g, int x, int y, int width, int height,  int color) {
        g.setColor(color);
        // x and y are the centre, with 10-pixel corner arcs; a 40-wide rectangle at x 100 starts
        // at x 80.
        g.fillRoundRect(x - width / 2, y - height / 2, width, height, 10, 10);
    }

    public static void drawColorLine(Graphics g, int x1, int y1, int x2, int y2, int  color) {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    public static void drawImageAligned(Graphics g, Image image, int x, int y, int anchor) {
        // A failed load passes null, so callers can draw without checking and nothing is drawn.
        if (image != null) {
            g.drawImage(image, x, y, normalizeAnchor(anchor));
        }
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public static void fillRoundRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight) {
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public static void fillColorRect(Graphics g, int x, int y, int width, int height,int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public static void fillRectCentered(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x - width / 2, y - height / 2, width, height);
         }

    
    public static void drawRectCentered(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.drawRect(x - width / 2, y - height / 2, width, height);
    }

    public static void drawImageById(Graphics g, int groupId, int imageId, int x, int y, int anchor) {
        Image img = getImage(groupId, imageId, 0);
        drawImageAligned(g, img, x, y, anchor);
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor, int  color) {
        // Font.getFont(0, 0, 8) asks for the MIDP system face, plain style and small size.
        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(color);
        int textAnchor= 20;
        // Strings cannot use VCENTER, so the vertically centred anchors 3 (HCENTER), 6 (LEFT) and
        // 10 (RIGHT) become TOP|HCENTER 17, TOP|LEFT 20 and TOP|RIGHT 24, with y raised 6 pixels
        // to roughly centre the small font. Any other anchor is drawn TOP|LEFT with no shift.
        switch (anchor) {
            case 3:
                textAnchor = 17;
                y-=6 ;
                break;
            case 6:
                textAnchor =20;
                y-=6 ;
                break;
            case 10:
                textAnchor = 24;
                y-=6 ;
                break;
            default:
        }
        g.drawString(text, x, y, textAnchor);

    }

    public static void drawScaledImageSafe(Graphics g, int groupId, int imageId, int x, int y, int anchor, int tint, int scale) {
        // Only Exceptions are caught here; memory Errors are handled inside getScaledImage.
        try {
            Image img = getScaledImage(groupId, imageId, tint, scale);
            drawImageAligned(g, img, x, y, anchor);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void drawImageSafe(Graphics g, int groupId, int imageId, int x, int y, int anchor,  int transform) {
        try {
            Image img = getImage(groupId, imageId, transform);
            drawImageAligned(g, img, x, y, anchor);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void drawImageCentered(Graphics g, int groupId, int imageId, int x, int y, int frame, int frameHeight) {
        Image img = getImage(groupId, imageId, 0);
        if (img != null) {
            // The frame is always centred on x and y, using anchor 3.
            drawImageWithClip(g, img, x, y, 3, frame, frameHeight);
        }
    }

    // draws one horizontal strip (frame) of a vertically stacked image
    public static void drawImageWithClip(Graphics g, Image image, int x, int y, int anchor, int frame,int frameHeight) {
         // The caller's clip is saved so that it can be restored after the narrowed clip below.
         int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
         int clipH = g.getClipHeight();
        // Turns the anchor into the top-left of one frame, using frameHeight and not the full
        // image height. For example, anchor 3 with a 32-wide image, frameHeight 16 at (100, 50)
        // gives (84, 42). Anchors not listed, such as 20 or 6, are used as top-left with no shift.
        switch(anchor) {
        case 3:
            x -= image.getWidth() / 2;
            y -= frameHeight / 2;
            break;
        case 10:
            x -= image.getWidth();
           y -= frameHeight  / 2;
            break;
        case 17:
            x -= image.getWidth() / 2;
            break;
        case 24:
            x -= image.getWidth();
            break;
        case 33:
            x -= image.getWidth() / 2;
            y -= frameHeight;
            break;
        case 40:
            x -= image.getWidth();
            y -= frameHeight;
            break;
        }
        // clipRect intersects with the current clip, leaving a band one frame high that runs from
        // x 0 to clipWidth.
        g.clipRect(0, y, clipWidth, frameHeight);
        // The whole image is drawn top-left, shifted up by frame*frameHeight so that only that
        // frame falls inside the band. Frame 2 with height 16 puts the image top at y-32.
        drawImageAligned(g, image, x, y - frameHeight * frame, 20);
        // Without this restore, all later drawing would stay confined to the frame band.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public static void setColorIndex(Graphics g, int color) {
        g.setColor(color);
    }

    public static void setWhite(Graphics g) {
        // 16777215 is 0xFFFFFF.
        g.setColor(16777215);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, clipWidth, clipHeight);
    }

    // every anchor value is passed through unchanged
    public static int normalizeAnchor(int anchor) {
    switch (anchor) {
        case 3: 
        	anchor = 3;
        	break;
        case 6: 
        	anchor = 6;
        	break;
        case 10: 
        	anchor = 10;
        	break;
        case 17: 
        	anchor = 17;
        	break;
        case 20: 
        	anchor = 20;
        	break;
        case 24: 
        	anchor = 24;
        	break;
        case 33: 
        	anchor = 33;
        	break;
        case 36: 
        	anchor = 36;
        	break;
        case 40: 
        	anchor = 40;
        	break;
	default:
		break;
    }
     


    return anchor;
}

}
