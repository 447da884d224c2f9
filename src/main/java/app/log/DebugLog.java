/*
 * Static logger that sends messages to Android logcat and appends timestamped lines to one of two
 * files in the directory given by a LogConfig. Every file write goes through appendToFile, which
 * first calls rotateLogFile to pick the active file, and to switch to the other file and empty it
 * once the active one reaches the size limit. The message entry points first pass isNewMessage. A
 * run of identical messages, or of throwables with the same class and stack trace, is written once
 * and then followed by a single repeat marker. Counter guards cap how deep the logger may re-enter
 * itself when logging fails.
 */
package app.log;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

import app.collect.UnitConverter;

/**
 * Un logger de depuración generoso <br/>
 *
 */
public class DebugLog
{
	/**
	 * Supplies the log and export directories, stores the index (0 or 1) of the active log file,
	 * and gives the logcat tag and the debug switch.
	 */
	public interface LogConfig
	{

		File getLogDir();

		File getExportDir();

		void setLogIndex(int index);

		int getLogIndex();

		String getTag();

		boolean isDebugEnabled();
	}

	public static class MarkerException extends Exception
	{

		public MarkerException(String msg)
		{
			super(msg);
		}
	}

	private final static SortedMap<String, Long> recentTagTimes = Collections.synchronizedSortedMap(new TreeMap<String, Long>());

	/**
	 * Monotonic time of the last file write; it stays 0 until the first write, which keeps the gap
	 * line off that write.
	 */
	private static volatile long lastWriteTime = 0;

	/**
	 * Paths of debug1.log and debug2.log, filled lazily by rotateLogFile once the config yields a
	 * log directory; the config's log index picks which one is written.
	 */
	private final static File[] logFiles = new File[2];
	/**
	 * File chosen by the latest rotateLogFile call; appendToFile writes nothing while it is null.
	 */
	private static volatile File currentFile = null;
	/**
	 * Re-entry budgets: decrementAndGet from 3 lets two nested calls in (3→2, 2→1), and a third
	 * sees 0 and is skipped; each call adds its count back afterwards.
	 */
	private final static AtomicInteger errorGuard = new AtomicInteger(3);
	private final static AtomicInteger rotateGuard = new AtomicInteger(3);

	/**
	 * Switch point for rotateLogFile, compared against FileUtils.getSize of the active file.
	 */
	private final static long rotateSizeLimit = 50000;

	private static volatile Throwable lastThrowable = null;
	private static volatile long lastThrowableTime = Long.MIN_VALUE;

	/**
	 * 1 until the repeat marker has been written for the current run of repeated throwables, then
	 * 0 until a different throwable resets it; messageState does the same for messages.
	 */
	private final static AtomicInteger throwableState = new AtomicInteger(1);

	private static volatile String lastMessage = null;
	private static volatile long lastMessageTime = Long.MIN_VALUE;

	private final static AtomicInteger messageState = new AtomicInteger(1);

	/**
	 * Default until setConfig replaces it: no directories, so nothing reaches a file, debug off,
	 * and an index that stays 0.
	 */
	private static final LogConfig emptyConfig = new DebugLog.LogConfig() {

		@Override
		public String getTag()
		{
			return "";
		}

		@Override
		public boolean isDebugEnabled()
		{
			return false;
		}

		@Override
		public int getLogIndex()
		{
			return 0;
		}

		@Override
		public void setLogIndex(int index)
		{
			// Do nothing
		}

		@Override
		public File getExportDir()
		{
			return null;
		}

		@Override
		public File getLogDir()
		{
			return null;
		}
	};

	private final static AtomicReference<LogConfig> configRef = new AtomicReference<LogConfig>(emptyConfig);

	/**
	 * Uses compareAndSet against the default, so only the first call takes effect and later calls
	 * are ignored.
	 */
	public static void setConfig(LogConfig config)
	{
		configRef.compareAndSet(emptyConfig, config);
	}

