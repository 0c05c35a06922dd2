/** Fixed-size list of bytes with a membership test. */
public class ByteStack {

    public byte[] data = new byte[32];
    public int size;
    
    
    public int followY;
    public int frameCount;


    public boolean following;
    public boolean goalOpen;


    public void push(byte value) {
        // More than 32 pushes without a reset throw ArrayIndexOutOfBoundsException.
        data[size++] = value;
    }

    
    public boolean contains(byte value) {
        for (int i = size; --i >= 0;) {
            if (data[i] == value) {
                return true;
            }
        }
        return false;
    }

    public void reset() {
        // Only size and two flags are reset. data, followY and frameCount keep their values, and
        // old bytes stay hidden because contains only scans below size.
        size = 0;
        goalOpen = false;
        following = false;
    }
}
