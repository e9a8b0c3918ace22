/*
 * Hook that testUnitReady calls after a good status; false fails it.
 */
package jp.co.calvero.fs;

// アプリが登録するメディアチェッカー。true = メディアがあり、交換されていない
public interface ScsiDiskMediaChecker {
	public boolean checkMedia(ScsiDisk disk, Void param);
}
