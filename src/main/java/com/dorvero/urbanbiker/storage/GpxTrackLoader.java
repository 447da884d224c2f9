/*
 * Streams a GPX document through an XmlPullParser, turns each trkpt or rtept into a point via
 * pointFactory, and appends it to segments, opening one chunk per trkseg or rte. Callers set the
 * public volatile fields before loading, and without a task nothing is parsed. loadFile,
 * loadFromResource and loadStream take ChartStorage.parseLock and then call parseDocument, which
 * walks the top-level tags and hands each segment to parseTrackSegment. An optional pointCollector
 * can split a segment into further chunks and give each chunk an offset and label. Progress goes
 * to task.onProgress, throttled to 100 ms, plus one final unthrottled report.
 */
package com.dorvero.urbanbiker.storage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.locks.ReentrantLock;

import app.collect.CacheDocumentFile;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.util.AppUtils;
import app.prefs.LocationFix;
import app.log.DebugLog;
import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;
import lib.sublimis.utils.ProgressTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GpxTrackLoader<T>
{
	/**
	 * Converts the finished candidate fix into the stored point type, and a null result drops that
	 * point. The same LocationFix object is cleared and reused for the next point, so an
	 * implementation must not keep the reference.
	 */
	public interface PointFactory<T>
	{
		public T createPoint(LocationFix fix);
	}
	
	/**
	 * A mutable holder shared with the caller: parseDocument writes only the first name element it
	 * meets, and only while value is still null.
	 */
	public static class TrackName
	{
		public volatile String value = null;
	}
	
	public static class LoadTask extends ProgressTask 
    {
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		
		@Override
		public void onProgress(MyUtils.ProgressInfo progress)
		{
		}
    }
	
	public volatile ChunkStore<T> segments = null;
	public volatile TrackName trackName = null;
		
	public volatile ProgressTask task = null;	
	public volatile PointFactory<T> pointFactory = null;
	/**
	 * Optional. When set, it decides for each point whether a new chunk starts and supplies chunk
	 * offsets, labels and extras.
	 */
	public volatile TrackAccumulator<T> pointCollector = null;
	
	public volatile boolean parseCoordinates = true;	
	public volatile boolean parseElevation = true;
	public volatile boolean requireValidPoints = true;
	public volatile boolean parseName = true;
	/**
	 * Gates the gpxtpx speed, heart rate, cadence and temperature tags, while gpxdata:distance is
	 * read whatever this flag says.
	 */
	public volatile boolean parseExtensions = false;
	
	/**
	 * The minimum spacing between kept fixes, in the units parseEpochMillis returns. Zero or less
	 * turns the gap filter off.
	 */
	public volatile long maxTimeGap = -1;
	/**
	 * Time of the last throttled progress report in MyUtils.now units. It persists across loads on
	 * the same instance.
	 */
	public volatile long lastTimestamp = 0;
	
	private void publishProgress(XmlPullParser parser, MyUtils.ProgressInfo progress)
	{
		progress.position = parser.getLineNumber();
		
		// Position is always updated, but the report is skipped while now is still within 100 ms
		// (passed as nanoseconds) of the previous one.
		if ( !MyUtils.isWithinInterval(MyUtils.now(), lastTimestamp, UnitConverter.millisecondsToNanoseconds(100)) )
		{
			task.onProgress(progress);
			lastTimestamp = MyUtils.now();
		}
	}
	
	/**
	 * Consumes events through one trkseg or rte and builds a point at each trkpt or rtept end tag.
	 * It returns the event that stopped it: the segment's closing END_TAG, another non-text,
	 * non-start event such as END_DOCUMENT, any end tag seen after cancellation, or -1 on a read
	 * error or when parser, task or pointFactory is null.
	 */
	private int parseTrackSegment(XmlPullParser parser, MyUtils.ProgressInfo progress, ChunkStore.Chunk<T> chunk, TrackAccumulator<T> pointCollector)
	{
		if (parser != null && task != null && pointFactory != null)
		{
			int evt;						
			
			LocationFix locationFixCandidate = new LocationFix();
			TrackAccumulator.PointState pointState = new TrackAccumulator.PointState();
			
			long segmentFixTimestamp = 0; // Timestamp of the last accepted fix, used by the time gap filter.
			boolean candidateFiltered = false; // Set when the gap filter cleared the current point.
			
			// Stays true until pointCollector has handled the first emitted point, which sets the
			// chunk's offset and label instead of causing a split.
			boolean firstPoint = true;					
			
			for ( ; ; )
			{
				try
				{
					evt = parser.next();
				}
				catch (Exception e)
				{
					// -1 matches none of the branches below, so a read error ends the segment
					// through the final return.
					evt = -1;				
				}
				
				if (evt == XmlPullParser.START_TAG)
				{
					if ( parseCoordinates && (MyUtils.stringEquals("trkpt", parser.getName()) || MyUtils.stringEquals("rtept", parser.getName()))) 
					{									
						if (parser.getAttributeCount() >= 2)
						{			
							Double lat = MyUtils.parseDouble(parser.getAttributeValue(null, "lat"));
							Double lon = MyUtils.parseDouble(parser.getAttributeValue(null, "lon"));
							
							// Both coordinates are set only when both parse; one bad attribute
							// leaves the position untouched.
							if (MyUtils.notNull(lat, lon))
							{
								locationFixCandidate.setLatitude( lat );
								locationFixCandidate.setLongitude(lon);
							}
						}
					}							
					else if ( parseElevation && (MyUtils.stringEquals("ele", parser.getName())))
					{	
						try
						{
							locationFixCandidate.setAltitude( MyUtils.parseDouble(parser.nextText()) );
						}
						catch (Exception e) {}
					}
					else if ( (requireValidPoints || maxTimeGap > 0) && (MyUtils.stringEquals("time",  parser.getName())) )
					{
						try
						{
							long fixTimestamp = AppUtils.parseEpochMillis(parser.nextText());
							
							if (maxTimeGap > 0)
							{
								// With maxTimeGap 5000, a kept fix at 10000 means a fix at 14000
								// is dropped (not above 15000), while one at 16000 is kept and
								// becomes the new reference. Since the reference starts at 0, the
								// first fix must itself exceed maxTimeGap.
								if (fixTimestamp > segmentFixTimestamp + maxTimeGap)
								{
									locationFixCandidate.setTimestamp( fixTimestamp );		
									
									segmentFixTimestamp = fixTimestamp;
								}
								else
								{
									// Clearing throws away values read earlier in this point, and
									// the flag stops the point from being emitted even if later
									// tags fill it again.
									locationFixCandidate.clear();
									candidateFiltered = true;
								}	
							}
							else
							{
								locationFixCandidate.setTimestamp( fixTimestamp );
							}
						}
						catch (Exception e) 
						{
							DebugLog.logThrowable(e);
						}
					}
					else if ( parseExtensions && (MyUtils.stringEquals("gpxtpx:speed", parser.getName())) )
					{
						try
						{
							locationFixCandidate.setSpeed( MyUtils.parseDouble(parser.nextText()) );
						}
						catch (Exception e) {}
					}
					else if ( parseExtensions && (MyUtils.stringEquals("gpxtpx:hr", parser.getName())) )
					{
						try
						{
							locationFixCandidate.setHeartRate( MyUtils.parseDouble(parser.nextText()) );
						}
						catch (Exception e) {}
					}
					else if ( parseExtensions && (MyUtils.stringEquals("gpxtpx:cad", parser.getName())) )
					{
						try
						{
							locationFixCandidate.setCadence( MyUtils.parseDouble(parser.nextText()) );
						}
						catch (Exception e) {}
					}
					else if ( parseExtensions && (MyUtils.stringEquals("gpxtpx:atemp", parser.getName())) )
					{
						try
						{
							locationFixCandidate.setTemperature( MyUtils.parseDouble(parser.nextText()) );
						}
						catch (Exception e) {}
					}
					else if ( MyUtils.stringEquals("gpxdata:distance", parser.getName()) )
					{
						try
						{
							locationFixCandidate.setDistance( MyUtils.parseDouble(parser.nextText()) );
						}
						catch (Exception e) {}
					}
				}
				else
				{
					if (evt == XmlPullParser.END_TAG)
					{
						// End tags other than the segment's own are handled here and parsing goes
						// on, while the segment's closing tag falls through to the return below.
						if ( !MyUtils.stringEquals("trkseg", parser.getName()) && !MyUtils.stringEquals("rte", parser.getName()) )
						{
							if (MyUtils.stringEquals("trkpt", parser.getName()) || MyUtils.stringEquals("rtept", parser.getName()))
							{
								// Emits the point unless the gap filter dropped it, or unless
								// valid points are required and no positive timestamp was parsed.
								if ( !candidateFiltered && (!requireValidPoints || locationFixCandidate.getTimestamp() > 0) )
								{	
									T newPoint = pointFactory.createPoint(locationFixCandidate);
									
									if ( newPoint != null)
									{ 
										boolean pointIsAdded = false;
										
										if (pointCollector != null)
										{
											boolean honorFirstPoint = (chunk != null && firstPoint);
											boolean newTrackSegmentFound = pointCollector.accept(locationFixCandidate, pointState, honorFirstPoint);
											
											float chunkOffset = (float)pointState.offset;
											
											// A chunk whose offset is still negative takes its
											// offset and label from the first point the collector
											// sees.
											if (chunk != null && chunk.offset < 0)
											{
												chunk.offset = chunkOffset;
												chunk.label = pointState.label;
											}
											
											// On a split after the first point, the point is added
											// twice, once closing the old chunk and once opening
											// the new one, so neighbouring chunks share that
											// boundary point. The collector's finish is then
											// called and progress is published.
											if (newTrackSegmentFound || honorFirstPoint)
											{
												if (firstPoint) 
												{
													if (chunk != null)
													{
														chunk.offset = chunkOffset;
														chunk.label = pointState.label;
													}
													
													// No chunk processing, just adding the new point.
													firstPoint = false;
												}
												else if (segments != null)
												{
													// Closing current chunk.
													segments.addElementChunked(newPoint, false);
													
													// Opening new chunk.
													ChunkStore.Chunk<T> newChunk = segments.openChunk();
													newChunk.offset = chunkOffset;
													newChunk.label = pointState.label;	
													
													// Adding the first point of a new chunk.
													segments.addElementChunked(newPoint, false);
													
													pointCollector.finish();
													
													if ( !task.isCancelled() )
													{
														publishProgress(parser, progress);
													}
													
													pointIsAdded = true;
												}
											}
											
											// Extras are forwarded after every point the collector
											// saw, whether or not a split happened.
											if (segments != null)
											{							
												segments.addExtras(pointState.extras);
											}
										}
										
										// Points not already placed by a split go into the current
										// chunk.
										if (!pointIsAdded && segments != null)
										{
											segments.addElement(newPoint);
										}
									}		
								}
								
								// The candidate object is reused, so it and the filter flag are
								// reset at every point end tag, whether or not a point was
								// emitted.
								locationFixCandidate.clear();
								candidateFiltered = false;
							}
							
							// Cancellation is only checked at end tags. Once cancelled, the event
							// is returned instead of parsing on.
							if ( !task.isCancelled() )
							{
								continue;
							}
						}
					}
					else if (evt == XmlPullParser.TEXT)
					{
						continue;
					}
					
					if ( !task.isCancelled() )
					{
						publishProgress(parser, progress);
					}
					
					return evt;
				}
			}				
		}
		else
		{
			return -1;
		}
	}
	
	//Parses current document.
	public void parseDocument(XmlPullParser parser, MyUtils.ProgressInfo progress)
	{	
		try
		{
			if (parser != null && task != null)
			{   
				// Starting at -1 makes the first pass skip the tag checks and simply read the
				// first event.
				int evt = -1;
			
				while ( evt != XmlPullParser.END_DOCUMENT )
				{			
					if (evt == XmlPullParser.START_TAG)
					{
						if (MyUtils.stringEquals("trkseg", parser.getName()) || MyUtils.stringEquals("rte", parser.getName())) 
						{				
							ChunkStore.Chunk<T> chunk = segments.openChunk();
							
							if (pointCollector != null)
							{
								pointCollector.reset();
							}
																				
							// The returned event is re-tested by the loop without a new read, so
							// END_DOCUMENT from the segment ends parsing and a closing END_TAG
							// leads to the next read.
							evt = parseTrackSegment(parser, progress, chunk, pointCollector);
								
							if ( task.isCancelled() )
							{
								break;
							}
							
							continue;
						}	
						else if (parseName && trackName != null && trackName.value == null && MyUtils.stringEquals("name", parser.getName()))
						{
							try
							{
								trackName.value = parser.nextText();
							}
							catch (Exception e) {}
						}
					}
					
					try
					{
						evt = parser.next();
					}
					catch (Exception e)
					{
						// A read error ends the walk as if the document were complete, and the
						// final report below still runs.
						break;				
					}
				}
			
				if ( !task.isCancelled() )
				{
					// This last report bypasses the 100 ms throttle in publishProgress.
					task.onProgress( progress );
				}
			}
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
	}

	public void loadDefaultFile()
	{
		File gpxTrackFile = ChartStorage.defaultTrackFile();
		
		loadFile(gpxTrackFile);
	}
	
	public void loadFile(File gpxTrackFile)
	{
		if (gpxTrackFile != null)
		{	
			// The shared ChartStorage.parseLock is taken before the file is opened and released
			// before the stream is closed.
			ThreadUtils.lockSafe(ChartStorage.parseLock);
			
			InputStream is = null;
			
			try
			{	    		
	    		is = new BufferedInputStream(new FileInputStream(gpxTrackFile));
	    		
	    		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
	    		
	    		if (parser != null)
	    		{	    			
	    			MyUtils.ProgressInfo progress = new MyUtils.ProgressInfo();	    			
	    			// Total is the file size in bytes, while publishProgress sets position to the
	    			// parser's line number.
	    			progress.total = gpxTrackFile.length();
	    			
					parser.setInput(is, null);
					
					parseDocument(parser, progress);
	    		}
			}
			catch (Exception e)
			{
				// A missing file is not logged, and the method returns with nothing loaded.
				if ( !(e instanceof FileNotFoundException) )
				{
					DebugLog.logThrowable(e);
				}
			}
			
			ThreadUtils.unlockIfHeld(ChartStorage.parseLock);
			
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception e)
				{
					DebugLog.logThrowable(e);
				}
			}
		}
	}
	
	public void loadFromResource(CacheDocumentFile cdf)
	{
		if (cdf != null)
		{	
			ThreadUtils.lockSafe(ChartStorage.parseLock);
		
			InputStream is = null;
			
			try 
			{
				is = AppUtils.openInputStream2( cdf.getUri() );
						
				// loadStream takes the same ReentrantLock again on this thread and does not close
				// the stream.
				loadStream(is);
			} 
			catch (Exception e) 
			{
				DebugLog.logThrowable(e);
			}
	    		
			ThreadUtils.unlockIfHeld(ChartStorage.parseLock);
			
			// The stream opened here is closed here, after the lock is released.
			FileUtils.closeQuietly(is);
		}
	}
	
	public void loadStream(InputStream stream)
	{
		if (stream != null)
		{	
			ReentrantLock parseLock = ChartStorage.parseLock;
			ThreadUtils.lockSafe(parseLock);
							
			try 
			{				
	    		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
	    		
	    		if (parser != null)
	    		{
	    			MyUtils.ProgressInfo progress = new MyUtils.ProgressInfo();	    			
	    			// available() only estimates the readable bytes, so total can be less than the
	    			// real stream length.
	    			progress.total = stream.available();
	    			
					parser.setInput(stream, null);
					
					parseDocument(parser, progress);
	    		}
			} 
			catch (Exception e) 
			{
				DebugLog.logThrowable(e);
			}
			finally
			{
				ThreadUtils.unlockIfHeld(parseLock);
			}
		}
	}
}
