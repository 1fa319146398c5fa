/*
 * Holds a grid of byte tile codes and draws the part that falls inside the current clip, scrolled
 * by a view offset. Code 0 is empty, and a positive n draws tile n-1. A negative n draws tile
 * dynamicTiles[-n-1] minus one, so cells can be animated by changing dynamicTiles alone.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** 
 * TileMap
 * 地形管理类
 */
public final class TileMap  extends ScrollList{ 
	
	public int tileWidth, tileHeight, columns, tileRows;
	public byte[][] cells;
	public Sprite sprites;
	public int[] dynamicTiles;
	public int originX;
	public int originY;
	
	public TileMap(){
		
	};
	
	public TileMap(Sprite tiles, int columns, int rows){
		this.sprites = tiles;
		this.columns = columns;
		this.tileRows = rows;
		this.initialize();
	}
	
	public final void setCell(int col, int row, int value){
		// cells is indexed row first, column second.
		cells[row][col] = (byte)value;
	}
	
	private void initialize(){
		this.tileWidth = this.sprites.cellWidth;
		this.tileHeight = this.sprites.cellHeight;
		this.width = this.tileWidth * this.columns;
		this.height = this.tileHeight * this.tileRows;
		this.cells = new byte[this.tileRows][this.columns];
		// There are four dynamic slots, so negative cell codes must lie in -1..-4.
		this.dynamicTiles = new int[4];
	}
	
	/**
	 * Draw the tiles.
	 * @param g Graphics.
	 * @param viewX X scroll offset.
	 * @param viewY Y scroll offset.
	 */
	public final void drawTiles(Graphics g, int viewX, int viewY){		
		
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// With clipX 0, viewX 40 and tileWidth 16, the first column is 2, drawn at x 32-40 = -8
		// and partly off the left edge.
		int i = viewX <= clipX ? 0 : viewX / tileWidth;
		int j = viewY <= clipY ? 0 : viewY / tileHeight;		
		// For a positive viewX the end is i, plus the clip width in tiles rounded up, plus one for
		// a partial column: clipW 176 with tileWidth 16 gives i+12.
		int colEnd = viewX<=0? ((viewX+clipW)%tileWidth == 0 ? (viewX+clipW)/tileWidth : (viewX+clipW)/tileWidth + 1) : (i+(clipW%tileWidth == 0 ? clipW/tileWidth : clipW/tileWidth + 1)+1);
		int rowEnd = viewY<=0? ((viewY+clipH)%tileHeight == 0 ? (viewY+clipH)/tileHeight : (viewY+clipH)/tileHeight + 1) : (j+(clipH%tileHeight == 0 ? clipH/tileHeight : clipH/tileHeight + 1)+1);
		
		// Draw the tiles.
		int x = i * tileWidth - viewX;
		int startX = x;
		int y = j * tileHeight - viewY;
		int tile = 0;		
		// Render rows of tiles.
		for (int row = j; row < rowEnd; row++) {
			x = startX;
			// Render columns of tiles.
			for (int col = i; col < colEnd; col++) 
            {	
				///行列都有效，在纵横范围内
				if (row >=0 && col >=0 && row <= cells.length-1 && col <= cells[0].length-1)
                {
					tile = cells[row][col];
					if (tile != 0) {// 0 is an empty cell.							
						// negative values index the dynamic tiles
						tile = (tile > 0) ? tile : dynamicTiles[-tile - 1];						
						tile--;
						
						// A single-frame image is drawn whole. Otherwise the image is shifted by
						// the frame's offset, clipped to the tile's box, and then the saved clip
						// is restored.
						int pid = sprites.frameMap[tile];
						if(sprites.singleFrame[pid])
							g.drawImage(sprites.images[pid],x,y,20);
						else									
						{
							short[][] frm = sprites.frames[pid]; 
	
						    // clip to the tile area 							                
							g.clipRect( x, y, tileWidth, tileHeight);
	
	                        // translate to the frame offset
							g.drawImage(sprites.images[pid], x-frm[tile][0], y-frm[tile][1], Graphics.TOP|Graphics.LEFT);
	
							// restore the clip			
							g.setClip(clipX, clipY, clipW, clipH);						
						}
                    }
                }
                x += tileWidth;
            }
            y += tileHeight;
        }            
    }
}
