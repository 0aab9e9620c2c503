package com.zenrevia.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for an ELM-style Bluetooth OBD-II adapter in a car, which can't be had here. It reads
 * the commands the app writes into its RFCOMM socket, each ending in CR, and answers in the
 * stream the app reads: ATZ with the ELM banner; AT E, S, L and SP with OK (echo, spaces,
 * linefeeds and the protocol); the speed request 01 0D with 41 0D and the speed in km/h once the
 * car's protocol is chosen, NO DATA on any other protocol. Each answer ends in CR and the '>'
 * prompt.
 */
public class ObdAdapterStub extends Thread {

	/**
	 * How long the car takes to answer a request on its bus, in milliseconds.
	 */
	private static final int BUS_DELAY = 100;

	public final List<String> commands = new CopyOnWriteArrayList<String>();

	private final InputStream fromApp;
	private final OutputStream toApp;
	private final int carProtocol;
	private volatile double speedKmh = 0;

	private boolean echo = true;
	private boolean spaces = true;
	private boolean linefeeds = false;
	private int protocol = 0;

	public ObdAdapterStub(InputStream fromApp, OutputStream toApp, int carProtocol) {
		this.fromApp = fromApp;
		this.toApp = toApp;
		this.carProtocol = carProtocol;
		setDaemon(true);
	}

	public void setSpeed(double speedKmh) {
		this.speedKmh = speedKmh;
	}

	@Override
	public void run() {
		StringBuilder request = new StringBuilder();
		try {
			int c;
			while ((c = fromApp.read()) != -1) {
				if (c != '\r') {
					request.append((char) c);
					continue;
				}
				String command = request.toString();
				request.setLength(0);
				commands.add(command);
				toApp.write(answer(command).getBytes("US-ASCII"));
				toApp.flush();
			}
		} catch (IOException e) {
		} catch (InterruptedException e) {
		}
	}

	private String answer(String command) throws InterruptedException {
		String cmd = command.replace(" ", "").toUpperCase(Locale.US);
		String reply;
		if (cmd.equals("ATZ")) {
			echo = true;
			spaces = true;
			linefeeds = false;
			protocol = 0;
			reply = "\rELM327 v1.5";
		} else if (cmd.startsWith("ATSP")) {
			protocol = Integer.parseInt(cmd.substring(4), 16);
			reply = "OK";
		} else if (cmd.startsWith("ATE")) {
			echo = cmd.endsWith("1");
			reply = "OK";
		} else if (cmd.startsWith("ATS")) {
			spaces = cmd.endsWith("1");
			reply = "OK";
		} else if (cmd.startsWith("ATL")) {
			linefeeds = cmd.endsWith("1");
			reply = "OK";
		} else if (cmd.startsWith("01")) {
			Thread.sleep(BUS_DELAY);
			boolean connected = protocol == 0 || protocol == carProtocol;
			if (connected && cmd.startsWith("010D"))
				reply = bytes(0x41, 0x0D, (int) Math.min(255, Math.round(speedKmh)));
			else
				reply = "NO DATA";
		} else {
			reply = "?";
		}
		String eol = linefeeds ? "\r\n" : "\r";
		return (echo ? command + eol : "") + reply.replace("\r", eol) + eol + eol + ">";
	}

	private String bytes(int... values) {
		StringBuilder s = new StringBuilder();
		for (int value : values) {
			if (spaces && s.length() > 0)
				s.append(' ');
			s.append(String.format("%02X", value));
		}
		return s.toString();
	}
}
