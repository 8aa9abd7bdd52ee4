/*
 * Floating-point rectangle whose setters round x and width to 1/xPrec and y and height to 1/yPrec,
 * with helpers that fit one rectangle inside another by shifting and trimming it.
 */
package com.daldeno.ecmlink.gui;

public class FloatRect {

    private float x;
    private float y;
    private float width;
    private float height;

    private float xPrec = 100;
    private float yPrec = 100;

    public FloatRect() {

    }

    public FloatRect(float _x, float _y, float _width, float _height) {
        setX(_x);
        setY(_y);
        setWidth(_width);
        setHeight(_height);
    }

    public FloatRect(FloatRect dup) {
        setX(dup.x);
        setY(dup.y);
        setWidth(dup.width);
        setHeight(dup.height);
    }

    public void setCorners(float minX, float minY, float maxX, float maxY) {
        setX(minX);
        setY(minY);
        setWidth(maxX - minX);
        setHeight(maxY - minY);
    }

    /**
     * Min edges are applied first: setMinX moves x without changing width, and setMaxX then trims
     * any overshoot. With this (0,0,10,10) and _rect (-2,0,5,5) the result is (0,0,5,5), shifted
     * rather than cut.
     */
    public FloatRect clipRect(FloatRect _rect) {
        FloatRect result = new FloatRect(_rect);

        result.setMinX(getX());
        result.setMinY(getY());
        result.setMaxX(getMaxX());
        result.setMaxY(getMaxY());

        return result;
    }

    /**
     * Shifts _rect left and up until its far edges are not past this one's, then clips the near
     * edges; with this (0,0,10,10) and _rect (8,0,5,5), x becomes 8 - 3 = 5, giving (5,0,5,5).
     */
    public FloatRect shiftAndClipRect(FloatRect _rect) {
        FloatRect result = new FloatRect(_rect);

        if (result.getMaxX() > getMaxX()) result.setX(result.getX() - (result.getMaxX() - getMaxX()) );
        if (result.getMaxY() > getMaxY()) result.setY(result.getY() - (result.getMaxY() - getMaxY()) );

        result = clipRect(result);

        return result;
    }


    /**
     * Rounds to the nearest 1/_prec; with a precision of 100, 1.234 becomes round(123.4) / 100 =
     * 1.23.
     */
    private static float clip(float raw, float _prec) {
        return ((float)Math.round(raw* _prec))/ _prec;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float _num) {
        height =  clip(_num, yPrec);
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float _num) {
        width =  clip(_num, xPrec);
    }

    public float getX() {
        return x;
    }

    public void setX(float _num) {
        x =  clip(_num, xPrec);
    }

    public float getY() {
        return y;
    }

    public void setY(float _num) {
        y =  clip(_num, yPrec);
    }

    public float getMaxX() {
        return x + width;
    }

    /**
     * Only shrinks width; a maxX at or beyond the current far edge is ignored, and the new width
     * is not rounded.
     */
    public void setMaxX(float maxX) {
        if (maxX < getMaxX()) {
            width -= (getMaxX() - maxX) ;
        }
    }


    public float getMaxY() {
        return y + height;
    }

    public void setMaxY(float maxY) {
        if (maxY < getMaxY()) {
            height -= (getMaxY() - maxY) ;
        }
    }

    /**
     * Only moves x right, keeping width, so the far edge moves with it.
     */
    public void setMinX(float minX) {
        if (minX > getX()) {
            setX(minX);
        }
    }

    public void setMinY(float minY) {
        if (minY > getY()) {
            setY(minY);
        }
    }

    /**
     * Compares the four rounded fields exactly; the precision fields are not compared.
     */
    public boolean equals(Object that) {
        if (that == this) return true;
        if (!(that instanceof FloatRect)) return false;
        FloatRect thatRect = (FloatRect) that;
        return (x == thatRect.x)
                && (y == thatRect.y)
                && (width == thatRect.width)
                && (height == thatRect.height);
    }


    public int hashCode() {
        int result = 0;
        result = result + 31 * Float.floatToRawIntBits(x);
        result = result + 31 * Float.floatToRawIntBits(y);
        result = result + 31 * Float.floatToRawIntBits(width);
        result = result + 31 * Float.floatToRawIntBits(height);
        return result;
    }

    public String toString() {
        return this.getClass().getName() + "["
                + "x=" + x
                + ",y=" + y
                + ",w=" + width
                + ",h=" + height
                + "]";
    }
}
