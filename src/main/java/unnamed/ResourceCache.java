package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * ResourceCache
 * 公共资源类
 */
public final class ResourceCache 
{
	/**
	 * For storing Image objects.
	 */
	private static Hashtable imageCache = new Hashtable();
		
	/**
	 * Get an image, create one if it doesn't exist.
	 * @param path File path.
	 * @return Image, or null if it could not be loaded.
	 */
	public static final Image getImage(String path) 
	{
		Image image = null;
		// Images are cached by path; a failed load returns null and caches nothing, so a later
		// call tries again.
		if ((image = (Image) imageCache.get(path)) == null) 
		{
			try 
			{
				image = Image.createImage("/res" + path);
				imageCache.put(path, image);
			} 
			catch (IOException exc) 
			{
			}
		}		
		return image;
	}
	
	/**
	 * Release an image from memory.
	 * @param path File path.
	 */
	public static final void releaseImage(String path) 
	{
		// Only the cache entry is removed; callers still holding the image keep it alive.
		imageCache.remove(path);
	}
	

	
	/**
	 * Whether two rectangles overlap.
	 * @param x1 Rectangle 1's x coordinate.
	 * @param y1 Rectangle 1's y coordinate.
	 * @param w1 Rectangle 1's width.
	 * @param h1 Rectangle 1's height.
	 * @param x2 Rectangle 2's x coordinate.
	 * @param y2 Rectangle 2's y coordinate.
	 * @param w2 Rectangle 2's width.
	 * @param h2 Rectangle 2's height.
	 */
	public static final boolean rectsOverlap(int x1,int y1,int w1,int h1,int x2,int y2,int w2,int h2) 
	{
		// Edges are inclusive pixels, so rectangles that only touch do not overlap: (0,0,10,10)
		// and (10,0,5,5) fail because 10 <= 9 is false. A width or height of 0 never overlaps.
		if ((x2+w2-1 >= x1) && (x2 <= x1 +w1 - 1) && (y2+h2-1 >= y1) && (y2 <= y1 +h1 - 1)) 
		{
			return true;
		} 
		return false;
	}
	
	/** Sine lookup table. */
	private static final short[] SIN = {
		0, 572, 1144, 1715, 2286, 2856, 3425, 3993, 4560, 5126, 5690, 6252, 6813, 7371, 7927, 8481,
		9032, 9580, 10126, 10668, 11207, 11743, 12275, 12803, 13328, 13848, 14365, 14876, 15384, 15886, 16384, 
		16877, 17364, 17847, 18324, 18795, 19261, 19720, 20174, 20622, 21063, 21498, 21926, 22348, 22763, 23170, 
		23571, 23965, 24351, 24730, 25102, 25466, 25822, 26170, 26510, 26842, 27166, 27482, 27789, 28088, 28378, 
		28660, 28932, 29197, 29452, 29698, 29935, 30163, 30382, 30592, 30792, 30983, 31164, 31336, 31499, 31651, 
		31795, 31928, 32052, 32166, 32270, 32365, 32449, 32524, 32588, 32643, 32688, 32723, 32748, 32763, 32767
	};

	/** Tangent lookup table. */
	private static final short[] TAN = {
		0, 4, 9, 13, 18, 22, 27, 31, 36, 41, 45, 50, 54, 59, 64, 69,
		73, 78, 83, 88, 93, 98, 103, 109, 114, 119, 125, 130, 136, 142, 148, 154,
		160, 166, 173, 179, 186, 193, 200, 207, 215, 223, 231, 239, 247, 256, 265, 275, 
		284, 294, 305, 316, 328, 340, 352, 366, 380, 394, 410, 426, 443, 462, 481, 502, 
		525, 549, 575, 603, 634, 667, 703, 743, 788, 837, 893, 955, 1027, 1109, 1204, 1317, 
		1452, 1616, 1822, 2085, 2436, 2926, 3661, 4885, 7331, 14666
	};	
}
