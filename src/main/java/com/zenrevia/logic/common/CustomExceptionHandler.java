/*
 * Builds the crash report once: the whole trace goes into one string, which is first saved and
 * then posted. A failure in either step is caught and printed, so the exception still reaches the
 * handler that was installed before. The class never installs itself; the caller installs it with
 * Thread.setDefaultUncaughtExceptionHandler.
 */
package com.zenrevia.logic.common;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Saves the trace of an uncaught exception to a file under localPath, posts it to url as the form
 * fields "filename" and "stacktrace", then hands the exception on to the handler it replaced.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler defaultHandler;
	private final String localPath;
	private final String url;

	public CustomExceptionHandler(String localPath, String url) {
		this.localPath = localPath;
		this.url = url;
		// Whatever default handler exists when this object is built is the one handed on to, so it
		// must be built before it is installed as the default.
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		StringWriter trace = new StringWriter();
		exception.printStackTrace(new PrintWriter(trace));
		// The name is the crash time in milliseconds since the epoch, followed by ".stacktrace".
		String filename = System.currentTimeMillis() + ".stacktrace";

		// The file is written before the upload, so the trace is kept even when the post fails.
		writeToFile(trace.toString(), filename);
		sendToServer(trace.toString(), filename);

		// With no earlier handler, the exception ends here.
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, exception);
	}

	private void writeToFile(String stacktrace, String filename) {
		try {
			new File(localPath).mkdirs();
			FileWriter writer = new FileWriter(new File(localPath, filename));
			writer.write(stacktrace);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void sendToServer(String stacktrace, String filename) {
		try {
			// Form encoding turns spaces into '+', so "dial broke" is sent as "dial+broke".
			String body = "filename=" + URLEncoder.encode(filename, "UTF-8")
					+ "&stacktrace=" + URLEncoder.encode(stacktrace, "UTF-8");
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// Reading the response code makes the connection finish the request. The code itself
			// is discarded.
			connection.getResponseCode();
			connection.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
