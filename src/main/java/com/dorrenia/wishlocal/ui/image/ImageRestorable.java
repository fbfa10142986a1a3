/*
 * Lets a view release its images and later restore them.
 */
package com.dorrenia.wishlocal.ui.image;

public interface ImageRestorable {
    void releaseImages();
    void restoreImages();
}
