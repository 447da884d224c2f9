/*
 * A ScaledTileCodec whose getName returns a constant string set in the constructor; the
 * no-argument constructor passes routing as true.
 */
package app.map2;

import tiles.ScaledTileCodec;
import tiles.TileCodec;

public class AdaptiveShadingAlgorithm extends ScaledTileCodec implements TileCodec, MapCache.Named {
	protected final String algorithmName;							

	
	public AdaptiveShadingAlgorithm() {					
		this(true);
	}
	

	public AdaptiveShadingAlgorithm(boolean routing) {					
		super(routing);
		
algorithmName = "AdaptiveClasyShadingAlgorithm_0_80_05-12";						
	}					
		
	
	@Override
	public String getName() {					
		return algorithmName;
	}

}
