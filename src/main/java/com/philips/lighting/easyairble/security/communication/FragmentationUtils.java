package com.philips.lighting.easyairble.security.communication;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for fragmenting data sent to a GATT Server's characteristic
 */
public class FragmentationUtils {

    private static final int MAX_FRAGMENT_CTR = 64;

    /**
     * Fragment the input message into byte arrays according to the fragment size. Header is incorporated in each fragment.
     *
     * @param outgoingMessage the message to be fragmented
     * @param fragmentSize        the max size for each fragment
     * @return the fragments, each starting with a one byte header
     */
    public List<byte[]> fragmentMessage(byte[] outgoingMessage, int fragmentSize) {
        List<byte[]> fragments = new ArrayList<>(MAX_FRAGMENT_CTR);
        // The counter starts at 0xFF so the first increment wraps it to 0. It then runs 0..63 in
        // the low six bits of each header, leaving bits 6 and 7 for the first and last flags.
        int remainingBytes = outgoingMessage.length, index = 0, fragmentCtr = 0xFF;

        // Each fragment carries at most fragmentSize - 1 payload bytes after its header. Example:
        // 10 bytes with fragmentSize 4 give headers 0x40, 0x01, 0x02, 0x83 with 3, 3, 3 and 1
        // payload bytes. An empty message yields an empty list.
        while (remainingBytes > 0) {
            byte[] tmpFragment = new byte[fragmentSize];

            fragmentCtr = ++fragmentCtr % MAX_FRAGMENT_CTR;
            tmpFragment[0] |= fragmentCtr;

            // If first fragment, set first fragment flag, else don't set first fragment flag
            if (remainingBytes == outgoingMessage.length) {
                tmpFragment[0] |= 1 << 6;
            } else {
                tmpFragment[0] &= ~(1 << 6);
            }

            // If last fragment, set last fragment flag, else don't set last fragment flag
            if (remainingBytes < fragmentSize) {
                tmpFragment[0] |= 1 << 7;
            } else {
                tmpFragment[0] &= ~(1 << 7);
            }

            // Shrink the last fragment to the remaining data, keeping its header
            if (remainingBytes < fragmentSize) {
                byte[] lastFragment = new byte[remainingBytes + 1];
                // Only the header byte is filled in so far; the payload is copied below.
                System.arraycopy(tmpFragment, 0, lastFragment, 0, Math.min(fragmentSize, remainingBytes + 1));
                tmpFragment = lastFragment;
            }

            System.arraycopy(outgoingMessage, index, tmpFragment, 1, tmpFragment.length - 1);
            remainingBytes -= tmpFragment.length - 1;
            index = index + tmpFragment.length - 1;
            fragments.add(tmpFragment);
        }
        return fragments;
    }
}
