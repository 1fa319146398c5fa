/*
 * Models one fighter in three steps. resetStage binds the stage's tables from BattleScene and
 * builds a right-facing and a left-facing sprite from that stage's images. reset restores the
 * round state and the start position. On each tick, advanceFrame or advanceWalkFrame picks a frame
 * index, and draw paints that frame part by part. The picked index goes into both frameSeqs and
 * frameOffsets, so each must have an entry for every frame the idle, walk, hurt and block tables
 * can yield. startAttack and startJump set busy, which also stops both frame pickers until it is
 * cleared.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One fighter, either the player or the opponent, holding the per-stage frame tables, animation
 * state and position; resetStage must run before reset or draw because both read sprite and the
 * tables.
 */
public final class Character {
  /**
   * Used here only to set phase to 1 when the player's hit stun ends.
   */
  private GameCanvas game = null;
  /**
   * Replaced on each resetStage with a wrapper around bodyAnim; draw writes the screen position
   * into its posX and posY, and reset reads its width to place the opponent.
   */
  public CollisionSprite sprite = null;
  private Image image = null;
  /**
   * Painted when facingRight is true; leftAnim is painted otherwise, and both index parts the same
   * way.
   */
  public Sprite bodyAnim = null;
  private Image leftImage = null;
  public Sprite leftAnim = null;
  /**
   * Part rectangles for the stage's first sheet; both sprites are built from this table.
   */
  public short[][] frameBounds = null;
  /**
   * Part rectangles for the second sheet, used by stages 0, 2, 3 and 4; stages 1 and 5 do not
   * assign it, so it keeps whatever an earlier stage left.
   */
  public short[][] frameBoundsB = null;
  public byte[][] frameSeqs = null;
  public byte[] currentSeq = null;
  /**
   * One row per frame, read in triples: entry 0 is the right-facing x offset, 1 the left-facing x
   * offset, 2 the y offset; triple n (n ≥ 1) holds extra offsets for part n.
   */
  public byte[][] frameOffsets = null;
  /**
   * Scratch copy of the current frame's offset row, set at the start of each draw.
   */
  public byte[] frameCounter = null;
  /**
   * Per-stage frame lists ended by -1; walkPos and idlePos index them across ticks.
   */
  private byte[] walkSeq = null;
  private byte[] idleSeq = null;
  public byte[] comboFrames = null;
  /**
   * Index into currentSeq while draw walks the parts of one frame; restarted at 0 on every draw.
   */
  private byte seqPos;
  /**
   * Not cleared by reset or resetStage, so a cycle carries on where it stopped.
   */
  private byte walkPos;
  private byte idlePos;
  public byte walkSpeed;
  public byte frame;
  /**
   * Starts at 69 after both resetStage and reset.
   */
  public byte health;
  public byte timerFrame;
  public byte nextState;
  public byte jumpDir;
  public int lastY;
  public int x;
  public int y;
  public boolean busy;
  public boolean comboing;
  public boolean stunned;
  public boolean queued;
  public boolean grabbed;
  public byte specialIndex;
  /**
   * Three per-stage values written by resetStage; the array is allocated once, in the constructor.
   */
  public short[] cooldowns = null;
  public boolean active;
  public boolean facingRight;
  public boolean knocked;
  public boolean blocking;
  public boolean shielded;
  public byte stage;
  public byte attack;
  public byte defense;
  public byte meter;
  public boolean controllable;
  public boolean visible;
  public boolean hitLanded;
  public boolean grounded;
  public boolean walking;
  public boolean isPlayer;
  public boolean ghost;
  public boolean hurtShown;
  /**
   * Screen coordinates of the part being painted; after draw they hold the last part's position.
   */
  public int attackX;
  public int drawY;

  /**
   * Only sets up the owner, the side and the cooldown array; resetStage must run before the
   * fighter can be drawn.
   */
  public Character(GameCanvas game, boolean isPlayer) {
    this.game = game;
    this.isPlayer = isPlayer;
    this.cooldowns = new short[3];
  }

