/*
 * Draws a paid-message dialog whose screen depends on the shared MessageSender.status. Status 1
 * shows sending or success text, status 2 shows a failure notice, and status 3 shows sending text
 * once a second has passed. In every other case the dialog shows its own text, or the prompt for a
 * second message. The success wording depends on GameCanvas.selectedLevel and
 * GameCanvas.clearCount. open() and close() add and remove the dialog from the host's layer group.
 * render() draws only on the matching layer.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SmsDialog
  extends TextArea
{
  /**
   * The layer number passed to the host group and compared in render. Calls for any other layer
   * draw nothing.
   */
  public int index = 10;
  public int bgColor = 0;
  public Image okImage;
  public Image backImage;
  public MainCanvas host;
  /**
   * Static and never reset here. It grows once per render call made while status is 2, so it
   * counts frames drawn, not failed sends.
   */
  public static int failCount = 0;
  /**
   * Static start time of a send. render compares it with the clock, so status 3 shows the sending
   * screen only after 1000 ms.
   */
  public static long sendStartTime = 0L;
  public static int firstSent = 0;
  
  public SmsDialog(MainCanvas paramMainCanvas, String paramString, Font paramFont, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    super(paramString, paramFont, paramInt3, paramInt4);
    posX = paramInt1;
    posY = paramInt2;
    host = paramMainCanvas;
    visible = false;
    
    // Both soft-key images are fetched once, when the dialog is built, and are kept for its
    // lifetime.
    okImage = ResourceCache.getImage("/tBAA/ok.png");
    backImage = ResourceCache.getImage("/tBAA/back1.png");
  }
  
  public final void open()
  {
    // Registration requires host to be a GameCanvas2, since the cast throws ClassCastException for
    // any other MainCanvas.
    visible = true;
    ((GameCanvas2)host).addToGroup(this, index);
  }
  
  public final void close()
  {
    visible = false;
    // Resets the text position so the next open() starts from the same scroll offset.
    scrollY = 1;
    ((GameCanvas2)host).removeFromGroup(this, index);
  }
  
  public final void render(Graphics paramGraphics, int paramInt)
  {
    // The host calls render once per layer, and this check limits painting to the dialog's own
    // layer.
    if ((visible) && (paramInt == index))
    {
      paramGraphics.setColor(bgColor);
      paramGraphics.fillRect(posX, posY, width, height);
      paramGraphics.setFont(Font.getFont(0, 0, 8));
      if (MessageSender.status == 1)
      {
        // Treats every character as being as wide as one CJK glyph when centring. With screenWidth
        // 240 and width 12, a 5-character line starts at (240 - 60) / 2 = 90.
        int i = paramGraphics.getFont().charWidth('哦');
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        paramGraphics.setColor(16711680);
        if (GameCanvas.selectedLevel == 1)
        {
          // On level 1, the first-message success screen appears only when clearCount is 1 and
          // firstSent is 1. Otherwise clearCount of 2 or more shows the second success, and
          // anything lower shows the sending text.
          if (GameCanvas.clearCount != 1 || firstSent != 1)
          {
            if (GameCanvas.clearCount >= 2)
            {
              paramGraphics.drawString("第 2 条短信", (MainCanvas.screenWidth - i * 5) / 2, MainCanvas.screenHeight / 2 - 40, 0);
              paramGraphics.drawString("发送成功", (MainCanvas.screenWidth - i * 4) / 2, MainCanvas.screenHeight / 2 - 20, 0);
              paramGraphics.drawString("按任意键继续游戏", (MainCanvas.screenWidth - i * 8) / 2, MainCanvas.screenHeight / 2, 0);
              return;
            }
            paramGraphics.drawString("发送中...", (MainCanvas.screenWidth - i * 5) / 2, MainCanvas.screenHeight / 2, 0);
            return;
          }
          paramGraphics.drawString("第 1 条短信", (MainCanvas.screenWidth - i * 5) / 2, MainCanvas.screenHeight / 2 - 40, 0);
          paramGraphics.drawString("发送成功", (MainCanvas.screenWidth - i * 4) / 2, MainCanvas.screenHeight / 2 - 20, 0);
          paramGraphics.drawString("按确定键", (MainCanvas.screenWidth - i * 4) / 2, MainCanvas.screenHeight / 2, 0);
          // This branch does not return, so the soft-key images at the end are drawn over it. The
          // other status-1 screens return without them.
          paramGraphics.drawString("发送第 2 条短信", (MainCanvas.screenWidth - i * 7) / 2, MainCanvas.screenHeight / 2 + 20, 0);
        }
        else
        {
          if (GameCanvas.clearCount >= 1)
          {
            paramGraphics.drawString("短信已发送成功", (MainCanvas.screenWidth - i * 7) / 2, MainCanvas.screenHeight / 2 - 20, 0);
            paramGraphics.drawString("按任意键继续游戏", (MainCanvas.screenWidth - i * 8) / 2, MainCanvas.screenHeight / 2, 0);
            return;
          }
          paramGraphics.drawString("发送中...", (MainCanvas.screenWidth - i * 5) / 2, MainCanvas.screenHeight / 2, 0);
          return;
        }
      }
      else
      {
        if (MessageSender.status == 2)
        {
          // Status 2 is checked only when status is not 1. The failure screen returns early, so no
          // soft-key images appear on it.
          failCount += 1;
          int j = paramGraphics.getFont().charWidth('哦');
          paramGraphics.setColor(0);
          paramGraphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
          paramGraphics.setColor(16711680);
          paramGraphics.drawString("发送失败,未计费", (MainCanvas.screenWidth - j * 8) / 2, MainCanvas.screenHeight / 2, 0);
          return;
        }
        // A status of 3 during its first second falls through to the normal text below, which
        // avoids flashing the sending screen for quick sends.
        if (MessageSender.status == 3 && System.currentTimeMillis() - sendStartTime >= 1000L)
        {
          int k = paramGraphics.getFont().charWidth('哦');
          paramGraphics.setColor(0);
          paramGraphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
          paramGraphics.setColor(16711680);
          paramGraphics.drawString("发送中...", (MainCanvas.screenWidth - k * 5) / 2, MainCanvas.screenHeight / 2, 0);
          return;
        }
        if (GameCanvas.selectedLevel == 1)
        {
          int m = paramGraphics.getFont().charWidth('哦');
          // When status is not 1, a clearCount of 1 on level 1 still shows the first-message
          // prompt. The soft-key images are drawn here and again at the end.
          if (GameCanvas.clearCount == 1)
          {
            paramGraphics.setColor(0);
            paramGraphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            paramGraphics.setColor(16711680);
            paramGraphics.drawString("第 1 条短信", (MainCanvas.screenWidth - m * 5) / 2, MainCanvas.screenHeight / 2 - 40, 0);
            paramGraphics.drawString("发送成功", (MainCanvas.screenWidth - m * 4) / 2, MainCanvas.screenHeight / 2 - 20, 0);
            paramGraphics.drawString("按确定键", (MainCanvas.screenWidth - m * 4) / 2, MainCanvas.screenHeight / 2, 0);
            paramGraphics.drawString("发送第 2 条短信", (MainCanvas.screenWidth - m * 7) / 2, MainCanvas.screenHeight / 2 + 20, 0);
            
            paramGraphics.drawImage(okImage, 0, MainCanvas.screenHeight - okImage.getHeight(), 0);
            paramGraphics.drawImage(backImage, MainCanvas.screenWidth - backImage.getWidth(), MainCanvas.screenHeight - backImage.getHeight(), 0);
          }
          else
          {
            super.render(paramGraphics, paramInt);
          }
        }
        else
        {
          super.render(paramGraphics, paramInt);
        }
      }
      // Puts the confirm image in the bottom-left corner and the back image in the bottom-right,
      // aligned with the screen edges using their own sizes.
      paramGraphics.drawImage(okImage, 0, MainCanvas.screenHeight - okImage.getHeight(), 0);
      paramGraphics.drawImage(backImage, MainCanvas.screenWidth - backImage.getWidth(), MainCanvas.screenHeight - backImage.getHeight(), 0);
    }
  }
}
