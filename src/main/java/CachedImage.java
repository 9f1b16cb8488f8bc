/*
 * Keeps a shared list of loaded images keyed by name, so each PNG is created once and then reused.
 * load looks the name up with find and, only on a miss, creates the image, counts it in
 * AppContext.loadCount and appends it to the Vector that the static initializer creates.
 * drawClipped skips regions lying wholly off screen and adds timings to the static counters, and
 * draw routes the whole image through it.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CachedImage {

	
	private static void initCache() {
		cache = new Vector();
	}

	/**
	 * If the name is not cached, find returns null and removeElement finds no matching element, so
	 * the list is unchanged.
	 */
	public static void remove(String imageName) {
		cache.removeElement(find(imageName));
	}
	
	private static CachedImage find(String imageId) {
		Enumeration elements = cache.elements();
		synchronized (cache) {
			while (elements.hasMoreElements()) {
				CachedImage element = (CachedImage) elements.nextElement();
				if (element.name.compareTo(imageId) == 0) {
					return element;
				}
			}
		}
		return null;
	}

	public static Image getImage(String nameId) {
		return load(nameId).image;
	}

	public static CachedImage load(String imageName) {
		CachedImage cImage = find(imageName);
		// loadCount is raised even if createImage then throws; in that case the stack trace is
		// printed, cImage stays null, nothing is cached and a later call tries again.
		if (cImage == null) {
			try {
				AppContext.loadCount++;
				// The name is resolved through AppContext.resourcePath and ".png" is appended, so
				// callers pass names without the extension.
				Image loadedImg = Image.createImage(AppContext.resourcePath(imageName) + ".png");
				int width = loadedImg.getWidth();
				int height = loadedImg.getHeight();
				cImage = new CachedImage(imageName, width, height, loadedImg);
				cache.addElement(cImage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return cImage;
	}
	
	public static long frameTime = 0;
	public static long drawTime = 0;
	public static int drawCount = 0;

	
	public final void drawClipped(final Graphics g, final  int clip_x0, final  int clip_y0, final  int clip_w, final  int clip_h,
		final int transform, final int drawx0, final int drawy0, final int anchor) {
		drawCount++;	
		long frameStart = System.currentTimeMillis();
		long drawStart = 0;
		final int w = drawx0 + clip_w - g.getTranslateX();
		final int h = drawy0 + clip_h - g.getTranslateY();
		final int y = drawy0 - g.getTranslateY();
		final int x = drawx0 - g.getTranslateX();
		
		// The translation terms cancel, so this tests drawx0+clip_w >= 0, drawy0+clip_h >= 0,
		// drawx0 <= screenWidth and drawy0 <= screenHeight; with drawx0 = -30 and clip_w = 20 the
		// right edge is -10 and nothing is drawn.
		if (w >= -g.getTranslateX() 
			&& h >= -g.getTranslateY()
			&& y <= (AppContext.screenHeight - g.getTranslateY())
			&& x <= (AppContext.screenWidth - g.getTranslateX())
			) { //check for clip off screen
			drawStart = System.currentTimeMillis();
			g.drawRegion(image, clip_x0, clip_y0, clip_w, clip_h,
			transform, drawx0, drawy0, anchor); 
				
			long drawEnd = System.currentTimeMillis();
			// frameTime counts from method entry, bounds test included, while drawTime covers
			// drawRegion alone; skipped calls add to neither, only to drawCount.
			frameTime += drawEnd - frameStart;
			drawTime += drawEnd - drawStart;
		}
	}
	
	public final void draw(Graphics g, int posX, int posY) {
		drawClipped(g, 0, 0, width, height, 0, posX, posY, Graphics.TOP | Graphics.LEFT);
	}
	
	private CachedImage(String name, int width, int height, Image image) {
		this.name = name;
		this.width = width;
		this.height = height;
		this.image = image;
	}

	private static Vector cache;
	public String name;
	public int width;
	public int height;
	public Image image;

	static {
		initCache();
	}

		
}
