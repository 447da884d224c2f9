package tiles;

/** Interpolation of grid samples. */
public class ScalingBase {
    private static double catmullRom(double p0, double p1, double p2, double p3, double t) {
        return p1 + 0.5 * t * (p2 - p0 + t * (2 * p0 - 5 * p1 + 4 * p2 - p3 + t * (3 * (p1 - p2) + p3 - p0)));
    }

    /**
     * Bicubic (Catmull-Rom) value inside the cell of z00, from the 4 x 4 samples around it: zXY is
     * the sample X columns right of and Y rows below z00 (m1 is -1). u runs from column 0 to 1;
     * v runs from row 1 (v = 0) to row 0 (v = 1).
     */
    public static double interpolateBicubic(double u, double v, double z00, double z01, double z11, double z10,
                                            double zm1m1, double zm10, double zm11, double zm12, double z02,
                                            double z12, double z22, double z21, double z20, double z2m1,
                                            double z1m1, double z0m1) {
        final double s = 1 - v;
        final double rm1 = catmullRom(zm1m1, z0m1, z1m1, z2m1, u);
        final double r0 = catmullRom(zm10, z00, z10, z20, u);
        final double r1 = catmullRom(zm11, z01, z11, z21, u);
        final double r2 = catmullRom(zm12, z02, z12, z22, u);
        return catmullRom(rm1, r0, r1, r2, s);
    }
}
