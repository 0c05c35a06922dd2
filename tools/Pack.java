import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into the build output (the folder given as the one argument): the
 * backgrounds, the stream "/r" that GameScreen.initGame and loadGameData read block by block, and
 * the level files "/d", "/e", "/f" and "/g" that loadLevel reads. The art is a blank placeholder:
 * flat-coloured rectangles, one colour for each kind of thing. Run by the build as
 * "java tools/Pack.java target/classes".
 */
public class Pack {

    static DataOutputStream r;

    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        out.mkdirs();
        // Backgrounds, 128 x 128: splash, title, map, totals, stage groups 1-3 and sub-areas.
        String[] names = {"l", "t", "m", "e", "b1", "b2", "b3", "b4"};
        int[] colours = {0x202060, 0x80c0ff, 0x60a040, 0x604080, 0xa0d0ff, 0xffd0a0, 0xd0a0ff, 0x404050};
        for (int i = 0; i < names.length; i++) {
            write(new File(out, names[i] + ".png"), png(128, 128, colours[i]));
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        r = new DataOutputStream(bytes);
        // ---- initGame, first part ----
        images(2, 8, 12, 0xff8000);           // map marker: the boy, two bob frames
        image(5, 5, 0x808080);                // map nodes: unreached, reached, all coins
        image(5, 5, 0x2040ff);
        image(5, 5, 0xffd000);
        image(10, 10, 0x8080a0);              // menuIcon: the cloud warning in the bubble
        image(6, 6, 0xffffff);                // leftCornerIcon, rightCornerIcon: soft key corners
        image(6, 6, 0xffffff);
        image(6, 16, 0x00a000);               // arrowImage
        image(12, 12, 0x00c0c0);              // soundOnHover
        image(12, 12, 0x00c0c0);              // musicOnHover
        images(10, 6, 8, 0x000000);           // numberImages 0-9: digits
        image(5, 5, 0xffd000);                // numberImages 10: the coin mark in the bubble
        image(6, 6, 0x000000);                // bubbleTails: left, right
        image(6, 6, 0x000000);
        image(8, 8, 0x00a000);                // bubbleTails 2: the key mark

        // ---- loadGameData ----
        // tileWidths: width, height per tile.
        block(8, 8, 16, 8, 24, 8, 32, 8, 8, 16, 16, 16, 8, 32, 32, 16, 16, 32);
        // obstacleSizes for types 0-6: floating platform, sinking platform, trap, loose block,
        // trampoline, moving platform, ceiling spikes.
        block(32, 8, 24, 8, 16, 8, 16, 16, 16, 8, 24, 8, 16, 8);
        block(1, 1, 5, 1, 3, 3, 3);           // obstacleFrameCounts
        // itemSizes for types 0-4: goal, balloon, coin, energy, door.
        block(32, 32, 16, 16, 16, 16, 16, 16, 16, 16);
        block(2, 4, 3, 3, 1);                 // itemFrameCounts
        block(0, 0, -2, 0, -4, 1, -6, 1, -4, 1, -2, 0, 0, 0); // followOffsetYTable: cloud x, y
        // Sprite.hitboxX: mark offset per monster frame 0-15; Sprite.hitboxY: per phase 0-2.
        block(4, -4, 4, -4, 4, -4, 4, -4, 4, -4, 4, -4, 4, -4, 4, -4,
                4, -4, 4, -4, 4, -4, 4, -4, 4, -4, 4, -4, 4, -4, 4, -4);
        block(4, -4, 4, -3, 4, -2);
        block(-1, -1, 0, 1, 1, 0);            // Enemy.waveTable: a floating coin's bob, sum 0
        block(new byte[32]);                  // spriteOffsets: monster frames drawn as placed
        image(136, 8, 0xe0e0f0);              // cloudImage: the rising cloud's top
        int[][] tiles = {{8, 8}, {16, 8}, {24, 8}, {32, 8}, {8, 16}, {16, 16}, {8, 32}, {32, 16}, {16, 32}};
        for (int i = 0; i < 9; i++) {
            image(tiles[i][0], tiles[i][1], 0x905020 + i * 0x080808);
        }
        image(32, 8, 0xf0f0f0);               // obstacle 0: floating platform
        image(24, 8, 0xc08040);               // obstacle 1: sinking platform
        for (int i = 0; i < 5; i++) {
            image(16, 8, 0xff4040 - i * 0x200000); // obstacle 2: trap, shake 0-1, fly off 2-4
        }
        image(16, 16, 0x707070);              // obstacle 3: loose block
        for (int i = 0; i < 3; i++) {
            image(16, 8, 0x40ff40 - i * 0x002000); // obstacle 4: trampoline
        }
        for (int i = 0; i < 3; i++) {
            image(24, 8, 0x4040ff + i * 0x002000); // obstacle 5: moving platform
        }
        for (int i = 0; i < 3; i++) {
            image(16, 8, 0x303030 + i * 0x101010); // obstacle 6: ceiling spikes
        }
        image(32, 32, 0xa08000);              // item 0: goal, closed and open
        image(32, 32, 0xffe000);
        for (int i = 0; i < 4; i++) {
            image(16, 16, 0xff0000 - i * 0x200000); // item 1: balloon
        }
        for (int i = 0; i < 3; i++) {
            image(16, 16, 0xffd000 + i * 0x000010); // item 2: coin
        }
        for (int i = 0; i < 3; i++) {
            image(16, 16, 0x00ff80 - i * 0x004000); // item 3: energy
        }
        image(16, 16, 0x603000);              // item 4: door
        // Monsters: walk 0-1, throw 2, stunned 3, 4-5 spare (mirrored by the game), then
        // cheering 12-13 and knocked out 14-15.
        int[] monster = {0x8000c0, 0x9000d0, 0xc000c0, 0x6060a0, 0x8000c0, 0x8000c0};
        for (int i = 0; i < 6; i++) {
            block(png(16, 16, monster[i]));
        }
        image(16, 16, 0xff00ff);
        image(16, 16, 0xff40ff);
        image(16, 16, 0x909090);
        image(16, 16, 0xa0a0a0);
        images(3, 8, 8, 0xffffa0);            // hotspotImages: a taken coin's sparkle
        for (int i = 0; i < 3; i++) {
            block(png(8, 8, 0xff6000 + i * 0x001000)); // projectile, spin 0-2
        }
        image(8, 4, 0x00ffff);                // hitImage: the helmet mark
        image(6, 6, 0xffff00);                // pointsMark
        image(6, 8, 0xff0000);                // flagImages: the cheering flag
        image(6, 8, 0xffffff);
        image(4, 4, 0x0000ff);                // dropImage

        // ---- initGame, player ----
        for (int i = 0; i < 5; i++) {
            block(png(16, 7, 0x2040c0 + i * 0x000800)); // legs per animFrame 0-4
        }
        int[] head = {12, 14, 16, 16, 14};    // balloon head per jumpState 0-4
        for (int i = 0; i < 5; i++) {
            block(png(head[i], head[i], 0xffa0a0));
        }
        images(2, 16, 16, 0xff4040);          // body frames 10-11: hurt
        images(2, 16, 16, 0xffc0c0);          // 12-13: attack
        images(2, 16, 16, 0xffff80);          // 14-15: win
        images(4, 16, 16, 0x808080);          // 16-19: dying
        images(3, 18, 10, 0xe0e0ff);          // effects 0-2: splash
        images(3, 18, 10, 0xc0a080);          // effects 3-5: stomp dust
        for (int i = 0; i < 5; i++) {
            image(10, 10, 0x00ff00 + i * 0x3f0000 - i * 0x003f00); // HUD hits 0-4
        }

        // nodeStages: the stage each map node plays; negative is scripted (node 0 script 0,
        // others script 1). Node 32 opens the totals.
        int[] stage = new int[33];
        int[] cycle = {23, 35, 0, 11};
        for (int node = 4; node < 32; node++) {
            stage[node] = cycle[(node - 4) % 4];
        }
        stage[0] = -1;
        stage[1] = 0;
        stage[2] = -1;
        stage[3] = 11;
        block(stage);
        // mapPositions: nodes 0-18 left to right along the bottom, 19-32 back along the top.
        byte[] map = new byte[66];
        for (int node = 0; node < 33; node++) {
            map[node << 1] = (byte) (node < 19 ? 4 + node * 6 : 112 - (node - 19) * 8);
            map[(node << 1) + 1] = (byte) (node < 19 ? (node & 1) == 0 ? 100 : 92 : (node & 1) == 0 ? 40 : 48);
        }
        block(map);
        // stateHeights: feet to head top per jumpState (legs 7 plus head).
        block(19, 21, 23, 23, 21, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23);
        block(10, 8, 6, 4, 2, 4, 6, 8, 10);   // hudXOffsets: slide in 0-4, out 5-8
        block(5, 0, 1, 9, 0, 7, 3, 0, 2, 8, 0, 4); // randomTable
        // bodyOffsets: the head centred on the legs, frames 0-4 and their mirrors 5-9.
        byte[] offsets = new byte[40];
        for (int i = 0; i < 20; i++) {
            int size = i < 10 ? head[i % 5] : 16;
            offsets[i << 1] = (byte) (1 + (16 - size) / 2);
            offsets[(i << 1) + 1] = (byte) (16 - size);
        }
        block(offsets);
        // nodeTargets: the coins of each node's stage, sub-areas included.
        int[] coins = new int[36];
        coins[0] = 6 + 3;                     // stage 0 and its sub-area, stage 2
        coins[11] = 4;
        coins[23] = 3;
        coins[35] = 3;
        int[] flags = new int[33];
        for (int node = 0; node < 33; node++) {
            flags[node] = stage[node] < 0 || node == 32 ? 0 : coins[stage[node]];
        }
        block(flags);
        // Event scripts: (frame count reached, key held or 0) pairs. Script 0 teaches the keys:
        // right, up, down, left, fire.
        ints(10, 0, 30, -13, 50, -10, 70, -11, 85, -12, 95, -14, 110, 0);
        ints(10, 0, 40, -13, 60, -10, 75, -14, 90, 0);
        // 21 sounds, letter pairs: a tone header and the sound's number.
        r.writeInt(21);
        for (int i = 0; i < 21; i++) {
            r.writeUTF(letters(new byte[] {2, 74, 58, (byte) i}));
        }
        String[] credits = {
            "Thank you for playing.",
            "Walk with 4 and 6, fill the balloon with 2, let it out with 8, act with 5.",
            "Take every balloon, then reach the goal.",
            "Press any key."
        };
        r.writeInt(credits.length);
        for (int i = 0; i < credits.length; i++) {
            r.writeUTF(credits[i]);
        }
        write(new File(out, "r"), bytes.toByteArray());

        write(new File(out, "d"), concat(stage0(), stage1(), stage2()));
        write(new File(out, "e"), stage11());
        write(new File(out, "f"), stage23());
        write(new File(out, "g"), stage35());
    }

