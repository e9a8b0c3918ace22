/*
 * Keeps a process-wide singly linked list of cancel handlers. Each new CancelLink pushes itself
 * onto the head while holding a one-permit semaphore, and cancelAll walks the list under that same
 * semaphore, calling every handler. No code here removes a link.
 */
package jp.co.calvero.fs;

import java.util.concurrent.Semaphore;

public class CancelLink
{
	public interface	Interface
	{
		void	cancel();
	}
	private	static	Semaphore	g_sem=new	Semaphore(1);
	private	static	CancelLink	g_root;
	private	CancelLink	m_next=null;
	private	Interface	m_if;
	
	public static void cancelAll()
	{
		try{
			g_sem.acquire();
			for(CancelLink	link=g_root;link!=null;link=link.getNext()){
				link.cancel();
			}
			g_sem.release();
		}catch(InterruptedException	e){
			e.printStackTrace();
		}
	}
	
	/**
	 * A link built with a null handler is skipped silently.
	 */
	public void	cancel()
	{
		if(m_if!=null){
			m_if.cancel();
		}
	}
	
	public CancelLink	getNext()
	{
		return	m_next;
	}
	
	public CancelLink(Interface _if)
	{
		m_if=_if;
		try{
			g_sem.acquire();
			m_next=g_root;
			g_root=this;
			g_sem.release();
		}catch(InterruptedException	e){
			e.printStackTrace();
		}
	}
}
