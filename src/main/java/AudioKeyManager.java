/*
 * Plays sound effects decoded from strings and turns device key codes into game keys 0 to 16,
 * tracked both as held flags and as a 20-slot event queue. loadSounds must run before playSound or
 * stopSound. pressKey maps a code through keyCodes to the keyGroups entry at the same index,
 * queues each game key and marks it held. releaseKey only clears the flags, and pollKey drains the
 * queue in press order.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.vodafone.v10.sound.SoundTrack;

public final class AudioKeyManager {

    private static Sound[] sounds;
    private static SoundTrack[] soundTracks = null;

    public static int volume = 127;

    public static int currentSound;

    private static int vibraDuration;

    public static final int[] keyCodes = { 48, 49, 50, 51, 52, 53, 54, 55, 56,
        57, -10, -11, -13, -12, -20, -21, -1, -2, -3, -4,
        -6, -7, 21, 22, 1, 6, 2, 5, 8, -5 };
    /**
     * Entry i lists the game keys set by keyCodes[i]. Some codes set two keys, and every value is
     * below 17 so it fits keyPressed.
     */
    private static final int[][] keyGroups = {
        {0}, {1}, {2, 10}, {3}, {4, 12}, {5, 14},
        {6, 13}, {7}, {8, 11}, {9}, {10}, {11}, {12}, {13}, {15}, {16},
        {10}, {11}, {12}, {13}, {15}, {16}, {15}, {16},
        {10}, {11}, {12}, {13}, {14}, {14}
    };

    public static boolean[] keyPressed = new boolean[17];

    private static int queueHead = 0;
    private static int queueTail = 0;
    private static int[] keyQueue = new int[20];

    
    public static void loadSounds(String[] encoded) {
        sounds = new Sound[encoded.length];
        for (int i = encoded.length; --i >= 0;) {
            sounds[i] = decodeSound(encoded[i]);
        }
    }

    /**
     * Decode a string of letter pairs ('A' + nibble, high nibble first) into a Sound resource.
     */
    private static Sound decodeSound(String encoded) {
        // An odd trailing letter is ignored. Subtraction binds before the shift, so the pair BC
        // gives (1 << 4) + 2 = 18.
        int count = encoded.length() >> 1;
        byte[] data = new byte[count];
        int idx = 0;
        for (int i = 0; i < count; i++) {
            data[i] = (byte) ((encoded.charAt(idx++) - 65 << 4) + (encoded.charAt(idx++) - 65));
        }
        return new Sound(data, 1);
    }

    
    /**
     * The old sound is stopped before the new one plays. Any exception, such as one from an id
     * outside the loaded array, is swallowed, and currentSound keeps its old value.
     */
    public static void playSound(int id, int repeatCount) {
        try {
            sounds[currentSound].stop();
            sounds[id].play(1);
            currentSound = id;
        } catch (Exception unused) {
        }
    }

    public static void stopSound() {
        sounds[currentSound].stop();
    }

    
    public static void vibrate(int frequency, int duration) {
        vibraDuration = duration;
        DeviceControl.startVibra(frequency, duration);
    }

    public static void reset() {
        queueHead = queueTail = 0;
    }

    
    public static int[] getKeyGroup(int keyCode) {
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCode == keyCodes[i]) {
                return keyGroups[i];
            }
        }
        return null;
    }

    public static void pressKey(int keyCode) {
        int[] group = getKeyGroup(keyCode);
        if (group != null) {
            for (int j = 0; j < group.length; j++) {
                int gameKey = group[j];
                enqueueKey(gameKey);
                keyPressed[gameKey] = true;
            }
        }
    }

    // Ring buffer; when full, the oldest entry is dropped.
    private static void enqueueKey(int keyCode) {
        // Head equal to tail means empty, so the queue holds at most 19 entries, and the push that
        // would fill it advances head instead.
        keyQueue[queueTail++] = keyCode;
        if (queueTail >= 20) {
            queueTail = 0;
        }
        if (queueTail == queueHead) {
            queueHead++;
            if (queueHead >= 20) {
                queueHead = 0;
            }
        }
    }

    public static void releaseKey(int keyCode) {
        int[] group = getKeyGroup(keyCode);
        if (group == null) {
            return;
        }
        for (int i = 0; i < group.length; i++) {
            int gameKey = group[i];
            if (keyPressed[gameKey]) {
                keyPressed[gameKey] = false;
            }
        }
    }

    public static boolean isKeyPressed(int keyCode) {
        // Takes a game key index from 0 to 16, not a device code.
        return keyPressed[keyCode];
    }

    // Returns -66 when the queue is empty.
    public static int pollKey() {
        if (queueHead == queueTail) {
            return -66;
        }
        int keyCode = keyQueue[queueHead++];
        if (queueHead >= 20) {
            queueHead = 0;
        }
        return keyCode;
    }

    
    public static void clearKeys() {
        for (int i = 17; --i >= 0;) {
            keyPressed[i] = false;
        }
    }

    
    public static void discardQueued() {
        // Empties the queue but leaves the held flags set, whereas flushKeys clears both.
        queueTail = queueHead;
    }

    
    public static void flushKeys() {
        queueTail = queueHead;
        clearKeys();
    }
}
