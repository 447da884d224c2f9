/*
 * Maps a font setting name to a bundled font resource and loads it as a Typeface, keeping the last
 * loaded Typeface and its name in static fields. loadTypeface is the entry point. Under a write
 * lock it reuses the cached Typeface while the requested name stays the same, and otherwise
 * resolves a new one through resolveFontResId or, for system-default, through FormatCache.
 */
package app.util;

import android.graphics.Typeface;

import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lib.sublimis.utils.MyUtils;

import app.collect.FormatCache;
import androidx.core.content.res.ResourcesCompat;
import app.log.DebugLog;

public class FontLoader
{
    /**
     * Only the write side is used, so every loadTypeface call, cache hits included, runs
     * exclusively.
     */
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private static final Lock writeLock = lock.writeLock();

    /**
     * Name and Typeface of the last load; written only while writeLock is held.
     */
    private static volatile String cachedName = null;
    private static volatile Typeface cachedTypeface = null;



    /**
     * Compares the name with each known key in turn and stops at the first match. Example:
     * "courier-prime" resolves to courier_prime_bold, while "courier" matches no key and gets the
     * default.
     */
    public static int resolveFontResId(String fontName)
    {
        // Default for bion, null and any unknown name; a match on bion only stops the chain.
        int r = R.font.bion_bold_cond;
        

        boolean found = MyUtils.areEqual(
                "bion"
                , fontName
                );
        
        
        if (!found) {
            found = MyUtils.areEqual(
                    "10pixel"
                    , fontName
                    );
            
            if (found) {
                r = R.font._10pixel_bold;
            }
        }
        
        if (!found) {
            found = MyUtils.areEqual(
                    "archivo"
                    , fontName
                    );
            
            if (found) {
                r = R.font.archivo_narrow_bold;
            }
        }
        
        if (!found) {
            found = MyUtils.areEqual(
                    "argentum"
                    , fontName
                    );
            
            if (found) {
                r = R.font.argentum_bold;
            }
        }
        
        if (!found) {
            found = MyUtils.areEqual(
                    "asap"
                    , fontName
                    );
            
            if (found) {
                r = R.font.asap_condensed_bold;
            }
        }
        
        if (!found) {
            found = MyUtils.areEqual(
                    "avrile"
                    , fontName
                    );
            
            if (found) {
                r = R.font.avrile_bold;
            }
        }
        
        if (!found) {
            found = MyUtils.areEqual(
                    "besley"
                    , fontName
                    );
            
            if (found) {
                r = R.font.besley_bold;
            }
        }
        
        if (!found) {
            found = MyUtils.areEqual(
                    "bulletin"
                    , fontName
                    );
            
            if (found) {
                r = R.font.bulletin_regular;
            }
        }
        
        if (!found) {
            found = MyUtils.areEqual(
                    "cheyenne"
                    , fontName
                    );
            
            if (found) {
                r = R.font.cheyenne_sans_bold;
            }
        }
        
        if (!found) {
            found = MyUtils.areEqual(
                    "cmu"
                    , fontName
                    );
            
            if (found) {
                r = R.font.cmu_sans_bold;
            }
        }


        if (!found) {
            found = MyUtils.areEqual(
                    "courier-prime"
                    , fontName
                    );

            if (found) {
                r = R.font.courier_prime_bold;
            }
        }
        
        if (!found) {
            found = MyUtils.areEqual(
                    "crimson"
                    , fontName
                    );
            
            if (found) {
                r = R.font.crimson_bold;
            }
        }

        if (!found) {
            found = MyUtils.areEqual(
                    "drafting"
                    , fontName
                    );

            if (found) {
                r = R.font.drafting_mono_bold;
            }
        }
        
        if (!found) {
            found = MyUtils.areEqual(
                    "droid"
                    , fontName
                    );
            
            if (found) {
                r = R.font.droid_sans_mono_regular;
            }
        }
        
        if (!found) {
            found = MyUtils.areEqual(
                    "fs-ti-92-eno"
                    , fontName
                    );
            
            if (found) {
                r = R.font.fs_ti_92_eno_c_regular;
            }
        }
        
        if (!found) {
            found = MyUtils.areEqual(
                    "intel-one"
                    , fontName
                    );
            
            if (found) {
                r = R.font.intelone_mono_bold;
            }
        }
        
        if (!found) {
            found = MyUtils.areEqual(
                    "lcd-digital"
                    , fontName
                    );
            
            if (found) {
                r = R.font.lcd_digital;
            }
        }
        
        if (!found) {
            found = MyUtils.areEqual(
                    "tschichold"
                    , fontName
                    );
            
            if (found) {
                r = R.font.tschichold_bold;
            }
        }
        
        if (!found) {
            found = MyUtils.areEqual(
                    "unispace"
                    , fontName
                    );
            
            if (found) {
                r = R.font.unispace_bold;
            }
        }


        return r;
    }

    public static Typeface loadTypeface(String fontName)
    {
        Typeface r = null;

        writeLock.lock();
        try {
            // Reloads when nothing is cached yet or the name differs from the last one; a null
            // from getFont leaves the cache empty, so the next call tries again.
            if ((cachedTypeface == null) || MyUtils.areDifferent(fontName, cachedName)) {
                // system-default skips the resource lookup and takes FormatCache's condensed
                // typeface.
                if (MyUtils.areEqual("system-default", fontName)) {
                    cachedTypeface = FormatCache.getCondensedTypeface();
                }
                else {
                    int fontResId = FontLoader.resolveFontResId(fontName);
                    cachedTypeface = ResourcesCompat.getFont(App.getAppContext(), fontResId);
                }
            }

            r = cachedTypeface;
            // Stored after the load, so an exception above keeps the previous name and the call
            // returns null.
            cachedName = fontName;
        }
        catch (Exception ex) {
            DebugLog.logThrowable(ex);
        }
        finally {
            writeLock.unlock();
        }


        return r;
    }
}
