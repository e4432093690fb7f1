import static org.junit.Assert.*;

import gnu.io.SerialPort;

import java.awt.Frame;
import java.awt.Window;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.*;

import org.junit.*;

//FlashToSerial.main が作る窓を、socat の仮想シリアルポート対（機器側は device）と 127.0.0.1:5555 のクライアントで動かす。
public class SocketSerialTest {
	static String dir, link;
	static Process socat;
	static SocketSerial ss;
	FileInputStream devIn;
	FileOutputStream devOut;

	static void device() throws Exception {
		// Raw mode with echo off lets bytes pass unchanged between the two pty ends.
		socat = new ProcessBuilder("socat", "pty,link=" + link + ",raw,echo=0", "pty,link=" + dir + "/device,raw,echo=0").start();
		// Waits up to 100 × 50 ms = 5 s for the device link, but does not fail if it never
		// appears.
		for (int i = 0; i < 100 && !new File(dir + "/device").exists(); i++) Thread.sleep(50);
	}

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("pty").toString();
		link = dir + "/ttyUSB7";
		device();
		System.setProperty("gnu.io.rxtx.SerialPorts", link);
		FlashToSerial.main(new String[0]);
		// If no frame is a SocketSerial, ss stays null and every test fails with a
		// NullPointerException.
		for (Frame f : Frame.getFrames()) if (f instanceof SocketSerial) ss = (SocketSerial) f;
	}

	@AfterClass
	public static void end() {
		socat.destroy();
	}

	@Before
	public void open() throws Exception {
		// portThatIsGoneShowsError kills socat, so the next test recreates the ptys here.
		if (!socat.isAlive()) device();
		devIn = new FileInputStream(dir + "/device");
		devOut = new FileOutputStream(dir + "/device");
	}

	@After
	public void close() throws Exception {
		// Clicking disconnect when that button is present leaves the next test starting from the
		// connect button.
		if (shown(ss.dcbt)) click(ss.dcbt);
		devIn.close();
		devOut.close();
	}

	static boolean shown(JButton b) {
		// A button counts as shown only while panel p2 is its parent.
		return b.getParent() == ss.p2;
	}

	static void click(JButton b) throws Exception {
		SwingUtilities.invokeAndWait(b::doClick);
	}

	static String read(InputStream in, String expected) throws Exception {
		// The buffer is sized in UTF-8 bytes, not chars, so "センサー=42\n" needs 4 × 3 + 4 = 16
		// bytes. An empty expected string skips the loop and returns "".
		byte[] buf = new byte[expected.getBytes("UTF-8").length];
		int got = 0;
		// Polls for at most 250 × 20 ms = 5 s and returns whatever arrived, so short data fails
		// the assertion instead of hanging.
		for (int i = 0; i < 250 && got < buf.length; i++) {
			if (in.available() > 0) got += in.read(buf, got, buf.length - got);
			else Thread.sleep(20);
		}
		return new String(Arrays.copyOf(buf, got), "UTF-8");
	}

	Socket connect() throws Exception {
		click(ss.cbt);
		assertTrue(shown(ss.dcbt));
		return new Socket("127.0.0.1", 5555);
	}

	void relays(Socket c, String toDevice, String toClient) throws Exception {
		c.getOutputStream().write(toDevice.getBytes("UTF-8"));
		// When toClient is "", nothing is written or read back, so only the client-to-device
		// direction is checked.
		assertEquals(toDevice, read(devIn, toDevice));
		devOut.write(toClient.getBytes("UTF-8"));
		assertEquals(toClient, read(c.getInputStream(), toClient));
	}

	@Test
	public void startShowsFreePortsAndDefaults() {
		assertEquals("Flash Serial Program", ss.getTitle());
		assertEquals(link, ss.CBport.getItemAt(0));
		assertEquals("9600", ss.CBbaudrate.getSelectedItem());
		assertEquals("8 bit", ss.CBdata.getSelectedItem());
		assertEquals("none", ss.CBparity.getSelectedItem());
		assertEquals("1 bit", ss.CBstop.getSelectedItem());
		assertEquals("none", ss.CBflow.getSelectedItem());
		assertTrue(shown(ss.cbt));
	}

	@Test
	public void connectOpensPortWithChosenSettings() throws Exception {
		JComboBox[] boxes = {ss.CBbaudrate, ss.CBdata, ss.CBparity, ss.CBstop, ss.CBflow};
		int[] chosen = {8, 2, 0, 2, 2};
		for (int i = 0; i < boxes.length; i++) boxes[i].setSelectedIndex(chosen[i]);
		try (Socket c = connect()) {
			assertEquals(19200, ss.port.getBaudRate());
			assertEquals(SerialPort.DATABITS_7, ss.port.getDataBits());
			assertEquals(SerialPort.PARITY_EVEN, ss.port.getParity());
			assertEquals(SerialPort.STOPBITS_2, ss.port.getStopBits());
			assertEquals(SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT, ss.port.getFlowControlMode());
			assertFalse(shown(ss.cbt));
			assertFalse(ss.CBport.isEnabled());
		} finally {
			// Restores the indices that give startShowsFreePortsAndDefaults its expected 9600 / 8
			// bit / none / 1 bit / none.
			int[] defaults = {6, 3, 2, 0, 0};
			for (int i = 0; i < boxes.length; i++) boxes[i].setSelectedIndex(defaults[i]);
		}
	}

	@Test
	public void clientBytesReachPortUnchanged() throws Exception {
		try (Socket c = connect()) {
			relays(c, "M1 100\r\nモーター前進\n", "");
			// Every non-loopback address must refuse a connection, so the listener has to be bound
			// to loopback only.
			for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress a : Collections.list(n.getInetAddresses()))
					if (!a.isLoopbackAddress()) assertThrows(ConnectException.class, () -> new Socket(a, 5555).close());
		}
	}

	@Test
	public void policyRequestIsAnsweredAndNotSentToPort() throws Exception {
		try (Socket c = connect()) {
			c.getOutputStream().write("<policy-file-request/>\0".getBytes("UTF-8"));
			String policy = "<cross-domain-policy><allow-access-from domain=\"*\" to-ports=\"*\"/></cross-domain-policy>\0";
			assertEquals(policy, read(c.getInputStream(), policy));
			// The device must read exactly "after". If the request had been forwarded, the first
			// five bytes would be "<poli".
			relays(c, "after", "");
		}
	}

	@Test
	public void deviceBytesReachClient() throws Exception {
		try (Socket c = connect()) {
			relays(c, "ping", "センサー=42\n");
		}
	}

	@Test
	public void nextClientIsServedAfterDisconnect() throws Exception {
		connect().close();
		// Gives the server time to notice the closed client before a second one connects.
		Thread.sleep(500);
		try (Socket c = new Socket("127.0.0.1", 5555)) {
			relays(c, "second", "back");
		}
	}

	@Test
	public void disconnectClosesPortAndReconnectRelays() throws Exception {
		connect().close();
		click(ss.dcbt);
		assertTrue(shown(ss.cbt));
		assertTrue(ss.CBport.isEnabled());
		assertFalse(ss.portId.isCurrentlyOwned());
		try (Socket c = connect()) {
			relays(c, "again", "back");
		}
	}

	@Test
	public void portThatIsGoneShowsError() throws Exception {
		socat.destroy();
		socat.waitFor();
		// Uses invokeLater, because the modal error dialog would block invokeAndWait.
		SwingUtilities.invokeLater(ss.cbt::doClick);
		JDialog d = null;
		// If no dialog shows within 5 s, d stays null and the next line throws.
		for (int i = 0; i < 250 && d == null; i++) {
			Thread.sleep(20);
			for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) d = (JDialog) w;
		}
		assertEquals("エラー", d.getTitle());
		assertEquals("ポートが開けません", ((JOptionPane) d.getContentPane().getComponent(0)).getMessage());
		SwingUtilities.invokeAndWait(d::dispose);
		// Running an empty task waits until events queued by the dialog closing have been handled
		// before the state is checked.
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(shown(ss.cbt));
		assertTrue(ss.CBport.isEnabled());
	}
}
