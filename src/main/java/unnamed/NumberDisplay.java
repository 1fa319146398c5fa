/*
 * Draws a non-negative integer with a 10-frame digit sprite. setValue splits the number into
 * digits, and draw paints them left to right.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 数字显示组件 — 贴图数字渲染
public final class NumberDisplay {

    private Sprite digitSprite = null;
    private byte[] digits;
    private int digitCount;

    public NumberDisplay() {
        if (digitSprite == null) {
            Image img = ResourceCache.getImage("/other/figure.png");
            digitSprite = new Sprite(img, 10, 1);
            ResourceCache.releaseImage("/other/figure.png");
            digits = new byte[10];
            setValue(0);
        }
    }

    // 从数字创建 digits[]
    public final void setValue(int n) {
        // Digits are stored least significant first, and digitCount ends as the index of the most
        // significant digit. For example, 407 gives {7, 0, 4} with digitCount 2. Negative input
        // shows 0.
        if (n >= 0) {
            digitCount = 0;
            while (n / 10 != 0) {
                digits[digitCount++] = (byte) (n % 10);
                n /= 10;
            }
            digits[digitCount] = (byte) n;
        } else {
            digitCount   = 0;
            digits[0] = 0;
        }
    }

    public final void draw(Graphics g, int x, int y) {
        int i = digitCount;
        int j = 0;
        // Walks from the top index down to 0, so the most significant digit is painted at the left
        // and each later digit one cell width further right.
        while (i >= 0) {
            digitSprite.paint(g, digits[i], x + digitSprite.cellWidth * j + 1, y);
            i--;
            j++;
        }
    }
}
