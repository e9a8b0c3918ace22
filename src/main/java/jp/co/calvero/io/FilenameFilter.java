/*
 * Callback that accepts or rejects an entry, given its directory and name.
 */
package jp.co.calvero.io;

public interface FilenameFilter {
	public boolean accept(File dir, String name);
}
