/*
 * Shows a scrollable about text over a background image and a horizontally centred logo. The
 * images are loaded by show and released by hide. render both draws and polls the owner's key bits
 * on every frame: up or down scrolls the text 2 pixels within its bounds, and bit 14 hides the
 * screen and shows the owner's menu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 关于画面
public final class AboutScreen extends TextArea {

    // 关于文本
    public static String aboutText = "名称：生死格斗-地狱之门\n版本号：V1.0\n发行商：\n示例娱乐工作室\n客服电话：\n000-00000000\n客服邮箱：\nsupport@publisher.example\n网址：\nhttp://www.publisher.example/wap";

    public MainCanvas owner;
    public Image backImage = null;
    public Image logoImage;

    public AboutScreen(MainCanvas canvas) {
        super(aboutText, null, MainCanvas.screenWidth - 30, MainCanvas.screenHeight - 60);
        // Anchor 3 sets bits 1 and 2, which ScrollList.setAnchor turns into offsets of minus half
        // the width and height, so the box is centred on the point given to setPosition.
        setAnchor(1 << 1 | 1 << 0);
        // 位置
        setPosition(MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 + 10);
        color   = 0xffffff;
        owner   = canvas;
        visible = false;
    }

    // === 基本方法 ===
    public final void show() {
        visible = true;
        // Because of this guard, repeated show calls reuse the loaded images; hide nulls them, so
        // the next show loads them again.
        if (backImage == null) {
            backImage = ResourceCache.getImage("/tBAA/back.png");
            logoImage = ResourceCache.getImage("/tBAA/guanyu.png");
        }
    }

    /**
     * Releases both cache entries and drops the references, so a hidden screen holds no images
     * until show runs again.
     */
    private void hide() {
        visible = false;
        ResourceCache.releaseImage("/tBAA/back.png");
        ResourceCache.releaseImage("/tBAA/guanyu.png");
        backImage = null;
        logoImage = null;
    }

    public final void render(Graphics g, int tick) {
        // The images are loaded only by show, which also sets visible, so this check keeps render
        // away from null images.
        if (!visible) return;
        g.drawImage(backImage, 0, 0, 0);
        g.drawImage(logoImage, (MainCanvas.screenWidth
        - logoImage.getWidth()) / 2, 5, 0);

        g.setColor(0xffffff);

        // 绘制文本
        super.render(g, tick);

        // Bits 1 and 20 are the up game action and the '2' key, using the layout
        // GameCanvas.onGameRelease clears. Holding either key scrolls on every render.
        if (((owner.keys & 2) != 0)
        || ((owner.keys & 0x100000) != 0)) {
            if (scrollY > 0) super.scroll(-2);
        } else if (((owner.keys & 0x40) != 0)
        || ((owner.keys & 0x4000000) != 0)) {
            // screenHeight - 60 is the text height passed to the superclass, so scrolling stops
            // once the last line is in view.
            if (scrollY + MainCanvas.screenHeight - 60 < contentHeight) {
                super.scroll(2);
            }
        } else if (((owner.keys & 0x4000) != 0)) {
            hide();
            owner.menu.show();
        }
    }
}