    // ---- Levels: five sections of (type, count, positions in 8 px tiles). Items are given by
    // type 0-4 and triggers by type -1 (start: delay in seconds or -1, rise rate) or 4 (door:
    // stage, entrance), each record x, y, first, second. ----

    /** Node 1: every tile, obstacle, item and monster type; past the last step, a door to
     * stage 2 and the goal. */
    static byte[] stage0() throws IOException {
        return level(new int[][] {
            {3, 0, 14, 4, 14, 8, 14, 12, 14, 16, 14, 20, 14, 24, 14, 28, 14, 32, 14, 36, 14,
                40, 14, 44, 14, 48, 14, 52, 14, 56, 14, 60, 14},
            {6, 0, 10, 63, 10},                // walls
            {0, 18, 13, 30, 13, 45, 13, 53, 13}, // steps that keep walkers apart
            {4, 41, 9, 51, 9},                 // posts the moving platform turns at
            {7, 48, 1},                        // ceiling for the spikes
            {1, 2, 7}, {2, 20, 6}, {5, 58, 2}, {8, 34, 1}
        }, new int[][] {
            {0, 7, 8}, {1, 14, 9}, {2, 26, 8}, {3, 35, 10}, {4, 22, 13}, {5, 42, 9}, {6, 50, 3}
        }, new int[][] {
            {0, 8, 12}, {2, 24, 12}, {5, 28, 12}, {1, 32, 12}, {3, 39, 12}, {4, 47, 12}, {6, 50, 12}
        }, new int[][] {
            {3, 4, 12, 44, 12},
            {2, 6, 12, 9, 5, 28, 4, 37, 12, 49, 12, 56, 8},
            {1, 16, 6, 30, 5},
            {0, 59, 10}
        }, new int[][] {
            {-1, 2, 14, -1, 0},
            {4, 55, 12, 2, 0}
        });
    }

