package tiles;

/**
 * Maps pixel levels between a low and a high value, with a threshold, to bytes.
 *
 */
public abstract class LevelMapper extends RangeMapper {

    protected final double high;
	
	protected final double low;
	
	protected final double threshold;

    protected final double scale;
    
    protected final double offset;


    /**
     * Threshold is clamped to 0..1. Scale maps low..high onto 0..255; the defaults 0 and 80 give
     * 255 / 80 = 3.1875 per unit. If high equals low, the double division yields Infinity and no
     * exception. A threshold of 0.5 gives offset -0.25.
     */
    public LevelMapper(Settings2 s) {
        super(s.getMinSize(), s.getMaxSize(), s.isEnabled());
		high = s.getHigh();
		low = s.getLow();
		threshold = MathUtils.clamp(0.0, 1.0, s.getThreshold());
		scale = 255.0 / (high - low);
		offset = -threshold / 2;
    }
    
    public LevelMapper() {
        this(new Settings2());
    }

    /**
     * Maps one pixel sample to its output byte.
     */
    protected abstract byte quantize(double y, double q, double u, double v, double w);


      /**
       * Instances are equal when they have the same class, the same low, high and threshold, and
       * the same output for the fixed probe input (5, 4, 3, 2, 1). Scale and offset are derived
       * from the compared fields, so they are not compared.
       */
      @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LevelMapper that = (LevelMapper) o;

        return 
				(quantize(5, 4, 3, 2, 1) == that.quantize(5, 4, 3, 2, 1))
				&&
				(Double.compare(low, that.low) == 0)
                && (Double.compare(high, that.high) == 0)
                && (Double.compare(threshold, that.threshold) == 0);

    }

    /**
     * Uses the same fields and the same probe as equals, so equal mappers hash alike.
     */
    @Override
    public int hashCode() {
        int result;
        result = Double.hashCode(low);
        result = 31 * result + Double.hashCode(high);
        result = 31 * result + Double.hashCode(threshold);
        result = 31 * result + Byte.hashCode(quantize(5, 4, 3, 2, 1));
        return result;
    }
	
	
	  /**
     * Runtime settings for the renderer.
     *
     */
    public static class Settings2 {

        /**
         * Highest pixel value, scaled to 255.
         */
        protected volatile double high = 80d;
		
		/**
         * Lowest pixel value to scale to 0.
         */
        protected volatile double low = 0d;
		
		/**
         * Threshold value, clamped to the range 0 to 1 when used.
         */
        protected volatile double threshold = 0.5;

        /**
         * The smallest rendered image that can be displayed by this renderer.
         */
        protected volatile int minSize = defaultMin;

        /**
         * The largest rendered image that can be displayed by this renderer.
         */
        protected volatile int maxSize = defaultMax;

        /**
         * Whether this renderer is enabled.
         */
        protected volatile boolean enabled = true;

		
		/**
		 * Defaults: high 80, low 0, threshold 0.5.
		 */
		public double getThreshold() {
			return threshold;
		}

		public int getMaxSize() {
			return maxSize;
		}

		public double getHigh() {
			return high;
		}

		public double getLow() {
			return low;
		}

		public int getMinSize() {
			return minSize;
		}

		public boolean isEnabled() {
			return enabled;
		}
		
    }
}
