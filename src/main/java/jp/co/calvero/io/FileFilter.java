/*
 * Callback that accepts or rejects a File by returning true or false.
 */
package jp.co.calvero.io;

public interface FileFilter {
	public boolean accept(File pathname);
}
