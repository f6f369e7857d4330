/*
 * Holds fixed data for the package: the storage permission pair that StartActivity requests, and
 * twenty-six command frames of five bytes each. Frames 1 to 25 have the same shape, three leading
 * bytes that differ from frame to frame followed by 0xFF and 0x0A, so only the leading bytes tell
 * them apart.
 */
package com.sz.tci.blekds;

/**
 * All members are static and package-private, so they are read as Constants.name and only from
 * classes in this package.
 */
public class Constants {

    // Storage Permissions
    static final String[] storagePermissions = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    //原始命令帧
    static final byte[] commandFrame1 = {49,49,48,(byte) 0xFF,0x0A};
    static final byte[] commandFrame2 = {49,49,49,(byte) 0xFF,0x0A};
    static final byte[] commandFrame3 = {49,50,48,(byte) 0xFF,0x0A};
    static final byte[] commandFrame4 = {49,50,49,(byte) 0xFF,0x0A};
    static final byte[] commandFrame5 = {49,50,50,(byte) 0xFF,0x0A};
    static final byte[] commandFrame6 = {49,50,51,(byte) 0xFF,0x0A};
    static final byte[] commandFrame7 = {49,51,48,(byte) 0xFF,0x0A};
    static final byte[] commandFrame8 = {49,51,49,(byte) 0xFF,0x0A};
    static final byte[] commandFrame9 = {49,51,50,(byte) 0xFF,0x0A};
    static final byte[] commandFrame10 = {49,52,48,(byte) 0xFF,0x0A};
    static final byte[] commandFrame11 = {49,52,49,(byte) 0xFF,0x0A};
    static final byte[] commandFrame12 = {49,53,48,(byte) 0xFF,0x0A};
    static final byte[] commandFrame13 = {49,53,49,(byte) 0xFF,0x0A};
    static final byte[] commandFrame14 = {49,54,48,(byte) 0xFF,0x0A};
    static final byte[] commandFrame15 = {49,54,49,(byte) 0xFF,0x0A};
    static final byte[] commandFrame16 = {49,54,50,(byte) 0xFF,0x0A};
    static final byte[] commandFrame17 = {49,54,51,(byte) 0xFF,0x0A};
    static final byte[] commandFrame18 = {49,54,52,(byte) 0xFF,0x0A};
    static final byte[] commandFrame19 = {49,55,48,(byte) 0xFF,0x0A};
    static final byte[] commandFrame20 = {49,55,49,(byte) 0xFF,0x0A};
    static final byte[] commandFrame21 = {49,55,50,(byte) 0xFF,0x0A};
    static final byte[] commandFrame22 = {49,55,51,(byte) 0xFF,0x0A};
    static final byte[] commandFrame23 = {49,55,52,(byte) 0xFF,0x0A};
    static final byte[] commandFrame24 =  {49,56,48,(byte) 0xFF,0x0A};
    static final byte[] commandFrame25 =  {49,56,49,(byte) 0xFF,0x0A};
    /**
     * Unlike the other frames, only the first two bytes vary here and the third is already 0xFF,
     * so the frame still ends in 0xFF, 0x0A and keeps the five-byte length.
     */
    static final byte[] commandFrame26 =  {49,57,(byte) 0xFF,(byte) 0xFF,0x0A};
}
