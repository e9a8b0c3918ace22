/*
 * Keeps a process-wide singly linked list of purge targets, newest first, with one semaphore
 * guarding both insertion and the purgeAll walk; nothing here unlinks a node.
 */
package jp.co.calvero.fs;

import java.util.concurrent.Semaphore;

// PurgeLink class
public class PurgeLink {
	// Local data members
	private static PurgeLink g_root = null;
	private static Semaphore g_sem = new Semaphore(1);
	private PurgeLink m_next = null;
	private Interface m_if;

	// PurgeLink class specification
	public static void purgeAll() {
		purgeAll(true);
	}
	/**
	 * UsbBotDev targets are purged only when bForceUsb is true; an interrupt while waiting for the
	 * semaphore skips the whole pass.
	 */
	public static void purgeAll(boolean bForceUsb) {
		PurgeLink cur;

		try {
			g_sem.acquire();

			for (cur = g_root; cur != null; cur = cur.getNext()) {
				if (cur.m_if instanceof UsbBotDev) {
					if (bForceUsb == false)
						continue;
				}
				cur.purge();
			}

			g_sem.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public void purge() {
		if (m_if != null) {
			m_if.purge();
			// Clearing the reference makes later purges of this node do nothing.
			m_if = null;
		}
	}

	// class PurgeLink specification
	public PurgeLink(Interface objIf) {
		m_if = objIf;

		try {
			g_sem.acquire();
			m_next = g_root;
			g_root = this;
			g_sem.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public PurgeLink getNext() {
		return m_next;
	}

	// PurgeLink interface specification
	public interface Interface {
		void purge();
	}
}
