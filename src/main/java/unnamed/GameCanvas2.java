/*
 * Drives a millisecond timer on the MIDP event thread. While not paused, run re-queues itself with
 * Display.callSerially, fires the due rows of each ScrollList in slots and calls that list's
 * onTimer. The scheduling methods edit a row's three ints (flags, start time, delay) and keep each
 * list's rowCount in step. A list gets a slot when its first row goes live and frees it when its
 * last one ends. groups holds lists per draw layer for paint, keys is a bitmask kept by the key
 * callbacks, and pause and resume shift startTime so paused time is not counted.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCanvas2 extends Canvas implements Runnable {
  /**
   * Lists with at least one live row; freed indices are reused through freeSlots before slotCount
   * grows past 64.
   */
  public ScrollList[] slots = new ScrollList[64];
  private int slotCount = 0;
  /**
   * Stack of freed slot indices; freeTop is its top, and -1 means empty.
   */
  private int[] freeSlots = new int[64];
  private int freeTop = -1;
  /**
   * Up to 16 layers of up to 16 lists each; maxGroup is the highest layer ever added.
   */
  public ScrollList[][] groups = new ScrollList[16][];
  public int[] groupCounts = new int[16];
  public int maxGroup = -1;
  /**
   * Time of the last run pass; new rows take it as their start time, so their delay counts from
   * that pass and not from the call.
   */
  public int tick = 0;
  private long startTime = 0L;
  private long pauseTime = 0L;
  /**
   * Used wherever a null list is passed; it forwards its render and timer calls to drawLayer and
   * onEvent.
   */
  public ScrollList defaultList = null;
  public boolean paused = true;
  // True while a run is queued on the display, so resume starts no second loop.
  private boolean scheduled = false;
  /**
   * Bits 18–27 hold digits 0–9, 16 holds '#', 17 holds '*', 13 and 14 hold key codes -6 and -7,
   * and bits 1–12 hold game actions.
   */
  public int keys = 0;
  public MIDlet midlet = null;

  public GameCanvas2(MIDlet midlet) {
    this.midlet = midlet;
    this.setFullScreenMode(true);
    this.defaultList = new ScrollList(8) {
      public final void render(Graphics graphics, int layer) {
        GameCanvas2.this.drawLayer(graphics, layer);
      }

      public final void onTimer(int row, int delay) {
        GameCanvas2.this.onEvent(row, delay);
      }
    };
  }

  /**
   * Lower layers are painted first, so higher ones cover them; within a layer lists go from last
   * added to first, so the earliest added ends on top.
   */
  public void paint(Graphics graphics) {
    int group;
    for(group = 0; group <= this.maxGroup; ++group) {
      if (this.groupCounts[group] > 0) {
        for(int index = this.groupCounts[group]; --index >= 0; ) {
          if (this.groups[group][index] != null && this.groups[group][index].visible) {
            this.groups[group][index].render(graphics, group);
          }
        }
      }
    }

  }

  /**
   * Clearing keys on both visibility changes stops a key held across the change from staying set.
   */
  public void hideNotify() {
    this.keys = 0;
    this.pause();
  }

  public void showNotify() {
    this.keys = 0;
    this.resume();
  }

  // rows[n][0]: bit 31 set while scheduled, bit 30 while paused (the low 28 bits then hold
  // the elapsed time), bit 29 marks repeating rows; rows without it are dropped after firing once
  public void run() {
    // Cleared first so that this pass can queue the next one and resume does not queue a
    // duplicate.
    this.scheduled = false;
    if (!this.paused) {
      // Measured from startTime, which resume pushes forward, so paused periods are excluded.
      int now = (int)(System.currentTimeMillis() - this.startTime);
      int slot = this.slotCount;

      while (--slot >= 0) {
        if (this.slots[slot] == null) {
          continue;
        }

        ScrollList list = this.slots[slot];
        int row = list.rows.length;

        while (--row >= 0) {
          int[][] rows = list.rows;
          // Fires a live, unpaused row once the elapsed time reaches its delay. Worked example:
          // start 1000, delay 500 and now 1520 fires.
          if (rows[row][0] != 0 && (rows[row][0] & 1073741824) == 0 && now - rows[row][1] >= rows[row][2]) {
            if ((rows[row][0] & 536870912) == 0) {
              // A one-shot row is cleared on firing; if it was the list's last row, the list's
              // slot is freed.
              rows[row][0] = 0;
              list.rowCount--;
              if (list.rowCount <= 0) {
                int index = this.slotCount;

                while (--index >= 0) {
                  if (this.slots[index] == list) {
                    this.slots[index] = null;
                    this.freeSlots[++this.freeTop] = index;
                    break;
                  }
                }
              }
            } else {
              // A repeating row restarts from now, so any lateness is not carried into the next
              // interval.
              rows[row][1] = now;
            }

            // Called after the bookkeeping, so the callback can schedule the same row again.
            list.onTimer(row, rows[row][2]);
          }
        }
      }

      System.gc();
      this.tick = (int)(System.currentTimeMillis() - this.startTime);

      try {
        Thread.sleep(20L);
      } catch (InterruptedException e) {
      }

      Thread.yield();
      // The loop re-queues only if still unpaused, so a pause takes effect after the current pass.
      if (!this.paused) {
        this.scheduled = true;
        Display.getDisplay(this.midlet).callSerially(this);
      }

    }
  }

  public void keyPressed(int keyCode) {
    // While the -6 bit is set, any press releases it instead and is not itself recorded.
    if ((this.keys & 8192) != 0) {
      this.keyReleased(-6);
    } else if (keyCode != -10) {
      if (keyCode >= 48 && keyCode <= 57) {
        // Worked example: '5' is code 53, giving bit 23.
        this.keys |= 1 << keyCode - 30;
      } else if (keyCode == 35) {
        this.keys |= 65536;
      } else if (keyCode == 42) {
        this.keys |= 131072;
      } else if (keyCode == -6) {
        this.keys |= 8192;
      } else if (keyCode == -7) {
        this.keys |= 16384;
      } else {
        int gameAction = this.getGameAction(keyCode);
        if (gameAction >= 1 && gameAction <= 12) {
          this.keys |= 1 << gameAction;
        }
      }
    }

  }

  public void keyReleased(int keyCode) {
    if (keyCode >= 48 && keyCode <= 57) {
      // Digits 2, 4, 6 and 8 keep their bits on release; only hideNotify or showNotify clears
      // them.
      if (keyCode == 50 || keyCode == 52 || keyCode == 54 || keyCode == 56) {
        return;
      }

      this.keys &= ~(1 << keyCode - 30);
    } else if (keyCode == 35) {
      this.keys &= -65537;
    } else if (keyCode == 42) {
      this.keys &= -131073;
    } else if (keyCode == -6) {
      this.keys &= -8193;
    } else if (keyCode == -7) {
      this.keys &= -16385;
    } else {
      int gameAction;
      // The Canvas UP, LEFT, RIGHT and DOWN actions (1, 2, 5, 6) likewise stay set on release.
      if ((gameAction = this.getGameAction(keyCode)) >= 1 && gameAction <= 12 && gameAction != 1 && gameAction != 2 && gameAction != 5 && gameAction != 6) {
        this.keys &= ~(1 << gameAction);
      }
    }

  }

  public final void pause() {
    this.paused = true;
    this.pauseTime = System.currentTimeMillis();
  }

  public final void resume() {
    if (!this.paused) {
      return;
    }

    if (!this.scheduled) {
      this.scheduled = true;
      Display.getDisplay(this.midlet).callSerially(this);
    }

    this.paused = false;
    // Worked example: paused at 10000 and resumed at 13000 moves startTime forward by 3000.
    this.startTime += System.currentTimeMillis() - this.pauseTime;
  }

  /**
   * Puts the list into a slot if it had no live rows, grows rows until the index fits, and counts
   * the row only if it was empty, so rescheduling a live row is not counted twice.
   */
  public final void scheduleOnce(ScrollList list, int row, int delay) {
    if (list == null) {
      list = this.defaultList;
    }

    if (list.rowCount == 0) {
      if (this.freeTop >= 0) {
        this.slots[this.freeSlots[this.freeTop--]] = list;
      } else {
        this.slots[this.slotCount++] = list;
      }
    }

    for(; row >= list.rows.length; list.growRows()) {
    }

    if (list.rows[row][0] == 0) {
      list.rowCount++;
    }

    // Only bit 31 is set: a live one-shot row.
    list.rows[row][0] = Integer.MIN_VALUE;
    list.rows[row][1] = this.tick;
    list.rows[row][2] = delay;
  }

  /**
   * Restarts the row's countdown from the current clock; the row must already exist.
   */
  public final void stampRow(ScrollList list, int row) {
    if (list == null) {
      list = this.defaultList;
    }

    list.rows[row][1] = (int)(System.currentTimeMillis() - this.startTime);
  }

  public final void scheduleRepeat(ScrollList list, int row, int delay) {
    if (list == null) {
      list = this.defaultList;
    }

    if (list.rowCount == 0) {
      if (this.freeTop >= 0) {
        this.slots[this.freeSlots[this.freeTop--]] = list;
      } else {
        this.slots[this.slotCount++] = list;
      }
    }

    for(; row >= list.rows.length; list.growRows()) {
    }

    if (list.rows[row][0] == 0) {
      list.rowCount++;
    }

    // Bits 31 and 29: a live repeating row.
    list.rows[row][0] = -1610612736;
    list.rows[row][1] = this.tick;
    list.rows[row][2] = delay;
  }

  /**
   * Indices out of range and empty rows are ignored; clearing the last live row frees the list's
   * slot.
   */
  public final void cancelRow(ScrollList list, int row) {
    if (list == null) {
      list = this.defaultList;
    }

    if (list.rows.length > row) {
      if (list.rows[row][0] != 0) {
        list.rows[row][0] = 0;
        list.rowCount--;
        if (list.rowCount <= 0) {
          int index = this.slotCount;

          do {
            if (--index < 0) {
              return;
            }
          } while(this.slots[index] != list);

          this.slots[index] = null;
          this.freeSlots[++this.freeTop] = index;
        }

      }
    }
  }

  public final void setRowPaused(ScrollList list, int row, boolean pause) {
    if (list == null) {
      list = this.defaultList;
    }

    if (list.rows.length > row) {
      if (list.rows[row][0] != 0) {
        if (pause) {
          if ((list.rows[row][0] & 1073741824) != 0) {
            return;
          }

          // Stores the elapsed time with bit 30. Worked example: tick 5000 and start 4200 store
          // 800. Values must stay below 2^28 ms to keep clear of the flag bits.
          list.rows[row][0] |= 1073741824 + (this.tick - list.rows[row][1]);
        } else {
          if ((list.rows[row][0] & 1073741824) == 0) {
            return;
          }

          list.rows[row][1] = this.tick - (list.rows[row][0] & 268435455);
          // The start time is rebuilt from the stored elapsed time, then the mask keeps bits 31,
          // 29 and 28 and drops bit 30 and the count.
          list.rows[row][0] &= -1342177280;
        }

      }
    }
  }

  /**
   * Applies the per-row pause or resume to every row; only rows carrying bit 30 are resumed.
   */
  public final void setListPaused(ScrollList list, boolean pause) {
    if (list == null) {
      list = this.defaultList;
    }

    int row;
    if (pause) {
      for(row = list.rows.length; --row >= 0; ) {
        // A row that is already paused keeps the elapsed time it holds.
        if (list.rows[row][0] != 0 && (list.rows[row][0] & 1073741824) == 0) {
          list.rows[row][0] |= 1073741824 + (this.tick - list.rows[row][1]);
        }
      }
    } else {
      for(row = list.rows.length; --row >= 0; ) {
        if ((list.rows[row][0] & 1073741824) != 0) {
          list.rows[row][1] = this.tick - (list.rows[row][0] & 268435455);
          list.rows[row][0] &= -1342177280;
        }
      }
    }

  }

  /**
   * Allocates a layer's array on first use and appends the list only if it is not already in that
   * layer.
   */
  public final void addToGroup(ScrollList list, int group) {
    if (group > this.maxGroup) {
      this.maxGroup = group;
    }

    if (this.groupCounts[group] == 0 && this.groups[group] == null) {
      this.groups[group] = new ScrollList[16];
      this.groups[group][this.groupCounts[group]++] = list == null ? this.defaultList : list;
    } else {
      if (list == null) {
        list = this.defaultList;
      }

      int index = this.groupCounts[group];

      do {
        if (--index < 0) {
          this.groups[group][this.groupCounts[group]++] = list == null ? this.defaultList : list;
          return;
        }
      } while(list != this.groups[group][index]);

    }
  }

  /**
   * Removes every occurrence, shifting later entries down; the downward scan has already checked
   * the entries that shift.
   */
  public final void removeFromGroup(ScrollList list, int group) {
    if (list == null) {
      list = this.defaultList;
    }

    int index = this.groupCounts[group];

    while(true) {
      do {
        if (--index < 0) {
          return;
        }
      } while(list != this.groups[group][index]);

      --this.groupCounts[group];
      System.arraycopy(this.groups[group], index + 1, this.groups[group], index, this.groupCounts[group] - index);
      this.groups[group][this.groupCounts[group]] = null;
    }
  }

  /**
   * Empty here; defaultList forwards its render and timer calls to these two methods.
   */
  public void drawLayer(Graphics graphics, int layer) {
  }

  public void onEvent(int row, int delay) {
  }
}