    /** Nodes 0 (script 0) and 2 (script 1): a floor to walk, energy to rise with. */
    static byte[] stage1() throws IOException {
        return level(new int[][] {
            {3, 0, 14, 4, 14, 8, 14, 12, 14, 16, 14, 20, 14, 24, 14, 28, 14},
            {6, 0, 10, 31, 10}
        }, new int[][] {}, new int[][] {}, new int[][] {
            {3, 5, 12, 10, 12}
        }, new int[][] {
            {-1, 3, 14, -1, 0}
        });
    }

    /** The sub-area of stage 0: coins and the door back. */
    static byte[] stage2() throws IOException {
        return level(new int[][] {
            {3, 0, 14, 4, 14, 8, 14, 12, 14},
            {6, 0, 10, 15, 10}
        }, new int[][] {}, new int[][] {}, new int[][] {
            {3, 6, 12},
            {2, 9, 12, 11, 12, 12, 8}
        }, new int[][] {
            {-1, 3, 14, -1, 0},
            {4, 2, 12, 0, 0}
        });
    }

    /** Node 3: the cloud rises after 4 seconds; climb the ledges to the goal. */
    static byte[] stage11() throws IOException {
        return level(new int[][] {
            {7, 0, 28, 4, 28, 8, 28, 12, 28, 16, 28, 20, 28, 24, 28, 28, 28},
            {2, 2, 23, 13, 18, 22, 13, 9, 8}
        }, new int[][] {
            {0, 22, 26}
        }, new int[][] {}, new int[][] {
            {3, 4, 26, 10, 26, 14, 16, 3, 21},
            {2, 24, 11, 5, 21, 26, 24, 10, 6},
            {1, 20, 7},
            {0, 9, 4}
        }, new int[][] {
            {-1, 2, 28, 4, 3}
        });
    }

