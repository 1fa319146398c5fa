/*
 * Holds one or more source images, each cut into rectangular frames, and paints a frame by a
 * single index that runs across all images in the order they were added. Parallel arrays indexed
 * by image slot hold the image, whether it is one whole-image frame, its frame rectangles and the
 * running frame total after it, while frameMap maps each global frame to its slot. Painting clips
 * to the frame's rectangle and shifts the image so only that frame shows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	public Image[]		images		= new Image[2];
	public boolean[]	singleFrame	= new boolean[2];
	public short[][][] frames		= new short[2][][];
	/**
	 * Running frame total after each image slot, used to turn a global frame index into one local
	 * to its image.
	 */
	public short[]		frameEnds	= new short[2];
	public int			frameCount;
	public int			cellWidth;
	public int			cellHeight;

	/**
	 * Global frame index to image slot.
	 */
	public int[] frameMap;
	public int	  totalFrames	= 0;
	public int	  anchor		= Graphics.TOP | Graphics.LEFT;
	public int	  offsetX		= 0;
	public int   offsetY		= 0;

	public Sprite() {
	}

	public Sprite(Image image, short[][] frameInfo) {
		addFrames(image, frameInfo);
	}

	/**
	 * cols and rows are column and row counts, as for addTiles; both pass the cell size derived
	 * from the image to addRegion.
	 */
	public Sprite(Image image, int cols, int rows) {
		int w = image.getWidth();
		int h = image.getHeight();
		addRegion(image, 0, 0, w, h, w / cols, h / rows);		
	}

	public final void addTiles(Image image, int cols, int rows) {
		int w = image.getWidth();
		int h = image.getHeight();
		addRegion(image, 0, 0, w, h, w / cols, h / rows);		
	}

	private void addRegion(Image image, int xStart, int yStart, int xDelta, int yDelta, int colWidth, int rowHeight) {
		int w = image.getWidth();
		int h = image.getHeight();
		// The region must lie inside the image and divide exactly into cells: a 96-wide region
		// with colWidth 32 passes with 3 columns, a 100-wide one throws.
		if (xStart < 0 || yStart < 0 || xDelta <= 0 || yDelta <= 0 || xStart + xDelta > w || yStart + yDelta > h 
				|| colWidth <= 0 || rowHeight <= 0 || xDelta % colWidth != 0 || yDelta % rowHeight != 0)
			throw new IllegalArgumentException();

		// The per-slot arrays double when full, starting from 2 slots.
		if (frameCount >= images.length) {
			Image[]   iTemp	  = new Image[images.length * 2];
			boolean[] sfTemp  = new boolean[iTemp.length];
			short[][][] fTemp = new short[iTemp.length][][];
			short[]   feTemp  = new short[iTemp.length];

			System.arraycopy(images, 0, iTemp, 0, images.length);
			System.arraycopy(singleFrame, 0, sfTemp, 0, singleFrame.length);
			System.arraycopy(frames, 0, fTemp, 0, frames.length);
			System.arraycopy(frameEnds, 0, feTemp, 0, frameEnds.length);

			images		= iTemp;
			singleFrame	= sfTemp;
			frames		= fTemp;
			frameEnds	= feTemp;
		}

		images[frameCount]		= image;
		// A region of exactly one cell is later drawn as a whole image with no clipping.
		singleFrame[frameCount] = (xDelta == colWidth && yDelta == rowHeight); 

		// Only the last added region's cell size is kept, and setAnchor uses it for every frame.
		cellWidth	= colWidth;
		cellHeight	= rowHeight;

		// E.g. a 96 by 32 region with 32 by 32 cells gives cols 3, rows 1, delta 3, and count is 3
		// plus the frames already held.
		int cols = xDelta / colWidth, rows = yDelta / rowHeight, delta = cols * rows, count = delta + totalFrames;

		if (frames[frameCount] == null) {
			frames[frameCount] = new short[delta][4];

			int[] fmTemp = new int[count];
			if (frameMap != null)
				System.arraycopy(frameMap, 0, fmTemp, 0, totalFrames);
			frameMap = fmTemp;
		}

		int index = 0;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++, index++, totalFrames++) {
				// Frames are stored row by row as x, y, width, height within the image, so local
				// index is row * cols + col.
				frames[frameCount][index][0] 		= (short)(xStart + colWidth * x);
				frames[frameCount][index][1] 		= (short)(yStart + rowHeight * y);
				frames[frameCount][index][2] 		= (short)cellWidth;
				frames[frameCount][index][3] 		= (short)cellHeight;

				frameMap[totalFrames] = frameCount;
			}
		}
		// E.g. after a 3-frame image then a 2-frame one, frameEnds holds 3 and 5.
		frameEnds[frameCount] = (short)totalFrames;
		frameCount++;

		// Offsets are recomputed because the cell size may have changed.
		setAnchor(anchor);
	}

	public final void addFrames(Image image, short[][] frameInfo) {		
		if (frameInfo == null) {
			// Without frame info the whole image becomes one frame.
			addRegion(image, 0, 0, image.getWidth(), image.getHeight(), image.getWidth(), image.getHeight());
		}
		else {
			if (frameCount >= images.length) {
				Image[]   iTemp	  = new Image[images.length * 2];
				boolean[] sfTemp  = new boolean[iTemp.length];
				short[][][]	  fTemp   = new short[iTemp.length][][];
				short[]   feTemp  = new short[iTemp.length];

				System.arraycopy(images, 0, iTemp, 0, images.length);
				System.arraycopy(singleFrame, 0, sfTemp, 0, singleFrame.length);
				System.arraycopy(frames, 0, fTemp, 0, frames.length);
				System.arraycopy(frameEnds, 0, feTemp, 0, frameEnds.length);

				images		= iTemp;
				singleFrame	= sfTemp;
				frames		= fTemp;
				frameEnds	= feTemp;
			}

			images[frameCount]		= image;
			singleFrame[frameCount]	= (frameInfo.length == 1);

			int count = frameInfo.length + totalFrames;

			if (frames[frameCount] == null) {
				int[] fmTemp = new int[count];
				if (frameMap != null)
					System.arraycopy(frameMap, 0, fmTemp, 0, totalFrames);

				frameMap = fmTemp;
			}
			// The caller's array is stored as given; paint reads each row as x, y, width, height.
			frames[frameCount] = frameInfo;

			for (int i = 0; i < frameInfo.length; i++, totalFrames++)
				frameMap[totalFrames] = frameCount;

			frameEnds[frameCount] = (short)totalFrames;
			frameCount++;
		}
		setAnchor(anchor);
	}

	/**
	 * Offsets move the cell's top-left so the anchor point lands on (x, y): with a 32-wide cell,
	 * HCENTER gives offsetX -16 and RIGHT gives -32, and likewise vertically.
	 */
	public final void setAnchor(int anchor) {
		this.anchor		= anchor;
		this.offsetX	= 0;
		this.offsetY	= 0;

		if ((anchor & Graphics.HCENTER) != 0)
			offsetX -= cellWidth >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			offsetX -= cellWidth;
		if ((anchor & Graphics.VCENTER) != 0)
			offsetY -= cellHeight >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			offsetY -= cellHeight;
	}

	public final void paint(Graphics g, int frame, int x, int y) {
		int imageIdx = frameMap[frame];
		// Whole-image frames are drawn with the stored anchor directly, so the offsets are not
		// applied.
		if (singleFrame[imageIdx]) {
			g.drawImage(images[imageIdx], x, y, anchor);
			return;
		}

		// Turns the global frame into a local one: with frameEnds 3 and 5, global frame 4 lies in
		// slot 1 and becomes 4 - 3 = 1.
		if (imageIdx > 0)
			frame -= frameEnds[imageIdx - 1];

		// The clip is saved and restored around the draw; clipRect intersects with the current
		// clip, so a frame never draws outside it.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x + offsetX, y + offsetY, frames[imageIdx][frame][2], frames[imageIdx][frame][3]);
		// Shifting the image by the frame's origin puts that frame exactly under the clipped
		// rectangle.
		g.drawImage(
				images[imageIdx],
				x + offsetX - frames[imageIdx][frame][0],
				y + offsetY - frames[imageIdx][frame][1],
				Graphics.TOP | Graphics.LEFT
		);
		g.setClip(cx, cy, cw, ch);		
	}

	public final void paintFlipped(Graphics g, int frame, int x, int y) {
		int imageIdx = frameMap[frame];
		if (singleFrame[imageIdx]) {
			g.drawImage(images[imageIdx], x, y, anchor);
			return;
		}
		if (imageIdx > 0)
			frame -= frameEnds[imageIdx - 1];

		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x + offsetX, y + offsetY, frames[imageIdx][frame][2], frames[imageIdx][frame][3]);
		g.drawImage(
				images[imageIdx],
				x - frames[imageIdx][frame][0] + offsetX,
				y - frames[imageIdx][frame][1] + offsetY,
				Graphics.TOP | Graphics.LEFT
		);
		g.setClip(cx, cy, cw, ch);		
	}
}
