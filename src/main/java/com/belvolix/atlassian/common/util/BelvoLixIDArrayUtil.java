package com.belvolix.atlassian.common.util;

/**
 * This class deals with array operations that the standard Java API does not provide.
 */
public class BelvoLixIDArrayUtil {

    /**
     * Masks the rightmost bits of a byte array, i.e. set these bits to zero and leave the first leftbits bits as they are.
     *
     * @param ba the byte array
     * @param leftbitsLenNotToMask number of leading bits to keep
     * @return the masked byte array
     */
    public static byte[] maskRightmostBits(byte[] ba, int leftbitsLenNotToMask) {
        // create the result array, initially all zero
        byte[] masked = new byte[ba.length];

        // set all bits after the first leftbitsLenNotToMask bits to zero
        // first copy all bytes that shall not be masked
        System.arraycopy(ba, 0, masked, 0, leftbitsLenNotToMask / 8);

        // if the leftbitsLenNotToMask bits do not align with the byte boundary, the last byte has to be masked partially
        int leftbitsLenNotToMaskInPartialByte = leftbitsLenNotToMask % 8;
        // Example: ba = {0xFF, 0xFF, 0xFF, 0xFF} with 20 bits kept. Bytes 0 and 1 are copied, byte
        // 2 keeps its top 4 bits (0xF0), and byte 3 stays zero, giving {0xFF, 0xFF, 0xF0, 0x00}.
        // The count must lie between 0 and ba.length * 8. Outside that range, arraycopy, the index
        // or the default case throws.
        if (leftbitsLenNotToMaskInPartialByte > 0) {
            // get the index of that partial byte
            int indexOfPartialByte = leftbitsLenNotToMask / 8;
            // get that partial byte
            byte partialByte = ba[indexOfPartialByte];
            // set all bits that shall be masked to zero
            switch (leftbitsLenNotToMaskInPartialByte) {
                case 1:
                    partialByte = (byte) (partialByte & 0x80);  // 1000 0000b
                    break;
                case 2:
                    partialByte = (byte) (partialByte & 0xC0);  // 1100 0000b
                    break;
                case 3:
                    partialByte = (byte) (partialByte & 0xE0);  // 1110 0000b
                    break;
                case 4:
                    partialByte = (byte) (partialByte & 0xF0);  // 1111 0000b
                    break;
                case 5:
                    partialByte = (byte) (partialByte & 0xF8);  // 1111 1000b
                    break;
                case 6:
                    partialByte = (byte) (partialByte & 0xFC);  // 1111 1100b
                    break;
                case 7:
                    partialByte = (byte) (partialByte & 0xFE);  // 1111 1110b
                    break;
                default:
                    // This is reachable only with a negative count, because Java's % then yields a
                    // negative remainder.
                    throw new java.lang.IllegalStateException("leftbitsLenNotToMaskInPartialByte = " + leftbitsLenNotToMaskInPartialByte);
            }

            // put this partial byte back into the masked byte array
            masked[indexOfPartialByte] = partialByte;
        }

        // This is always a new array; ba is left unchanged.
        return masked;
    }

    /**
     * Returns true if two byte arrays represent the same value.
     *
     * @param arrayA
     * @param arrayB
     * @return true if both are null or have the same length and content
     */
    public static boolean areEqual(byte[] arrayA, byte[] arrayB) {
        // Two null arrays count as equal, while null and non-null do not.
        if (arrayA == null && arrayB == null) {
            return true;
        }
        if (arrayA == null || arrayB == null) {
            return false;
        }

        int lengthArrayA = arrayA.length;
        if (lengthArrayA != arrayB.length) {
            return false;
        }

        // check byte wise
        for (int i = 0; i < lengthArrayA; i++) {
            // This returns at the first differing byte, so the run time depends on where the
            // arrays differ.
            if (arrayA[i] != arrayB[i]) {
                return false;
            }
        }

        return true;
    }

}
