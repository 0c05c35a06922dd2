/**
 * Monster, 16 x 16 px. kind is what it is doing: 0 walk or stand, 11 throw, 8 stunned, 7 knocked
 * out, 6 cheering.
 */
public class Sprite {

    // Hit mark offsets: an x, y pair per frame, and per phase for kinds 7 and 8.
    public static byte[] hitboxX;
    public static byte[] hitboxY;

    public boolean enabled;
    public boolean moving;
    public boolean collidable;
    public boolean hitVisible;
    public boolean hitFlash;
    public boolean active;
    public boolean onScreen;
    public boolean drawn;

    public int kind;
    public int phase;
    public int facing;
    public int attackId;
    public int animX;
    public int animY;
    public int animFlag;

    private GameScreen game;
    private Player player;
    private int x;
    private int y;
    private int timer;      // ticks in the current kind
    private int travel;     // projectile distance

    public Sprite(GameScreen game, Player player) {
        this.game = game;
        this.player = player;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        active = true;
        setKind(0);
        facing = 2;
        drawn = false;
    }

    private void setKind(int kind) {
        this.kind = kind;
        phase = kind == 8 ? 1 : 0;
        attackId = -1;
        timer = 0;
    }

    public void tick() {
        if (!active) {
            return;
        }
        onScreen = game.overlaps(x, y, 16, 16);
        animFlag++;
        // Scenery never acts, and a monster acts only once it has been seen.
        if (!enabled || !drawn) {
            return;
        }
        timer++;
        switch (kind) {
            case 0:
                if (moving) {
                    walk();
                } else {
                    int ahead = facing == 2 ? x + 8 - game.feetX : game.feetX - (x + 8);
                    if (ahead > 0 && ahead <= 64 && Math.abs(game.feetY - (y + 16)) < 8) {
                        setKind(11);
                        attackId = 0;
                        travel = 0;
                        animX = facing == 2 ? x - 8 : x + 16;
                        animY = y + 4;
                    }
                }
                break;
            case 11:
                animX += facing == 2 ? -2 : 2;
                travel += 2;
                if (touches(animX - 4, animY - 4)) {
                    player.takeDamage(-4);
                    setKind(0);
                } else if (travel >= 64 || game.blockCollision(animX + 4, animY + 4, facing, 1) != -1) {
                    setKind(0);
                }
                break;
            case 8:
                phase = ((timer >> 1) & 1) + 1;
                if (timer >= 32) {
                    setKind(0);
                }
                break;
            case 7:
                // Knocked out: falls out of the level and no longer hurts.
                y += 2;
                if (y > game.levelHeight) {
                    active = false;
                }
                return;
            case 6:
                if (timer >= 32) {
                    setKind(0);
                }
                break;
        }
        // The stomp landing stuns monsters within 32 px.
        if (game.quakeActive && Math.abs(game.quakeX - (x + 8)) <= 32
                && Math.abs(game.quakeY - (y + 8)) <= 32) {
            setKind(8);
        }
        int front = player.facing == 3 ? x + 8 - game.feetX : game.feetX - (x + 8);
        if (collidable && player.mode == 8 && front >= 0 && front <= 20
                && Math.abs(game.feetY - (y + 16)) < 16) {
            setKind(7);
        } else if (touches(x, y)) {
            if (kind == 8) {
                setKind(7);
            } else if (collidable && (kind == 0 || kind == 11)) {
                player.takeDamage(-4);
                setKind(6);
            }
        }
    }

    /** Walks 1 px toward facing and turns round at a wall or a ledge. */
    private void walk() {
        int aheadX = facing == 2 ? x - 1 : x + 16;
        if (game.blockCollision(aheadX, y + 8, facing, 1) != -1
                || game.blockCollision(aheadX, y + 16, 1, 1) == -1) {
            facing = GameScreen.oppositeOf(facing);
        } else {
            x += facing == 2 ? -1 : 1;
        }
    }

    /** True when a 16 x 16 box at boxX, boxY overlaps the player's body. */
    private boolean touches(int boxX, int boxY) {
        return Math.abs(game.playerDrawX - boxX) < 16 && Math.abs(game.playerDrawY - boxY) < 16;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** 0-5 face right and 6-11 are their mirrored copies; 12-15 face nobody. */
    public int getFrame() {
        int frame;
        switch (kind) {
            case 6:
                return 12 + ((animFlag >> 2) & 1);
            case 7:
                return 14 + ((animFlag >> 2) & 1);
            case 8:
                frame = 3;
                break;
            case 11:
                frame = 2;
                break;
            default:
                frame = moving ? (animFlag >> 2) & 1 : 0;
                break;
        }
        return facing == 2 ? frame + 6 : frame;
    }

    /** The projectile spins through 0-2; 3-5 are the copies for flying left. */
    public int getEffectFrame() {
        return (travel >> 1) % 3 + (facing == 2 ? 3 : 0);
    }
}
