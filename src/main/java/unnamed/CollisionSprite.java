/*
 * Pairs a Sprite with hit boxes, each an {x, y, w, h} row measured from the position plus the
 * sprite's offset, and tests two such objects for overlap. The quick test uses box[0] only; the
 * exact test uses every pair of boxes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * CollisionSprite
 * 带碰撞框的精灵
 */
public final class CollisionSprite extends ScrollList 
{
	public Sprite 	sprite;
	public int[][]	box;
	public int[][]  altBox;
	
	public CollisionSprite() 
	{
	}
	
	/**
	 * Starts with one box covering the whole sprite cell; setBox later rewrites that same row.
	 */
	public CollisionSprite(Sprite sprite) 
	{
		this.sprite = sprite;
		this.width = this.sprite.cellWidth;
		this.height = this.sprite.cellHeight;	
		int[][] boxSet = new int[1][];
		int[] tmp = {0,0,width,height};
		boxSet[0] = tmp;
		this.box = boxSet;
	}

	public final boolean collidesWith(CollisionSprite o,boolean exact) 
	{
		if (exact) 
		{
			// The coarse box[0] test runs first, so the pairwise scan only happens when the first
			// boxes already touch. altBox, when set, replaces box for the scan alone.
			if (!collidesWith(o, false)) return false;
			int[][] boxes1 = (altBox != null) ? altBox : box;
			int[][] boxes2 = (o.altBox != null) ? o.altBox : o.box;
			return collidesBoxes(posX+sprite.offsetX,posY+sprite.offsetY,boxes1,o.posX+o.sprite.offsetX,o.posY+o.sprite.offsetY,boxes2);
		} 
		else
		{
			return ResourceCache.rectsOverlap(posX+sprite.offsetX+box[0][0],posY+sprite.offsetY+box[0][1],box[0][2],box[0][3],o.posX+o.sprite.offsetX+o.box[0][0],o.posY+o.sprite.offsetY+o.box[0][1],o.box[0][2],o.box[0][3]);
		}		
	}
	
	public final void setBox(int x, int y, int w, int h) 
	{
		box[0][0] = x; box[0][1] = y; box[0][2] = w; box[0][3] = h; 
	}
	
	public final void setAnchor(int anchor) 
	{
		sprite.setAnchor(anchor);
	}
	
	public final void render(Graphics g,int s)
	{
		g.setColor(0);
		g.drawRect(posX+sprite.offsetX+box[0][0], posY+sprite.offsetY+box[0][1], box[0][2], box[0][3]);
	}
	
	/**
	 * Stops at the first overlapping pair. Edges count as inclusive pixels: boxes at x 0 and x 10,
	 * both width 10, do not collide, while x 0 and x 9 do.
	 */
	private static final boolean collidesBoxes(int x1,int y1,int[][] b1,int x2,int y2,int[][] b2) 
	{
		int i = b1.length;
		while (--i >= 0) 
		{
			int j = b2.length;
			while (--j >= 0) 
			{				
				if (ResourceCache.rectsOverlap(x1 + b1[i][0], y1 + b1[i][1], b1[i][2], b1[i][3], x2 + b2[j][0], y2 + b2[j][1], b2[j][2], b2[j][3])) 
				{
					return true;
				}
			}
		}
		return false;
	}
}
