/**
 * Level object that reacts when the player touches it.
 */
public class Enemy {

    public int x;
    public int y;
    
    public int state;
    public int frame;
    public int timer;
    /**
     * value is a vertical speed in state 1, an animation step in state 2 (-1 when idle) and the
     * item handed to the game in state 4.
     */
    public int value;
    
    public int index;
    public boolean alive;
    /**
     * movingRight is the ping-pong direction in state 1, and in state 2 it selects the wave bob
     * over the idle animation.
     */
    public boolean movingRight;
    public GameScreen game;
    public int itemId;
    public boolean onScreen;

    public static byte[] waveTable;

    
    public Enemy(GameScreen game, int index) {
        this.game = game;
        this.index = index;
        alive = true;
    }

    
    public void update() {
        switch (state) {
            case 0: {
                // Touch test against a point two tiles in from x and y; a hit sets hoveredItem to
                // 1000.
                int centerOffset = 2 << GameScreen.tileShift;
                if (Math.abs(game.feetX - (x + centerOffset)) < GameScreen.hitRangeX
                        && Math.abs(game.player.spriteY - (y + centerOffset)) < GameScreen.hitRangeY) {
                    game.hoveredItem = 1000;
                    return;
                }
                break;
            }
            case 1:
                int maxFrame = GameScreen.itemFrameCounts[1] - 1;
                // Outside easy mode, frame ping-pongs between 0 and 2 every four updates, and
                // timer is set to -2 at each end for a longer pause. Frame 3 halts the ping-pong.
                if (!GameScreen.easyMode) {
                    timer++;
                    if (timer > 3) {
                        timer = 0;
                        if (frame != 3) {
                            if (movingRight) {
                                frame--;
                                if (frame == 0) {
                                    movingRight = false;
                                    timer = -2;
                                }
                            } else {
                                frame++;
                                if (frame == 2) {
                                    movingRight = true;
                                    timer = -2;
                                }
                            }
                        }
                    }
                }
                // Once collected, the object moves by value on each update. value starts at 4 and
                // falls to -4, so the object dips and then rises, and it stops moving once y
                // reaches -2*halfSize.
                if (frame == maxFrame) {
                    if (y > -(GameScreen.halfSize << 1)) {
                        y += value;
                    }
                    if (value > -4) {
                        value--;
                    }
                    return;
                }
                if (Math.abs(game.feetX - (x + GameScreen.tileSize)) < GameScreen.hitRangeX
                        && Math.abs(game.player.spriteY - (y + GameScreen.tileSize)) < GameScreen.hitRangeY) {
                    game.recordItem((byte) itemId);
                    game.countBalloon();
                    frame = maxFrame;
                    value = 4;
                    game.playSound(1, 1);
                    return;
                }
                break;
            case 2: {
                if (!alive) {
                    return;
                }
                timer++;
                // timer wraps to 0 on reaching the table length, so the index stays valid as long
                // as timer starts below it. frame alternates between 0 and 2 by parity.
                if (movingRight) {
                    if (timer == waveTable.length) {
                        timer = 0;
                    }
                    if (timer % 2 == 0) {
                        frame = 0;
                    } else {
                        frame = 2;
                    }
                    y += waveTable[timer];
                } else if (timer > 3) {
                    // In the idle animation, value steps from 1 to 5 every four updates, with
                    // frames 1, 2, 0, 0 and 1. The y offsets -3, +2 and +1 at steps 3 to 5 cancel
                    // out. At -1, each update draws two random bytes and restarts the animation
                    // when the first is 0 and the second is below 3.
                    if (value > -1) {
                        timer = 0;
                        if (++value > 5) {
                            value = -1;
                            frame = 0;
                        } else {
                            frame = value < 3 ? value : 0;
                            switch (value) {
                                case 3:
                                    y -= 3;
                                    break;
                                case 4:
                                    y += 2;
                                    break;
                                case 5:
                                    frame = 1;
                                    y++;
                                    break;
                            }
                        }
                    } else if (GameScreen.nextRandomByte() == 0 && GameScreen.nextRandomByte() < 3) {
                        value = 0;
                    }
                }
                if (Math.abs(game.feetX - (x + GameScreen.tileSize)) < GameScreen.hitRangeX
                        && Math.abs(game.player.spriteY - (y + GameScreen.tileSize)) < GameScreen.hitRangeY) {
                    // With alive false, later updates return at the top of this case.
                    alive = false;
                    game.setHotspot((byte) (x >> GameScreen.tileShift), (byte) (y >> GameScreen.tileShift));
                    game.recordItem((byte) itemId);
                    game.bumpScore();
                    return;
                }
                break;
            }
            case 3:
                // After collection the object stays hidden for 65 updates. After 65 more it shows
                // frame 1 with a sound, and 7 more later it reaches the collectible frame, which
                // is renewed every 128 updates until touched. In easy mode frame 1 is already
                // collectible.
                timer--;
                if (timer < 0) {
                    if (!alive) {
                        alive = true;
                        timer = 64;
                    } else if (frame == 0) {
                        frame = 1;
                        timer = 6;
                        if (onScreen) {
                            game.playSound(11, 1);
                        }
                    } else {
                        if (GameScreen.easyMode) {
                            frame = 1;
                        } else {
                            frame = 2;
                        }
                        timer = 127;
                    }
                }
                int checkFrame = 2;
                if (GameScreen.easyMode) {
                    checkFrame = 1;
                }
                if (frame == checkFrame
                        && Math.abs(game.feetX - (x + GameScreen.tileSize)) < GameScreen.hitRangeX
                        && Math.abs(game.player.spriteY - (y + GameScreen.tileSize)) < GameScreen.hitRangeY) {
                    game.setHotspot((byte) (x >> GameScreen.tileShift), (byte) (y >> GameScreen.tileShift));
                    alive = false;
                    timer = 64;
                    frame = 0;
                    game.player.adjustEnergy(16);
                    game.playSound(0, 1);
                    return;
                }
                break;
            case 4:
                // value and timer are handed over while the player is within range, and this case
                // does not reset them when the player leaves.
                if (Math.abs(game.feetX - (x + GameScreen.tileSize)) < GameScreen.hitRangeX
                        && Math.abs(game.player.spriteY - (y + GameScreen.tileSize)) < GameScreen.hitRangeY) {
                    game.hoveredItem = value;
                    game.hoverEntrance = timer;
                }
                break;
        }
    }
}
