package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One fighter, either the player or the opponent, holding the per-stage frame tables, animation
 * state and position; setStage must run before reset or draw because both read sprite and the
 * tables.
 */
public final class Character {
  private GameCanvas game = null;
  public CollisionSprite sprite = null;
  private Image image = null;
  public Sprite bodyAnim = null;
  private Image leftImage = null;
  public Sprite leftAnim = null;
  public short[][] frameBounds = null;
  public short[][] frameBoundsB = null;
  public byte[][] frameSeqs = null;
  public byte[] currentSeq = null;
  public byte[][] frameOffsets = null;
  public byte[] currentOffsets = null;
  private byte[] idleSeq = null;
  private byte[] walkSeq = null;
  public byte[] dmgBoxes = null;
  private byte seqPos;
  private byte altSeqPos;
  private byte walkPos;
  public byte state;
  public byte frame;
  public byte timer;
  public byte hitTimer;
  public byte hitPhase;
  public byte hitType;
  public int lastY;
  public int x;
  public int y;
  public boolean dying;
  public boolean attacking;
  public boolean hurt;
  public boolean stunned;
  public boolean spawned;
  public byte dir;
  public short[] cooldowns = null;
  public boolean active;
  public boolean facingRight;
  public boolean charging;
  public boolean blocking;
  public boolean shielded;
  public byte stage;
  public byte special;
  public byte layer;
  public byte fallen;
  public boolean alive;
  public boolean visible;
  public boolean reload;
  public boolean grounded;
  public boolean walking;
  public boolean isPlayer;
  public boolean recovering;
  public boolean ready;
  public int drawX;
  public int drawY;

  public Character(GameCanvas game, boolean isPlayer) {
    this.game = game;
    this.isPlayer = isPlayer;
    this.cooldowns = new short[3];
  }

  /**
   * Chooses the stage's tables, images and hitbox size; stages other than 0 to 5 pick no tables,
   * yet the tail still indexes the per-stage arrays with this value.
   */
  public final void setStage(int stage) {
    this.stage = (byte)stage;
    switch (this.stage) {
    case 0:
      // Cases 1 and 5 never set frameBoundsB, so it keeps whatever an earlier stage left there.
      this.frameBounds = GameData.stanceBoxes;
      this.frameBoundsB = GameData.strikeBoxes;
      this.frameSeqs = GameData.guardFrames;
      this.frameOffsets = GameData.hurtBoxes;
      // Each image is released right after its frames are built, so the Sprite must have taken
      // what it needs; the field is then nulled so the character holds no image itself.
      this.image = ResourceCache.getImage("/other/m0_1.png");
      this.bodyAnim = new Sprite(this.image, this.frameBounds);
      ResourceCache.releaseImage("/other/m0_1.png");
      // Second sheet adds frames after the first, so part indices in frameSeqs run on past the
      // first sheet's count.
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
      // The collision size is set by hand here rather than taken from the frames.
      this.sprite = new CollisionSprite(this.bodyAnim);
      this.sprite.width = 22;
      this.sprite.height = 48;
      this.cooldowns[0] = 100;
      this.cooldowns[1] = 150;
      this.cooldowns[2] = 150;
      this.special = 5;
      this.layer = 3;
      break;
    case 1:
      this.frameBounds = GameData.dashBoxes;
      this.frameSeqs = GameData.specialSteps;
      this.frameOffsets = GameData.kickSteps;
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
      this.special = 5;
      this.layer = 3;
      break;
    case 2:
      this.frameBounds = GameData.pushBoxes;
      this.frameBoundsB = GameData.comboSteps;
      this.frameSeqs = GameData.recoilTable;
      this.frameOffsets = GameData.blockSteps;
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
      this.special = 7;
      this.layer = 2;
      break;
    case 3:
      this.frameBounds = GameData.throwBoxes;
      this.frameBoundsB = GameData.hitFrameIndex;
      this.frameSeqs = GameData.knockbackTable;
      this.frameOffsets = GameData.throwOffsets;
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
      this.special = 7;
      this.layer = 2;
      break;
    case 4:
      this.frameBounds = GameData.punchSteps;
      this.frameBoundsB = GameData.punchFramesB;
      this.frameSeqs = GameData.overheadBoxes;
      this.frameOffsets = GameData.punchOffsets;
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
      this.special = 7;
      this.layer = 2;
      break;
    case 5:
      this.frameBounds = GameData.lowBoxes;
      this.frameSeqs = GameData.lowSteps;
      this.frameOffsets = GameData.projectileSteps;
      this.image = ResourceCache.getImage("/other/m5_1.png");
      this.bodyAnim = new Sprite(this.image, this.frameBounds);
      ResourceCache.releaseImage("/other/m5_1.png");
      this.image = ResourceCache.getImage("/other/m5_2.png");
      // This stage appends its second sheet as tiles of one by one instead of as a bounds table.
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
      this.special = 5;
      this.layer = 3;
    }

    // Same timer start value as reset, so a fresh stage and a restarted round both begin the count
    // from 69.
    this.state = 4;
    this.timer = 69;
    // These three per-stage tables are read whatever case ran above, so stage must be a valid
    // index into them.
    this.idleSeq = GameData.dashSequences[this.stage];
    this.walkSeq = GameData.jumpSequences[this.stage];
    this.dmgBoxes = GameData.moveSequences[this.stage];
  }

  /**
   * Drops the animation references so their frames can be collected; draw and reset need setStage
   * again after this.
   */
  public final void clearAnims() {
    this.bodyAnim = null;
    this.leftAnim = null;
    this.sprite = null;
  }

