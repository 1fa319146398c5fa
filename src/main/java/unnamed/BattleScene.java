/*
 * Runs one two-fighter battle, holding the frame tables, HUD and effect images, both Character
 * objects and slot arrays for projectiles and impact sparks. loadAssets must run first, since it
 * creates the fighters and slots, and loadStage before startRound or renderFrame, since stageMap
 * serves as the camera. Each public update method steps both fighters once; hits go through
 * tryHit, which tests the attacker's hitbox against the enemy's body box, and the caller then
 * applies damage, knockdown flags and game.phase changes. Every impact spark also starts a flash
 * and a shake, and chooseOpponentAction, walkOpponent and isInRange drive the opponent.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {
    /**
     * Shared game state read and written here: keys, phase, playState, mode, menuChoice, font and
     * the round transition.
     */
    private GameCanvas game = null;
    /**
     * Four values per row, the same layout as impactFrames, which loadAssets passes to
     * Sprite.addFrames. The largest value in frameSeqs0, 35, equals the 25 rows here plus the 10
     * rows of frameBoundsB0.
     */
    public static final short[][] frameBounds0 = {{0, 0, 22, 21}, {22, 0, 19, 21}, {41, 0, 22, 21}, {63, 0, 31, 21}, {95, 0, 33, 23}, {0, 22, 34, 21}, {34, 22, 24, 21}, {59, 22, 26, 21}, {86, 23, 34, 31}, {0, 44, 80, 24}, {0, 69, 80, 31}, {81, 55, 41, 34}, {0, 102, 31, 27}, {32, 101, 25, 28}, {58, 102, 31, 27}, {90, 101, 24, 27}, {115, 101, 13, 22}, {0, 130, 28, 27}, {29, 130, 23, 23}, {53, 130, 30, 21}, {84, 129, 17, 25}, {102, 129, 21, 21}, {0, 158, 20, 15}, {21, 157, 22, 17}, {44, 155, 77, 13}};
    public static final short[][] frameBoundsB0 = {{0, 0, 27, 25}, {28, 0, 32, 11}, {28, 11, 38, 16}, {72, 0, 53, 30}, {0, 30, 30, 56}, {31, 30, 19, 56}, {51, 30, 25, 55}, {77, 34, 45, 27}, {77, 66, 57, 41}, {0, 87, 76, 15}};
    /**
     * Rows are zero-terminated lists, the format renderFrame walks in Character.frameSeqs: each
     * nonzero value is a 1-based frame number, painted as value - 1, and 0 ends the row. For
     * example {5, 17, 26, 0} lists three parts.
     */
    public static final byte[][] frameSeqs0 = {{1, 13, 0}, {2, 14, 0}, {3, 15, 0}, {4, 16, 0}, {5, 17, 26, 0}, {6, 18, 0}, {7, 19, 35, 0}, {7, 19, 34, 0}, {8, 20, 0}, {9, 23, 0}, {11, 22, 0}, {10, 21, 0}, {12, 24, 33, 0}, {12, 24, 0}, {12, 24, 27, 0}, {12, 24, 29, 0}, {12, 24, 28, 0}, {12, 24, 30, 31, 0}, {9, 23, 32, 0}, {32, 0}, {25, 0}};
    /**
     * Rows hold three values per part, matching the part count of the same row in frameSeqs0; row
     * 4 has nine values for the three parts of {5, 17, 26, 0}. As read in renderFrame and tryHit,
     * the first triple is the right-facing x, the left-facing x and the y of the base part, and
     * later triples give each further part's offsets.
     */
    public static final byte[][] frameOffsets0 = {{0, 0, 0, -10, 0, 21}, {3, 0, 0, -12, 7, 21}, {1, -1, 0, -11, 1, 21}, {0, -9, 0, -2, 9, 21}, {3, -14, 3, 6, 13, 23, 24, -18, 17}, {-7, -5, 1, -1, 7, 21}, {-6, 4, 4, 3, -2, 21, 24, -76, 1}, {-6, 4, 4, 3, -2, 21, 24, -57, -12}, {-18, 14, 7, 8, -12, 21}, {-2, -11, 2, 2, 7, 31}, {-23, -35, -4, 22, 34, 31}, {-8, -51, -1, 11, 45, 24}, {-13, -7, -3, 14, 3, 34, 30, -39, -3}, {-13, -7, -3, 14, 2, 34}, {-13, -7, -3, 14, 2, 34, 33, -24, 14}, {-13, -7, -3, 14, 2, 34, 31, -52, 1}, {-13, -7, -3, 14, 2, 34, 31, -33, 9}, {-13, -7, -3, 14, 2, 34, 33, -22, -6, 64, -42, -6}, {-2, -12, 2, 2, 7, 31, 29, -21, -9}, {-2, 0, -6}, {-40, -15, 35}};
    /**
     * The largest value in frameSeqs1 is 15, the number of rows here.
     */
    public static final short[][] frameBounds1 = {{0, 0, 30, 46}, {32, 0, 30, 46}, {76, 0, 25, 53}, {0, 47, 24, 45}, {25, 47, 51, 37}, {77, 54, 37, 48}, {0, 93, 38, 44}, {40, 84, 19, 44}, {60, 103, 47, 37}, {0, 138, 54, 67}, {55, 141, 58, 43}, {0, 205, 64, 11}, {64, 185, 20, 15}, {64, 201, 20, 15}, {85, 187, 20, 29}};
    /**
     * Row 5, {6, 15, 0}, is the only two-part row here, and its offsets row in frameOffsets1 has
     * six values; every other row has one part and three offsets.
     */
    public static final byte[][] frameSeqs1 = {{1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}, {6, 15, 0}, {7, 0}, {8, 0}, {9, 0}, {10, 0}, {11, 0}, {12, 0}, {13, 0}, {14, 0}};
    public static final byte[][] frameOffsets1 = {{-8, 0, -7}, {-7, -1, -9}, {-3, 0, -12}, {-2, 0, -4}, {-8, -20, 3}, {-7, -9, -2, 30, -9, 0}, {-8, -7, -3}, {1, 2, -3}, {-11, -14, 2}, {-32, 0, -19}, {-10, -25, -2}, {-26, -17, 37}, {0, 0, 0}, {0, 0, 0}};
    /**
     * Sixteen (x, y) pairs relative to the attacker's stage position, read by stage 1's third
     * special; the first pair puts an effect 11 pixels left of x and 19 pixels below y.
     */
    private static final short[] burstOffsets = {-11, 19, -7, -21, 54, -31, 41, -11, -30, 0, -8, -3, 7, 9, 24, 7, 64, -25, -48, -4, -27, -5, 35, -17, 0, 12, 19, 25, 50, 23, 61, 3};
    /**
     * The largest value in frameSeqs2, 19, equals these 14 rows plus the 5 rows of frameBoundsB2.
     */
    public static final short[][] frameBounds2 = {{0, 0, 41, 58}, {42, 0, 40, 59}, {83, 0, 41, 59}, {127, 0, 61, 41}, {125, 41, 71, 21}, {0, 59, 48, 32}, {48, 59, 33, 59}, {82, 62, 62, 34}, {149, 62, 30, 57}, {0, 91, 42, 55}, {44, 121, 43, 57}, {88, 97, 34, 67}, {139, 119, 57, 60}, {97, 166, 40, 10}};
    public static final short[][] frameBoundsB2 = {{0, 0, 56, 68}, {56, 0, 37, 16}, {94, 0, 42, 47}, {56, 17, 31, 55}, {94, 48, 20, 24}};
    public static final byte[][] frameSeqs2 = {{1, 0}, {2, 0}, {3, 0}, {4, 17, 0}, {5, 0}, {6, 15, 0}, {7, 0}, {8, 0}, {9, 0}, {10, 14, 0}, {11, 0}, {12, 18, 0}, {12, 19, 0}, {13, 0}, {16, 0}};
    public static final byte[][] frameOffsets2 = {{-13, -6, -10}, {-13, -5, -11}, {-13, -6, -11}, {0, -39, 7, 33, -12, -22}, {-32, -17, 27}, {-1, -25, 16, 7, -16, -31}, {2, -9, -12}, {-11, -29, -12}, {-3, -5, -9}, {-15, -5, -7, 15, -13, 10}, {-17, -4, -9}, {-2, -10, -19, 19, -16, 0}, {-2, -10, -19, 19, -5, 0}, {-22, -13, -12}, {0, 0, 6}};
    /**
     * The largest value in frameSeqs3, 22, equals these 18 rows plus the 4 rows of frameBoundsB3.
     */
    public static final short[][] frameBounds3 = {{0, 0, 39, 48}, {41, 0, 40, 48}, {84, 0, 37, 50}, {0, 49, 59, 27}, {60, 51, 60, 42}, {0, 76, 47, 31}, {0, 107, 43, 51}, {44, 107, 38, 47}, {81, 94, 34, 44}, {0, 159, 86, 19}, {87, 138, 34, 24}, {86, 163, 35, 27}, {0, 179, 66, 52}, {67, 190, 45, 25}, {78, 215, 43, 25}, {0, 231, 78, 25}, {0, 257, 54, 25}, {54, 257, 66, 19}};
    public static final short[][] frameBoundsB3 = {{0, 0, 45, 67}, {45, 0, 38, 34}, {83, 0, 38, 34}, {46, 36, 54, 34}};
    public static final byte[][] frameSeqs3 = {{1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}, {6, 12, 0}, {7, 0}, {8, 0}, {9, 19, 0}, {10, 15, 0}, {13, 21, 0}, {13, 22, 20, 0}, {14, 11, 21, 0}, {16, 17, 0}, {18, 0}, {13, 0}, {13, 22, 0}};
    public static final byte[][] frameOffsets3 = {{-11, -8, 2}, {-11, -10, 2}, {-11, -4, 0}, {-20, -17, 23}, {-20, -17, 7}, {-19, -6, -10, 16, 7, 31}, {-18, -3, -1}, {-13, -3, 3}, {-12, 0, 0, 12, -23, -22}, {-10, -54, 7, -4, 32, 19}, {-21, -23, -4, 45, -17, 16}, {-21, -23, -4, -14, 26, 12, 44, -16, -5}, {-3, -21, 0, -8, 20, 25, 21, -14, -9}, {-28, -28, 0, 12, 12, 25}, {-28, -15, 32}, {-21, -23, -4}, {-21, -23, -4, -14, 26, 12}};
    /**
     * The largest value in frameSeqs4, 18, equals these 12 rows plus the 6 rows of frameBoundsB4.
     */
    public static final short[][] frameBounds4 = {{0, 0, 41, 54}, {42, 0, 40, 53}, {83, 0, 72, 62}, {0, 55, 39, 60}, {40, 54, 45, 49}, {86, 62, 66, 49}, {0, 116, 46, 49}, {47, 111, 69, 47}, {116, 112, 55, 43}, {0, 166, 58, 25}, {59, 161, 59, 30}, {119, 158, 48, 21}};
    public static final short[][] frameBoundsB4 = {{0, 0, 28, 50}, {29, 0, 9, 48}, {38, 0, 46, 22}, {0, 51, 66, 37}, {67, 23, 8, 64}, {0, 88, 84, 31}};
    public static final byte[][] frameSeqs4 = {{1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}, {6, 18, 0}, {7, 0}, {8, 0}, {9, 11, 0}, {10, 0}, {5, 17, 0}, {12, 0}, {13, 0}, {16, 0}, {16, 14, 0}, {16, 15, 0}};
    public static final byte[][] frameOffsets4 = {{-12, -7, -6}, {-13, -5, -5}, {-23, -27, -24}, {-8, -9, -12}, {-8, -15, -1}, {-7, -38, -1, -16, -2, -11}, {-21, -3, -1}, {-7, -40, 1}, {-2, -31, 5, 5, -12, 2}, {-24, -12, 23}, {-8, -9, -1, 45, -8, -12}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0, 13, 44, -5}, {0, 0, 0, -13, 33, 7}};
    /**
     * The largest value in frameSeqs5, 17, equals the number of rows here.
     */
    public static final short[][] frameBounds5 = {{0, 0, 46, 49}, {47, 0, 45, 49}, {93, 0, 45, 49}, {0, 50, 35, 53}, {36, 50, 39, 51}, {76, 50, 35, 36}, {0, 104, 55, 46}, {56, 102, 43, 50}, {111, 50, 32, 46}, {0, 151, 66, 16}, {84, 161, 50, 24}, {84, 186, 56, 20}, {0, 168, 84, 49}, {99, 97, 24, 10}, {124, 97, 15, 11}, {100, 109, 26, 22}, {100, 109, 40, 23}};
    public static final byte[][] frameSeqs5 = {{1, 0}, {2, 0}, {3, 0}, {3, 15, 0}, {3, 14, 0}, {4, 0}, {5, 0}, {12, 6, 0}, {11, 6, 0}, {7, 0}, {8, 0}, {9, 17, 0}, {10, 0}, {13, 0}};
    public static final byte[][] frameOffsets5 = {{-16, -8, -1}, {-16, -7, -1}, {-16, -7, -1}, {-16, -7, -1, 18, 11, 1}, {-16, -7, -1, 14, 6, 2}, {-2, -11, -5}, {-14, -3, -3}, {14, -46, -5, -19, 38, 17}, {11, -39, -9, -16, 31, 21}, {-17, -16, 2}, {-19, -1, -2}, {2, -12, 2, 9, -17, 6}, {-25, -19, 32}, {-18, -44, -1}};
    /**
     * Two frames for each of six stages: stage*2 is the rising pose and stage*2+1 the falling pose
     * in updateKnockdown. Stage 3's second special also borrows the falling pose for a caught
     * enemy, so an enemy of stage 2 gets knockdownFrames[5], which is 4.
     */
    public static final byte[] knockdownFrames = {8, 20, 8, 11, 10, 4, 6, 14, 6, 9, 6, 12};
    /**
     * Each row is five frames followed by the -1 that advanceComboStep looks for in
     * Character.comboFrames. A row of this shape takes updateComboFrames through states 0 to 4 and
     * then state 9, striking on states 0, 2 and 4.
     */
    public static final byte[][] comboSequences = {{10, 1, 11, 9, 12, -1}, {10, 1, 5, 7, 5, -1}, {3, 1, 3, 13, 5, -1}, {12, 1, 9, 7, 10, -1}, {8, 1, 7, 6, 5, -1}, {11, 1, 13, 10, 7, -1}};
    // per character and combo step: x offset, box width
    public static final byte[] comboBoxes = {0, 74, 0, 64, -23, 71, 0, 57, -12, 50, -12, 50, -12, 74, -12, 74, -15, 63, -13, 64, 0, 85, -17, 80, -9, 64, 0, 69, -2, 68, -17, 49, 0, 84, 0, 75};
    // per character: x offset, y offset, box width of the jump attack
    public static final byte[] jumpAttackBoxes = {-18, 30, 50, 0, 47, 53, 0, 14, 62, -20, 45, 56, 0, 42, 72};
    /**
     * Read in pairs by updateStrikeFrames: stage*2 is the rising frame and stage*2+1 the falling
     * one, so the ten entries cover stages 0 to 4. Stage 2, for example, gets 6 and 7.
     */
    public static final byte[] jumpFrames = {3, 4, 3, 9, 6, 7, 5, 8, 3, 2};
    /**
     * Rows end in -1, the same end marker as comboSequences.
     */
    public static final byte[][] walkSequences = {{0, 1, -1}, {0, 1, -1}, {1, 2, -1}, {1, 2, -1}, {0, 1, -1}, {0, 1, -1}};
    public static final byte[][] idleSequences = {{0, 2, -1}, {0, 1, -1}, {0, 1, -1}, {0, 1, -1}, {0, 1, -1}, {0, 1, -1}};
    /**
     * Indexed by stage in resetAttackState, giving the pose a caught or thrown fighter holds while
     * it has no control.
     */
    public static final byte[] hurtFrames = {8, 8, 10, 6, 6, 6};
    /**
     * Indexed by stage in tryHit when a hit turns into a block, and by opponentMoveId in
     * chooseOpponentAction when the opponent decides to block.
     */
    public static final byte[] blockFrames = {19, 7, 8, 7, 10, 5};
    /**
     * Created in loadAssets; resetRound, startRound and renderFrame dereference it without a null
     * check, so loadAssets must have run first.
     */
    public Character player = null;
    /**
     * Fighter id 0..5 for the player: resetRound marks it in fighterUsed and passes it to
     * resetStage, and renderFrame uses it for the HUD head frame and to pick the shadow frame.
     */
    public byte playerMoveId;
    /**
     * Rounds won by the player, raised on a knockout in updateKnockdown or on time in
     * tickRoundTimer; renderFrame draws one "v" per win.
     */
    public byte playerWins;
    /**
     * True when the round that just ended went to the player; a tied timeout sets it false.
     */
    public boolean lastRoundWon;
    /**
     * Shadow frame for the fighter being drawn: ids 0, 1 and 5 use frame 0, ids 2, 3 and 4 use
     * frame 1. renderFrame reassigns it per fighter, so after a frame it holds the opponent's
     * value.
     */
    public int spriteSide;
    /**
     * Computer-driven fighter: it acts only through inputFlags and the choice fields below, never
     * through game.keys.
     */
    private Character opponent = null;
    public byte opponentWins;
    /**
     * Fighter id 0..5 for the opponent, used like playerMoveId, and also by chooseOpponentAction
     * to pick the block frame and to keep id 5 from jumping.
     */
    public byte opponentMoveId;
    /**
     * Synthetic key mask for the opponent, using the same left and right masks pollInput tests in
     * game.keys. chooseOpponentAction sets one direction, walkOpponent acts on it, and any hit on
     * the opponent or special start sets it back to 0 so the opponent stops walking.
     */
    public int inputFlags;
    /**
     * Planned opponent move: 0 is a normal attack, 1 a jump and 2 a special, as dispatched by
     * isInRange.
     */
    private byte choiceKind;
    /**
     * Result of the opponent's decision: only 1 leads to an attack plan; 0 comes with a block.
     */
    private byte choiceMade;
    /**
     * Largest gap, in pixels between the facing edges, at which isInRange fires the planned move;
     * copied from one of the three ranges below.
     */
    private short reachLimit;
    /**
     * The three approach distances, set to 20, 50 and 60 by resetRound for a normal attack, a jump
     * and a special.
     */
    private short baseRange;
    private short attackRange;
    private short sideRange;
    private Random random = null;
    /**
     * HUD frame image drawn over the health and meter pips.
     */
    private Image barImage = null;
    /**
     * Painted with the fighter id 0..5 as the frame number for the two HUD heads.
     */
    private Sprite barHeadSprite = null;
    /**
     * Pip sprite: frame 3 for health pips, and the current hpTier (0 to 3) for meter pips.
     */
    private Sprite bloodSprite = null;
    /**
     * Meter tier computed in drawMeter for the fighter being drawn.
     */
    private int hpTier;
    /**
     * Painted with frame spriteSide under each fighter.
     */
    private Sprite shadowSprite = null;
    /**
     * Also the loaded flag for loadAssets: once set, later calls skip all image, fighter and slot
     * creation.
     */
    private Image limitImage = null;
    // projectile slots
    private boolean[] slotActive = null;
    /**
     * When true, updateEffects tests this projectile against its target every tick; after a hit
     * that knocks down it is set false, so the shot cannot hit again. Burst copies and the two
     * side shots of stage 4's third special start false and only fly.
     */
    private boolean[] slotIsPlayer = null;
    /**
     * The last argument of spawnEffect; true for stage 4's second and third specials. A true slot
     * keeps flying after a hit, and its owner's special then ends only when the slot leaves the
     * screen.
     */
    private boolean[] slotBlocked = null;
    /**
     * Stage x of the shot, moved 15 pixels per tick by updateEffects.
     */
    private short[] slotX = null;
    /**
     * slotX minus stageMap.originX, recomputed on spawn and each update; drawing and the
     * off-screen test use it.
     */
    private short[] slotScreenX = null;
    /**
     * Kept as passed to spawnEffect and used unchanged for drawing and, plus the frame's y offset,
     * for the hit box.
     */
    private short[] slotY = null;
    /**
     * Frame index into the owner's frameSeqs and frameOffsets, animated by updateEffects.
     */
    private byte[] slotFrame = null;
    /**
     * Drawn width: spawnEffect shifts a left-facing shot back by it, and updateEffects frees the
     * slot once slotScreenX is at or below minus this width.
     */
    private byte[] slotWidth = null;
    /**
     * Subtracted, less the target's defense, from the target's health when the shot hits; 8, 12,
     * 15 or 20 depending on stage and special.
     */
    private byte[] slotHeight = null;
    /**
     * Two bytes per slot, width then height of the hit box, hence 40 entries for 20 slots.
     */
    private byte[] slotHitbox = null;
    /**
     * Fighter that fired the slot; its stage, specialIndex and facing decide the slot's frames,
     * movement and release.
     */
    private Character[] slotOwner = null;
    private Character[] slotTarget = null;
    /**
     * One CollisionSprite shared by all shots: updateEffects sets its position and box before each
     * test, so it holds only one slot's data at a time.
     */
    private CollisionSprite projectileMover = null;
    /**
     * Set by every spawnHitSpark and cleared by renderFrame once flashTicks reaches 2, so a flash
     * lasts two drawn frames.
     */
    private boolean flashing;
    private byte flashTicks;
    /**
     * Shake state: shaking runs it, shakePhase picks the sign of the next 4-pixel step, and
     * shakeTicks counts steps up to six.
     */
    private boolean shakePhase;
    private boolean shaking;
    private byte shakeTicks;
    /**
     * Scratch values reused by drawShadow for each fighter.
     */
    private int shadowX;
    private int shadowY;
    /**
     * 1 after resetRound, raised by one at every round end, by knockout or by time.
     */
    public byte roundCount;
    /**
     * One flag per fighter id; resetRound sets both chosen ids and nextFreeFighter reads them.
     */
    public boolean[] fighterUsed = null;
    /**
     * Recreated on each loadAssets call, even when the other assets are kept.
     */
    public NumberDisplay timerHud = null;
    /**
     * Counted down once per tickRoundTimer call from 60 set in startRound.
     */
    public byte roundTimer;
    /**
     * X of the timer digits: 82 from startRound, moved to 85 when the timer reaches 9.
     */
    private byte timerX;
    /**
     * Background tiles; its originX and originY double as the camera and are subtracted from stage
     * coordinates to get screen coordinates throughout.
     */
    public TileMap stageMap = null;
    /**
     * Loaded and drawn only in mode 3, underneath the tiles.
     */
    private Image backgroundOverlay = null;
    /**
     * Static, so each new BattleScene overwrites it; updateStageCamera compares half the fighters'
     * span against it.
     */
    private static short halfScreenWidth;
    /**
     * Normal sparks play frames 0 to 2 and blocked sparks frames 3 to 5, as set up by
     * spawnHitSpark and aged by tickHitSparks.
     */
    private Sprite impactSprite = null;
    /**
     * Three rows of four values, added to impactSprite together with impactb.png in loadAssets.
     */
    private static final short[][] impactFrames = {{0, 0, 7, 7}, {0, 7, 10, 21}, {10, 0, 19, 33}};
    // impact effect slots
    private short[] hitXs = null;
    /**
     * Parallel spark slot arrays, ten entries each from the constructor: position, current frame,
     * active flag and the frame at which the spark ends.
     */
    private short[] hitYs = null;
    private byte[] hitFrames = null;
    private boolean[] hitActive = null;
    private byte[] hitDurations = null;
    /**
     * Screen point on the caught enemy's front edge, stored by strikeInRange or stage 2's third
     * special; the repeated sparks of a hold are spawned there.
     */
    private short reachX;
    private short reachY;
    /**
     * Direction passed to startJump for a planned jump: random 0..2 for choices 0 and 1, or taken
     * from facing for choice 2.
     */
    private byte choiceSide;
    /**
     * Special index 0..2 for a planned special, limited by the opponent's meter.
     */
    private int choiceIndex;
    /**
     * Allocates the ten spark slots and the six fighterUsed flags; the fighters and projectile
     * slots wait for loadAssets.
     */
    public BattleScene(GameCanvas game) {
        this.game = game;
        random = new Random();
        halfScreenWidth = (short)(MainCanvas.screenWidth / 2);
        hitXs = new short[10];
        hitYs = new short[10];
        hitFrames = new byte[10];
        hitActive = new boolean[10];
        hitDurations = new byte[10];
        fighterUsed = new boolean[6];
    }
    /**
     * Loads the HUD and effect images and creates both fighters and the 20 projectile slots, but
     * only on the first call, with limitImage as the guard.
     */
    public final void loadAssets() {
        // Placed before the guard, so each call gets a fresh timer display.
        timerHud = new NumberDisplay();
        if (limitImage != null)
            return;
        limitImage = ResourceCache.getImage("/other/limit.png");
        // Each sprite sheet is released right after its Sprite is built, while limitImage and
        // barImage are kept as plain images for drawImage.
        Image i = ResourceCache.getImage("/other/impacta.png");
        impactSprite = new Sprite(i, 3, 1);
        ResourceCache.releaseImage("/other/impacta.png");
        i = ResourceCache.getImage("/other/impactb.png");
        impactSprite.addFrames(i, impactFrames);
        ResourceCache.releaseImage("/other/impactb.png");
        barImage = ResourceCache.getImage("/other/bar.png");
        Image h = ResourceCache.getImage("/other/barhead.png");
        barHeadSprite = new Sprite(h, 3, 2);
        ResourceCache.releaseImage("/other/barhead.png");
        Image b = ResourceCache.getImage("/other/blood.png");
        bloodSprite = new Sprite(b, 4, 1);
        ResourceCache.releaseImage("/other/blood.png");
        Image s = ResourceCache.getImage("/other/shadow.png");
        shadowSprite = new Sprite(s, 1, 2);
        ResourceCache.releaseImage("/other/shadow.png");
        // The boolean marks which Character is the player; these same objects persist over later
        // rounds and matches.
        player = new Character(game, true);
        opponent = new Character(game, false);
        slotActive = new boolean[20];
        slotIsPlayer = new boolean[20];
        slotBlocked = new boolean[20];
        slotX = new short[20];
        slotScreenX = new short[20];
        slotY = new short[20];
        slotFrame = new byte[20];
        slotWidth = new byte[20];
        slotHeight = new byte[20];
        slotHitbox = new byte[40];
        slotOwner = new Character[20];
        slotTarget = new Character[20];
        projectileMover = new CollisionSprite(barHeadSprite);
    }
    /**
     * Prepares a match between playerMoveId and opponentMoveId: loads stage data, marks both ids
     * used, zeroes meters and wins, and sets the opponent's approach ranges.
     */
    public final void resetRound() {
        // The player's animations are loaded only when missing, so they are kept if already
        // present; the opponent is always reset.
        if (player.bodyAnim == null)
            player.resetStage(playerMoveId);
        opponent.resetStage(opponentMoveId);
        // Marks both chosen characters as used so that nextFreeFighter skips them.
        fighterUsed[playerMoveId] = true;
        fighterUsed[opponentMoveId] = true;
        player.meter = 0;
        opponent.meter = 0;
        // In menuChoice 3, which also shows limitImage instead of the timer and disables the
        // opponent's decisions, the opponent's defense is 15, subtracted from every damage value
        // dealt to it.
        if (game.menuChoice == 3)
            opponent.defense = 15;
        baseRange = 20;
        attackRange = 50;
        sideRange = 60;
        // Wins are cleared here, not in startRound, so they accumulate over the rounds of one
        // match.
        playerWins = 0;
        opponentWins = 0;
        lastRoundWon = false;
        roundCount = 1;
    }
    /**
     * Builds a two-by-one tile map from the image named by game.mode, both cells set to tile 1,
     * and in mode 3 also keeps an overlay image.
     */
    public final void loadStage() {
        Image i = ResourceCache.getImage("/other/b_" + game.mode + ".png");
        stageMap = new TileMap(new Sprite(i, 1, 1), 2, 1);
        ResourceCache.releaseImage("/other/b_" + game.mode + ".png");
        stageMap.setCell(0, 0, 1);
        stageMap.setCell(1, 0, 1);
        if (game.mode == 3)
            backgroundOverlay = ResourceCache.getImage("/other/b_3a.png");
    }
    /**
     * Releases what loadStage acquired and clears both fighters' animations; stageMap becomes
     * null, so no drawing or movement may run until loadStage runs again.
     */
    public final void unloadStage() {
        stageMap = null;
        if (game.mode == 3) {
            ResourceCache.releaseImage("/other/b_3a.png");
            backgroundOverlay = null;
        }
        player.clearAnims();
        opponent.clearAnims();
    }
    /**
     * Clears every fighterUsed flag so nextFreeFighter starts again from id 0.
     */
    public final void clearKeys() {
        for (int i = 0; i < fighterUsed.length; i++)
            fighterUsed[i] = false;
    }
    /**
     * Stops the flash, the shake and every impact spark; projectile slots are emptied separately
     * by startRound.
     */
    public final void clearAttackFlags() {
        flashing = false;
        shakePhase = shaking = false;
        shakeTicks = 0;
        int i = 0;
        for (int i2 = hitActive.length; i < i2; i++)
            hitActive[i] = false;
    }
    /**
     * Resets both fighters for a round, refills the timer, empties the projectile slots and
     * centres the camera; loadStage must have run, since updateStageCamera writes
     * stageMap.originX.
     */
    public final void startRound() {
        player.reset();
        opponent.reset();
        inputFlags = 0;
        // ghost marks the opponent as idle, which chooseOpponentAction requires before it plans a
        // move.
        opponent.ghost = true;
        roundTimer = 60;
        timerX = 82;
        timerHud.setValue(roundTimer);
        for (int i = 0; i < slotActive.length; i++)
            slotActive[i] = false;
        updateStageCamera(player, opponent);
    }
    /**
     * Returns the first character id not yet marked in fighterUsed, and discards the opponent's
     * animations and the stage map. Returns -1 when all 6 are used.
     */
    public final int nextFreeFighter() {
        for (int i = 0; i < fighterUsed.length; i++) {
            if (!fighterUsed[i]) {
                // Clearing stageMap here means loadStage must run before the next round is started
                // or drawn.
                opponent.clearAnims();
                stageMap = null;
                return i;
            }
        }
        return -1;
    }
    /**
     * Draws one frame back to front: shake step, background, flash, shadows, opponent then player,
     * any captured pose, one spark, health and meter pips, the HUD bar and heads, projectiles, win
     * marks and the timer.
     */
    public final void renderFrame(Graphics g, int cx) {
        // The shake moves stageMap.originY before anything is drawn, so the whole scene moves
        // together.
        updateShake();
        // The mode 3 overlay is drawn first at the top-left corner (anchor 20), so the tiles paint
        // over it.
        if (game.mode == 3)
            g.drawImage(backgroundOverlay, 0, 0, 20);
        // In mode 3 the tile origin is shifted by the difference between screen height and map
        // height.
        if (game.mode == 3)
            stageMap.drawTiles(g, stageMap.originX, stageMap.originY - (MainCanvas.screenHeight - stageMap.height));
        else
            stageMap.drawTiles(g, stageMap.originX, stageMap.originY);
        // The fill hides only the background, since fighters and HUD are drawn after it.
        // flashTicks goes 1 then 2 over two frames, and flashing stops at 2.
        if (flashing) {
            g.setColor(16777215);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            flashTicks++;
            if (flashTicks >= 2)
                flashing = false;
        }
        if (playerMoveId == 0 || playerMoveId == 1 || playerMoveId == 5)
            spriteSide = 0;
        else if (playerMoveId == 2 || playerMoveId == 3 || playerMoveId == 4)
            spriteSide = 1;
        drawShadow(g, player, spriteSide);
        if (opponentMoveId == 0 || opponentMoveId == 1 || opponentMoveId == 5)
            spriteSide = 0;
        else if (opponentMoveId == 2 || opponentMoveId == 3 || opponentMoveId == 4)
            spriteSide = 1;
        drawShadow(g, opponent, spriteSide);
        // The opponent is drawn first, so the player appears on top where they overlap.
        opponent.draw(g, stageMap.originX, stageMap.originY);
        player.draw(g, stageMap.originX, stageMap.originY);
        // Called both ways so that a stage 5 fighter on either side can draw the hidden victim of
        // its hold.
        drawCaptured(g, player, opponent);
        drawCaptured(g, opponent, player);
        int i = 0;
        // Only the first active impact is drawn each frame. Other active slots keep ticking in
        // tickHitSparks but stay hidden.
        for (int i2 = hitActive.length; i < i2; i++) {
            if (hitActive[i]) {
                impactSprite.paint(g, hitFrames[i], hitXs[i], hitYs[i]);
                break;
            }
        }
        g.setColor(16711680);
        for (int i3 = 0; i3 < 9; i3++) {
            // health/7 whole pips are drawn. For example, 20 gives 2 pips. The check below still
            // shows a single pip for a health of 1..6, which integer division would otherwise drop.
            if (player.health / 7 > i3)
                bloodSprite.paint(g, 3, 23 + 6 * i3, 11);
        }
        if (player.health > 0 && player.health <= 6)
            bloodSprite.paint(g, 3, 23, 11);
        drawMeter(g, player);
        drawMeter(g, opponent);
        g.setFont(game.font);
        // Opponent pips mirror the player's from the right edge: pip i sits at screenWidth - 29 -
        // 6*i.
        for (int i2 = 0; i2 < 9; i2++) {
            if (opponent.health / 7 > i2)
                bloodSprite.paint(g, 3, MainCanvas.screenWidth - 23 - 6 - 6 * i2, 11);
        }
        if (opponent.health > 0 && opponent.health <= 6)
            bloodSprite.paint(g, 3, MainCanvas.screenWidth - 23 - 6 - 0, 11);
        // The bar is drawn after the pips, so its image frames them.
        g.drawImage(barImage, 0, 0, 20);
        // The player's head sits 3 pixels from the left edge, the opponent's 18 pixels from the
        // right edge.
        barHeadSprite.paint(g, playerMoveId, 3, 2);
        barHeadSprite.paint(g, opponentMoveId, MainCanvas.screenWidth - 15 - 3, 2);
        // Each active shot is drawn part by part from its owner's frame tables at the slot's
        // screen x and slotY, using the owner's right-facing or left-facing animation.
        for (i = 0; i < slotActive.length; i++) {
            if (slotActive[i]) {
                byte[] seq = slotOwner[i].frameSeqs[slotFrame[i]];
                byte[] offsets = slotOwner[i].frameOffsets[slotFrame[i]];
                int i3 = slotScreenX[i];
                int j = slotY[i];
                for (byte part = 0; seq[part] != 0; part++) {
                    Sprite sprite;
                    // Facing right, the base part ignores the x offsets and adds only the frame's
                    // y; each later part adds its own x, and its own y on top of the frame's y, so
                    // positions accumulate part by part.
                    if (slotOwner[i].facingRight) {
                        if (part > 0) {
                            i3 += offsets[part * 3];
                            j += offsets[2] + offsets[part * 3 + 2];
                        } else
                            j += offsets[2];
                        sprite = slotOwner[i].bodyAnim;
                    } else {
                        if (part > 0) {
                            i3 += offsets[part * 3 + 1];
                            j += offsets[part * 3 + 2];
                        }
                        sprite = slotOwner[i].leftAnim;
                    }
                    // Frame numbers in the tables are 1-based, hence the - 1.
                    sprite.paintFlipped(g, seq[part] - 1, i3, j);
                }
            }
        }
        // Win marks grow leftward from x 31 for the player and rightward from x 140 for the
        // opponent, 10 pixels apart.
        for (i = 0; i < playerWins; i++)
            g.drawString("v", 31 - i * 10, -3, 20);
        for (i = 0; i < opponentWins; i++)
            g.drawString("v", 140 + i * 10, -3, 20);
        // menuChoice 3 has no running timer, since tickRoundTimer returns early there, so
        // limitImage is shown in its place.
        if (game.menuChoice != 3)
            timerHud.draw(g, timerX, 11);
        else
            g.drawImage(limitImage, 82, 12, 20);
    }
    /**
     * Draws one fighter's meter as pips of five points, coloured by tier. Tiers follow the special
     * costs in pollInput: under 25 is tier 0, 25..34 tier 1, 35..45 tier 2, 46 and up tier 3. A
     * meter of 37, for example, gives tier 2 and 37/5 = 7 pips.
     */
    private final void drawMeter(Graphics g, Character c) {
        int i = 0;
        // With GameCanvas.thirdDone set, the player's meter is refilled to the 46 cap every time
        // it is drawn.
        if (GameCanvas.thirdDone && c.isPlayer && c.meter != 46)
            c.meter = 46;
        if (c.meter < 25)
            hpTier = 0;
        else if (c.meter >= 25 && c.meter < 35)
            hpTier = 1;
        else if (c.meter >= 35 && c.meter < 46)
            hpTier = 2;
        else if (c.meter >= 46)
            hpTier = 3;
        if (c.isPlayer) {
            while (i < 9) {
                if (c.meter / 5 > i)
                    bloodSprite.paint(g, hpTier, 9 + 6 * i, 19);
                i++;
            }
            // A full meter of 46 gives 46/5 = 9 pips, and tier 3 adds pips 9 and 10, for 11 in
            // all.
            if (hpTier == 3) {
                for (i = 9; i < 11; i++)
                    bloodSprite.paint(g, hpTier, 9 + 6 * i, 19);
            }
        } else {
            // The opponent's meter mirrors the player's from the right edge.
            while (i < 9) {
                if (c.meter / 5 > i)
                    bloodSprite.paint(g, hpTier, MainCanvas.screenWidth - 9 - 6 - 6 * i, 19);
                i++;
            }
            if (hpTier == 3)
                for (i = 9; i < 11; i++)
                    bloodSprite.paint(g, hpTier, MainCanvas.screenWidth - 9 - 6 - 6 * i, 19);
        }
    }
    /**
     * Stage 5's second special hides its victim; while hidden, the stage 5 fighter paints frame 17
     * of its own animation at the victim's screen position.
     */
    private static void drawCaptured(Graphics g, Character c, Character o) {
        if (c.stage == 5 && !o.visible)
            c.bodyAnim.paintFlipped(g, 17, o.sprite.posX, o.sprite.posY);
    }
    /**
     * The shadow x follows the fighter, but its y uses lastY instead of y, so the shadow stays on
     * the ground line while the fighter rises in a jump or knockdown.
     */
    private final void drawShadow(Graphics g, Character c, int dir) {
        shadowX = c.x - stageMap.originX - 10;
        shadowY = c.lastY - stageMap.originY + c.sprite.height - 5;
        shadowSprite.paint(g, dir, shadowX, shadowY);
    }
    /**
     * Reads game.keys once and applies every matching action. The checks are separate ifs, so
     * several can fire in one call, such as a move and an attack.
     */
    public final void pollInput() {
        int keys = game.keys;
        // This mask moves the player toward lower x. facingRight means the opponent is to the
        // right (see resolveSides), so holding it while facing right steps away and sets shielded,
        // which tryHit turns into a block.
        if ((keys & 4194308) != 0) {
            if (player.facingRight)
                player.shielded = true;
            // A busy or blocking player still gets shielded but does not move.
            if (!player.busy && !player.blocking) {
                moveFighter(player, opponent, 0, player.walkSpeed, true);
                updateStageCamera(player, opponent);
                faceEachOther(player, opponent);
            }
        }
        // The mirror mask moves toward higher x and sets shielded when facing left.
        if ((keys & 16777248) != 0) {
            if (!player.facingRight)
                player.shielded = true;
            if (!player.busy && !player.blocking) {
                moveFighter(player, opponent, 1, player.walkSpeed, true);
                updateStageCamera(player, opponent);
                faceEachOther(player, opponent);
            }
        }
        // An attack cancels a block first and clears game.keys, so the held direction is dropped
        // along with the block.
        if ((keys & 8388864) != 0) {
            if (player.blocking) {
                player.walking = player.shielded = player.blocking = false;
                game.keys = 0;
            }
            player.startAttack();
            game.stampRow(null, 8);
        }
        // The three jump masks start jumps with direction 1, 2 or 0; updateStrikeFrames moves
        // direction 1 by -10 and direction 2 by +10 per falling tick and leaves 0 in place. They
        // are refused while busy and for a stage 5 fighter.
        if ((keys & 524288) != 0 && !player.busy && player.stage != 5) {
            player.startJump(1);
            game.phase = 2;
        }
        if ((keys & 2097152) != 0 && !player.busy && player.stage != 5) {
            player.startJump(2);
            game.phase = 2;
        }
        if ((keys & 1048578) != 0 && !player.busy && player.stage != 5) {
            player.startJump(0);
            game.phase = 2;
        }
        // The three special masks cost 25, 35 and 46 meter, the same thresholds drawMeter uses for
        // tiers 1 to 3. Without enough meter, and with GameCanvas.thirdDone not set,
        // game.startThirdStage(3) is called instead.
        if ((keys & 33554432) != 0) {
            if (player.meter >= 25 && !player.busy)
                changeState(player, 0);
            else if (!player.busy && !GameCanvas.thirdDone)
                game.startThirdStage(3);
        }
        if ((keys & 67108864) != 0) {
            if (player.meter >= 35 && !player.busy)
                changeState(player, 1);
            else if (!player.busy && !GameCanvas.thirdDone)
                game.startThirdStage(3);
        }
        if ((keys & 134217728) != 0) {
            if (player.meter >= 46 && !player.busy)
                changeState(player, 2);
            else if (!player.busy && !GameCanvas.thirdDone)
                game.startThirdStage(3);
        }
    }
    /**
     * Keeps the health field in 0..69. The bar draws health/7 pips, so 69 gives 9 pips and a value
     * of 70 or more would overrun them.
     */
    private static void clampHealth(Character c) {
        if (c.health < 0)
            c.health = 0;
        else if (c.health > 69)
            c.health = 69;
    }
    /**
     * Starts special index 0..2 for a fighter: deducts its cost, marks it busy and queued, and
     * takes control away from input or the AI. Callers check the meter against the cost
     * beforehand.
     */
    private final void changeState(Character c, int index) {
        switch (index) {
            case 0:
                c.meter -= 25;
                break;
            case 1:
                c.meter -= 35;
                // cooldowns[index] is the value updateSpecials must pass for this special to step.
                // Stages 1 and 3 set it to 70 for special 1, and stages 1, 3 and 5 for special 2;
                // other cases keep what they had.
                if (c.stage == 1 || c.stage == 3)
                    c.cooldowns[1] = 70;
                break;
            case 2:
                c.meter -= 46;
                if (c.stage == 1 || c.stage == 3 || c.stage == 5)
                    c.cooldowns[2] = 70;
                break;
        }
        // Setting both busy and queued is what lets updateAttackByState drive the special move.
        // nextState and timerFrame restart its step machine at 0.
        c.busy = true;
        c.queued = true;
        c.grabbed = false;
        c.specialIndex = (byte)index;
        c.nextState = 0;
        c.timerFrame = 0;
        // The player's phase becomes 2 while the special runs; for the opponent, ghost is cleared
        // so the AI stays out, and its walk flags are dropped.
        if (c.isPlayer)
            game.phase = 2;
        else {
            c.ghost = false;
            inputFlags = 0;
        }
    }
    /**
     * Only movement is handled here, and only while game.phase is 1 and playState is 1. The
     * checks are else-if, so left wins over right, unlike pollInput.
     */
    public final void pollMoveInput() {
        if (game.playState == 1) {
            if (game.phase != 1)
                return;
            int keys = game.keys;
            if ((keys & 4194308) != 0) {
                if (player.facingRight)
                    player.shielded = true;
                if (!player.busy && !player.blocking) {
                    moveFighter(player, opponent, 0, player.walkSpeed, true);
                    updateStageCamera(player, opponent);
                    faceEachOther(player, opponent);
                }
            } else if ((keys & 16777248) != 0) {
                if (!player.facingRight)
                    player.shielded = true;
                if (!player.busy && !player.blocking) {
                    moveFighter(player, opponent, 1, player.walkSpeed, true);
                    updateStageCamera(player, opponent);
                    faceEachOther(player, opponent);
                }
            }
        }
    }
    /**
     * Pushes target away when walker comes within one sprite width of it, by walker's walkSpeed.
     * With walker at x 100, target at 120 and walker 30 wide, the gap 20 is within 30, so target
     * moves right. A target in knockdown (active) is not pushed.
     */
    private void faceEachOther(Character walker, Character target) {
        if (target.active)
            return;
        if (walker.x < target.x && target.x - walker.x <= walker.sprite.width)
            moveFighter(target, walker, 1, walker.walkSpeed, false);
        else if (walker.x > target.x && walker.x - target.x <= target.sprite.width)
            moveFighter(target, walker, 0, walker.walkSpeed, false);
    }
    /**
     * Moves c by speed in dir (0 lower x, 1 higher x, other values only re-clamp), records whether
     * it is a walk step, clamps c so target still fits on the side c faces, then re-checks facing.
     * Callers pass speed 0 to clamp and resolve sides only.
     */
    private void moveFighter(Character c, Character target, int dir, int speed, boolean walk) {
        c.walking = walk;
        switch (dir) {
            case 0:
                c.x -= speed;
                break;
            case 1:
                c.x += speed;
        }
        // Facing right, c stays in 0..width - target width - c width; facing left, in target
        // width..width - c width. A 400-wide map with two 30-wide fighters limits a right-facing c
        // to 0..340.
        if (c.facingRight) {
            if (c.x < 0)
                c.x = 0;
            else if (c.x > stageMap.width - target.sprite.width - c.sprite.width)
                c.x = stageMap.width - target.sprite.width - c.sprite.width;
        } else if (c.x > stageMap.width - c.sprite.width)
            c.x = stageMap.width - c.sprite.width;
        else if (c.x < target.sprite.width)
            c.x = target.sprite.width;
        resolveSides(c, target);
    }
    /**
     * Centres the camera on the fighters' combined span: dist is half the span and fx its
     * midpoint. With c facing right at x 100 and t at x 200, 40 wide, dist is (200 + 40 - 100) / 2
     * = 70 and fx is 170, so originX becomes 170 minus half the screen.
     */
    private final void updateStageCamera(Character c, Character t) {
        int dist = 0;
        int fx = 0;
        if (c.facingRight) {
            dist = (t.x + t.sprite.width - c.x) / 2;
            fx = c.x + dist;
        } else {
            dist = (c.x + c.sprite.width - t.x) / 2;
            fx = t.x + dist;
        }
        // If the span fits the screen the camera moves, clamped to the map; if not, the camera
        // stays and c is pulled back to the screen edge behind it instead.
        if (dist <= halfScreenWidth) {
            stageMap.originX = fx - MainCanvas.screenWidth / 2;
            if (stageMap.originX < 0)
                stageMap.originX = 0;
            else if (stageMap.originX > stageMap.width - MainCanvas.screenWidth)
                stageMap.originX = stageMap.width - MainCanvas.screenWidth;
        } else if (c.facingRight)
            c.x = stageMap.originX;
        else
            c.x = stageMap.originX + MainCanvas.screenWidth - c.sprite.width;
    }
    /**
     * Makes c and t face each other once one is fully past the other: c turns unless stunned or
     * queued, and t turns the other way unless queued or stunned. A fighter that turns while
     * blocking loses the block, and for the player game.keys is cleared.
     */
    private void resolveSides(Character c, Character t) {
        // t is at least c's width to the right, so c should face right; nothing changes if it
        // already does.
        if (t.x - c.x >= c.sprite.width) {
            if (c.facingRight)
                return;
            if (!c.stunned && !c.queued) {
                c.facingRight = true;
                if (c.blocking) {
                    c.walking = c.shielded = c.blocking = false;
                    if (c.isPlayer)
                        game.keys = 0;
                }
            }
            if (t.queued || t.stunned)
                return;
            t.facingRight = false;
            if (!t.blocking)
                return;
            t.walking = t.shielded = t.blocking = false;
            if (!t.isPlayer)
                return;
            game.keys = 0;
        } else if (c.x - t.x >= t.sprite.width && c.facingRight) {
            if (!c.stunned && !c.queued) {
                c.facingRight = false;
                if (c.blocking) {
                    c.walking = c.shielded = c.blocking = false;
                    if (c.isPlayer)
                        game.keys = 0;
                }
            }
            if (t.queued || t.stunned)
                return;
            t.facingRight = true;
            if (!t.blocking)
                return;
            t.walking = t.shielded = t.blocking = false;
            if (!t.isPlayer)
                return;
            game.keys = 0;
        }
    }
    /**
     * Ends the player's combo at once and resets its step machine, so the next combo starts at
     * state 0.
     */
    public final void endRecovery() {
        if (player.comboing) {
            player.comboing = false;
            player.busy = false;
            player.nextState = 0;
            player.timerFrame = 0;
        }
    }
    /**
     * Knockdown sequence. State 0 rises for 3 ticks at -15 per tick while sliding back 5 per tick.
     * State 1 falls at +10 per tick until lastY is reached. State 2 does a 5-pixel bounce and
     * starts the shake. State 3 either ends the round when health is at 0 or returns control.
     */
    private void updateKnockdown(Character self, Character enemy) {
        // active marks a fighter in knockdown; others are skipped.
        if (!self.active)
            return;
        // knockdownFrames holds 2 frames per stage: rising, then falling.
        int i = self.stage * 2;
        switch (self.nextState) {
            case 0:
                self.frame = knockdownFrames[i];
                // Facing right means the enemy is to the right, so dir 0 slides the fighter away
                // from it, 5 pixels per tick.
                if (self.facingRight)
                    moveFighter(self, enemy, 0, 5, false);
                else
                    moveFighter(self, enemy, 1, 5, false);
                // Three rising ticks lift y by 45; falling at 10 per tick then takes five ticks,
                // the last one clamped to lastY.
                self.y -= 15;
                updateStageCamera(self, enemy);
                self.timerFrame++;
                if (self.timerFrame >= 3) {
                    self.timerFrame = 0;
                    self.nextState = 1;
                }
                break;
            case 1:
                self.frame = knockdownFrames[i + 1];
                if (self.facingRight)
                    moveFighter(self, enemy, 0, 5, false);
                else
                    moveFighter(self, enemy, 1, 5, false);
                self.y += 10;
                updateStageCamera(self, enemy);
                if (self.y >= self.lastY) {
                    self.y = self.lastY;
                    self.nextState = 2;
                }
                break;
            case 2:
                self.timerFrame++;
                // Tick 1 bounces up 5 and starts the shake, tick 2 comes back down, tick 3 moves
                // on.
                if (self.timerFrame == 1) {
                    self.y -= 5;
                    if (!shaking) {
                        shaking = true;
                        shakeTicks = 0;
                    }
                } else if (self.timerFrame == 2)
                    self.y += 5;
                else {
                    self.nextState = 3;
                    self.timerFrame = 0;
                }
                break;
            case 3:
                // A fighter knocked out at 0 health gives the round to the other side.
                if (self.health <= 0) {
                    // The winner's count, roundCount and the transition are set the same way as a
                    // timeout in tickRoundTimer.
                    if (!self.isPlayer) {
                        playerWins++;
                        lastRoundWon = true;
                    } else {
                        opponentWins++;
                        lastRoundWon = false;
                    }
                    roundCount++;
                    game.playState = 3;
                    game.transition.mode = 3;
                    game.transition.start();
                } else {
                    // Recovery clears the knockdown flags and hands control back (phase 1 for the
                    // player, ghost for the opponent), then pushes the fighters apart, resets
                    // facing and re-clamps the enemy with a zero-speed move.
                    self.knocked = false;
                    self.active = false;
                    self.grounded = false;
                    self.nextState = 0;
                    self.frame = 0;
                    if (self.isPlayer)
                        game.phase = 1;
                    else
                        self.ghost = true;
                    faceEachOther(enemy, self);
                    resolveSides(enemy, self);
                    moveFighter(enemy, self, 0, 0, false);
                    updateStageCamera(self, enemy);
                }
        }
    }
    /**
     * Jump attack. It runs only while both busy and stunned are set. It rises for 5 ticks, then
     * descends at 15 per tick. The hit check runs once per descent, guarded by hitLanded.
     */
    private void updateStrikeFrames(Character self, Character enemy) {
        if (!self.busy || !self.stunned)
            return;
        switch (self.nextState) {
            case 0:
                // Five rising ticks lift y by 75; the descent at 15 per tick takes five more,
                // ending clamped to lastY.
                self.frame = jumpFrames[self.stage * 2];
                self.y -= 15;
                self.timerFrame++;
                if (self.timerFrame >= 5) {
                    self.timerFrame = 0;
                    self.nextState = 1;
                }
                break;
            case 1:
                self.frame = jumpFrames[self.stage * 2 + 1];
                // frameCounter holds the falling frame's offsets for the hitbox built below.
                self.frameCounter = self.frameOffsets[self.frame];
                self.y += 15;
                // Horizontal drift applies only while falling: direction 1 moves 10 left, 2 moves
                // 10 right, clamped to the map; 0 drops straight down.
                switch (self.jumpDir) {
                    case 1:
                        self.x -= 10;
                        if (self.x < 0)
                            self.x = 0;
                        break;
                    case 2:
                        self.x += 10;
                        int i = stageMap.width - self.sprite.width;
                        if (self.x > i)
                            self.x = i;
                }
                resolveSides(self, enemy);
                updateStageCamera(self, enemy);
                // hitLanded limits a jump to one hit, and a downed enemy cannot be hit.
                if (!self.hitLanded && !enemy.grounded) {
                    // jumpAttackBoxes holds 3 bytes per stage. The x offset is applied only when
                    // facing left; y and width always apply. The box height is fixed at 20.
                    int x = self.facingRight ? (int) self.frameCounter[0] : self.frameCounter[1] + jumpAttackBoxes[self.stage * 3];
                    int y = self.frameCounter[2] + jumpAttackBoxes[self.stage * 3 + 1];
                    self.sprite.setBox(x, y, jumpAttackBoxes[self.stage * 3 + 2], 20);
                    if (tryHit(self, enemy, false)) {
                        self.hitLanded = true;
                        // When the enemy is itself falling in a jump attack, both are hit: the
                        // attacker is knocked down too and loses enemy.attack - self.defense.
                        if (enemy.stunned && enemy.nextState == 1) {
                            self.knocked = true;
                            self.active = true;
                            self.busy = false;
                            self.stunned = false;
                            self.grounded = true;
                            self.nextState = 0;
                            self.timerFrame = 0;
                            self.health -= enemy.attack - self.defense;
                            clampHealth(self);
                        }
                        // A blocked hit chips 1 point. When the block drains health to 0, the
                        // blocker is knocked down anyway.
                        if (enemy.blocking) {
                            enemy.health--;
                            if (enemy.health <= 0) {
                                enemy.health = 0;
                                enemy.knocked = true;
                                enemy.active = true;
                                enemy.blocking = false;
                                enemy.nextState = 0;
                                enemy.timerFrame = 0;
                                enemy.grounded = true;
                                if (enemy.isPlayer)
                                    game.phase = 2;
                                else {
                                    enemy.ghost = false;
                                    inputFlags = 0;
                                }
                            }
                        } else {
                            // Unblocked: the enemy's moves are cancelled, it loses self.attack
                            // minus its defense, and active with grounded starts its knockdown.
                            enemy.knocked = true;
                            enemy.hurtShown = false;
                            enemy.walking = false;
                            enemy.nextState = 0;
                            enemy.timerFrame = 0;
                            enemy.busy = false;
                            enemy.comboing = false;
                            enemy.stunned = false;
                            enemy.queued = false;
                            enemy.active = true;
                            enemy.grounded = true;
                            enemy.health -= self.attack - enemy.defense;
                            clampHealth(enemy);
                            if (enemy.isPlayer)
                                game.phase = 2;
                            else {
                                enemy.ghost = false;
                                inputFlags = 0;
                            }
                        }
                    }
                }
                // On landing, the zero-speed move re-clamps x and re-resolves facing.
                if (self.y >= self.lastY) {
                    self.y = self.lastY;
                    moveFighter(self, enemy, 0, 0, false);
                    self.nextState = 2;
                }
                break;
            // One tick after landing, control returns: phase 1 for the player or ghost for the
            // opponent.
            case 2:
                self.frame = 0;
                self.stunned = false;
                self.busy = false;
                self.nextState = 0;
                if (self.isPlayer)
                    game.phase = 1;
                else
                    self.ghost = true;
                resolveSides(self, enemy);
        }
    }
    /**
     * Steps a combo one state per call. States 0, 2 and 4 strike with comboBoxes steps 0, 1 and 2;
     * states 1, 3 and 5 only show their frame; advanceComboStep jumps to 9 when the next
     * comboFrames entry is -1, and 9 hands control back.
     */
    private void updateComboFrames(Character self, Character enemy) {
        if (!self.controllable || !self.busy || !self.comboing)
            return;
        // Cleared every tick; only a striking state that reaches its hit test fills it in again.
        self.frameCounter = null;
        switch (self.nextState) {
            case 0:
                self.frame = self.comboFrames[0];
                applyMoveStep(self, enemy, 0, false);
                advanceComboStep(self, 0);
                break;
            case 1:
                self.frame = self.comboFrames[1];
                advanceComboStep(self, 1);
                break;
            case 2:
                self.frame = self.comboFrames[2];
                applyMoveStep(self, enemy, 1, false);
                advanceComboStep(self, 2);
                break;
            case 3:
                self.frame = self.comboFrames[3];
                advanceComboStep(self, 3);
                break;
            case 4:
                self.frame = self.comboFrames[4];
                // The last strike passes clearHurt, so it always knocks the enemy down; earlier
                // strikes do so only at 0 health or on an enemy in a jump attack (stunned).
                applyMoveStep(self, enemy, 2, true);
                advanceComboStep(self, 4);
                break;
            case 5:
                self.frame = self.comboFrames[5];
                advanceComboStep(self, 5);
                break;
            case 9:
                self.nextState = 0;
                self.comboing = false;
                self.busy = false;
                if (self.isPlayer)
                    game.phase = 1;
                else
                    self.ghost = true;
        }
    }
    /**
     * One combo strike: sets the attacker's hitbox from the frame offsets and comboBoxes, 30
     * pixels tall, and on a hit applies chip or full damage to the enemy.
     */
    private final void applyMoveStep(Character self, Character enemy, int i, boolean clearHurt) {
        if (enemy.grounded)
            return;
        self.frameCounter = self.frameOffsets[self.frame];
        // comboBoxes holds 3 steps of (x offset, width) per character, which is 6 bytes. For
        // example, stage 2, step 1 gives idx 14, which reads -12 and 74.
        int idx = self.stage * 6 + i * 2;
        // Right-facing boxes start at the frame's right-facing x; only left-facing ones add the
        // comboBoxes x offset.
        if (self.facingRight)
            self.attackX = self.frameCounter[0];
        else
            self.attackX = self.frameCounter[1] + comboBoxes[idx];
        self.drawY = self.frameCounter[2];
        self.sprite.setBox(self.attackX, self.drawY, comboBoxes[idx + 1], 30);
        if (tryHit(self, enemy, false)) {
            // A block costs 1 health, and the early return leaves the enemy's phase and AI
            // untouched unless that point empties its health.
            if (enemy.blocking) {
                enemy.health--;
                if (enemy.health > 0)
                    return;
                enemy.health = 0;
                enemy.knocked = true;
                enemy.active = true;
                enemy.blocking = false;
                enemy.nextState = 0;
                enemy.timerFrame = 0;
                enemy.grounded = true;
            } else {
                enemy.knocked = true;
                enemy.hurtShown = false;
                enemy.walking = false;
                enemy.nextState = 0;
                enemy.timerFrame = 0;
                enemy.busy = false;
                enemy.comboing = false;
                enemy.queued = false;
                enemy.health -= self.attack - enemy.defense;
                clampHealth(enemy);
                // Without clearHurt and with the enemy not in a jump attack, the hit only marks it
                // knocked; it goes down only when its health reaches 0.
                if (!clearHurt && !enemy.stunned) {
                    if (enemy.health <= 0) {
                        enemy.health = 0;
                        enemy.active = true;
                        enemy.grounded = true;
                    }
                } else {
                    enemy.stunned = false;
                    enemy.active = true;
                    enemy.grounded = true;
                }
            }
            // A hit that gets here takes control from the enemy: phase 2 for the player, AI paused
            // for the opponent.
            if (enemy.isPlayer)
                game.phase = 2;
            else {
                enemy.ghost = false;
                inputFlags = 0;
            }
        }
    }
    /**
     * Looks ahead one entry: if the next frame is -1 the combo goes to state 9, otherwise it steps
     * on. For the row {10, 1, 11, 9, 12, -1}, state 4 sees -1 at index 5 and goes to 9.
     */
    private static void advanceComboStep(Character c, int i) {
        if (c.comboFrames[i + 1] == -1)
            c.nextState = 9;
        else
            c.nextState++;
    }
    /**
     * Tests self's hitbox, which the caller has set with setBox, against enemy's body box. Both
     * fighters' stage positions are first turned into screen positions, and enemy's box is its
     * whole sprite shifted by its current frame offsets. On contact it raises the attacker's
     * meter, may turn the hit into a block, spawns a spark and returns true; the caller applies
     * damage.
     */
    private final boolean tryHit(Character self, Character enemy, boolean clear) {
        self.sprite.posX = self.x - stageMap.originX;
        self.sprite.posY = self.y - stageMap.originY;
        enemy.sprite.posX = enemy.x - stageMap.originX;
        enemy.sprite.posY = enemy.y - stageMap.originY;
        byte x2;
        int i;
        // The spark x is the enemy's edge on the side it faces, where its attacker is: posX +
        // offset + width when facing right, posX + offset when facing left.
        if (enemy.facingRight) {
            x2 = enemy.frameOffsets[enemy.frame][0];
            i = enemy.sprite.posX + x2 + enemy.sprite.width;
        } else {
            x2 = enemy.frameOffsets[enemy.frame][1];
            i = enemy.sprite.posX + x2;
        }
        byte y = enemy.frameOffsets[enemy.frame][2];
        enemy.sprite.setBox(x2, y, enemy.sprite.width, enemy.sprite.height);
        if (self.sprite.collidesWith(enemy.sprite, false)) {
            // Each landed hit adds 5 to the attacker's meter, capped at 46. From 41 it
            // reaches 46; from 42 to 46 it also becomes 46 rather than going above the cap.
            self.meter = (byte)(self.meter <= 41 ? self.meter + 5 : 46);
            // A shielded enemy blocks only an attacker that is not in a special (queued), and only
            // while not already knocked.
            if (!self.queued && enemy.shielded && !enemy.knocked) {
                enemy.frame = blockFrames[enemy.stage];
                enemy.blocking = true;
                enemy.walking = false;
            }
            // clear forces the normal spark even on a block; otherwise a blocked hit gets the
            // block spark.
            if (clear || !enemy.blocking)
                spawnHitSpark(i, enemy.sprite.posY + y, false);
            else
                spawnHitSpark(i, enemy.sprite.posY + y, true);
            return true;
        }
        return false;
    }
    /**
     * Each special runs one step per call. The cooldowns[specialIndex] == i guard means each
     * special advances only on the tick value passed in by updateSpecials. The branch is chosen by
     * character stage and then by specialIndex. Every branch's final state clears busy and queued
     * and hands control back.
     */
    private void updateAttackByState(Character self, Character enemy, int i) {
        if (!self.busy || !self.queued || self.cooldowns[self.specialIndex] != i)
            return;
        // The outer switch is the fighter's stage, then specialIndex, then nextState; timerFrame
        // counts repeats inside one special and starts at 0 from changeState.
        switch (self.stage) {
            case 0:
                switch (self.specialIndex) {
                    // Stage 0, special 0: two strike pairs. State 0, then states 1 and 2 with
                    // timerFrame 1, back to 1 and 2 with timerFrame 2, then state 3 ends it.
                    case 0:
                        switch (self.nextState) {
                            case 0:
                                self.frame = 13;
                                self.nextState = 1;
                                break;
                            case 1:
                                self.frame = 6;
                                self.nextState = 2;
                                applyStrike(self, enemy, 24, -69, 0, 69, 15, 12, true);
                                break;
                            case 2:
                                self.frame = 7;
                                applyStrike(self, enemy, 30, -51, -7, 50, 41, 12, true);
                                self.timerFrame++;
                                if (self.timerFrame <= 1)
                                    self.nextState = 1;
                                else
                                    self.nextState = 3;
                                break;
                            case 3:
                                self.busy = false;
                                self.queued = false;
                                if (self.isPlayer)
                                    game.phase = 1;
                                else
                                    self.ghost = true;
                                break;
                        }
                        break;
                    // Stage 0, special 1: three strikes on frames 14, 15 and 16, then the end
                    // state.
                    case 1:
                        switch (self.nextState) {
                            case 0:
                                self.frame = 9;
                                self.nextState = 1;
                                break;
                            case 1:
                                self.frame = 14;
                                self.nextState = 2;
                                applyStrike(self, enemy, 44, -24, 12, 31, 14, 15, true);
                                break;
                            case 2:
                                self.frame = 15;
                                self.nextState = 3;
                                applyStrike(self, enemy, 37, -48, 1, 53, 30, 15, true);
                                break;
                            case 3:
                                self.frame = 16;
                                self.nextState = 4;
                                applyStrike(self, enemy, 37, -30, 7, 38, 16, 15, true);
                                break;
                            case 4:
                                self.busy = false;
                                self.queued = false;
                                if (self.isPlayer)
                                    game.phase = 1;
                                else
                                    self.ghost = true;
                                break;
                        }
                        break;
                    // Stage 0, special 2: a grab whose box is tested once on frame 17. A catch
                    // sets grabbed, freezes the enemy in its hurt pose and places it against self
                    // on the side it faces.
                    case 2:
                        switch (self.nextState) {
                            case 0:
                                self.frame = 17;
                                self.nextState = 1;
                                if (!enemy.grounded) {
                                    self.frameCounter = self.frameOffsets[self.frame];
                                    if (self.facingRight)
                                        self.attackX = self.frameCounter[0] + 33;
                                    else
                                        self.attackX = self.frameCounter[1] - 42;
                                    self.drawY = self.frameCounter[2] - 6;
                                    self.sprite.setBox(self.attackX, self.drawY, 50, 56);
                                    if (tryHit(self, enemy, true)) {
                                        self.grabbed = true;
                                        resetAttackState(enemy);
                                        if (enemy.facingRight)
                                            enemy.x = self.x - enemy.sprite.width;
                                        else
                                            enemy.x = self.x + self.sprite.width;
                                    }
                                }
                                break;
                            case 1:
                                self.frame = 18;
                                // The caught enemy stays hidden while timerFrame is 1 and 2, then
                                // on 3 is shown again and knocked down for 20 - defense. A miss
                                // goes straight to the end state.
                                if (self.grabbed) {
                                    enemy.visible = false;
                                    self.timerFrame++;
                                    if (self.timerFrame < 3) {
                                        self.nextState = 1;
                                        return;
                                    }
                                    self.nextState = 2;
                                    enemy.visible = true;
                                    enemy.controllable = true;
                                    enemy.knocked = true;
                                    enemy.active = true;
                                    enemy.grounded = true;
                                    enemy.nextState = 0;
                                    enemy.timerFrame = 0;
                                    enemy.health -= 20 - enemy.defense;
                                    clampHealth(enemy);
                                    if (enemy.isPlayer)
                                        game.phase = 2;
                                    else {
                                        enemy.ghost = false;
                                        inputFlags = 0;
                                    }
                                } else
                                    self.nextState = 2;
                                break;
                            case 2:
                                self.busy = false;
                                self.queued = false;
                                if (self.isPlayer)
                                    game.phase = 1;
                                else
                                    self.ghost = true;
                                break;
                        }
                        break;
                }
                break;
            case 1:
                switch (self.specialIndex) {
                    // Stage 1, special 0: fires one shot from the front edge on the first tick.
                    // nextState stays 0, so the special ends only when updateEffects releases the
                    // owner after a hit or when the shot leaves the screen.
                    case 0:
                        if (self.nextState == 0) {
                            self.frame = 2;
                            if (self.timerFrame == 0) {
                                self.timerFrame++;
                                spawnEffect(self, enemy, (short)(self.facingRight ? self.x + self.sprite.width : self.x), (short)self.sprite.posY, true, false);
                            }
                        }
                        break;
                    // Stage 1, special 1: a lunging grab. Each try steps 10 forward through
                    // strikeInRange, and after four misses (timerFrame reaches 4) it ends.
                    case 1:
                        switch (self.nextState) {
                            case 0:
                                self.frame = 7;
                                self.nextState = 1;
                                break;
                            case 1:
                                self.frame = 4;
                                if (strikeInRange(self, enemy, 31, 0, 0, 20, 40)) {
                                    resetAttackState(enemy);
                                    // A catch steps 20 further, switches the value updateSpecials
                                    // must pass to 200, and holds the enemy for seven ticks before
                                    // knocking it down for 12 - defense.
                                    if (self.facingRight)
                                        self.x += 20;
                                    else
                                        self.x -= 20;
                                    updateStageCamera(self, enemy);
                                    self.cooldowns[1] = 200;
                                    self.timerFrame = 0;
                                    self.nextState = 2;
                                    return;
                                }
                                self.timerFrame++;
                                if (self.timerFrame > 3) {
                                    self.timerFrame = 0;
                                    self.nextState = 3;
                                }
                                break;
                            case 2:
                                self.frame = 6;
                                self.timerFrame++;
                                if (self.timerFrame > 6) {
                                    self.nextState = 3;
                                    enemy.controllable = true;
                                    enemy.knocked = true;
                                    enemy.active = true;
                                    enemy.grounded = true;
                                    enemy.nextState = 0;
                                    enemy.timerFrame = 0;
                                    enemy.health -= 12 - enemy.defense;
                                    clampHealth(enemy);
                                }
                                break;
                            case 3:
                                self.busy = false;
                                self.queued = false;
                                resolveSides(self, enemy);
                                if (self.isPlayer)
                                    game.phase = 1;
                                else
                                    self.ghost = true;
                                break;
                        }
                        break;
                    // Stage 1, special 2: grab, then a hit loop. After a catch, states 2 to 5 run
                    // twice with sparks on 2 and 4, then state 6 runs four ticks, sparking and
                    // lifting the enemy 10 each, before a knockdown for 15 - defense. Five misses
                    // end it.
                    case 2:
                        switch (self.nextState) {
                            case 0:
                                self.frame = 7;
                                self.nextState = 1;
                                break;
                            case 1:
                                self.frame = 4;
                                if (strikeInRange(self, enemy, 31, 0, 0, 20, 40)) {
                                    resetAttackState(enemy);
                                    self.cooldowns[2] = 200;
                                    self.timerFrame = 0;
                                    self.nextState = 2;
                                    return;
                                }
                                self.timerFrame++;
                                if (self.timerFrame > 4) {
                                    self.timerFrame = 0;
                                    self.nextState = 7;
                                }
                                break;
                            case 2:
                                self.frame = 5;
                                self.nextState = 3;
                                spawnHitSpark(reachX, reachY, false);
                                break;
                            case 3:
                                self.frame = 1;
                                self.nextState = 4;
                                break;
                            case 4:
                                self.frame = 10;
                                spawnHitSpark(reachX, reachY, false);
                                self.timerFrame++;
                                if (self.timerFrame < 2)
                                    self.nextState = 5;
                                else {
                                    self.timerFrame = 0;
                                    self.nextState = 6;
                                }
                                break;
                            case 5:
                                self.frame = 1;
                                self.nextState = 2;
                                break;
                            // Only on the first tick of state 6 are 16 burst effects spawned
                            // around the attacker; they fly but are not hit-tested.
                            case 6:
                                self.frame = 2;
                                if (self.timerFrame == 0) {
                                    // burstOffsets is read as (x, y) pairs around the attacker,
                                    // giving 16 extra effects.
                                    for (int k = 0; k < burstOffsets.length / 2; k++)
                                        spawnEffect(self, enemy, self.x + burstOffsets[k * 2], self.y + burstOffsets[k * 2 + 1], false, false);
                                }
                                spawnHitSpark(reachX, reachY, false);
                                enemy.y -= 10;
                                self.timerFrame++;
                                if (self.timerFrame > 3) {
                                    self.nextState = 7;
                                    enemy.controllable = true;
                                    enemy.knocked = true;
                                    enemy.active = true;
                                    enemy.grounded = true;
                                    enemy.nextState = 0;
                                    enemy.timerFrame = 0;
                                    enemy.health -= 15 - enemy.defense;
                                    clampHealth(enemy);
                                }
                                break;
                            case 7:
                                self.busy = false;
                                self.queued = false;
                                if (self.isPlayer)
                                    game.phase = 1;
                                else
                                    self.ghost = true;
                                break;
                        }
                        break;
                }
                break;
            case 2:
                switch (self.specialIndex) {
                    // Stage 2, special 0: one shot, ended by updateEffects like stage 1's.
                    case 0:
                        if (self.nextState == 0) {
                            self.frame = 9;
                            if (self.timerFrame == 0) {
                                self.timerFrame++;
                                spawnEffect(self, enemy, (short)(self.facingRight ? self.x + self.sprite.width : self.x), (short)self.sprite.posY, true, false);
                            }
                        }
                        break;
                    // Stage 2, special 1: a dash. State 0 and two passes of state 1 each step 10
                    // forward and test a strike; state 1 also rises 10 per pass, and state 2 falls
                    // 10 per tick back to lastY.
                    case 1:
                        switch (self.nextState) {
                            case 0:
                                self.frame = 11;
                                self.nextState = 1;
                                if (self.facingRight) {
                                    self.x += 10;
                                    int l = stageMap.width - self.sprite.width;
                                    if (self.x > l)
                                        self.x = l;
                                } else {
                                    self.x -= 10;
                                    if (self.x < 0)
                                        self.x = 0;
                                }
                                resolveSides(self, enemy);
                                updateStageCamera(self, enemy);
                                applyStrike(self, enemy, 16, -14, 0, 30, 46, 15, true);
                                break;
                            case 1:
                                self.frame = 12;
                                if (self.facingRight) {
                                    self.x += 10;
                                    int l = stageMap.width - self.sprite.width;
                                    if (self.x > l)
                                        self.x = l;
                                } else {
                                    self.x -= 10;
                                    if (self.x < 0)
                                        self.x = 0;
                                }
                                self.y -= 10;
                                resolveSides(self, enemy);
                                updateStageCamera(self, enemy);
                                applyStrike(self, enemy, 18, 0, 0, 20, 46, 15, true);
                                self.timerFrame++;
                                if (self.timerFrame > 1) {
                                    self.timerFrame = 0;
                                    self.nextState = 2;
                                }
                                break;
                            case 2:
                                self.y += 10;
                                if (self.y >= self.lastY) {
                                    self.y = self.lastY;
                                    self.nextState = 3;
                                }
                                break;
                            case 3:
                                self.busy = false;
                                self.queued = false;
                                if (self.isPlayer)
                                    game.phase = 1;
                                else
                                    self.ghost = true;
                                break;
                        }
                        break;
                    // Stage 2, special 2: a standing grab with its own box. A catch stores the
                    // enemy's front point in reachX and reachY; states 2 and 3 then run twice with
                    // a spark on 3, followed by sparks on 5 and 6 and a knockdown for 20 -
                    // defense. A miss goes to the end state.
                    case 2:
                        switch (self.nextState) {
                            case 0:
                                self.frame = 13;
                                self.nextState = 1;
                                break;
                            case 1:
                                self.frame = 5;
                                self.nextState = 2;
                                if (!enemy.grounded) {
                                    self.frameCounter = self.frameOffsets[self.frame];
                                    if (self.facingRight)
                                        self.attackX = self.frameCounter[0] + 30;
                                    else
                                        self.attackX = self.frameCounter[1] - 15;
                                    self.drawY = self.frameCounter[2] - 20;
                                    self.sprite.setBox(self.attackX, self.drawY, 32, 43);
                                    if (tryHit(self, enemy, true)) {
                                        resetAttackState(enemy);
                                        if (enemy.facingRight)
                                            reachX = (short)(enemy.frameOffsets[enemy.frame][0] + enemy.sprite.posX + enemy.sprite.width);
                                        else
                                            reachX = (short)(enemy.frameOffsets[enemy.frame][1] + enemy.sprite.posX);
                                        reachY = (short)(enemy.frameOffsets[enemy.frame][2] + enemy.sprite.posY);
                                        // The return keeps nextState at 2, set above, so the hold
                                        // begins next tick.
                                        return;
                                    }
                                }
                                self.nextState = 7;
                                break;
                            case 2:
                                self.frame = 1;
                                self.nextState = 3;
                                break;
                            case 3:
                                self.frame = 3;
                                spawnHitSpark(reachX, reachY, false);
                                self.timerFrame++;
                                if (self.timerFrame <= 1)
                                    self.nextState = 2;
                                else
                                    self.nextState = 4;
                                break;
                            case 4:
                                self.frame = 1;
                                self.nextState = 5;
                                break;
                            case 5:
                                self.frame = 11;
                                self.nextState = 6;
                                spawnHitSpark(reachX, reachY, false);
                                break;
                            case 6:
                                self.frame = 12;
                                self.nextState = 7;
                                spawnHitSpark(reachX, reachY, false);
                                enemy.controllable = true;
                                enemy.knocked = true;
                                enemy.active = true;
                                enemy.grounded = true;
                                enemy.nextState = 0;
                                enemy.timerFrame = 0;
                                enemy.health -= 20 - enemy.defense;
                                clampHealth(enemy);
                                break;
                            case 7:
                                self.busy = false;
                                self.queued = false;
                                if (self.isPlayer)
                                    game.phase = 1;
                                else
                                    self.ghost = true;
                                resolveSides(self, enemy);
                                break;
                        }
                        break;
                }
                break;
            case 3:
                switch (self.specialIndex) {
                    // Stage 3, special 0: a rush. States 0 and 1 alternate three times, each
                    // stepping 10 forward and testing a wide box, 60 pixels and six strike tests
                    // in all.
                    case 0:
                        switch (self.nextState) {
                            case 0:
                                self.frame = 10;
                                self.nextState = 1;
                                if (self.facingRight) {
                                    self.x += 10;
                                    int l = stageMap.width - self.sprite.width;
                                    if (self.x > l)
                                        self.x = l;
                                } else {
                                    self.x -= 10;
                                    if (self.x < 0)
                                        self.x = 0;
                                }
                                resolveSides(self, enemy);
                                updateStageCamera(self, enemy);
                                applyStrike(self, enemy, 0, -17, 0, 80, 30, 12, true);
                                break;
                            case 1:
                                self.frame = 11;
                                if (self.facingRight) {
                                    self.x += 10;
                                    int l = stageMap.width - self.sprite.width;
                                    if (self.x > l)
                                        self.x = l;
                                } else {
                                    self.x -= 10;
                                    if (self.x < 0)
                                        self.x = 0;
                                }
                                resolveSides(self, enemy);
                                updateStageCamera(self, enemy);
                                applyStrike(self, enemy, 0, -17, 0, 83, 30, 12, true);
                                self.timerFrame++;
                                if (self.timerFrame <= 2)
                                    self.nextState = 0;
                                else
                                    self.nextState = 2;
                                break;
                            case 2:
                                self.busy = false;
                                self.queued = false;
                                if (self.isPlayer)
                                    game.phase = 1;
                                else
                                    self.ghost = true;
                                break;
                        }
                        break;
                    // Stage 3, special 1: a lunging grab. A catch poses the enemy in its falling
                    // knockdown frame and moves self onto the enemy's x; states 2 and 3 then
                    // alternate three times before a knockdown for 15 - defense. Five misses end
                    // it.
                    case 1:
                        switch (self.nextState) {
                            case 0:
                                self.frame = 13;
                                self.nextState = 1;
                                break;
                            case 1:
                                self.frame = 3;
                                if (strikeInRange(self, enemy, 39, 0, 0, 20, 40)) {
                                    resetAttackState(enemy);
                                    enemy.frame = knockdownFrames[enemy.stage * 2 + 1];
                                    self.x = enemy.x;
                                    updateStageCamera(self, enemy);
                                    self.cooldowns[1] = 200;
                                    self.timerFrame = 0;
                                    self.nextState = 2;
                                    return;
                                }
                                self.timerFrame++;
                                if (self.timerFrame > 4) {
                                    self.timerFrame = 0;
                                    self.nextState = 5;
                                }
                                break;
                            case 2:
                                self.frame = 4;
                                self.nextState = 3;
                                break;
                            case 3:
                                self.frame = 3;
                                self.timerFrame++;
                                if (self.timerFrame <= 2)
                                    self.nextState = 2;
                                else
                                    self.nextState = 4;
                                break;
                            case 4:
                                self.frame = 4;
                                self.nextState = 5;
                                enemy.controllable = true;
                                enemy.knocked = true;
                                enemy.active = true;
                                enemy.grounded = true;
                                enemy.nextState = 0;
                                enemy.timerFrame = 0;
                                enemy.health -= 15 - enemy.defense;
                                clampHealth(enemy);
                                break;
                            case 5:
                                self.busy = false;
                                self.queued = false;
                                if (self.isPlayer)
                                    game.phase = 1;
                                else
                                    self.ghost = true;
                                break;
                        }
                        break;
                    // Stage 3, special 2: frames 15 and 16 alternate, each a strikeInRange try,
                    // for up to six tries. A catch runs states 3 to 6 three times with sparks on 3
                    // and 5, then knocks down for 20 - defense.
                    case 2:
                        switch (self.nextState) {
                            case 0:
                                self.frame = 7;
                                self.nextState = 1;
                                break;
                            case 1:
                                self.frame = 15;
                                if (strikeInRange(self, enemy, 43, 0, 0, 20, 52)) {
                                    resetAttackState(enemy);
                                    self.cooldowns[2] = 200;
                                    self.timerFrame = 0;
                                    self.nextState = 3;
                                } else
                                    self.nextState = 2;
                                break;
                            case 2:
                                self.frame = 16;
                                if (strikeInRange(self, enemy, 43, 0, 0, 20, 52)) {
                                    resetAttackState(enemy);
                                    self.cooldowns[2] = 200;
                                    self.timerFrame = 0;
                                    self.nextState = 3;
                                    return;
                                }
                                self.timerFrame++;
                                if (self.timerFrame <= 2)
                                    self.nextState = 1;
                                else {
                                    self.timerFrame = 0;
                                    self.nextState = 7;
                                }
                                break;
                            case 3:
                                self.frame = 12;
                                self.nextState = 4;
                                spawnHitSpark(reachX, reachY, false);
                                break;
                            case 4:
                                self.frame = 1;
                                self.nextState = 5;
                                break;
                            case 5:
                                self.frame = 9;
                                spawnHitSpark(reachX, reachY, false);
                                self.timerFrame++;
                                if (self.timerFrame <= 2)
                                    self.nextState = 6;
                                else {
                                    self.nextState = 7;
                                    enemy.controllable = true;
                                    enemy.knocked = true;
                                    enemy.active = true;
                                    enemy.grounded = true;
                                    enemy.nextState = 0;
                                    enemy.timerFrame = 0;
                                    enemy.health -= 20 - enemy.defense;
                                    clampHealth(enemy);
                                }
                                break;
                            case 6:
                                self.frame = 1;
                                self.nextState = 3;
                                break;
                            case 7:
                                self.busy = false;
                                self.queued = false;
                                if (self.isPlayer)
                                    game.phase = 1;
                                else
                                    self.ghost = true;
                                break;
                        }
                        break;
                }
                break;
            case 4:
                switch (self.specialIndex) {
                    // Stage 4: each special fires on its first tick and waits, like stage 1's
                    // shot, for updateEffects to end it. Specials 1 and 2 pass true as the last
                    // argument, so their shots fly on after a hit.
                    case 0:
                        if (self.nextState == 0) {
                            self.frame = 7;
                            if (self.timerFrame == 0) {
                                self.timerFrame++;
                                spawnEffect(self, enemy, (short)(self.facingRight ? self.x + self.sprite.width : self.x), (short)self.sprite.posY, true, false);
                            }
                        }
                        break;
                    case 1:
                        if (self.nextState == 0) {
                            self.frame = 7;
                            if (self.timerFrame == 0) {
                                self.timerFrame++;
                                spawnEffect(self, enemy, (short)(self.facingRight ? self.x + self.sprite.width : self.x), (short)self.sprite.posY, true, true);
                            }
                        }
                        break;
                    case 2:
                        if (self.nextState == 0) {
                            self.frame = 7;
                            if (self.timerFrame == 0) {
                                self.timerFrame++;
                                short x = (short)(self.facingRight ? self.x + self.sprite.width : self.x);
                                short y = (short)self.sprite.posY;
                                spawnEffect(self, enemy, x, y, true, true);
                                // The two side shots, 20 above and below, are not hit-tested, but
                                // one leaving the screen still ends the special.
                                spawnEffect(self, enemy, x, y - 20, false, true);
                                spawnEffect(self, enemy, x, y + 20, false, true);
                            }
                        }
                        break;
                }
                break;
            case 5:
                switch (self.specialIndex) {
                    // Stage 5, special 0: a four-tick dash of 10 per tick, testing a 50 by 30
                    // strike each tick for 12 - defense.
                    case 0:
                        switch (self.nextState) {
                            case 0:
                                self.frame = 10;
                                self.nextState = 1;
                                break;
                            case 1:
                                self.frame = 8;
                                if (self.facingRight) {
                                    self.x += 10;
                                    int l = stageMap.width - self.sprite.width;
                                    if (self.x > l)
                                        self.x = l;
                                } else {
                                    self.x -= 10;
                                    if (self.x < 0)
                                        self.x = 0;
                                }
                                resolveSides(self, enemy);
                                updateStageCamera(self, enemy);
                                applyStrike(self, enemy, 0, 0, 0, 50, 30, 12, true);
                                self.timerFrame++;
                                if (self.timerFrame > 3) {
                                    self.timerFrame = 0;
                                    self.nextState = 2;
                                }
                                break;
                            case 2:
                                self.busy = false;
                                self.queued = false;
                                if (self.isPlayer)
                                    game.phase = 1;
                                else
                                    self.ghost = true;
                                break;
                        }
                        break;
                    // Stage 5, special 1: no range test. On state 2's first tick the enemy is
                    // frozen and hidden wherever it stands; drawCaptured shows it as the
                    // attacker's frame 17 until timerFrame reaches 4, when it reappears and is
                    // knocked down for 15 - defense.
                    case 1:
                        switch (self.nextState) {
                            case 0:
                                self.frame = 2;
                                self.nextState = 1;
                                break;
                            case 1:
                                self.frame = 3;
                                self.nextState = 2;
                                break;
                            case 2:
                                self.frame = 4;
                                if (self.timerFrame == 0) {
                                    resetAttackState(enemy);
                                    enemy.visible = false;
                                }
                                self.timerFrame++;
                                if (self.timerFrame > 3) {
                                    self.nextState = 3;
                                    enemy.visible = true;
                                    enemy.controllable = true;
                                    enemy.knocked = true;
                                    enemy.active = true;
                                    enemy.grounded = true;
                                    enemy.nextState = 0;
                                    enemy.timerFrame = 0;
                                    enemy.health -= 15 - enemy.defense;
                                    clampHealth(enemy);
                                }
                                break;
                            case 3:
                                self.busy = false;
                                self.queued = false;
                                if (self.isPlayer)
                                    game.phase = 1;
                                else
                                    self.ghost = true;
                                break;
                        }
                        break;
                    // Stage 5, special 2: a lunging grab with five tries. A catch runs states 2 to
                    // 5 twice with sparks on 2 and 4, then states 6 and 7, where a last spark
                    // lands with a knockdown for 20 - defense.
                    case 2:
                        switch (self.nextState) {
                            case 0:
                                self.frame = 10;
                                self.nextState = 1;
                                break;
                            case 1:
                                self.frame = 9;
                                if (strikeInRange(self, enemy, 35, 0, 0, 20, 40)) {
                                    resetAttackState(enemy);
                                    self.cooldowns[2] = 200;
                                    self.timerFrame = 0;
                                    self.nextState = 2;
                                    return;
                                }
                                self.timerFrame++;
                                if (self.timerFrame > 4) {
                                    self.timerFrame = 0;
                                    self.nextState = 8;
                                }
                                break;
                            case 2:
                                self.frame = 11;
                                self.nextState = 3;
                                spawnHitSpark(reachX, reachY, false);
                                break;
                            case 3:
                                self.frame = 1;
                                self.nextState = 4;
                                break;
                            case 4:
                                self.frame = 13;
                                spawnHitSpark(reachX, reachY, false);
                                self.timerFrame++;
                                if (self.timerFrame <= 1)
                                    self.nextState = 5;
                                else
                                    self.nextState = 6;
                                break;
                            case 5:
                                self.frame = 1;
                                self.nextState = 2;
                                break;
                            case 6:
                                self.frame = 10;
                                self.nextState = 7;
                                break;
                            case 7:
                                self.frame = 7;
                                self.nextState = 8;
                                spawnHitSpark(reachX, reachY, false);
                                enemy.controllable = true;
                                enemy.knocked = true;
                                enemy.active = true;
                                enemy.grounded = true;
                                enemy.nextState = 0;
                                enemy.timerFrame = 0;
                                enemy.health -= 20 - enemy.defense;
                                clampHealth(enemy);
                                break;
                            case 8:
                                self.busy = false;
                                self.queued = false;
                                if (self.isPlayer)
                                    game.phase = 1;
                                else
                                    self.ghost = true;
                                break;
                        }
                        break;
                }
                break;
        }
    }
    /**
     * Special strike: sets self's box from the frame offsets plus i (facing right) or j (facing
     * left) and k, sized l by m; a hit breaks any block and deals dx - defense, so dx 15 against
     * defense 3 removes 12. All calls here pass clear as true, so every landed strike knocks the
     * enemy down whatever its health.
     */
    private final void applyStrike(Character self, Character enemy, int i, int j, int k, int l, int m, int dx, boolean clear) {
        // Skipped while the enemy is down, so a multi-strike special does not hit again during the
        // knockdown.
        if (enemy.grounded)
            return;
        self.frameCounter = self.frameOffsets[self.frame];
        if (self.facingRight)
            self.attackX = self.frameCounter[0] + i;
        else
            self.attackX = self.frameCounter[1] + j;
        self.drawY = self.frameCounter[2] + k;
        self.sprite.setBox(self.attackX, self.drawY, l, m);
        if (tryHit(self, enemy, true)) {
            if (enemy.blocking) {
                enemy.shielded = false;
                enemy.blocking = false;
                enemy.walking = false;
                if (enemy.isPlayer)
                    game.keys = 0;
            }
            enemy.knocked = true;
            enemy.hurtShown = false;
            enemy.walking = false;
            enemy.busy = false;
            enemy.comboing = false;
            enemy.queued = false;
            enemy.nextState = 0;
            enemy.timerFrame = 0;
            enemy.health -= dx - enemy.defense;
            clampHealth(enemy);
            if (!clear && !enemy.stunned) {
                if (enemy.health <= 0) {
                    enemy.health = 0;
                    enemy.active = true;
                    enemy.grounded = true;
                }
            } else {
                enemy.stunned = false;
                enemy.active = true;
                enemy.grounded = true;
            }
            if (enemy.isPlayer)
                game.phase = 2;
            else {
                enemy.ghost = false;
                inputFlags = 0;
            }
        }
    }
    /**
     * Puts the victim of a grab or throw into its stage's hurt pose and takes away control.
     * Whoever finishes the move must later set controllable back to true.
     */
    private final void resetAttackState(Character c) {
        c.frame = hurtFrames[c.stage];
        if (c.blocking) {
            c.shielded = false;
            c.blocking = false;
            c.walking = false;
            if (c.isPlayer)
                game.keys = 0;
        }
        c.walking = false;
        c.busy = false;
        c.comboing = false;
        c.stunned = false;
        c.queued = false;
        c.controllable = false;
        if (c.isPlayer)
            game.phase = 2;
        else {
            c.ghost = false;
            inputFlags = 0;
        }
    }
    /**
     * Grab try: steps self 10 forward, clamped to the map, then tests the box from i, j, k, l and
     * m only when the enemy is up and within 10 pixels of its ground line. On a catch it puts the
     * enemy on the ground, places self beside it on the near side, and stores the enemy's front
     * point in reachX and reachY.
     */
    private final boolean strikeInRange(Character self, Character enemy, int i, int j, int k, int l, int m) {
        int i1 = 0;
        // i1 is the x that puts self flush against enemy: enemy.x minus self's width when facing
        // right, enemy.x plus enemy's width when facing left.
        if (self.facingRight) {
            self.x += 10;
            i1 = enemy.x - self.sprite.width;
            int j1 = stageMap.width - self.sprite.width;
            if (self.x > j1)
                self.x = j1;
        } else {
            self.x -= 10;
            i1 = enemy.x + enemy.sprite.width;
            if (self.x < 0)
                self.x = 0;
        }
        updateStageCamera(self, enemy);
        // lastY - y is how high the enemy is; above 10 pixels it cannot be caught.
        if (!enemy.grounded && enemy.lastY - enemy.y <= 10) {
            self.frameCounter = self.frameOffsets[self.frame];
            if (self.facingRight)
                self.attackX = self.frameCounter[0] + i;
            else
                self.attackX = self.frameCounter[1] + j;
            self.drawY = self.frameCounter[2] + k;
            self.sprite.setBox(self.attackX, self.drawY, l, m);
            if (tryHit(self, enemy, true)) {
                enemy.y = enemy.lastY;
                self.x = i1;
                updateStageCamera(self, enemy);
                int j1;
                if (enemy.facingRight)
                    j1 = enemy.frameOffsets[enemy.frame][0] + enemy.sprite.posX + enemy.sprite.width;
                else
                    j1 = enemy.frameOffsets[enemy.frame][1] + enemy.sprite.posX;
                reachX = (short)j1;
                reachY = (short)(enemy.frameOffsets[enemy.frame][2] + enemy.sprite.posY);
                return true;
            }
        }
        return false;
    }
    /**
     * Fills the first free of the 20 projectile slots, dropping the shot if all are in use. The
     * stage and special set frame, width, damage and hit box. x is the front edge for a
     * right-facing shooter; a left-facing shot is moved back by its width so its right edge sits
     * at x.
     */
    private final void spawnEffect(Character self, Character enemy, int x, int y, boolean i, boolean j) {
        for (int slot = 0; slot < slotActive.length; slot++) {
            if (slotActive[slot])
                continue;
            slotActive[slot] = true;
            slotIsPlayer[slot] = i;
            slotBlocked[slot] = j;
            slotOwner[slot] = self;
            slotTarget[slot] = enemy;
            // Stage 1: frame 12, width 21, damage 8, hit box 21 by 15. Stage 2: frame 14, width
            // 37, damage 8, hit box 37 by 16.
            switch (self.stage) {
                case 1:
                    slotFrame[slot] = 12;
                    slotWidth[slot] = 21;
                    slotHeight[slot] = 8;
                    slotHitbox[slot * 2] = 21;
                    slotHitbox[slot * 2 + 1] = 15;
                    break;
                case 2:
                    slotFrame[slot] = 14;
                    slotWidth[slot] = 37;
                    slotHeight[slot] = 8;
                    slotHitbox[slot * 2] = 37;
                    slotHitbox[slot * 2 + 1] = 16;
                    break;
                // Stage 4 depends on the special: widths 52, 66 and 66 with damage 12, 15 and 20,
                // and a hit box of the shot width by 20.
                case 4:
                    switch (self.specialIndex) {
                        case 0:
                            slotFrame[slot] = 11;
                            slotWidth[slot] = 52;
                            slotHeight[slot] = 12;
                            break;
                        case 1:
                            slotFrame[slot] = 13;
                            slotWidth[slot] = 66;
                            slotHeight[slot] = 15;
                            break;
                        case 2:
                            slotFrame[slot] = 13;
                            slotWidth[slot] = 66;
                            slotHeight[slot] = 20;
                    }
                    slotHitbox[slot * 2] = slotWidth[slot];
                    slotHitbox[slot * 2 + 1] = 20;
                    break;
            }
            if (!self.facingRight)
                x -= slotWidth[slot];
            slotX[slot] = (short)x;
            slotScreenX[slot] = (short)(slotX[slot] - stageMap.originX);
            slotY[slot] = (short)y;
            return;
        }
    }
    /**
     * For each active slot per tick: animate the frame, refresh the screen x, hit-test slots whose
     * slotIsPlayer is true, free slots that leave the screen, then move 15 pixels. A freed slot
     * whose owner is still in its special (queued) hands control back to the owner.
     */
    public final void updateEffects() {
        for (int i = 0; i < slotActive.length; i++) {
            if (slotActive[i]) {
                // Stage 1 shots cycle frames 12 and 13, stage 4's special 1 cycles 13 and 14, and
                // special 2 jumps by 2 between 13 and 15; other shots keep their frame.
                switch (slotOwner[i].stage) {
                    case 1:
                        slotFrame[i] = (byte)(slotFrame[i] >= 13 ? 12 : slotFrame[i] + 1);
                        break;
                    case 4:
                        switch (slotOwner[i].specialIndex) {
                            case 1:
                                slotFrame[i] = (byte)(slotFrame[i] >= 14 ? 13 : slotFrame[i] + 1);
                                break;
                            case 2:
                                slotFrame[i] = (byte)(slotFrame[i] >= 15 ? 13 : slotFrame[i] + 2);
                                break;
                        }
                        break;
                }
                slotScreenX[i] = (short)(slotX[i] - stageMap.originX);
                if (slotIsPlayer[i]) {
                    // The shot's box sits at its screen x and at slotY plus its frame's y offset;
                    // the target's body box is built the same way as in tryHit.
                    slotOwner[i].frameCounter = slotOwner[i].frameOffsets[slotFrame[i]];
                    projectileMover.posX = slotScreenX[i];
                    projectileMover.posY = slotY[i] + slotOwner[i].frameCounter[2];
                    projectileMover.setBox(0, 0, slotHitbox[i * 2], slotHitbox[i * 2 + 1]);
                    slotTarget[i].sprite.posX = slotTarget[i].x - stageMap.originX;
                    slotTarget[i].sprite.posY = slotTarget[i].y - stageMap.originY;
                    slotTarget[i].frameCounter = slotTarget[i].frameOffsets[slotTarget[i].frame];
                    byte x1;
                    int x2;
                    if (slotTarget[i].facingRight) {
                        x1 = slotTarget[i].frameCounter[0];
                        x2 = slotTarget[i].sprite.posX + x1 + slotTarget[i].sprite.width;
                    } else {
                        x1 = slotTarget[i].frameCounter[1];
                        x2 = slotTarget[i].sprite.posX + x1;
                    }
                    byte y = slotTarget[i].frameCounter[2];
                    slotTarget[i].sprite.setBox(x1, y, slotTarget[i].sprite.width, slotTarget[i].sprite.height);
                    if (projectileMover.collidesWith(slotTarget[i].sprite, false)) {
                        slotTarget[i].knocked = true;
                        slotTarget[i].hurtShown = false;
                        slotTarget[i].walking = false;
                        slotTarget[i].nextState = 0;
                        slotTarget[i].timerFrame = 0;
                        slotTarget[i].busy = false;
                        slotTarget[i].comboing = false;
                        slotTarget[i].queued = false;
                        // Damage is slotHeight minus the target's defense; this path adds no meter
                        // and does not check shielded.
                        slotTarget[i].health -= slotHeight[i] - slotTarget[i].defense;
                        clampHealth(slotTarget[i]);
                        // A plain shot at a target not in a jump attack drops it only at 0 health.
                        // A pass-through shot, or a target in a jump attack, always knocks down
                        // and stops the slot from hitting again.
                        if (!slotBlocked[i] && !slotTarget[i].stunned) {
                            if (slotTarget[i].health <= 0) {
                                slotTarget[i].active = true;
                                slotTarget[i].grounded = true;
                            }
                        } else {
                            slotTarget[i].stunned = false;
                            slotTarget[i].active = true;
                            slotTarget[i].grounded = true;
                            slotIsPlayer[i] = false;
                        }
                        if (slotTarget[i].isPlayer)
                            game.phase = 2;
                        else {
                            slotTarget[i].ghost = false;
                            inputFlags = 0;
                        }
                        spawnHitSpark(x2, slotTarget[i].sprite.posY + y, false);
                        // A plain shot vanishes on the hit and ends its owner's special; a
                        // pass-through shot flies on.
                        if (!slotBlocked[i]) {
                            slotActive[i] = false;
                            if (slotOwner[i].queued) {
                                slotOwner[i].busy = false;
                                slotOwner[i].queued = false;
                                if (slotOwner[i].isPlayer)
                                    game.phase = 1;
                                else
                                    slotOwner[i].ghost = true;
                            }
                        }
                    }
                    // The slot is freed once its left edge is a full width past the left side, or
                    // at or past the right side.
                    if (slotScreenX[i] <= -slotWidth[i] || slotScreenX[i] >= MainCanvas.screenWidth) {
                        slotActive[i] = false;
                        if (slotOwner[i].queued) {
                            slotOwner[i].busy = false;
                            slotOwner[i].queued = false;
                            if (slotOwner[i].isPlayer)
                                game.phase = 1;
                            else
                                slotOwner[i].ghost = true;
                        }
                    }
                } else if (slotScreenX[i] <= -slotWidth[i] || slotScreenX[i] >= MainCanvas.screenWidth) {
                    slotActive[i] = false;
                    // Among shots that no longer hit-test, only pass-through ones end the owner's
                    // special on leaving the screen.
                    if (slotBlocked[i] && slotOwner[i].queued) {
                        slotOwner[i].busy = false;
                        slotOwner[i].queued = false;
                        if (slotOwner[i].isPlayer)
                            game.phase = 1;
                        else
                            slotOwner[i].ghost = true;
                    }
                }
                // The direction follows the owner's facing at each tick.
                if (slotOwner[i].facingRight)
                    slotX[i] += 15;
                else
                    slotX[i] -= 15;
            }
        }
    }
    /**
     * Moves originY by 4 per frame with alternating sign, -4, +4, -4, +4, -4, +4 over six frames,
     * ending where it started; then the camera is recentred and the shake stops.
     */
    private void updateShake() {
        if (shaking) {
            if (shakePhase)
                stageMap.originY += 4;
            else
                stageMap.originY -= 4;
            shakePhase = !shakePhase;
            shakeTicks++;
            if (shakeTicks > 5) {
                // Recentring sets only originX; originY is already back after the even number of
                // steps.
                updateStageCamera(player, opponent);
                shakeTicks = 0;
                shaking = shakePhase = false;
            }
        }
    }
    /**
     * Opponent decision, taken only when the opponent is controllable and idle (ghost), and never
     * in the menuChoice 3 mode. Choice 0 is random, 1 attacks unless the player is mid-special (in
     * which case it blocks), and 2 always attacks.
     */
    public final void chooseOpponentAction(int choice) {
        if (game.menuChoice == 3)
            return;
        if (!opponent.controllable || !opponent.ghost)
            return;
        // Walk flags from an earlier plan are dropped before a new decision.
        inputFlags = 0;
        switch (choice) {
            case 0:
                // Random mode: a value of 1 attacks; any other value blocks if the player is
                // mid-move, and otherwise nothing happens this time.
                choiceMade = (byte)randomInt(4);
                if (choiceMade != 1 && player.busy) {
                    choiceMade = 0;
                    opponent.frame = blockFrames[opponentMoveId];
                    opponent.walking = false;
                    opponent.blocking = true;
                }
                break;
            case 1:
                if (player.busy) {
                    choiceMade = 0;
                    opponent.frame = blockFrames[opponentMoveId];
                    opponent.walking = false;
                    opponent.blocking = true;
                } else
                    choiceMade = 1;
                break;
            case 2:
                choiceMade = 1;
                break;
        }
        // Attack plan: pick a kind, set reachLimit, and for specials pick an index; an existing
        // block is dropped first.
        if (choiceMade == 1) {
            if (opponent.blocking) {
                opponent.blocking = false;
                opponent.shielded = false;
            }
            // With 25 or more meter, kinds 0, 1 and 2 are possible, and in random mode a special
            // is kept only when randomInt(4) returns 1, else it becomes a normal attack. Under 25
            // meter only kinds 0 and 1 remain.
            if (opponent.meter >= 25) {
                choiceKind = (byte)Math.abs(random.nextInt() % 3);
                if (choice == 0 && choiceKind == 2)
                    choiceKind = (byte)(randomInt(4) == 1 ? 2 : 0);
            } else
                choiceKind = (byte)Math.abs(random.nextInt() % 2);
            // Fighter id 5 never plans a jump.
            if (choiceKind == 1 && opponentMoveId == 5)
                choiceKind = 0;
            switch (choiceKind) {
                case 0:
                    reachLimit = baseRange;
                    break;
                case 1:
                    // Choices 0 and 1 jump in a random direction 0..2; choice 2 jumps toward the
                    // player, direction 2 when facing right and 1 when facing left.
                    switch (choice) {
                        case 0:
                        case 1:
                            choiceSide = (byte)randomInt(3);
                            break;
                        case 2:
                            if (opponent.facingRight)
                                choiceSide = 2;
                            else
                                choiceSide = 1;
                            break;
                    }
                    reachLimit = attackRange;
                    break;
                case 2:
                    reachLimit = sideRange;
                    // The index is limited by meter: 25..34 allows index 0, 35..45 indexes 0..1,
                    // 46 and up 0..2, matching the costs in changeState.
                    if (opponent.meter >= 25 && opponent.meter < 35)
                        choiceIndex = 0;
                    else if (opponent.meter >= 35 && opponent.meter < 46)
                        choiceIndex = (byte)randomInt(2);
                    else if (opponent.meter >= 46)
                        choiceIndex = (byte)randomInt(3);
                    // Stages 1, 2 and 4 fire special 0, a projectile, at once, and stage 5 starts
                    // any special at once; every other plan walks into reachLimit first.
                    switch (opponent.stage) {
                        case 1:
                        case 2:
                        case 4:
                            if (choiceIndex == 0) {
                                changeState(opponent, 0);
                                return;
                            }
                            break;
                        case 5:
                            changeState(opponent, choiceIndex);
                            return;
                    }
                    break;
            }
            // The walk heads toward the player: facing right sets the higher-x mask.
            if (opponent.facingRight)
                inputFlags |= 16777248;
            else
                inputFlags |= 4194308;
            // Checked right away, so an opponent already close enough acts this tick; ghost is
            // then cleared until the chosen move hands control back.
            isInRange();
            opponent.ghost = false;
        }
    }
    /**
     * Takes one walk step along inputFlags per call until isInRange fires the planned move. A busy
     * or knocked opponent does not walk.
     */
    public final void walkOpponent() {
        if (opponent.controllable && !opponent.busy && !opponent.knocked) {
            int keys = inputFlags;
            if ((keys & 4194308) != 0) {
                if (isInRange())
                    return;
                moveFighter(opponent, player, 0, opponent.walkSpeed, true);
            } else if ((keys & 16777248) != 0) {
                if (isInRange())
                    return;
                moveFighter(opponent, player, 1, opponent.walkSpeed, true);
            } else {
                return;
            }
            // As with the player's walk, the camera is recentred and a touched player is pushed.
            updateStageCamera(opponent, player);
            faceEachOther(opponent, player);
        }
    }
    /**
     * Fires the planned move once the gap between the opponent's front edge and the player's near
     * edge is at most reachLimit, clearing the walk flags. Facing right at x 100 with width 30 and
     * the player at 150, the gap is 20, enough for a normal attack's reachLimit of 20; overlap
     * gives a negative gap, which also counts.
     */
    private boolean isInRange() {
        if (opponent.facingRight) {
            if (player.x - opponent.x - opponent.sprite.width <= reachLimit) {
                inputFlags = 0;
                opponent.walking = false;
                switch (choiceKind) {
                    case 0:
                        opponent.startAttack();
                        break;
                    case 1:
                        opponent.startJump(choiceSide);
                        break;
                    case 2:
                        changeState(opponent, choiceIndex);
                        break;
                }
                return true;
            }
        } else if (opponent.x - player.x - player.sprite.width <= reachLimit) {
            inputFlags = 0;
            opponent.walking = false;
            switch (choiceKind) {
                case 0:
                    opponent.startAttack();
                    break;
                case 1:
                    opponent.startJump(choiceSide);
                    break;
                case 2:
                    changeState(opponent, choiceIndex);
                    break;
            }
            return true;
        }
        return false;
    }
    /**
     * Ages each active spark by one frame and frees it on its end frame: a normal spark runs
     * frames 0 to 2 and is freed on reaching 3, a blocked one runs 3 to 5 and is freed on reaching
     * 6.
     */
    public final void tickHitSparks() {
        for (int i = 0; i < hitActive.length; i++) {
            if (hitActive[i]) {
                hitFrames[i]++;
                if (hitFrames[i] >= hitDurations[i])
                    hitActive[i] = false;
            }
        }
    }
    /**
     * Puts an impact spark in the first free of ten slots, then starts the flash and shake. A
     * normal spark is centred on (x, y) by half a cell; a blocked spark is placed at (x, y) as
     * given. With all ten slots busy no spark is added, but the flash and shake still start.
     */
    private final void spawnHitSpark(int x, int y, boolean i) {
        for (int slot = 0; slot < hitActive.length; slot++) {
            if (hitActive[slot])
                continue;
            hitActive[slot] = true;
            if (!i) {
                hitFrames[slot] = 0;
                hitDurations[slot] = 3;
                x -= impactSprite.cellWidth / 2;
                y -= impactSprite.cellHeight / 2;
            } else {
                hitFrames[slot] = 3;
                hitDurations[slot] = 6;
            }
            hitXs[slot] = (short)x;
            hitYs[slot] = (short)y;
            break;
        }
        // A running flash or shake is not restarted, so rapid hits do not extend it.
        if (!flashing) {
            flashing = true;
            flashTicks = 0;
        }
        if (!shaking) {
            shaking = true;
            shakeTicks = 0;
        }
    }
    /**
     * roundTimer starts at 60. The first tick reaches 59 and starts the "first" stage, and 9
     * moves the HUD number (timerX). At 0 the higher health wins; a tie goes to the opponent.
     */
    public final void tickRoundTimer() {
        if (game.menuChoice == 3)
            return;
        roundTimer--;
        timerHud.setValue(roundTimer);
        // roundTimer >= 59 holds only on the first tick, from 60 to 59.
        if (roundTimer >= 59)
            game.startStage("first", 1);
        if (roundTimer == 9)
            timerX = 85;
        // At 0 the round ends the same way as a knockout in updateKnockdown.
        if (roundTimer <= 0) {
            if (player.health > opponent.health) {
                playerWins++;
                lastRoundWon = true;
            } else {
                opponentWins++;
                lastRoundWon = false;
            }
            roundCount++;
            game.playState = 3;
            game.transition.mode = 3;
            game.transition.start();
        }
    }
    /**
     * Player first, then opponent: a player hit that clears the opponent's comboing makes the
     * opponent's own step return at once in the same tick.
     */
    public final void updateCombos() {
        updateComboFrames(player, opponent);
        updateComboFrames(opponent, player);
    }
    public final void advanceWalkFrames() {
        player.advanceWalkFrame();
        opponent.advanceWalkFrame();
    }
    public final void advanceFrames() {
        player.advanceFrame();
        opponent.advanceFrame();
    }
    public final void updateJumpAttacks() {
        updateStrikeFrames(player, opponent);
        updateStrikeFrames(opponent, player);
    }
    /**
     * i is the value compared with each fighter's cooldowns[specialIndex]; only specials whose
     * value matches step in this call.
     */
    public final void updateSpecials(int i) {
        updateAttackByState(player, opponent, i);
        updateAttackByState(opponent, player, i);
    }
    /**
     * Player then opponent; both may be in knockdown at once after a traded jump attack.
     */
    public final void updateKnockdowns() {
        updateKnockdown(player, opponent);
        updateKnockdown(opponent, player);
    }
    /**
     * Returns a value in 0..i-1. Java's % keeps the sign of the dividend, so a negative remainder
     * is shifted up by i. For example, -7 % 4 gives -3, which becomes 1.
     */
    private int randomInt(int i) {
        int j = random.nextInt() % i;
        if (j < 0)
            j += i;
        return j;
    }
}
