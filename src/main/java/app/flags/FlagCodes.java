/*
 * Static lookup helpers that turn numeric flag and mode values into small integer codes through
 * fixed switch tables, with a fallback for any unlisted value.
 */
package app.flags;

public class FlagCodes {
    // Maps a single-bit flag to its index; any other value gives -1.
    public static int toIndex(int flag) {
        switch (flag) {
            case 0x1:
                return 1;
            case 0x2:
                return 2;
            // The index order does not follow bit order: 0x4 gives 5, while 0x8 and 0x10 give 3
            // and 4.
            case 0x4:
                return 5;
            case 0x8:
                return 3;
            case 0x10:
                return 4;
            default:
                return -1;
        }
    }

    public static int resolveState(int mode, boolean... lightweight) {
        switch (mode) {
            case 2:
                return 2;
            case 4:
                return 3;
            case 8:
                // Omitted varargs count as false, so resolveState(8) gives 2 and resolveState(8,
                // true) gives 0.
                boolean mini = lightweight.length > 0 && lightweight[0];
                return mini ? 0 : 2;
            default:
                return 1;
        }
    }
}
