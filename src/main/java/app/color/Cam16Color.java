package app.color;

import app.graphics.ColorInterpolator;

/**
 * A color in the CAM16 color appearance model, together with its CAM16-UCS coordinates.
 */
public class Cam16Color {
    private final float hue;
    private final float chroma;
    private final float lightness;
    private final float brightness;
    private final float colorfulness;
    private final float saturation;
    private final float jStar;
    private final float aStar;
    private final float bStar;

    /**
     * Creates a color from all of its dimensions; the static factory methods compute them.
     *
     * @param hue          hue
     * @param chroma       chroma
     * @param lightness    lightness
     * @param brightness   brightness
     * @param colorfulness colorfulness
     * @param saturation   saturation
     * @param jStar        jstar
     * @param aStar        astar
     * @param bStar        bstar
     */
    Cam16Color(float hue, float chroma, float lightness, float brightness,
               float colorfulness, float saturation, float jStar, float aStar, float bStar) {
        this.hue = hue;
        this.chroma = chroma;
        this.lightness = lightness;
        this.brightness = brightness;
        this.colorfulness = colorfulness;
        this.saturation = saturation;
        this.jStar = jStar;
        this.aStar = aStar;
        this.bStar = bStar;
    }

    /**
     * Bisects CAM16 lightness J over 0 to 100 for the given hue and chroma, looking for an ARGB
     * result whose L* is within 0.2 of tone. A candidate counts only if it lies within distance
     * 1.0 of the color with its own J and chroma at the requested hue, so rounding into ARGB must
     * not shift the hue too far. Returns null when no J qualifies.
     */
    private static Cam16Color solveForLightness(float hueDegrees, float chromaInitial, float tone) {
        float low = 0.0f;
        float high = 100.0f;
        Cam16Color closestToChroma = null;
        float bestDelta = 1000.0f;
        float chromaDelta = 1000.0f;
        // About 14 halvings: 100 / 2^13 is about 0.012, still above 0.01, while 100 / 2^14 is
        // about 0.006.
        while (Math.abs(low - high) > 0.01f) {
            float mid = low + ((high - low) / 2.0f);
            int argbSolved = Cam16Color.fromJchDefault(mid, chromaInitial, hueDegrees).toArgb();
            float toneSolved = ColorMath.argbToLstar(argbSolved);
            float delta = Math.abs(tone - toneSolved);
            if (delta < 0.2f) {
                Cam16Color candidate = Cam16Color.fromArgb(argbSolved);
                float closer = candidate.distanceTo(Cam16Color.fromJchDefault(
                        candidate.getLightness(),
                        candidate.getChroma(),
                        hueDegrees));
                // Candidates are not ranked against each other; each qualifying one replaces the
                // last, so the final match found wins.
                if (closer <= 1.0f) {
                    chromaDelta = closer;
                    bestDelta = delta;
                    closestToChroma = candidate;
                }
            }
            // Stops early only on an exact match in both tone and hue distance.
            if (bestDelta == 0.0f && chromaDelta == 0.0f) {
                break;
            }
            // Assumes L* rises with J, so a result that is too dark raises the lower bound.
            if (toneSolved < tone) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return closestToChroma;
    }

    /**
     * Create a CAM16 color from a color in defined in the ARGB format.
     *
     * @param argb ARGB representation of a color.
     * @return CAM16 color
     */
    static Cam16Color fromArgb(int argb) {
        // convertArgb overwrites the xyz array with hue in [0] and chroma in [1]. Here those slots
        // hold hue and chroma, not X and Y.
        final float[] cam16 = new float[7];
        final float[] xyz = new float[3];
        convertArgb(argb, ViewingConditions.DEFAULT, cam16, xyz);

        return new Cam16Color(
                xyz[0],
                xyz[1],
                cam16[0],
                cam16[1],
                cam16[2],
                cam16[3],
                cam16[4],
                cam16[5],
                cam16[6]
        );
    }

    /**
     * outXYZ needs at least 3 slots. It first receives X, Y and Z, and then hue in [0] and chroma
     * in [1]. If outCam16 is not null it needs 7 slots: J, Q, M, s, J*, a*, b*.
     */
    static void convertArgb(int argb, ViewingConditions viewingConditions, float[] outCam16, float[] outXYZ) {
        ColorMath.argbToXyz(argb, outXYZ);

        // Transform XYZ to 'cone'/'rgb' responses
        final float[][] matrix = ColorMath.hpeMatrix;
        float rT = (outXYZ[0] * matrix[0][0]) + (outXYZ[1] * matrix[0][1]) + (outXYZ[2] * matrix[0][2]);
        float gT = (outXYZ[0] * matrix[1][0]) + (outXYZ[1] * matrix[1][1]) + (outXYZ[2] * matrix[1][2]);
        float bT = (outXYZ[0] * matrix[2][0]) + (outXYZ[1] * matrix[2][1]) + (outXYZ[2] * matrix[2][2]);

        // Discount illuminant
        float rD = viewingConditions.getRgbD()[0] * rT;
        float gD = viewingConditions.getRgbD()[1] * gT;
        float bD = viewingConditions.getRgbD()[2] * bT;

        // Chromatic adaptation
        float rAF = (float) Math.pow(
                (viewingConditions.getFl() * Math.abs(rD)) / 100.0, 0.42);
        float gAF = (float) Math.pow(
                (viewingConditions.getFl() * Math.abs(gD)) / 100.0, 0.42);
        float bAF = (float) Math.pow(
                (viewingConditions.getFl() * Math.abs(bD)) / 100.0, 0.42);
        // The fractional power is taken of the absolute value to avoid NaN for negative responses;
        // signum puts the sign back.
        float rA = (Math.signum(rD) * 400.0f * rAF) / (rAF + 27.13f);
        float gA = (Math.signum(gD) * 400.0f * gAF) / (gAF + 27.13f);
        float bA = (Math.signum(bD) * 400.0f * bAF) / (bAF + 27.13f);

        // redness-greenness
        float a = (float) (rA * 11.0 + (-12.0 * gA) + bA) / 11.0f;
        // yellowness-blueness
        float b = (float) ((rA + gA - 2.0 * bA)) / 9.0f;
        // auxiliary components
        float u = ((20.0f * rA) + (20.0f * gA) + (21.0f * bA)) / 20.0f;
        float p2 = ((40.0f * rA) + (20.0f * gA) + bA) / 20.0f;

        // hue
        float atan2 = (float) Math.atan2(b, a);
        // atan2 gives degrees in (-180, 180], so adding 360 to negative values maps hue into [0,
        // 360). For example, -90 becomes 270.
        float atanDegrees = (atan2 * 180.0f) / (float) Math.PI;
        float hue;
        if (atanDegrees < 0) {
            hue = atanDegrees + 360.0f;
        } else if (atanDegrees >= 360) {
            hue = atanDegrees - 360.0f;
        } else {
            hue = atanDegrees;
        }
        float hueRadians = (hue * (float) Math.PI) / 180.0f;

        // achromatic response to color
        float ac = p2 * viewingConditions.getNbb();

        // CAM16 lightness and brightness
        float lightness = (float) Math.pow(
                (ac / viewingConditions.getAw()), viewingConditions.getC() * viewingConditions.getZ()) * 100.0f;
        float brightness = (4.0f / viewingConditions.getC()) * (float) Math.sqrt(lightness / 100.0f)
                * (viewingConditions.getAw() + 4.0f) * viewingConditions.getFlRoot();

        // CAM16 chroma, colorfulness, and saturation.
        float huePrime = (hue < 20.14) ? hue + 360 : hue;
        // eHue stays within 0.25 * (3.8 ± 1), that is 0.7 to 1.2.
        float eHue = 0.25f * (float) (Math.cos((huePrime * Math.PI / 180.0) + 2.0) + 3.8);
        float p1 = (50000.0f / 13.0f) * eHue * viewingConditions.getNc() * viewingConditions.getNcb();
        float t = (p1 * (float) Math.sqrt(a * a + b * b)) / (u + 0.305f);
        float alpha = (float) Math.pow(1.64 - Math.pow(0.29, viewingConditions.getN()), 0.73)
                * (float) Math.pow(t, 0.9);
        // CAM16 chroma, colorfulness, saturation
        float chroma = alpha * (float) Math.sqrt(lightness / 100.0);
        float colorfulness = chroma * viewingConditions.getFlRoot();
        float saturation = (float) Math.sqrt(
                (alpha * viewingConditions.getC()) / (viewingConditions.getAw() + 4.0f)) * 50.0f;

        // CAM16-UCS components
        float jStar = (1.7f * lightness) / (1.0f + (0.007f * lightness));
        // Colorfulness is compressed logarithmically. M = 10 gives ln(1.228) / 0.0228, about 9.0.
        float mStar = (float) (1.0f / 0.0228) * (float) Math.log(1.0f + (0.0228f * colorfulness));
        float aStar = mStar * (float) Math.cos(hueRadians);
        float bStar = mStar * (float) Math.sin(hueRadians);

        // These writes come after the last read of X, Y and Z, which they overwrite.
        outXYZ[0] = hue;
        outXYZ[1] = chroma;
        if (outCam16 != null) {
            outCam16[0] = lightness;
            outCam16[1] = brightness;
            outCam16[2] = colorfulness;
            outCam16[3] = saturation;
            outCam16[4] = jStar;
            outCam16[5] = aStar;
            outCam16[6] = bStar;
        }
    }

    /**
     * Create a CAM16 color from lightness, chroma, and hue coordinates, in the default viewing
     * conditions.
     *
     * @param lightness lightness dimension of CAM16.
     * @param chroma    chroma dimension of CAM16.
     * @param hue       hue dimension of CAM16.
     * @return CAM16, in the default viewing conditions, with values specified by the dimensions
     * given when constructing this object.
     */
    private static Cam16Color fromJchDefault(float lightness, float chroma, float hue) {
        return Cam16Color.fromJch(lightness, chroma, hue, ViewingConditions.DEFAULT);
    }

    /**
     * Create a CAM16 color from lightness, chroma, and hue coordinates.
     *
     * @param lightness         lightness dimension of CAM16.
     * @param chroma            chroma dimension of CAM16.
     * @param hue               hue dimension of CAM16.
     * @param viewingConditions Information about the environment where the color was
     *                          observed.
     * @return CAM16, in specified viewing conditions, with values specified by the dimensions
     * given when constructing this object.
     */
    private static Cam16Color fromJch(float lightness,
                                      float chroma, float hue,
                                      ViewingConditions viewingConditions) {
        // Computes Q, M, s and the UCS coordinates directly from J, C and h, without a round trip
        // through RGB. Lightness must be above 0, or alpha divides by zero.
        float q = (4.0f / viewingConditions.getC())
                * (float) Math.sqrt(lightness / 100.0)
                * (viewingConditions.getAw() + 4.0f)
                * viewingConditions.getFlRoot();
        float m = chroma * viewingConditions.getFlRoot();
        float alpha = chroma / (float) Math.sqrt(lightness / 100.0);
        float s = 50.0f * (float) Math.sqrt((alpha * viewingConditions.getC()) / (viewingConditions.getAw()
                + 4.0f));
        float hueRadians = (hue * (float) Math.PI) / 180.0f;

        float jStar = (1.7f * lightness) / (1.0f + (0.007f * lightness));
        float mStar = (float) (1.0f / 0.0228) * (float) Math.log(1.0 + (0.0228 * m));
        float aStar = mStar * (float) Math.cos(hueRadians);
        float bStar = mStar * (float) Math.sin(hueRadians);
        // The constructor takes hue and chroma first, not J, C, h.
        return new Cam16Color(hue, chroma, lightness, q, m, s, jStar, aStar, bStar);
    }

    /**
     * Create an ARGB color from hue, chroma, and tone coordinates, in the default viewing
     * conditions.
     *
     * @param hue          hue coordinate.
     * @param chroma       chroma coordinate.
     * @param lightness tone coordinate.
     * @return ARGB representation of color, in the default viewing conditions
     */
    public static int solveArgb(float hue, float chroma, float lightness) {
        return solveArgbWith(hue, chroma, lightness, ViewingConditions.DEFAULT);
    }

    /**
     * Create an ARGB color from hue, chroma, and tone coordinates.
     *
     * @param hue          hue coordinate.
     * @param chroma       chroma coordinate.
     * @param lightness tone coordinate.
     * @param environment Information about the environment where the color was observed.
     * @return ARGB representation of color
     */
    static int solveArgbWith(
        float hue,
        float chroma,
        float lightness,
        ViewingConditions environment) {
        // Chroma below 1, or a tone that rounds to 0 or 100, is returned as the gray of that L*.
        // For example, 99.6 rounds to 100.
        if (chroma < 1.0 || Math.round(lightness) <= 0.0 || Math.round(lightness) >= 100.0) {
            return ColorMath.lstarToArgb(lightness);
        }
        // Hue is clamped, not wrapped: -10 becomes 0 and 370 becomes 360.
        hue = hue < 0 ? 0 : Math.min(360, hue);
        float high = chroma;
        float mid = chroma;
        float low = 0.0f;
        boolean isFirstLoop = true;

        Cam16Color bisectToLimit = null;
        // Bisects chroma between 0 and the requested value, keeping the highest chroma that still
        // solves. The loop ends once the interval is narrower than 0.4.
        while (Math.abs(low - high) >= 0.4f) {
            Cam16Color possibleAnswer = solveForLightness(hue, mid, lightness);
            // The requested chroma is tried first and returned as is if it solves; bisection
            // starts from the midpoint only when it does not.
            if (isFirstLoop) {
                if (possibleAnswer != null) {
                    return possibleAnswer.toArgbWith(environment);
                } else {
                    isFirstLoop = false;
                    mid = low + ((high - low) / 2.0f);
                    continue;
                }
            }
            if (possibleAnswer == null) {
                high = mid;
            } else {
                low = mid;
                bisectToLimit = possibleAnswer;
            }
            mid = low + ((high - low) / 2.0f);
        }
        // If no chroma solves, the result falls back to the gray of the requested L*.
        return bisectToLimit == null ? ColorMath.lstarToArgb(lightness) : bisectToLimit.toArgbWith(environment);
    }

    /**
     * Delta-E in the CAM16-UCS J*a*b* perceptual color space.
     */
    float distanceTo(Cam16Color other) {
        float dj = getJStar() - other.getJStar();
        float da = getAStar() - other.getAStar();
        float db = getBStar() - other.getBStar();
        // Returns 1.41 * dE^0.63. A Euclidean distance of 1 gives 1.41, and 10 gives about 6.0.
        return (float) (Math.pow(Math.sqrt((dj * dj) + (da * da) + (db * db)), 0.63) * 1.41);
    }

    float getAStar() {
        return aStar;
    }

    float getBStar() {
        return bStar;
    }

    float getLightness() {
        return lightness;
    }

    float getHue() {
        return hue;
    }

    float getChroma() {
        return chroma;
    }

    float getJStar() {
        return jStar;
    }

    /**
     * ARGB representation of the color. Assumes the color was viewed in default viewing conditions.
     */
    int toArgb() {
        return toArgbWith(ViewingConditions.DEFAULT);
    }

    /**
     * ARGB representation of the color in the given viewing conditions.
     */
    int toArgbWith(ViewingConditions viewingConditions) {
        // Zero chroma or lightness forces alpha to 0, which avoids 0/0 when J is 0.
        float alpha = (getChroma() == 0.0 || getLightness() == 0.0) ? 0.0f
                : getChroma() / (float) Math.sqrt(getLightness() / 100.0);

        // Inverts the chroma step of convertArgb: t = (alpha / (1.64 - 0.29^n)^0.73)^(1/0.9).
        float t = (float) Math.pow(alpha / Math.pow(1.64 - Math.pow(0.29, viewingConditions.getN()),
                0.73), 1.0 / 0.9);
        float hRad = (getHue() * (float) Math.PI) / 180.0f;

        float eHue = 0.25f * (float) (Math.cos(hRad + 2.0) + 3.8);
        // Achromatic response from J, inverting J = 100 * (A / Aw)^(c * z).
        float ac = viewingConditions.getAw() * (float) Math.pow(
                getLightness() / 100.0, 1.0 / viewingConditions.getC() / viewingConditions.getZ());
        float p1 = eHue * (50000.0f / 13.0f) * viewingConditions.getNc() * viewingConditions.getNcb();
        float p2 = (ac / viewingConditions.getNbb());

        float hSin = (float) Math.sin(hRad);
        float hCos = (float) Math.cos(hRad);

        float gamma = (23.0f * (p2 + 0.305f) * t) / (23.0f * p1 + 11.0f * t * hCos + 108.0f * t
                * hSin);
        float a = gamma * hCos;
        float b = gamma * hSin;
        // The standard CAM16 inverse recovers adapted cone responses from p2, a and b.
        float rA = (460.0f * p2 + 451.0f * a + 288.0f * b) / 1403.0f;
        float gA = (460.0f * p2 - 891.0f * a - 261.0f * b) / 1403.0f;
        float bA = (460.0f * p2 - 220.0f * a - 6300.0f * b) / 1403.0f;

        // A response above 400 in magnitude makes the quotient negative; max clamps it to 0 so the
        // fractional power stays defined.
        float rCBase = (float) Math.max(0, (27.13 * Math.abs(rA)) / (400.0 - Math.abs(rA)));
        float rC = Math.signum(rA) * (100.0f / viewingConditions.getFl()) * (float) Math.pow(rCBase,
                1.0 / 0.42);
        float gCBase = (float) Math.max(0, (27.13 * Math.abs(gA)) / (400.0 - Math.abs(gA)));
        float gC = Math.signum(gA) * (100.0f / viewingConditions.getFl()) * (float) Math.pow(gCBase,
                1.0 / 0.42);
        float bCBase = (float) Math.max(0, (27.13 * Math.abs(bA)) / (400.0 - Math.abs(bA)));
        float bC = Math.signum(bA) * (100.0f / viewingConditions.getFl()) * (float) Math.pow(bCBase,
                1.0 / 0.42);
        // Undoes the illuminant discount applied in convertArgb.
        float rF = rC / viewingConditions.getRgbD()[0];
        float gF = gC / viewingConditions.getRgbD()[1];
        float bF = bC / viewingConditions.getRgbD()[2];

        float[][] matrix = ColorMath.inverseHpeMatrix;
        float x = (rF * matrix[0][0]) + (gF * matrix[0][1]) + (bF * matrix[0][2]);
        float y = (rF * matrix[1][0]) + (gF * matrix[1][1]) + (bF * matrix[1][2]);
        float z = (rF * matrix[2][0]) + (gF * matrix[2][1]) + (bF * matrix[2][2]);

        return ColorInterpolator.argbFromChannels(x, y, z);
    }
}
