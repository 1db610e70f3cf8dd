package de.priritor.emsgui;

import static org.junit.Assert.*;

import de.priritor.ems.VoucherCode;
import de.priritor.emsc.VoucherMgr;
import standin.TunnelServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The window as emsgui's main opens it (under a display, Xvfb on a server), connected to the
 * stand-in tunnel server: the Vouchers tab and the bandwidth sliders, driven through their own
 * controls.
 */
public class VoucherBandwidthPanelTest {
	static final String VALID = "VALID00001";

	// a window that hangs fails the class rather than the build
	@ClassRule
	public static final Timeout timeout = Timeout.seconds(90);

	static TunnelServer server;
	static EMSGUI gui;
	static final AtomicInteger replies = new AtomicInteger();

	static void await(BooleanSupplier b) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !b.getAsBoolean(); Thread.sleep(50))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
		// replies are shown through the event queue
		EMSGUITest.edt(() -> {});
	}

	static StatusPanel find(Component c) {
		if (c instanceof StatusPanel)
			return (StatusPanel) c;
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				if (find(k) != null)
					return find(k);
		return null;
	}

	@BeforeClass
	public static void connect() throws Exception {
		Assume.assumeTrue("no DISPLAY", System.getenv("DISPLAY") != null);
		server = new TunnelServer("tester", "secret");
		server.addVoucher(VALID);
		File cfg = new File(Files.createTempDirectory("vbp").toFile(), "ems.cfg");
		Files.write(cfg.toPath(), Arrays.asList("locale en_US", "username tester", "password secret",
				"tunnelhost 127.0.0.1", "tunnelport " + server.serveHttps(0), "protocol https", "encryption false",
				"aes false", "reconnect_delay 500", "dont_show_popups true", "rcport " + EMSGUITest.freePort(),
				"socks " + EMSGUITest.freePort(), "proxy " + EMSGUITest.freePort()));
		Class.forName("emsgui").getMethod("main", String[].class).invoke(null,
				(Object) new String[] { "--nowizard", "--noappwizard", "--notray", "--start", "--configfile=" + cfg });
		for (Frame f : Frame.getFrames()) {
			StatusPanel sp = find(f);
			if (sp != null && cfg.getPath().equals(sp.emsgui.ems.config.filename))
				gui = sp.emsgui;
		}
		assertNotNull(gui);
		await(() -> gui.vp.b_update.isEnabled() && gui.ems.c.getProfile() != null);
		// the panel still gets each reply; they are counted on the way
		gui.ems.setVoucherMgr(new VoucherMgr() { public void receive_reply(String data) {
			gui.vp.receive_reply(data);
			replies.incrementAndGet();
		} });
	}

	@AfterClass
	public static void close() throws Exception {
		if (gui != null) {
			gui.ems.stop("test done", true);
			SwingUtilities.invokeLater(() -> gui.window.dispose());
		}
		if (server != null)
			server.close();
	}

	static AbstractList codes() {
		return gui.ems.config.getArrayList("vm_code");
	}

	static String code(int row) {
		return ((VoucherCode) codes().get(row)).getCode();
	}

	/** presses b after setting field to text; waits for the reply to be shown */
	static void press(final JTextField field, final String text, final JButton b) throws Exception {
		final int n = replies.get();
		EMSGUITest.edt(() -> {
			if (field != null)
				field.setText(text);
			b.doClick();
		});
		await(() -> replies.get() > n);
	}

	static void add(String text) throws Exception {
		press(gui.vp.voc, text, gui.vp.b_add);
	}

	/**
	 * Add takes ten characters (a voucher, asked about with INFO) or twelve (a carnet, listed
	 * with LIST) and refuses others; update asks about the codes kept, send uses one (USE);
	 * clean-up drops used ones. The stand-in knows one code, every other is not valid.
	 */
	@Test
	public void voucherCodesAreAddedUpdatedSentAndCleanedUp() throws Exception {
		final VoucherPanel vp = gui.vp;
		EMSGUITest.edt(() -> {
			vp.voc.setText("ABCDEFGHIJK");
			vp.b_add.doClick();
		});
		await(() -> gui.xl.get("VP_S_InvalidCode").equals(vp.status.getText()));
		assertNull(codes());

		add("unknown001");
		assertEquals(1, codes().size());
		assertEquals("UNKNOWN001", code(0));
		assertEquals(gui.xl.get("UNKNOWN"), vp.vptm.getValueAt(0, 4));

		add("CARNET000001");
		assertEquals(gui.xl.get("VP_S_NO_SUCH_VOUCHER", (Object) null), vp.status.getText());
		assertEquals(1, codes().size());

		// an empty code goes to the server as it is, which does not know it
		press(vp.vc, "", vp.b_send);
		assertEquals(gui.xl.get("VP_S_NO_SUCH_VOUCHER", ""), vp.status.getText());

		add(VALID);
		assertEquals(2, codes().size());
		// without a selection every code is asked about
		press(null, null, vp.b_update);
		assertEquals(2, codes().size());
		assertEquals(VALID, code(1));
		EMSGUITest.edt(() -> vp.table.setRowSelectionInterval(1, 1));
		press(null, null, vp.b_send_sel);
		assertEquals(gui.xl.get("VP_S_OK"), vp.status.getText());
		assertEquals(2, ((VoucherCode) codes().get(1)).getStatus());
		assertEquals(gui.xl.get("VPTM_CTL_USED"), vp.vptm.getValueAt(1, 4));

		// without a selection only used (and otherwise finished) codes go
		EMSGUITest.edt(() -> {
			vp.table.clearSelection();
			vp.b_clean_up.doClick();
		});
		await(() -> codes().size() == 1);
		assertEquals("UNKNOWN001", code(0));
		// a selected code of unknown state goes as well
		EMSGUITest.edt(() -> {
			vp.table.setRowSelectionInterval(0, 0);
			vp.b_clean_up.doClick();
		});
		await(() -> codes().isEmpty() && vp.vptm.getRowCount() == 0);
	}

	/**
	 * The downlink slider's setting and the engine's request for less uplink both end up as the
	 * profile's bandwidth and in the config.
	 */
	@Test
	public void bandwidthSettingsReachTheEngine() throws Exception {
		final BandwidthPanel bd = gui.sp.bd;
		final int[] down = new int[1];
		EMSGUITest.edt(() -> {
			bd.slider.setValue(bd.realToShown(256 * 1024));
			down[0] = bd.valueToBeSent;
		});
		assertTrue(down[0] > 250 * 1024 && down[0] < 260 * 1024);
		await(() -> gui.ems.c.getProfile().actual_bw_downlink == down[0]);
		assertEquals(down[0], gui.ems.config.getInt("bw_downlink"));

		gui.ems.reduceUplinkBandwidth(64 * 1024);
		final BandwidthPanel bu = gui.sp.bu;
		await(() -> Math.abs(gui.ems.c.getProfile().actual_bw_uplink - 64 * 1024) < 1024);
		assertEquals(bu.valueToBeSent, gui.ems.c.getProfile().actual_bw_uplink);
		assertEquals(bu.valueToBeSent, gui.ems.config.getInt("bw_uplink"));
	}
}
