/*
 * Prints log messages to standard output or error without Logback and without checking Log's
 * level. Each line starts with milliseconds since class load and the level name. ERROR and WARN
 * always go to stderr, and a static flag set by the constructor can send every level there.
 * Argument messages are formatted through the inherited replaceArgs, and Throwable variants add
 * the stack trace.
 */
package org.zeroturnaround.jrebel.client.logger;

public class SystemOutLogger extends Log {

	protected static enum Level {
	    ERROR(true),
	    WARN(true),
	    INFO,
	    DEBUG,
	    TRACE
	    ;
	    
	    /**
	     * Fixed per constant: true for ERROR and WARN, false for the rest.
	     */
	    private boolean alwaysToErr = false;
	    
	    private Level() {
	    }

	    private Level(boolean alwaysToErr) {
	        this.alwaysToErr = alwaysToErr;
        }

        private void log(String msg) {
	        if (allToSysErr || alwaysToErr) {
	            System.err.println(createPrefix() + msg);
	        } else {
	            System.out.println(createPrefix() + msg);
	        }
	    }
	    
	    /**
	     * Zero-pads the elapsed time to six digits, so 42 ms gives "000042ms [INFO] : ", while
	     * 1234567 is printed unpadded.
	     */
	    private String createPrefix() {
	        long time = System.currentTimeMillis() - timeBase;
	        String timeStr = Long.toString(time);
	        return String.format("%sms [%s] : ", timeStr.length() < 6 ? "000000".substring(0, 6 - timeStr.length()) + timeStr : timeStr, name());
	    }
	}
	
	private static final long timeBase = System.currentTimeMillis();
	/**
	 * Static, so the most recently constructed instance decides the routing for all instances.
	 */
	private static boolean allToSysErr = false;
	
	public SystemOutLogger(boolean allToSysErr) {
	    SystemOutLogger.allToSysErr  = allToSysErr;
    }
	
	/**
	 * No level check is made here, so trace output is always printed whatever Log.getLogLevel()
	 * returns.
	 */
	public void trace(String msg) {
		printMessage(Level.TRACE, msg);
	}

	public void trace(String msg, Object... args) {
		printMessage(Level.TRACE, msg, args);
	}

	public void trace(String msg, Throwable t) {
		printMessage(Level.TRACE, msg, t);
	}


	public void debug(String msg) {
		printMessage(Level.DEBUG, msg);
	}

	public void debug(Throwable t) {
		debug("Got Exception: " + t.getMessage(), t);
	}

	public void debug(String msg, Throwable t) {
		printMessage(Level.DEBUG, msg, t);
	}

	public void debug(String msg, Object... args) {
		printMessage(Level.DEBUG, msg, args);
	}

	public void info(String msg) {
		printMessage(Level.INFO, msg);
	}

	public void info(String msg, Object... args) {
		printMessage(Level.INFO, msg, args);
	}


	public void warn(String msg, Object... args) {
		printMessage(Level.WARN, msg, args);
	}

	public void warn(Throwable t) {
		warn("Got Exception: " + t.getMessage(), t);
	}

	public void warn(String msg, Throwable t) {
		printMessage(Level.WARN, msg, t);
	}


	public void error(String msg, Object... args) {
		printMessage(Level.ERROR, msg, args);
	}

	public void error(String msg, Throwable t) {
		printMessage(Level.ERROR, msg, t);
	}

	public void error(Throwable t) {
		error("Got Exception: " + t.getMessage(), t);
	}

	protected void printMessage(Level level, String msg) {
	    level.log(msg);
	}

    /**
     * The message goes to the level's stream, while printStackTrace writes the trace to System.err
     * even for INFO-routed output.
     */
    private void printMessage(Level level, String msg, Throwable t) {
		printMessage(level, msg);
		t.printStackTrace();
	}

	private void printMessage(Level level, String msg, Object[] args) {
		printMessage(level, replaceArgs(msg, args));
	}

}
