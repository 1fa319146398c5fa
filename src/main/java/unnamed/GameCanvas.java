/*
 * Runs the game screen as modes kept in playState: 3 for the HomeMenu transition, 1 for the
 * battle, 2 for the in-game ConfirmMenu, 0 for the pause band and 4 for one of three SmsDialog
 * screens. loadAssets builds the sub-screens, and startPlay registers timer slots 5 to 13. onInput
 * forwards each slot to BattleScene or HomeMenu only while the matching mode is active, and
 * paintGame and onGameKey branch on the same mode to draw and route keys. The three stage dialogs
 * share one MessageSender flow. A start method opens a dialog, onGameKey launches a session, slot
 * 18 counts ticks to mark success or failure and writes a record, and a key press closes the
 * dialog. startEnding and paintEnding run the closing wipe and result text.
 */
package unnamed;

import game.DXMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

// 主游戏画布 — 处理输入和渲染, 使用统一MessageSender处理第一第二第三关短信
public final class GameCanvas extends MainCanvas {

    // 菜单背景平铺图
    private Image barImage = null;
    /**
     * Used by paintEnding for the result text.
     */
    public  Font font = Font.getFont(0, 0, Font.SIZE_SMALL);

    // 子系统引用
    public ConfirmMenu gameMenu = null;   // 游戏内菜单逻辑

    public HomeMenu transition = null;  // 过渡画面逻辑

    public BattleScene playField      = null;  // 游戏主逻辑
    public  byte mode = 0;
    /**
     * startPlay and startEnding hold this at 2 while they set up. paintEnding sets it back to 1
     * once the result text is drawn.
     */
    public  int phase  = 0;    // 为1时响应按键
    public boolean victory;    // 胜利标志
    private int wipeTop;       // 闪黑上边界（向下移动）
    private int wipeBottom;    // 闪黑下边界（向上移动）

    /**
     * Holds the value of playState from before the pause screen; -1 means nothing is saved.
     */
    private int savedState = -1;

    // 关卡状态
    public  static int selectedLevel = 0;

    /**
     * Incremented by slot 18 in onInput while a dialog is shown. A value of 5 counts as a
     * successful send, and from 6 on the record is written.
     */
    public static long elapsedTicks = 0L;
    /**
     * Loaded from the "third" record in startPlay, and set directly when the third dialog
     * completes in onGameKey.
     */
    public static boolean thirdDone = false;
    /**
     * Successful sends for the current stage. The start methods seed it from the stage record.
     * Level 1 needs 2 sends to complete, and the other levels need 1.
     */
    public static int clearCount;
    public SmsDialog firstLevel;  // 第一关界面
    public SmsDialog secondLevel; // 第二关界面
    public SmsDialog thirdLevel;  // 第三关界面
    /**
     * Set by MessageSender.launch on key -6, and nulled again on every completion and failure
     * path.
     */
    public MessageSender session = null;  // 统一的短信管理器

    /**
     * Each dialog is screenHeight - 24 pixels tall. onGameKey reuses that figure as the scroll
     * limit.
     */
    public GameCanvas(DXMIDlet main) {
        super(main);

        // 创建三个关卡的短信界面
        firstLevel = new SmsDialog(this, menuStr[0],
            Font.getFont(0, 0, Font.SIZE_SMALL),
            0, 0, screenWidth, screenHeight - 24);
        secondLevel = new SmsDialog(this, menuStr[1],
            Font.getFont(0, 0, Font.SIZE_SMALL),
            0, 0, screenWidth, screenHeight - 24);
        thirdLevel = new SmsDialog(this, menuStr[2],
            Font.getFont(0, 0, Font.SIZE_SMALL),
            0, 0, screenWidth, screenHeight - 24);
    }

    /**
     * Loads the menu background and creates the sub-screens. It must run before startPlay or
     * painting, because those dereference gameMenu, playField and transition.
     */
    public final void loadAssets() {
        // Tiled over the screen by paintGame while the in-game menu (playState 2) is shown.
        barImage     = ResourceCache.getImage("/tBAA/bar.png");

        gameMenu = new ConfirmMenu(this);

        playField = new BattleScene(this);
        playField.loadAssets();

        transition = new HomeMenu(this);
        transition.loadImages();
    }

