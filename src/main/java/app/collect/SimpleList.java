/*
 * ArrayList subclass that adds nothing beyond its two constructors.
 */
package app.collect;

import java.util.ArrayList;
import java.util.Collection;

public class SimpleList< E > extends ArrayList< E >
{
	public SimpleList()
	{
		super();
	}

	public SimpleList( Collection<? extends E> data )
	{
		super( data );
	}

}
