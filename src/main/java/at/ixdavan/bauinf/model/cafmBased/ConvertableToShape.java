/*
 * The base of the CAFM drawing elements, holding only the styling they share: layer, color text
 * and whether to fill. A new element has a null layer and color and is not filled.
 */
package at.ixdavan.bauinf.model.cafmBased;

/**
 * A drawing element read from a CAFM geometry file. It is drawn on its layer, in its color, and
 * either filled or as an outline.
 */
public abstract class ConvertableToShape {
    private String layer;

    private String color;

    private boolean filled;

    public String getLayer() {
        return layer;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    public String getColor() {
        return color;
    }

    /**
     * @param rgb the color as the file writes it in the rgb attribute
     */
    public void setColor(String rgb) {
        // The text is kept exactly as the file writes it; no color is parsed here.
        this.color = rgb;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }
}
