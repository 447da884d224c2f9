/*
 * Frame layout that carries a UUID for the Identifiable contract; the UUID is created on first
 * request and is never replaced by null, the same way BaseCellView handles it.
 */
package app.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.UUID;

public abstract class IdentifiedFrameLayout extends FrameLayout implements Identifiable {
    protected volatile UUID uuid = null;


    public IdentifiedFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }


    @Override
    public UUID getUuid() {
        if (uuid == null) {
            uuid = Identifiable.createUuid();
        }

        return uuid;
    }


    @Override
    public void setUuid(UUID newUuid) {
        if (newUuid != null) {
            uuid = newUuid;
        }
    }
}
