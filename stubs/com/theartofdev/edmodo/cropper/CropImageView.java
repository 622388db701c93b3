/*
 * Stand-in for the image cropper library, which no registry here serves (see CropImage). It
 * draws no crop window, so it holds only the guideline setting that its callers name.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines {
        ON
    }
}
