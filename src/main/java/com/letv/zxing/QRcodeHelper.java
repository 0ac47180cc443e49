/*
 * Lazily created singleton whose constructor tries once to load the ZBarDecoder native library and
 * records the outcome in sLoadLibrarySuccess. A failed load is printed and swallowed rather than
 * thrown.
 */
package com.letv.zxing;

public class QRcodeHelper {

    private static QRcodeHelper mInstance = null;

    private boolean isQRcodeVisible = false;
    private static boolean sLoadLibrarySuccess = false;

    private QRcodeHelper() {
        loadLibrary();
    }

    public static QRcodeHelper getInstance() {
        if (mInstance == null) {
            mInstance = new QRcodeHelper();
        }
        return mInstance;
    }

    /**
     * zxing 中包含的ZBarDecoder so库加载
     */
    private void loadLibrary(){
        // Catching Throwable covers UnsatisfiedLinkError, which System.loadLibrary throws when the
        // library cannot be found.
        try{
            System.loadLibrary("ZBarDecoder");
            sLoadLibrarySuccess = true;
          }catch(Throwable e){
            e.printStackTrace();
            sLoadLibrarySuccess  = false;
        }
    }

    public boolean isQRcodeVisible() {
        return isQRcodeVisible;
    }
}