	/**
	 * Guarda en la configuración el índice del archivo de registro activo.
	 */
	private static void setIndex(int index)
	{
		getConfig().setLogIndex(index);
	}

	public static void init()
	{

	}

	/**
	 * Activa los archivos de registro, si aun no se han activado. Este no los
	 * borra a menos que su tamaño sea igual o superior a {@link #rotateSizeLimit}
	 */
	private static void rotateLogFile()
	{
		// Usado para impedir errores en la depuración, dentro de esta, ya que
		// esto puede llamarse desde errores en logThrowable(...), y podría
		// llevar a errores en caso de que la cadena de llamadas en la pila sea
		// larga.
		if (rotateGuard.decrementAndGet() > 0) {
			try {
				// Paths are built once; with no log directory they stay null, currentFile stays
				// null and appendToFile skips the write.
				if (logFiles[0] == null) {
					File dir;
					dir = getConfig().getLogDir();
					if (dir != null) {
						logFiles[0] = new File(dir, "debug1.log");
						logFiles[1] = new File(dir, "debug2.log");
					}
				}
				// Expects the config to return 0 or 1; any other value throws inside the try and
				// leaves currentFile unchanged.
				int index = getCurrentIndex();

				long currentSize = FileUtils.getSize(logFiles[index]);
				// Example: index 0 with debug1.log at 50000 makes the index 1, which is saved
				// through the config.
				if (currentSize >= rotateSizeLimit) {
					index++;
					index %= 2;
					setIndex(index);
				}

				// Ahora que el log que se usará es indudable, quizá se necesite
				// borrarlo.
				currentFile = logFiles[index];
				// The test uses the size of the file just left, so after a switch the newly
				// selected file, which holds older entries, is deleted and writing restarts empty
				// while the full file is kept.
				if (currentSize >= rotateSizeLimit) {
					try {
						File archiveLog = currentFile;
						archiveLog.delete();
					} catch (Exception e) {
					}
				}

			} catch (Throwable t) {
			}
		}

		// Runs even when the guard blocked entry, giving back the count taken by decrementAndGet.
		rotateGuard.incrementAndGet();
	}

	/**
	 * Compares only with the previous message: repeated when equal and within ten minutes per
	 * MyUtils.isWithin. Each non-null call records msg and the time, so a run keeps extending the
	 * window; null is never repeated and changes nothing.
	 */
	private static boolean isRepeatedMessage(String msg)
	{
		boolean repeated = false;
		if (msg != null) {
			long time = MyUtils.nanoTime();

			try {
				if (lastMessage != null && MyUtils.isWithin(time, lastMessageTime, UnitConverter.minutesToNanos(10.0))) {
					if (msg.equals(lastMessage)) {
						repeated = true;
					}
				}
			} catch (Throwable t) {
				repeated = false;
			}

			lastMessage = msg;
			lastMessageTime = time;
		}

		return repeated;
	}

	/**
	 * Repeated when the class and the full stack trace equal the previous throwable's within ten
	 * minutes; the message text is not compared, so two exceptions of one type thrown at one spot
	 * count as repeats.
	 */
	private static boolean isRepeatedThrowable(Throwable t)
	{
		boolean repeated = false;
		if (t != null) {
			long time = MyUtils.nanoTime();

			try {
				if (lastThrowable != null) {
					if (t.getClass().equals(lastThrowable.getClass())) {
						if (MyUtils.isWithin(time, lastThrowableTime, UnitConverter.minutesToNanos(10.0))) {
							if (Arrays.equals(t.getStackTrace(), lastThrowable.getStackTrace())) {
								repeated = true;
							}
						}
					}
				}
			} catch (Throwable t2) {
				repeated = false;
			}

			lastThrowable = t;
			lastThrowableTime = time;
		}

		return repeated;
	}

