package de.norrivia.client.form;

import de.norrivia.client.NorriviaCOALA;

/**
 * This class can be used to enable a GUI to receive and manage the replies it
 * sends to the client of NORRIVIA Online.
 * 
 * Two methods need to be used as needed by the GUI (runs in the User
 * Interface Thread):
 * 
 * - Use wait4Post() to wait for another request from the NORRIVIA Client Server.
 * It will return null when the cancelWait() method is called - Use
 * sendPostReply() to display a reply to a request that has just been received
 */
public class PostHandler {

	/**
	 * Single slots: a request not yet taken by wait4Post is overwritten by the next handlePost,
	 * and likewise for replies.
	 */
	private String m_fRequest = null;
	private String m_fReply = null;
	private boolean m_fCancelWait = false;

	public synchronized void cancelWait() {
		m_fCancelWait = true;
		notifyAll();
	}

	/**
	 * GUI side. Clears the cancel flag on entry, so a cancelWait made before this call has no
	 * effect. The loop re-checks after every wakeup, because notifyAll also fires for replies.
	 */
	public synchronized String wait4Post() {
		m_fCancelWait = false;
		if (NorriviaCOALA.m_DEBUG_ON) {
			System.out.println("\nwait4Post: waiting for request");
		}

		while (true) {
			if (m_fRequest != null) {
				String request = m_fRequest;
				m_fRequest = null;
				if (NorriviaCOALA.m_DEBUG_ON) {
					System.out.println("\nwait4Post got: " + request);
				}
				return request;
			} else {
				try {
					wait();
				} catch (Exception ex) {
					System.out.println(ex.getMessage());
				}
				if (m_fCancelWait) {
					return null;
				}
			}
		}
	}

	public synchronized void sendPostReply(String html) {
		m_fReply = html;
		if (NorriviaCOALA.m_DEBUG_ON) {
			System.out.println("\nsendPostReply got: " + html);
		}
		notifyAll();
	}

	/**
	 * Server side. Publishes the request, then blocks until sendPostReply supplies a reply, or
	 * returns null after cancelWait. Interrupts are swallowed and waiting resumes.
	 */
	public synchronized String handlePost(String msg) {
		if (NorriviaCOALA.m_DEBUG_ON) {
			System.out.println("\nhandlePost: " + msg);
		}

		m_fRequest = msg;
		notifyAll();

		while (true) {
			if (m_fReply != null) {
				if (NorriviaCOALA.m_DEBUG_ON) {
					System.out.println("handlePost received reply: " + m_fReply);
				}
				String reply = m_fReply;
				m_fReply = null;
				return reply;
			} else {
				try {
					wait();
				} catch (Exception e) {
					// Nothing to do here
				}
				if (m_fCancelWait) {
					return null;
				}
			}
		}
	}
}
