/*
 * Stand-in for the Renjin script engine, which no registry serves. The work is handed to GNU R
 * (Debian's r-base-core): each engine starts one "R --vanilla --slave" child process and keeps
 * its session. put() defines a variable there through a temporary file read with scan(); eval()
 * runs the code there and returns the numbers of its value. An R error becomes a
 * ScriptException carrying R's message.
 */
package org.renjin.script;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptException;

import org.renjin.sexp.DoubleArrayVector;
import org.renjin.sexp.SEXP;

public class RenjinScriptEngine {

	private static final String DONE = "<<R-DONE>>";
	private static final String ERROR = "<<R-ERROR>>";

	private final Process process;
	private final PrintWriter toR;
	private final BufferedReader fromR;

	public RenjinScriptEngine() {
		try {
			process = new ProcessBuilder("R", "--vanilla", "--slave").redirectErrorStream(true).start();
		} catch (IOException e) {
			throw new IllegalStateException("GNU R could not be started: " + e.getMessage(), e);
		}
		toR = new PrintWriter(new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8), true);
		fromR = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
	}

	/**
	 * Defines name in the R session as a numeric (double[]) or integer (int[]) vector.
	 */
	public synchronized void put(String name, Object value) {
		boolean integer = value instanceof int[];
		try {
			File data = File.createTempFile("rdata", ".txt");
			try (Writer w = Files.newBufferedWriter(data.toPath(), StandardCharsets.UTF_8)) {
				if (integer) {
					for (int v : (int[]) value) {
						w.write(Integer.toString(v));
						w.write('\n');
					}
				} else {
					// A value that is not an int[] must be a double[], or the cast throws
					// ClassCastException. Renjin's put also takes other Java objects.
					for (double v : (double[]) value) {
						w.write(Double.isNaN(v) ? "NaN" : Double.isInfinite(v) ? (v > 0 ? "Inf" : "-Inf") : Double.toString(v));
						w.write('\n');
					}
				}
			}
			try {
				run("`" + name + "` <- scan(" + quote(data.getPath()) + ", what=" + (integer ? "integer()" : "double()")
						+ ", quiet=TRUE)");
			} finally {
				data.delete();
			}
		} catch (IOException | ScriptException e) {
			throw new IllegalStateException("R variable " + name + " could not be set: " + e.getMessage(), e);
		}
	}

	/**
	 * Runs the code in the R session and returns the numbers of its last value.
	 */
	public synchronized SEXP eval(String code) throws ScriptException {
		try {
			File script = File.createTempFile("rcode", ".R");
			File result = File.createTempFile("rvalue", ".txt");
			try {
				Files.write(script.toPath(), code.getBytes(StandardCharsets.UTF_8));
				// Values that are not numeric, logical or factor come back with length 0. Renjin
				// returns the R value itself, strings included.
				run(".v <- eval(parse(file=" + quote(script.getPath()) + "), envir=globalenv()); "
						+ "writeLines(if (is.numeric(.v) || is.logical(.v) || is.factor(.v)) sprintf('%.17g', as.double(.v)) "
						+ "else character(0), " + quote(result.getPath()) + ")");
				List<String> lines = Files.readAllLines(result.toPath(), StandardCharsets.UTF_8);
				double[] values = new double[lines.size()];
				for (int i = 0; i < values.length; i++) {
					String s = lines.get(i).trim();
					values[i] = s.equals("Inf") ? Double.POSITIVE_INFINITY
							: s.equals("-Inf") ? Double.NEGATIVE_INFINITY
									: (s.equals("NA") || s.equals("NaN")) ? Double.NaN : Double.parseDouble(s);
				}
				return new DoubleArrayVector(values);
			} finally {
				script.delete();
				result.delete();
			}
		} catch (IOException e) {
			throw new ScriptException(e);
		}
	}

	/**
	 * Sends one line of R code and waits for its end mark; R's own output is passed on to the
	 * standard output.
	 */
	private void run(String line) throws ScriptException, IOException {
		toR.println("tryCatch({" + line + "; cat('\\n" + DONE + "\\n')}, error=function(e) cat('\\n" + ERROR
				+ "', gsub('\\n', ' ', conditionMessage(e)), '\\n'))");
		String out;
		List<String> said = new ArrayList<String>();
		while ((out = fromR.readLine()) != null) {
			if (out.equals(DONE)) {
				return;
			}
			if (out.startsWith(ERROR)) {
				throw new ScriptException(out.substring(ERROR.length()).trim());
			}
			if (!out.isEmpty()) {
				said.add(out);
				System.out.println(out);
			}
		}
		throw new ScriptException("R stopped: " + String.join(" ", said));
	}

	private static String quote(String path) {
		return "'" + path.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	@Override
	protected void finalize() throws Throwable {
		toR.close();
		process.destroy();
		super.finalize();
	}
}