	/**
	 * Copia los archivos de registro al directorio de exportación y devuelve
	 * las copias en una lista.
	 */
	public synchronized static List<File> exportLogFiles()
	{
		List<File> files = new ArrayList<File>();
		try {
			if (isLoggable()) {
				// Called first so logFiles is filled from the config before anything is copied.
				rotateLogFile();

				File outDir = getConfig().getExportDir();
				// With no export directory the list stays empty; copies keep the names debug1.log
				// and debug2.log, and a file is listed only if it exists and its copy succeeded.
				if (outDir != null) {
					if (logFiles[0] != null) {
						File out = new File(outDir, logFiles[0].getName());
						if (FileUtils.exists(logFiles[0])) {
							boolean copied = FileUtils.copy(logFiles[0], out);
							if (copied) {
								files.add(out);
							}
						}
					}
					if (logFiles[1] != null) {
						File out = new File(outDir, logFiles[1].getName());
						if (FileUtils.exists(logFiles[1])) {
							boolean copied = FileUtils.copy(logFiles[1], out);
							if (copied) {
								files.add(out);
							}
						}
					}
				}
			}
		} catch (Throwable t) {
		}
		return files;
	}

	public static LogConfig getConfig()
	{
		return configRef.get();
	}

	public static String getTag()
	{
		return getConfig().getTag();
	}

	private static int getCurrentIndex()
	{
		return getConfig().getLogIndex();
	}

	/**
	 * A new throwable gets a separated block: its toString, then one line per stack frame. These
	 * lines go straight to appendToFile, so they skip message dedup. A repeat of the previous
	 * throwable writes only one marker per run.
	 */
	public synchronized static void logThrowable(Throwable t)
	{
		if (errorGuard.decrementAndGet() > 0) {
			try {
				if (isRepeatedThrowable(t)) {
					if (throwableState.compareAndSet(1, 0)) {
						logRepeatMarker();
					}
				} else {
					throwableState.set(1);
					logSeparator();
					logStackTrace(t);
					if (isLoggable()) {
						appendToFile(t.toString());
						StackTraceElement[] stackTraceElements = t.getStackTrace();
						if (stackTraceElements != null) {
							for (StackTraceElement ste : stackTraceElements) {
								if (ste != null) {
									appendToFile(ste.toString());
								}
							}
						}
					}
					logSeparator();
				}
			} catch (Throwable t2) {
				// no throw from here
			}
		}
		errorGuard.incrementAndGet();
	}

	/**
	 * Puts banner messages and separators around logThrowable; the banners go through dedup like
	 * any message.
	 */
	public synchronized static void logFatal(Throwable t)
	{
		try {
			logSeparator();
			logMessage("WTFFFFFFFFFFFFFFFFFFFF");
			logThrowable(t);
			logMessage("WTFFFFFFFFFFFFFFFFFFFF END");
			logSeparator();
		} catch (Throwable t2) {
			// no throw from here
		}
	}

	public static boolean isDebugEnabled()
	{
		return getConfig().isDebugEnabled();
	}

	/**
	 * isForced returns true, so this is true whatever the debug setting, and file writes happen
	 * even with debug off.
	 */
	public static boolean isLoggable()
	{
		return isDebugEnabled() || isForced();
	}

	/**
	 * Incluso si el modo depuración no está activo, quizá se requiera guardar
	 * logs por si acaso.
	 */
	public static boolean isForced()
	{
		return true;
	}

	public static void logStackTrace(Throwable t)
	{
		try {
			Log.d(getTag(), "", t);
		} catch (Throwable t2) {
			// Do nothing.
			// It shouldn't throw anything.
		}
	}

	/**
	 * Sends to logcat only when debug is enabled, while logMessage still writes the file either
	 * way.
	 */
	public static void printDebug(String msg)
	{
		try {
			if (isDebugEnabled()) {
				Log.d(getTag(), msg);
			}
		} catch (Throwable t) {
			// Do nothing.
			// It shouldn't throw anything.
		}
	}