  /**
   * Clears every action flag and puts the fighter back at its side of the screen; sprite must
   * exist because the opponent's start position uses its width.
   */
  public final void reset() {
    this.alive = true;
    this.visible = true;
    this.dying = false;
    this.hurt = false;
    this.attacking = false;
    this.stunned = false;
    this.walking = false;
    this.charging = false;
    this.active = false;
    this.recovering = false;
    this.grounded = false;
    this.blocking = false;
    this.shielded = false;
    this.frame = 0;
    this.hitTimer = 0;
    this.hitPhase = 0;
    this.timer = 69;
    this.fallen = 0;
    if (this.isPlayer) {
      this.facingRight = true;
      this.setPosition(80, MainCanvas.screenHeight - 80);
    } else {
      this.facingRight = false;
      // The opponent mirrors the player's 80 pixel inset, its right edge at 80 plus the screen
      // width, e.g. 80 + 240 - 22 = 298 for stage 0.
      this.setPosition(80 + MainCanvas.screenWidth - this.sprite.width, MainCanvas.screenHeight - 80);
    }
  }

  private void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
    // lastY starts equal to y so the first vertical change is measured from the spawn point.
    this.lastY = this.y;
  }

  public final void draw(Graphics graphics, int cameraX, int cameraY) {
    if (this.visible) {
      // Offsets row layout: [0] right facing x, [1] left facing x, [2] y for the base part, then
      // three values per later part at seqPos*3, seqPos*3+1, seqPos*3+2.
      this.currentOffsets = this.frameOffsets[this.frame];
      this.currentSeq = this.frameSeqs[this.frame];
      this.seqPos = 0;
      this.sprite.x = this.x - cameraX;
      this.sprite.y = this.y - cameraY;
      // each frame is a zero-terminated list of 1-based part indices
      while (this.currentSeq[this.seqPos] != 0) {
        // The later parts add their own offset to the base one, the first part uses only the base,
        // so part positions are relative to the frame origin.
        if (this.facingRight) {
          if (this.seqPos > 0) {
            this.drawX = this.sprite.x + this.currentOffsets[0] + this.currentOffsets[this.seqPos * 3];
            this.drawY = this.sprite.y + this.currentOffsets[2] + this.currentOffsets[this.seqPos * 3 + 2];
          } else {
            this.drawX = this.sprite.x + this.currentOffsets[0];
            this.drawY = this.sprite.y + this.currentOffsets[2];
          }

          // Part indices are stored 1-based because 0 ends the list, hence the minus one.
          this.bodyAnim.paintFlipped(graphics, this.currentSeq[this.seqPos] - 1, this.drawX, this.drawY);
        } else {
          if (this.seqPos > 0) {
            this.drawX = this.sprite.x + this.currentOffsets[1] + this.currentOffsets[this.seqPos * 3 + 1];
            this.drawY = this.sprite.y + this.currentOffsets[2] + this.currentOffsets[this.seqPos * 3 + 2];
          } else {
            this.drawX = this.sprite.x + this.currentOffsets[1];
            this.drawY = this.sprite.y + this.currentOffsets[2];
          }

          this.leftAnim.paintFlipped(graphics, this.currentSeq[this.seqPos] - 1, this.drawX, this.drawY);
        }

        ++this.seqPos;
      }
    }

  }

  /**
   * Only starts when neither flag is already set, so repeated calls during one sequence do not
   * restart hitTimer.
   */
  public final void startHurt() {
    if (!this.dying && !this.attacking) {
      this.dying = true;
      this.attacking = true;
      this.hitTimer = 0;
      this.hitPhase = 0;
    }
  }

  /**
   * Unlike startHurt this always restarts, cancelling any attack and recording the kind of hit.
   */
  public final void takeHit(int hitType) {
    if (this.attacking) {
      this.attacking = false;
    }

    this.reload = false;
    this.dying = true;
    this.hurt = true;
    this.hitTimer = 0;
    this.hitPhase = 0;
    this.hitType = (byte)hitType;
  }

  /**
   * Picks the next frame while not walking; advanceAltFrame covers the walking case, so exactly
   * one of the two acts per tick.
   */
  public final void advanceFrame() {
    if (this.alive && !this.dying && !this.walking) {
      // Charging takes two ticks: the first shows the reset frame and sets ready, the second ends
      // the charge and, for the player, moves the game to phase 1.
      if (this.charging && !this.active) {
        if (this.ready) {
          this.charging = false;
          this.recovering = true;
          if (this.isPlayer) {
            this.game.phase = 1;
          }
        } else {
          this.frame = GameData.resetMoves[this.stage];
          this.ready = true;
        }
      }

      if (this.blocking) {
        this.frame = GameData.retreatMoves[this.stage];
      }

      if (!this.charging && !this.blocking) {
        // -1 marks the end of a sequence and wraps to the start; the table must hold at least one
        // frame before it.
        if (this.walkSeq[this.walkPos] == -1) {
          this.walkPos = 0;
        }

        this.frame = this.walkSeq[this.walkPos];
        // walkPos is a byte, so a sequence longer than 127 entries would overflow it.
        ++this.walkPos;
      }
    }

  }

  public final void advanceAltFrame() {
    if (this.alive && !this.dying && this.walking) {
      if (this.idleSeq[this.altSeqPos] == -1) {
        this.altSeqPos = 0;
      }

      this.frame = this.idleSeq[this.altSeqPos];
      ++this.altSeqPos;
    }

  }
}