    public final void startPlay() {
        // Phase 2 keeps onGameKey from passing keys to the transition or battle until setup
        // finishes and phase becomes 1 at the end of this method.
        phase = 2;
        keys = 0;
        // playState 3 with transition.state 0 starts the intro. paintGame keeps the battle hidden
        // until transition.state reaches 2.
        playState = 3;
        transition.state = 0;
        transition.runState();
        playField.clearKeys();
        transition.loadImages();
        // Registers slots 5 to 13, the numbers onInput switches on. Each slot gets its own third
        // argument.
        scheduleRepeat(null, 5, 150);
        scheduleRepeat(null, 6, 100);
        scheduleRepeat(null, 7, 300);
        scheduleRepeat(null, 8, 300);
        scheduleRepeat(null, 9, 70);
        scheduleRepeat(null, 10, 200);
        scheduleRepeat(null, 11, 700);
        scheduleRepeat(null, 12, 1000);
        scheduleRepeat(null, 13, 700);
        phase = 1;
        // 读取第三关通关标志
        thirdDone = MessageSender.readRecord("third") == 1;
    }

    /**
     * Timer dispatcher. While an SMS dialog is shown (playState 4), only slot 18 is handled, and
     * every other slot is swallowed by the return below.
     */
    public final void onInput(int slot, int arg) {
        if (playState == 4) {
            // 第一/二/三关界面
            if (slot == 18) {
                // 计时到第5次时视为短信发送成功
                if (elapsedTicks == 5 && session != null
                        && MessageSender.status != 2) {
                    clearCount++;
                    MessageSender.setStatus(1);
                }

                elapsedTicks++;
                // This runs on every slot 18 tick while status stays 1, so the record is rewritten
                // until a key closes the dialog. Level 1 stores the count itself: a stored 1 makes
                // the next startStage open the dialog again, and a stored 2 skips it.
                if (MessageSender.status == 1 && elapsedTicks >= 6L) {
                    switch (selectedLevel) {
                        case 1:
                            MessageSender.writeRecord("first", clearCount);
                            break;
                        case 2:
                            MessageSender.writeRecord("second", 1);
                            break;
                        case 3:
                            MessageSender.writeRecord("third", 1);
                            break;
                        case 4:
                            MessageSender.writeRecord("life", 3);
                            break;
                        default:
                            break;
                    }
                }

                // 发送失败处理
                if (session != null && MessageSender.getStatus() == 2 && SmsDialog.failCount >= 10) {
                    switch (selectedLevel) {
                        case 1:
                            firstLevel.close();
                            session = null;
                            MessageSender.status = 0;
                            cancelRow(null, 18);
                            selectedLevel = 0;
                            playState = 1;
                            enterState(2);
                            break;
                        case 2:
                            secondLevel.close();
                            session = null;
                            MessageSender.status = 0;
                            cancelRow(null, 18);
                            selectedLevel = 0;
                            transition.restartGame();
                            break;
                        case 3:
                            thirdLevel.close();
                            session = null;
                            MessageSender.status = 0;
                            cancelRow(null, 18);
                            selectedLevel = 0;
                            playState = 1;
                            enterState(0);
                            break;
                        default:
                            break;
                    }
                }
            }
            return;
        }
        // 定时器槽事件
        switch (slot) {
            case 5:
                if (playState == 1) {
                    playField.updateSpecials(arg);
                }
                break;
            case 6:
                if (playState == 1) {
                    playField.chooseOpponentAction(difficulty);
                    playField.updateSpecials(arg);
                    playField.tickHitSparks();
                    playField.advanceWalkFrames();
                }
                break;
            case 7:
                if (playState == 1) {
                    playField.advanceFrames();
                }
                break;
            case 8:
                if (playState == 1) {
                    playField.endRecovery();
                }
                break;
            case 9:
                if (playState == 1) {
                    playField.pollMoveInput();
                    playField.walkOpponent();
                    playField.updateJumpAttacks();
                    playField.updateKnockdowns();
                    playField.updateEffects();
                    playField.updateSpecials(arg);
                }
                break;
            case 10:
                if (playState == 1) {
                    playField.updateCombos();
                    playField.updateSpecials(arg);
                }
                break;
            case 11:
                if (playState == 3) {
                    transition.tickIntro();
                }
                break;
            case 12:
                if (playState == 1) {
                    playField.tickRoundTimer();
                }
                break;
        }
    }