	/**
	 * Drops a repeat of the previous message; otherwise sends it to logcat at debug level when
	 * enabled, and to the file.
	 */
	public synchronized static void logMessage(String msg)
	{
		try {
			if (isNewMessage(msg)) {
				printDebug(msg);
				appendToFile(msg);
			}
		} catch (Throwable t) {
			// Do nothing.
			// It shouldn't throw anything.
		}
	}

	public synchronized static void logIfEnabled(String msg)
	{
		if (isDebugEnabled()) {
			logMessage(msg);
		}
	}

	public static void printInfo(String msg)
	{
		try {
			Log.i(getTag(), msg);
		} catch (Throwable t) {
			// Do nothing.
			// It shouldn't throw anything.
		}
	}

	/**
	 * Like logMessage, but the logcat line is always written, at info level.
	 */
	public synchronized static void logInfo(String msg)
	{
		try {
			if (isNewMessage(msg)) {
				printInfo(msg);
				appendToFile(msg);
			}
		} catch (Throwable t) {
			// Do nothing.
			// It shouldn't throw anything.
		}
	}

	/**
	 * Writes to the file only, after the same dedup.
	 */
	public synchronized static void logToFile(String msg)
	{
		if (isNewMessage(msg)) {
			appendToFile(msg);
		}
	}

	public synchronized static void logToFileIfDebug(String msg)
	{
		if (isDebugEnabled() && isNewMessage(msg)) {
			appendToFile(msg);
		}
	}

	private synchronized static void appendToFile(String msg)
	{
		try {
			if (isLoggable()) {
				if (MyUtils.isNotEmpty(msg)) {
					// Called before every write so a file at the limit is switched before more is
					// added.
					rotateLogFile();

					if (currentFile != null) {
						long time = MyUtils.nanoTime();
						// Opened in append mode and closed after each line, so nothing stays
						// buffered between calls.
						Writer writer = new BufferedWriter(new FileWriter(currentFile, true));
						try {
							// A blank line marks a pause of more than ten seconds (per
							// MyUtils.hasElapsed) since the previous write.
							if (lastWriteTime > 0 && MyUtils.hasElapsed(time, lastWriteTime, UnitConverter.secondsToNanos(10.0))) {
								writer.write("\n");
							}
							// Wall-clock stamp, then the message passed through MyUtils.truncate
							// with a limit of 1000.
							writer.write(MyUtils.formatTime(System.currentTimeMillis()) + " " + MyUtils.truncate(msg, 1000, true) + "\n");
						} catch (Exception e) {
						}
						// Outside the inner try, so the writer is closed even when a write failed.
						writer.close();
						lastWriteTime = time;
					}
				}
			}
		} catch (Throwable t) {
			// no throw from here
		}
	}

	/**
	 * Returns false for a repeat and writes the repeat marker only for the first repeat of a run;
	 * any exception also yields false.
	 */
	private synchronized static boolean isNewMessage(String msg)
	{
		boolean allow = false;
		try {
			// El marcador de repetición nunca se toma como repetido, para que
			// siempre llegue al archivo de log.
			if (!MyUtils.areEqual(msg, "   . . .")) {
				if (isRepeatedMessage(msg)) {
					if (messageState.compareAndSet(1, 0)) {
						logRepeatMarker();
					}
					return false;
				} else {
					messageState.set(1);
				}
			}
			allow = true;

		} catch (Throwable t) {
		}
		return allow;
	}

	private static void logRepeatMarker()
	{
		logMessage("   . . .");
	}

	private static void logSeparator()
	{
		// Cleared so the separator is never taken as a repeat of the message before it.
		lastMessage = null;
		logMessage("-------------------------------------------------------------------------");
	}

	public synchronized static void logStackTraceHere()
	{
		try {
			// Thrown and caught at once only to capture the caller's stack. A second call from the
			// same site, straight after the first and within ten minutes, collapses into the
			// repeat marker.
			throw new MarkerException("-> URBAN STACK TRACE HERE ->");
		} catch (Throwable t) {
			logThrowable(t);
		}
	}

}
