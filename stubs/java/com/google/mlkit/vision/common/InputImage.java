// Stand-in for ML Kit's InputImage: the bitmap and its rotation, handed on to the tesseract-backed TextRecognizer.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;
    private final int rotacion;

    private InputImage(Bitmap bitmap, int rotacion) {
        this.bitmap = bitmap;
        this.rotacion = rotacion;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, rotationDegrees);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public int getRotationDegrees() {
        return rotacion;
    }
}