    public final void paintGame(Graphics g, int tick) {
        // The background colour is taken from firstLevel whichever dialog is selected.
        if (playState == 4) {
            // 第一/二/三关界面
            g.setColor(firstLevel.bgColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            switch (selectedLevel) {
                case 1:
                    firstLevel.render(g, tick);
                    break;
                case 2:
                    secondLevel.render(g, tick);
                    break;
                case 3:
                    thirdLevel.render(g, tick);
                    break;
                default:
                    break;
            }
            return;
        }

        // 清除背景（黑色）
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // 游戏画面绘制
        if (playState != 3 || (playState == 3 && transition.state >= 2)) {
            playField.renderFrame(g, tick);
            if (playState == 1) {
                // Tile frame 2 goes at the bottom-left corner only during play. The menu and intro
                // screens use frames 0 and 1 in the two bottom corners instead.
                tileSprite.paint(g, 2, 0,
                        screenHeight - tileSprite.cellHeight);
            }
        }

        if (playState == 3) {
            transition.paint(g, tick);
            if (transition.state == 0) {
                tileSprite.paint(g, 0, 0,
                        screenHeight - tileSprite.cellHeight);

                tileSprite.paint(g, 1, screenWidth
                        - tileSprite.cellWidth,
                        screenHeight - tileSprite.cellHeight);
            } else if (transition.state == 3) {
                tileSprite.paint(g, 0, 0,
                        screenHeight - tileSprite.cellHeight);
            }
        } else if (playState == 2) {
            // 背景 bar.png 铺满屏幕
            for (int bx = 0; bx < 5; bx++) {
                for (int by = 0; by < 6; by++) {
                    g.drawImage(barImage, bx * 36, by * 36, 20);
                }
            }
            gameMenu.render(g, tick);
            tileSprite.paint(g, 0, 0,
                    screenHeight - tileSprite.cellHeight);

            tileSprite.paint(g, 1, screenWidth
                    - tileSprite.cellWidth,
                    screenHeight - tileSprite.cellHeight);
        } else if (playState == 0) {
            // 暂停画面
            g.setColor(0x000000);
            // A 20-pixel band centred vertically: the black outline starts at (screenHeight - 20)
            // / 2, the white fill sits 1 pixel inside it at 18 pixels high, and the text starts 4
            // pixels below the band top.
            g.drawRect(0, (screenHeight - 20) / 2, screenWidth, 20);
            g.setColor(0xffffff);
            g.fillRect(0, (screenHeight - 20) / 2 + 1, screenWidth, 18);
            g.setColor(0x000000);
            g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
            g.drawString("游戏暂停中…", 50, (screenHeight - 20) / 2 + 4,
                    0);
        }
    }

    /**
     * Key routing by mode. Dialog keys come first and return early. After them come the menu, the
     * transition and the battle, and finally the pause resume check, which runs regardless of the
     * earlier branches.
     */
    public final void onGameKey(int keyCode) {
        if (playState == 4) {
            // Completion requires a live session with status 1 and enough successful sends:
            // clearCount of at least 2 at level 1, or at least 1 at the other levels.
            if (session != null && MessageSender.getStatus() == 1) {
                if (selectedLevel == 1 ? clearCount >= 2 : clearCount >= 1) {
                    // 完成
                    switch (selectedLevel) {
                        case 1:
                            firstLevel.close();
                            selectedLevel = 0;
                            cancelRow(null, 18);
                            MessageSender.status = 0;
                            clearCount = 0;
                            session = null;
                            playState = 1;
                            break;
                        case 2:
                            secondLevel.close();
                            selectedLevel = 0;
                            cancelRow(null, 18);
                            MessageSender.status = 0;
                            clearCount = 0;
                            session = null;
                            playState = 1;
                            transition.startGame();
                            // Returns before enterState(0) because transition.startGame takes over
                            // the screen instead of resuming the paused battle slots.
                            return;
                        case 3:
                            thirdLevel.close();
                            selectedLevel = 0;
                            cancelRow(null, 18);
                            MessageSender.status = 0;
                            clearCount = 0;
                            session = null;
                            playState = 1;
                            thirdDone = true;
                            break;
                        default:
                            return;
                    }
                    // Unpauses slots 5 to 10, which were paused when the menu opened from the
                    // battle.
                    enterState(0);
                    return;
                }
            }
            // 发送、取消或滚动
            if (MessageSender.status == 0
                    || (selectedLevel == 1 ? clearCount < 2 : clearCount < 1)) {
                if (keyCode == -6) {
                    switch (selectedLevel) {
                        case 1:
                        case 2:
                        case 3:
                            session = MessageSender.launch(this);
                            break;
                        default:
                            break;
                    }
                    // The send time and firstSent are updated even when selectedLevel is outside 1
                    // to 3 and no session was launched.
                    SmsDialog.sendStartTime = System.currentTimeMillis();
                    SmsDialog.firstSent++;
                } else if (keyCode == -7) {
                    switch (selectedLevel) {
                        case 1:
                            firstLevel.close();
                            selectedLevel = 0;
                            playState = 1;
                            enterState(2);
                            break;
                        case 2:
                            secondLevel.close();
                            selectedLevel = 0;
                            transition.restartGame();
                            break;
                        case 3:
                            thirdLevel.close();
                            selectedLevel = 0;
                            playState = 1;
                            enterState(0);
                            break;
                        default:
                            break;
                    }
                    // Only an existing session has its status reset. Cancelling before any send
                    // leaves the status as it was.
                    if (session != null) {
                        MessageSender.setStatus(0);
                    }
                } else if ((keys & 0x100002) != 0) {
                    switch (selectedLevel) {
                        case 1:
                            if (firstLevel.scrollY > 0) {
                                firstLevel.scroll(-4);
                            }
                            break;
                        case 2:
                            if (secondLevel.scrollY > 0) {
                                secondLevel.scroll(-4);
                            }
                            break;
                        case 3:
                            if (thirdLevel.scrollY > 0) {
                                thirdLevel.scroll(-4);
                            }
                            break;
                        default:
                            break;
                    }
                } else if ((keys & 0x4000040) != 0) {
                    switch (selectedLevel) {
                        case 1:
                            // scrollY plus the dialog height, screenHeight - 24, must stay below
                            // contentHeight. This stops scrolling once the last line is visible.
                            if (firstLevel.scrollY + screenHeight - 24 < firstLevel.contentHeight) {
                                firstLevel.scroll(4);
                            }
                            break;
                        case 2:
                            if (secondLevel.scrollY + screenHeight - 24 < secondLevel.contentHeight) {
                                secondLevel.scroll(4);
                            }
                            break;
                        case 3:
                            if (thirdLevel.scrollY + screenHeight - 24 < thirdLevel.contentHeight) {
                                thirdLevel.scroll(4);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Returning here keeps dialog keys from reaching the menu, battle or pause
                // handling below.
                return;
            }
        }
        if (playState == 2) {
            gameMenu.onKey(keyCode);
        } else if (playState == 3 && phase == 1) {
            transition.handleKeys();
        } else if (playState == 1) {
            // 左软键打开游戏内菜单
            if ((keys & 0x2000) != 0) {
                for (int i = 5; i < 11; i++) {
                    setRowPaused(null, i, true);
                }
                playState = 2;
                gameMenu.selectedItem = 0;
                gameMenu.show();
            }
            if (phase == 1) {
                playField.pollInput();
            }
        }
        // 暂停状态: 按指定键恢复
        if (playState == 0 && ((keys & 0x2000) != 0
            || (keys & 0x100) != 0 || (keys & 0x800000) != 0)) {
                setListPaused(null, false);
                for (int i = 5; i < 11; i++) {
                setRowPaused(null, i, false);
                }
                if (savedState != -1) {
                    playState = savedState;
                    savedState = -1;
                }
        }
    }

    public final void onGameRelease(int keyCode) {
        if ((keys & 0x400004) != 0) { // 左键或数字键4
            // Walking always stops. Shield and block drop only when the released direction points
            // away from the facing: left while facing right, or right while facing left.
            playField.player.walking = false;
            if (playField.player.facingRight) {
                playField.player.shielded = false;
                playField.player.blocking = false;
            }
        }
        if ((keys & 0x1000020) != 0) { // 右键或数字键6
            playField.player.walking = false;
            if (!playField.player.facingRight) {
                playField.player.shielded = false;
                playField.player.blocking = false;
            }
        }

        // 清除已松开按键的位: 数字键占第18-27位, 游戏动作占第1-12位
        if (keyCode >= '0' && keyCode <= '9') {
            keys &= ~(1 << keyCode - 30);
        }
        int ga;
        // A game action from 1 to 12 clears its own bit. For example, action 2 clears 0x4, the
        // other half of the left mask.
        if ((ga = getGameAction(keyCode)) >= 1 && ga <= 12) {
            keys &= ~(1 << ga);
        }
    }

    /**
     * 0 resumes the paused battle slots 5 to 10. 2 tears down the stage, clears slots 5 to 11 and
     * returns to the main menu with music restarted.
     */
    public final void enterState(int n) {
        switch (n) {
            case 0:
                for (int i = 5; i < 11; i++) {
                    setRowPaused(null, i, false);
                }
                break;
            case 1:
                break;
            case 2: // 返回主菜单
                // The loop also cancels slot 11, so the intro stops along with the battle slots.
                for (int i = 5; i < 12; i++) {
                    cancelRow(null, i);
                }
                menu.cursorPos = 0;
                setState(3);
                // The stage is unloaded before the menu images are loaded, so both sets are not
                // held at once.
                playField.unloadStage();
                loadImages();
                // Errors from stopping the player are ignored, so setMusic still runs and restarts
                // the music.
                try { playMusic.stop(); } catch (MediaException e3) {}
                setMusic(musicOn, false);
                break;
        }
    }

    /**
     * Pauses only during play (gameState 4, not home, menu, SMS or already paused). The current
     * mode is saved for the resume in onGameKey.
     */
    public final void hideNotify() {
        super.hideNotify();
        if (state == 4 && playState != 3
                && playState != 2 && playState != 4 && playState != 0) {

            // The whole list is paused, but row 0 is left running. Battle slots 5 to 10 are also
            // paused row by row, so the resume path in onGameKey can unpause them the same way.
            setListPaused(null, true);
            setRowPaused(null, 0, false);
            for (int i = 5; i < 11; i++) {
                setRowPaused(null, i, true);
            }

            savedState = playState;
            playState = 0;
        }
    }

    public final void startEnding() {
        // 清除游戏槽
        cancelRow(null, 5);
        cancelRow(null, 6);
        cancelRow(null, 7);
        cancelRow(null, 8);
        cancelRow(null, 9);
        cancelRow(null, 10);
        // 初始化闪黑
        wipeTop = 0;
        wipeBottom = screenHeight;
        phase   = 2;
        state   = 5;
    }

    // 过场画面
    public final void paintEnding(Graphics g) {
        // Two black bars grow 8 pixels per paint, one from the top and one from the bottom. The
        // bottom bar starts at wipeBottom and is wipeTop tall, so it always reaches the screen
        // edge. For example, with a 208-pixel screen, wipeTop reaches 104 after the 13th paint,
        // both bounds are clamped to the middle, and the text appears.
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, wipeTop);
        g.fillRect(0, wipeBottom, screenWidth, wipeTop);

        wipeTop += 8;
        wipeBottom  -= 8;

        if (wipeTop >= screenHeight / 2) {
            wipeBottom  = screenHeight / 2;
            wipeTop = screenHeight / 2;

            g.setColor(0xffffff);
            g.setFont(font);

            if (victory) {
                // 根据 menuChoice 确定结局文字
            if (menuChoice == 1) {
                    g.drawString("经过殊死搏斗", 56, 69,
                        0);
                    g.drawString("你成为地狱之王！", 44,
                        95, 0);
                } else if (menuChoice == 2) {
                    g.drawString("经过殊死搏斗你胜利了！", 25, 94,
                        0);
                }
            } else {
                g.drawString("你失败了！", 57, 95,
                        0);
            }

            g.drawString("按左软键回到主菜单！", 30, 116,
                    0);

            tileSprite.paint(g, 0, 0,
                    screenHeight - tileSprite.cellHeight);
            phase = 1;
        }
    }

    public final void onEndingKey() {
        // Bit 13 leaves the ending through enterState(2), which tears down the stage and returns
        // to the main menu.
        if ((keys & 0x2000) != 0) {
            enterState(2);
        }
    }

    /**
     * A stored count of 2 or more means both sends were already made, so no dialog opens. The
     * first-level dialog is used whatever key is passed.
     */
    public final void startStage(String key, int level) {
        MessageSender.status = 0;
        clearCount = MessageSender.readRecord(key);
        SmsDialog.firstSent = clearCount;
        if (clearCount >= 2) return;
        firstLevel.open();
        selectedLevel = level;
        playState = 4;
    }

    public final void startSecondStage(int level) {
        MessageSender.status = 0;
        clearCount = MessageSender.readRecord("second");
        SmsDialog.firstSent = clearCount;
        // Any earlier successful send skips the dialog and starts the game through the transition
        // straight away.
        if (clearCount > 0) { transition.startGame(); return; }
        secondLevel.open();
        selectedLevel = level;
        playState = 4;
    }

    public final void startThirdStage(int level) {
        MessageSender.status = 0;
        clearCount = MessageSender.readRecord("third");
        SmsDialog.firstSent = clearCount;
        // With a stored send, the method returns without opening the dialog or changing playState.
        if (clearCount > 0) return;
        thirdLevel.open();
        selectedLevel = level;
        playState = 4;
    }
}
