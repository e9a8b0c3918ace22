/*
 * Operations a filesystem exposes: setup, volume label, cluster counts and size, and root
 * directory, most reporting through ScsiFsStatus.
 */
package jp.co.calvero.fs;

public interface BaseFs
{
    ScsiFsStatus init();
    ScsiFsStatus getVolumeLabel();
    ScsiFsStatus getTotalClusters();
    ScsiFsStatus getFreeClusters(boolean allken_scan);
    int getClusterSize();
    BaseDirectory getRootDirectory();
};
