package de.norrivia.client.intern;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Needs a display (CI starts Xvfb and sets DISPLAY). */
class PINEingabeTest {

	@Test
	void typedPinComesBackAfterEnterAndAfterOk() throws Exception {
		assertEquals("1234", enterPin("1234", false));
		assertEquals("98765", enterPin("98765", true));
	}

	/** Opens the modal dialog as a caller does, types the PIN into its field and confirms it. */
	private static String enterPin(String pin, boolean withOk) throws Exception {
		// keys go to the focus owner, so the PIN is typed once the dialog's field has the focus
		CompletableFuture<PINEingabe> focused = new CompletableFuture<>();
		AWTEventListener listener = event -> {
			Window window = SwingUtilities.getWindowAncestor((Component) event.getSource());
			if (event.getID() == FocusEvent.FOCUS_GAINED && window instanceof PINEingabe) {
				focused.complete((PINEingabe) window);
			}
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.FOCUS_EVENT_MASK);
		FutureTask<char[]> caller = new FutureTask<>(() -> new PINEingabe(null, "PIN", true).getPW());
		Thread thread = new Thread(caller);
		thread.setDaemon(true);
		thread.start();
		try {
			PINEingabe dialog = focused.get(10, TimeUnit.SECONDS);
			SwingUtilities.invokeAndWait(() -> {
				for (char c : pin.toCharArray()) {
					key(dialog, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, c);
				}
				if (withOk) {
					dialog.jButton1.doClick();
				} else {
					key(dialog, KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, '\n');
				}
			});
			String entered = new String(caller.get(10, TimeUnit.SECONDS));
			SwingUtilities.invokeLater(dialog::dispose);
			return entered;
		} finally {
			Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
		}
	}

	private static void key(PINEingabe dialog, int id, int keyCode, char keyChar) {
		dialog.jfldPW.dispatchEvent(new KeyEvent(dialog.jfldPW, id, System.currentTimeMillis(), 0, keyCode, keyChar));
	}
}
