package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen
  extends ScrollList
{
  private int mode = 1;
  private MainCanvas host = null;
  private Sprite cursorSprite = null;
  public Image titleImage = null;
  
  private int selectedRow = 0;
  private int selectedCol = 1;
  /**
   * This is the number of rows that up and down cycle through. Row 0 is music and row 1 is
   * difficulty.
   */
  private int optionRows = 2;
  
  public int savedDifficulty = 0;
  
  public MainMenuScreen(MainCanvas paramMainCanvas)
  {
    host = paramMainCanvas;
    visible = false;
    selectedRow = 0;
    selectedCol = 1;
    posX = 50;
    posY = 75;
  }
  
  private void deactivate()
  {
    visible = false;
  }
  
  public final void open()
  {
    visible = true;
    
    selectedRow = 0;
    // A difficulty that was changed but not confirmed is thrown away on reopen, because it is
    // restored from the last confirmed choice.
    host.difficulty = savedDifficulty;

    // Column 0 means music is on and column 1 means music is off, mirroring host.musicOn.
    selectedCol = (host.musicOn ? 0 : 1);
    
    host.keys = 0;
  }
  
  public final void loadImages()
  {
    if (cursorSprite == null)
    {
      Image image = ResourceCache.getImage("/tBAA/m2.png");
      // The sprite is built from the image before that image is released, so only the Sprite keeps
      // the frames.
      cursorSprite = new Sprite(image, 1, 10);
      ResourceCache.releaseImage("/tBAA/m2.png");
      
      titleImage = ResourceCache.getImage("/tBAA/title.png");
    }
  }
  
  public final void unloadImages()
  {
    cursorSprite = null;
    
    ResourceCache.releaseImage("/tBAA/title.png");
    titleImage = null;
  }
  
  public final void render(Graphics paramGraphics, int paramInt)
  {
    if (visible)
    {
      paramGraphics.drawImage(titleImage, 0, 0, 20);
      if (selectedRow == 0)
      {
        // Frames 5 and 6 are the highlighted music choices, and frames 2 to 4 are the plain
        // difficulty choices. Row 1 reverses this with frames 0, 1 and 7 to 9.
        cursorSprite.paint(paramGraphics, selectedCol + 5, posX, posY + 0);
        cursorSprite.paint(paramGraphics, host.difficulty + 2, posX, posY + 16);
      }
      else if (selectedRow == 1)
      {
        cursorSprite.paint(paramGraphics, selectedCol, posX, posY + 0);
        cursorSprite.paint(paramGraphics, host.difficulty + 2 + 5, posX, posY + 16);
      }
      // The marker steps down 16 pixels per row and sits 17 pixels to the left of the list.
      paramGraphics.drawImage(host.signImage, posX - 17, posY + selectedRow * 16 - 2, 20);
    }
  }
  
  public final void update()
  {
    if (!visible) {
      return;
    }
    int i = host.keys;
    
    if (mode == 1)
    {
        // up / down move between rows, left / right change the value in the selected row
        if ((i & 0x100002) != 0)
        {
          // Wraps from row 0 to the last row. For example, with 2 rows, up from 0 gives 1.
          selectedRow = (selectedRow > 0 ? selectedRow : optionRows) - 1;
        } 
        else if ((i & 0x4000040) != 0)
        {
          selectedRow = (selectedRow + 1) % optionRows;
        }
        
          if (selectedRow == 0)
          {
            if ((i & 0x400004) != 0) {
              selectedCol = (selectedCol > 0 ? selectedCol - 1 : 1);
            } else if ((i & 0x1000020) != 0) {
              selectedCol = (selectedCol + 1) % 2;
            }
          }
          else if (selectedRow == 1)
          {
            if ((i & 0x400004) != 0) {
              // difficulty cycles through 0 to 2 in both directions. Left from 0 gives 2.
              host.difficulty = (host.difficulty > 0 ? host.difficulty - 1 : 2);
            } else if ((i & 0x1000020) != 0) {
              host.difficulty = (host.difficulty + 1) % 3;
            }
          }

      if (((i & 0x800100) != 0) || ((i & 0x2000) != 0))
      {
        confirm();
        
        // Only a confirmed selection is saved. Cancel keeps the previous savedDifficulty.
        savedDifficulty = host.difficulty;
        
        return;
      }
      if ((i & 0x4000) != 0) {
        cancel();
      }
    }
  }
  
  private void confirm()
  {
    // selectedCol is always 0 or 1, so exactly one of these branches runs.
    if (selectedCol == 0)
    {
      host.setMusic(true, false);
      deactivate();
      host.menu.show();
    }
    
    if (selectedCol == 1)
    {
      host.setMusic(false, false);
      deactivate();
      host.menu.show();
    }
  }
  
  private void cancel()
  {
    deactivate();
    host.menu.show();
  }
}
