/** Fixed-size list of bytes with a membership test. */
public class ByteStack {

    public byte[] data = new byte[32];
    public int size;
    
    
    public int markPos;
    public int tempPos;


    public boolean active;
    public boolean finished;


    public void push(byte value) {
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
        size = 0;
        finished = false;
        active = false;
    }
}
