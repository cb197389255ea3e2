/*
 * An abstract segment with end points (x1, y1) and (x2, y2), read through the four getters and
 * replaced as a whole by setLine. The nested Double subclass keeps the coordinates in fields.
 */
package at.ixdavan.bauinf.i14y.gplviolations;

/**
 * A line segment between two points.
 */
public abstract class Line2DGPL {

    public abstract double getX1();

    public abstract double getY1();

    public abstract double getX2();

    public abstract double getY2();

    public abstract void setLine(double x1, double y1, double x2, double y2);

    /** A segment with double coordinates. */
    public static class Double extends Line2DGPL {
        /**
         * The fields are public, so code may also set them directly; inside Line2DGPL the simple
         * name Double means this nested class, not java.lang.Double.
         */
        public double x1;
        public double y1;
        public double x2;
        public double y2;

        /**
         * A new segment has all four coordinates at 0, the field defaults.
         */
        public Double() {
        }

        @Override
        public double getX1() {
            return x1;
        }

        @Override
        public double getY1() {
            return y1;
        }

        @Override
        public double getX2() {
            return x2;
        }

        @Override
        public double getY2() {
            return y2;
        }

        @Override
        public void setLine(double x1, double y1, double x2, double y2) {
            // Both end points change in one call, so no getter ever sees one new point paired with
            // an old one.
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }
    }
}
