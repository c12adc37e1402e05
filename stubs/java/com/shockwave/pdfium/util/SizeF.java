// Stand-in for pdfium-android (com.shockwave.pdfium.util.SizeF).
package com.shockwave.pdfium.util;

public class SizeF {
    final float width;
    final float height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