  /**
   * Each case binds the stage's tables and loads the right-facing sheets into bodyAnim and the
   * left-facing sheets into leftAnim, then sets size, cooldowns and stats. A stage with no
   * matching case keeps the previous stage's tables and sprites.
   */
  public final void resetStage(int stage) {
    this.stage = (byte)stage;
    switch (this.stage) {
    case 0:
      this.frameBounds = BattleScene.frameBounds0;
      this.frameBoundsB = BattleScene.frameBoundsB0;
      this.frameSeqs = BattleScene.frameSeqs0;
      this.frameOffsets = BattleScene.frameOffsets0;
      // Each image is released from the cache as soon as the Sprite has taken it. The field is
      // then reused for the second sheet and nulled, so this object keeps no reference of its own.
      this.image = ResourceCache.getImage("/other/m0_1.png");
      this.bodyAnim = new Sprite(this.image, this.frameBounds);
      ResourceCache.releaseImage("/other/m0_1.png");
      this.image = ResourceCache.getImage("/other/m0_2.png");
      this.bodyAnim.addFrames(this.image, this.frameBoundsB);
      ResourceCache.releaseImage("/other/m0_2.png");
      this.image = null;
      this.leftImage = ResourceCache.getImage("/other/leftm0_1.png");
      this.leftAnim = new Sprite(this.leftImage, this.frameBounds);
      ResourceCache.releaseImage("/other/leftm0_1.png");
      this.leftImage = ResourceCache.getImage("/other/leftm0_2.png");
      this.leftAnim.addFrames(this.leftImage, this.frameBoundsB);
      ResourceCache.releaseImage("/other/leftm0_2.png");
      this.leftImage = null;
      // A fresh wrapper per stage, so any position stored in the old one is lost.
      this.sprite = new CollisionSprite(this.bodyAnim);
      this.sprite.width = 22;
      this.sprite.height = 48;
      this.cooldowns[0] = 100;
      this.cooldowns[1] = 150;
      this.cooldowns[2] = 150;
      this.attack = 5;
      this.defense = 3;
      break;
    case 1:
      // One sheet only for this stage, so no second bounds table is bound or appended.
      this.frameBounds = BattleScene.frameBounds1;
      this.frameSeqs = BattleScene.frameSeqs1;
      this.frameOffsets = BattleScene.frameOffsets1;
      this.image = ResourceCache.getImage("/other/m1_1.png");
      this.bodyAnim = new Sprite(this.image, this.frameBounds);
      ResourceCache.releaseImage("/other/m1_1.png");
      this.image = null;
      this.leftImage = ResourceCache.getImage("/other/leftm1_1.png");
      this.leftAnim = new Sprite(this.leftImage, this.frameBounds);
      ResourceCache.releaseImage("/other/leftm1_1.png");
      this.leftImage = null;
      this.sprite = new CollisionSprite(this.bodyAnim);
      this.sprite.width = 30;
      this.sprite.height = 46;
      this.cooldowns[0] = 100;
      this.cooldowns[1] = 70;
      this.cooldowns[2] = 70;
      this.attack = 5;
      this.defense = 3;
      break;
    case 2:
      this.frameBounds = BattleScene.frameBounds2;
      this.frameBoundsB = BattleScene.frameBoundsB2;
      this.frameSeqs = BattleScene.frameSeqs2;
      this.frameOffsets = BattleScene.frameOffsets2;
      this.image = ResourceCache.getImage("/other/m2_1.png");
      this.bodyAnim = new Sprite(this.image, this.frameBounds);
      ResourceCache.releaseImage("/other/m2_1.png");
      this.image = ResourceCache.getImage("/other/m2_2.png");
      this.bodyAnim.addFrames(this.image, this.frameBoundsB);
      ResourceCache.releaseImage("/other/m2_2.png");
      this.image = null;
      this.leftImage = ResourceCache.getImage("/other/leftm2_1.png");
      this.leftAnim = new Sprite(this.leftImage, this.frameBounds);
      ResourceCache.releaseImage("/other/leftm2_1.png");
      this.leftImage = ResourceCache.getImage("/other/leftm2_2.png");
      this.leftAnim.addFrames(this.leftImage, this.frameBoundsB);
      ResourceCache.releaseImage("/other/leftm2_2.png");
      this.leftImage = null;
      this.sprite = new CollisionSprite(this.bodyAnim);
      this.sprite.width = 33;
      this.sprite.height = 45;
      this.cooldowns[0] = 100;
      this.cooldowns[1] = 100;
      this.cooldowns[2] = 200;
      this.attack = 7;
      this.defense = 2;
      break;
    case 3:
      this.frameBounds = BattleScene.frameBounds3;
      this.frameBoundsB = BattleScene.frameBoundsB3;
      this.frameSeqs = BattleScene.frameSeqs3;
      this.frameOffsets = BattleScene.frameOffsets3;
      this.image = ResourceCache.getImage("/other/m3_1.png");
      this.bodyAnim = new Sprite(this.image, this.frameBounds);
      ResourceCache.releaseImage("/other/m3_1.png");
      this.image = ResourceCache.getImage("/other/m3_2.png");
      this.bodyAnim.addFrames(this.image, this.frameBoundsB);
      ResourceCache.releaseImage("/other/m3_2.png");
      this.image = null;
      this.leftImage = ResourceCache.getImage("/other/leftm3_1.png");
      this.leftAnim = new Sprite(this.leftImage, this.frameBounds);
      ResourceCache.releaseImage("/other/leftm3_1.png");
      this.leftImage = ResourceCache.getImage("/other/leftm3_2.png");
      this.leftAnim.addFrames(this.leftImage, this.frameBoundsB);
      ResourceCache.releaseImage("/other/leftm3_2.png");
      this.leftImage = null;
      this.sprite = new CollisionSprite(this.bodyAnim);
      this.sprite.width = 40;
      this.sprite.height = 48;
      this.cooldowns[0] = 100;
      this.cooldowns[1] = 70;
      this.cooldowns[2] = 70;
      this.attack = 7;
      this.defense = 2;
      break;
    case 4:
      this.frameBounds = BattleScene.frameBounds4;
      this.frameBoundsB = BattleScene.frameBoundsB4;
      this.frameSeqs = BattleScene.frameSeqs4;
      this.frameOffsets = BattleScene.frameOffsets4;
      this.image = ResourceCache.getImage("/other/m4_1.png");
      this.bodyAnim = new Sprite(this.image, this.frameBounds);
      ResourceCache.releaseImage("/other/m4_1.png");
      this.image = ResourceCache.getImage("/other/m4_2.png");
      this.bodyAnim.addFrames(this.image, this.frameBoundsB);
      ResourceCache.releaseImage("/other/m4_2.png");
      this.image = null;
      this.leftImage = ResourceCache.getImage("/other/leftm4_1.png");
      this.leftAnim = new Sprite(this.leftImage, this.frameBounds);
      ResourceCache.releaseImage("/other/leftm4_1.png");
      this.leftImage = ResourceCache.getImage("/other/leftm4_2.png");
      this.leftAnim.addFrames(this.leftImage, this.frameBoundsB);
      ResourceCache.releaseImage("/other/leftm4_2.png");
      this.leftImage = null;
      this.sprite = new CollisionSprite(this.bodyAnim);
      this.sprite.width = 40;
      this.sprite.height = 46;
      this.cooldowns[0] = 100;
      this.cooldowns[1] = 100;
      this.cooldowns[2] = 100;
      this.attack = 7;
      this.defense = 2;
      break;
    case 5:
      this.frameBounds = BattleScene.frameBounds5;
      this.frameSeqs = BattleScene.frameSeqs5;
      this.frameOffsets = BattleScene.frameOffsets5;
      this.image = ResourceCache.getImage("/other/m5_1.png");
      this.bodyAnim = new Sprite(this.image, this.frameBounds);
      ResourceCache.releaseImage("/other/m5_1.png");
      this.image = ResourceCache.getImage("/other/m5_2.png");
      // Stage 5 appends its second sheet with addTiles(…, 1, 1) instead of a bounds table.
      this.bodyAnim.addTiles(this.image, 1, 1);
      ResourceCache.releaseImage("/other/m5_2.png");
      this.image = null;
      this.leftImage = ResourceCache.getImage("/other/leftm5_1.png");
      this.leftAnim = new Sprite(this.leftImage, this.frameBounds);
      ResourceCache.releaseImage("/other/leftm5_1.png");
      this.leftImage = ResourceCache.getImage("/other/leftm5_2.png");
      this.leftAnim.addTiles(this.leftImage, 1, 1);
      ResourceCache.releaseImage("/other/leftm5_2.png");
      this.leftImage = null;
      this.sprite = new CollisionSprite(this.bodyAnim);
      this.sprite.width = 46;
      this.sprite.height = 48;
      this.cooldowns[0] = 150;
      this.cooldowns[1] = 100;
      this.cooldowns[2] = 70;
      this.attack = 5;
      this.defense = 3;
    }

    // Same health start value as reset, so a fresh stage and a restarted round both begin the count
    // from 69.
    this.walkSpeed = 4;
    this.health = 69;
    // walkPos and idlePos are not reset here, so the new stage's cycles start at the old
    // positions.
    this.walkSeq = BattleScene.walkSequences[this.stage];
    this.idleSeq = BattleScene.idleSequences[this.stage];
    this.comboFrames = BattleScene.comboSequences[this.stage];
  }

