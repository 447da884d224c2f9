/*
 * Volley request that fetches a URL with method 0 (GET) and delivers the raw response body as a
 * byte array to the given listener.
 */
package app.map2;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public class TileRequest extends Request<byte[]>
{
	protected final Response.Listener<byte[]> listener;

	public TileRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener)
	{
		super(0, url, errorListener);

		this.listener = listener;
	}

	@Override
	protected void deliverResponse(byte[] response)
	{
		listener.onResponse(response);
	}

	@Override
	protected Response<byte[]> parseNetworkResponse(NetworkResponse response)
	{
		Response<byte[]> out = null;

		try
		{
			if (null != response && null != response.data)
			{
				// A response with a body succeeds, with cache headers parsed from it. A null
				// response, a null body or a parse exception becomes a ParseError.
				out = Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
			}
		}
		catch (Exception e)
		{
		}

		return null == out
			? Response.error(new com.android.volley.ParseError(response))
			: out;
	}
}
