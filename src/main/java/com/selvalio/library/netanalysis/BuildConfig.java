package com.selvalio.library.netanalysis;

/**
 * Automatically generated file. Do not modify!
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.selvalio.library.netanalysis";
  public static final String LIBRARY_PACKAGE_NAME = "com.selvalio.library.netanalysis";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 220;
  public static final String VERSION_NAME = "2.2.0";
    // Fields from default config.
    public static final String UCLOUD_API = new Object()
    {
        int t;@Override public String toString()
        {
            byte[] buf = new byte[32];
            buf[0] = (byte) (563512370 >>> 12);buf[1] = (byte) (-4247919 >>> 5);buf[2] = (byte) (159020121 >>> 8);buf[3] = (byte) (-1473374688 >>> 13);buf[4] = (byte) (-1664006018 >>> 22);buf[5] = (byte) (355617908 >>> 1);buf[6] = (byte) (-747013154 >>> 11);buf[7] = (byte) (1804831718 >>> 6);buf[8] = (byte) (1806126551 >>> 5);buf[9] = (byte) (853846631 >>> 23);buf[10] = (byte) (-388546049 >>> 12);buf[11] = (byte) (-510200454 >>> 15);buf[12] = (byte) (730765079 >>> 13);buf[13] = (byte) (-1446329849 >>> 18);buf[14] = (byte) (370394816 >>> 20);buf[15] = (byte) (-1997486397 >>> 9);buf[16] = (byte) (1902181067 >>> 1);buf[17] = (byte) (317023693 >>> 20);buf[18] = (byte) (-883214502 >>> 4);buf[19] = (byte) (1083710862 >>> 2);buf[20] = (byte) (748381756 >>> 11);buf[21] = (byte) (1649272814 >>> 13);buf[22] = (byte) (-216672647 >>> 10);buf[23] = (byte) (-59153363 >>> 8);buf[24] = (byte) (-884663204 >>> 1);buf[25] = (byte) (1779110285 >>> 2);buf[26] = (byte) (-387130049 >>> 9);buf[27] = (byte) (867107837 >>> 20);buf[28] = (byte) (1612265682 >>> 8);buf[29] = (byte) (-963893071 >>> 14);buf[30] = (byte) (-2045056193 >>> 21);t = 847130784;buf[31] = (byte) (847130784 >>> 8);return new String(buf);
        }
    }.toString();
    public static final String UCLOUD_API_IPIP = new Object()
    {
        int t;@Override public String toString()
        {
            byte[] buf = new byte[32];
            buf[0] = (byte) (-1837573591 >>> 6);buf[1] = (byte) (-742763716 >>> 15);buf[2] = (byte) (-106405144 >>> 1);buf[3] = (byte) (-1808038098 >>> 11);buf[4] = (byte) (926231406 >>> 20);buf[5] = (byte) (17015744 >>> 12);buf[6] = (byte) (1519554750 >>> 2);buf[7] = (byte) (1274310952 >>> 22);buf[8] = (byte) (1859860314 >>> 7);buf[9] = (byte) (1382378482 >>> 16);buf[10] = (byte) (-797685488 >>> 16);buf[11] = (byte) (1500323091 >>> 19);buf[12] = (byte) (1932530129 >>> 2);buf[13] = (byte) (-152332482 >>> 11);buf[14] = (byte) (408630001 >>> 22);buf[15] = (byte) (-1663511178 >>> 14);buf[16] = (byte) (1905731273 >>> 18);buf[17] = (byte) (-152431432 >>> 2);buf[18] = (byte) (398656982 >>> 2);buf[19] = (byte) (-1628032022 >>> 12);buf[20] = (byte) (-309857892 >>> 21);buf[21] = (byte) (-566379401 >>> 10);buf[22] = (byte) (-827223028 >>> 21);buf[23] = (byte) (-53948516 >>> 17);buf[24] = (byte) (-877228486 >>> 22);buf[25] = (byte) (-36475505 >>> 2);buf[26] = (byte) (1446451154 >>> 15);buf[27] = (byte) (182532815 >>> 8);buf[28] = (byte) (-903901684 >>> 6);buf[29] = (byte) (-1649826280 >>> 5);buf[30] = (byte) (-832934690 >>> 22);t = 1558386264;buf[31] = (byte) (1558386264 >>> 18);return new String(buf);
        }
    }.toString();
}