  /**
   * Drops the animation references so their frames can be collected; draw and reset need resetStage
   * again after this.
   */
  public final void clearAnims() {
    this.bodyAnim = null;
    this.leftAnim = null;
    this.sprite = null;
  }

  /**
   * Restores the flags, counters, health and meter for a new round and places the fighter.
   * hurtShown, hitLanded, walkPos, idlePos, stage and the stats are left as they were.
   */
  public final void reset() {
    this.controllable = true;
    this.visible = true;
    this.busy = false;
    this.stunned = false;
    this.comboing = false;
    this.queued = false;
    this.walking = false;
    this.knocked = false;
    this.active = false;
    this.ghost = false;
    this.grounded = false;
    this.blocking = false;
    this.shielded = false;
    this.frame = 0;
    this.timerFrame = 0;
    this.nextState = 0;
    this.health = 69;
    this.meter = 0;
    if (this.isPlayer) {
      this.facingRight = true;
      this.setPosition(80, MainCanvas.screenHeight - 80);
    } else {
      this.facingRight = false;
      this.setPosition(80 + MainCanvas.screenWidth - this.sprite.width, MainCanvas.screenHeight - 80);
    }
  }

  /**
   * lastY starts equal to y, so the first comparison of the two sees no vertical movement.
   */
  private void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
    this.lastY = this.y;
  }

  /**
   * Converts world to screen coordinates by subtracting the camera, then paints each listed part
   * of the current frame with the sprite for the current facing.
   */
  public final void draw(Graphics graphics, int cameraX, int cameraY) {
    if (this.visible) {
      // frame must be a valid index into both frameOffsets and frameSeqs.
      this.frameCounter = this.frameOffsets[this.frame];
      this.currentSeq = this.frameSeqs[this.frame];
      this.seqPos = 0;
      this.sprite.posX = this.x - cameraX;
      this.sprite.posY = this.y - cameraY;
      // each frame is a zero-terminated list of 1-based part indices
      while (this.currentSeq[this.seqPos] != 0) {
        if (this.facingRight) {
          if (this.seqPos > 0) {
            // Part 0 uses only the frame's base offset; later parts add their own triple. Worked
            // example: posX 50, base x 3 and triple-1 x 4 put part 1 at x 57. The y offset follows
            // the same rule with entry 2.
            this.attackX = this.sprite.posX + this.frameCounter[0] + this.frameCounter[this.seqPos * 3];
            this.drawY = this.sprite.posY + this.frameCounter[2] + this.frameCounter[this.seqPos * 3 + 2];
          } else {
            this.attackX = this.sprite.posX + this.frameCounter[0];
            this.drawY = this.sprite.posY + this.frameCounter[2];
          }

          // Parts are stored 1-based because 0 ends the list, so 1 is subtracted to get the
          // sprite's part index.
          this.bodyAnim.paintFlipped(graphics, this.currentSeq[this.seqPos] - 1, this.attackX, this.drawY);
        } else {
          if (this.seqPos > 0) {
            // Facing left switches to the left-facing x entries (1 and n·3+1); the y math is the
            // same as facing right.
            this.attackX = this.sprite.posX + this.frameCounter[1] + this.frameCounter[this.seqPos * 3 + 1];
            this.drawY = this.sprite.posY + this.frameCounter[2] + this.frameCounter[this.seqPos * 3 + 2];
          } else {
            this.attackX = this.sprite.posX + this.frameCounter[1];
            this.drawY = this.sprite.posY + this.frameCounter[2];
          }

          this.leftAnim.paintFlipped(graphics, this.currentSeq[this.seqPos] - 1, this.attackX, this.drawY);
        }

        ++this.seqPos;
      }
    }

  }

  /**
   * Only starts when neither flag is already set, so repeated calls during one sequence do not
   * restart timerFrame.
   */
  public final void startAttack() {
    if (!this.busy && !this.comboing) {
      this.busy = true;
      this.comboing = true;
      this.timerFrame = 0;
      this.nextState = 0;
    }
  }

  /**
   * Starts a jump attack. Unlike startAttack this always restarts, cancelling any attack and
   * recording the jump direction (1 left, 2 right, 0 up).
   */
  public final void startJump(int jumpDir) {
    if (this.comboing) {
      this.comboing = false;
    }

    // Clears hitLanded for the new jump and sets busy, which keeps advanceFrame and
    // advanceWalkFrame from changing frame while it runs.
    this.hitLanded = false;
    this.busy = true;
    this.stunned = true;
    this.timerFrame = 0;
    this.nextState = 0;
    this.jumpDir = (byte)jumpDir;
  }

  /**
   * Picks the next frame while not walking; advanceWalkFrame covers the walking case, so exactly
   * one of the two acts per tick.
   */
  public final void advanceFrame() {
    // Nothing changes while busy or uncontrollable, so an attack or a jump keeps the frame its own
    // code sets.
    if (this.controllable && !this.busy && !this.walking) {
      // Hit stun takes two ticks: the first shows the hurt frame and sets hurtShown, the second
      // ends the stun and, for the player, moves the game to phase 1.
      if (this.knocked && !this.active) {
        // On the tick that ends the stun, knocked is already false by the idle check below, so
        // that same tick also picks an idle frame.
        if (this.hurtShown) {
          this.knocked = false;
          this.ghost = true;
          if (this.isPlayer) {
            this.game.phase = 1;
          }
        } else {
          this.frame = BattleScene.hurtFrames[this.stage];
          this.hurtShown = true;
        }
      }

      // Runs after the hurt step, so the block frame wins if both knocked and blocking are set.
      if (this.blocking) {
        this.frame = BattleScene.blockFrames[this.stage];
      }

      if (!this.knocked && !this.blocking) {
        // The -1 end marker wraps the position to 0 before reading. Worked example: for {4, 5, 6,
        // -1} the frames go 4, 5, 6, 4, 5…
        if (this.idleSeq[this.idlePos] == -1) {
          this.idlePos = 0;
        }

        this.frame = this.idleSeq[this.idlePos];
        // idlePos is a byte, so a sequence longer than 127 entries would overflow it.
        ++this.idlePos;
      }
    }

  }

  /**
   * Same wrap-on-minus-one cycle as the idle sequence, over walkSeq with walkPos, and it runs only
   * while walking.
   */
  public final void advanceWalkFrame() {
    if (this.controllable && !this.busy && this.walking) {
      if (this.walkSeq[this.walkPos] == -1) {
        this.walkPos = 0;
      }

      this.frame = this.walkSeq[this.walkPos];
      ++this.walkPos;
    }

  }
}
