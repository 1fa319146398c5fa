/*
 * Shows the full-screen help page: a background, a header image, and the static help text in a
 * scrollable white text area. open() loads both images, and render() both draws and reads
 * host.keys on each call. Up scrolls back, down scrolls forward, and the key that MainMenuScreen
 * treats as cancel closes the page. Closing sets MainCanvas.state to 3 and shows host.menu, so
 * open() must run before render() draws.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpScreen
  extends TextArea
{
  public static String helpText = "地狱猎手们通过炼狱格斗来选出地狱之王：圣殿角斗士，黎明之鬼，巨臂红魔，英之烈鸟，雷厉战神，乐之死神众多超强怪物展开致命格斗，除了普通攻击和跳跃攻击，每个怪物都身怀3种必杀技。乐之死神不能进行跳跃攻击。\n敌方攻击己方时按后键可以防御，无法防御必杀技。\n气槽为蓝色时可以用必杀技1。\n气槽为粉红色时可以用必杀技2。\n气槽为红色时可以用必杀技3。\n按键说明：\n左键或键4：人物左移、音乐或游戏难度选择\n右键或键6：人物右移、音乐或游戏难度选择\n上键或键2：人物原地向上跳跃攻击或菜单选项上移\n下键或键8：菜单选项下移\n键1：人物向左跳跃攻击\n键3：人物向右跳跃攻击\n键7：必杀技1\n键8：必杀技2\n键9：必杀技3\n确定或键5：攻击和确定\n连续按确定或键5：连续攻击\n左软键：菜单或确定\n右软键：返回";
  public MainCanvas host;
  public Image bgImage = null;
  public Image helpImage;
  
  public HelpScreen(MainCanvas paramMainCanvas)
  {
    // The viewport is 30 pixels narrower and 60 shorter than the screen. That same screenHeight -
    // 60 reappears in render as the visible height when checking whether more text lies below.
    super(helpText,null, MainCanvas.screenWidth - 30, MainCanvas.screenHeight - 60);
    setAnchor(3);
    setPosition(MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 + 10);
    color = 16777215;
    host = paramMainCanvas;
    visible = false;
  }
  
  public final void open()
  {
    visible = true;
    // Images are fetched only while bgImage is null, so reopening without close() reuses them
    // instead of requesting them again.
    if (bgImage == null)
    {
      bgImage = ResourceCache.getImage("/tBAA/back.png");
      helpImage = ResourceCache.getImage("/tBAA/bangzhu.png");
    }
  }
  
  private void close()
  {
    visible = false;
    // Releases both cache entries taken in open() and nulls the fields, so the next open() reloads
    // them.
    ResourceCache.releaseImage("/tBAA/back.png");
    ResourceCache.releaseImage("/tBAA/bangzhu.png");
    bgImage = null;
    helpImage = null;
  }
  
  public final void render(Graphics paramGraphics, int paramInt)
  {
    if (visible)
    {
      paramGraphics.drawImage(bgImage, 0, 0, 0);
      paramGraphics.drawImage(helpImage, (MainCanvas.screenWidth - helpImage.getWidth()) / 2, 5, 0);
      paramGraphics.setColor(16777215);
      super.render(paramGraphics, paramInt);
      // These masks are the ones MainMenuScreen uses for up and down. Each frame a held key moves
      // the text 6 pixels, and upward scrolling stops once scrollY reaches 0.
      if ((host.keys & 0x2) != 0 || (host.keys & 0x100000) != 0) {
        if (scrollY > 0) {
          super.scroll(-6);
        }
      }
      else if ((host.keys & 0x40) != 0 || (host.keys & 0x4000000) != 0)
      {
        // For example, screenHeight 208 gives a 148-pixel view, so with contentHeight 400
        // scrolling continues only while scrollY is below 252.
        if (scrollY + MainCanvas.screenHeight - 60 < contentHeight) {
          super.scroll(6);
        }
      }
      else if ((host.keys & 0x4000) != 0)
      {
        // close() runs before the menu is shown, so the images are released while visible turns
        // false.
        close();
        MainCanvas.state = 3;
        host.menu.show();
      }
    }
  }
}