    /** Nodes 4, 8, ...: a walker guards the coins between two steps. */
    static byte[] stage23() throws IOException {
        return level(new int[][] {
            {3, 0, 14, 4, 14, 8, 14, 12, 14, 16, 14, 20, 14, 24, 14, 28, 14},
            {6, 0, 10, 31, 10},
            {0, 16, 13, 24, 13}
        }, new int[][] {}, new int[][] {
            {2, 19, 12}
        }, new int[][] {
            {3, 5, 12},
            {2, 10, 12, 18, 12, 22, 8},
            {1, 13, 6},
            {0, 26, 10}
        }, new int[][] {
            {-1, 3, 14, -1, 0}
        });
    }

    /** Nodes 5, 9, ...: a thrower stands before the goal. */
    static byte[] stage35() throws IOException {
        return level(new int[][] {
            {3, 0, 14, 4, 14, 8, 14, 12, 14, 16, 14, 20, 14, 24, 14, 28, 14},
            {6, 0, 10, 31, 10}
        }, new int[][] {
            {4, 12, 13}
        }, new int[][] {
            {1, 22, 12}
        }, new int[][] {
            {3, 5, 12},
            {2, 9, 12, 16, 4, 19, 12},
            {1, 7, 6},
            {0, 26, 10}
        }, new int[][] {
            {-1, 3, 14, -1, 0}
        });
    }

    static byte[] level(int[][] tiles, int[][] obstacles, int[][] monsters, int[][] items,
            int[][] triggers) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        section(out, tiles, 0, 2);
        section(out, obstacles, 0, 2);
        section(out, monsters, 0, 2);
        section(out, items, 1, 2);
        section(out, triggers, 1, 4);
        return bytes.toByteArray();
    }

    /** Groups of type (stored plus typeShift), count, then records of recordSize bytes. */
    static void section(DataOutputStream out, int[][] groups, int typeShift, int recordSize)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int[] group : groups) {
            bytes.write(group[0] + typeShift);
            bytes.write((group.length - 1) / recordSize);
            for (int i = 1; i < group.length; i++) {
                bytes.write(group[i]);
            }
        }
        out.writeInt(bytes.size());
        bytes.writeTo(out);
    }

    static String letters(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append((char) ('A' + ((b >> 4) & 15))).append((char) ('A' + (b & 15)));
        }
        return text.toString();
    }

    static void block(byte[] data) throws IOException {
        r.writeInt(data.length);
        r.write(data);
    }

    static void block(int... values) throws IOException {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        block(data);
    }

    static void ints(int... values) throws IOException {
        r.writeInt(values.length << 2);
        for (int value : values) {
            r.writeInt(value);
        }
    }

    static void image(int width, int height, int rgb) throws IOException {
        block(png(width, height, rgb));
    }

    static void images(int count, int width, int height, int rgb) throws IOException {
        for (int i = 0; i < count; i++) {
            image(width, height, rgb);
        }
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(rgb & 0xffffff));
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            bytes.write(part, 0, part.length);
        }
        return bytes.toByteArray();
    }

    static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
