/*
 * Lists the ten fingers, each with a fixed 1-based index and a display string resource. The
 * indices run from the left thumb (1) across the left hand to the left little finger (5), then
 * from the right little finger (6) to the right thumb (10). They therefore differ from ordinal(),
 * which is 0-based. FingerPrintService groups uploaded images by exactly these indices 1 to 10.
 */
package nl.brivotix.funeralproducts.models;

import nl.brivotix.funeralproducts.R;
import nl.brivotix.funeralproducts.interfaces.FingerInterface;

public enum Finger implements FingerInterface {

    LEFT_THUMB {
        public int getIndex() { return 1; }
        public int getStringResourceId() { return R.string.left_thumb; }
    },
    LEFT_INDEX_FINGER {
        public int getIndex() { return 2; }
        public int getStringResourceId() { return R.string.left_index_finger; }
    },
    LEFT_MIDDLE_FINGER {
        public int getIndex() { return 3; }
        public int getStringResourceId() { return R.string.left_middle_finger; }
    },
    LEFT_RING_FINGER {
        public int getIndex() { return 4; }
        public int getStringResourceId() { return R.string.left_ring_finger; }
    },
    LEFT_LITTLE_FINGER {
        public int getIndex() { return 5; }
        public int getStringResourceId() { return R.string.left_little_finger; }
    },
    RIGHT_LITTLE_FINGER {
        public int getIndex() { return 6; }
        public int getStringResourceId() { return R.string.right_little_finger; }
    },
    RIGHT_RING_FINGER {
        public int getIndex() { return 7; }
        public int getStringResourceId() { return R.string.right_ring_finger; }
    },
    RIGHT_MIDDLE_FINGER {
        public int getIndex() { return 8; }
        public int getStringResourceId() { return R.string.right_middle_finger; }
    },
    RIGHT_INDEX_FINGER {
        public int getIndex() { return 9; }
        public int getStringResourceId() { return R.string.right_index_finger; }
    },
    RIGHT_THUMB {
        public int getIndex() { return 10; }
        public int getStringResourceId() { return R.string.right_thumb; }
    };

    /**
     * Linear search over values() for the matching index; fromIndex(6) gives RIGHT_LITTLE_FINGER,
     * while fromIndex(0) or fromIndex(11) falls through and returns null, so callers must check
     * the result.
     */
    public static Finger fromIndex(int index) {
        Finger[] fingers = values();
        for (int i = 0; i < fingers.length; i++) {
            if(fingers[i].getIndex() == index)
                return fingers[i];
        }
        return null;
    }
}
