/*
 * Holds fixed transfer settings, such as a 128 KiB transfer limit and a FIFO copy depth of 64;
 * only no_background_thread is not final.
 */
package jp.co.calvero.fs;

public class TransferSetting {
	public static final boolean CONTINUAL_READ = false;
	public static final int MAX_CONTINUAL= 1024*1024;

	public static final int MAX_TRANSFER=128*1024;

	public static final boolean READ_SKIP=false;

	public static final boolean FIFO_COPY=true;
	public static final int FIFO_COPY_DEPTH=64;

	public static final boolean MULTI_FILE_FIFO_COPY=false;

	public static final boolean OUTPUT_STREAM_SKIP=false;

	public static boolean no_background_thread=false;

	public TransferSetting() {
		super();
	}
}
