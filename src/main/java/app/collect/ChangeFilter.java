/*
 * Keeps the last accepted number and the difference from the one before it, and decides under one
 * lock whether a new number counts as a change. Subclasses supply combine, which builds a limit
 * from the stored value and a tolerance, along with diff and the isBelow and isAbove comparisons.
 * acceptMin and acceptMax test the new number against that limit and store it only when it passes.
 */
package app.collect;

public abstract class ChangeFilter
{
    protected final Object lock = new Object();

    ////////////////////////////////////////////////////////////////////////////////////
    // Interface
    ////////////////////////////////////////////////////////////////////////////////////
    
    public volatile Number value    = null;
    /**
     * delta is 0 after the first accepted value and diff(new, old) after each later one; reset
     * sets both back to null.
     */
    public volatile Number delta    = null;
    
    public abstract Number combine(Number oldValue, Number newValue);
    
    public abstract Number diff(Number current, Number previous);

    ////////////////////////////////////////////////////////////////////////////////////
    // Override this at wish
    ////////////////////////////////////////////////////////////////////////////////////
    
    public boolean accept(Number newValue)
    {
        // A zero tolerance means a number passes only when isAbove puts it above combine(value,
        // 0).
        return acceptMax(newValue, 0);
    }
    
    public boolean acceptMin(Number newValue, Number minDiff)
    {
        return update(newValue, minDiff, 1);
    }
    
    public boolean acceptMax(Number newValue, Number maxDiff)
    {
        return update(newValue, maxDiff, 2);
    }
    
    public abstract boolean isBelow(Number newValue, Number limit);
    
    public abstract boolean isAbove(Number newValue, Number limit);
    
    public boolean isEqual(Number oldValue, Number newValue)
    {
        // A null old value never counts as equal, not even to null.
        return (null != oldValue) ? oldValue.equals(newValue) : false;
    }
    
    public void reset()
    {
        synchronized (lock)
        {
            value = null;
            delta = null;
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////////
    // Private helpers
    ////////////////////////////////////////////////////////////////////////////////////

    private boolean update(Number newValue, Number maxDiff, int op)
    {
        boolean result = false;

        synchronized (lock)
        {
            // A null number or tolerance is rejected and leaves the state as is; with no stored
            // value, any number is accepted.
            if ( (null != newValue) && (null != maxDiff) )
            {
                result = true;

                if (null != value)
                {
                    // Ops -2 to 2 test below, not above, equal to, not below and above the limit;
                    // acceptMin passes 1 and acceptMax passes 2, and any other op rejects.
                    switch (op)
                    {
                        case -2:
                        {
                            result = isBelow(newValue, combine(value, maxDiff));
                            break;
                        }
    
                        case -1:
                        {
                            result = !isAbove(newValue, combine(value, maxDiff));
                            break;
                        }
    
                        case 0:
                        {
                            result = isEqual(newValue, combine(value, maxDiff));
                            break;
                        }
    
                        case 1:
                        {
                            result = !isBelow(newValue, combine(value, maxDiff));
                            break;
                        }
    
                        case 2:
                        {
                            result = isAbove(newValue, combine(value, maxDiff));
                            break;
                        }
                        
                        default:
                        {
                            result = false;
                        }
                    }
                }

                if (result)
                {
                    // True change
                    delta = (null == value) ? 0 : diff(newValue, value);
                    value = newValue;
                }
            }
        }

        return result;
    }
        
}
