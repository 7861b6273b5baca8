/*
 * Static byte-array helpers: copying an entire source array into a destination at a given offset,
 * and reversing an array in place, returning the same array.
 */
package tools.util645;

public class ByteArrayUtils {
    /**
     * 全部复制byte
     * @param destPos 复制后的开始位置
     */
    public static void copyAll(byte[] src, byte[] dest, int destPos) {
        System.arraycopy(src, 0, dest, destPos, src.length);
    }

    /**
     * 颠倒byte的顺序
     */
    public static byte[] reverse(byte[] arr) {
        for (int i = arr.length - 1, j = 0; i > j; i--, j++) {//i,j分别为递减和递增的索引值
            byte c = arr[i];
            arr[i] = arr[j];
            arr[j] = c;
        }
        return arr;
    }

}
