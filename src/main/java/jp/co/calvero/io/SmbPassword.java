/*
 * Holds one set of login values (domain, server, user and password) in public mutable fields set
 * by the constructor.
 */
package jp.co.calvero.io;

// SMBサーバーごとの認証情報（ドメインとサーバー名は大文字小文字を区別しない）
public class SmbPassword {
	public String m_domain;
	public String m_server;
	public String m_user;
	public String m_password;

	public SmbPassword(String domain, String server, String user, String password) {
		m_domain = domain;
		m_server = server;
		m_user = user;
		m_password = password;
	}
}
