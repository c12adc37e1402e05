// Stand-in for pdfium-android (com.shockwave.pdfium.util.Size).
package com.shockwave.pdfium.util;

public class Size {
    final int width;
    final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
