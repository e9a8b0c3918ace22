/*
 * Four attribute flags, all false until set.
 */
package jp.co.calvero.fs;

// ファイル属性
public class FileAttribute {
	public boolean m_ReadOnly;
	public boolean m_Hidden;
	public boolean m_System;
	public boolean m_Archive;
}
