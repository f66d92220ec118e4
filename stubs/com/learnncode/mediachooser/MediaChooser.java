// Stand-in for the media picker library, which no registry serves: it keeps the selection limit
// that the app's own picker, photo.ImageHomeFragmentActivity, reads.
package com.learnncode.mediachooser;

public class MediaChooser {
    private static int selectionLimit = 1;

    public static void setSelectionLimit(int limit) {
        selectionLimit = limit;
    }

    public static int getSelectionLimit() {
        return selectionLimit;
    }
}
