package unnamed;

/** Integer maths for aiming; ratios are in units of ONE. */
final class MathUtil {
    static final int ONE = 1024;

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    /** How far apart the two values are. */
    static int diff(int a, int b) {
        return abs(a - b);
    }

    static int square(int v) {
        return v * v;
    }

    static int add(int a, int b) {
        return a + b;
    }

    static int sqrt(int v) {
        return (int) Math.sqrt(v);
    }

    /** part / whole as a ratio. */
    static int scale(int part, int whole) {
        return part * ONE / whole;
    }

    /** The angle of 0..90 degrees whose sine is the ratio, rounded down. */
    static int toDegrees(int sine) {
        int degrees = 0;
        while (degrees < 90 && (int) (Math.sin(Math.toRadians(degrees + 1)) * ONE) <= sine) {
            degrees++;
        }
        return degrees;
    }
}
