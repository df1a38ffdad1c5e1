/*
 * Holds the platform permission identifiers this app uses, as string constants that code can
 * reference by name.
 */
package com.pelledor.CheckAppRunNew20200305;

/*===================================================*/
/* 應用程序中使用的所有權限。                         */
/*===================================================*/
public final class Manifest {
  public static final class permission {
    /**
     * 重新啟動系統(full system reboots)
     */
    public static final String REBOOT = "android.permission.REBOOT";
    /**
     * 寫入外部儲存設備(external storage)
     */
    public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
  }
}
