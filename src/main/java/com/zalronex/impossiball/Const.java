/*
 * Holds constants for the game's Java side: carrier codes 0 to 3, the APP_ID, APP_KEY and
 * APP_SCRET strings, integer channel ids, and one product code per purchase for each of three
 * carrier groups.
 */
package com.zalronex.impossiball;

public class Const {
    /**
     * MainActivity.ChinaType starts at ChinaNull, and no shown code assigns it another code.
     */
    public static final int ChinaNull = 0;
    public static final int ChinaMobile = 1;
    public static final int ChinaUnicom = 2;
    public static final int ChinaTelecom = 3;

    public static final String APP_ID = "YOUR_APP_ID";
    public static final String APP_KEY = "YOUR_APP_KEY";
    public static final String APP_SCRET = "YOUR_APP_SECRET";
    
    public static final int ANZHI = 80001005;
    public static final int DUOKU = 80001006;
    public static final int NINEONE = 80010142;
    public static final int BAIDUZHUSHOU = 80010082;
    public static final int TIEBA = 80010251;
    public static final int BAOFENG = 80020285;
    public static final int LENOVO = 80001024;
    
    /**
     * Product codes are strings, so leading zeros as in "002" are kept, and a group may mix
     * numeric and word codes.
     */
    public static final String ydUnlockGame = "002";
    public static final String ydUnlockAll = "001";
    public static final String ydBuyCharacter = "003";
    
	public static final String ltUnlockGame = "006"; // 联通
	public static final String ltUnlockAll = "002";
	public static final String ltBuyCharacter = "007";
	
	public static final String dxUnlockGame = "TOOL3";
	public static final String dxUnlockAll = "5162875";
	public static final String dxBuyCharacter = "TOOL4";
}
