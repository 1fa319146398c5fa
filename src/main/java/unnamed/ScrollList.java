/*
 * Base for drawable lists: holds rows of three ints, grows them on demand, and turns a
 * Graphics-style anchor into drawing offsets. Subclasses override render and onTimer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Row storage plus anchor-based positioning. Subclasses supply drawing and timed-row handling.
 */
public class ScrollList {

    public int[][]  rows    = null;
    public int rowCount  = 0;

    // === 变量 ===
    public boolean visible = true;
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public int anchor  = 20;

    // === 基本方法 ===
    public ScrollList() {
        this(4);
    }

    public ScrollList(int initialRows) {
        rows = new int[initialRows][3];
    }

    // 由子类覆盖
    public void onTimer(int row, int delay) {
    }

    // 渲染由子类实现
    public void render(Graphics g, int tick) {
    }

    // 按锚点计算绘制偏移
    public void setAnchor(int newAnchor) {
        // The offsets come from width and height as they are now, so the size must be set before
        // this is called. The bits follow the Graphics constants: 1 HCENTER, 8 RIGHT, 2 VCENTER,
        // 32 BOTTOM. For example, width 100 with anchor 1 gives offsetX -50, while the default 20
        // (TOP|LEFT) gives zero offsets.
        anchor = newAnchor;
        offsetX = 0;
        offsetY = 0;
        if ((newAnchor & 1) != 0) {
            offsetX = -(width  >> 1);
        } else if ((newAnchor & 8) != 0) {
            offsetX = -width;
        }
        if        ((newAnchor & 2)  != 0) {
            offsetY = -(height >> 1);
        } else if ((newAnchor & 32) != 0) {
            offsetY = -height;
        }
    }

    // 增加容量
    public final void growRows() {
        // Doubles the capacity. arraycopy copies the row references, so existing rows are shared
        // with the new array, and the added slots get fresh zeroed rows.
        int[][] tmp = new int[rows.length * 2][3];
        System.arraycopy(rows, 0, tmp, 0, rows.length);
        rows = tmp;
    }
}
