/**
 * Level object (platform, trap or hazard) with per-type behaviour.
 */
public class Actor {

    public int x;
    public int y;
    
    public int state;
    public int frame;
    public int timer;

    public GameScreen game;
    public int velocityY;
    public int velocityX;
    /**
     * phase is a trigger flag in states 2 and 4, a shake counter in state 3, the travel direction
     * in state 5 and the animation step in state 6.
     */
    public int phase;
    /**
     * facing holds a target y in state 1 and a carry flag in state 5, and the state 5 branch of
     * update clears it to 0 on each call.
     */
    public int facing;
    public int onGround;
    
    /**
     * hit is cleared by every state 1 update, so it must be set again before each update to halt
     * the rise and keep onGround.
     */
    public boolean hit;
    public boolean onScreen;

    
    public Actor(GameScreen game) {
        this.game = game;
    }

    
    public void update() {
        switch (state) {
            case 0: {
                // The depth is measured after the clamp, and a depth of 9 moves the player's
                // subPixelY up by 72, eight units per pixel.
                if (y > game.followY) {
                    y = game.followY;
                }
                int depth = checkHit(0, 1, game.feetX, game.feetY);
                if (depth > 0) {
                    game.player.subPixelY -= depth << 3;
                }
                break;
            }
            case 1:
                // Rises toward the y held in facing, gaining platformAccel per update up to
                // platformMaxSpeed. If it overshoots above facing, the next update snaps it back.
                if (y > facing && !hit) {
                    velocityY -= GameScreen.platformAccel;
                    if (velocityY < -GameScreen.platformMaxSpeed) {
                        velocityY = -GameScreen.platformMaxSpeed;
                    }
                    if (velocityY < 0) {
                        y += velocityY;
                    }
                } else if (y < facing) {
                    y = facing;
                } else {
                    velocityY = 0;
                }
                if (!hit) {
                    onGround = 0;
                }
                hit = false;
                break;
            case 2:
                // In normal mode frame toggles 0 and 1 until timer 20, becomes 2, then becomes 3
                // four updates later. It then alternates 4 and 3, lifting y by bounceHeight on
                // each step from 3 to 4. Easy mode alternates 2 and 3 the same way.
                if (phase == 1) {
                    int maxFrame = 3;
                    if (GameScreen.easyMode) {
                        maxFrame = 2;
                    }
                    timer++;
                    if (frame < 2 && timer < 20) {
                        if (frame == 0) {
                            frame = 1;
                        } else {
                            frame = 0;
                        }
                    } else if (timer == 20) {
                        timer = 0;
                        frame = 2;
                    } else if (!GameScreen.easyMode && frame == 2 && timer > 3) {
                        frame = 3;
                        timer = 0;
                    } else if (frame > maxFrame - 1) {
                        timer = 0;
                        if (frame == maxFrame) {
                            frame = maxFrame + 1;
                            y -= GameScreen.bounceHeight;
                        } else {
                            frame = maxFrame;
                        }
                    }
                }
                break;
            case 3:
                // Triggers when the quake point is within four halfSize units of the centre on
                // both axes. While that holds, phase resets to 1 on each update and the shake
                // restarts.
                if (game.quakeActive
                        && Math.abs(game.quakeX - (x + GameScreen.halfSize)) < GameScreen.halfSize << 2
                        && Math.abs(game.quakeY - (y + GameScreen.halfSize)) < GameScreen.halfSize << 2) {
                    phase = 1;
                    game.playSound(8, 1);
                }
                if (phase > 0) {
                    // Phases 2 to 30 give 15 even steps and 14 odd ones, so the shake leaves y one
                    // greater. Afterwards the object falls until applyGravity finds ground.
                    if (phase < 30) {
                        phase++;
                        if ((phase & 1) == 0) {
                            y++;
                        } else {
                            y--;
                        }
                    } else if (onGround == 0) {
                        applyGravity();
                    }
                }
                break;
            case 4:
                // Every fifth update frame steps to 1, then 2, then wraps to 0, moving y by +2, -6
                // and +4 for a net change of zero. phase is cleared after each call, so it must be
                // set to 1 again for the next step.
                if (phase == 1) {
                    timer++;
                    if (timer > 4) {
                        timer = 0;
                        if (++frame == 3) {
                            frame = 0;
                            phase = 0;
                        }
                        switch (frame) {
                            case 0:
                                y += 4;
                                break;
                            case 1:
                                y += 2;
                                game.player.subPixelY += 16;
                                break;
                            case 2:
                                y -= 6;
                                game.player.springBounce = true;
                                game.player.subPixelY -= 48;
                                game.playSound(19, 1);
                                break;
                        }
                    }
                    phase = 0;
                    break;
                }
                // When not triggered, the offset of the current frame (+2 at frame 1, -4 at frame
                // 2) is undone.
                switch (frame) {
                    case 1:
                        y -= 2;
                        break;
                    case 2:
                        y += 4;
                        break;
                }
                frame = 0;
                break;
            case 5:
                timer = 0;
                if (phase == 0) {
                    velocityX = -GameScreen.moveSpeed;
                    frame++;
                    if (frame == 3) {
                        frame = 0;
                    }
                    // The sensor sits sensorOffset to the left of the object at mid height. On
                    // contact the platform stands still for this update and reverses.
                    if (game.blockCollision(x - GameScreen.sensorOffset,
                            y + GameScreen.halfSize, 2, 1) != -1) {
                        velocityX = 0;
                        phase = 1;
                        if (onScreen) {
                            game.playSound(4, 1);
                        }
                    }
                } else {
                    velocityX = GameScreen.moveSpeed;
                    frame--;
                    if (frame == -1) {
                        frame = 2;
                    }
                    // obstacleSizes[10] is the width of hitbox 5, the same box checkHit uses
                    // below, so this sensor sits just past the right edge.
                    if (game.blockCollision(x + GameScreen.obstacleSizes[10] + GameScreen.sensorOffset,
                            y + GameScreen.halfSize, 2, 1) != -1) {
                        velocityX = 0;
                        phase = 0;
                        if (onScreen) {
                            game.playSound(4, 1);
                        }
                    }
                }
                x += velocityX;
                // When facing is 1 the player is carried by the same step, times eight in
                // subPixelX. Otherwise a falling or jumping player takes damage if a point above
                // the feet lies inside hitbox 5.
                if (facing == 1) {
                    game.player.subPixelX += velocityX << 3;
                } else if (game.player.velY > 0 || game.player.jumpState > 0) {
                    if (checkHit(5, GameScreen.checkOffsetY, game.feetX,
                            game.feetY - Player.HITBOX_H_OFFSET
                            - (Player.SPRITE_H >> 2)) != -1) {
                        game.player.takeDamage(-8);
                    }
                }
                facing = 0;
                break;
            case 6:
                // Every third update phase advances from 0 to 3, shown as frames 0, 1, 2, 1.
                // Contact with hitbox 6 at the drawn player position deals damage.
                timer++;
                if (timer > 2) {
                    timer = 0;
                    phase++;
                    if (phase == 4) {
                        phase = 0;
                    }
                    frame = phase;
                    if (frame == 3) {
                        frame = 1;
                    }
                }
                if (checkHit(6, 0, game.feetX, game.playerDrawY) != -1) {
                    game.player.takeDamage(-4);
                    return;
                }
                break;
        }
    }

    
    /**
     * Speed grows by one per call up to platformMaxSpeed. The probe is one pixel below the bottom
     * edge at the horizontal centre, and a result of 3 moves y back by 2.
     */
    public void applyGravity() {
        velocityY++;
        if (velocityY > GameScreen.platformMaxSpeed) {
            velocityY = GameScreen.platformMaxSpeed;
        }
        y += velocityY;
        int landDist = game.blockCollision(x + GameScreen.halfSize,
                y + (GameScreen.halfSize << 1) + 1, 1, 1);
        if (landDist != -1) {
            onGround = 1;
            velocityY = 0;
            y -= landDist - 1;
            if (onScreen) {
                game.playSound(4, 1);
            }
        }
    }

    
    /**
     * Width and height come from obstacleSizes at 2*hitboxIdx and 2*hitboxIdx+1. Example: a box at
     * (100, 50) with height 20 and a target (110, 60) within the width, with yOffset 1. Since 60
     * >= 51 and 59 <= 70, it returns 9, the target's depth below the top; a miss returns -1.
     */
    public int checkHit(int hitboxIdx, int yOffset, int targetX, int targetY) {
        int right = x + GameScreen.obstacleSizes[hitboxIdx << 1];
        int colBottom = targetY - 1;
        int bottom = y + GameScreen.obstacleSizes[(hitboxIdx << 1) + 1];
        if (targetX >= x && targetX <= right
                && targetY >= y + yOffset && colBottom <= bottom) {
            return colBottom - y;
        }
        return -1;
    }
}
